/*
 * Wraps the Parse SDK for shared songs, requested songs, likes, comments and the admin check. The
 * first getInstance call with a context registers the model subclasses and initializes Parse, so
 * it has to run before any query or save. resetParseServerKey affects that initialization only if
 * called before it. Query methods build a ParseQuery and pass the caller's callback to
 * findInBackground; write methods save in the background, and sendNewReqestSong chains a second
 * save once the first succeeds.
 */
package plugin.sharedsongs.parse;

import android.content.Context;
import android.util.Log;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.List;

import plugin.sharedsongs.R;
import plugin.sharedsongs.parse.model.RequestedSong;
import plugin.sharedsongs.parse.model.RequestedSongComment;
import plugin.sharedsongs.parse.model.SharedSong;
import plugin.sharedsongs.parse.model.SharedSongComment;
import plugin.sharedsongs.parse.model.User;

public class DatabaseUtils {
    private static final String TAG = "Parse";
    /**
     * Created once and never reset, so Parse is initialized at most once per process.
     */
    private static DatabaseUtils instance;
    /**
     * Resource ids, not strings; resetParseServerKey can replace them before initialization.
     */
    private static int appIdRef = R.string.parse_app_id;
    private static int clientKeyRef = R.string.parse_client_key;
    private static int serverUrlRef = R.string.parse_server_url;
    /**
     * Overrides the server URL resource when non-null.
     */
    private static String server_url;

    public static DatabaseUtils getInstance(Context context) {
        // After the first call, the context argument is ignored. If that first context is null,
        // the instance is still created without initializing Parse, and later calls will not
        // initialize it either.
        if (instance == null) {
            if (context != null) {
                Log.d(TAG, "init parse server key: ");
                Log.d(TAG, "serverUrl = " + context.getString(serverUrlRef));
                Log.d(TAG, "server_url = : " + server_url);
                // Subclasses are registered before Parse.initialize, which the Parse SDK requires
                // for typed queries on these classes.
                ParseObject.registerSubclass(SharedSong.class);
                ParseObject.registerSubclass(User.class);
                ParseObject.registerSubclass(RequestedSong.class);
                ParseObject.registerSubclass(SharedSongComment.class);
                ParseObject.registerSubclass(RequestedSongComment.class);
                Parse.initialize(new Parse.Configuration.Builder(context)
                        .applicationId(context.getString(appIdRef))
                        .clientKey(context.getString(clientKeyRef))
                        .server(server_url != null?server_url:context.getString(serverUrlRef))
                        .enableLocalDataStore()
                        .build()
                );
            }
            instance = new DatabaseUtils();
        }
        return instance;
    }

    /**
     * Passing -1 keeps the current id; serverUrl is always replaced, and null makes initialization
     * fall back to the resource string.
     */
    public static void resetParseServerKey(int appIdRef, int clientKeyRef, String serverUrl) {
        if (appIdRef != -1){
            DatabaseUtils.appIdRef = appIdRef;
        }
        if (clientKeyRef != -1){
            DatabaseUtils.clientKeyRef = clientKeyRef;
        }
        DatabaseUtils.server_url = serverUrl;
        Log.d(TAG, "resetParseServerKey" + server_url);
    }

    /**
     * Answers true for any class name, so getAllShareSongs does not switch to the local datastore.
     */
    public boolean isLocalDataStoreEmpty(String clzz)
    {
        return true;
    }

    public void getAllShareSongs(FindCallback<SharedSong> findCallback) {
        ParseQuery<SharedSong> sharedSongQuery = ParseQuery.getQuery(SharedSong.class);
        if(!isLocalDataStoreEmpty("SharedSong"))
            sharedSongQuery.fromLocalDatastore();
        // Songs without an owner are left out here and below: every list shows who shared a song.
        sharedSongQuery.whereExists("owner");
        // Returns at most 10 songs with no ordering.
        sharedSongQuery.setLimit(10);
        sharedSongQuery.findInBackground(findCallback);
    }

    /**
     * Sorted by playCount, highest first; isGetEqualCC picks songs from the given country or from
     * all other countries. Paging by raw offset: limit 20 and skip 40 give rows 41 to 60.
     */
    public void getShareSongs(String curCountryCode, boolean isGetEqualCC, boolean isHasInlocal, int limit, int skip, FindCallback<SharedSong> findCallback)
    {
        ParseQuery<SharedSong> sharedSongQuery = ParseQuery.getQuery(SharedSong.class);
        if(isHasInlocal) {
            sharedSongQuery.fromLocalDatastore();
        }
        sharedSongQuery.addDescendingOrder("playCount");
        sharedSongQuery.whereExists("owner");
        if(isGetEqualCC)
            sharedSongQuery.whereEqualTo("countryCode", curCountryCode);
        else
            sharedSongQuery.whereNotEqualTo("countryCode", curCountryCode);
        sharedSongQuery.setLimit(limit);
        sharedSongQuery.setSkip(skip);
        sharedSongQuery.findInBackground(findCallback);
    }

    public void getUserLikedSong(String uid, boolean isHasInlocal, int limit, int skip, FindCallback<ParseObject> findCallback)
    {
        ParseQuery q = ParseQuery.getQuery("UserLikedSong");
        if(isHasInlocal) {
            q.fromLocalDatastore();
        }
        q.whereEqualTo("uid", uid);
        q.setLimit(limit);
        q.setSkip(skip);
        q.findInBackground(findCallback);
    }

    public void getRequestSong(boolean isHasInlocal, int limit, int skip, FindCallback<RequestedSong> findCallback)
    {
        ParseQuery<RequestedSong> q = ParseQuery.getQuery(RequestedSong.class);
        if(isHasInlocal)
            q.fromLocalDatastore();
        q.addDescendingOrder("count");
        q.setLimit(limit);
        q.setSkip(skip);
        q.findInBackground(findCallback);
    }
    /**
     * Unlike the other queries, the caller passes a page index: limit 20 and curPage 2 give skip
     * 40.
     */
    public void getUserRequestedSong(String uid, boolean isHasInlocal, int limit, int curPage, FindCallback<ParseObject> findCallback)
    {
        ParseQuery q = ParseQuery.getQuery("UserRequestedSong");
        if(isHasInlocal)
            q.fromLocalDatastore();
        q.whereEqualTo("uid", uid);
        q.setLimit(limit);
        q.setSkip(curPage * limit);
        q.findInBackground(findCallback);
    }

    /**
     * Returns at once with an object that has no objectId yet; the link row for the user is
     * written only after the save succeeds, because it needs that objectId.
     */
    public RequestedSong sendNewReqestSong(final String title, final String artist, final String uid)
    {
        final RequestedSong newRequestedSong = new RequestedSong();
        newRequestedSong.put("title", title);
        newRequestedSong.put("artist", artist);
        newRequestedSong.put("count", 1);
        newRequestedSong.isRequest = true;
        newRequestedSong.pinInBackground();
        newRequestedSong.saveInBackground(new SaveCallback() {
            public void done(ParseException e) {
                if (e == null) {
                    Log.d(TAG, "sendNewReqestSong success");
                    sendNewUserRequestedSong(uid, newRequestedSong.getObjectId());
                } else {
                    Log.d("TAG", "sendNewReqestSong err: " + e.getMessage());
                }
            }
        });
        return newRequestedSong;
    }

    public void getUserInfo(String uid, GetCallback<User> callback)
    {
        ParseQuery<User> q = ParseQuery.getQuery(User.class);
        // Fetches one user by objectId; the callback receives the user or an error.
        q.getInBackground(uid, callback);
    }

    public void sendNewUserRequestedSong(String uid, String reqId)
    {
        ParseObject newUserRequestedSong = ParseObject.create("UserRequestedSong");
        newUserRequestedSong.put("uid", uid);
        newUserRequestedSong.put("requestId", reqId);
        newUserRequestedSong.saveInBackground(new SaveCallback() {
            public void done(ParseException e) {
                if (e == null) {
                    Log.d("TAG", "sendnewUserRequestedSong success");
                } else {
                    Log.d("TAG", "sendnewUserRequestedSong err: " + e.getMessage());
                }
            }
        });
    }

    public void addNewUserLikedSong(String uid, String songId)
    {
        // No duplicate check, so each call adds another row for the same uid and songId pair.
        ParseObject obj = ParseObject.create("UserLikedSong");
        obj.put("uid", uid);
        obj.put("songId", songId);
        obj.saveInBackground();
    }

    public void reMoveUserLikedSong(String uid, String songId)
    {
        ParseQuery q = ParseQuery.getQuery("UserLikedSong");
        q.whereEqualTo("uid", uid);
        q.whereEqualTo("songId", songId);
        q.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // objects is null when the query failed
                if (objects == null)
                    return;
                // Every matching row is deleted, so duplicates from addNewUserLikedSong are
                // removed together.
                for (ParseObject elem : objects)
                    elem.deleteInBackground();
            }
        });
    }

    public void getCommentSharedSong(String songId, FindCallback<SharedSongComment> findCallback)
    {
        ParseQuery<SharedSongComment> q = ParseQuery.getQuery(SharedSongComment.class);
        // Up to 1000 comments, with no ordering; the fragment sorts them by creation time.
        q.setLimit(1000);
        q.whereEqualTo("songId", songId);
        q.findInBackground(findCallback);
    }

    public void getCommentRequestedSong(String requestSongId, FindCallback<RequestedSongComment> findCallback)
    {
        ParseQuery<RequestedSongComment> q = ParseQuery.getQuery(RequestedSongComment.class);
        q.setLimit(1000);
        q.whereEqualTo("requestId", requestSongId);
        q.findInBackground(findCallback);
    }

    public void checkIsAdmin(String uid, FindCallback<ParseObject> findCallback)
    {
        // Only the rows for the uid are fetched; the caller decides admin status from the result
        // list.
        ParseQuery q = ParseQuery.getQuery("UserAdmin");
        q.whereEqualTo("uid", uid);
        q.findInBackground(findCallback);
    }
}
