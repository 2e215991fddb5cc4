// Stand-in for JNLua's NamedJavaFunction (the host's, not served): a Java function with its Lua name.
package com.naef.jnlua;

public interface NamedJavaFunction extends JavaFunction {
    String getName();
}
