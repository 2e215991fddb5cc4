/*
 * Copies Java maps and values into Lua tables on a JNLua stack, turning nested HashMaps into
 * subtables by recursion. Every setter pushes a value and then stores it with setField(-2, key),
 * so the target table must be on top of the stack when a setter is called.
 */
package plugin.utils;

import com.naef.jnlua.LuaState;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class LuaDataHandler {
    private static LuaDataHandler instance = new LuaDataHandler();

    public static LuaDataHandler getInstance() {
        return instance;
    }

    //region => public methods
    public void pushMapObjectToLua(LuaState luaState, HashMap<String, Object> map) {
        // create a table and fill it with data
        luaState.newTable(0, map.size());
        // Values that are HashMaps arrive as subtables.
        for (Map.Entry<String, Object> data : map.entrySet()) {
            // The new table sits on top, so each entry is stored into it, and the table stays on
            // the stack for the caller.
            pushObjectToLua(luaState, data.getKey(), data.getValue());
        }
    }

    /**
     * Writes url and isError into the table already on top of the stack; a null url sets only
     * isError, to true.
     */
    public void pushFileURLToLua(LuaState luaState, Object url) {
        if (url != null) {
            luaState.pushString(url.toString());
            luaState.setField(-2, "url");
            // return isError -> false
            luaState.pushBoolean(false);
            luaState.setField(-2, "isError");
        } else {
            // return isError -> true
            luaState.pushBoolean(true);
            luaState.setField(-2, "isError");
        }
    }

    /**
     * valueType picks the Lua type: BOOLEAN needs a Boolean object, INTEGER and DOUBLE need a
     * Double, and INTEGER truncates, so 3.9 becomes 3; any other or missing type pushes the
     * object's text.
     */
    public void pushRemoteConfigValueToLua(Hashtable params, LuaState luaState, Object object) {
        Object valueType = params.get("valueType");

        if (valueType != null && valueType.toString().equals("BOOLEAN")) {
            luaState.pushBoolean((Boolean) object);
        } else if (valueType != null && valueType.toString().equals("INTEGER")) {
            luaState.pushInteger(((Double) object).intValue());
        } else if (valueType != null && valueType.toString().equals("DOUBLE")) {
            luaState.pushNumber((Double) object);
        } else {
            luaState.pushString(object.toString());
        }

        luaState.setField(-2, "result");
    }

    //endregion

    //region => internal methods
    void pushObjectToLua(LuaState luaState, String key, Object value) {
        if (!(value instanceof HashMap)) {
            pushNonHashmapToLua(luaState, key, value);
        } else {
            // Once the child table is filled it is on top and the parent is at -2, where setField
            // stores it under key.
            luaState.newTable();
            pushHashmapToLua(luaState, (HashMap<String, Object>) value);
            luaState.setField(-2, key);
        }
    }

    void pushNonHashmapToLua(LuaState luaState, String key, Object value) {
        if (value instanceof String) {
            luaState.pushString((String) value);
        } else if (value instanceof Number) {
            // push number to lua with the correct type
            if (value instanceof Long) {
                // Math.floor turns the long into a double, so values above 2^53 lose precision.
                luaState.pushNumber(Math.floor((Long) value));
            } else {
                luaState.pushNumber(((Number) value).doubleValue());
            }
        } else if (value instanceof Boolean) {
            luaState.pushBoolean((boolean) value);
        } else {
            luaState.pushString(value.toString());
        }
        luaState.setField(-2, key);
    }

    void pushHashmapToLua(LuaState luaState, HashMap<String, Object> map) {
        for (Map.Entry<String, Object> childMap : map.entrySet()) {
            Object value = childMap.getValue();
            String key = childMap.getKey();
            pushObjectToLua(luaState, key, value);
        }
    }
    //endregion
}
