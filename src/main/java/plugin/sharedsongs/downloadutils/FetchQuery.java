/*
 * Pairs a Parse object to fetch with the listener FetchUserManager calls once that fetch finishes.
 * The listener may be null, as the one-argument addQuery passes, and FetchUserManager then skips
 * the callback.
 */
package plugin.sharedsongs.downloadutils;

import com.parse.ParseObject;

import plugin.utils.listener.ObjectListener;

public class FetchQuery {
	private ParseObject obj;
	private ObjectListener objectListener;

	public ParseObject getObj() {
		return obj;
	}

	public ObjectListener getObjectListener() {
		return objectListener;
	}

	public void setObj(ParseObject obj) {
		this.obj = obj;
	}

	public void setObjectListener(ObjectListener objectListener) {
		this.objectListener = objectListener;
	}

	public FetchQuery(ParseObject obj, ObjectListener objectListener) {
		super();
		this.obj = obj;
		this.objectListener = objectListener;
	}

	private FetchQuery() {
		super();
	}

}
