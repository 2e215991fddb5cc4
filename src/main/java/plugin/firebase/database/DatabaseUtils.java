/*
 * Reads and writes a Firebase Realtime Database tree for an app where users play songs on violin,
 * viola or cello. It covers user profiles, per-song score records, daily challenge leaderboards,
 * shared songs with likes and comments, song requests, and version and download data. Most
 * instance methods make a one-time read through getSnapshot and then either write or pass the
 * result to a FirebaseCallbackManager; most static methods attach Firebase listeners directly. All
 * of them share the static root reference mDatabase, and several also use the User singleton. Some
 * writes feed later reads: updateScore fills Users/uid/recordList for getRecord, and
 * setLastTimePlaySong sets the lastTimePlayed key that getTopHitSonglist sorts on.
 */
package plugin.firebase.database;

import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import plugin.firebase.FirebaseCallbackManager;
import plugin.firebase.FirebaseUtils;
import plugin.firebase.Utils.CountData;
import plugin.firebase.model.Records;
import plugin.firebase.model.User;
import plugin.firebase.shareSong.SharePortalData;

/**
 * Instance methods are reached through getInstance(); the static methods work without an instance
 * because they only touch the static mDatabase.
 */
public class DatabaseUtils {
    private static final String TAG = "Firebase";
    /**
     * These strings serve as node names and child keys in database paths. They are non-final
     * statics, so reassigning one changes every path built from it.
     */
    static String KEYNAME_LAST_TIME_PLAYED = "lastTimePlayed";
    static String KEYNAME_USER = "Users";
    static String KEYNAME_RECORD = "Records";
    static String KEYNAME_SONGID = "songId";
    static String KEYNAME_RECORD_LIST = "recordList";
    static String KEYNAME_ID_REF = "IdReference";
    static String KEYNAME_EXP = "exp";
    static String KEYNAME_SONGS = "Songs";
    static String KEYNAME_VERSION = "Versions";
    static String KEYNAME_CHANGELOG = "changeLogs";
    static String KEYNAME_VERSION_NAME = "versionName";
    static String KEYNAME_VERSION_CODE = "versionCode";
    static String KEYNAME_CHALLENGE_RESULT = "DailyChallengeResult";
    static String KEYNAME_LAST_SONG = "LastChallengeSong";
    static String KEYNAME_UPDATED_AT = "updatedAt";
    static String KEYNAME_SCORE_VIOLIN = "scoreViolin";
    static String KEYNAME_SHARE_SONG = "ShareSong";
    static String KEYNAME_CHALLENGE_SONG = "ChallengeSong";

    /**
     * 36 × 3,600,000 = 129,600,000 ms. The L suffix makes the multiplication run in long
     * arithmetic.
     */
    static long topHitTimeRange = 36L * 3600000; // 36 hours in milliseconds

    /**
     * Root reference for the whole database, built when the class loads.
     * FirebaseDatabase.getInstance() needs the default FirebaseApp to be initialised before any
     * use of this class.
     */
    private static DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
    /**
     * Eagerly created singleton returned by getInstance(); the static methods do not use it.
     */
    static DatabaseUtils instance = new DatabaseUtils();
    /**
     * Helper for sanitising keys, reading the signed-in uid, country code and day-remaining time.
     */
    FirebaseUtils utils = FirebaseUtils.getInstance();

    public static DatabaseUtils getInstance() {
        return instance;
    }

    /**
     * Runs a single one-shot read of the query. On success it hands the snapshot to the listener.
     * On cancellation it only logs, so the listener is never called and any callback chained
     * behind it never fires.
     */
    private void getSnapshot(Query query, final Listener listener) {
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                listener.queryCallback(dataSnapshot);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "getSnapshot: onCancelled: " + databaseError);
            }
        });
    }

    /**
     * Pushes the signed-in user's profile into Users/uid and registers the provider ids in
     * IdReference. It does nothing when no one is signed in. Values local to this method (name,
     * email, photo) are only logged; what gets written is whatever User.toMap returns.
     */
    public void updateBaseInfoToUser() {
        Log.d(TAG, "updateBaseInfoToUser");
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser firebaseUser = mAuth.getCurrentUser();
        if (firebaseUser != null) {
            String uid = firebaseUser.getUid();
            String displayName = firebaseUser.getDisplayName();
            String photoURL = null;
            // getPhotoUrl may return null for accounts without a picture, so the string stays null
            // instead of calling toString on null.
            if (firebaseUser.getPhotoUrl() != null) {
                photoURL = firebaseUser.getPhotoUrl().toString();
            }
            String email = firebaseUser.getEmail();

            Log.d(TAG, "uid = " + uid + " " + displayName + " " + email + " " + photoURL);

            User user = User.getInstance();
            // Runs before toMap, so whatever addFirebaseId records on the shared User is part of
            // the map written below.
            user.addFirebaseId(uid);

            // update reference
            if (user.facebookId != null) {
                // Each provider id maps to utils.getUid() under IdReference, which is what
                // getIdReference later resolves back to a Firebase uid.
                updateIdReference(user.facebookId);
            }
            if (user.googleId != null) {
                updateIdReference(user.googleId);
            }

            HashMap<String, Object> userMap = user.toMap();
            // updateChildren merges, so keys already under Users/uid that are absent from userMap,
            // such as exp or recordList, are kept.
            mDatabase.child(KEYNAME_USER).child(uid).updateChildren(userMap);
        }
    }

    /**
     * Only fills fields on the in-memory User singleton and writes nothing to the database. Call
     * it before updateBaseInfoToUser so that the facebookId reaches both the user node and
     * IdReference.
     */
    public void addFacebookAccountInfo(String facebookId) {
        User user = User.getInstance();
        user.facebookId = facebookId;
        user.idProvider = "Facebook";

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser firebaseUser = mAuth.getCurrentUser();
        if (firebaseUser != null) {
            user.email = firebaseUser.getEmail();
            user.displayName = firebaseUser.getDisplayName();
        }
    }

    /**
     * Keeps the best score per user, song and instrument under Records/songId/uid. It reads the
     * stored record, writes only when the new score beats it, and reports true through
     * callbackManager only when a write succeeds. params must hold uid, songId, score and star as
     * Doubles; a missing score or star throws before any read.
     */
    public void updateScore(Hashtable params, FirebaseCallbackManager callbackManager) {
        Log.d(TAG, "updateScore: ");
        String scoreType = (String) params.get("scoreType");
        if (scoreType == null) {
            scoreType = KEYNAME_SCORE_VIOLIN;
        }
        // The star key follows the score key: "scoreViola" gives "starViola", "scoreCello" gives
        // "starCello", and any other value, including the default scoreViolin, gives "starViolin".
        String starType = "starViolin";
        if (scoreType.equals("scoreViola")) {
            starType = "starViola";
        } else if (scoreType.equals("scoreCello")) {
            starType = "starCello";
        }
        final String scoreAtt = scoreType;
        final String starAtt = starType;

        final String uid = (String) params.get("uid");
        final String songId = utils.removeInvalidSymbol((String) params.get("songId"));
        Double scoreInDouble = (Double) params.get("score");
        // intValue truncates, so 87.9 is stored as 87.
        final int score = scoreInDouble.intValue();
        final double star = (Double) params.get("star");

        // The songId is sanitised for the path, but the raw params value is what gets stored as
        // the songId field in the first-record branch.
        final DatabaseReference ref = mDatabase.child(KEYNAME_RECORD).child(songId).child(uid);
        getSnapshot(ref, new Listener() {
            @Override
            public void queryCallback(DataSnapshot dataSnapshot) {
                Object prevScore = dataSnapshot.child(scoreAtt).getValue();
                // prevScore is null both when the user has no record for this song and when the
                // record only holds another instrument's score. In both cases the code takes the
                // first-record branch below.
                if (prevScore != null) {
                    // Whole numbers come back from the database as Long. The test is strict: with
                    // a stored 90, a new 90 falls to the else branch and reports false, while 91
                    // overwrites.
                    if ((Long)prevScore<score) {
                        Log.d(TAG, "score is new record");
                        HashMap<String, Object> recordMap = new HashMap<>();
                        recordMap.put(scoreAtt, score);
                        recordMap.put(starAtt, star);
                        recordMap.put(KEYNAME_UPDATED_AT, ServerValue.TIMESTAMP);

                        // The callback waits for the server write and reports true only when it
                        // completed without error.
                        ref.updateChildren(recordMap, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                callbackManager.queryCallback(databaseError == null);
                            }
                        });
                    } else {
                        Log.d(TAG, "score is not record");
                        // The callback reports false right away, without waiting for the timestamp
                        // write below. That write still refreshes updatedAt, so the play counts
                        // toward getTopHitSonglist.
                        callbackManager.queryCallback(false);

                        HashMap<String, Object> recordMap = new HashMap<>();
                        recordMap.put(KEYNAME_UPDATED_AT, ServerValue.TIMESTAMP);
                        ref.updateChildren(recordMap);
                    }
                } else {
                    // First score for this song and instrument: it writes score, star, timestamp
                    // and songId together and then adds the song to the user's recordList.
                    Log.d(TAG, "set new value");
                    HashMap<String, Object> recordMap = new HashMap<>();
                    recordMap.put(scoreAtt, score);
                    recordMap.put(starAtt, star);
                    recordMap.put(KEYNAME_UPDATED_AT, ServerValue.TIMESTAMP);
                    // Uses the unsanitised songId from params, unlike the path key above.
                    recordMap.put(KEYNAME_SONGID, params.get(KEYNAME_SONGID));

                    ref.updateChildren(recordMap, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            // This recordList entry lets getRecord find the record later. It is
                            // written even when the record write failed, and it is written again,
                            // harmlessly, when another instrument's record already existed.
                            HashMap<String, Object> userRecord = new HashMap<>();
                            userRecord.put(songId, true);
                            mDatabase.child(KEYNAME_USER).child(uid).child(KEYNAME_RECORD_LIST).updateChildren(userRecord);
                            callbackManager.queryCallback(databaseError == null);
                        }
                    });
                }
            }
        });
    }

    /**
     * Stamps the song with the server time and, when a uid is given, refreshes that user's record
     * time. params must contain songId; uid is optional.
     */
    public void setLastTimePlaySong(Hashtable params) {
        // Sanitized as updateScore does, so the time lands on the same Records node as the scores.
        String songId = utils.removeInvalidSymbol(params.get("songId").toString());
        // lastTimePlayed is a plain value stored next to the per-uid record nodes under
        // Records/songId. getTopHitSonglist orders songs by this key.
        mDatabase.child(KEYNAME_RECORD).child(songId).child(KEYNAME_LAST_TIME_PLAYED).setValue(ServerValue.TIMESTAMP);
        if (params.get("uid")!=null) {
            final DatabaseReference ref = mDatabase.child(KEYNAME_RECORD).child(songId).child(params.get("uid").toString());
            getSnapshot(ref, new Listener() {
                @Override
                public void queryCallback(DataSnapshot dataSnapshot) {
                    // The existence check stops a bare updatedAt node from being created for a
                    // user with no record; getTopHitSonglist would otherwise count it as a recent
                    // play.
                    if (dataSnapshot.exists()){
                        ref.child(KEYNAME_UPDATED_AT).setValue(ServerValue.TIMESTAMP);
                    }
                }
            });
        }
    }

    /**
     * Answers with a map {"user": every child of Users/uid, "records": the list from getRecord},
     * or with null when the user node does not exist.
     */
    public void getUserInfoById(final String uid, final FirebaseCallbackManager callbackManager) {
        final DatabaseReference ref = mDatabase.child(KEYNAME_USER).child(uid);
        getSnapshot(ref, new Listener() {
            @Override
            public void queryCallback(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    final HashMap<String, Object> userData = new HashMap<>();
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        userData.put(child.getKey(), child.getValue());
                    }
                    // The records lookup only starts after the user node is confirmed, so a
                    // missing user costs one read.
                    getRecord(uid, new FirebaseCallbackManager() {
                        @Override
                        public void queryCallback(Object object) {
                            HashMap<String, Object> result = new HashMap<>();
                            result.put("user", userData);
                            result.put("records", object);
                            callbackManager.queryCallback(result);
                        }
                    });

                } else {
                    // The cast picks the Object overload of queryCallback.
                    callbackManager.queryCallback((Object) null);
                }
            }
        });
    }

    /**
     * Collects the user's records by walking the song ids in Users/uid/recordList and reading
     * Records/songId/uid for each one, all reads in parallel. It answers once with a list of
     * Records.toMap maps, or an empty list when there are none.
     */
    public void getRecord(final String uid, final FirebaseCallbackManager callbackManager) {
        Log.d(TAG, "getRecord: " + uid);
        DatabaseReference ref = mDatabase.child(KEYNAME_USER).child(uid).child(KEYNAME_RECORD_LIST);
        getSnapshot(ref, new Listener() {
            @Override
            public void queryCallback(DataSnapshot snapshot) {
                final List<HashMap<String, Object>> result = new ArrayList<>();
                // No recordList node: answer right away with the empty list.
                if (!snapshot.exists()) {
                    callbackManager.queryCallback(result);
                } else {
                    // The number of songs listed is the number of replies to wait for before
                    // answering.
                    final long numberRecord = snapshot.getChildrenCount();
                    final CountData countData = new CountData();
                    countData.resetCount();
                    // A recordList stored as a plain value has zero children; without this branch
                    // the loop would issue no reads and the callback would never fire.
                    if (numberRecord == 0) {
                        callbackManager.queryCallback(result);
                    } else {
                        for (DataSnapshot recordList : snapshot.getChildren()) {
                            final String songId = recordList.getKey();

                            // Replies arrive in any order, so the result list follows reply order,
                            // not recordList order.
                            getSnapshot(mDatabase.child(KEYNAME_RECORD).child(songId).child(uid), new Listener() {
                                @Override
                                public void queryCallback(DataSnapshot dataSnapshot) {
                                    // A listed song with no record node is skipped but still
                                    // counted, so the final callback is not held back by it.
                                    if (dataSnapshot.exists()) {
                                        Records record = dataSnapshot.getValue(Records.class);
                                        HashMap<String, Object> recordMap = record.toMap();
                                        result.add(recordMap);
                                    }
                                    countData.addCount();
                                    // The callback fires when the count of replies reaches
                                    // numberRecord. For example, three listed songs answer after
                                    // the third reply, however many records actually existed.
                                    if (countData.getCount() >= numberRecord) {
                                        callbackManager.queryCallback(result);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Adds amount to the user's exp and reports the new total. The total is read and written in
     * separate steps, and the callback does not wait for the write to finish.
     */
    public void updateExp(Hashtable params, FirebaseCallbackManager callbackManager) {
        final String uid = (String) params.get("uid");
        Double amountInDouble = (Double) params.get("amount");
        // longValue truncates: 30.9 adds 30.
        final long amount = amountInDouble.longValue();

        final DatabaseReference ref = mDatabase.child(KEYNAME_USER).child(uid);
        getSnapshot(ref, new Listener() {
            @Override
            public void queryCallback(DataSnapshot dataSnapshot) {
                long targetExp = amount;
                if (dataSnapshot.hasChild(KEYNAME_EXP)) {
                    // A stored whole number arrives as a Long. For example, with exp 120 and
                    // amount 30 the new value is 150, and with no exp key it is just 30.
                    targetExp = targetExp + (long) dataSnapshot.child(KEYNAME_EXP).getValue();
                }
                ref.child(KEYNAME_EXP).setValue(targetExp);
                callbackManager.queryCallback(targetExp);
            }
        });
    }

    /**
     * Merges a shared song's fields into ShareSong/songId with server timestamps, reports success,
     * and then, only on success, adds countryCode and bumps the revision. map must contain songId.
     */
    public void putShareSongInfoToDatabase(final HashMap<String, Object> map, final FirebaseCallbackManager callbackManager) {
        // These puts change the caller's map, so after the call it also holds updatedAt and time.
        map.put(KEYNAME_UPDATED_AT, ServerValue.TIMESTAMP);
        map.put("time", ServerValue.TIMESTAMP);
        final DatabaseReference ref = mDatabase.child(KEYNAME_SHARE_SONG).child(map.get("songId").toString());
        ref.updateChildren(map, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // The callback comes before the countryCode and revision writes, which run on
                // their own and report nothing.
                callbackManager.queryCallback(databaseError==null);
                if (databaseError==null) {
                    // The country code is written only when getCountryCode returns a non-null
                    // string.
                    FirebaseUtils.getInstance().getCountryCode(new FirebaseCallbackManager() {
                        @Override
                        public void stringCallback(String countryCode) {
                            if (countryCode!=null) {
                                mDatabase.child(KEYNAME_SHARE_SONG).child(map.get("songId").toString()).child("countryCode").setValue(countryCode);
                            }
                        }
                    });

                    // revision is read after the merge and then raised by one. For example, a
                    // stored 3 becomes 4.
                    getSnapshot(ref, new Listener() {
                        @Override
                        public void queryCallback(DataSnapshot dataSnapshot) {
                            String revisionKey = "revision";
                            if (dataSnapshot.hasChild(revisionKey)) {
                                ref.child(revisionKey).setValue((long)dataSnapshot.child(revisionKey).getValue()+1);
                            } else {
                                // With no revision yet, the first value stored is 2.
                                ref.child(revisionKey).setValue(2);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads Songs/sanitised songId/instrument and answers through stringCallback with the value's
     * string form, or null when that path holds nothing.
     */
    public void getPathForSongFile(String songId, String instrument, final FirebaseCallbackManager callbackManager) { // return callback String
        DatabaseReference ref = mDatabase.child(KEYNAME_SONGS).child(utils.removeInvalidSymbol(songId)).child(instrument);
        getSnapshot(ref, new Listener() {
            @Override
            public void queryCallback(DataSnapshot dataSnapshot) {
                Log.d(TAG, "onDataChange: getPathForSongFile: " + dataSnapshot.getValue());
                String path = null;
                if (dataSnapshot.exists()) {
                    path = dataSnapshot.getValue().toString();
                }
                callbackManager.stringCallback(path);
            }
        });
    }

    /**
     * Passes the whole Songs snapshot through unchanged.
     */
    public void getAllSongPath(final FirebaseCallbackManager callbackManager) {
        DatabaseReference ref = mDatabase.child(KEYNAME_SONGS);
        getSnapshot(ref, new Listener() {
            @Override
            public void queryCallback(DataSnapshot dataSnapshot) {
                callbackManager.queryCallback(dataSnapshot);
            }
        });
    }

    /**
     * Lists version entries whose versionCode is at or above currentVersion, in ascending
     * versionCode order, as maps holding the code and changelog as strings.
     */
    public void getNewVersion(Long currentVersion, final FirebaseCallbackManager callbackManager) {

        // startAt is inclusive, so with currentVersion 12 the entry with code 12 is listed too,
        // followed by 13 and up.
        final Query query = mDatabase.child(KEYNAME_VERSION)
                .orderByChild(KEYNAME_VERSION_CODE)
                .startAt(currentVersion);

        final List<HashMap<String, String>> result = new ArrayList<>();

        getSnapshot(query, new Listener() {
            @Override
            public void queryCallback(DataSnapshot dataSnapshot) {

                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    // Every matched entry must hold a versionCode and a changeLogs value, because
                    // toString is called on both.
                    Long versionCode = Long.parseLong(child.child(KEYNAME_VERSION_CODE).getValue().toString());

                    Log.d(TAG, "onDataChange: " + versionCode + " " + String.valueOf(currentVersion));
                    HashMap<String, String> newVersion = new HashMap<>();
                    newVersion.put(KEYNAME_VERSION_CODE, versionCode.toString());
                    newVersion.put(KEYNAME_CHANGELOG, child.child(KEYNAME_CHANGELOG).getValue().toString());
                    result.add(newVersion);
                }

                callbackManager.queryCallback(result);
            }
        });

    }

    /**
     * Hands back the raw value at DownloadLink/Soundfont; it may be a string, a map or null.
     */
    public void getLinkSoundfont(final FirebaseCallbackManager callbackManager) {
        DatabaseReference ref = mDatabase.child("DownloadLink").child("Soundfont");
        getSnapshot(ref, new Listener() {
            @Override
            public void queryCallback(DataSnapshot dataSnapshot) {
                callbackManager.queryCallback(dataSnapshot.getValue());
            }
        });
    }

    /**
     * Hands back the snapshot of the given top-level node, whether or not it exists.
     */
    public void getChallengeSong(String key, final FirebaseCallbackManager callbackManager) {
        // key = "LastChallengeSong" or "ChallengeSong"
        final DatabaseReference ref = mDatabase.child(key);
        getSnapshot(ref, new Listener() {
            @Override
            public void queryCallback(DataSnapshot dataSnapshot) {
                callbackManager.queryCallback(dataSnapshot);
            }
        });

    }

    /**
     * Merges timeRewarded and songRewarded into Users/uid; songRewarded takes the songId param.
     * params must contain uid.
     */
    public void setTimeClaimReward(Hashtable params) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("timeRewarded", params.get("timeRewarded"));
        data.put("songRewarded", params.get("songId"));
        DatabaseReference ref = mDatabase.child(KEYNAME_USER).child(params.get("uid").toString());
        ref.updateChildren(data);
    }

    /**
     * Records a daily challenge score. The score counts only when the song matches the current
     * ChallengeSong, and it is written to DailyChallengeResult/startTime/uid only when it beats
     * the user's stored score. The method reports nothing back, and it does nothing when no
     * challenge exists.
     */
    public void updateScoreToDailyChallenge(final Hashtable params) {
        final String uid = params.get("uid").toString();

        getChallengeSong(KEYNAME_CHALLENGE_SONG, new FirebaseCallbackManager() {
            @Override
            public void queryCallback(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    // The challenge's updatedAt serves as its start time and names the result
                    // bucket, so each challenge keeps its own leaderboard.
                    final Long startTime = ((Long) snapshot.child(KEYNAME_UPDATED_AT).getValue()).longValue();

                    final String songId = snapshot .child(KEYNAME_SONGID).getValue().toString();
                    String songIdOfUser = params.get(KEYNAME_SONGID).toString();
                    // params.songId must match the challenge song exactly; otherwise the score is
                    // only logged.
                    if (songIdOfUser.equals(songId)) {
                        final Query query = mDatabase.child(KEYNAME_CHALLENGE_RESULT).child(startTime.toString()).child(uid);
                        getSnapshot(query, new Listener() {
                            @Override
                            public void queryCallback(DataSnapshot dataSnapshot) {
                                Log.d(TAG, "onDataChange: " + dataSnapshot.hasChild(KEYNAME_SCORE_VIOLIN));

                                if (dataSnapshot.hasChild(KEYNAME_SCORE_VIOLIN)) {
                                    // getLongFromParams converts the incoming score to a Long for
                                    // the comparison.
                                    Long scoreInput = utils.getLongFromParams(params.get("score"));

                                    Object object = dataSnapshot.child(KEYNAME_SCORE_VIOLIN).getValue();
                                    Log.d(TAG, "onDataChange: " + object);
                                    if (object != null) {
                                        // The stored score has to be beaten strictly: stored 850
                                        // with input 850 returns, while 851 is written.
                                        if (scoreInput <= (Long) object) {
                                            Log.d(TAG, "score is not record");
                                            return;
                                        }
                                    }
                                }
                                Log.d(TAG, "set new record");

                                HashMap<String, Object> map = new HashMap<>();
                                map.put(KEYNAME_SONGID, songId);
                                // Stores the score exactly as passed in params, not the Long used
                                // in the comparison.
                                map.put(KEYNAME_SCORE_VIOLIN, params.get("score"));
                                map.put(KEYNAME_UPDATED_AT, ServerValue.TIMESTAMP);
                                // setValue replaces the user's whole entry with these three keys.
                                mDatabase.child(KEYNAME_CHALLENGE_RESULT).child(startTime.toString()).child(uid).setValue(map);
                            }
                        });

                    } else {
                        Log.d(TAG, "this song is not challenge song " + songId + " " + params.get(KEYNAME_SONGID));
                    }

                }
            }
        });
    }

    /**
     * Builds the challenge screen data: {"remain", "currentRecords": {records, songId, startTime,
     * myChallengeRecord when uid given}, "lastRecords" when a LastChallengeSong exists}. It
     * answers null when there is no current challenge. uid in params is optional.
     */
    public void getNowChallengeRecords(final Hashtable params, final FirebaseCallbackManager callbackManager) {
        String uid = null;
        if (params.get("uid") != null) {
            uid = params.get("uid").toString();
        }
        final String finalUid = uid;
        getChallengeSong(KEYNAME_CHALLENGE_SONG, new FirebaseCallbackManager() {
            @Override
            public void queryCallback(final DataSnapshot nowSnapshot) {
                if (!nowSnapshot.exists()) {
                    callbackManager.queryCallback(null);

                } else {
                    // ChallengeSong must hold updatedAt; its string form is the key of the result
                    // bucket.
                    final String nowStartTime = nowSnapshot.child(KEYNAME_UPDATED_AT).getValue().toString();

                    getChallengeSong(KEYNAME_LAST_SONG, new FirebaseCallbackManager() {
                        @Override
                        public void queryCallback(final DataSnapshot prevSnapshot) {
                            if (!prevSnapshot.exists()) {
                                // With no previous challenge there are no lastRecords, so only the
                                // current leaderboard is fetched.
                                queryChallengeResult(nowStartTime, new FirebaseCallbackManager() {
                                    @Override
                                    public void queryCallback(Object currentList) {
                                        final HashMap<String, Object> result = putNowRecordsToMap(nowSnapshot, currentList);
                                        if (finalUid!=null) {
                                            getMyChallengeRecord(finalUid, nowStartTime, new FirebaseCallbackManager() {
                                                @Override
                                                public void queryCallback(Object object) {
                                                    ((HashMap)result.get("currentRecords")).put("myChallengeRecord", object);
                                                    callbackManager.queryCallback(result);
                                                }
                                            });
                                        } else {
                                            callbackManager.queryCallback(result);
                                        }
                                    }
                                });

                            }
                            else {
                                // Both the current and the previous challenge exist, so the
                                // combined builder takes over.
                                getChallengeRecord(nowSnapshot, prevSnapshot, finalUid, callbackManager);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches the current and previous leaderboards one after the other, adds lastRecords next to
     * currentRecords, and adds the user's own current score when a uid is given.
     */
    void getChallengeRecord(final DataSnapshot nowSnapshot, final DataSnapshot prevSnapshot, final String uid, final FirebaseCallbackManager callbackManager) {
        final String nowStartTime = nowSnapshot.child(KEYNAME_UPDATED_AT).getValue().toString();
        final String prevStartTime = prevSnapshot.child(KEYNAME_UPDATED_AT).getValue().toString();
        queryChallengeResult(nowStartTime, new FirebaseCallbackManager() {
            @Override
            public void queryCallback(Object currentList) {
                queryChallengeResult(prevStartTime, new FirebaseCallbackManager() {
                    @Override
                    public void queryCallback(final Object lastList) {
                        // currentRecords.startTime holds the raw stored value, while
                        // lastRecords.startTime below is the string form.
                        final HashMap<String, Object> result = putNowRecordsToMap(nowSnapshot, currentList);
                        HashMap<String, Object> lastRecordMap = new HashMap<>();
                        lastRecordMap.put("records", lastList);
                        lastRecordMap.put("songId", prevSnapshot.child(KEYNAME_SONGID).getValue());
                        lastRecordMap.put("startTime", prevStartTime);
                        result.put("lastRecords", lastRecordMap);


                        if (uid!=null) {
                            getMyChallengeRecord(uid, nowStartTime, new FirebaseCallbackManager() {
                                @Override
                                public void queryCallback(Object object) {
                                    ((HashMap)result.get("currentRecords")).put("myChallengeRecord", object);
                                    callbackManager.queryCallback(result);
                                }
                            });
                        }
                        else {
                            callbackManager.queryCallback(result);
                        }
                    }
                });

            }
        });
    }

    /**
     * Answers with the user's scoreViolin in the bucket DailyChallengeResult/nowStartTime, or null
     * when there is none.
     */
    public void getMyChallengeRecord(String uid, String nowStartTime, final FirebaseCallbackManager callbackManager) {
        getSnapshot(mDatabase.child(KEYNAME_CHALLENGE_RESULT).child(nowStartTime).child(uid), new Listener() {
            @Override
            public void queryCallback(DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild("scoreViolin")) {
                    callbackManager.queryCallback( dataSnapshot.child("scoreViolin").getValue());
                }
                else {
                    callbackManager.queryCallback((Object) null);
                }
            }
        });
    }

    /**
     * Builds a leaderboard for one challenge bucket: up to 100 entries, each {scoreViolin, user
     * map}, with every user loaded from Users in a separate parallel read.
     */
    public void queryChallengeResult(String startTime, final FirebaseCallbackManager callbackManager) {
        final List<HashMap<String, Object>> result = new ArrayList<>();

        // limitToLast(100) after ordering by scoreViolin keeps the 100 highest scores. Entries
        // without a score sort first, so they appear only when fewer than 100 entries exist.
        final Query query = mDatabase.child(KEYNAME_CHALLENGE_RESULT)
                .child(startTime)
                .orderByChild(KEYNAME_SCORE_VIOLIN)
                .limitToLast(100);

        getSnapshot(query, new Listener() {
            @Override
            public void queryCallback(DataSnapshot dataSnapshot) {
                // An empty bucket answers at once with the empty list. The loop below then has no
                // children, so it issues no reads and no second callback.
                if (!dataSnapshot.exists()) callbackManager.queryCallback(result);
                final CountData countData = new CountData();
                countData.resetCount();
                final long recordCount = dataSnapshot.getChildrenCount();

                for (final DataSnapshot child : dataSnapshot.getChildren()) {
                    final String uid = child.getKey();
                    final DatabaseReference userRef = mDatabase.child(KEYNAME_USER).child(uid);
                    // Users load in parallel, so the result list follows reply order rather than
                    // score order; callers must sort if they need ranking.
                    getSnapshot(userRef, new Listener() {
                        @Override
                        public void queryCallback(DataSnapshot userSnapshot) {
                            // A result whose user node is missing is left out but still counted.
                            if (userSnapshot.exists()) {
                                User user = userSnapshot.getValue(User.class);
                                HashMap<String, Object> recordMap = new HashMap<>();

                                recordMap.put(KEYNAME_SCORE_VIOLIN, child.child(KEYNAME_SCORE_VIOLIN).getValue());
                                recordMap.put("user", user.toMap());
                                result.add(recordMap);
                            }
                            countData.addCount();
                            // With 100 results the callback fires on the 100th user reply.
                            if (countData.getCount()==recordCount) {
                                callbackManager.queryCallback(result);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Shapes the current challenge part of the reply: remain at the top level, and records, songId
     * and startTime under currentRecords.
     */
    HashMap<String, Object> putNowRecordsToMap(DataSnapshot nowSnapshot, Object currentList) {
        HashMap<String, Object> result = new HashMap<>();
        // remain comes from getDayRemainInSecond, computed when the map is built.
        result.put("remain", utils.getDayRemainInSecond());

        HashMap<String, Object> nowRecordMap = new HashMap<>();
        nowRecordMap.put("records", currentList);
        nowRecordMap.put("songId", nowSnapshot.child(KEYNAME_SONGID).getValue());
        nowRecordMap.put("startTime", nowSnapshot.child(KEYNAME_UPDATED_AT).getValue());
        result.put("currentRecords", nowRecordMap);
        return result;
    }

    /**
     * Resolves a provider id, as stored by updateIdReference, to the Firebase uid string, or null
     * when it is not registered.
     */
    public void getIdReference(String id, final FirebaseCallbackManager callbackManager) { // return callback String (firebaseId)
        DatabaseReference ref = mDatabase.child(KEYNAME_ID_REF).child(id);
        getSnapshot(ref, new Listener() {
            @Override
            public void queryCallback(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    callbackManager.stringCallback(dataSnapshot.getValue().toString());
                } else {
                    callbackManager.stringCallback(null);
                }
            }
        });
    }

    /**
     * Loads the 10 shared songs with the highest orderBy values, delivered by Firebase in
     * ascending order. It answers null when there are none or when the read is cancelled.
     */
    public static void getShareSong(String orderBy, final FirebaseCallbackManager callbackManager){
        mDatabase.child("ShareSong")
                .orderByChild(orderBy)
                .limitToLast(10).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    callbackManager.queryCallback(dataSnapshot);
                }
                else{
                    callbackManager.queryCallback(null);
                }

            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                callbackManager.queryCallback(null);
            }
        });
    }
    /**
     * Fetches the page of 10 that ends at a cursor, for paging backwards through ShareSong sorted
     * by orderBy. endAtValue and endAtKey normally come from the last-seen item.
     */
    public static void getShareSong(String orderBy, Long endAtValue, String endAtKey, final FirebaseCallbackManager callbackManager){
        if(endAtValue!=null) {
            DatabaseReference databaseReference = mDatabase.child("ShareSong");
            // keepSynced keeps the whole ShareSong node synced locally for the rest of the
            // process, not just this page.
            databaseReference.keepSynced(true);
            // endAt(value, key) is inclusive: entries with a smaller value, or the same value and
            // a key up to endAtKey, qualify, so the cursor item itself comes back in the page.
            databaseReference
                    .orderByChild(orderBy)
                    .endAt(endAtValue, endAtKey).limitToLast(10).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot.exists()){
                        callbackManager.queryCallback(dataSnapshot);
                    }
                    else{
                        callbackManager.queryCallback(null);
                    }

                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    callbackManager.queryCallback(null);
                }
            });
        }
        else{
            // A null value sorts before all others, so this branch only reaches entries whose
            // orderBy child is missing and whose key is up to endAtKey.
            mDatabase.child("ShareSong")
                .orderByChild(orderBy)
                .endAt(null, endAtKey).limitToLast(10).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot.exists()){
                        callbackManager.queryCallback(dataSnapshot);
                    }
                    else{
                        callbackManager.queryCallback(null);
                    }

                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    callbackManager.queryCallback(null);
                }
            });
        }


    }
    /**
     * Returns every shared song whose orderBy child equals value exactly, or null when none match.
     */
    public static void getShareSongWithCompare(String orderBy, String value, final FirebaseCallbackManager callbackManager){
        mDatabase.child("ShareSong")
                .orderByChild(orderBy)
                .equalTo(value).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    callbackManager.queryCallback(dataSnapshot);
                }
                else{
                    callbackManager.queryCallback(null);
                }

            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                callbackManager.queryCallback(null);
            }
        });
    }

    /**
     * Loads shared songs whose status string sorts between "pending" and "reject", both included.
     * A status such as "queued" would also match, since the range is lexicographic.
     */
    public static void getShareSongAdmin(final FirebaseCallbackManager callbackManager){
        mDatabase.child("ShareSong")
                .orderByChild("status")
                .startAt("pending")
                .endAt("reject").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    callbackManager.queryCallback(dataSnapshot);
                }
                else{
                    callbackManager.queryCallback(null);
                }

            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                callbackManager.queryCallback(null);
            }
        });
    }

    /**
     * Loads the whole Users node, or null when it is empty or the read is cancelled.
     */
    public static void getAllUser( final FirebaseCallbackManager callbackManager){
        mDatabase.child("Users")
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    callbackManager.queryCallback(dataSnapshot);
                }
                else{
                    callbackManager.queryCallback(null);
                }

            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                callbackManager.queryCallback(null);
            }
        });
    }

    /**
     * Toggles uid's like on a shared song by reading the node and then writing likeCount and
     * userLike/uid. It does nothing when the song does not exist, and reports nothing.
     */
    public static void likeShareSong(final String songId, final String uid){
        mDatabase.child("ShareSong")
                .child(songId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if(dataSnapshot.exists()){
                            // Unlike path: likeCount is read without a hasChild check, so it must
                            // exist whenever userLike holds the uid. The count drops by one and
                            // the uid entry is removed.
                            if (dataSnapshot.hasChild("userLike") && dataSnapshot.child("userLike").hasChild(uid)){
                                long likeCount=(long)dataSnapshot.child("likeCount").getValue();
                                DatabaseReference ref = mDatabase.child("ShareSong").child(songId);
                                ref.child("likeCount")
                                        .setValue(likeCount-1);
                                ref.child("userLike").child(uid).removeValue();
                                return;
                            }
                            // Like path: a missing likeCount counts as 0, so the first like stores
                            // 1, and the uid is added under userLike.
                            long likeCount=0;
                            if(dataSnapshot.hasChild("likeCount")){
                                likeCount=(long)dataSnapshot.child("likeCount").getValue();
                            }
                            DatabaseReference ref = mDatabase.child("ShareSong").child(songId);
                            ref.child("likeCount")
                                    .setValue(likeCount+1);
                            HashMap <String, Object>map = new HashMap<>();
                            map.put(uid,true);
                            ref.child("userLike").updateChildren(map);
                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

    }
    /**
     * Increments ShareSong/songId/playCount from its read value, starting from 0 when absent. It
     * does nothing if the song node does not exist.
     */
    public static void addPlayCount(final String songId){
        mDatabase.child("ShareSong")
                .child(songId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if(dataSnapshot.exists()){
                            long playCount=0;
                            if(dataSnapshot.hasChild("playCount")){
                                playCount=(long)dataSnapshot.child("playCount").getValue();
                            }
                            mDatabase.child("ShareSong").child(songId).child("playCount")
                                    .setValue(playCount+1);
                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

    }
    /**
     * Streams ShareSong additions and changes to the callback as {"dataSnapshot", "action": "add"
     * or "change"}. Removals and moves are ignored.
     */
    public static void shareSongAddlistener(final FirebaseCallbackManager callbackManager){


        // The listener stays attached after the first events. Firebase first reports each existing
        // child as added, then reports later changes. Each call attaches one more listener, so
        // every event is delivered once per call made.
        mDatabase.child("ShareSong").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if(dataSnapshot.exists()){
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("dataSnapshot",dataSnapshot);
                    map.put("action","add");
                    callbackManager.queryCallback(map);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if(dataSnapshot.exists()){
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("dataSnapshot",dataSnapshot);
                    map.put("action","change");
                    callbackManager.queryCallback(map);
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

        });

    }
    /**
     * Looks for entries whose title equals the given title under ShareSong, not RequestSong. It
     * answers with the matching snapshot, or null when there is none or the read is cancelled.
     */
    public static void checkARequestSongExists(String title, final FirebaseCallbackManager callbackManager){
        mDatabase.child("ShareSong")
                .orderByChild("title")
                .equalTo(title)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if(dataSnapshot.exists()){
                            callbackManager.queryCallback(dataSnapshot);
                        }
                        else{
                            callbackManager.queryCallback((Object) null);
                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        callbackManager.queryCallback((Object) null);

                    }
                });

    }

    /**
     * Streams RequestSong entries as string maps under the key "add", "change" or "delete". It
     * starts with one "add" for every existing request and keeps listening afterwards.
     */
    public static void requestSongChange( final FirebaseCallbackManager callbackManager){

        // Children are reported in ascending count order for the initial add events.
        mDatabase.child("RequestSong")
                .orderByChild("count")

                .addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                        if(dataSnapshot.exists()){
                            HashMap<String, Object> map = new HashMap<>();
                            HashMap<String, String> asong = new HashMap<>();
                            asong.put("requestSongId", dataSnapshot.getKey());
                            if(dataSnapshot.hasChild("title")) {
                                // title and artist are cast to String, so they must be stored as
                                // strings; when absent they default to "".
                                asong.put("title", (String) dataSnapshot.child("title").getValue());
                            }
                            else{
                                asong.put("title", "");
                            }
                            if(dataSnapshot.hasChild("artist")){
                                asong.put("artist", (String) dataSnapshot.child("artist").getValue());
                            }
                            else{
                                asong.put("artist", "");
                            }
                            if(dataSnapshot.hasChild("count")) {
                                // count is stringified as stored, so a stored 5 becomes "5"; a
                                // missing count becomes "0".
                                asong.put("count", String.valueOf(dataSnapshot.child("count").getValue()));
                            }else{
                                asong.put("count", "0");
                            }
                            // isRequest is worked out against SharePortalData.uid as it stands
                            // when each event arrives, and is "false" when no uid is set.
                            if(SharePortalData.uid!=null && dataSnapshot.child("userRequest").hasChild(SharePortalData.uid) ){
                                asong.put("isRequest", "true");
                            }else{
                                asong.put("isRequest", "false");
                            }
                            map.put("add",asong);
                            callbackManager.queryCallback(map);
                        }
                        else{
                            callbackManager.queryCallback(null);
                        }
                    }

                    @Override
                    public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                        if (dataSnapshot.exists()) {
                            HashMap<String, Object> map = new HashMap<>();
                            HashMap<String, String> asong = new HashMap<>();
                            asong.put("requestSongId", dataSnapshot.getKey());
                            if (dataSnapshot.hasChild("title")) {
                                asong.put("title", (String) dataSnapshot.child("title").getValue());
                            } else {
                                asong.put("title", "");
                            }
                            if (dataSnapshot.hasChild("artist")) {
                                asong.put("artist", (String) dataSnapshot.child("artist").getValue());
                            } else {
                                asong.put("artist", "");
                            }
                            if (dataSnapshot.hasChild("count")) {
                                asong.put("count", String.valueOf(dataSnapshot.child("count").getValue()));
                            } else {
                                asong.put("count", "0");
                            }
                            if (SharePortalData.uid != null && dataSnapshot.child("userRequest").hasChild(SharePortalData.uid)) {
                                asong.put("isRequest", "true");
                            } else {
                                asong.put("isRequest", "false");
                            }
                            map.put("change", asong);
                            callbackManager.queryCallback(map);
                            Log.d(TAG, "REQUEST CHANGE:");
                        } else {
                            callbackManager.queryCallback(null);
                        }
                    }

                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {
                        // A removal carries only the request id, since the other fields no longer
                        // matter to the receiver.
                        if(dataSnapshot.exists()){
                            HashMap<String, Object> map = new HashMap<>();
                            HashMap<String, String> asong = new HashMap<>();
                            asong.put("requestSongId", dataSnapshot.getKey());
                            map.put("delete",asong);
                            callbackManager.queryCallback(map);
                        }
                        else{
                            callbackManager.queryCallback(null);
                        }

                    }

                    @Override
                    public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // On cancellation the callback gets null, so receivers must accept null as
                        // well as the maps above.
                        callbackManager.queryCallback(null);
                    }

                });


    }
    /**
     * Adds one request vote from uid. Nothing is written when the request is missing or when uid
     * already appears in userRequest, so each user counts once.
     */
    public static void requestASong(final String requestSongId, final String uid){
        mDatabase.child("RequestSong")
                .child(requestSongId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if(dataSnapshot.exists() && !dataSnapshot.child("userRequest").hasChild(uid)){
                            long count=0;
                            if(dataSnapshot.hasChild("count")){
                                // A missing count is taken as 0, so the first vote stores 1.
                                count=(long)dataSnapshot.child("count").getValue();
                            }

                            DatabaseReference ref = mDatabase.child("RequestSong").child(requestSongId);
                            ref.child("count")
                                    .setValue(count+1);
                            HashMap<String, Object> map = new HashMap<>();
                            map.put(uid,true);
                            ref.child("userRequest").updateChildren(map);
                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }
    /**
     * Creates a RequestSong entry with count 1 and the sender already listed in userRequest, so a
     * later requestASong from the same user adds nothing. The write only runs after a read of the
     * whole RequestSong node completes, and that snapshot is not used.
     */
    public static void sendNewReqestSong(final String title, final String artist, final String uid){
        mDatabase.child("RequestSong")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Date curDate = new Date();
                        // The millisecond time goes into the key, so the same user asking for the
                        // same title twice gets two entries. For example, title "A/B", artist "C",
                        // uid "u1" and millis 1000 give "A/BCu11000", which becomes "A_BCu11000".
                        long curMillis = curDate.getTime();
                        // A key may not hold '.', '#', '$', '[' or ']', and a '/' would split it into a path.
                        String requestSongId = FirebaseUtils.getInstance().removeInvalidSymbol(title+artist+uid+curMillis).replace("/", "_");

                        DatabaseReference ref = mDatabase.child("RequestSong");

                        HashMap<String, Object> map = new HashMap<>();
                        map.put("artist",artist);
                        map.put("title",title);
                        // Starts at 1 because the sender's own request is recorded in the same
                        // write.
                        map.put("count",1);
                        HashMap<String,Object> userRequest = new HashMap<>();
                        userRequest.put(uid,true);
                        map.put("userRequest",userRequest);
                        ref.child(requestSongId).updateChildren(map);
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

    }

    /**
     * Answers with a profile map {isAdmin, displayName, photoURL, countryCode} for Users/uid, or
     * null when the user is missing or the read is cancelled.
     */
    public static void getUserInfo(String uid, final FirebaseCallbackManager callbackManager){
        mDatabase.child("Users")
                .child(uid)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            HashMap<String, Object> map = new HashMap<>();
                            if (dataSnapshot.hasChild("isAdmin")) {
                                // isAdmin must be stored as a boolean for this cast; when absent
                                // it defaults to false.
                                map.put("isAdmin", (boolean) dataSnapshot.child("isAdmin").getValue());
                            } else {
                                map.put("isAdmin", false);
                            }
                            if (dataSnapshot.hasChild("displayName")) {
                                map.put("displayName", dataSnapshot.child("displayName").getValue());
                            } else {
                                map.put("displayName", "");
                            }
                            String photoURL = "";
                            if (dataSnapshot.hasChild("facebookId")) {
                                String facebookId = dataSnapshot.child("facebookId").getValue().toString();
                                // Builds a picture address from the stored facebookId as a
                                // fallback.
                                photoURL = "https://graph.facebook.com/" + facebookId + "/picture?type=large";
                            }
                            if (dataSnapshot.hasChild("photoURL")) {
                                // A stored photoURL wins over the fallback; when neither exists
                                // the value is "".
                                photoURL = dataSnapshot.child("photoURL").getValue().toString();
                            }
                            map.put("photoURL", photoURL);
                            // countryCode is copied as stored and may be null.
                            map.put("countryCode", dataSnapshot.child("countryCode").getValue());
                            callbackManager.queryCallback(map);

                        } else {
                            callbackManager.queryCallback(null);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        callbackManager.queryCallback(null);

                    }
                });
    }
    /**
     * Sets ShareSong/songId/countryCode once a read of the song completes. The read result is not
     * checked, so the write creates the path even when the song is absent.
     */
    public static void changeSharesongCountryCode( final String songId, final String countryCode){
        mDatabase.child("ShareSong")
                .child(songId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        DatabaseReference ref = mDatabase.child("ShareSong").child(songId);
                        ref.child("countryCode")
                                .setValue(countryCode);

                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

    }
    /**
     * Sets ShareSong/songId/status after a read whose result is not checked; getShareSongAdmin
     * filters on this value.
     */
    public static void changeSharesongStatus( final String songId, final String status){
        mDatabase.child("ShareSong")
                .child(songId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        DatabaseReference ref = mDatabase.child("ShareSong").child(songId);
                        ref.child("status")                .setValue(status);

                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

    }



    /**
     * Passes the raw Users/uid snapshot through, existing or not.
     */
    public void queryUserInfo(String uid, final FirebaseCallbackManager callbackManager) {
        DatabaseReference ref = mDatabase.child(KEYNAME_USER).child(uid);
        getSnapshot(ref, new Listener() {
            @Override
            public void queryCallback(DataSnapshot dataSnapshot) {
                callbackManager.queryCallback(dataSnapshot);
            }
        });
    }
    /**
     * Answers with {"songId", "commentSnapshot"} when the song has comments, or null otherwise or
     * on cancellation.
     */
    public static void getCommentShareSong(final String songId, final FirebaseCallbackManager callbackManager){
        mDatabase.child("ShareSong")
                .child(songId)
                .child("comment")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot commentSnapshot) {
                        if(commentSnapshot.exists()){
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("songId",songId);
                            map.put("commentSnapshot",commentSnapshot);
                            callbackManager.queryCallback(map);
                        }
                        else{
                            callbackManager.queryCallback((Object) null);
                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        callbackManager.queryCallback((Object) null);

                    }
                });
    }
    /**
     * Merges userMap into the signed-in user's node, using utils.getUid() rather than any uid
     * inside the map.
     */
    public void updateUserInfoToDatabase( HashMap<String, Object> userMap) {
        String uid = utils.getUid();
        mDatabase.child(KEYNAME_USER).child(uid).updateChildren(userMap);
    }
    /**
     * Maps a provider id to the current Firebase uid; getIdReference reads it back.
     */
    public void updateIdReference(String id) {
        mDatabase.child(KEYNAME_ID_REF).child(id).setValue(utils.getUid());
    }

    // share song
    public static void sendNewComment( final String songId, final String uid, final String comment){
        // Adds a comment under ShareSong/songId/comment and copies its text to lastComment. The
        // write only runs after a read of RequestSong completes, and that snapshot is not used.
        mDatabase.child("RequestSong")

                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        long curMillis = SharePortalData.timeOfTimeZone0();
                        // The comment key is uid followed by the time, so uid "u1" at 1700 gives
                        // "u11700". Two comments from one user in the same millisecond share a
                        // key, and the second replaces the first.
                        String commentID = uid+curMillis;
                        DatabaseReference ref = mDatabase.child(KEYNAME_SHARE_SONG).child(songId);

                        HashMap<String, Object> map = new HashMap<>();
                        map.put("comment",comment);
                        map.put("uid",uid);
                        map.put("time",curMillis);
                        HashMap<String,Object> newcomment = new HashMap<>();
                        newcomment.put(commentID,map);
                        // updateChildren adds the new comment without touching the existing ones.
                        ref.child("comment").updateChildren(newcomment);
                        ref.child("lastComment").setValue(comment);
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Reports recent plays for the 30 songs with the latest lastTimePlayed values, as a list of
     * {songId, playCount} for songs with at least one recent record. It answers null when Records
     * is empty.
     */
    public void getTopHitSonglist(final FirebaseCallbackManager callbackManager) {
        // counts, per song, the records updated within topHitTimeRange
        getSnapshot(mDatabase.child(KEYNAME_RECORD)
                        .orderByChild(KEYNAME_LAST_TIME_PLAYED)
                        .limitToLast(30),
                new Listener() {
            @Override
            public void queryCallback(DataSnapshot dataSnapshot) {
                // The snapshot holds the 30 songs in ascending lastTimePlayed order, and the
                // result keeps that order.
                if (dataSnapshot.exists()) {
                    List<HashMap<String, Object>> result = new ArrayList<>();
                    for (DataSnapshot song : dataSnapshot.getChildren()) {
                        long count = 0;
                        // A song's children include the lastTimePlayed value itself; it has no
                        // updatedAt child, so only the per-user records are counted.
                        for (DataSnapshot record : song.getChildren()) {
                            if (record.hasChild(KEYNAME_UPDATED_AT)) {
                                long updatedTime = (long) record.child(KEYNAME_UPDATED_AT).getValue();
                                long now = System.currentTimeMillis();
                                // With now at 200,000,000 ms the cutoff is 70,400,000, so a record
                                // updated at 70,400,001 counts and one at exactly 70,400,000 does
                                // not.
                                if (updatedTime > now - topHitTimeRange) {
                                    count++;
                                }
                            }
                        }
                        // Songs played in the last 30 but with no record touched inside the window
                        // are left out, so the list can hold fewer than 30 entries or none.
                        if (count>0) {
                            HashMap<String, Object> data = new HashMap<>();
                            data.put("songId", song.getKey());
                            data.put("playCount", count);
                            result.add(data);
                        }
                    }
                    callbackManager.queryCallback(result);

                } else {
                    callbackManager.queryCallback((Object) null);
                }

            }
        });
    }

    /**
     * Sets Users/uid/mergedFromParse to true with a plain write, reporting nothing back.
     */
    public void setMergedFromParse(String uid) {
        mDatabase.child(KEYNAME_USER).child(uid).child("mergedFromParse").setValue(true);
    }
}
