/*
 * Corona plugin entry point that exposes one Lua function, loginGoogle, under the library name Lua
 * passes in. Calling it saves a reference to the Lua listener, installs a LuaEventListener in
 * LoginData, and starts the GoogleSignIn activity. When that activity dispatches an event, the
 * listener queues a runtime task through createTask, and the task builds a Lua event carrying the
 * data as its results field and calls the saved listener. The runtime lifecycle callbacks do no
 * work beyond logging.
 */
package plugin.signin;

import android.content.Intent;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.HashMap;

import plugin.utils.LuaDataHandler;
import plugin.utils.listener.LuaEventListener;

public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
    private static final String TAG = "Violin";

    private static final String EVENT_NAME = "pluginlibraryevent";

    public LuaLoader() {
        // Registering in the constructor lets the Corona runtime report its lifecycle events to
        // this loader.
        CoronaEnvironment.addRuntimeListener(this);
    }

    @Override
    public int invoke(LuaState L) {
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
                new LoginGoogleWrapper()
        };
        String libName = L.toString(1);
        // register leaves the new library table on the Lua stack, which is the one value this
        // function returns.
        L.register(libName, luaFunctions);

        return 1;
    }

    @Override
    public void onLoaded(CoronaRuntime runtime) {
        Log.d(TAG, "LuaLoader: onLoaded: ");
    }

    @Override
    public void onStarted(CoronaRuntime runtime) {
        Log.d(TAG, "LuaLoader: onStarted: ");
    }

    @Override
    public void onSuspended(CoronaRuntime runtime) {
    }

    @Override
    public void onResumed(CoronaRuntime runtime) {
        Log.d(TAG, "LuaLoader: onResumed: ");
    }

    @Override
    public void onExiting(CoronaRuntime runtime) {
        Log.d(TAG, "LuaLoader plugin.firebase: onExiting: ");
    }

    private class LoginGoogleWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "loginGoogle";
        }

        @Override
        public int invoke(final LuaState L) {
            Log.i(TAG, "invoke: loginGoogle");
            // Keeps a registry reference to the listener at argument 1 so it can be called after
            // this invoke has returned.
            final int luaFunctionReferenceKey = CoronaLua.newRef(L, 1);

            // Each call replaces the shared listener, so only the most recent loginGoogle caller
            // receives later sign-in events.
            LoginData.luaEventListener = new LuaEventListener() {
                @Override
                public void dispatchEvent(final String name, final HashMap<String, Object> data) {
                    // Work on the Lua state is deferred to a runtime task instead of happening on
                    // the thread that dispatched the event.
                    TaskCallback mTask = new TaskCallback() {
                        @Override
                        public void callback(CoronaRuntime runtime) {
                            LuaState luaState = runtime.getLuaState();

                            try {
                                CoronaLua.newEvent(luaState, name);
                                LuaDataHandler.getInstance().pushMapObjectToLua(luaState, data);
                                // The data table pushed above is stored as event.results, using
                                // index -2 to reach the event table beneath it.
                                luaState.setField(-2, "results");

                                Log.d(TAG, "loginGoogle: dispatch event to lua");
                                // Calls the referenced listener with the event and expects no
                                // return values.
                                CoronaLua.dispatchEvent(luaState, luaFunctionReferenceKey, 0);
                            } catch (Exception e) {
                                Log.d(TAG, "loginGoogle: catch an exception");
                                e.printStackTrace();
                            }
                        }
                    };
                    createTask(L, mTask);
                }
            };

            // Without a Corona activity the sign-in activity is not started, and Lua receives no
            // result from this call.
            if (CoronaEnvironment.getCoronaActivity() != null) {
                CoronaEnvironment.getCoronaActivity().startActivity(new Intent(CoronaEnvironment.getCoronaActivity(), GoogleSignIn.class));
            }

            // Returns no values; the outcome arrives asynchronously through the listener.
            return 0;
        }

    }

    private interface TaskCallback {
        void callback(CoronaRuntime runtime);
    }

    private void createTask(LuaState L, final TaskCallback mTask) {
        // Tasks are sent through the Corona activity's runtime task dispatcher; when no activity
        // exists the task is dropped and the event never reaches Lua.
        if (CoronaEnvironment.getCoronaActivity() != null) {
            CoronaRuntimeTask task = new CoronaRuntimeTask() {
                @Override
                public void executeUsing(CoronaRuntime runtime) {
                    mTask.callback(runtime);
                }
            };
            CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(task);
        }
    }
}
