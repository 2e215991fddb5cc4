/*
 * Parse user subclass whose profile getters return null until the user's data has been fetched.
 */
package plugin.sharedsongs.parse.model;

import com.parse.ParseClassName;
import com.parse.ParseUser;

@ParseClassName("_User")
public class User extends ParseUser {

    public String getPhotoUrl() {
        if (isDataAvailable()) {
            String url = getString("photoUrl");
            // Without a stored photoUrl, falls back to a small profile-picture address built from
            // the facebookId field.
            if (url == null) {
                url = "https://graph.facebook.com/" + getString("facebookId") + "/picture?type=small";
            }
            return url;
        }
        return null;
    }

    public String getDisplayName() {
        return isDataAvailable() ? getString("displayName") : null;
    }

}
