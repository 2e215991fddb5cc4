/*
 * Runs Google sign-in in its own activity, then signs the account into Firebase or links it, and
 * reports through the callback stored in LoginData. Creating the activity starts the sign-in
 * intent at once. Its result returns to onActivityResult, which hands it to handleSignInResult.
 * That method records the account in User, then follows the LoginData flags: it either links an
 * anonymous Firebase user with Google, or signs into Firebase with Google and may then link
 * Facebook. Every outcome reports through loginCallback and then finishes the activity; signOut
 * later reuses the client that a successful sign-in left in LoginData.
 */
package plugin.firebase.login;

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
import com.google.firebase.database.DataSnapshot;

import plugin.firebase.FirebaseCallbackManager;
import plugin.firebase.auth.AuthAccount;
import plugin.firebase.database.DatabaseUtils;
import plugin.firebase.model.User;

public class GoogleSignIn extends AppCompatActivity
        implements GoogleApiClient.OnConnectionFailedListener{

    private static final String TAG = "Firebase";
    /**
     * Request code that tags the sign-in intent so onActivityResult can recognise its result.
     */
    private static final int RC_SIGN_IN = 9001;

    GoogleApiClient mGoogleApiClient;
    FirebaseCallbackManager mCallbackManager;

    DatabaseUtils databaseUtils;
    LoginData loginData;

    public GoogleSignIn() {
        databaseUtils = DatabaseUtils.getInstance();
        loginData = LoginData.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: GoogleSignIn");
        super.onCreate(savedInstanceState);
        // Sign-in starts as soon as the activity is created, with no user action in this activity.
        signIn();
    }

    public void signIn() {
        // Requests an ID token for the given web client, which the Firebase steps below need, plus
        // the email address.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        // enableAutoManage ties the client's connection to this activity's lifecycle and sends
        // unresolved connection errors to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this /* FragmentActivity */, this /* OnConnectionFailedListener */)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // Must be set through LoginData.setGoogleSignInCallback before the activity starts,
        // because every outcome below reports to it.
        mCallbackManager = loginData.getGoogleSignInCallback();

        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "GoogleSignIn: onActivityResult: requestCode = "+requestCode);

      // Results for other request codes are ignored here.
      if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        // The loginCallback arguments are whether Google sign-in succeeded, whether the Firebase
        // step succeeded, and a snapshot that only a failed anonymous link passes on.
        if (result.isSuccess()) {

            // Kept in LoginData so signOut can reach this client after the activity has finished.
            loginData.mGoogleApiClient = mGoogleApiClient;
            GoogleSignInAccount acct = result.getSignInAccount();
            // A successful result without an account is reported as a failed sign-in.
            if(acct == null) {
                mCallbackManager.loginCallback(false, false, null);
                finish();
            }
            else {
                String userId = acct.getId();
                String displayName = acct.getDisplayName();
                String email = acct.getEmail();
                String photoURL = null;

                // The photo URL is optional and stays null when the account has none.
                if(acct.getPhotoUrl() != null)
                    photoURL = acct.getPhotoUrl().toString();

                Log.d(TAG, userId +" "+displayName+" "+email+" "+photoURL);

                User user = User.getInstance();
                user.addGoogleAccountInfo(userId, email, displayName, photoURL);

                final AuthAccount mAuth = new AuthAccount(this);

                // linkWithAnonymous is checked first, so when both flags are set the Facebook link
                // is never attempted.
                if (loginData.linkWithAnonymous) {
                    mAuth.linkAnonymouslyWithGoogle(acct.getIdToken(), userId, new FirebaseCallbackManager() {
                        @Override
                        public void authFirebaseCallback(boolean isSuccess, DataSnapshot snapshot) {

                            // The user profile and the id reference are written to the database
                            // only after linking succeeds.
                            if(isSuccess) {
                                databaseUtils.updateUserInfoToDatabase(user.toMap());
                                databaseUtils.updateIdReference(userId);
                                mCallbackManager.loginCallback(true, true, null);
                            }
                            else {
                                mCallbackManager.loginCallback(true, false, snapshot);
                            }
                            finish();
                        }
                    });
                }
                else {
                    mAuth.authFirebaseWithGoogle(acct.getIdToken(), new FirebaseCallbackManager() {
                        @Override
                        public void authFirebaseCallback(boolean success) {
                            // Facebook linking runs only after Firebase sign-in with Google
                            // succeeded; a failed sign-in skips it and reports false.
                            if(success && loginData.linkWithFacebook) {
                                Log.d(TAG, "authFirebaseWithGoogle succeeded");

                                mAuth.linkGoogleWithFacebook(loginData.facebookParams, new FirebaseCallbackManager() {
                                    @Override
                                    public void authFirebaseCallback(boolean isSuccess) {
                                        Log.d(TAG, "linkGoogleWithFacebook: isSuccess = "+isSuccess);
                                        // Google sign-in itself succeeded at this point, so only
                                        // the link result varies.
                                        mCallbackManager.loginCallback(true, isSuccess, null);
                                        finish();
                                    }
                                });
                            }
                            else {
                                mCallbackManager.loginCallback(true, success, null);
                                finish();
                            }
                        }
                    });
                }
            }
        } else {
            mCallbackManager.loginCallback(false, false, null);
            finish();
        }
    }


    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Connection failures are reported as a failed sign-in, and the activity then closes.
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
        mCallbackManager.loginCallback(false, false, null);
        finish();
    }


    public void signOut() {
        // Requires an earlier successful sign-in, since the client comes from LoginData and is
        // used without a null check.
        final GoogleApiClient mGoogleApiClient = LoginData.getInstance().mGoogleApiClient;

        Log.d(TAG, "signOut: mGoogleApiClient.isConnected = "+mGoogleApiClient.isConnected());

        // The auto-managed client was disconnected when the sign-in activity stopped, so it is
        // connected again and signs out once connected (at once if it still is); the status is
        // only logged.
        mGoogleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                // Unregistering first keeps this callback from signing out again on later
                // reconnections.
                mGoogleApiClient.unregisterConnectionCallbacks(this);
                Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                        new ResultCallback<Status>() {
                            @Override
                            public void onResult(@NonNull Status status) {
                                Log.d(TAG, "sign out status = "+status);
                            }
                        }
                );
            }

            @Override
            public void onConnectionSuspended(int cause) {
            }
        });
        mGoogleApiClient.connect();
    }
}
