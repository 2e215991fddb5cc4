/*
 * Registers a Lua library with one function, logEvent, which turns a Lua event name and table into
 * an Answers custom event. The constructor registers the loader as a Corona runtime listener,
 * whose callbacks only write log lines. invoke takes the library name from Lua argument 1 and
 * registers the function under it; a Lua call goes through LogEventWrapper to logEvent, which
 * copies each table entry as either a number or a string attribute before sending the event.
 */
package plugin.fabric;

import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.Enumeration;
import java.util.Hashtable;

public class LuaLoader implements JavaFunction, CoronaRuntimeListener {

    private final String TAG = "Violin.Fabric";

    public LuaLoader() {
        CoronaEnvironment.addRuntimeListener(this);
    }

    @Override
    public int invoke(LuaState L) {
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
                new LogEventWrapper()

        };
        String libName = L.toString(1);
        L.register(libName, luaFunctions);
        // Returns 1 so the module table that register leaves on the stack becomes the result seen
        // by Lua.
        return 1;
    }

    @Override
    public void onLoaded(CoronaRuntime coronaRuntime) {
        Log.d(TAG, "LuaLoader: onLoaded: ");
    }

    @Override
    public void onStarted(CoronaRuntime coronaRuntime) {
        Log.d(TAG, "LuaLoader: onStarted: ");
    }

    /**
     * Suspension is the one callback that writes no log line.
     */
    @Override
    public void onSuspended(CoronaRuntime coronaRuntime) {

    }

    @Override
    public void onResumed(CoronaRuntime coronaRuntime) {
        Log.d(TAG, "LuaLoader: onResumed: ");
    }

    @Override
    public void onExiting(CoronaRuntime coronaRuntime) {
        Log.d(TAG, "LuaLoader plugin.firebase: onExiting: ");
    }

    private boolean isNumeric(Object value)
    {

        // Any Number subclass counts, so integer and floating values alike become numeric
        // attributes.
        if (value instanceof Number  )
            return true;
        return false;
    }

    private void logEvent(String event, Hashtable data)
    {
        Log.d(TAG, "logEvent: " + event);
        CustomEvent eventCustom = new CustomEvent(event);
        // keys() and elements() walk the table in the same order
        Enumeration eKey=data.keys();
        Enumeration eValue=data.elements();

        // Only eValue is tested, and since both enumerations come from one table with the same
        // count, eKey.nextElement never runs out first.
        while (eValue.hasMoreElements()) {
            Object key = eKey.nextElement();
            Object value = eValue.nextElement();

            Log.d(TAG, "key: " + key);

            if (isNumeric(value)) {
                Number  num = (Number  )value;
                Log.d(TAG, "value number: " + num);
                eventCustom.putCustomAttribute(key.toString(), num);
            } else {
                Log.d(TAG, "value string: " + value);
                // Any non-number, such as a boolean, is stored as its toString text.
                eventCustom.putCustomAttribute(key.toString(), value.toString());
            }
        }
        // The event is sent once, after every entry has been added.
        Answers.getInstance().logCustom(eventCustom);
    }

    private class LogEventWrapper implements NamedJavaFunction {

        @Override
        public String getName() {
            return "logEvent";
        }

        @Override
        public int invoke(LuaState luaState) {
            // Lua argument 1 is the event name and argument 2 the attribute table; returning 0
            // gives Lua no results.
            LuaLoader.this.logEvent(luaState.toString(1), CoronaLua.toHashtable(luaState, 2));
            return 0;
        }
    }

}
