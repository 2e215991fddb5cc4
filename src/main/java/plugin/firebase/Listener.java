/*
 * Copies Firebase and web results from Java into Lua tables through JNLua, so Lua code can read
 * them as event fields. Most push methods expect the caller to have already left a target table at
 * the top of the Lua stack. They push a value and store it with setField(-2, ...); nested tables
 * are opened with newTable, filled the same way, then attached to their parent by name or by
 * 1-based index. Scalar conversion goes through pushNonHashmapToLua, nested maps recurse through
 * pushObjectToLua and pushHashmapToLua, and sign-in fields are read from the shared User instance.
 */
package plugin.firebase;

import com.google.firebase.database.DataSnapshot;
import com.naef.jnlua.LuaState;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import plugin.firebase.model.User;

public class Listener
{
    /**
     * One shared instance, created eagerly when the class loads and returned by getInstance.
     */
    static Listener listener = new Listener();
    public static Listener getInstance()
    {
        return listener;
    }

    /**
     * Unlike the other push methods, this opens its own table and leaves it on top of the stack
     * for the caller to attach, as the rawSet calls elsewhere do. Only one level is converted, so
     * a nested map value becomes its toString text rather than a subtable.
     */
    public void pushMapObjectToLua(LuaState L, HashMap<String, Object> item)
    {
        L.newTable(0, item.size());

        for (Map.Entry<String, Object> itemChild : item.entrySet())
        {
            String key = itemChild.getKey();
            Object itemChildObject = itemChild.getValue();

            pushNonHashmapToLua(L, key, itemChildObject);
        }
    }

    public void pushSignInInfoToLua(LuaState lua, boolean isError, boolean successAuthFirebase, DataSnapshot result)
    {
        // isError is written only when true, so a successful sign-in leaves the field nil rather
        // than false.
        if(isError) { lua.pushBoolean(isError); lua.setField(-2, "isError"); }

        User user = User.getInstance();

        // This table becomes the event's result field; everything below fills it before it is
        // attached at the end of either branch.
        lua.newTable();

        lua.pushBoolean(successAuthFirebase); lua.setField(-2, "successAuthFirebase");

        if(!successAuthFirebase)
        {
            // Firebase auth failed: report the linked user, if any
            if(result != null && result.exists())
            {
                // The child count is a long and is cast to int, where it serves only as a size
                // hint for the table.
                lua.newTable(0, (int) result.getChildrenCount());
                for (DataSnapshot child : result.getChildren())
                {
                    // Each child value is stored as its string form, so a numeric field arrives in
                    // Lua as text, for example 5 becomes "5".
                    lua.pushString(child.getValue().toString());
                    lua.setField(-2, child.getKey());
                }

                // With the linked-user table on top, index -2 is the result table, so linkedUser
                // is nested inside result.
                lua.setField(-2, "linkedUser");
            }
            // Attaches result to the event table, even when it holds nothing but
            // successAuthFirebase.
            lua.setField(-2, "result");
        }
        else
        {
            // email and firebaseId are always written, while the four optional ids below are added
            // only when non-null.
            lua.pushString(user.email); lua.setField(-2, "email");
            lua.pushString(user.firebaseId); lua.setField(-2, "firebaseId");

            if(user.googleId != null) { lua.pushString(user.googleId); lua.setField(-2, "googleId"); }
            if(user.displayName != null) { lua.pushString(user.displayName); lua.setField(-2, "displayName"); }
            if(user.photoURL != null) { lua.pushString(user.photoURL); lua.setField(-2, "photoURL"); }
            if(user.facebookId != null) { lua.pushString(user.facebookId); lua.setField(-2, "facebookId"); }

            lua.setField(-2, "result");
        }
    }

    /**
     * Unlike pushSignInInfoToLua, this always writes isError, as the negation of isSuccess, and
     * puts firebaseId or linkedUser straight into the event table with no result wrapper.
     */
    public void pushAuthFirebaseInfoToLua(LuaState lua, boolean isSuccess, DataSnapshot result)
    {
        lua.pushBoolean(!isSuccess); lua.setField(-2, "isError");

        if(isSuccess)
        {
            User user = User.getInstance();
            lua.pushString(user.firebaseId); lua.setField(-2, "firebaseId");
        }
        else
        {
            if(result != null && result.exists())
            {
                lua.newTable(0, (int) result.getChildrenCount());
                for (DataSnapshot child : result.getChildren())
                {
                    lua.pushString(child.getValue().toString());
                    lua.setField(-2, child.getKey());
                }

                lua.setField(-2, "linkedUser");
            }
        }
    }

    /**
     * Expects result to be a HashMap holding a "user" map and a "records" list; the unchecked
     * casts throw ClassCastException on any other shape. Lua receives result.user plus, when
     * non-empty, result.records as a 1-based array of flat record tables.
     */
    public void pushAllUserInfoToLua(LuaState lua, Object result)
    {
        HashMap<String, Object> data = (HashMap<String, Object>) result;
        HashMap<String, Object> user = (HashMap<String, Object>) data.get("user");
        List<HashMap<String, Object>> records = (List<HashMap<String, Object>>) data.get("records");

        // Start a result table
        lua.newTable(0, 2);

        // Start a user table
        lua.newTable();

        // Push data to lua
        for(Map.Entry<String, Object> data_ele : user.entrySet())
        {
            // recordList is reported as "synced" instead of its content
            if(data_ele.getKey().equals("recordList"))
            {
                // The recordList entry is replaced by the marker text "synced" instead of its
                // contents.
                lua.pushString("synced");
                lua.setField(-2, data_ele.getKey());
            }
            else
            // Normal data
            {
                pushNonHashmapToLua(lua, data_ele.getKey(), data_ele.getValue());
            }
        }

        // End a user table and push to lua
        lua.setField(-2, "user");

        // An empty list leaves records out of result entirely, so Lua sees nil rather than an
        // empty table.
        if(records.size() > 0)
        {
            lua.newTable(records.size(), 0);

            for(int i=0; i<records.size(); i++) {
                HashMap<String, Object> record = records.get(i);
                pushMapObjectToLua(lua, record);
                // Pops the record table into the array at i + 1, so Java index 0 becomes Lua index
                // 1.
                lua.rawSet(-2, i + 1);
            }

            lua.setField(-2, "records");
        }

        lua.setField(-2, "result");
    }

    /**
     * A null response means failure: only isError true is written, and url is set only on success.
     */
    public void pushFileURLToLua(LuaState L, String response)
    {
        if(response != null)
        {
            L.pushString(response);
            L.setField(-2, "url");

            L.pushBoolean(false);
            L.setField(-2, "isError");
        }
        else
        {
            L.pushBoolean(true);
            L.setField(-2, "isError");
        }
    }

    /**
     * Each entry must map versionCode and changeLogs to strings. An empty list pushes nothing at
     * all, neither result nor isError.
     */
    public void pushNewVersionDataToLua(LuaState lua, Object result)
    {
        List<HashMap<String, String>> webResult = (List<HashMap<String, String>>) result;

        if(webResult.size() != 0)
        {
            lua.newTable(webResult.size(), 0);

            for (int i = 0; i < webResult.size(); i++) {

                // Start a version table
                lua.newTable(0, 2);

                HashMap<String, String> data = webResult.get(i);

                // Version code
                lua.pushString(data.get("versionCode"));
                lua.setField(-2, "versionCode");

                // Change logs
                lua.pushString(data.get("changeLogs"));
                lua.setField(-2, "changeLogs");

                // End a version table and push it to the list table
                lua.rawSet(-2, i + 1);
            }

            // Push list of new versions as result
            lua.setField(-2, "result");
        }
    }

    /**
     * A null result writes isError true. Otherwise, the "remain" entry becomes a string field and
     * every other entry must be a map, which becomes a subtable under its own key holding records,
     * songId, startTime and optional myChallengeRecord.
     */
    public void pushChallengeRecordTolua(LuaState L, Object result)
    {
        if (result == null) {
            L.pushBoolean(true);
            L.setField(-2, "isError");
        } else
        {
            HashMap<String,Object> webResult = (HashMap<String, Object>) result;
            for (Map.Entry<String, Object> allResult : webResult.entrySet()) {
                if(allResult.getKey().equals("remain"))
                {
                    L.pushString(allResult.getValue().toString());
                    L.setField(-2, "remain");
                }
                else {
                    L.newTable();
                    HashMap<String, Object> allResultValue = (HashMap<String, Object>) allResult.getValue();
                    List<HashMap<String, Object>> recordList = (List<HashMap<String, Object>>) (allResultValue.get("records"));

                    // push records table to lua
                    L.newTable(recordList.size(), 0);

                    for (int i = 0; i < recordList.size(); i++) {

                        // Start a record table
                        L.newTable(0, 2);

                        HashMap<String, Object> data = recordList.get(i);

                        // user information
                        HashMap<String, Object> userMap = (HashMap<String, Object>) data.get("user");
                        pushMapObjectToLua(L, userMap);
                        L.setField(-2, "user");

                        // score
                        L.pushInteger(((Long) data.get("scoreViolin")).intValue());
                        L.setField(-2, "scoreViolin");

                        // End a record table and push it to records table
                        L.rawSet(-2, i + 1);
                    }

                    // Insert list of records to records table
                    L.setField(-2, "records");

                    // songId and startTime are sent as their string form whatever type they are
                    // stored as.
                    L.pushString(allResultValue.get("songId").toString());
                    L.setField(-2, "songId");


                    L.pushString(allResultValue.get("startTime").toString());
                    L.setField(-2, "startTime");

                    // myChallengeRecord is optional; when present it must also be a Long.
                    if (allResultValue.get("myChallengeRecord") != null)
                    {
                        L.pushInteger(((Long) allResultValue.get("myChallengeRecord")).intValue());
                        L.setField(-2, "myChallengeRecord");
                    }

                    L.setField(-2, allResult.getKey());
                }
            }
        }
    }

    /**
     * The stored value is read through its string form, so "1200" gives exp 1200, while text that
     * is not a whole number, such as "12.5", makes parseInt throw NumberFormatException.
     */
    public void pushLastExpToLua(LuaState lua, Object object)
    {
        if (object != null) {
            Integer storedExp = Integer.parseInt(object.toString());
            lua.pushInteger(storedExp);
            lua.setField(-2, "exp");
            lua.pushBoolean(false);
            lua.setField(-2, "isError");
        }
        else
        {
            lua.pushBoolean(true);
            lua.setField(-2, "isError");
        }
    }

    public void pushTopHitSonglistToLua(LuaState lua, Object result)
    {
        if (result == null) {
            lua.pushBoolean(true);
            lua.setField(-2, "isError");
        } else
        {
            List<HashMap<String,Object>> songlist = (List<HashMap<String, Object>>) (result);

            lua.newTable(songlist.size(), 0);
            for (int i = 0; i < songlist.size(); i++)
            {
                HashMap<String, Object> item = songlist.get(i);
                pushMapObjectToLua(lua, item);
                lua.rawSet(-2, i + 1);
            }

            lua.setField(-2, "result");
        }
    }

    /**
     * isError is always written; the result table with firebaseId, email and an optional
     * displayName exists only on success.
     */
    public void pushEmailUserInfoToLua(LuaState lua, boolean isSuccess)
    {
        lua.pushBoolean(!isSuccess); lua.setField(-2, "isError");

        if(isSuccess)
        {
            lua.newTable();
            User user = User.getInstance();

            lua.pushString(user.firebaseId); lua.setField(-2, "firebaseId");
            lua.pushString(user.email); lua.setField(-2, "email");
            if(user.displayName != null) { lua.pushString(user.displayName); lua.setField(-2, "displayName"); }

            lua.setField(-2, "result");
        }
    }

    /**
     * The valueType entry of userEvent picks the conversion: BOOLEAN and DOUBLE push the value as
     * is, and INTEGER expects a Double and truncates it, so 3.9 becomes 3. A missing or other type
     * falls back to the value's string form.
     */
    public void pushRemoteConfigValueToLua(Hashtable userEvent, LuaState L, Object result)
    {
        Object valueType = userEvent.get("valueType");

        if (valueType != null && valueType.toString().equals("BOOLEAN")) {
            L.pushBoolean((Boolean) result);
        } else if (valueType != null && valueType.toString().equals("INTEGER")) {
            L.pushInteger(((Double) result).intValue());
        } else if (valueType != null && valueType.toString().equals("DOUBLE")) {
            L.pushNumber((Double) result);
        } else {
            L.pushString(result.toString());
        }

        L.setField(-2, "result");
    }

    public void pushQueryResultToLua(LuaState L, DataSnapshot result)
    {
        // A null snapshot and one that does not exist both map to isError true, with no result
        // field.
        if(result == null || !result.exists()) {
            L.pushBoolean(true);
            L.setField(-2, "isError");
        }
        else {
            
            // Create a table
            L.newTable();
            
            // Each top-level child becomes a field named by its key; map values are expanded
            // recursively below.
            for (DataSnapshot resultChild : result.getChildren()) {
                Object item = resultChild.getValue();
                String element_name = resultChild.getKey();

                pushObjectToLua(L, element_name, item);
            }
            
            // Push table with name result
            L.setField(-2, "result");
        }
    }

    /**
     * Works together with pushHashmapToLua as a mutual recursion that follows map nesting to any
     * depth. Only HashMap values become subtables, and every other value, a List included, goes
     * through pushNonHashmapToLua.
     */
    void pushObjectToLua(LuaState L, String name, Object item) {

        if (!(item instanceof HashMap))
        {
            // Push the object to lua
            pushNonHashmapToLua(L, name, item);
        }
        else
        {
            // Create a table
            L.newTable();

            // Fills the new table while it is on top, so each child's setField(-2, ...) lands
            // inside it before it is attached under name.
            pushHashmapToLua(L, (HashMap<String, Object>) item);

            // Push table under the given name
            L.setField(-2, name);
        }
    }

    /**
     * Stores one scalar under key in the table just below it. A Long becomes a Lua number through
     * a double, which is exact only up to 2^53, and any Number other than Long must be a Double or
     * the cast throws. A null object throws NullPointerException at toString.
     */
    void pushNonHashmapToLua(LuaState L, String key, Object object)
    {
        if(object instanceof String)
        {
            L.pushString((String) object);
        }
        else if(object instanceof Number)
        {
            if(object instanceof Long)
                L.pushNumber(Math.floor(((Long) object).doubleValue()));
            else
                L.pushNumber(((Double) object));
        }
        else if(object instanceof Boolean)
        {
            L.pushBoolean((Boolean) object);
        }
        else
        {
            // Types with no direct Lua mapping, including lists, arrive as their toString text.
            L.pushString(object.toString());
        }

        L.setField(-2, key);
    }

    /**
     * Each entry is handed back to pushObjectToLua, which recurses again for nested maps.
     */
    void pushHashmapToLua(LuaState L, HashMap<String, Object> hashmap)
    {
        for(Map.Entry<String, Object> childMap : hashmap.entrySet())
        {
            Object childMapObject = childMap.getValue();
            String element_name = childMap.getKey();

            pushObjectToLua(L, element_name, childMapObject);
        }
    }
}
