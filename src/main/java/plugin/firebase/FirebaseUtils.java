/*
 * Offers small string and collection helpers through a lazily created shared instance: turning
 * characters into underscores, reading a Lua number as a long, and copying a Hashtable into a
 * HashMap with string keys.
 */
package plugin.firebase;

import android.util.Log;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

public class FirebaseUtils {
    public static final String TAG = "Firebase";
    static FirebaseUtils utils;
    final String[] invalidSymbols = {".", "#", "$", "]", "\\["};

    public static FirebaseUtils getInstance(){
        if(utils == null){
            utils = new FirebaseUtils();
        }
        return utils;
    }

    public String removeInvalidSymbol(String string){
        String result = string;
        for(int i = 0; i < invalidSymbols.length; i++){
            // Wrapping each symbol in brackets makes it a character class, so regex specials such
            // as "." and "$" match literally; for example, "a.b$c" becomes "a_b_c".
            String temp = "["+invalidSymbols[i]+"]";
            result = result.replaceAll(temp,"_");
        }
        Log.d(TAG, "removeInvalidSymbol:");
        Log.d(TAG, "from: " + string);
        Log.d(TAG, "to: " + result);
        return result;
    }

    public String replaceWhitespace(String s){
        return s.replaceAll("\\s","_");
    }

    public long getLongFromParams(Object object){
        // Lua numbers arrive as Double, so the argument must be a Double or a ClassCastException
        // is thrown, and the fraction is cut off: 3.9 gives 3.
        return ((Double)object).longValue();
    }

    public HashMap<String,Object> hashtableToMap(Hashtable data){
        HashMap<String,Object> map = new HashMap<>();
        Enumeration keyEnums = data.keys();
        Enumeration valueEnums = data.elements();
        while (valueEnums.hasMoreElements()){
            String key = keyEnums.nextElement().toString();
            Object value = valueEnums.nextElement();
            map.put(key,value);
        }
        return map;
    }

    private interface TaskCallback{
        void callback(Object value);
    }
}
