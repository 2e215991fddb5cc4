/*
 * Holds a long running count that starts at zero, steps up by one, and resets to zero.
 */
package plugin.firebase.Utils;

public class CountData {
    private long count = 0;

    public void addCount() {
        count++;
    }

    public void resetCount() {
        count = 0;
    }

    public long getCount() {
        return count;
    }
}
