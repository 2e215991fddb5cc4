/*
 * Exposes Android runtime-permission checks and requests to Lua as a library of three functions,
 * registered when the module loader is invoked. invoke keeps a runtime task dispatcher built from
 * the loading state, and only the request function's result handler uses it, to pass the outcome
 * back to Lua. A request starts RequestPermissionActivity with the permission names as an intent
 * extra and registers an activity-result handler that removes itself after its first result. The
 * request code that the registration returns is kept in a field shared by all requests.
 */
package com.fenlaro.factory;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

@SuppressWarnings("WeakerAccess")
public class LuaLoader implements JavaFunction {
    /**
     * Holds the request code from the latest registerActivityResultHandler call and is overwritten
     * by each request; it stays -1 until the first request.
     */
    private int permissionRequestCode = -1;
    private CoronaRuntimeTaskDispatcher mDispatcher;

    @Override
    @SuppressWarnings("deprecation")
    public int invoke(LuaState L) {
        // Replaced on every module load; the result handlers read this field when the result
        // arrives, not when the request was made.
        mDispatcher = new CoronaRuntimeTaskDispatcher(L);

        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
            new IsPermissionGrantedWrapper(),
            new ShouldShowRequestPermissionRationaleWrapper(),
            new RequestPermissionWrapper()
        };

        // Argument 1 supplies the library name; the table that register leaves on the stack is the
        // single value returned.
        L.register(L.toString(1), luaFunctions);
        return 1;
    }


    /**
     * Lua isPermissionGranted(name) gives true only when argument 1 is a string and
     * checkSelfPermission reports PERMISSION_GRANTED; any other argument gives false without a
     * permission check.
     */
    private class IsPermissionGrantedWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "isPermissionGranted";
        }

        @Override
        public int invoke(LuaState L) {
            String permission;
            boolean isSuccess = false;
            if (L.isString(1)) {
                permission = L.toString(1);
                Context context = CoronaEnvironment.getApplicationContext();
                isSuccess = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            }
            L.pushBoolean(isSuccess);
            return 1;
        }
    }

    /**
     * Lua shouldShowRequestPermissionRationale(name) asks the current CoronaActivity rather than
     * the application context; a non-string argument gives false.
     */
    private class ShouldShowRequestPermissionRationaleWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "shouldShowRequestPermissionRationale";
        }

        @Override
        public int invoke(LuaState L) {
            boolean isCanShow = false;
            String permission;
            if (L.isString(1)) {
                permission = L.toString(1);
                CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
                isCanShow = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
            L.pushBoolean(isCanShow);
            return 1;
        }
    }

    /**
     * Lua requestPermission(permissionOrList, listener) returns nothing at once; the outcome
     * arrives later through the result handler.
     */
    private class RequestPermissionWrapper implements NamedJavaFunction {

        @Override
        public String getName() {
            return "requestPermission";
        }

        @Override
        public int invoke(LuaState L) {
            CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            // Argument 1 may be one string or an array table; any other value leaves this null,
            // and null is still put in the intent extra.
            String[] listPermission = null;
            if (L.isString(1)) {
                listPermission = new String[1];
                listPermission[0] = L.toString(1);
            } else if (L.isTable(1)) {
                // Entries are read 1-based with rawGet and stored 0-based, and each is popped so
                // the stack is back to its size before the loop; for a table of two names, slots 1
                // and 2 fill array indices 0 and 1.
                int n = L.length(1);
                listPermission = new String[n];
                for (int i = 0; i < n; i++) {
                    L.rawGet(1, i + 1);
                    listPermission[i] = L.toString(-1);
                    L.pop(1);
                }
            }
            // Argument 2 is kept in the registry with newRef only if it is a listener, so it
            // outlives this call; otherwise -2 is passed on in its place.
            final int listener = CoronaLua.isListener(L, 2, "requestPermission") ? CoronaLua.newRef(L, 2) : -2;
            final Intent intent = new Intent(activity, RequestPermissionActivity.class);
            intent.putExtra("_REQUEST_PERMISSION", listPermission);
            // The request code must be known before startActivityForResult below, so registration
            // comes first; each request adds its own handler.
            permissionRequestCode = activity.registerActivityResultHandler(new CoronaActivity.OnActivityResultHandler() {
                @Override
                public void onHandleActivityResult(CoronaActivity activity, int requestCode, int resultCode, Intent intent) {
                    // The result code, the returned intent and the listener reference are queued
                    // together as one task on the Corona runtime.
                    mDispatcher.send(new RequestPermissionRuntimeTask(resultCode, intent, listener));
                    activity.unregisterActivityResultHandler(this);
                }
            });
            activity.startActivityForResult(intent, permissionRequestCode);
            return 0;
        }
    }

}
