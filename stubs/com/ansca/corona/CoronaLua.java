// Stand-in for Corona's CoronaLua (the host's, not served): listener references and events.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

import java.util.HashMap;
import java.util.Hashtable;

public class CoronaLua {
    /** luaL_ref's answer for nil. */
    public static final int REFNIL = -1;
    private static final HashMap<Integer, LuaValue> refs = new HashMap<>();
    private static int nextRef = 1;

    /** A function, or a table with a function named after the event. */
    public static boolean isListener(LuaState L, int index, String eventName) {
        LuaValue value = L.get(index);
        return value.isfunction() || value.istable() && value.get(eventName).isfunction();
    }

    public static int newRef(LuaState L, int index) {
        LuaValue value = L.get(index);
        if (value.isnil()) {
            return REFNIL;
        }
        refs.put(nextRef, value);
        return nextRef++;
    }

    public static void deleteRef(LuaState L, int ref) {
        refs.remove(ref);
    }

    /** Pushes a table whose name field is the event's name. */
    public static void newEvent(LuaState L, String eventName) {
        L.newTable();
        L.pushString(eventName);
        L.setField(-2, "name");
    }

    /**
     * Pops the event on top and hands it to the listener behind the reference: a function is called
     * with it, a table gets the method named after the event. Leaves nresults results on the stack.
     */
    public static void dispatchEvent(LuaState L, int ref, int nresults) {
        LuaValue event = L.pop();
        LuaValue listener = refs.get(ref);
        Varargs results = LuaValue.NONE;
        if (listener != null && listener.isfunction()) {
            results = listener.invoke(event);
        } else if (listener != null && listener.istable()) {
            results = listener.get(event.get("name")).invoke(listener, event);
        }
        for (int i = 1; i <= nresults; i++) {
            L.push(results.arg(i));
        }
    }

    /** The table at index as a Hashtable: nested tables as Hashtables, numbers as Doubles. */
    public static Hashtable<Object, Object> toHashtable(LuaState L, int index) {
        LuaValue value = L.get(index);
        return value.istable() ? toHashtable((LuaTable) value) : null;
    }

    private static Hashtable<Object, Object> toHashtable(LuaTable table) {
        Hashtable<Object, Object> result = new Hashtable<>();
        for (LuaValue key : table.keys()) {
            Object javaValue = toJava(table.get(key));
            if (javaValue != null) {
                result.put(toJava(key), javaValue);
            }
        }
        return result;
    }

    private static Object toJava(LuaValue value) {
        switch (value.type()) {
            case LuaValue.TNUMBER:
                return value.todouble();
            case LuaValue.TSTRING:
                return value.tojstring();
            case LuaValue.TBOOLEAN:
                return value.toboolean();
            case LuaValue.TTABLE:
                return toHashtable((LuaTable) value);
            default:
                return null;
        }
    }
}
