/*
 * Queues Parse objects and fetches them one at a time in the background, newest first. Each
 * addQuery puts its FetchQuery at the front of lsQuery and starts a fetch only when isFetch shows
 * none is running. When a fetch completes, the callback notifies the listener, drops that query,
 * clears isFetch and starts the next one. This forms a chain in which only one fetch is in flight.
 */
package plugin.sharedsongs.downloadutils;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

import plugin.utils.listener.ObjectListener;

public class FetchUserManager {
	private static final String TAG = "Parse";
	private static FetchUserManager instance = new FetchUserManager();
	private List<FetchQuery> lsQuery;
	private boolean isFetch;

	public static FetchUserManager getInstance() {
		if (instance == null) {
			instance = new FetchUserManager();
		}
		return instance;
	}

	private FetchUserManager() {
	}

	public void addQuery(ParseObject obj, ObjectListener objectListener) {
		FetchQuery query = new FetchQuery(obj, objectListener);
		if (lsQuery == null) {
			lsQuery = new ArrayList<FetchQuery>();
		}
		// Inserting at index 0 makes the queue last-in-first-out, so the most recently requested
		// object is fetched next.
		lsQuery.add(0, query);
		if (!isFetch) {
			FetchInBackground();
		}

	}

	public void addQuery(ParseObject obj) {
		FetchQuery query = new FetchQuery(obj, null);
		if (lsQuery == null) {
			lsQuery = new ArrayList<FetchQuery>();
		}
		lsQuery.add(0, query);
		if (!isFetch) {
			FetchInBackground();
		}

	}

	private void FetchInBackground() {
		isFetch = true;
		if (lsQuery != null && lsQuery.size() > 0) {
			// queries added while fetching go to the front, so keep a handle on the one in progress
			final FetchQuery current = lsQuery.get(0);
			current.getObj().fetchIfNeededInBackground(new GetCallback<ParseObject>() {
				@Override
				public void done(ParseObject object, ParseException e) {
					if (current.getObjectListener() != null) {
						current.getObjectListener().callback(object);
					}
					// Removal is by reference because later adds shift the running query away from
					// index 0.
					lsQuery.remove(current);
					// isFetch must be cleared before the recursive call; otherwise adds made from
					// now on would never start a fetch once this chain ends.
					isFetch = false;
					if (lsQuery != null && lsQuery.size() > 0) {
						FetchInBackground();
					}
				}
			});
		}
	}
}
