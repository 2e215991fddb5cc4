/*
 * Registers a Lua library with two functions that open Facebook dialogs on the current Corona
 * activity: an app invite and a game request. invoke takes the library name from Lua argument 1
 * and registers both functions under it. Neither function reads Lua arguments or returns values to
 * Lua, and each does nothing when there is no Corona activity; the game request outcome is only
 * written to the log.
 */
package plugin.facebook;

import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class LuaLoader implements JavaFunction {

    private static final String TAG = "ttt";

    @Override
    public int invoke(LuaState luaState) {
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
                new FacebookAppInviteWrapper(),
                new FacebookGameRequestWrapper()
        };
        String libName = luaState.toString(1);
        luaState.register(libName, luaFunctions);
        return 1;
    }

    private class FacebookAppInviteWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "showAppInviteDialog";
        }

        @Override
        public int invoke(LuaState luaState) {
            CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            // With no activity the call returns quietly, and Lua gets neither an error nor a
            // result.
            if (activity != null) {
                Log.d(TAG, "showAppInviteDialog: canShow = " + AppInviteDialog.canShow());
                // When canShow is false no dialog opens, and the log line above is the only trace.
                if (AppInviteDialog.canShow()) {
                    // The content carries only the app link; nothing else is set on the invite.
                    AppInviteContent content = new AppInviteContent.Builder()
                            .setApplinkUrl("https://fb.me/YOUR_APP_LINK_ID")
                            .build();
                    AppInviteDialog.show(activity, content);
                }
            }
            return 0;
        }


    }

    private class FacebookGameRequestWrapper implements NamedJavaFunction {

        /**
         * Both fields are replaced on each call, so only the latest dialog and callback manager
         * are kept.
         */
        GameRequestDialog requestDialog ;
        CallbackManager callbackManager ;

        @Override
        public String getName() {
            return "showGameRequestDialog";
        }

        @Override
        public int invoke(LuaState luaState) {
            CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity != null) {
                Log.d(TAG, "showGameRequestDialog: ");
                // The callbacks registered below only write to the log; the request id from
                // onSuccess is not passed back to Lua.
                callbackManager = CallbackManager.Factory.create();
                requestDialog = new GameRequestDialog(activity);
                requestDialog.registerCallback(callbackManager,
                        new FacebookCallback<GameRequestDialog.Result>() {
                            public void onSuccess(GameRequestDialog.Result result) {
                                String id = result.getRequestId();
                                Log.d(TAG, "onSuccess: " + id);
                            }

                            public void onCancel() {
                                Log.d(TAG, "onCancel: ");
                            }

                            public void onError(FacebookException error) {
                                Log.d(TAG, "onError: " + error.getMessage());
                            }

                        });
                // Builds a SEND-type request with a fixed message and object id, and sets no
                // recipients here.
                GameRequestContent content = new GameRequestContent.Builder()
                        .setMessage("Come play this level with me")
                        .setActionType(GameRequestContent.ActionType.SEND)
                        .setObjectId("YOUR_OBJECT_ID")
                        .build();

                // Returns to Lua at once; the dialog's outcome arrives later through the logging
                // callbacks.
                requestDialog.show(content);
            }
            return 0;
        }
    }
}
