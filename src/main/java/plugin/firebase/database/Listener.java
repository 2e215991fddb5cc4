/*
 * Carries the snapshot that a database query produces to a single callback.
 */
package plugin.firebase.database;

import com.google.firebase.database.DataSnapshot;

public interface Listener {
    void queryCallback(DataSnapshot result);
}
