/*
 * Queues image downloads newest first and runs at most numTaskLoad ImageDownloaderTasks at once.
 * numTaskLoad counts free slots, starting at 5. execute starts one task per call, and each
 * finished task frees its slot and calls execute again, draining the queue. context must be set
 * before execute, because each task receives it.
 */
package plugin.sharedsongs.downloadutils;

import android.content.Context;

import java.util.ArrayList;

public class LoadImageManager {
	private static final String TAG = "Parse";
	private static LoadImageManager instance;
	public ArrayList<DownloadImageQuery> lsQuery;
	public static int numTaskLoad = 5;
	public static int maxNumTaskLoad = 5;
	public Context context;

	public static LoadImageManager getInstance() {
		if (instance == null) {
			instance = new LoadImageManager();
		}
		return instance;
	}

	public static void setInstance(LoadImageManager in) {
		instance = in;
	}

	public void add(DownloadImageQuery query) {
		if (lsQuery == null) {
			lsQuery = new ArrayList<DownloadImageQuery>();
		}
		lsQuery.add(0, query);
	}

	public void execute() {
		// With no free slot, the call does nothing, and the query waits for a running task to
		// finish.
		if (lsQuery != null && lsQuery.size() > 0 && numTaskLoad>=1) {
			new ImageDownloaderTask(lsQuery.get(0).img,context).execute(lsQuery.get(0).imageUrl,lsQuery.get(0).fileUrl);
			lsQuery.remove(0);
			numTaskLoad--;
		}
	}
}
