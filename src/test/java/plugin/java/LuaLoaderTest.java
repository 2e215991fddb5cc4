/*
 * Checks the plugin.java Lua module through the simulator. fetchRegionInfo hands its answer, or an
 * error, to a Lua callback, which only runs once the simulator settles, and toUpperCase follows
 * the given language or else the default locale.
 */
package plugin.java;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import simulator.Lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    private static final String FETCH = "local java = require 'plugin.java'\n"
            + "java.fetchRegionInfo(function(event) result = event end)\n";

    @Test
    public void fetchRegionInfoGivesTheRegionOfTheCaller() throws Exception {
        Lua lua = new Lua(FETCH).settle();
        assertEquals("getCountryCode", lua.get("result").get("name").tojstring());
        assertEquals("VN", lua.get("result").get("result").get("countryCode").tojstring());
        assertEquals("Vietnam", lua.get("result").get("result").get("countryName").tojstring());
    }

    @Test
    public void fetchRegionInfoGivesIsErrorWhenTheServiceAnswersAnError() throws Exception {
        // The Lua instance is built first, and only then is plugin.java.regionUrl read and pointed
        // at a missing path; the finally block puts the URL back so later tests reach the service.
        Lua lua = new Lua("");
        String url = System.getProperty("plugin.java.regionUrl");
        System.setProperty("plugin.java.regionUrl", url.replace("/json/", "/missing/"));
        try {
            // FETCH is loaded into the already running Lua state so the call picks up the changed
            // URL.
            lua.corona.getLuaState().getGlobals().load(FETCH).call();
            lua.settle();
        } finally {
            System.setProperty("plugin.java.regionUrl", url);
        }
        assertTrue(lua.get("result").get("isError").toboolean());
        assertTrue(lua.get("result").get("result").isnil());
    }

    @Test
    public void toUpperCaseFollowsTheLanguageOrTheDefaultLocale() throws Exception {
        Lua lua = new Lua("local java = require 'plugin.java'\n"
                + "tr = java.toUpperCase('istanbul', 'tr')\n"
                + "default = java.toUpperCase('istanbul')\n");
        // Turkish rules map the dotted lowercase i to İ, while the default locale gives a plain I.
        assertEquals("İSTANBUL", lua.get("tr").tojstring());
        assertEquals("ISTANBUL", lua.get("default").tojstring());
    }
}
