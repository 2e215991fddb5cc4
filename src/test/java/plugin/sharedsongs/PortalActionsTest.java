/*
 * Drives the shared-songs portal as a user would, through Portal, which seeds the Parse server,
 * opens the portal from Lua and replays simulator actions such as clicks, typing and list
 * selections. Each test then checks the screen that results, the events Lua's callback stored, or
 * the server's rows. Server rows are polled, because writes land after the screen shows them. An
 * @After step lets pending Parse work finish, as the SDK and SharePortalData outlive a single
 * test.
 */
package plugin.sharedsongs;

import android.app.Instrumentation;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ansca.corona.CoronaActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import plugin.sharedsongs.activity.ARequestSongActivity;
import plugin.sharedsongs.activity.CommentActivity;
import plugin.sharedsongs.activity.RequestSongActivity;
import plugin.sharedsongs.activity.TabActivity;
import plugin.sharedsongs.downloadutils.SongDownloadTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static plugin.sharedsongs.Portal.rows;
import static plugin.sharedsongs.Portal.song;
import static plugin.sharedsongs.Portal.songIds;

/** Each action on the portal's screens, done as a user does it, against the Parse server. */
@RunWith(RobolectricTestRunner.class)
public class PortalActionsTest {
    /**
     * Runs the simulator for up to two seconds so no Parse callback from this test lingers on the
     * main looper into the next one.
     */
    @After
    public void finish() throws Exception {
        Portal.finish();
    }

    @Test
    public void likeAndUnlikeASong() throws Exception {
        Portal portal = new Portal("alice");
        String alice = portal.users.get("alice");
        // Row 0 of alice's first list is song1, so this likes song1; awaitRows waits until the
        // like row reaches the server.
        portal.act("click btnlike 0");
        portal.awaitRows("UserLikedSong", "{\"uid\":\"" + alice + "\",\"songId\":\"song1\"}", 1);
        // The like raises the server's count to 4, and the unlike below brings it back to 3.
        assertEquals(4, song("song1").getInt("likeCount"));
        // The liked song is put first in the favorites list, beside the one already there, which
        // makes two.
        assertEquals("song1", TabActivity.lsShareSongsFavorites.get(0).getSongId());
        assertEquals(2, TabActivity.lsShareSongsFavorites.size());
        portal.act("click btnlike 0");
        portal.awaitRows("UserLikedSong", "{\"uid\":\"" + alice + "\",\"songId\":\"song1\"}", 0);
        assertEquals(3, song("song1").getInt("likeCount"));
        assertEquals(1, TabActivity.lsShareSongsFavorites.size());
    }

    @Test
    public void playTellsLuaAndCountsThePlayAndLeavingSavesTheLists() throws Exception {
        Portal portal = new Portal("alice");
        // The saved near-me list is deleted first, so finding the title in it at the end proves
        // that leaving the portal wrote it again.
        File saved = new File(portal.top().getString(R.string.rootURL) + "lsShareSongs/lsShareSongNearMe.json");
        saved.delete();
        portal.act("click btnplay 0");
        // Portal's Lua callback stores onPlay and also calls gobackSharePortal, so the portal
        // comes back later on its own.
        portal.await(() -> portal.event("onPlay") != null);
        assertEquals("songs/song1.mid", portal.event("onPlay").get("violinFile").tojstring());
        assertEquals("Bèo dạt mây trôi", portal.event("onPlay").get("title").tojstring());
        assertEquals("song1", portal.event("onPlay").get("songId").tojstring());
        assertEquals(1, portal.event("onPlay").get("revision").toint());
        assertEquals("Shared by Alice", portal.event("onPlay").get("author").tojstring());
        portal.await(() -> {
            try {
                // Polls until the server's row shows the counted play, since the count is written
                // after onPlay reaches Lua.
                return song("song1").getInt("playCount") == 13;
            } catch (Exception e) {
                return false;
            }
        });
        // Corona came back, and Lua's gobackSharePortal reopened the portal
        portal.await(() -> portal.top() instanceof TabActivity);
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("Bèo dạt mây trôi"));
    }

    @Test
    public void aSongsScreenListsCommentsOldestFirstAndPostsOne() throws Exception {
        Portal portal = new Portal("alice");
        portal.act("click txtsong 0");
        assertTrue(portal.top() instanceof CommentActivity);
        ListView comments = (ListView) portal.top().findViewById(R.id.listView3);
        // The comment already on the server loads asynchronously, hence the wait for exactly one
        // row.
        portal.await(() -> comments.getAdapter().getCount() == 1);
        portal.act("type editText Lovely tune").act("click iBtnSend");
        // The posted comment shows at once, with no wait, and last, since the list runs oldest
        // first.
        assertEquals(2, comments.getAdapter().getCount());
        assertEquals("Lovely tune", ((TextView) comments.getChildAt(1).findViewById(R.id.txtComment)).getText().toString());
        assertEquals("just now", ((TextView) comments.getChildAt(1).findViewById(R.id.txtTimeComment)).getText().toString());
        // The comment row and the song's comment count and last comment are written to the server
        // after the screen shows them.
        portal.awaitRows("SharedSongComment", "{\"songId\":\"song1\",\"comment\":\"Lovely tune\"}", 1);
        portal.await(() -> {
            try {
                return song("song1").getInt("commentCount") == 1 && song("song1").getString("lastComment").equals("Lovely tune");
            } catch (Exception e) {
                return false;
            }
        });
        // imageView9 is the back control; it returns to the tab screen here and to Corona from the
        // tab screen.
        portal.act("click imageView9");
        assertTrue(portal.top() instanceof TabActivity);
    }

    /** Pauses the top screen without stopping it, as one that covers it in part does, and resumes it. */
    private static void pauseAndResumeSoundsAgain(Portal portal) throws Exception {
        // onPause and onResume are called directly with no onStop between them, as when a partly
        // covering screen comes and goes.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(portal.top());
        instrumentation.callActivityOnResume(portal.top());
        // The synth id comes from the fluidInit call in Portal's script, and the synth's output is
        // written to a wav file named after it.
        File wav = new File(String.format("target/fluidsynth-%d.wav", portal.lua.get("synth").toint()));
        long resumed = wav.length();
        Thread.sleep(300);
        // Growth of the file during 300 ms after resume shows that sound is being produced again.
        assertTrue(wav.length() > resumed);
    }

    @Test
    public void aSongsScreenPausedAndResumedSoundsAgain() throws Exception {
        pauseAndResumeSoundsAgain(new Portal("alice").act("click txtsong 0"));
    }

    /**
     * These qualifiers give a large landscape screen, so the tablet layout is used.
     */
    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
    public void theTabletPortalPausedAndResumedSoundsAgain() throws Exception {
        pauseAndResumeSoundsAgain(new Portal("alice"));
    }

    @Test
    public void listenDownloadsTheSongAndPlaysItThenStops() throws Exception {
        Portal portal = new Portal("alice");
        // Row 1 is song3, whose cached copy is deleted so that listening has to download it.
        File cached = new File(portal.top().getString(R.string.rootURL) + "songs/song3.mid");
        cached.delete();
        portal.act("click txtsong 1").act("click button");
        // -100 is the value reset() gives fluidPlayID, meaning nothing is playing, so a change
        // means playback started.
        portal.await(() -> SharePortalData.fluidPlayID != -100);
        assertTrue(cached.exists());
        TextView listen = (TextView) portal.top().findViewById(R.id.button);
        // The label is upper-cased before the compare, while after stopping the text is checked
        // exactly as LISTEN.
        assertEquals("STOP", listen.getText().toString().toUpperCase());
        portal.act("click button");
        assertEquals("LISTEN", listen.getText().toString());
    }

    @Test
    public void aSongWhoseFileIsMissingSaysTheDownloadFailed() throws Exception {
        Portal portal = new Portal("alice");
        // Both the served file and the cached copy are removed, so the download fails and a dialog
        // is expected while fluidPlayID stays -100.
        new File("target/storage/songs/song3.mid").delete();
        new File(portal.top().getString(R.string.rootURL) + "songs/song3.mid").delete();
        portal.act("click txtsong 1").act("click button");
        portal.await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertEquals(-100, SharePortalData.fluidPlayID);
    }

    @Test
    public void aSongDownloadCutShortLeavesNoFileBehind() throws Exception {
        // Port 0 picks a free port on the loopback address, with a backlog of one connection.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket client = server.accept()) {
                // Reads the request, then sends a chunked response with a single 1024-byte chunk
                // (hex 400) of zero chars and closes before the closing chunk.
                client.getInputStream().read(new byte[4096]);
                // the first 1024 bytes of the song, then the connection drops
                client.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n"
                        + new String(new char[1024]) + "\r\n").getBytes("ISO-8859-1"));
            } catch (IOException ignored) {
            }
        }).start();
        File folder = Files.createTempDirectory("songs").toFile();
        // Starts at "none" so the loop can tell a callback that has not come yet from one that
        // passes null.
        AtomicReference<String> path = new AtomicReference<>("none");
        new SongDownloadTask(null, null, path::set).execute("http://127.0.0.1:" + server.getLocalPort() + "/song3.mid",
                folder.getPath(), "song3.mid");
        // Idles the main looper on each pass, for at most 20 seconds, so work posted to it can run
        // and set the path.
        for (long end = System.currentTimeMillis() + 20000; "none".equals(path.get()) && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        server.close();
        // null is the result expected for a download that broke off.
        assertNull(path.get());
        // the next listen downloads the song again
        assertFalse(new File(folder, "song3.mid").exists());
    }

    @Test
    public void uploadTellsLuaAndGoesBackToCorona() throws Exception {
        Portal portal = new Portal("alice");
        // Portal's callback only calls gobackSharePortal for onPlay and onLogin, so after onUpload
        // Corona stays on top.
        portal.act("click fabupload");
        assertTrue(portal.events().contains("onUpload"));
        assertTrue(portal.top() instanceof CoronaActivity);
    }

    @Test
    public void backFromThePortalGoesBackToCorona() throws Exception {
        Portal portal = new Portal("alice");
        portal.act("click imageView9");
        assertTrue(portal.events().contains("goback"));
        assertTrue(portal.top() instanceof CoronaActivity);
    }

    @Test
    public void requestASongAfterTheSimilarOnes() throws Exception {
        Portal portal = new Portal("alice");
        // Page 6 is REQUESTED SONGS for alice, and fabRequest opens the request form from there.
        portal.act("select container 0 6").act("click fabRequest");
        assertTrue(portal.top() instanceof RequestSongActivity);
        // accents are ignored: "quynh" finds "Phạm Quỳnh Anh"
        portal.act("type edttitle Hello").act("type edtArtist Quynh");
        // The typed title and artist narrow the requested songs to one similar entry.
        assertEquals(1, ((RequestSongActivity) portal.top()).lsRequestedSong.size());
        // fabSend brings up a dialog, and clicking its button2 sends the request and shows the
        // request-sent toast.
        portal.act("click fabSend").act("click button2");
        assertEquals(portal.top().getString(R.string.s_request_sent), ShadowToast.getTextOfLatestToast());
        portal.awaitRows("RequestedSong", "{\"title\":\"Hello\",\"artist\":\"Quynh\"}", 1);
        // The new request's objectId is read back to find the row that links alice to it.
        String id = rows("RequestedSong", "{\"title\":\"Hello\"}").getJSONObject(0).getString("objectId");
        portal.awaitRows("UserRequestedSong", "{\"uid\":\"" + portal.users.get("alice") + "\",\"requestId\":\"" + id + "\"}", 1);
        assertTrue(portal.top() instanceof TabActivity);
    }

    @Test
    public void aRequestedSongIsRequestedAndCommented() throws Exception {
        Portal portal = new Portal("alice");
        portal.act("select container 0 6").act("click txtsongrequest 0");
        assertTrue(portal.top() instanceof ARequestSongActivity);
        portal.act("click btnRequest");
        // Requesting an existing song raises its count, to 5 here, and adds a link row for the
        // requester.
        portal.awaitRows("RequestedSong", "{\"title\":\"Hello Vietnam\",\"count\":5}", 1);
        String id = rows("RequestedSong", "{\"title\":\"Hello Vietnam\"}").getJSONObject(0).getString("objectId");
        portal.awaitRows("UserRequestedSong", "{\"requestId\":\"" + id + "\"}", 1);
        portal.act("type editText Me too").act("click iBtnSend");
        portal.awaitRows("RequestedSongComment", "{\"requestId\":\"" + id + "\",\"comment\":\"Me too\"}", 1);
    }

    @Test
    public void theAdminSetsASongsStatusAndCountry() throws Exception {
        Portal portal = new Portal("admin");
        portal.act("select container 0 6");
        // Waits until the admin's list shows five songs, since it loads asynchronously.
        portal.await(() -> songIds(portal.page()).size() == 5);
        // the first row is song4 (newest), pending
        portal.act("select spinner 0 2");
        portal.await(() -> {
            try {
                return song("song4").getString("status").equals("reject");
            } catch (Exception e) {
                return false;
            }
        });
        // Item 1 of the country spinner is only expected to move song4 away from GB.
        portal.act("select spinner2 0 1");
        portal.await(() -> {
            try {
                return !song("song4").getString("countryCode").equals("GB");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void signedOutACommentAsksToSignInAndComesBackWithTheDraft() throws Exception {
        Portal portal = new Portal(null);
        // Signed out, liking brings up a dialog instead of saving a like.
        portal.act("click btnlike 0");
        portal.await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        // The server still holds only one like row, so the signed-out click stored nothing.
        assertEquals(0, rows("UserLikedSong", "{}").length() - 1);
        // button2 closes the first dialog; sending a comment while signed out asks again, and
        // button1 goes on to sign-in.
        portal.act("click button2").act("click txtsong 0").act("type editText My draft").act("click iBtnSend");
        portal.act("click button1");
        // On onLogin, Portal's Lua callback calls gobackSharePortal with alice's uid, which
        // reopens the song's screen signed in.
        assertTrue(portal.events().contains("onLogin"));
        // Lua signed in and called gobackSharePortal: the song's screen again, signed in
        portal.await(() -> portal.top() instanceof CommentActivity);
        assertEquals(portal.users.get("alice"), SharePortalData.uid);
        // The comment typed before signing in is put back into the box.
        assertEquals("My draft", ((EditText) portal.top().findViewById(R.id.editText)).getText().toString());
    }

    @Test
    public void searchFiltersTheCurrentTab() throws Exception {
        Portal portal = new Portal("alice");
        // Page 2 is MOST PLAYED, and the search text canon leaves only song2 in it.
        portal.act("select container 0 2").act("click search_button").act("type search_src_text canon");
        assertEquals("[song2]", songIds(portal.page()).toString());
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
    public void tabletOpensSongsAndRequestsInTheRightPane() throws Exception {
        Portal portal = new Portal("alice");
        TabActivity tab = (TabActivity) portal.top();
        // On tablets, clicking a song fills the right pane of the tab screen instead of opening a
        // new screen.
        portal.act("click txtsong 1");
        assertEquals("song3", tab.shareSong.getSongId());
        assertEquals("Trống cơm", ((TextView) tab.findViewById(R.id.txtcmsongname)).getText().toString());
        portal.act("click btnrequestsong");
        portal.await(() -> tab.lvRequestSong.getAdapter() != null && tab.lvRequestSong.getAdapter().getCount() == 2);
        portal.act("click txtsongrequest 0");
        // The request's details, with its request button, also open in the same tab screen.
        assertNotEquals(null, tab.findViewById(R.id.btnRequest));
        assertEquals("Hello Vietnam", ((TextView) tab.findViewById(R.id.tvTitle)).getText().toString());
    }
}
