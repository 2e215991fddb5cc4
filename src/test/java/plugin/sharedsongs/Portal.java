package plugin.sharedsongs;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import plugin.sharedsongs.activity.TabActivity;
import plugin.sharedsongs.parse.model.SharedSong;
import simulator.Lua;

import static org.junit.Assert.assertTrue;

/**
 * The portal opened from Lua on the Parse server seeded by examples/portal-seed.sh (users alice,
 * bob and admin; songs song1 to song4), with the server's rows at hand.
 */
class Portal {
    final Map<String, String> users = new HashMap<>();
    Lua lua;
    private static Portal last;

    /** Seeds the server and opens the portal for the user named (null: signed out). */
    Portal(String user) throws Exception {
        Process seed = new ProcessBuilder("examples/portal-seed.sh").inheritIO().start();
        assertTrue(seed.waitFor() == 0);
        Matcher m = Pattern.compile("(\\w+) = \"(\\w+)\"").matcher(new String(Files.readAllBytes(Paths.get("target/portal-seed.lua"))));
        while (m.find()) {
            users.put(m.group(1), m.group(2));
        }
        reset();
        last = this;
        String uid = user == null ? "nil" : "'" + users.get(user) + "'";
        lua = new Lua("local fluid = require 'com.fenlaro.fluidsynth'\n"
                + "fluid.tryLoadLibs()\nsynth = fluid.fluidInit()\n"
                + "fluid.fluidSfLoad('/usr/share/sounds/sf2/TimGM6mb.sf2', true)\n"
                + "local sharedsongs = require 'plugin.sharedsongs'\nevents = {}\n"
                + "sharedsongs.gotoSharePortal({uid = " + uid + ", countryCode = 'VN', userLang = 'en', isVIPMember = false},\n"
                + "    function(event)\n        events[#events + 1] = event\n"
                + "        if event.name == 'onPlay' or event.name == 'onLogin' then\n"
                + "            sharedsongs.gobackSharePortal({uid = '" + users.get("alice") + "'})\n        end\n    end)\n");
        await(() -> top() instanceof TabActivity && !songIds(list(0)).isEmpty());
    }

    /**
     * Lets the Parse work still under way land before the test ends: the Parse SDK lives as long
     * as the process, and a callback left on the main looper would hold up the next test's saves.
     */
    static void finish() throws Exception {
        if (last != null) {
            last.lua.simulator.runUntilQuiet(2000);
            last = null;
        }
    }

    /** The portal's state lives as long as the process: each test starts without it. */
    static void reset() {
        SharePortalData.uid = null;
        SharePortalData.user = null;
        SharePortalData.isAdmin = false;
        SharePortalData.sharedSong = null;
        SharePortalData.aRequestedSong = null;
        SharePortalData.lastActivity = null;
        SharePortalData.commentBeforPerformLogin = null;
        SharePortalData.lsAllShareSong = new ArrayList<>();
        SharePortalData.lsRequestedSong = null;
        SharePortalData.lsUserLikedSong = null;
        SharePortalData.lsUserRequestedSong = null;
        SharePortalData.shareSongTabView = 0;
        SharePortalData.listViewPosition = 0;
        SharePortalData.fluidPlayID = -100;
        TabActivity.lsShareSongNearMe.clear();
        TabActivity.lsShareSongMyUpload.clear();
        TabActivity.lsShareSongTopView.clear();
        TabActivity.lsShareSongTopLike.clear();
        TabActivity.lsShareSongNewest.clear();
        TabActivity.lsShareSongAdmin.clear();
        TabActivity.lsShareSongsFavorites.clear();
    }

    Activity top() {
        return lua.simulator.top();
    }

    /** Does the simulator's action, then runs until all is quiet. */
    Portal act(String action) throws Exception {
        lua.simulator.act(action);
        lua.settle();
        return this;
    }

    /** Runs the simulator until the condition holds (20 s at most). */
    void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            lua.simulator.runUntilQuiet(100);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The n-th list of song rows shown (R.id.listView on phones, listView5 on tablets). */
    ListView list(int n) {
        List<View> lists = new ArrayList<>();
        for (String id : new String[]{"listView", "listView5"}) {
            int res = top().getResources().getIdentifier(id, "id", top().getPackageName());
            View view = top().getWindow().getDecorView();
            collect(view, res, lists);
        }
        return n < lists.size() ? (ListView) lists.get(n) : null;
    }

    private static void collect(View view, int id, List<View> found) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /** The song list of the pager's current page (phones). */
    ListView page() {
        TabActivity tab = (TabActivity) top();
        android.support.v4.app.Fragment page = ((android.support.v4.app.FragmentPagerAdapter) tab.mViewPager.getAdapter())
                .getItem(tab.mViewPager.getCurrentItem());
        return page.getView() == null ? null : (ListView) page.getView().findViewById(R.id.listView);
    }

    /** The song ids a list shows, ad rows left out. */
    static List<String> songIds(ListView list) {
        List<String> ids = new ArrayList<>();
        if (list != null && list.getAdapter() != null) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                String id = ((SharedSong) list.getAdapter().getItem(i)).getSongId();
                if (!id.equals("-1")) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /** The Lua events so far, as "name" or "name key=value ..." for the keys asked. */
    List<String> events() {
        List<String> names = new ArrayList<>();
        org.luaj.vm2.LuaValue events = lua.get("events");
        for (int i = 1; i <= events.length(); i++) {
            names.add(events.get(i).get("name").tojstring());
        }
        return names;
    }

    org.luaj.vm2.LuaValue event(String name) {
        org.luaj.vm2.LuaValue events = lua.get("events");
        for (int i = 1; i <= events.length(); i++) {
            if (events.get(i).get("name").tojstring().equals(name)) {
                return events.get(i).get("results");
            }
        }
        return null;
    }

    /** The server's rows of a class that match the where clause (JSON), with the master key. */
    static JSONArray rows(String className, String where) throws Exception {
        URL url = new URL("http://127.0.0.1:1337/parse/classes/" + className + "?where="
                + URLEncoder.encode(where, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("X-Parse-Application-Id", "violin");
        connection.setRequestProperty("X-Parse-Master-Key", System.getenv().getOrDefault("PARSE_MASTER_KEY", "violin-master"));
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
            return new JSONObject(scanner.useDelimiter("\\A").next()).getJSONArray("results");
        }
    }

    /** The song's row. */
    static JSONObject song(String songId) throws Exception {
        return rows("SharedSong", "{\"songId\":\"" + songId + "\"}").getJSONObject(0);
    }

    /** Waits (20 s at most) until the server's rows match, as writes land after the screen shows them. */
    void awaitRows(String className, String where, int count) throws Exception {
        await(() -> {
            try {
                return rows(className, where).length() == count;
            } catch (Exception e) {
                return false;
            }
        });
    }
}
