/*
 * Callback that receives an event name and its map of string-keyed values.
 */
package plugin.utils.listener;

import java.util.HashMap;

public interface LuaEventListener {
    void dispatchEvent(String eventName, HashMap<String, Object> data);
}
