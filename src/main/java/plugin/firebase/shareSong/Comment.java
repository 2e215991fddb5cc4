/*
 * Holds one comment: the commenter's id, the text and a time, plus an optional display name and
 * avatar URL that the three-argument constructor leaves null.
 */
package plugin.firebase.shareSong;

public class Comment {
	String userCommentId;
	String comment;
	Long time;
	String userName;
	String avartaUrl;
	public Comment(String userCommentId, String userName,
				   String avartaUrl, String comment, Long time){
		this.userCommentId=userCommentId;
		this.userName=userName;
		this.avartaUrl=avartaUrl;
		this.comment=comment;
		this.time=time;
	}

	public Comment(String userCommentId, String comment, Long time){
		this.userCommentId=userCommentId;
		this.comment=comment;
		this.time=time;
	}

	public Comment(){}
}
