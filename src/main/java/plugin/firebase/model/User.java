/*
 * Holds the signed-in account as public fields the database reads and writes, with one instance
 * shared process-wide through a static field. Provider-specific methods fill the fields, and toMap
 * copies only the non-null ones into a map for writing.
 */
package plugin.firebase.model;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;

@IgnoreExtraProperties
public class User {

	/**
	 * Excluded so the database mapper does not read or write the shared instance as a property.
	 */
	@Exclude
	static User user = new User();

	@Exclude
	public static User getInstance(){
		return user;
	}

	public String email;
	public String displayName;
	public String photoURL;
	public String googleId;
	public String firebaseId;
	public String facebookId;
	public String idProvider;

	public User(){
	}

	@Exclude
	public void addGoogleAccountInfo(String googleId, String email, String displayName, String photoUrl){
		this.googleId = googleId;
		this.email = email;
		this.displayName = displayName;
		this.photoURL = photoUrl;
		// DatabaseUtils.addFacebookAccountInfo sets it to "Facebook" instead.
		idProvider = "Google";
	}
	@Exclude
	public void addFirebaseId(String firebaseId){
		this.firebaseId = firebaseId;
	}

	@Exclude
	public HashMap<String, Object> toMap() {
		HashMap<String, Object> result = new HashMap<>();
		if(googleId!=null)
			result.put("googleId", googleId);
		if(displayName!=null)
			result.put("displayName", displayName);
		if(email!=null)
			result.put("email", email);
		if(photoURL!=null)
			result.put("photoURL", photoURL);
		// Stored under the key uid rather than the field name.
		if(firebaseId!=null)
			result.put("uid", firebaseId);
		if(facebookId!=null)
			result.put("facebookId", facebookId);
		if(idProvider!=null)
			result.put("idProvider", idProvider);

		return result;
	}
}
