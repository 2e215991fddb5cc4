/*
 * Exposes a Lua library with init, enterScene and logEvent, all of which forward to one Google
 * Analytics Tracker. invoke registers three wrappers under the library name given as the first Lua
 * argument. Each wrapper calls the matching method, which reads its own arguments from the Lua
 * stack. init creates the tracker once from a tracking id, and until that succeeds enterScene and
 * logEvent do nothing.
 */
package plugin.google.analytics;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Implements the Lua interface for a Corona plugin.
 */
@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction {
    private CoronaRuntimeTaskDispatcher mDispatcher;
    /**
     * Null until init receives a non-empty tracking id; once set, it is never replaced.
     */
    private Tracker mTracker;

    /**
     * Registers the plugin's functions in Lua.
     *
     * @return 1, the library table left on the Lua stack.
     */
    @SuppressWarnings("unused")
    @Override
    public int invoke(LuaState luaState) {
        mDispatcher = new CoronaRuntimeTaskDispatcher(luaState);

        // Register this plugin into Lua with the following functions.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
                new InitWrapper(),
                new EnterSceneWrapper(),
                new LogEventWrapper(),
        };
        String libName = luaState.toString(1);
        luaState.register(libName, luaFunctions);

        return 1;
    }

    public void init(LuaState luaState) {
        // Once a tracker exists, later init calls are ignored, even with a different id.
        if (mTracker == null) {
            String trackingId = "";
            if (luaState.isString(1)) {
                trackingId = luaState.toString(1);
            }
            // A missing, non-string or empty first argument leaves the tracker null, so a later
            // init can still create it.
            if (!"".equals(trackingId)) {
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(CoronaEnvironment.getCoronaActivity());

                mTracker = analytics.newTracker(trackingId);
            }
        }
    }

    /**
     * An event is sent only when the first argument is a non-empty string. When their arguments
     * are absent or unusable, action and label fall back to default_action and default_label, and
     * value falls back to 0.
     */
    public void logEvent(LuaState luaState) {
        if (mTracker != null) {
            String category = "";
            String action = "default_action";
            String label = "default_label";
            long value = 0;
            if (luaState.isString(1)) {
                category = luaState.toString(1);
                if (!"".equals(category)) {
                    if (luaState.isString(2)) {
                        action = luaState.toString(2);
                    }
                    if (luaState.isString(3)) {
                        label = luaState.toString(3);
                    }
                    if (luaState.isNumber(4)) {
                        // The cast truncates toward zero, so 3.9 sends 3 and -2.5 sends -2.
                        value = (long) luaState.toNumber(4);
                    }
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction(action)
                            .setLabel(label)
                            .setValue(value)
                            .build());
                }
            }
        }
    }

    public void enterScene(LuaState luaState) {
        if (mTracker != null) {
            String sceneName = "";
            if (luaState.isString(1)) {
                sceneName = luaState.toString(1);
            }
            // An empty or absent name sends nothing. Otherwise the name is set on the tracker
            // before the screen view hit is built, so that hit carries it.
            if (!"".equals(sceneName)) {
                // Set screen name.
                mTracker.setScreenName(sceneName);

                // Send a screen view.
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
    }

    // [Lua] init(tracking_id)
    private class InitWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "init";
        }

        @Override
        public int invoke(LuaState luaState) {
            init(luaState);

            return 1;
        }
    }

    // [Lua] enterScene(sceneName)
    private class EnterSceneWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "enterScene";
        }

        @Override
        public int invoke(LuaState luaState) {
            enterScene(luaState);

            return 1;
        }
    }

    // [Lua] logEvent(category, action, label, value)
    private class LogEventWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "logEvent";
        }

        @Override
        public int invoke(LuaState luaState) {
            logEvent(luaState);

            return 1;
        }
    }
}
