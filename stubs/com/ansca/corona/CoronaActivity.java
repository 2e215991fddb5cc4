// Stand-in for Corona's CoronaActivity (the host's, not served). On creation it makes the Lua
// runtime (LuaJ behind the JNLua stand-in), lets require load a plugin's <module>.LuaLoader as
// Corona does, and runs the Lua main file that the setting corona.main names.
package com.ansca.corona;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class CoronaActivity extends Activity {
    private static final String TAG = "Corona";
    private LuaState luaState;
    private CoronaRuntime runtime;
    private CoronaRuntimeTaskDispatcher dispatcher;
    private boolean suspended;
    private final HashMap<Integer, OnActivityResultHandler> resultHandlers = new HashMap<>();
    private int nextRequestCode = 1;

    public interface OnActivityResultHandler {
        void onHandleActivityResult(CoronaActivity activity, int requestCode, int resultCode, Intent data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoronaEnvironment.coronaActivity = this;
        CoronaEnvironment.runtimeListeners.clear();
        luaState = new LuaState();
        runtime = CoronaRuntimeProvider.newRuntime(luaState);
        dispatcher = new CoronaRuntimeTaskDispatcher(luaState);
        LuaTable searchers = (LuaTable) luaState.getGlobals().get("package").get("searchers");
        searchers.insert(2, new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue name) {
                try {
                    Class<?> loader = Class.forName(name.tojstring() + ".LuaLoader");
                    return luaState.toLuaFunction((JavaFunction) loader.getDeclaredConstructor().newInstance());
                } catch (ClassNotFoundException e) {
                    return LuaValue.valueOf("\n\tno class '" + name + ".LuaLoader'");
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        for (CoronaRuntimeListener listener : CoronaEnvironment.runtimeListeners) {
            listener.onLoaded(runtime);
        }
        // Reads the Lua main from the filesystem path in the corona.main property, else
        // examples/main.lua, unlike Corona, which runs the main.lua bundled with the app.
        String mainFile = System.getProperty("corona.main", "examples/main.lua");
        Log.d(TAG, "onCreate: running " + mainFile);
        try (InputStream main = new FileInputStream(mainFile)) {
            luaState.getGlobals().load(main, "@" + mainFile, "t", luaState.getGlobals()).call();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + mainFile, e);
        }
        for (CoronaRuntimeListener listener : CoronaEnvironment.runtimeListeners) {
            listener.onStarted(runtime);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (suspended) {
            suspended = false;
            for (CoronaRuntimeListener listener : CoronaEnvironment.runtimeListeners) {
                listener.onResumed(runtime);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        suspended = true;
        for (CoronaRuntimeListener listener : CoronaEnvironment.runtimeListeners) {
            listener.onSuspended(runtime);
        }
    }

    @Override
    protected void onDestroy() {
        for (CoronaRuntimeListener listener : CoronaEnvironment.runtimeListeners) {
            listener.onExiting(runtime);
        }
        CoronaEnvironment.coronaActivity = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        OnActivityResultHandler handler = resultHandlers.get(requestCode);
        if (handler != null) {
            handler.onHandleActivityResult(this, requestCode, resultCode, data);
        }
    }

    /** The Lua state of this activity's runtime, for the simulator and the tests. */
    public LuaState getLuaState() {
        return luaState;
    }

    public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() {
        return dispatcher;
    }

    /** Returns the request code under which the handler gets its activity's result. */
    public int registerActivityResultHandler(OnActivityResultHandler handler) {
        resultHandlers.put(nextRequestCode, handler);
        return nextRequestCode++;
    }

    public void unregisterActivityResultHandler(OnActivityResultHandler handler) {
        resultHandlers.values().remove(handler);
    }
}
