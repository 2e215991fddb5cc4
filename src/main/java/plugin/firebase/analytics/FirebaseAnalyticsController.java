/*
 * Wraps one process-wide FirebaseAnalytics handle in a singleton so plugin code can log events and
 * user properties through fixed method calls. init stores the handle obtained from a Context. Each
 * logging method then packs its arguments into a Bundle under Firebase's standard event and
 * parameter names and passes it to logEvent on that handle. Only the generic logEvent checks that
 * init has run; the other methods use the handle directly, so init must be called first.
 */
package plugin.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Hashtable;

import plugin.firebase.FirebaseUtils;

public class FirebaseAnalyticsController {
    /**
     * Created eagerly when the class loads, so getInstance hands every caller this same object and
     * the same analytics handle.
     */
    static FirebaseAnalyticsController analyticsController = new FirebaseAnalyticsController();
    /**
     * Shared helper whose long results become the score and level bundle entries.
     */
    FirebaseUtils utils = FirebaseUtils.getInstance();
    private static final String TAG = "SampleStudio";
    private FirebaseAnalytics mFirebaseAnalytics;

    public static FirebaseAnalyticsController getInstance() {
        return analyticsController;
    }

    public void init(Context context) {
        // Replaces any earlier handle; until this runs the field is null and the generic logEvent
        // quietly does nothing.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Sends a custom event whose four parameters always use the fixed keys action, category, label
     * and value, whatever the event name is.
     */
    public void logEvent(String eventName, String category, String action, String label, Double value) {
        if (mFirebaseAnalytics != null) {
            Log.d(TAG, "logEvent Analytics: " + eventName + " " + category + " " + action);
            Bundle params = new Bundle();
            params.putString("action", action);
            params.putString("category", category);
            params.putString("label", label);
            params.putDouble("value", value);
            mFirebaseAnalytics.logEvent(eventName, params);
        }
    }

    //App Open
    public void logEventAppOpen() {
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, new Bundle());
    }

    //Select Content
    public void logEventSelectContent(String content, String id) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, content);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    //post score
    public void logEventPostScore(Hashtable params) {
        Bundle bundle = new Bundle();
        // Score and level are read from the map and stored as longs, and character is stored as
        // its string form, so all three keys must be present in params.
        bundle.putLong(FirebaseAnalytics.Param.SCORE, utils.getLongFromParams(params.get("score")));
        bundle.putLong(FirebaseAnalytics.Param.LEVEL, utils.getLongFromParams(params.get("level")));
        bundle.putString(FirebaseAnalytics.Param.CHARACTER, params.get("character").toString());

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.POST_SCORE, bundle);
    }

    //tutorial begin
    //This event corresponds to the beginning of a new user onboarding process.
    public void logEventTutorialBegin() {
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_BEGIN, new Bundle());
    }

    //tutorial complete
    //This event corresponds to the successful completion of a new user onboarding process.
    public void logEventTutorialComplete() {
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, new Bundle());
    }

    //level up
    //This event signifies that a player has leveled up in your gaming application
    public void logEvenLevelUp(Hashtable params) {
        Bundle bundle = new Bundle();
        bundle.putLong(FirebaseAnalytics.Param.LEVEL, utils.getLongFromParams(params.get("level")));

        // Unlike post score, character is optional here; when it is absent the key is simply left
        // out of the bundle.
        if (params.get("character") != null) {
            bundle.putString(FirebaseAnalytics.Param.CHARACTER, params.get("character").toString());
        }

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle);
    }

    //sign up
    public void logEventSignUp() {
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, new Bundle());
    }

    /**
     * Also called by the remote config manager to copy a fetched value into a user property.
     */
    public void setUserProperty(String key, String value) {
        mFirebaseAnalytics.setUserProperty(key, value);
    }

    //share
    public void logEventShare(String content, String id) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, content);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
    }
}
