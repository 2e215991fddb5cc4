/*
 * Robolectric tests for the plugin.firebase Lua module, covering typed remote config values,
 * analytics logging and storage uploads. Remote config reads a JSON file named by the
 * firebase.remoteConfig property, and storage uses the directory named by firebase.storageBucket.
 * Each test sets these properties before the Lua that needs them and clears them in finally.
 * Analytics calls are checked through the messages logged under the FirebaseAnalytics tag.
 */
package plugin.firebase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.luaj.vm2.LuaValue;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import simulator.Lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    /**
     * get(into) reads the config as a boolean, an integer, a double, default text and a batch, all
     * into a global table named into. This lets one script snapshot the config at several moments.
     */
    private static final String GET = "firebase = require 'plugin.firebase'\n"
            + "firebase.init()\n"
            + "function get(into)\n"
            + "  local r = {}\n"
            + "  _G[into] = r\n"
            + "  firebase.getValueFromRemoteConfig({key = 'share_portal_enabled', valueType = 'BOOLEAN', userProperty = 'portal'},\n"
            + "      function(e) r.bool = e.result end)\n"
            + "  firebase.getValueFromRemoteConfig({key = 'song_list_limit', valueType = 'INTEGER'}, function(e) r.int = e.result end)\n"
            + "  firebase.getValueFromRemoteConfig({key = 'song_list_limit', valueType = 'DOUBLE'}, function(e) r.double = e.result end)\n"
            + "  firebase.getValueFromRemoteConfig({key = 'parse_server_url'}, function(e) r.text = e.result end)\n"
            + "  r.values = firebase.getValuesFromRemoteConfig({keys = {'song_list_limit', 'parse_server_url'}}).results\n"
            + "end\n";

    /**
     * Reads the log afresh on each call, so it also sees messages logged after earlier checks.
     */
    private static List<String> analytics() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) messages.add(item.msg);
        return messages;
    }

    @Test
    public void remoteConfigGivesTheDefaultsUntilAFetchFromAServerFileIsActivated() throws Exception {
        File server = File.createTempFile("remote", ".json");
        Files.write(server.toPath(), "{\"share_portal_enabled\": true, \"song_list_limit\": 25.5}".getBytes("UTF-8"));
        System.clearProperty("firebase.remoteConfig");
        // Cleared first so that the first fetch has no server file and must fail.
        Lua lua = new Lua(GET + "get('defaults')\n"
                + "firebase.fetchConfigFromServer(function(e) withoutFile = e.isSuccess; get('afterFailed') end)\n").settle();
        // Set only after the first settle, so only the second fetch sees the file.
        System.setProperty("firebase.remoteConfig", server.getPath());
        try {
            lua.corona.getLuaState().getGlobals().load(
                    "firebase.fetchConfigFromServer(function(e) withFile = e.isSuccess; get('fetched') end)").call();
            lua.settle();
        } finally {
            System.clearProperty("firebase.remoteConfig");
        }

        // Defaults hold both before any fetch and after a failed one.
        for (String run : new String[]{"defaults", "afterFailed"}) {
            LuaValue r = lua.get(run);
            assertEquals(LuaValue.FALSE, r.get("bool"));
            assertEquals(LuaValue.valueOf(10), r.get("int"));
            assertEquals(10.0, r.get("double").todouble(), 0);
            assertEquals("http://127.0.0.1:1337/parse/", r.get("text").tojstring());
            assertEquals("10", r.get("values").get("song_list_limit").tojstring());
            assertEquals("http://127.0.0.1:1337/parse/", r.get("values").get("parse_server_url").tojstring());
        }
        assertFalse(lua.get("withoutFile").toboolean());
        assertTrue(lua.get("withFile").toboolean());
        LuaValue fetched = lua.get("fetched");
        assertEquals(LuaValue.TRUE, fetched.get("bool"));
        // With 25.5 on the server, INTEGER gives 25, DOUBLE gives 25.5 and the batch gives the
        // text "25.5".
        assertEquals(LuaValue.valueOf(25), fetched.get("int"));
        assertEquals(25.5, fetched.get("double").todouble(), 0);
        assertEquals("25.5", fetched.get("values").get("song_list_limit").tojstring());
        // The userProperty read sets portal to each boolean it got, so both false and true get
        // logged.
        assertTrue(analytics().contains("setUserProperty: portal=false"));
        assertTrue(analytics().contains("setUserProperty: portal=true"));
    }

    @Test
    public void eachLogCallReachesAnalyticsWithItsValues() throws Exception {
        new Lua("local firebase = require 'plugin.firebase'\n"
                + "firebase.init()\n"
                + "firebase.logEvent('play', 'songs', 'start', 'czardas', 3)\n"
                + "firebase.logEventSignUp()\n"
                + "firebase.logEventAppOpen()\n"
                + "firebase.logEventSelectContent('song', 'czardas')\n"
                + "firebase.logEventPostScore({score = 90, level = 3, character = 'violinist'})\n"
                + "firebase.logEventTutorialBegin()\n"
                + "firebase.logEventTutorialComplete()\n"
                + "firebase.logEvenLevelUp({level = 4})\n"
                + "firebase.setUserProperty('favorite_song', 'czardas')\n").settle();
        String all = String.join("\n", analytics());
        String[][] expected = {{"logEvent: play ", "category=songs", "action=start", "label=czardas", "value=3.0"},
                {"logEvent: sign_up "}, {"logEvent: app_open "}, {"logEvent: tutorial_begin "}, {"logEvent: tutorial_complete "},
                {"logEvent: select_content ", "content_type=song", "item_id=czardas"},
                {"logEvent: post_score ", "score=90", "level=3", "character=violinist"},
                {"logEvent: level_up ", "level=4"}, {"setUserProperty: favorite_song=czardas"}};
        for (String[] event : expected) {
            // Each event is found by its first part, and its other parts must appear on that same
            // log line. For example, the number 3 is logged as value=3.0.
            String line = all.substring(all.indexOf(event[0]));
            line = line.contains("\n") ? line.substring(0, line.indexOf('\n')) : line;
            for (String part : event) assertTrue(event[0] + " lacks " + part, line.contains(part));
        }
    }

    @Test
    public void uploadsAreStoredAndFoundByPathAndAMissingPathIsAnError() throws Exception {
        File bucket = Files.createTempDirectory("bucket").toFile();
        File song = File.createTempFile("song", ".mid");
        // The content is compared after download to show that the upload stored these bytes.
        Files.write(song.toPath(), "MThd violin".getBytes("UTF-8"));
        System.setProperty("firebase.storageBucket", bucket.getPath());
        Lua lua;
        try {
            lua = new Lua("local firebase = require 'plugin.firebase'\n"
                    + "firebase.uploadSong({filePath = '" + song.getPath() + "', storagePath = 'songs/a.mid'}, function(e)\n"
                    + "  uploaded = e\n"
                    + "  firebase.getFileURLByPath(e.storagePath, function(e) found = e end)\n"
                    + "end)\n"
                    + "firebase.uploadSharingPicture({filePath = '" + song.getPath() + "', storagePath = 'pictures/p.png'},\n"
                    + "    function(e) picture = e end)\n"
                    + "firebase.uploadSong({filePath = '/no/such/file', storagePath = 'songs/b.mid'}, function(e) failed = e end)\n"
                    + "firebase.getFileURLByPath('songs/missing.mid', function(e) missing = e end)\n"
                    + "firebase.getFileURLByPath(5, function(e) badArgument = e end)\n").settle();
        } finally {
            System.clearProperty("firebase.storageBucket");
        }
        assertFalse(lua.get("uploaded").get("isError").toboolean());
        // The answered storage path begins with a slash.
        assertEquals("/songs/a.mid", lua.get("uploaded").get("storagePath").tojstring());
        assertFalse(lua.get("found").get("isError").toboolean());
        assertEquals("MThd violin", read(lua.get("found").get("url").tojstring()));
        assertFalse(lua.get("picture").get("isError").toboolean());
        // Both URLs must be readable and give the uploaded bytes back.
        assertEquals("MThd violin", read(lua.get("picture").get("downloadUrl").tojstring()));
        assertTrue(lua.get("failed").get("isError").toboolean());
        assertTrue(lua.get("failed").get("storagePath").isnil());
        assertTrue(lua.get("missing").get("isError").toboolean());
        assertTrue(lua.get("missing").get("url").isnil());
        // A non-string path leaves badArgument nil.
        assertTrue(lua.get("badArgument").isnil());
    }

    private static String read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
