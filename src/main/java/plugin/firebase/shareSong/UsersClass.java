/*
 * Plain serializable data holder for one user's id, display name and photo URL, plus admin, VIP
 * and country fields.
 */
package plugin.firebase.shareSong;

import java.io.Serializable;

public class UsersClass implements Serializable {
	public String photoURL;
	public String UserId;
	public String displayName;
	// administration
	public Boolean isAdmin = false;
	public String countryCode = null;
	public Boolean isVIPMember = false;

	public UsersClass() {
	}

	/**
	 * Sets only the three profile fields, leaving isAdmin and isVIPMember false and countryCode
	 * null.
	 */
	public UsersClass(String userId, String displayName, String photoURL) {
		this.UserId = userId;
		this.displayName = displayName;
		this.photoURL = photoURL;
	}
}
