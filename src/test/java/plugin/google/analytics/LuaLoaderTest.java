/*
 * Runs Lua scripts against the analytics plugin and checks which trackers are created and which
 * hits are sent, in order. It reads these from the messages Robolectric's ShadowLog captured under
 * the GoogleAnalytics tag.
 */
package plugin.google.analytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import simulator.Lua;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {

    /**
     * Gathers the logged message texts in the order they were logged, so each assertion compares
     * the exact sequence of tracker calls.
     */
    private static List<String> sent() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void initEnterSceneAndLogEventSendHitsThroughTheTracker() throws Exception {
        new Lua("local ga = require 'plugin.google.analytics'\n"
                + "ga.init('UA-1-1')\nga.enterScene('Songbook')\nga.logEvent('song', 'play', 'Ode', 3)\n");
        assertEquals(List.of("newTracker: UA-1-1",
                "send: UA-1-1 screen=Songbook {type=screenview}",
                "send: UA-1-1 screen=Songbook {type=event, category=song, action=play, label=Ode, value=3}"),
                sent());
    }

    @Test
    public void nothingIsSentWithoutTrackerOrWithEmptyCategoryOrSceneAndFieldsFallBack() throws Exception {
        new Lua("local ga = require 'plugin.google.analytics'\n"
                + "ga.logEvent('early')\nga.init('')\nga.init({})\nga.enterScene('Songbook')\n"
                + "ga.init('UA-2')\nga.init('UA-3')\n"
                + "ga.logEvent('')\nga.logEvent({})\nga.enterScene('')\n"
                + "ga.logEvent('song', 7, nil, 3.9)\n");
        // Expected: without a tracker, the early event and scene are dropped, empty or table ids
        // create none, and only the first valid id, UA-2, is kept. Empty category or scene sends
        // nothing, and the last event becomes action 7, default_label and value 3 (3.9 cut down),
        // with no screen set.
        assertEquals(List.of("newTracker: UA-2",
                "send: UA-2 screen=null {type=event, category=song, action=7, label=default_label, value=3}"),
                sent());
    }
}
