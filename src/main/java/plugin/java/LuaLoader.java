/*
 * Registers a Lua library with two functions: fetchRegionInfo, which looks up the device's country
 * over HTTP and reports it to a Lua listener, and toUpperCase, which upper-cases a string under an
 * optional language locale. The region lookup runs as a GET on an AsyncTask worker thread. A
 * NetworkCallback parses the response JSON and hands a map, or null, to a LuaEventListener. Lua
 * cannot be touched from that worker thread, so the listener wraps its work in a TaskCallback.
 * createTask then posts it to the Corona runtime, where the event table is built and the saved Lua
 * function is called and released.
 */
package plugin.java;

import android.os.AsyncTask;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import plugin.utils.LuaDataHandler;
import plugin.utils.listener.LuaEventListener;

/**
 * Implements the Lua interface for a Corona plugin.
 */
@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction {
    private static final String TAG = "ttt";

    @SuppressWarnings("unused")
    @Override
    public int invoke(LuaState L) {
        // Register this plugin into Lua with the following functions.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
                new FetchRegionInfoWrapper(),
                new ToUpperCaseWrapper(),
        };
        String libName = L.toString(1);
        L.register(libName, luaFunctions);

        return 1;
    }

    /**
     * Every failure reaches the listener as a null map under the event name getCountryCode: no
     * response, a non-200 status, unparseable JSON, or a missing country_code or country_name
     * field.
     */
    public void getCountryCode(final LuaEventListener listener) {
        NetworkCallback networkCallback = new NetworkCallback() {
            // The response is a JSON object holding "country_code" and "country_name".
            @Override
            public void callback(Object data) {
                if (data == null) {
                    listener.dispatchEvent("getCountryCode", null);
                }
                else {
                    try {
                        JSONObject json = new JSONObject(data.toString());
                        String countryCode = json.getString("country_code");
                        String countryName = json.getString("country_name");
                        // Keys are renamed to camelCase for Lua; for example country_code US and
                        // country_name Canada become countryCode=US and countryName=Canada.
                        HashMap<String, Object> result = new HashMap<String, Object>() {{
                            put("countryCode", countryCode);
                            put("countryName", countryName);
                        }};
                        listener.dispatchEvent("getCountryCode", result);
                    }
                    catch (JSONException e) {
                        Log.d(TAG, "JSONException: " + e.getMessage());
                        listener.dispatchEvent("getCountryCode", null);
                    }
                }
            }
        };
        // The lookup address can be overridden with the plugin.java.regionUrl system property;
        // otherwise the built-in default is used.
        new NetworkRequestTask(networkCallback).execute(System.getProperty("plugin.java.regionUrl", "http://freegeoip.net/json/"));
    }

    private class NetworkRequestTask extends AsyncTask<String, Void, Boolean> {
        NetworkCallback mCallback;

        NetworkRequestTask(NetworkCallback callback) {
            mCallback = callback;
        }

        /**
         * Runs on a worker thread, and so does mCallback, because it is called directly from here
         * rather than after the task finishes.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                HttpGet httpGet = new HttpGet(params[0]);
                HttpClient httpclient = new DefaultHttpClient();
                HttpResponse response = httpclient.execute(httpGet);
                // Only status 200 passes the body on; any other status, or an IOException, passes
                // null.
                if (response.getStatusLine().getStatusCode() == 200) {
                    HttpEntity entity = response.getEntity();
                    String content = EntityUtils.toString(entity);
                    mCallback.callback(content);
                    return true;
                }
                else {
                    mCallback.callback(null);
                }
            }
            catch (IOException e) {
                Log.d(TAG, "NetworkRequest exception: " + e.getMessage());
                mCallback.callback(null);
            }
            return false;
        }
    }

    // [Lua] fetchRegionInfo(listener)
    private class FetchRegionInfoWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "fetchRegionInfo";
        }

        @Override
        public int invoke(LuaState L) {
            Log.i(TAG, "invoke: getCountryCode");
            // Stores a registry reference to the listener function in argument 1 so it stays
            // reachable after this call returns.
            final int luaFunctionReferenceKey = CoronaLua.newRef(L, 1);

            getCountryCode(new LuaEventListener() {
                // Called on the worker thread, so all Lua work is deferred to a runtime task.
                @Override
                public void dispatchEvent(final String name, final HashMap<String, Object> data) {
                    TaskCallback task = new TaskCallback() {
                        @Override
                        public void callback(CoronaRuntime runtime) {
                            LuaState L = runtime.getLuaState();
                            try {
                                // Each setField(-2, ...) pops the value just pushed and stores it
                                // in the event table beneath it, so the table gets either
                                // isError=true or a result table.
                                CoronaLua.newEvent(L, name);   // Create a Lua table (event)
                                if (data == null) {
                                    L.pushBoolean(true);
                                    L.setField(-2, "isError");
                                }
                                else {
                                    LuaDataHandler.getInstance().pushMapObjectToLua(L, data);
                                    L.setField(-2, "result");
                                }

                                Log.d(TAG, "getCountryCode: dispatch event to lua");

                                // dispatch event to lua
                                CoronaLua.dispatchEvent(L, luaFunctionReferenceKey, 0);
                                // Released right after the saved function has been called with the
                                // event table and no results, so each fetch's listener fires once.
                                CoronaLua.deleteRef(L, luaFunctionReferenceKey);
                            }
                            catch (Exception e) {
                                Log.d(TAG, "getCountryCode: catch an exception");
                                e.printStackTrace();
                            }

                        }
                    };
                    createTask(task);
                }
            });


            // Nothing is pushed now; the result arrives later as an event passed to the listener.
            return 0;
        }
    }

    private class ToUpperCaseWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "toUpperCase";
        }

        @Override
        public int invoke(LuaState L) {
            Log.i(TAG, "invoke: toUpperCase");

            // toString gives null for a missing second argument, which selects the device's
            // default locale instead.
            String data = L.toString(1);
            String languageCode = L.toString(2);
            String toRet;
            if (languageCode != null) {
                // Case rules follow the language; with code tr, istanbul becomes İSTANBUL with a
                // dotted capital, while an English locale gives ISTANBUL.
                toRet = data.toUpperCase(new Locale(languageCode));
            }
            else {
                toRet = data.toUpperCase(Locale.getDefault());
            }
            L.pushString(toRet);
            return 1;
        }
    }

    private void createTask(final TaskCallback task) {
        // Without a Corona activity there is no dispatcher, so the task is dropped and the Lua
        // listener is never called.
        if (CoronaEnvironment.getCoronaActivity() != null) {
            CoronaRuntimeTask dispatcherTask = new CoronaRuntimeTask() {
                @Override
                public void executeUsing(CoronaRuntime runtime) {
                    task.callback(runtime);
                }
            };
            CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(dispatcherTask);
        }
    }

    /**
     * Runs on the Corona runtime thread with that runtime's Lua state.
     */
    private interface TaskCallback {
        void callback(CoronaRuntime runtime);
    }

    /**
     * data is the response body string, or null on any request failure.
     */
    private interface NetworkCallback {
        void callback(Object data);
    }
}
