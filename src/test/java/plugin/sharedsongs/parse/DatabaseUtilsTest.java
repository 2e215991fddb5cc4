/*
 * Checks DatabaseUtils's Parse reads and writes end to end under Robolectric: each test saves rows
 * tagged with pieces of the random run id, reads them back through DatabaseUtils and asserts
 * order, filtering, paging and stored counters. Parse delivers its callbacks on the main looper,
 * so await idles that looper while polling a condition. find turns a callback query into a
 * blocking call and can repeat it until a predicate on the rows holds, which covers DatabaseUtils
 * writes that give nothing to wait on.
 */
package plugin.sharedsongs.parse;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import plugin.sharedsongs.parse.model.RequestedSong;
import plugin.sharedsongs.parse.model.RequestedSongComment;
import plugin.sharedsongs.parse.model.SharedSong;
import plugin.sharedsongs.parse.model.SharedSongComment;
import plugin.sharedsongs.parse.model.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Runs against the Parse server that parse-server/start.sh starts; each test uses its own ids. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUtilsTest {
    private DatabaseUtils db;
    /**
     * A new UUID for each test instance, and JUnit makes one instance per test method; its first
     * group, second group, first 10 characters or whole text serve as country codes, owner ids and
     * keys, so rows from other tests or earlier runs don't match the queries.
     */
    private final String run = UUID.randomUUID().toString();

    @Before
    public void setUp() {
        db = DatabaseUtils.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Idles the main looper, where Parse calls back, until the condition holds (20 s at most). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Runs the query until its rows pass the check, as writes without a callback land later. */
    static <T extends ParseObject> List<T> find(Consumer<FindCallback<T>> query, Predicate<List<T>> until)
            throws InterruptedException {
        AtomicReference<List<T>> rows = new AtomicReference<>();
        long end = System.currentTimeMillis() + 20000;
        do {
            // A fresh holder per attempt, so a late answer to an earlier attempt is never read as
            // this one's.
            AtomicReference<Object> answer = new AtomicReference<>();
            // One slot holds either the error or the list, so any non-null value means the query
            // answered; a call with a null list and no error would leave it null and end in a
            // timeout.
            query.accept((List<T> list, ParseException e) -> answer.set(e != null ? e : list));
            await(() -> answer.get() != null);
            if (answer.get() instanceof ParseException) throw new AssertionError(answer.get());
            rows.set((List<T>) answer.get());
        } while (!until.test(rows.get()) && System.currentTimeMillis() < end);
        return rows.get();
    }

    static <T extends ParseObject> List<T> find(Consumer<FindCallback<T>> query) throws InterruptedException {
        return find(query, rows -> true);
    }

    private SharedSong song(String title, String countryCode, long playCount) {
        SharedSong song = new SharedSong();
        song.put("title", title);
        song.put("countryCode", countryCode);
        song.put("playCount", playCount);
        // A pointer by object id to a User that need not exist; only whether an owner is set
        // matters to the queries below.
        song.put("owner", User.createWithoutData(User.class, run.substring(0, 10)));
        return song;
    }

    /** One save each: this server refuses the SDK's batch requests, which the app never sends. */
    private static void save(ParseObject... objects) throws ParseException {
        // A failing save throws at once, so later objects in the list stay unsaved.
        for (ParseObject object : objects) object.save();
    }

    private static List<Object> get(List<? extends ParseObject> rows, String key) {
        List<Object> values = new ArrayList<>();
        for (ParseObject row : rows) values.add(row.get(key));
        return values;
    }

    @Test
    public void shareSongsComeByPlayCountFilteredByCountryWithLimitAndSkip() throws Exception {
        String here = run.substring(0, 8), there = run.substring(9, 13);
        save(song("a", here, 5), song("b", here, 9), song("c", here, 1),
                song("d", there, 7));
        for (int i = 0; i < 7; i++) save(song("e" + i, there, 0));

        // Limit 2, skip 0 orders this country's songs by play count, highest first: b (9), a (5),
        // c (1), giving b, a.
        List<SharedSong> top = find(cb -> db.getShareSongs(here, true, false, 2, 0, cb));
        assertEquals(Arrays.asList("b", "a"), get(top, "title"));
        // Skip 1 shifts the window by one row, not one page: a, c.
        List<SharedSong> next = find(cb -> db.getShareSongs(here, true, false, 2, 1, cb));
        assertEquals(Arrays.asList("a", "c"), get(next, "title"));
        // With false the query takes songs from other countries; other runs' rows may come back
        // too, so only membership is checked.
        List<SharedSong> others = find(cb -> db.getShareSongs(here, false, false, 1000, 0, cb));
        assertFalse(get(others, "countryCode").contains(here));
        assertTrue(get(others, "countryCode").contains(there));
        // This test alone saves 11 songs, so the expected 10 rests on how getAllShareSongs bounds
        // its answer, not on this run's rows.
        assertEquals(10, find((FindCallback<SharedSong> cb) -> db.getAllShareSongs(cb)).size());
    }

    @Test
    public void songsWithoutAnOwnerAreLeftOut() throws Exception {
        SharedSong ownerless = song("ownerless", run, 9);
        ownerless.remove("owner");
        save(song("owned", run, 1), ownerless);
        // The ownerless song would come first by play count (9 against 1), so its absence shows
        // the owner filter at work.
        assertEquals(Arrays.asList("owned"), get(find((FindCallback<SharedSong> cb) -> db.getShareSongs(run, true, false, 10, 0, cb)), "title"));
    }

    @Test
    public void sharedSongSettersAddToTheCountersAndStoreTheFields() throws Exception {
        SharedSong song = song(run, "ZZ", 5);
        song.save();
        // The counters add to what is stored: play count 5 + 2 = 7, likes +1 −1 +1 = 1 starting
        // from none.
        song.setPlayCount(2L);
        song.setLikeCount(1L);
        song.setLikeCount(-1L);
        song.setLikeCount(1L);
        song.setCommentCount(1L);
        song.setLastComment("nice");
        song.setStatus("approved");
        // Moving the song into the whole run id as its country is what lets the query below find
        // it and no other row.
        song.setCountryCode(run);

        SharedSong stored = find((FindCallback<SharedSong> cb) -> db.getShareSongs(run, true, false, 10, 0, cb),
                rows -> rows.size() == 1 && "approved".equals(rows.get(0).getString("status"))).get(0);
        assertEquals(Long.valueOf(7), stored.getPlayCount());
        assertEquals(Long.valueOf(1), stored.getLikeCount());
        assertEquals(Long.valueOf(1), stored.getCommentCount());
        assertEquals("nice", stored.getLastComment());
        assertEquals(run, stored.getCountryCode());
    }

    @Test
    public void likesAreStoredPagedAndAllRemovedTogether() throws Exception {
        db.addNewUserLikedSong(run, "s1");
        db.addNewUserLikedSong(run, "s2");
        // The repeated s1 gets its own row, so three rows are expected, not two.
        db.addNewUserLikedSong(run, "s1");
        find((FindCallback<ParseObject> cb) -> db.getUserLikedSong(run, false, 10, 0, cb), rows -> rows.size() == 3);
        // Limit 2, skip 2 over three rows leaves one, so skip counts rows here too.
        assertEquals(1, find((FindCallback<ParseObject> cb) -> db.getUserLikedSong(run, false, 2, 2, cb)).size());

        db.reMoveUserLikedSong(run, "s1");
        List<ParseObject> left = find(cb -> db.getUserLikedSong(run, false, 10, 0, cb), rows -> rows.size() == 1);
        assertEquals(Arrays.asList("s2"), get(left, "songId"));
    }

    @Test
    public void requestsAreSentCountedAndListedByCount() throws Exception {
        RequestedSong sent = db.sendNewReqestSong("Czardas", "Monti", run);
        assertTrue(sent.isRequest);
        List<ParseObject> mine = find(cb -> db.getUserRequestedSong(run, false, 20, 0, cb), rows -> rows.size() == 1);
        // Sending a request also records it for the user: the user's single row carries the new
        // request's object id.
        assertEquals(sent.getObjectId(), mine.get(0).getString("requestId"));

        // the most asked-for come first: two requests above every earlier one
        long many = System.currentTimeMillis();
        RequestedSong a = new RequestedSong(), b = new RequestedSong();
        a.put("title", "a");
        a.put("count", many);
        b.put("title", "b");
        b.put("count", many + 1);
        save(a, b);
        List<RequestedSong> top = find(cb -> db.getRequestSong(false, 2, 0, cb));
        assertEquals(Arrays.asList("b", "a"), get(top, "title"));

        AtomicReference<Boolean> saved = new AtomicReference<>();
        // setCount adds, so a goes from many to many + 2, above b's many + 1; the local value
        // changes before the save's callback comes, as the next assertion checks.
        a.setCount(2L, e -> saved.set(e == null));
        assertEquals(Long.valueOf(many + 2), a.getCount());
        await(() -> saved.get() != null);
        assertTrue(saved.get());
        assertEquals(Arrays.asList("a", "b"), get(find((FindCallback<RequestedSong> cb) -> db.getRequestSong(false, 2, 0, cb)), "title"));

        db.sendNewUserRequestedSong(run, a.getObjectId());
        // Wait for both of the user's rows before paging them one at a time.
        find((FindCallback<ParseObject> cb) -> db.getUserRequestedSong(run, false, 20, 0, cb), rows -> rows.size() == 2);
        List<ParseObject> page1 = find(cb -> db.getUserRequestedSong(run, false, 1, 1, cb));
        List<ParseObject> page0 = find(cb -> db.getUserRequestedSong(run, false, 1, 0, cb));
        assertEquals(1, page1.size());
        assertFalse(page0.get(0).getObjectId().equals(page1.get(0).getObjectId()));
    }

    @Test
    public void commentsUsersAndAdminsAreReadBack() throws Exception {
        User user = new User();
        user.setUsername(run);
        user.setPassword("pw");
        user.put("displayName", "Ada");
        user.signUp();
        SharedSongComment onSong = new SharedSongComment();
        onSong.put("songId", run);
        onSong.put("comment", "lovely");
        onSong.put("user", user);
        RequestedSongComment onRequest = new RequestedSongComment();
        onRequest.put("requestId", run);
        onRequest.put("comment", "please");
        ParseObject admin = ParseObject.create("UserAdmin");
        admin.put("uid", run);
        save(onSong, onRequest, admin);

        List<SharedSongComment> songComments = find(cb -> db.getCommentSharedSong(run, cb));
        assertEquals(Arrays.asList("lovely"), get(songComments, "comment"));
        assertEquals(user.getObjectId(), songComments.get(0).getParseObject("user").getObjectId());
        assertEquals(Arrays.asList("please"), get(find((FindCallback<RequestedSongComment> cb) -> db.getCommentRequestedSong(run, cb)), "comment"));
        // Comments are filtered by request id, so an id no row carries gives an empty list.
        assertEquals(0, find((FindCallback<RequestedSongComment> cb) -> db.getCommentRequestedSong("other" + run, cb)).size());

        AtomicReference<User> info = new AtomicReference<>();
        // The callback ignores the error, so a failed lookup shows up as a timeout in await.
        db.getUserInfo(user.getObjectId(), (u, e) -> info.set(u));
        await(() -> info.get() != null);
        assertEquals("Ada", info.get().getDisplayName());

        // Admin rows match on uid: the run id finds the one saved here, the user's object id finds
        // none.
        assertEquals(1, find((FindCallback<ParseObject> cb) -> db.checkIsAdmin(run, cb)).size());
        assertEquals(0, find((FindCallback<ParseObject> cb) -> db.checkIsAdmin(user.getObjectId(), cb)).size());
    }
}
