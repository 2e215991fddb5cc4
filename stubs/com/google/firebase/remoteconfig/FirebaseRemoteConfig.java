// Stand-in for Firebase Remote Config (its server is not served): a small working replacement.
// setDefaults reads the defaults from an XML resource (<defaultsMap> of <entry><key/><value/>);
// fetch reads the "server" values from the JSON file (one object of key: value) that the setting
// firebase.remoteConfig names, and fails when there is none; activateFetched makes the fetched
// values active; the getters read the active values, then the defaults.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.os.AsyncTask;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static FirebaseRemoteConfig instance;
    private FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        configSettings = settings;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(configSettings);
    }

    /** The resource is read through the app's context, which the real one has from the app. */
    public synchronized void setDefaults(int resourceId) {
        XmlResourceParser parser = CoronaEnvironment.getApplicationContext().getResources().getXml(resourceId);
        try {
            String tag = null, key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    defaults.put(key, parser.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "setDefaults: " + e);
        } finally {
            parser.close();
        }
        Log.d(TAG, "setDefaults: " + defaults);
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        return Tasks.call(AsyncTask.THREAD_POOL_EXECUTOR, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                String file = System.getProperty("firebase.remoteConfig");
                if (file == null || !Files.isRegularFile(Paths.get(file))) {
                    throw new FileNotFoundException("no remote config file (firebase.remoteConfig): " + file);
                }
                JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
                Map<String, String> values = new HashMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    values.put(key, json.get(key).toString());
                }
                synchronized (FirebaseRemoteConfig.this) {
                    fetched = values;
                }
                Log.d(TAG, "fetch: " + values);
                return null;
            }
        });
    }

    /** Returns false when nothing was fetched since the last activation. */
    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    public synchronized String getString(String key) {
        String value = active.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }

    public double getDouble(String key) {
        try {
            return Double.parseDouble(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
