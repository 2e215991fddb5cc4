package plugin.firebase.shareSong;

import android.app.Activity;

import java.util.ArrayList;

import plugin.firebase.FirebaseCallbackManager;

/**
 * Process-wide static state shared between the share-song screens. Every field lives as long as
 * the process does.
 */
public class SharePortalData {
    public static ArrayList<RequestSong> lsRequestSong;
    public static FirebaseCallbackManager callbackManager;
    public static String userLang;
    public static String uid = null;//Login: posible user logged
    /**
     * -100 means no FluidSynth player id is stored.
     */
    public static int fluidPlayID = -100;
    public static ShareSong asong = null;
    public static int shareSongTabView = 0;//Save current tab

    public static int listViewPosition = 0;//Save current position

    public static String commentBeforPerformLogin = null;//Save a comment from anouymous user, to restore it after user login

    public static Activity lastActivity;
    public static Activity tabActivity;
    public static Boolean isRefresh = false;

    public static Boolean isFirstLoad = true;
    //Handle list
    public static ArrayList<ShareSong> lsShareSongMyUpload = new ArrayList<>();
    public static ArrayList<ShareSong> lsShareSongAdmin = new ArrayList<>();
    public static ArrayList<ShareSong> lsShareSongTopView = new ArrayList<>();
    public static ArrayList<ShareSong> lsShareSongTopLike = new ArrayList<>();
    public static ArrayList<ShareSong> lsShareSongNearMe = new ArrayList<>();
    public static ArrayList<ShareSong> lsShareSongNewest = new ArrayList<>();
    public static ArrayList<ShareSong> lsShareSongSearch = new ArrayList<>();// share song search list

    //Admin has?
    public static Boolean isAdmin = false;
    public static Boolean isHasActivityVisible = false;

    //User clsass
    public static ArrayList<UsersClass> lsUser = new ArrayList<>();//Init cache list

    //Time
    public static long timeOfTimeZone0() {
        // currentTimeMillis() already counts from the UTC epoch, whatever the device's zone.
        return System.currentTimeMillis();
    }

}
