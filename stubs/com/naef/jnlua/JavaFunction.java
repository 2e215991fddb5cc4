// Stand-in for JNLua's JavaFunction (the host's, not served): a Java function that Lua can call.
package com.naef.jnlua;

public interface JavaFunction {
    /**
     * Called with the arguments at stack indexes 1..n; returns how many values it left on top as
     * its results.
     */
    int invoke(LuaState luaState);
}
