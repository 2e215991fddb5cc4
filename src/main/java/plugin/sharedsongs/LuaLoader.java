/*
 * Exposes two Lua functions, gotoSharePortal and gobackSharePortal, as a Corona plugin library and
 * forwards each call to the SharePortalController singleton. gotoSharePortal keeps the Lua
 * listener function as a registry reference. It hands the controller a LuaEventListener that later
 * turns each Java event into a Lua event. createTask posts that work to the Corona runtime task
 * dispatcher, so the Lua state is touched only inside a runtime task, never directly from the
 * caller's thread. Lifecycle callbacks only log.
 */
package plugin.sharedsongs;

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
import java.util.Hashtable;

import plugin.utils.LuaDataHandler;
import plugin.utils.listener.LuaEventListener;

public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
    private static final String TAG = "Violin";

    /**
     * Both helpers are process-wide singletons, so every LuaLoader instance shares the same
     * controller and Lua data pusher.
     */
    private SharePortalController controller = SharePortalController.getInstance();
    private LuaDataHandler luaDataHandler = LuaDataHandler.getInstance();

    private interface TaskCallback {
        void callback(CoronaRuntime runtime);
    }

    public LuaLoader() {
        // Registration makes Corona call the onLoaded/onStarted/onResumed/onExiting methods below
        // for this loader.
        CoronaEnvironment.addRuntimeListener(this);
    }

    @Override
    public int invoke(LuaState L) {
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
                new GotoSharePortalWrapper(),
                new GobackSharePortalWrapper()
        };

        // Stack index 1 holds the library name Lua passed to require; the functions are registered
        // under that name. Returning 1 hands one stack value back to the Lua caller.
        String libName = L.toString( 1 );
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


    private class GotoSharePortalWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "gotoSharePortal";
        }

        @Override
        public int invoke(LuaState L) {
            Log.i(TAG, "invoke: gotoSharePortal");

            // Argument 1 is the options table (uid, isVIPMember, countryCode, userLang) and
            // argument 2 is the listener function. The function is pinned with a registry
            // reference so it can be called after this invoke has returned.
            final Hashtable<Object, Object> params = CoronaLua.toHashtable(L, 1);
            final int luaFunctionReferenceKey = CoronaLua.newRef( L, 2 );

            controller.gotoSharePortal(params, new LuaEventListener() {
                @Override
                public void dispatchEvent(final String name, final HashMap<String, Object> map) {
                    // dispatchEvent may be called from Android code outside the Lua thread, so
                    // building and dispatching the Lua event is deferred to a runtime task.
                    createTask(new TaskCallback() {
                        @Override
                        public void callback(CoronaRuntime runtime) {
                            LuaState L = runtime.getLuaState();

                            try {
                                // Builds event = {name = name}, pushes the map as a Lua table, and
                                // stores it as event.results. The listener therefore receives, for
                                // example, {name = "goback", results = {}} when the controller
                                // sends an empty map.
                                CoronaLua.newEvent(L, name);
                                luaDataHandler.pushMapObjectToLua(L, map);

                                L.setField(-2, "results");

                                Log.d(TAG, "gotoSharePortal: dispatch event to lua");
                                CoronaLua.dispatchEvent(L, luaFunctionReferenceKey, 0);
                            } catch (Exception e) {
                                Log.d(TAG, "gotoSharePortal: catch an exception");
                                e.printStackTrace();
                            }
                        }
                    });

                }
            });

            return 0;
        }
    }

    private class GobackSharePortalWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "gobackSharePortal";
        }

        @Override
        public int invoke(LuaState L) {
            Log.i(TAG, "invoke: gobackSharePortal");

            // Only the options table is read; no listener is kept, so Lua gets no event back from
            // this call.
            final Hashtable<Object, Object> params = CoronaLua.toHashtable(L, 1);

            controller.gobackSharePortal(params);

            return 0;
        }
    }

    /**
     * If no Corona activity exists, the callback is silently dropped and the Lua listener is never
     * called.
     */
    private void createTask(final TaskCallback mTask) {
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
