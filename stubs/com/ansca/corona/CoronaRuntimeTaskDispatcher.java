// Stand-in for Corona's CoronaRuntimeTaskDispatcher (the host's, not served): runs tasks later on
// the main thread, which is the Lua thread here, never inside the call that sent them.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

public class CoronaRuntimeTaskDispatcher {
    private final LuaState luaState;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public CoronaRuntimeTaskDispatcher(LuaState luaState) {
        this.luaState = luaState;
    }

    public void send(final CoronaRuntimeTask task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                task.executeUsing(CoronaRuntimeProvider.getRuntimeByLuaState(luaState));
            }
        });
    }
}
