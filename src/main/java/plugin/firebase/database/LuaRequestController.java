/*
 * Runs writes, partial updates and filtered one-shot reads against the Firebase Realtime Database
 * for Lua callers, and reports results through a FirebaseCallbackManager. Writes and updates
 * report only whether the completion listener saw no error. A read first stores its parameter
 * table in queryParams. It then passes the node reference through the ordering, equalTo, startAt,
 * endAt and limit helpers in that order; each helper reads queryParams and returns either the
 * refined query or the one it was given. The result arrives once, as a snapshot, or as null if the
 * read is cancelled.
 */
package plugin.firebase.database;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Hashtable;

import plugin.firebase.FirebaseCallbackManager;
import plugin.firebase.FirebaseUtils;

public class LuaRequestController {

    private static final String TAG = "Corona";

    private DatabaseReference mDatabase;
    private FirebaseUtils firebaseUtils;
    /**
     * Created eagerly when the class loads, so the default Firebase database must be reachable by
     * then; the constructor stays public, so separate instances can still be made.
     */
    private static LuaRequestController instance = new LuaRequestController();

    /**
     * Parameters of the latest queryDatabase call; the add*Command helpers read it, so it must be
     * set before addQueryCommand runs.
     */
    private Hashtable queryParams;

    public LuaRequestController() {
        mDatabase = FirebaseDatabase.getInstance().getReference();
        firebaseUtils = FirebaseUtils.getInstance();
    }

    public static LuaRequestController getInstance() {
        return instance;
    }

    private static final String compareConstrains[] = {"equalTo", "startAt", "endAt"};

    /**
     * Replaces the data at the child path key with value; the callback gets true when the write
     * completes with no DatabaseError.
     */
    public void setValueToDatabase(String key, Object value, final FirebaseCallbackManager callbackManager) {
        mDatabase.child(key).setValue(value, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                callbackManager.queryCallback((databaseError == null));
            }
        });
    }

    /**
     * Merges the converted table into the children under refKey instead of replacing the node, so
     * keys absent from params keep their current data.
     */
    public void updateValueToDatabase(String refKey, Hashtable params, final FirebaseCallbackManager callbackManager) {
        HashMap<String, Object> map = firebaseUtils.hashtableToMap(params);
        mDatabase.child(refKey).updateChildren(map, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                callbackManager.queryCallback((databaseError == null));
            }
        });
    }

    public void queryDatabase(final Hashtable params, final FirebaseCallbackManager callbackManager) {

        // params must hold a node entry, since toString is called on it without a null check; the
        // other keys are optional and choose the ordering, filters and limit.
        String node = params.get("node").toString();
        Query ref = mDatabase.child(node);

        queryParams = params;
        // A single-value listener fires once and then detaches, so each call yields one callback.
        addQueryCommand(ref).addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        callbackManager.queryCallback(dataSnapshot);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        callbackManager.queryCallback(null);
                    }
                }
        );
    }

    Query addQueryCommand(Query ref) {
        // Ordering is applied first so the range filters compare against it; for example
        // {node=scores, orderByChild=points, startAt={value=10.0}, limitToFirst=5.0} becomes
        // child(scores).orderByChild(points).startAt(10.0, null).limitToFirst(5).
        return addLimitCommand(addEndAtCommand(addStartAtCommand(addEqualToCommand(addOrderCommand(ref)))));
    }

    /**
     * At most one ordering is applied: orderByChild takes precedence over orderByKey, and that
     * over orderByValue; with none set the query keeps its default order.
     */
    Query addOrderCommand(Query ref) {

        if(queryParams.get("orderByChild") != null) {
            Log.d("Corona", "orderByChild: "+ queryParams.get("orderByChild"));
            ref = ref.orderByChild(queryParams.get("orderByChild").toString());
        }
        else if(queryParams.get("orderByKey") != null) {
            Log.d("Corona", "orderByKey");

            ref =  ref.orderByKey();
        }
        else if(queryParams.get("orderByValue") != null) {
            Log.d("Corona", "orderByValue");

            ref =  ref.orderByValue();
        }
        return ref;
    }

    /**
     * Expects a table with value and an optional key; a missing key is passed on as null, and a
     * present key is converted with toString.
     */
    Query addEqualToCommand(Query ref) {
        if(queryParams.get("equalTo") != null) {
            Hashtable compareData = (Hashtable) queryParams.get("equalTo");

            String key = null;
            if(compareData.get("key") != null)
                key = compareData.get("key").toString();

            Object value = compareData.get("value");

            Log.d("Corona", "equalTo");
            // Numbers must arrive as Double, since any other Number subtype fails the cast; a
            // value of 3.0 becomes equalTo(3.0, key).
            if (value instanceof Number) {
                Log.d("Corona", "Number: "+((Double) value).doubleValue());

                ref =  ref.equalTo(((Double)value).doubleValue(), key);
            }
            else if(value instanceof Boolean) {
                Log.d("Corona", "boolean: "+ ((Boolean) value).booleanValue());

                ref =  ref.equalTo(((Boolean)value).booleanValue(), key);
            }
            else {
                Log.d("Corona", "string: "+ value);

                // Any other value, such as a string, is matched by its toString form, so a missing
                // value entry throws a NullPointerException here.
                ref =  ref.equalTo(value.toString(), key);
            }
        }
        return ref;
    }


    /**
     * Same table shape and type dispatch as addEqualToCommand, here setting the lower bound of the
     * range.
     */
    Query addStartAtCommand(Query ref) {
        if(queryParams.get("startAt") != null) {
            Hashtable compareData = (Hashtable) queryParams.get("startAt");

            String key = null;
            if(compareData.get("key") != null)
                key = compareData.get("key").toString();

            Object value = compareData.get("value");

            Log.d("Corona", "startAt");

            if (value instanceof Number) {
                Log.d("Corona", "Number: "+((Double) value).doubleValue());

                ref =  ref.startAt(((Double)value).doubleValue(), key);
            }
            else if(value instanceof Boolean) {
                Log.d("Corona", "boolean: "+ ((Boolean) value).booleanValue());

                ref =  ref.startAt(((Boolean)value).booleanValue(), key);
            }
            else {
                Log.d("Corona", "string: "+ value);

                ref =  ref.startAt(value.toString(), key);
            }
        }
        return ref;
    }

    /**
     * Mirrors addStartAtCommand for the upper bound; together they select an inclusive range, so
     * startAt 10.0 with endAt 20.0 keeps values from 10 to 20.
     */
    Query addEndAtCommand(Query ref) {
        if(queryParams.get("endAt") != null) {
            Hashtable compareData = (Hashtable) queryParams.get("endAt");
            String key = null;
            if(compareData.get("key") != null)
                key = compareData.get("key").toString();

            Object value = compareData.get("value");

            Log.d("Corona", "endAt");

            if (value instanceof Number) {
                Log.d("Corona", "Number: "+((Double) value).doubleValue());

                ref =  ref.endAt(((Double)value).doubleValue(), key);
            }
            else if(value instanceof Boolean) {
                Log.d("Corona", "boolean: "+ ((Boolean) value).booleanValue());

                ref =  ref.endAt(((Boolean)value).booleanValue(), key);
            }
            else {
                Log.d("Corona", "string: "+ value);
                ref =  ref.endAt(value.toString(), key);
            }
        }
        return ref;
    }

    /**
     * At most one limit applies, and limitToFirst wins when both are given; intValue truncates the
     * Double, so 5.9 limits the result to 5 items.
     */
    Query addLimitCommand(Query ref) {
        if(queryParams.get("limitToFirst") != null) {
            Log.d("Corona", "limitToFirst: "+ ((Double)queryParams.get("limitToFirst")).intValue());

            ref =  ref.limitToFirst(((Double)queryParams.get("limitToFirst")).intValue());
        }
        else if(queryParams.get("limitToLast") != null) {
            Log.d("Corona", "limitToLast: "+ ((Double)queryParams.get("limitToLast")).intValue());

            ref =  ref.limitToLast(((Double)queryParams.get("limitToLast")).intValue());
        }
        return ref;
    }

}
