package plugin.sharedsongs.parse.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.SaveCallback;

/**
 * A song that users ask for. isRequest marks that the current user has asked for it; it is not
 * stored on the server.
 */
@ParseClassName("RequestedSong")
public class RequestedSong extends ParseObject {

    public boolean isRequest;

    public String getTitle() {
        return getString("title");
    }

    public String getArtist() {
        return getString("artist");
    }

    public Long getCount() {
        return getLong("count");
    }

    public void setCount(Long count, SaveCallback saveCallback) {
        // Adds to the stored value, like the SharedSong counters; getCount shows it at once.
        increment("count", count);
        saveInBackground(saveCallback);
    }
}
