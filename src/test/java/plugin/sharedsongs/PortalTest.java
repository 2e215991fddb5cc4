/*
 * Checks that gotoSharePortal opens the tab screen and that each tab lists the expected songs from
 * the seeded Parse server. Expectations vary with the user signed in, admin or not, the answer of
 * the region lookup, and phone or tablet layout. Phone pages are reached by selecting pager items,
 * tablet lists by clicking buttons. Portal waits for lists to load, and the @After step lets
 * pending Parse work finish.
 */
package plugin.sharedsongs;

import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import plugin.sharedsongs.activity.TabActivity;
import plugin.sharedsongs.parse.model.SharedSong;
import plugin.sharedsongs.parse.model.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static plugin.sharedsongs.Portal.songIds;

/** gotoSharePortal opens the portal, and each tab lists its songs from the Parse server. */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    @After
    public void finish() throws Exception {
        Portal.finish();
    }

    /**
     * Joins the page titles with ", " between them and none after the last.
     */
    private static String titles(ViewPager pager) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.append(pager.getAdapter().getPageTitle(i)).append(i + 1 < pager.getAdapter().getCount() ? ", " : "");
        }
        return titles.toString();
    }

    /** The ids the n-th page lists once it shows. */
    private static String page(Portal portal, int n) throws Exception {
        portal.act("select container 0 " + n);
        // Waits for a non-empty list, so a page that stays empty fails by timeout.
        portal.await(() -> !songIds(portal.page()).isEmpty());
        return songIds(portal.page()).toString();
    }

    @Test
    public void phoneTabsListTheSongsOfTheSignedInUser() throws Exception {
        Portal portal = new Portal("alice");
        TabActivity tab = (TabActivity) portal.top();
        assertEquals("FEATURED, SHARE MY SONG, MOST PLAYED, TOP RATED, NEWEST, FAVORITES, REQUESTED SONGS", titles(tab.mViewPager));
        // near me: the songs of the user's country, by play count, then the other countries'
        assertEquals("[song1, song3]", songIds(portal.list(0)).subList(0, 2).toString());
        // Pages 1 to 5 are the user's uploads, most played, top rated, newest and favorites, in
        // the order of the titles above.
        assertEquals("[song1, song3]", page(portal, 1));
        assertEquals("[song2, song1, song3, song4]", page(portal, 2));
        assertEquals("[song3, song2, song1, song4]", page(portal, 3));
        assertEquals("[song4, song3, song2, song1]", page(portal, 4));
        assertEquals("[song2]", page(portal, 5));
        portal.act("select container 0 6");
        // The requested-songs list is kept on TabActivity and appears only after its page is shown
        // and its rows load.
        portal.await(() -> tab.lvRequestSong != null && tab.lvRequestSong.getAdapter() != null);
        assertEquals(2, tab.lvRequestSong.getAdapter().getCount());
        assertEquals("Hello Vietnam", ((TextView) tab.lvRequestSong.getChildAt(0).findViewById(R.id.txtsongrequest)).getText().toString());
        // alice is not the admin
        assertFalse(SharePortalData.isAdmin);
    }

    @Test
    public void twoHiddenSongsInOneListShowTogether() throws Exception {
        Portal portal = new Portal("alice");
        // a second pending song of bob's: alice's lists hide it, as they hide song4
        SharedSong pending = new SharedSong();
        pending.put("songId", "song6");
        pending.put("title", "Czardas");
        pending.put("owner", User.createWithoutData(User.class, portal.users.get("bob")));
        pending.put("countryCode", "GB");
        pending.put("status", "pending");
        // Saved straight to the server through the Parse model, after the portal is open, so only
        // the newest page loaded below shows it.
        pending.save();
        assertEquals("[song6, song4, song3, song2, song1]", page(portal, 4));
        // each hidden row is a view of its own: a view can be in a list once
        ListView list = portal.page();
        // Waits until more than two rows are laid out, so both hidden rows have views to compare.
        portal.await(() -> list.getChildCount() > 2);
        assertNotSame(list.getChildAt(0), list.getChildAt(1));
    }

    @Test
    public void anAdminHasTheAdminTabWithEverySongNewestFirst() throws Exception {
        Portal portal = new Portal("admin");
        TabActivity tab = (TabActivity) portal.top();
        assertTrue(titles(tab.mViewPager).endsWith("REQUESTED SONGS, ADMIN"));
        // song5 has no country yet
        assertEquals("[song4, song3, song2, song1, song5]", page(portal, 6));
    }

    @Test
    public void theRegionServiceAnswerSetsTheCountry() throws Exception {
        File table = File.createTempFile("regions", ".tsv");
        table.deleteOnExit();
        Files.write(table.toPath(), "127.0.0.1\tJP\tJapan\n".getBytes("UTF-8"));
        // The lookup table is handed over through the region.table property and cleared in finally
        // so later tests run without it.
        System.setProperty("region.table", table.getPath());
        try {
            Portal portal = new Portal("alice");
            portal.await(() -> "JP".equals(SharePortalData.countryCode));
        } finally {
            System.clearProperty("region.table");
        }
    }

    @Test
    public void signedOutThereAreNoUploadsOrFavouritesAndNoRegionAnswerKeepsTheCountry() throws Exception {
        File table = File.createTempFile("regions", ".tsv");
        table.deleteOnExit();
        System.setProperty("region.table", table.getPath());
        Portal portal;
        try {
            portal = new Portal(null);
            // Settles while the property is still set, so the lookup with the empty table finishes
            // before the property is cleared.
            portal.lua.settle();
        } finally {
            System.clearProperty("region.table");
        }
        assertEquals("VN", SharePortalData.countryCode);
        TabActivity tab = (TabActivity) portal.top();
        // Signed out, the upload and favorites tabs are missing, so page 1 is MOST PLAYED.
        assertEquals("FEATURED, MOST PLAYED, TOP RATED, NEWEST, REQUESTED SONGS", titles(tab.mViewPager));
        assertEquals("[song2, song1, song3, song4]", page(portal, 1));
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
    public void tabletListsInTheCentreAndShowsTheFirstSongOnTheRight() throws Exception {
        Portal portal = new Portal("alice");
        TabActivity tab = (TabActivity) portal.top();
        assertEquals("[song1, song3]", songIds(portal.list(0)).subList(0, 2).toString());
        assertEquals("song1", tab.shareSong.getSongId());
        assertEquals("Bèo dạt mây trôi", ((TextView) tab.findViewById(R.id.txtcmsongname)).getText().toString());
        // On the tablet layout, buttons switch the centre list, whose size is polled until the new
        // rows arrive.
        portal.act("click btntoprate");
        portal.await(() -> songIds(portal.list(0)).size() == 4);
        assertEquals("[song3, song2, song1, song4]", songIds(portal.list(0)).toString());
        portal.act("click btnfavorites");
        portal.await(() -> songIds(portal.list(0)).size() == 1);
        assertEquals("[song2]", songIds(portal.list(0)).toString());
    }
}
