/*
 * Serializable holder for one shared song's metadata, filled field by field or through the
 * constructors. The long constructor sets most fields but leaves userUpload and avatarUrl null and
 * revision at its default.
 */
package plugin.firebase.shareSong;

import java.io.Serializable;

public class ShareSong implements Serializable{
    //Init data
    public Long timeInLong;
    public String timeInString;
    public String userUploadId;
    public String userUpload;
    public String title;
    public String songPath;
    public Long playCount;
    public Long likeCount;
    public String lastComment;
    public String songId;
    public String uid;
    public String status;
    public String countryCode;
    public Long commentCount;
    public String avatarUrl;
    /**
     * Boxed, so it can be null; callers such as the like button read it as a plain true or false.
     */
    public Boolean like;
    /**
     * Starts at 1 and no constructor changes it; playClick passes it on in the onPlay event.
     */
    public long revision = 1;
    public ShareSong() {
    }

    public ShareSong(Long timeInLong, String timeInString, String userUploadId, String title, String songPath, Long playCount, Long likeCount, String lastComment, String songId, String uid, Boolean like, String status, String countryCode, Long commentCount) {
        this.timeInLong = timeInLong;
        this.timeInString = timeInString;
        this.userUploadId = userUploadId;
        this.title = title;
        this.songPath = songPath;
        this.playCount = playCount;
        this.likeCount = likeCount;
        this.lastComment = lastComment;
        this.songId = songId;
        this.uid = uid;
        this.like = like;
        this.status = status;
        this.countryCode = countryCode;
        this.commentCount = commentCount;
    }

    public ShareSong(String songId) {
        this.songId = songId;//For search in list
    }

}
