package plugin.firebase.shareSong;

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

class ShareSongDownloadTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "Firebase";
    Activity context;
    ShareSong asong;

    //Delegate
    public AsyncResponse mAsyncResponse = null;

    public interface AsyncResponse {
        void playMidi(String path) throws JSONException;
    }

    public ShareSongDownloadTask(Activity context, ShareSong asong, AsyncResponse mAsyncResponse) {
        this.context = context;
        this.asong = asong;
        this.mAsyncResponse = mAsyncResponse;
    }

    /**
     * params hold the remote URL, the target directory and the file name, in that order. Returns
     * directory/name, or null on any IOException.
     */
    @Override
    protected String doInBackground(String... params) {
        try {
            // The URL is opened before the existence check, so a network failure returns null even
            // when the file is already stored locally.
            InputStream in = new URL(params[0]).openStream();
            //kiem tra neu file ton tai
            File file = new File(params[1], params[2]);
            // An existing file is reused as it is and never downloaded again, so a copy that fails
            // deletes its partial file.
            if (!file.exists()) {
                //copy file vao local storage
                OutputStream out = new FileOutputStream(file);
                byte[] buf = new byte[1024];
                int len;
                try {
                    while ((len = in.read(buf, 0, buf.length)) != -1) {
                        out.write(buf, 0, len);
                    }
                } catch (IOException e) {
                    file.delete();
                    throw e;
                } finally {
                    in.close();
                    out.close();
                }
                Log.d(TAG, "Download success");
            } else {
                in.close();
                Log.d(TAG, "file exit!");
            }
            Log.d(TAG, file.getPath());
            return params[1] + "/" + params[2];

        } catch (IOException e) {
            Log.d(TAG, "Download fall: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs on the UI thread. path is null after a failed download and is passed on unchanged.
     */
    @Override
    protected void onPostExecute(String path) {
        super.onPostExecute(path);
        Log.d(TAG, "path: " + path);
        try {
            mAsyncResponse.playMidi(path);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
