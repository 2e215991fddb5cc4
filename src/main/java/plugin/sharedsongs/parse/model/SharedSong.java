/*
 * Parse-backed record of a song shared in the portal. Getters read fields and substitute defaults:
 * "pending" for a missing status, zero for missing counters, null for an empty author. Most
 * setters write the field and immediately save in the background; the counter setters add the
 * given amount instead of overwriting. The like state is a local override cached in isLike,
 * falling back to the shared SharePortalData list of liked song ids. The owner pointer may be
 * fetched lazily through FetchUserManager.
 */
package plugin.sharedsongs.parse.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import plugin.sharedsongs.SharePortalData;
import plugin.sharedsongs.downloadutils.FetchUserManager;
import plugin.utils.listener.ObjectListener;

@ParseClassName("SharedSong")
public class SharedSong extends ParseObject {

    private boolean isFetch;
    /**
     * Null until setIsLike is called; once set it takes precedence over the shared liked-song
     * list.
     */
    private Boolean isLike;

    /**
     * Without a local override, scans SharePortalData.lsUserLikedSong for this song's id; a null
     * list counts as not liked.
     */
    public boolean checkIsLike() {
        boolean res = false;
        if (isLike == null) {
            if (SharePortalData.lsUserLikedSong != null) {
                for (String songId : SharePortalData.lsUserLikedSong) {
                    if (songId.equals(getSongId())) {
                        res = true;
                    }
                }
            }
        } else {
            res = isLike;
        }
        return res;
    }

    public void setIsLike(boolean like) {
        isLike = like;
    }

    public String getSongId() {
        return getString("songId");
    }

    /**
     * Only stages the value; unlike the other field setters it does not save, so it is persisted
     * only by a later save.
     */
    public void setSongId(String songId) {
        put("songId", songId);
    }

    public String getTitle() {
        return getString("title");
    }

    public void setTitle(String title) {
        put("title", title);
        saveInBackground();
    }

    public String getStatus() {
        String res = getString("status");
        if (res == null) {
            res = "pending";
        }
        return res;
    }

    public void setStatus(String status) {
        put("status", status);
        saveInBackground();
    }

    public String getCountryCode() {
        return getString("countryCode");
    }

    public void setCountryCode(String cCode) {
        put("countryCode", cCode);
        saveInBackground();
    }

    public Long getPlayCount() {
        Long res = getLong("playCount");
        if (res == null) {
            res = Long.valueOf(0);
        }
        return res;
    }

    public void setPlayCount(Long playCount) {
        // Adds the argument to the stored counter rather than replacing it, e.g. a stored 5 with
        // argument 1 becomes 6; a negative argument lowers it.
        increment("playCount", playCount);
        saveInBackground();
    }

    public Long getLikeCount() {
        Long res = getLong("likeCount");
        if (res == null) {
            res = Long.valueOf(0);
        }
        return res;
    }

    public void setLikeCount(Long likeCount) {
        increment("likeCount", likeCount);
        saveInBackground();
    }

    public String getAuthor() {
        String res = getString("author");
        // An empty string is treated the same as a missing author, so callers only need a null
        // check.
        if (res != null && res.length() > 0) {
            return res;
        }
        return null;
    }

    public void setAuthor(String author) {
        put("author", author);
        saveInBackground();
    }

    public Long getRivision() {
        Long res = getLong("rivision");
        if (res == null) {
            res = Long.valueOf(0);
        }
        return res;
    }

    public void setRivision(Long rivision) {
        increment("rivision", rivision);
        saveInBackground();
    }

    public Long getCommentCount() {
        Long res = getLong("commentCount");
        if (res == null) {
            res = Long.valueOf(0);
        }
        return res;
    }

    public void setCommentCount(Long commentCount) {
        increment("commentCount", commentCount);
        saveInBackground();
    }

    public String getLastComment() {
        return getString("lastComment");
    }

    public void setLastComment(String lastComment) {
        put("lastComment", lastComment);
        saveInBackground();
    }

    public String getViolinFile() {
        return getString("violinFile");
    }

    public void setViolinFile(String violinFile)
    {
        put("violinFile", violinFile);
        saveInBackground();

    }

    /**
     * Same lazy fetch as the no-listener overload, but the listener is handed to FetchUserManager
     * together with the query.
     */
    public User getUserShare(ObjectListener objectListener) {
        User obj = (User) get("owner");
        if (!obj.isDataAvailable()) {
            FetchUserManager.getInstance().addQuery(obj, objectListener);
            isFetch = true;
        }
        return obj;
    }

    public User getUserShare() {
        User obj = (User) get("owner");
        // If the owner's fields are not loaded, queues a fetch and returns the hollow object; its
        // User getters return null until the data is available.
        if (!obj.isDataAvailable()) {
            FetchUserManager.getInstance().addQuery(obj);
            isFetch = true;
        }
        return obj;
    }

    public String getUserIdShare() {
        User user = (User) get("owner");
        // Reads only the pointer's object id, which a Parse pointer carries even before its fields
        // are fetched, so no fetch is queued here.
        return user == null ? null : user.getObjectId();
    }

}
