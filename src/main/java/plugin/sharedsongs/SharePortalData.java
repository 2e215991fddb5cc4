/*
 * Holds the share portal's state in static fields shared by the controller, the activities and the
 * layout helpers. This covers login and user settings, cached song and user lists, and UI
 * positions. Because the fields are static, they live as long as the process and are not tied to
 * any one activity. lastActivity and luaEventListener are written by SharePortalController. The
 * song lists start as null or empty until something loads them.
 */
package plugin.sharedsongs;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import plugin.sharedsongs.parse.model.RequestedSong;
import plugin.sharedsongs.parse.model.SharedSong;
import plugin.sharedsongs.parse.model.User;
import plugin.utils.listener.LuaEventListener;

public class SharePortalData {
	

	private static final String TAG = "Firebase";
	/**
	 * A null uid is treated elsewhere as "not logged in".
	 */
	public static String uid;
	public static SharedSong sharedSong = null;
	public static boolean isVIPMember;
	public static String countryCode;
	public static String userLang;
	public static String rootUrl;
    public static Activity lastActivity;
	public static LuaEventListener luaEventListener;

	public static int shareSongTabView = 0;
	public static int listViewPosition = 0;
	public static String commentBeforPerformLogin = null;
	public static Boolean isRefresh = false;
	public static boolean isAdmin = false;
	public static Boolean isHasActivityVisible = false;
	public static User user;

	public static int fluidPlayID = -100;

	public static List<User> lsUser = new ArrayList<User>();

	public static List <RequestedSong> lsRequestedSong = null;
	public static RequestedSong aRequestedSong;

	/**
	 * Starts empty, not null, so filtering it before any load gives no songs rather than failing.
	 */
	public static List<SharedSong> lsAllShareSong = new ArrayList<SharedSong>();

	public static ArrayList <String> lsUserRequestedSong = null;
	public static ArrayList <String> lsUserLikedSong = null;
	
	/**
	 * The time in UTC: currentTimeMillis already counts from the epoch in UTC, whatever the zone.
	 */
	public static long timeOfTimeZone0() {
		return System.currentTimeMillis();
	}

}
