/*
 * Callback that hands a single object of any type to its implementer.
 */
package plugin.utils.listener;

public interface ObjectListener {
    void callback(Object object);
}
