/*
 * Boots the simulator on a one-line Lua main that requires plugin.signin, calls loginGoogle and
 * keeps the event its callback receives in the global result, then reads that event's name and
 * results fields. The first test sets sim.googleAccount to an id, display name, email and photo
 * URL separated by commas and expects onSignInSucceed; the second leaves it unset and expects
 * onSignInFailed with the generic error text.
 */
package plugin.signin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import simulator.Lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    private static final String LOGIN = "require('plugin.signin').loginGoogle(function(event) result = event end)\n";

    @Test
    public void loginGoogleGivesTheSignedInAccount() throws Exception {
        System.setProperty("sim.googleAccount", "104711,Ada Violin,ada@example.com,http://127.0.0.1/ada.png");
        Lua lua;
        try {
            lua = new Lua(LOGIN).settle();
        } finally {
            // Cleared in finally so the account never leaks into the other test, even when startup
            // or settling throws.
            System.clearProperty("sim.googleAccount");
        }
        assertEquals("onSignInSucceed", lua.get("result").get("name").tojstring());
        assertEquals("104711", lua.get("result").get("results").get("googleId").tojstring());
        assertEquals("Ada Violin", lua.get("result").get("results").get("displayName").tojstring());
        assertEquals("http://127.0.0.1/ada.png", lua.get("result").get("results").get("photoUrl").tojstring());
    }

    @Test
    public void loginGoogleGivesOnSignInFailedWhenTheUserCancels() throws Exception {
        Lua lua = new Lua(LOGIN).settle();
        assertEquals("onSignInFailed", lua.get("result").get("name").tojstring());
        assertTrue(lua.get("result").get("results").get("isError").toboolean());
        assertEquals("An unknown error occurred while processing sign-in request",
                lua.get("result").get("results").get("error").tojstring());
    }
}
