/*
 * Converts lists of shared and requested songs to JSON array text stored in files, and reads such
 * files back into caller-supplied lists. Each writer serializes every item with Gson, collects the
 * results in an org.json array and passes the text to createAndSaveFile, which writes it under the
 * lsShareSongs folder of SharePortalData.rootUrl. Each reader joins the file's lines, parses them
 * as an array and deserializes each element with Gson. getInstance returns one shared instance.
 */
package plugin.utils;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import plugin.sharedsongs.SharePortalData;
import plugin.sharedsongs.parse.model.RequestedSong;
import plugin.sharedsongs.parse.model.SharedSong;

public class JsonFileUtils {

    private static final String TAG = "Parse";

    private static JsonFileUtils instance;

    private Context context;

    /**
     * Creates the shared instance on the first call and keeps that call's Context; later calls
     * return the same object and ignore their argument.
     */
    public static JsonFileUtils getInstance(Context c) {
        if (instance == null) {
            instance = new JsonFileUtils();
            instance.context = c;
        }
        return instance;
    }

    public void lsShareSongToJson(List<SharedSong> ls, String fileName) {
        Log.d(TAG, "lsShareSongToJson");
        // A null or empty list writes nothing, so any file already saved under fileName stays as
        // it was.
        if (ls != null && ls.size() > 0) {
            Log.d(TAG, "lsShareSongToJson2");
            Gson gson = new Gson();
            JSONArray jsonArray = new JSONArray();
            JsonParser jsonParser = new JsonParser();
            for (SharedSong asong : ls) {
                String s = gson.toJson(asong);
                // Each song goes to Gson text and is parsed back into a JsonElement before it is
                // added to the array.
                JsonElement element = jsonParser.parse(s);
                jsonArray.put(element);
            }
            Log.d(TAG, jsonArray.toString());
            createAndSaveFile(fileName,jsonArray.toString());
        }
    }

    public void jsonToLsShareSong(List<SharedSong> ls, File f) {
        Log.d(TAG, "jsonToLsShareSong");
        Gson gson = new Gson();
        if (ls == null) {
            ls = new ArrayList<>();
        }
        StringBuilder buf = new StringBuilder();
        // A missing file leaves the list untouched; lines are joined without separators, which
        // JSON parsing does not need.
        if (f.getAbsoluteFile().exists()) {
            try {
                BufferedReader in = new BufferedReader(new FileReader(f));
                String str;
                while ((str = in.readLine()) != null) {
                    buf.append(str);
                }
                in.close();
            } catch (IOException e) {
                Log.d(TAG, "IOException err: " + e.getMessage());
            }

            // Parsing still runs after a read error, on whatever text was read; text that is not a
            // JSON array is only logged.
            try {
                JSONArray jsonArray = new JSONArray(buf.toString());
                Log.d(TAG, jsonArray.toString());
                for (int i = 0; i < jsonArray.length(); i++) {
                    SharedSong aSong = gson.fromJson(jsonArray.get(i).toString(), SharedSong.class);
                    ls.add(aSong);
                }
            } catch (JSONException e) {
                Log.d(TAG, "err: " + e.getMessage());
            }
        }

    }

    public void lsRequestedSongToJson(List<RequestedSong> ls, String fileName) {
        // Same conversion as for shared songs, with RequestedSong items; a null or empty list
        // writes nothing.
        if (ls != null && ls.size() > 0) {
            Gson gson = new Gson();
            JSONArray jsonArray = new JSONArray();
            JsonParser jsonParser = new JsonParser();
            for (RequestedSong aRequest : ls) {
                String s = gson.toJson(aRequest);
                JsonElement element = jsonParser.parse(s);
                jsonArray.put(element);
            }
            createAndSaveFile(fileName,jsonArray.toString());

        }
    }

    public void jsonToLsRequestedSong(List<RequestedSong> ls, File f) {
        Gson gson = new Gson();
        if (ls == null) {
            ls = new ArrayList<>();
        }
        if (f.getAbsoluteFile().exists()) {
            StringBuilder buf = new StringBuilder();
            try {
                BufferedReader in = new BufferedReader(new FileReader(f));
                String str;
                while ((str = in.readLine()) != null) {
                    buf.append(str);
                }
                in.close();
            } catch (IOException e) {
                Log.d(TAG, "IOException err: " + e.getMessage());
            }

            try {
                JSONArray jsonArray = new JSONArray(buf.toString());
                for (int i = 0; i < jsonArray.length(); i++) {
                    RequestedSong aRequest = gson.fromJson(jsonArray.get(i).toString(), RequestedSong.class);
                    ls.add(aRequest);
                }
            } catch (JSONException e) {
                Log.d(TAG, "err: " + e.getMessage());
            }
        }
    }


    public void createAndSaveFile(String fileName,String json) {
        try {

            // The folder's parent must already exist, since mkdir creates only the last level of
            // the path.
            File f = new File(SharePortalData.rootUrl+"lsShareSongs/");

            if (!f.getAbsoluteFile().exists()) {
                f.mkdir();
            }

            FileWriter file = null;
            try {
                // FileWriter replaces any earlier content of the file; a failure to open or write
                // is logged here, and the close step runs only if the writer was opened.
                file = new FileWriter(SharePortalData.rootUrl + "lsShareSongs/" + fileName);
                file.write(json);

            } catch (IOException e) {
                Log.d(TAG, "err2: " + e.getMessage());
            }


            if (file != null) {
                file.flush();
                file.close();
            }

        } catch (IOException e) {
            Log.d(TAG, "createAndSaveFile err: " + e.getMessage());
        }

    }
}
