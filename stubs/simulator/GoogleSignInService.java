// Stand-in for the Google sign-in service (the Play services app and Google's servers, not on this
// host). It answers the sign-in intent that play-services-auth's SignInHubActivity sends to the
// Play services app: with the account that the setting sim.googleAccount names ("id,name,email,
// photo URL"), granted the scopes that the app asked for, or, when none is set, as a user who backs
// out: RESULT_CANCELED without data.
package simulator;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.SignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.common.api.Scope;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Constructor;

import static org.robolectric.Shadows.shadowOf;

public class GoogleSignInService {
    /** Whether the intent is the sign-in intent for the Play services app. */
    public static boolean isSignIn(Intent intent) {
        return "com.google.android.gms.auth.GOOGLE_SIGN_IN".equals(intent.getAction())
                && "com.google.android.gms".equals(intent.getPackage());
    }

    /** Hands the service's answer to the intent back to the activity that started it, under its request code. */
    public static void answer(Activity caller, Intent intent, int requestCode) {
        String setting = System.getProperty("sim.googleAccount");
        if (setting == null || setting.isEmpty()) {
            System.out.println("Simulator: sign-in cancelled, no sim.googleAccount");
            shadowOf(caller).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            return;
        }
        String[] fields = setting.split(",", 4);
        try {
            JSONArray scopes = new JSONArray();
            for (Scope scope : ((SignInConfiguration) intent.getParcelableExtra("config")).zzm().getScopes()) {
                scopes.put(scope.getScopeUri());
            }
            JSONObject json = new JSONObject()
                    .put("id", fields[0])
                    .put("displayName", fields.length > 1 ? fields[1] : "")
                    .put("email", fields.length > 2 ? fields[2] : "")
                    .put("photoUrl", fields.length > 3 ? fields[3] : "")
                    .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                    .put("obfuscatedIdentifier", fields[0])
                    .put("grantedScopes", scopes);
            GoogleSignInAccount account = GoogleSignInAccount.zaa(json.toString());
            // SignInAccount, the Play services app's answer, has no public constructor.
            Constructor<SignInAccount> constructor = SignInAccount.class.getDeclaredConstructor(String.class, GoogleSignInAccount.class, String.class);
            constructor.setAccessible(true);
            Intent data = new Intent().putExtra("signInAccount", constructor.newInstance(json.getString("email"), account, fields[0]));
            System.out.println("Simulator: signed in as " + fields[0]);
            shadowOf(caller).callOnActivityResult(requestCode, Activity.RESULT_OK, data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
