/*
 * Checks that plugin.fabric's logEvent logs exactly one Answers custom event. Its attributes must
 * keep Lua numbers as numbers, so 12 shows as 12.0, and other values as text.
 */
package plugin.fabric;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import simulator.Lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {

    @Test
    public void logEventSendsTheEventWithNumbersAsNumbersAndTheRestAsText() throws Exception {
        new Lua("require('plugin.fabric').logEvent('level_done', {score = 12, mode = 'easy'})");
        String sent = ShadowLog.getLogsForTag("Answers").get(0).msg;
        assertEquals(1, ShadowLog.getLogsForTag("Answers").size());
        assertTrue(sent.startsWith("logCustom: level_done {"));
        assertTrue(sent.contains("score=12.0") && sent.contains("mode=easy"));
    }
}
