/*
 * Moves the user between the Corona activity and the share-portal activities, passing user
 * settings through Intent extras. gotoSharePortal opens TabActivity and stores the Lua listener in
 * SharePortalData. goBackToCoronaActivity records the current portal activity as lastActivity and
 * can send Lua a "goback" event. gobackSharePortal then reopens an activity of that recorded
 * class, so it needs goBackToCoronaActivity to have run first. The shared static fields in
 * SharePortalData carry this state between the calls.
 */
package plugin.sharedsongs;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;

import java.util.HashMap;
import java.util.Hashtable;

import plugin.sharedsongs.activity.TabActivity;
import plugin.utils.listener.LuaEventListener;

/**
 * Switch between shared portal activity & other activities
 */
public class SharePortalController {

    private static SharePortalController instance;

    private final String TAG = "Violin";

    private SharePortalController() {

    }

    /**
     * The instance is created lazily without synchronization; LuaLoader reads it when constructed.
     */
    public static SharePortalController getInstance() {
        if (instance == null) {
            instance = new SharePortalController();
        }

        return instance;
    }


    /**
     *
     * @param willShowSongbook indicates whether the songbook will show or not.
     */
    public void goBackToCoronaActivity(Activity currentActivity, boolean willShowSongbook) {
        Log.d(TAG, "goBackToCoronaActivity: willShowSongbook = " + willShowSongbook);
        try {
            // The target is whatever class the current Corona activity has. Any exception,
            // including one from a missing Corona activity, is logged and the switch is skipped.
            Intent intent = new Intent(currentActivity, CoronaEnvironment.getCoronaActivity().getClass());

            // Stored so that a later gobackSharePortal call can reopen this same activity class.
            SharePortalData.lastActivity = currentActivity;

            // luaEventListener is set by gotoSharePortal. Without one (after a process restore),
            // Lua is not told, but the Corona activity is still started.
            if (willShowSongbook && SharePortalData.luaEventListener != null) {
                SharePortalData.luaEventListener.dispatchEvent("goback", new HashMap<String, Object>());
            }

            currentActivity.startActivity(intent);
        } catch (Exception e) {
            Log.d(TAG, "goBackToCoronaActivity: catch an exception");
            e.printStackTrace();
        }
    }

    void gobackSharePortal(Hashtable params) {

        // lastActivity must be set here; it is read before anything else and cleared right after
        // its class is taken, so a second call without a new goBackToCoronaActivity has no target.
        Log.d(TAG, "gobackSharePortal: target = " + SharePortalData.lastActivity.getClass().getSimpleName());

        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        Intent intent = new Intent(activity, SharePortalData.lastActivity.getClass());

        SharePortalData.lastActivity = null;

        if (params.get("uid") != null) {
            intent.putExtra("uid", params.get("uid").toString());
        }

        if (params.get("isVIPMember") != null) {
            // The value is cast directly to boolean, so Lua must pass a real boolean for
            // isVIPMember. The other keys are turned into strings.
            intent.putExtra("isVIPMember", (boolean) params.get("isVIPMember"));
        }

        if (params.get("countryCode") != null) {
            intent.putExtra("countryCode", params.get("countryCode").toString());
        }

        if (params.get("userLang") != null) {
            intent.putExtra("userLang", params.get("userLang").toString());
        }

        // This flag is always added on the way back, letting the reopened activity know it came
        // from this path rather than a fresh start.
        intent.putExtra("gobackFromPerformLogin", true);

        activity.startActivity(intent);
    }

    void gotoSharePortal(Hashtable params, LuaEventListener listener) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        Intent intent = new Intent(activity, TabActivity.class);

        if (params.get("uid") != null) {
            intent.putExtra("uid", params.get("uid").toString());
        }

        if (params.get("isVIPMember") != null) {
            intent.putExtra("isVIPMember", (boolean) params.get("isVIPMember"));
        }

        if (params.get("countryCode") != null) {
            intent.putExtra("countryCode", params.get("countryCode").toString());
        }

        if (params.get("userLang") != null) {
            intent.putExtra("userLang", params.get("userLang").toString());
        }

        activity.startActivity(intent);

        // The listener is stored after the activity is started and replaces any earlier one. Only
        // the latest Lua callback gets later "goback" events.
        SharePortalData.luaEventListener = listener;
    }
}
