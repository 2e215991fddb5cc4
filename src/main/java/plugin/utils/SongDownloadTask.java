/*
 * Downloads a file from a URL to disk on a background thread and hands its path to an
 * AsyncResponse callback on the UI thread. execute takes three strings: the URL, the target
 * directory and the file name.
 */
package plugin.utils;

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

class SongDownloadTask extends AsyncTask<String,Void,String> {

    private static final String TAG = "Firebase";

    public AsyncResponse mAsyncResponse = null;

    Activity context;
    SharedSong asong;

    public SongDownloadTask(Activity context, SharedSong asong,AsyncResponse mAsyncResponse){
        this.context = context;
        this.asong = asong;
        this.mAsyncResponse = mAsyncResponse;
    }

    /**
     * Background Thread
     */
    @Override
    protected String doInBackground(String... params) {
        File file;
        try {
            // The connection opens before the existence check, so an existing file still costs a
            // request, after which the stream is closed unused.
            InputStream in = new URL(params[0]).openStream();
            file = new File(params[1], params[2]);

            if (!file.getAbsoluteFile().exists()) {
                OutputStream out = new FileOutputStream(file);
                // Data is copied in 1024-byte chunks, and each write takes only the len bytes that
                // read returned.
                byte[] buffer = new byte[1024];

                int len;
                try {
                    while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } catch (IOException e) {
                    // A file cut short is deleted, so a later call downloads it again.
                    file.delete();
                    throw e;
                } finally {
                    in.close();
                    out.close();
                }

                Log.d(TAG, "Download success");
            }else {
                in.close();
                Log.d(TAG,"file exit!");
            }
        } catch (IOException e) {
            Log.d(TAG, "Download fall: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
        Log.d(TAG,file.getPath());
        // The same directory/name path is returned whether the file was just downloaded or was
        // already there; any IOException returns null instead.
        return params[1] + "/" + params[2];
    }

    /**
     * Passes the downloaded file path to the callback on the UI thread.
     */
    @Override
    protected void onPostExecute(final String path) {
        super.onPostExecute(path);

        Log.d(TAG, "path: " + path);
        try {
            // playMidi receives null when the download failed, so the callback must handle a
            // missing path.
            mAsyncResponse.playMidi(path);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public interface AsyncResponse {
        void playMidi(String output) throws JSONException;
    }
}
