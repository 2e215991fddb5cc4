/*
 * Robolectric tests for the plugin.facebook dialogs. A game request must reach the Facebook SDK,
 * which opens FacebookActivity with the request's arguments in its Intent. An app invite must
 * start no activity when the Facebook app is absent.
 */
package plugin.facebook;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.FacebookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import simulator.Lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {

    @Test
    public void showGameRequestDialogHandsTheRequestToTheSdkWhichOpensItsActivity() throws Exception {
        Activity top = new Lua("require('plugin.facebook').showGameRequestDialog()").settle().simulator.top();
        assertEquals(FacebookActivity.class, top.getClass());
        // The SDK packs the dialog's action and params into this Bundle extra.
        Bundle args = top.getIntent().getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
        assertEquals("apprequests", args.getString("action"));
        assertEquals("Come play this level with me", args.getBundle("params").getString("message"));
        assertEquals("YOUR_OBJECT_ID", args.getBundle("params").getString("object_id"));
    }

    @Test
    public void showAppInviteDialogStartsNothingWithoutTheFacebookApp() throws Exception {
        Lua lua = new Lua("require('plugin.facebook').showAppInviteDialog()");
        assertNull(shadowOf(lua.corona).getNextStartedActivity());
    }
}
