/*
 * Parse-backed comment on a shared song, stored in the SharedSongComment class; it reads its
 * comment text, songId and creation time, and returns the commenting user.
 */
package plugin.sharedsongs.parse.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.Date;

import plugin.sharedsongs.downloadutils.FetchUserManager;
import plugin.utils.listener.ObjectListener;

@ParseClassName("SharedSongComment")
public class SharedSongComment extends ParseObject implements Comment {

    private boolean isFetch;

    @Override
    public String getComment() {
        return getString("comment");
    }

    public String getSongId() {
        return getString("songId");
    }

    @Override
    public User getUserComment(ObjectListener objectListener) {
        User obj = (User) get("user");
        // An unfetched user pointer triggers a queued fetch with the listener; the hollow object
        // is returned immediately and its getters give null until loaded.
        if (!obj.isDataAvailable()) {
            FetchUserManager.getInstance().addQuery(obj, objectListener);
            isFetch = true;
        }
        return obj;
    }

    @Override
    public Date getTimeCreate() {
        return getCreatedAt();
    }
}
