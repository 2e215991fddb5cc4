/*
 * Common read interface for comments, giving text, creation time and author.
 */
package plugin.sharedsongs.parse.model;

import java.util.Date;

import plugin.utils.listener.ObjectListener;

public interface Comment {

    String getComment();

    Date getTimeCreate();

    User getUserComment(ObjectListener objectListener);

}
