/*
 * Downloads a song file in the background and hands its local path to an AsyncResponse. params are
 * the URL, the target directory and the file name. An existing file is not downloaded again, but
 * its path is still returned. On any IOException the task returns null, after closing the streams
 * and deleting a partly written file. onPostExecute passes the result, path or null, to playMidi,
 * so mAsyncResponse must be set.
 */
package plugin.sharedsongs.downloadutils;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONException;

import plugin.sharedsongs.parse.model.SharedSong;

public class SongDownloadTask extends AsyncTask<String, Void, String> {

	private static final String TAG = "Parse";
	Activity context;
	SharedSong asong;


    public interface AsyncResponse {
        void playMidi(String path) throws JSONException;
    }

	public AsyncResponse mAsyncResponse = null;

	public SongDownloadTask(Activity context,SharedSong asong, AsyncResponse mAsyncResponse) {
		super();
		this.context = context;
		this.asong = asong;
		this.mAsyncResponse = mAsyncResponse;
	}


	@Override
	protected String doInBackground(String... params) {
		InputStream in = null;
		OutputStream out = null;
		File file = null;

		try {
			in = new URL(params[0]).openStream();
			file = new File(params[1], params[2]);

			if (!file.getAbsoluteFile().exists()) {
				out = new FileOutputStream(file);
				// Copies in 16 KB chunks until read returns -1 at the end of the stream.
				byte[] buffer = new byte[1024 * 16];
				int len;
				while ((len = in.read(buffer, 0, buffer.length)) != -1) {
					out.write(buffer, 0, len);
				}
				in.close();
				out.close();
				Log.d(TAG, "Download success");

			} else {
				in.close();
				Log.d(TAG, "file exit!");
			}


		} catch (IOException e) {
			Log.d(TAG, "Download fall: " + e.getMessage());
			e.printStackTrace();
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException ignored) {
			}
			// A file cut short is deleted, so a later call downloads it again.
			if (out != null)
				file.delete();
			return null;
		}
		Log.d(TAG, file.getPath());
		// The path is rebuilt from the directory and name, joined with "/", and not taken from
		// file.
		return  params[1] + "/" + params[2];
	}

	@Override
	protected void onPostExecute(String s) {
		super.onPostExecute(s);
		Log.d(TAG, "path: " + s);
		try {
			mAsyncResponse.playMidi(s);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
