/*
 * Turns the outcome of a permission request into one "requestPermission" event for a Lua listener,
 * running on the Corona runtime with the result code and Intent that an activity result gave. On
 * RESULT_OK with an Intent it reads the "permissions" and "grantResults" extras into a map of each
 * permission to whether it was granted. Any other outcome gives isError = true and no results.
 */
package com.fenlaro.factory;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.LuaState;

import java.util.HashMap;

import plugin.utils.LuaDataHandler;

/**
 * Dispatches the event "requestPermission" to the Lua listener: results maps each requested
 * permission to whether it was granted, or isError is true when the request gave no result.
 */
public class RequestPermissionRuntimeTask implements CoronaRuntimeTask {
    private static final String TAG = "RequestPermission";
    private final int resultCode;
    private final Intent intent;
    /**
     * Lua reference that CoronaLua.dispatchEvent calls.
     */
    private final int listener;

    public RequestPermissionRuntimeTask(int resultCode, Intent intent, int listener) {
        this.resultCode = resultCode;
        this.intent = intent;
        this.listener = listener;
    }

    @Override
    public void executeUsing(CoronaRuntime runtime) {
        // -2: requestPermission was called without a listener.
        if (listener == -2) {
            return;
        }
        LuaState L = runtime.getLuaState();
        CoronaLua.newEvent(L, "requestPermission");
        // A cancelled activity result or a missing Intent carries no arrays to read, so the event
        // gets only isError.
        if (resultCode != Activity.RESULT_OK || intent == null) {
            L.pushBoolean(true);
            L.setField(-2, "isError");
        } else {
            String[] permissions = intent.getStringArrayExtra("permissions");
            int[] grantResults = intent.getIntArrayExtra("grantResults");
            HashMap<String, Object> results = new HashMap<>();
            // The two extras are parallel arrays in the same order, so index i pairs a permission
            // with its own grant. A permission maps to true only for PERMISSION_GRANTED.
            for (int i = 0; i < permissions.length; i++) {
                results.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
            LuaDataHandler.getInstance().pushMapObjectToLua(L, results);
            // The pushed map sits on top of the stack, so the event table is at -2 and the map is
            // stored in its "results" field.
            L.setField(-2, "results");
        }
        Log.d(TAG, "executeUsing: dispatch event to lua");
        CoronaLua.dispatchEvent(L, listener, 0);
    }
}
