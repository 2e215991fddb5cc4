// Stand-in for Corona's CoronaRuntimeProvider (the host's, not served): finds the runtime of a Lua state.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

import java.util.HashMap;

public class CoronaRuntimeProvider {
    private static final HashMap<LuaState, CoronaRuntime> runtimes = new HashMap<>();

    static CoronaRuntime newRuntime(LuaState luaState) {
        CoronaRuntime runtime = new CoronaRuntime(luaState);
        runtimes.put(luaState, runtime);
        return runtime;
    }

    public static CoronaRuntime getRuntimeByLuaState(LuaState luaState) {
        return runtimes.get(luaState);
    }
}
