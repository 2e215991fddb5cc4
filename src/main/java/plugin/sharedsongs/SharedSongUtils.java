/*
 * Looks up the device's country code over HTTP and passes the result back through an
 * ObjectListener. getCountryCode starts a NetworkRequestTask on the default URL, or on the
 * "plugin.java.regionUrl" system property if it is set. The task GETs the URL in the background,
 * hands the body to its TaskCallback, and the callback reads the JSON field "country_code". Every
 * failure path ends in the listener receiving null.
 */
package plugin.sharedsongs;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import plugin.utils.listener.ObjectListener;

public class SharedSongUtils {

    private static final String TAG = "Parse";

    private static SharedSongUtils instance = null;

    public static SharedSongUtils getInstance() {
        if (instance == null) {
            instance = new SharedSongUtils();
        }

        return instance;
    }


    /**
     * The callback is invoked inside doInBackground, so the ObjectListener runs on the AsyncTask
     * worker thread, not the UI thread.
     */
    class NetworkRequestTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... urls) {
            try {
                HttpGet httpGet = new HttpGet(urls[0]);
                HttpClient httpclient = new DefaultHttpClient();
                HttpResponse response = httpclient.execute(httpGet);

                // Only a 200 response is read. Any other status, or an IOException, passes null
                // on, and doInBackground returns false.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    String data = EntityUtils.toString(entity);

                    mTask.callback(data);

                    return true;
                } else {
                    mTask.callback(null);
                }
            } catch (IOException e) {
                Log.d(TAG, "NetworkRequest exception: " + e.getMessage());
                mTask.callback(null);
            }

            return false;
        }

        TaskCallback mTask;

        public NetworkRequestTask(TaskCallback mTask) {
            this.mTask = mTask;
        }
    }


    public void getCountryCode(final ObjectListener objectListener) {
        NetworkRequestTask task = new NetworkRequestTask(new TaskCallback() {
            @Override
            public void callback(Object object) {
                if (object == null) {
                    objectListener.callback(null);
                } else {
                    try {
                        // A body that is not JSON, or has no "country_code" field, throws
                        // JSONException and also yields null.
                        JSONObject mJSONObject = new JSONObject(object.toString());
                        String countryCode = mJSONObject.getString("country_code");
                        objectListener.callback(countryCode);
                    } catch (JSONException e) {
                        Log.d(TAG, "JSONException: " + e.getMessage());
                        objectListener.callback(null);
                    }
                }
            }
        });

        task.execute(System.getProperty("plugin.java.regionUrl", "http://freegeoip.net/json/"));
    }

    private interface TaskCallback {
        void callback(Object object);
    }
}
