/*
 * Activity that runs Google sign-in as soon as it is created and reports the outcome to Lua
 * through the listener stored in LoginData. signIn builds a GoogleApiClient and launches the
 * sign-in screen; onActivityResult turns the returned intent into a GoogleSignInResult, and
 * handleSignInResult dispatches onSignInSucceed with account fields or onSignInFailed with an
 * error map, then closes the activity. A successful sign-in also keeps its client in LoginData so
 * signOut can use it later. LoginData.luaEventListener must already be set before this activity
 * starts, because each reported outcome calls it.
 */
package plugin.signin;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;

public class GoogleSignIn extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "Violin";
    /**
     * Request code that ties the result in onActivityResult back to the launch in signIn.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Client for this activity; copied to LoginData only after a successful sign-in.
     */
    GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: GoogleSignIn");
        super.onCreate(savedInstanceState);
        // Sign-in starts immediately, so the activity exists only to host the sign-in flow.
        signIn();
    }

    /**
     * The ID token is requested for the client id kept in the app's string resources;
     * enableAutoManage ties the client's connection to this activity's lifecycle and routes
     * connection failures to onConnectionFailed.
     */
    public void signIn() {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(plugin.sharedsongs.R.string.google_client_id))
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // Create sign-in intent
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);

        // Start an activity with an intent and future callback
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "GoogleSignIn: onActivityResult: requestCode = " + requestCode);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...)
        if (requestCode == RC_SIGN_IN) {
            // A null result is not checked here; handleSignInResult reports it as a failure.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    /**
     * Builds the payload for every failure event: isError set to true and the message under error.
     */
    private HashMap<String, Object> createSignInErrorMessage(String errorMessage) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("isError", true);
        map.put("error", errorMessage);
        return map;
    }

    private void handleSignInResult(GoogleSignInResult result) {
        // Both a null result and an unsuccessful one fall to the else branch and report the
        // generic error.
        if (result != null && result.isSuccess()) {
            Log.d(TAG, "handleSignInResult:" + result.isSuccess());

            // Stored before dispatching so a later signOut finds this client.
            LoginData.mGoogleApiClient = mGoogleApiClient;

            // Signed in successfully, pass the account data to Lua.
            GoogleSignInAccount acct = result.getSignInAccount();

            // A successful result without an account is still reported as a failure; the early
            // return skips the finish call at the end, which is why finish is called here too.
            if (acct == null) {
                LoginData.luaEventListener.dispatchEvent("onSignInFailed", createSignInErrorMessage("Cannot retrieve account data"));
                finish();
                return;
            }

            String userId = acct.getId();
            String displayName = acct.getDisplayName();
            String email = acct.getEmail();
            String photoURL = null;

            // The success map carries googleId and displayName, plus photoUrl only when the
            // account has a photo; the email is logged but not sent.
            HashMap<String, Object> map = new HashMap<>();
            map.put("googleId", userId);
            map.put("displayName", displayName);
            if (acct.getPhotoUrl() != null) {
                photoURL = acct.getPhotoUrl().toString();
                map.put("photoUrl", photoURL);
            }

            Log.d(TAG, userId + " " + displayName + " " + email + " " + photoURL);
            LoginData.luaEventListener.dispatchEvent("onSignInSucceed", map);
        } else {
            LoginData.luaEventListener.dispatchEvent("onSignInFailed", createSignInErrorMessage("An unknown error occurred while processing sign-in request"));
        }
        // Closes the activity after either outcome so control returns to the activity beneath it.
        finish();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
        // Reached when the auto-managed client cannot connect; Lua gets a failure event and the
        // activity closes without waiting for a sign-in result.
        LoginData.luaEventListener.dispatchEvent("onSignInFailed", createSignInErrorMessage("Connection error"));
        finish();
    }

    /**
     * Uses the client stored in LoginData by a successful sign-in, not this instance's field. It
     * signs out only while that client is connected, and does nothing before any sign-in.
     */
    public void signOut() {
        final GoogleApiClient client = LoginData.mGoogleApiClient;
        if (client == null) {
            return;
        }

        Log.d(TAG, "signOut: " + "mGoogleApiClient.isConnected = " + client.isConnected());

        // A disconnected client is skipped silently, so signOut then has no effect and reports
        // nothing to Lua.
        if (client.isConnected()) {
            Auth.GoogleSignInApi.signOut(client).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status) {
                            // The sign-out outcome is only logged; no event reaches Lua.
                            Log.d(TAG, "sign out status = " + status);
                        }
                    });
        }
    }
}
