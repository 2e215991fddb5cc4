package plugin.sharedsongs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.util.HashMap;

/**
 * The prompt an action shows when no user is signed in. Signing in is the app's: the prompt
 * tells Lua ("onLogin") and goes back to Corona, and gobackSharePortal{uid = ...} later reopens
 * the screen left.
 */
public class PerformLogin {
    private static final String TAG = "Violin";

    public static void showDialog(final Activity activity) {
        Log.d(TAG, "showDialog: " + activity.getClass().getSimpleName());
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(activity.getResources().getString(R.string.s_sign_in))
                .setMessage(activity.getResources().getString(R.string.s_sign_in_to_continue))
                .setPositiveButton(activity.getResources().getString(R.string.s_sign_in).toUpperCase(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharePortalData.luaEventListener.dispatchEvent("onLogin", new HashMap<String, Object>());
                                SharePortalController.getInstance().goBackToCoronaActivity(activity, false);
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
