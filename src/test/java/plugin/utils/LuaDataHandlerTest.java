/*
 * Pushes a map holding an Integer and a nested HashMap onto a LuaState, reads the pushed value
 * back as a LuaValue and checks that the count stays 3 and the nested map comes through as a
 * subtable.
 */
package plugin.utils;

import com.naef.jnlua.LuaState;

import org.junit.Test;
import org.luaj.vm2.LuaValue;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;

public class LuaDataHandlerTest {

    @Test
    public void eventMapsKeepWholeNumbersAndNestedMapsAsSubtables() {
        HashMap<String, Object> song = new HashMap<>();
        song.put("title", "Ode");
        HashMap<String, Object> map = new HashMap<>();
        map.put("count", 3);
        map.put("song", song);
        LuaState L = new LuaState();
        LuaDataHandler.getInstance().pushMapObjectToLua(L, map);
        LuaValue table = L.get(-1);
        assertEquals(3, table.get("count").toint());
        assertEquals("Ode", table.get("song").get("title").tojstring());
    }
}
