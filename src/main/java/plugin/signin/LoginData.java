/*
 * Static state shared between LuaLoader's loginGoogle function and the GoogleSignIn activity.
 */
package plugin.signin;

import com.google.android.gms.common.api.GoogleApiClient;

import plugin.utils.listener.LuaEventListener;

class LoginData {
    public static LuaEventListener luaEventListener;
    static GoogleApiClient mGoogleApiClient;
}
