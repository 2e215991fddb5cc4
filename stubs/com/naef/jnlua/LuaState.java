// Stand-in for JNLua's LuaState (the host's, not served). It keeps JNLua's stack API over LuaJ, a
// real Lua VM: each call of a Java function from Lua gets a stack of its own whose index 1 is the
// first argument, and its results are the values it leaves on top.
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.util.ArrayList;

public class LuaState {
    private final Globals globals = JsePlatform.standardGlobals();
    private ArrayList<LuaValue> stack = new ArrayList<>();

    public Globals getGlobals() {
        return globals;
    }

    /** Wraps a Java function as a Lua function that runs it on a stack of its own. */
    public LuaValue toLuaFunction(final JavaFunction function) {
        return new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                ArrayList<LuaValue> caller = stack;
                stack = new ArrayList<>();
                try {
                    for (int i = 1; i <= args.narg(); i++) {
                        stack.add(args.arg(i));
                    }
                    int n = function.invoke(LuaState.this);
                    LuaValue[] results = new LuaValue[n];
                    for (int i = 0; i < n; i++) {
                        results[i] = stack.get(stack.size() - n + i);
                    }
                    return LuaValue.varargsOf(results);
                } finally {
                    stack = caller;
                }
            }
        };
    }

    /** The value at a stack index: 1 is the bottom, -1 the top; nil past either end. */
    public LuaValue get(int index) {
        int i = index > 0 ? index - 1 : stack.size() + index;
        return i >= 0 && i < stack.size() ? stack.get(i) : LuaValue.NIL;
    }

    public void push(LuaValue value) {
        stack.add(value == null ? LuaValue.NIL : value);
    }

    public LuaValue pop() {
        return stack.remove(stack.size() - 1);
    }

    private int absIndex(int index) {
        return index > 0 ? index : stack.size() + index + 1;
    }

    public int getTop() {
        return stack.size();
    }

    public void setTop(int index) {
        while (stack.size() > index) {
            pop();
        }
        while (stack.size() < index) {
            push(LuaValue.NIL);
        }
    }

    public void pop(int count) {
        setTop(stack.size() - count);
    }

    public String toString(int index) {
        LuaValue value = get(index);
        return value.isstring() ? value.tojstring() : null;
    }

    public boolean isString(int index) {
        return get(index).isstring();
    }

    public boolean isNumber(int index) {
        return get(index).tonumber().isnumber();
    }

    public boolean isBoolean(int index) {
        return get(index).isboolean();
    }

    public boolean isTable(int index) {
        return get(index).istable();
    }

    public int toInteger(int index) {
        return (int) get(index).tonumber().todouble();
    }

    public double toNumber(int index) {
        return get(index).tonumber().todouble();
    }

    public boolean toBoolean(int index) {
        return get(index).toboolean();
    }

    public void pushBoolean(boolean value) {
        push(LuaValue.valueOf(value));
    }

    public void pushInteger(int value) {
        push(LuaValue.valueOf(value));
    }

    public void pushNumber(double value) {
        push(LuaValue.valueOf(value));
    }

    public void pushString(String value) {
        push(value == null ? LuaValue.NIL : LuaValue.valueOf(value));
    }

    public int length(int index) {
        return get(index).rawlen();
    }

    /** Pushes table[key] of the table at index. */
    public void rawGet(int index, int key) {
        push(get(index).rawget(key));
    }

    /** Pops a value and stores it as table[key] of the table at index. */
    public void rawSet(int index, int key) {
        LuaValue table = get(absIndex(index));
        table.rawset(key, pop());
    }

    public void newTable() {
        push(new LuaTable());
    }

    public void newTable(int arrayCount, int recordCount) {
        push(new LuaTable(arrayCount, recordCount));
    }

    /** Pops a value and stores it as table.key of the table at index. */
    public void setField(int index, String key) {
        LuaValue table = get(absIndex(index));
        table.set(key, pop());
    }

    /** Makes a module table of the functions, stores it in package.loaded and leaves it on top. */
    public void register(String moduleName, NamedJavaFunction[] functions) {
        LuaTable module = new LuaTable();
        for (NamedJavaFunction function : functions) {
            module.set(function.getName(), toLuaFunction(function));
        }
        globals.get("package").get("loaded").set(moduleName, module);
        push(module);
    }

    public LuaType type(int index) {
        return LuaType.valueOf(get(index).typename().toUpperCase());
    }

    public void checkType(int index, LuaType type) {
        if (type(index) != type) {
            throw new LuaError("bad argument #" + index + " (" + type.name().toLowerCase()
                    + " expected, got " + get(index).typename() + ")");
        }
    }
}
