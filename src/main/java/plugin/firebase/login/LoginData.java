/*
 * Holds the one shared sign-in state passed between the plugin and the Google sign-in activity:
 * the result callback, link flags, Facebook parameters, client id and the client kept after
 * sign-in. Callers fill it before launching the activity, which reads it during sign-in.
 */
package plugin.firebase.login;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Hashtable;

import plugin.firebase.FirebaseCallbackManager;

public class LoginData {

        private static final String TAG = "GoogleSignIn";

        public GoogleApiClient mGoogleApiClient;

        private String clientId;
        private FirebaseCallbackManager mCallbackManager;
        static LoginData loginData = new LoginData();

        /**
         * The activity checks linkWithAnonymous before linkWithFacebook, so anonymous linking wins
         * when both are true.
         */
        public boolean linkWithAnonymous = false;
        public boolean linkWithFacebook = false;

        /**
         * Read only when linkWithFacebook is set and Firebase sign-in with Google succeeds.
         */
        public Hashtable facebookParams;


        public static LoginData getInstance() {
                return loginData;
        }

        public void setGoogleSignInCallback(FirebaseCallbackManager callback) {
                mCallbackManager = callback;
                Log.d(TAG, "set login callback");
        }

        public void setFacebookParams(Hashtable data) {
                facebookParams = data;
        }

        public void setGoogleClientId(String id) {
                clientId = id;
                Log.d(TAG, "set LoginData: clientId = "+clientId);
        }

        public String getGoogleClientId() {
                return clientId;
        }

        public FirebaseCallbackManager getGoogleSignInCallback() {
                return mCallbackManager;
        }

}
