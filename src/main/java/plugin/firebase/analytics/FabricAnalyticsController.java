/*
 * Forwards a named event and its parameters to Crashlytics Answers as a custom event, and logs the
 * name and each key and value to Android's debug log. Numeric values are attached as number
 * attributes and all other values as their string form.
 */
package plugin.firebase.analytics;

import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.Enumeration;
import java.util.Hashtable;

public class FabricAnalyticsController {
    static final String TAG = "Fabric";
    /**
     * Single shared instance, created eagerly and returned by getInstance.
     */
    static FabricAnalyticsController analytics = new FabricAnalyticsController();
    public static FabricAnalyticsController getInstance() { return analytics; }

    boolean isNumeric(Object value)
    {
        return value instanceof Number;
    }


    /**
     * Logs a custom event.
     * @param eventName   Name of the event to log.
     * @param params      Hashtable of event parameters.
     */
    public void logEvent (final String eventName, final Hashtable params){
        Log.d(TAG, "logEvent: "+eventName);
        CustomEvent event = new CustomEvent(eventName);

        // Keys and values are paired by advancing the two enumerations of the same table in step,
        // with the loop driven by the value enumeration.
        Enumeration eKey = params.keys();
        Enumeration eValue = params.elements();
        while(eValue.hasMoreElements())
        {
            Object key   = eKey.nextElement();
            Object value = eValue.nextElement();
            Log.d(TAG, "key: "+key);
            if(isNumeric(value))
            {
                Number number = (Number)value;
                Log.d(TAG, "value number: "+number);
                event.putCustomAttribute(key.toString(), number);
            }
            else
            {
                Log.d(TAG, "value string: "+value);
                // A value that is neither a Number nor null is stored as its string form, so a
                // Boolean true becomes "true".
                event.putCustomAttribute(key.toString(), value.toString());
            }
        }

        Answers.getInstance().logCustom(event);
    }
}
