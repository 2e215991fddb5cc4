/*
 * Robolectric tests that drive the com.fenlaro.factory Lua module through the simulator's Lua
 * runner. requestPermission must send each listener a "requestPermission" event with the outcomes
 * of only its own permissions. isPermissionGranted and shouldShowRequestPermissionRationale must
 * follow those outcomes, and a non-string argument must give false or isError. Each script runs
 * with settle() before the events' globals are read. Later chunks run on the same globals, so the
 * state from earlier requests carries over to them.
 */
package com.fenlaro.factory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import simulator.Lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    /**
     * Quoted so they paste straight into the Lua source as string literals.
     */
    private static final String AUDIO = "'android.permission.RECORD_AUDIO'";
    private static final String STORAGE = "'android.permission.WRITE_EXTERNAL_STORAGE'";

    @Test
    public void requestPermissionGivesEachListenerItsOutcomesAndIsPermissionGrantedFollows() throws Exception {
        Lua lua = new Lua("f = require 'com.fenlaro.factory'\n"
                + "before = f.isPermissionGranted(" + AUDIO + ")\n"
                + "f.requestPermission({" + AUDIO + ", " + STORAGE + "}, function(e) result = e end)\n"
                + "f.requestPermission(" + STORAGE + ", function(e) second = e end)\n").settle();
        // In this simulator RECORD_AUDIO ends up granted and WRITE_EXTERNAL_STORAGE denied, and
        // both listeners see those outcomes.
        assertFalse(lua.get("before").toboolean());
        assertEquals("requestPermission", lua.get("result").get("name").tojstring());
        assertTrue(lua.get("result").get("results").get("android.permission.RECORD_AUDIO").toboolean());
        assertFalse(lua.get("result").get("results").get("android.permission.WRITE_EXTERNAL_STORAGE").toboolean());
        assertFalse(lua.get("second").get("results").get("android.permission.WRITE_EXTERNAL_STORAGE").toboolean());
        // The second event lists only the permission it asked for, so each request gets its own
        // results table.
        assertTrue(lua.get("second").get("results").get("android.permission.RECORD_AUDIO").isnil());
        lua.corona.getLuaState().getGlobals().load("audio = f.isPermissionGranted(" + AUDIO + ")\n"
                + "storage = f.isPermissionGranted(" + STORAGE + ")\n"
                + "nonString = f.isPermissionGranted(true)\n").call();
        assertTrue(lua.get("audio").toboolean());
        assertFalse(lua.get("storage").toboolean());
        // A non-string permission gives false instead of raising a Lua error.
        assertFalse(lua.get("nonString").toboolean());
    }

    @Test
    public void requestPermissionTakesAStringAndATableListener() throws Exception {
        Lua lua = new Lua("f = require 'com.fenlaro.factory'\n"
                + "listener = {requestPermission = function(self, e) result = e end}\n"
                + "f.requestPermission(" + STORAGE + ", listener)\n").settle();
        assertFalse(lua.get("result").get("results").get("android.permission.WRITE_EXTERNAL_STORAGE").toboolean());
        assertTrue(lua.get("result").get("results").get("android.permission.RECORD_AUDIO").isnil());
    }

    @Test
    public void requestPermissionWithoutPermissionsGivesIsErrorAndWithoutListenerStillAsks() throws Exception {
        Lua lua = new Lua("f = require 'com.fenlaro.factory'\n"
                + "f.requestPermission(true, function(e) result = e; f.requestPermission(" + AUDIO + ") end)\n").settle();
        assertTrue(lua.get("result").get("isError").toboolean());
        assertTrue(lua.get("result").get("results").isnil());
        lua.corona.getLuaState().getGlobals().load("audio = f.isPermissionGranted(" + AUDIO + ")").call();
        assertTrue(lua.get("audio").toboolean());
    }

    @Test
    public void shouldShowRequestPermissionRationaleAfterADenial() throws Exception {
        Lua lua = new Lua("f = require 'com.fenlaro.factory'\n"
                + "before = f.shouldShowRequestPermissionRationale(" + STORAGE + ")\n"
                + "f.requestPermission(" + STORAGE + ")\n").settle();
        lua.corona.getLuaState().getGlobals().load("after = f.shouldShowRequestPermissionRationale(" + STORAGE + ")\n"
                + "nonString = f.shouldShowRequestPermissionRationale(true)\n").call();
        assertFalse(lua.get("before").toboolean());
        // The rationale is false before any request and true only once the permission has been
        // denied.
        assertTrue(lua.get("after").toboolean());
        assertFalse(lua.get("nonString").toboolean());
    }
}
