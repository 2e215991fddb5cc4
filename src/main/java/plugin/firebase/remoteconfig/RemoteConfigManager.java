/*
 * Holds the plugin's single FirebaseRemoteConfig client. init installs settings and the bundled
 * default values, and fetchConfigFromServer pulls server values, activates them on success and
 * reports the outcome to a listener. getValue reads one key in the type the caller asks for. It
 * can also copy that value into an analytics user property, and for the Parse server URL key it
 * reconfigures the Parse connection. init should run before the other methods so that keys never
 * fetched fall back to the bundled defaults.
 */
package plugin.firebase.remoteconfig;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.Hashtable;

import plugin.firebase.analytics.FirebaseAnalyticsController;
import plugin.sharedsongs.R;
import plugin.sharedsongs.parse.DatabaseUtils;
import plugin.utils.listener.ObjectListener;

public class RemoteConfigManager {

    private static final String TAG = "FirebaseRemote";

    private static RemoteConfigManager instance = new RemoteConfigManager();
    private FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    private long cacheExpiration = 3600;   // 1 hour in seconds; developer mode sets 0 in init

    public static RemoteConfigManager getInstance() {
        return instance;
    }

    public void init() {
        Log.d(TAG, "init: ");

        // The developer-mode flag is read back from the client after these empty-builder settings
        // are applied, so the expiration changes only if those settings report developer mode as
        // on.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
        remoteConfig.setConfigSettings(configSettings);
        remoteConfig.setDefaults(R.xml.remote_config_defaults); // <-- set default values

        if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            // In developer mode, cache expiration is set to 0, so each fetch will retrieve values from the service
            cacheExpiration = 0;
        }
    }

    public void fetchConfigFromServer(final ObjectListener objectListener) {
        // Fetched values take effect only when the fetch succeeds. On completion the listener
        // receives true or false, so it hears back once per fetch whether or not it succeeded.
        remoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            boolean updated = remoteConfig.activateFetched();
                            Log.d(TAG, "Fetch Succeeded, active = " + updated);
                        } else {
                            Log.d(TAG, "Fetch failed");
                        }

                        objectListener.callback(task.isSuccessful());
                    }
                });
    }

    /**
     * The request map must hold key. valueType chooses the getter: BOOLEAN gives a Boolean,
     * INTEGER and DOUBLE give a Double, and anything else, or no valueType, gives a String; for
     * example DOUBLE with a stored 1.5 yields 1.5.
     */
    public void getValue(Hashtable hashtable, ObjectListener objectListener) {
        String key = hashtable.get("key").toString();
        Object userProperty = hashtable.get("userProperty");
        Object valueType = hashtable.get("valueType");
        Object value;
        if (valueType != null && valueType.toString().equals("BOOLEAN")) {
            value = remoteConfig.getBoolean(key);
        } else if (valueType != null && valueType.toString().equals("INTEGER")) {
            value = remoteConfig.getDouble(key);
        } else if (valueType != null && valueType.toString().equals("DOUBLE")) {
            value = remoteConfig.getDouble(key);
        } else {
            value = remoteConfig.getString(key);
        }

        if (userProperty != null) {
            FirebaseAnalyticsController.getInstance().setUserProperty(userProperty.toString(), value.toString());
        }
        Log.d(TAG, "Remote config:" + key + "=" + value);
        // The listener receives the value before any Parse reset below runs.
        objectListener.callback(value);

        if (key.equals("parse_server_url")) {
            Context context = CoronaEnvironment.getCoronaActivity();
            // A URL equal to the app's original Parse server string restores the original app id
            // and client key resources; any other URL passes -1 for both.
            if (value.toString().equals(context.getString(R.string.originalParseServerUrl))) {
                DatabaseUtils.resetParseServerKey(R.string.originalParseAppId, R.string.originalParseClientKey, value.toString());
            } else {
                DatabaseUtils.resetParseServerKey(-1, -1, value.toString());
            }
        }
    }

    public String getStringValue(String key) {
        return remoteConfig.getString(key);
    }
}
