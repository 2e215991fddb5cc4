/*
 * Runs the shared-songs portal screen in one of two layouts. Phones get a ViewPager of tab
 * fragments with a SearchView; tablets get three panes, with tab buttons on the left, a song list
 * in the centre and a song's comment view or the request form on the right. DatabaseUtils query
 * callbacks fill static song lists, pushShareSongToList pads those lists with ad placeholders, and
 * AdapterListSong adapters over the same lists show them. SharePortalData holds the shared state:
 * the open tab code, the saved list position, the user id and admin flag, and the request and
 * search lists. onCreate must read the intent extras and compute ad spacing before any list is
 * filled, and onPause saves the tab and position that the next onCreate restores.
 */
package plugin.sharedsongs.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlaro.fluidsynth.FluidSynthController;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import plugin.sharedsongs.PerformLogin;
import plugin.sharedsongs.R;
import plugin.sharedsongs.SetViewARequestSongLayout;
import plugin.sharedsongs.SetViewCommentActivity;
import plugin.sharedsongs.SharePortalController;
import plugin.sharedsongs.SharePortalData;
import plugin.sharedsongs.SharedSongUtils;
import plugin.sharedsongs.adapter.AdapterListRequestSong;
import plugin.sharedsongs.adapter.AdapterListSong;
import plugin.sharedsongs.adapter.ViewPagerAdapter;
import plugin.sharedsongs.fragment.PlaceholderFragment;
import plugin.sharedsongs.parse.DatabaseUtils;
import plugin.sharedsongs.parse.model.RequestedSong;
import plugin.sharedsongs.parse.model.SharedSong;
import plugin.sharedsongs.parse.model.User;
import plugin.utils.JsonFileUtils;
import plugin.utils.listener.ObjectListener;

public class TabActivity extends AppCompatActivity {
    private static final String TAG = "Parse";
    /**
     * Adapter over the full request list. requestASong and getAllUserRequestedSong notify it after
     * changing the list or its marks, so it stays null until a request list has been shown.
     */
    public AdapterListRequestSong rsAdapter = null;

    /**
     * Copied into SharePortalData.listViewPosition by onPause on phones. This class never assigns
     * it, so it keeps 0 unless other code sets it.
     */
    public int lastLvPosition = 0;
    /**
     * The number of counted songs before the first ad placeholder of each appended batch, 3 or 4,
     * chosen in initParaLoadAds. It is static, so all instances share the last value chosen.
     */
    public static int indexAdsStart = 0;

    /**
     * On tablets this is the centre list, R.id.listView5, which is the same view as lvRequestSong.
     * On phones a search replaces it with the list of the current pager page.
     */
    public ListView lvShareSong;
    /**
     * Each tab adapter is rebuilt whenever its tab is shown, always over the matching static list,
     * so notifyDataSetChanged on it shows rows appended later by paging.
     */
    public AdapterListSong adtTopView;
    public AdapterListSong adtTopLike;
    public AdapterListSong adtNewest;
    public AdapterListSong adtNearMe;
    /**
     * The width of the tablet centre pane in pixels: half the screen width, but never under 450dp.
     */
    public int widthCenter;
    /**
     * The width of the song list in dp: the screen on phones, the centre pane on tablets.
     */
    public int widthCenterDp;
    public AdapterListSong adtAdmin;
    public AdapterListSong adtMyUpload;
    public AdapterListSong adtFavorites;
    public ViewPager mViewPager;
    public SearchView searchView;
    public ListView lvRequestSong;
    /**
     * True while a page query or a search filter is active, and onScroll pages only while it is
     * false.
     */
    Boolean isLoadMore = false;
    /**
     * Adapter of the request form's matches in listView3; txtchange builds a new one on each
     * keystroke.
     */
    AdapterListRequestSong rsAdapter2 = null;
    public SharedSong shareSong;
    public SetViewCommentActivity setViewCommentActivity;
    /**
     * These are instance fields, so each new TabActivity pages again from the end of the static
     * lists it inherits.
     */
    Boolean topViewIsLoadDone = false;
    Boolean nearMeIsLoadDone = false;
    /**
     * One dialog serves every first-time tab query. It is shown only when not already showing, so
     * overlapping queries do not stack it, and the first callback to finish dismisses it.
     */
    ProgressDialog progress;
    EditText edtSearch;
    /**
     * Visible only while edtSearch has focus; a click clears the search and hides the keyboard.
     */
    ImageView imvCloseSearch;

    private ListView lv;
    private TextView tvYouMayBeLikeThis;
    /**
     * Set in onCreate from the application context. Every query here goes through it, so nothing
     * may query before that assignment.
     */
    private DatabaseUtils databaseUtils;

    /**
     * The songs of each tab. Static, so they outlive this activity: a portal reopened after a
     * visit to Corona shows them again without a query.
     */
    public static ArrayList<SharedSong> lsShareSongMyUpload = new ArrayList<>();
    public static ArrayList<SharedSong> lsShareSongAdmin = new ArrayList<>();
    public static ArrayList<SharedSong> lsShareSongTopView = new ArrayList<>();
    public static ArrayList<SharedSong> lsShareSongTopLike = new ArrayList<>();
    public static ArrayList<SharedSong> lsShareSongNearMe = new ArrayList<>();
    public static ArrayList<SharedSong> lsShareSongNewest = new ArrayList<>();
    public static ArrayList<SharedSong> lsShareSongsFavorites = new ArrayList<>();

    /**
     * Sizes the three tablet panes from the screen width and then wires the centre list, left
     * buttons, search box and share button. The left pane takes 20% of the width clamped to
     * 180–280dp, and the centre pane 50% with a 450dp floor; the right pane takes what the layout
     * leaves.
     */
    public void setViewIfTablets() {
        setupButtonBack();

        int widthSizePixel = getWindowManager().getDefaultDisplay().getWidth();
        // This is integer division before the float conversion: 1280 px gives 12, not 12.8, so
        // each percentage step is rounded down.
        float widthPercent = widthSizePixel / 100;

        layoutLeft = (LinearLayout) findViewById(R.id.layoutLeft);
        layoutCenter = (LinearLayout) findViewById(R.id.layoutCenter);
        layoutRight = (FrameLayout) findViewById(R.id.layoutRight);

        // The bounds are in pixels for this display. Worked at 1280 px and density 1: left = 20 *
        // 12 = 240, inside 180–280; centre = 50 * 12 = 600, above 450.
        int minLeft = dpToPixel(180);
        int maxLeft = dpToPixel(280);
        int minCenter = dpToPixel(450);

        int widthLeft = (int) (20 * widthPercent);
        if (widthLeft > maxLeft) {
            widthLeft = maxLeft;
        }

        if (widthLeft < minLeft) {
            widthLeft = minLeft;
        }

        widthCenter = (int) (50 * widthPercent);
        if (widthCenter < minCenter) {
            widthCenter = minCenter;
        }
        // Converts the centre width back to dp for layouts that size their rows by it: for
        // example, 600 px at density 1.5 gives 400 dp.
        widthCenterDp = (int) (widthCenter / getResources().getDisplayMetrics().density);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(widthLeft, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutLeft.setLayoutParams(layoutParams);

        LinearLayout.LayoutParams centerLayoutParams = new LinearLayout.LayoutParams(widthCenter, ViewGroup.LayoutParams.MATCH_PARENT);
        // Gives a 10dp gap on each side of the centre pane, converted to pixels by the display
        // density.
        centerLayoutParams.setMargins((int) (10 * getResources().getDisplayMetrics().density), 0, (int) (10 * getResources().getDisplayMetrics().density), 0);
        layoutCenter.setLayoutParams(centerLayoutParams);

        // setElevation exists only from Lollipop on, so older devices show flat panes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutLeft.setElevation(15 * getResources().getDisplayMetrics().density);
            layoutCenter.setElevation(15 * getResources().getDisplayMetrics().density);
        }

        // Builds the centre list and left pane and reopens the saved tab before the search box is
        // wired, so restoring the tab never runs a filter.
        setupLayoutCenter();
        edtSearch = (EditText) findViewById(R.id.edtSearch);
        // The listener reads imvCloseSearch only when focus changes, so it works even though that
        // field is assigned further down.
        edtSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    imvCloseSearch.setVisibility(View.VISIBLE);
                } else {
                    imvCloseSearch.setVisibility(View.GONE);
                }
            }
        });

        if (edtSearch != null) {
            edtSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    // Each keystroke refilters the whole search source from scratch.
                    searchTextChange();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        imvCloseSearch = (ImageView) findViewById(R.id.imvCloseSearch);
        imvCloseSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged with empty text, which goes through
                // searchTextChange to reLoadBeforSearch and restores the tab's own list.
                edtSearch.setText("");
                imvCloseSearch.setVisibility(View.GONE);

                edtSearch.clearFocus();

                // Hiding the keyboard is best effort; any exception is dropped silently.
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (getCurrentFocus() != null)
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception ex) {

                }
            }
        });

        btnShareMySongSetOnClick();
    }

    /**
     * Hands an upload request to the Lua side. It stops the comment listener, dispatches
     * "onUpload" with an empty map, then leaves through goBackToCoronaActivity with false. If
     * dispatching throws, the stack trace is printed and the activity stays open, because the
     * exception skips the call that leaves.
     */
    public void btnShareMySongSetOnClick() {
        Button btnShareMySong = (Button) findViewById(R.id.btnShareMySong);
        if (btnShareMySong != null) {
            btnShareMySong.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (setViewCommentActivity != null)
                        setViewCommentActivity.stopListen();

                    try {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        SharePortalData.luaEventListener.dispatchEvent("onUpload", map);
                        SharePortalController.getInstance().goBackToCoronaActivity(TabActivity.this, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Tablet search from edtSearch. The request-songs tab (5) filters lsRequestedSong into
     * lvRequestSong. Every other tab filters lsAllShareSong by title, ignoring case, and shows
     * the result only when the text is non-empty. Songs with a null title never match. Empty text
     * puts back the tab's own adapter.
     */
    public void searchTextChange() {
        // Stays true while a filter is shown, so onScroll does not page a tab that sits under a
        // filtered list; reLoadBeforSearch sets it back to false.
        isLoadMore = true;

        searchListShareSong = new ArrayList<SharedSong>();
        searchListRequestSong = new ArrayList<RequestedSong>();

        // 5 is the tablet code for request songs; every other code is a share-song tab.
        if (SharePortalData.shareSongTabView == 5) {
            AdapterListRequestSong adt;
            for (RequestedSong sh : SharePortalData.lsRequestedSong) {
                if (sh.getTitle() != null) {
                    if (sh.getTitle().toLowerCase().contains(edtSearch
                            .getText().toString().toLowerCase())) {
                        searchListRequestSong.add(sh);
                    }
                }
            }

            // For empty text this adapter lasts only an instant. The check below calls
            // reLoadBeforSearch, which rebuilds the whole request tab.
            adt = new AdapterListRequestSong(this,
                    R.layout.fragment_a_requestsong, searchListRequestSong);

            lvRequestSong.setAdapter(adt);

        } else {
            // Searches lsAllShareSong, not the open tab's list, so results cover every song
            // getLsSearch fetched whatever tab is shown. Until that query answers, the source is
            // empty and nothing matches.
            for (SharedSong sh : SharePortalData.lsAllShareSong) {
                if (sh.getTitle() != null) {
                    if (sh.getTitle().toLowerCase().contains(edtSearch
                            .getText().toString().toLowerCase())) {
                        searchListShareSong.add(sh);
                    }
                }
            }

        }

        // Empty text skips the filtered adapter and restores the tab's list instead.
        if (edtSearch.getText().toString().length() > 0) {
            if (SharePortalData.shareSongTabView != 5) {
                AdapterListSong adt;
                adt = new AdapterListSong(TabActivity.this,
                        R.layout.fragment_a_song, searchListShareSong);

                lvShareSong.setAdapter(adt);
            }
        } else {
            reLoadBeforSearch();
        }
    }

    /**
     * Puts the current tab's cached adapter back on the centre list and re-enables paging. A tab
     * that was never opened has a null adapter, which leaves the list empty. Tab 5 is rebuilt in
     * full through setBtnrequestsongClick, because its list is also the request list.
     */
    public void reLoadBeforSearch() {
        switch (SharePortalData.shareSongTabView) {
            case 0:
                lvShareSong.setAdapter(adtNearMe);
                break;
            case 1:
                lvShareSong.setAdapter(adtMyUpload);
                break;
            case 2:
                lvShareSong.setAdapter(adtTopView);
                break;
            case 3:
                lvShareSong.setAdapter(adtTopLike);
                break;
            case 4:
                lvShareSong.setAdapter(adtNewest);
                break;
            case 5:
                setBtnrequestsongClick();
                break;
            case 6:
                lvShareSong.setAdapter(adtAdmin);
                break;
            case 7:
                lvShareSong.setAdapter(adtFavorites);
                break;
        }
        isLoadMore = false;
    }

    /**
     * The tablet panes, found in setViewIfTablets. The setupLayoutRight methods swap out
     * everything inside layoutRight.
     */
    LinearLayout layoutLeft;
    LinearLayout layoutCenter;
    FrameLayout layoutRight;

    /**
     * Sets up the left pane. The my-uploads button appears only when that list is non-empty, so
     * for a signed-in user with an empty list the user's songs are fetched first; the admin and
     * favourites buttons wait for the same fetch.
     */
    public void setupLayoutLeft() {
        initBtnLayoutLeft();

        // A signed-in user whose upload list is already filled, for example from an earlier visit,
        // skips the fetch and gets the buttons at once.
        if (SharePortalData.uid != null && lsShareSongMyUpload.size() == 0) {

            getUserSongs(new ObjectListener() {
                @Override
                public void callback(Object object) {
                    showUserButtons();
                }
            });
        } else {
            showUserButtons();
        }

        // The null checks allow layouts that leave out any of these buttons.
        if (btnmostplay != null)
            btnmostplay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setBtnmostplayClick();
                }
            });

        if (btntoprate != null)
            btntoprate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setBtntoprateClick();
                }
            });

        if (btnnewest != null)
            btnnewest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setBtnnewestClick();
                }
            });

        if (btnnearme != null)
            btnnearme.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setBtnnearmeClick();
                }
            });

        if (btnrequestsong != null)
            btnrequestsong.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setBtnrequestsongClick();
                }
            });
    }

    /**
     * Finds every tab button of the left pane. btnTitle, found under R.id.button2, is the heading
     * above the centre list, and each tab method sets it.
     */
    public void initBtnLayoutLeft() {
        btnmyupload = (Button) findViewById(R.id.btnmyupload);
        btnmostplay = (Button) findViewById(R.id.btnmostplay);
        btntoprate = (Button) findViewById(R.id.btntoprate);
        btnnewest = (Button) findViewById(R.id.btnnewest);
        btnrequestsong = (Button) findViewById(R.id.btnrequestsong);
        btnnearme = (Button) findViewById(R.id.btnnearme);

        btnadmin = (Button) findViewById(R.id.btnadmin);
        btnfavorites = (Button) findViewById(R.id.btnfavorites);

        btnTitle = (TextView) findViewById(R.id.button2);
    }

    /**
     * Opens tab 1 on tablets. Its list is never queried here: getUserSongs fills it, and
     * getViewMyUpload only attaches an adapter.
     */
    public void setBtnmyuploadClick() {
        setColorBnt();
        btnmyupload.setBackgroundColor(getResources().getColor(
                R.color.colorcecece));
        getViewMyUpload(lvShareSong);

        // SharePortalData.sharedSong is the song that onPause saved, or the one left for the login
        // prompt. It is used once and cleared, so later tab switches open the tab's first song
        // instead.
        if (SharePortalData.sharedSong != null) {
            shareSong = SharePortalData.sharedSong;
            SharePortalData.sharedSong = null;
        } else
            shareSong = lsShareSongMyUpload.get(0);

        // This tab always opens a song on the right, while the others do so only when they have
        // one.
        setupLayoutRightShareSong();
        btnTitle.setText(getResources().getString(R.string.smy_uploads)
                .toUpperCase());
        lvShareSong.setBackgroundColor(Color.alpha(Color.TRANSPARENT));

        // Stored last, so onPause and later searches see the tab now shown.
        SharePortalData.shareSongTabView = 1;
    }

    /**
     * Opens tab 2. The song tabs follow the same steps: reset the button backgrounds, highlight
     * this one, fill the list, open a song on the right, set the title and store the tab code.
     * When the list is still empty a query is running, and its callback opens the first song
     * itself.
     */
    public void setBtnmostplayClick() {
        setColorBnt();

        btnmostplay.setBackgroundColor(getResources().getColor(
                R.color.colorcecece));
        getViewMostplay(lvShareSong);

        if (SharePortalData.sharedSong != null) {
            shareSong = SharePortalData.sharedSong;
            SharePortalData.sharedSong = null;
            setupLayoutRightShareSong();
        } else {

            // An empty list leaves the right pane as it was until the query callback fills it.
            if (lsShareSongTopView.size() > 0) {
                shareSong = lsShareSongTopView.get(0);
                setupLayoutRightShareSong();
            }
        }

        btnTitle.setText(getResources().getString(R.string.s_most_play)
                .toUpperCase());

        lvShareSong.setBackgroundColor(Color.alpha(Color.TRANSPARENT));
        SharePortalData.shareSongTabView = 2;
    }

    /**
     * Opens tab 3, sorted by likes; getViewTopRate fetches and sorts every song on first use.
     */
    public void setBtntoprateClick() {
        setColorBnt();
        btntoprate.setBackgroundColor(getResources().getColor(
                R.color.colorcecece));
        getViewTopRate(lvShareSong);

        if (SharePortalData.sharedSong != null) {
            shareSong = SharePortalData.sharedSong;
            SharePortalData.sharedSong = null;
            setupLayoutRightShareSong();
        } else {
            if (lsShareSongTopLike.size() > 0) {
                shareSong = lsShareSongTopLike.get(0);
                setupLayoutRightShareSong();
            }
        }

        btnTitle.setText(getResources().getString(R.string.s_top_rate)
                .toUpperCase());
        lvShareSong.setBackgroundColor(Color.alpha(Color.TRANSPARENT));

        SharePortalData.shareSongTabView = 3;
    }

    /**
     * Opens tab 4, sorted by creation time; getViewNewest fetches and sorts every song on first
     * use.
     */
    public void setBtnnewestClick() {
        setColorBnt();
        btnnewest.setBackgroundColor(getResources().getColor(
                R.color.colorcecece));
        getViewNewest(lvShareSong);

        if (SharePortalData.sharedSong != null) {
            shareSong = SharePortalData.sharedSong;
            SharePortalData.sharedSong = null;
            setupLayoutRightShareSong();
        } else {
            if (lsShareSongNewest.size() > 0) {
                shareSong = lsShareSongNewest.get(0);
                setupLayoutRightShareSong();
            }
        }

        btnTitle.setText(getResources().getString(R.string.s_newest)
                .toUpperCase());
        lvShareSong.setBackgroundColor(Color.alpha(Color.TRANSPARENT));

        SharePortalData.shareSongTabView = 4;
    }

    /**
     * Opens tab 0. Its heading is the featured string, and getViewNearMe queries the user's
     * country first.
     */
    public void setBtnnearmeClick() {
        setColorBnt();
        btnnearme.setBackgroundColor(getResources().getColor(
                R.color.colorcecece));
        getViewNearMe(lvShareSong);
        if (SharePortalData.sharedSong != null) {
            shareSong = SharePortalData.sharedSong;
            SharePortalData.sharedSong = null;
            setupLayoutRightShareSong();
        } else {
            if (lsShareSongNearMe.size() > 0) {
                shareSong = lsShareSongNearMe.get(0);
                setupLayoutRightShareSong();
            }
        }

        btnTitle.setText(getResources().getString(R.string.s_featured)
                .toUpperCase());
        lvShareSong.setBackgroundColor(Color.alpha(Color.TRANSPARENT));
        SharePortalData.shareSongTabView = 0;
    }

    /**
     * Opens tab 5. The request form replaces the right pane, and the centre list shows requests
     * instead of songs.
     */
    public void setBtnrequestsongClick() {
        setColorBnt();
        btnrequestsong.setBackgroundColor(getResources().getColor(
                R.color.colorcecece));
        // On tablets this is the same view as lvShareSong, so the requests take the centre list's
        // place.
        lvRequestSong = (ListView) findViewById(R.id.listView5);
        // Until the requested songs are in, the list stays empty; getRequestSong fills it.
        if (SharePortalData.lsRequestedSong != null) {
            rsAdapter = new AdapterListRequestSong(this,
                    R.layout.fragment_a_requestsong,
                    SharePortalData.lsRequestedSong);
            lvRequestSong.setAdapter(rsAdapter);
            // Refetches the user's own requests each time the tab opens, so the sent marks stay
            // current.
            getAllUserRequestedSong();
        } else {
            lvRequestSong.setAdapter(null);
        }
        setupLayoutRightRequestSong();
        btnTitle.setText(getResources().getString(R.string.s_request_songs)
                .toUpperCase());
        // Turns the centre list white while it shows requests. The song tabs set it back with
        // Color.alpha(Color.TRANSPARENT), which is 0, and colour 0 is fully transparent.
        lvShareSong.setBackgroundColor(Color.WHITE);
        SharePortalData.shareSongTabView = 5;

        // The comment pane was just replaced by the form, so its listener is stopped.
        if (setViewCommentActivity != null)
            setViewCommentActivity.stopListen();
    }

    /**
     * Opens tab 6; showUserButtons makes its button visible and clickable only for an admin.
     */
    public void setBtnadminClick() {
        setColorBnt();
        btnadmin.setBackgroundColor(getResources().getColor(
                R.color.colorcecece));
        getViewAdmin(lvShareSong);

        if (SharePortalData.sharedSong != null) {
            shareSong = SharePortalData.sharedSong;
            SharePortalData.sharedSong = null;
            setupLayoutRightShareSong();
        } else {
            if (lsShareSongAdmin.size() > 0) {
                shareSong = lsShareSongAdmin.get(0);
                setupLayoutRightShareSong();
            }
        }

        btnTitle.setText(getResources().getString(R.string.s_admin)
                .toUpperCase());
        lvShareSong.setBackgroundColor(Color.alpha(Color.TRANSPARENT));
        SharePortalData.shareSongTabView = 6;

    }

    /**
     * Opens tab 7. Favourites are never queried here; getUserSongs fills the list.
     */
    public void setBtnfavoritesClick() {
        setColorBnt();
        btnfavorites.setBackgroundColor(getResources().getColor(
                R.color.colorcecece));
        getViewFavorites(lvShareSong);

        if (SharePortalData.sharedSong != null) {
            shareSong = SharePortalData.sharedSong;
            SharePortalData.sharedSong = null;
            setupLayoutRightShareSong();
        } else {
            if (lsShareSongsFavorites.size() > 0) {
                shareSong = lsShareSongsFavorites.get(0);
                setupLayoutRightShareSong();
            }
        }

        btnTitle.setText(getResources().getString(R.string.s_favorites)
                .toUpperCase());
        lvShareSong.setBackgroundColor(Color.alpha(Color.TRANSPARENT));
        SharePortalData.shareSongTabView = 7;
    }

    public Button btnmostplay;
    public Button btntoprate;
    public Button btnnewest;
    public Button btnrequestsong;
    public Button btnnearme;
    public Button btnadmin;
    public Button btnfavorites;

    TextView btnTitle;

    /**
     * Reopens the tablet tab saved in SharePortalData.shareSongTabView and scrolls to the row that
     * onPause saved. Tablet tab codes: 0 near me, 1 my uploads, 2 most play, 3 top rate, 4 newest,
     * 5 request songs, 6 admin, 7 favourites. On phones, onPause stores the ViewPager position in the same
     * field, so the two numberings must not be mixed.
     */
    public void chosseTabViewTablets() {
        switch (SharePortalData.shareSongTabView) {
            case 0:
                setBtnnearmeClick();

                break;
            case 1:
                setBtnmyuploadClick();

                break;
            case 2:
                setBtnmostplayClick();

                break;
            case 3:
                setBtntoprateClick();

                break;
            case 4:
                setBtnnewestClick();

                break;
            case 5:
                setBtnrequestsongClick();

                break;
            case 6:
                setBtnadminClick();

                break;
            case 7:
                setBtnfavoritesClick();

                break;
        }
        // Runs after the tab's adapter is set. A tab still waiting on its first query has no rows
        // yet, so the saved position cannot take effect there.
        lvShareSong.setSelection(SharePortalData.listViewPosition);
    }

    public Button btnmyupload;

    /**
     * Page size of the paged queries; the full-list queries ask for 1000 instead.
     */
    public static int limited = 10;

    /**
     * Counted songs between two ad placeholders after the first, set by initParaLoadAds from the
     * screen height.
     */
    public static int distanceToLoadAds = 0;

    /**
     * Resets every tab button to the theme's selectable background, undoing the highlight; each
     * tab method then colours its own button. It needs initBtnLayoutLeft to have run first,
     * because it touches every button field.
     */
    public void setColorBnt() {
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                outValue, true);
        btnadmin.setBackgroundResource(outValue.resourceId);
        btnmostplay.setBackgroundResource(outValue.resourceId);
        btnmyupload.setBackgroundResource(outValue.resourceId);
        btnnearme.setBackgroundResource(outValue.resourceId);
        btnrequestsong.setBackgroundResource(outValue.resourceId);
        btntoprate.setBackgroundResource(outValue.resourceId);
        btnnewest.setBackgroundResource(outValue.resourceId);
        btnrequestsong.setBackgroundResource(outValue.resourceId);
        btnfavorites.setBackgroundResource(outValue.resourceId);
    }

    /**
     * Sets up the tablet centre list and its paging, then the left pane, then reopens the saved
     * tab. That order matters: chosseTabViewTablets calls setColorBnt, which needs the buttons
     * setupLayoutLeft finds.
     */
    public void setupLayoutCenter() {
        lvShareSong = (ListView) findViewById(R.id.listView5);

        lvShareSong.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            // onScroll fires again and again while the last row is visible. isLoadMore stops a
            // second query from starting until the running one calls back. The tab codes here are
            // the tablet ones: 2 most play, 0 near me. The other tabs come whole from one query
            // (the server orders songs by play count only) and never page.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // load the next page when the last item becomes visible
                if (totalItemCount > 0)
                    if (firstVisibleItem + visibleItemCount == totalItemCount
                            && !isLoadMore) {
                        // Worked check: 5 rows visible from row 5 of 10 gives 5 + 5 = 10, so the
                        // last row is on screen. totalItemCount counts ad placeholders as rows
                        // too.
                        int tabindex = SharePortalData.shareSongTabView;

                        if (tabindex == 2) {
                            if (!topViewIsLoadDone) {
                                isLoadMore = true;
                                loadMoreShareSongTopView();
                            }
                        }

                        if (tabindex == 0) {
                            if (!nearMeIsLoadDone) {
                                isLoadMore = false;
                                loadMoreShareSongNearme();
                            }
                        }
                    }
            }
        });

        lvShareSong.setBackgroundColor(Color.alpha(Color.TRANSPARENT));
        setupLayoutLeft();
        chosseTabViewTablets();
    }

    /**
     * Replaces the right pane with a new comment view for shareSong, so shareSong must be set
     * before this call.
     */
    public void setupLayoutRightShareSong() {
        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent; addView then gives it layoutRight's default layout params.
        View rightView = inflater.inflate(R.layout.activity_comment_tablets,
                null, true);

        layoutRight.removeAllViews();
        layoutRight.addView(rightView);

        // A new SetViewCommentActivity is made for each song shown. getUserInfo and the stop calls
        // reach whichever one this field holds at the time.
        setViewCommentActivity = new SetViewCommentActivity(rightView, TabActivity.this);

        setViewCommentActivity.sharedSong = shareSong;
        setViewCommentActivity.setView();
    }

    /**
     * Replaces the right pane with the requested song that SharePortalData.aRequestedSong holds:
     * its request button, related songs and comments.
     */
    public void setupLayoutRightARequestSong() {
        LayoutInflater inflater = getLayoutInflater();
        View rightView = inflater.inflate(R.layout.activity_arequest_song,
                null, true);

        layoutRight.removeAllViews();
        layoutRight.addView(rightView);

        // The comment pane is being replaced, so its listener is stopped before the reference is
        // dropped.
        if (setViewCommentActivity != null)
            setViewCommentActivity.stopListen();
        setViewCommentActivity = null;

        SetViewARequestSongLayout.getInstance(rightView, TabActivity.this, SharePortalData.aRequestedSong).setView();
        // Used once and cleared, so a later call cannot show a stale request.
        SharePortalData.aRequestedSong = null;
    }

    // request song
    EditText edttitle;
    EditText edtartist;

    /**
     * Replaces the right pane with the tablet request form. It holds title and artist fields that
     * filter the existing requests as you type, and a button that sends a new request.
     */
    public void setupLayoutRightRequestSong() {
        LayoutInflater inflater = getLayoutInflater();
        View rightView = inflater.inflate(
                R.layout.activity_requestsong_tablets, null, true);
        layoutRight.removeAllViews();
        layoutRight.addView(rightView);

        // Looked up after addView, so findViewById finds the fields of the form just added.
        edttitle = (EditText) findViewById(R.id.edttitle);
        edtartist = (EditText) findViewById(R.id.edtArtist);
        // Both fields share one watcher, so a change to either refilters by both.
        edttitle.addTextChangedListener(HandleTextchange);
        edtartist.addTextChangedListener(HandleTextchange);
        tvYouMayBeLikeThis = (TextView) findViewById(R.id.tvYouMayBeLikeThis);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabplay);
        if (fab != null)
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestASong();
                }
            });
    }

    // when text change handle
    TextWatcher HandleTextchange = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            txtchange();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    // get text change
    public void txtchange() {
        // create list result to display
        ArrayList<RequestedSong> lsResSeach = new ArrayList<RequestedSong>();

        for (RequestedSong requestSong : SharePortalData.lsRequestedSong) {
            if (requestSong.getTitle().toUpperCase().contains(edttitle.getText().toString().toUpperCase())
                    && requestSong.getArtist().toUpperCase().contains(edtartist.getText().toString().toUpperCase())) {
                lsResSeach.add(requestSong);
            }
        }

        // set list view to match if list result request song have or is empty
        lv = (ListView) findViewById(R.id.listView3);
        TextView txtDescribe = (TextView) findViewById(R.id.txtDescribe);

        // The matches show only when there are some and at least one field has text. Otherwise the
        // description text shows in their place, so both fields empty never lists every request.
        if (lsResSeach.size() > 0
                && (edttitle.getText().toString().length() > 0 || edtartist
                .getText().toString().length() > 0)) {
            lv.setVisibility(View.VISIBLE);
            tvYouMayBeLikeThis.setVisibility(View.VISIBLE);
            txtDescribe.setVisibility(View.GONE);

            rsAdapter2 = new AdapterListRequestSong(TabActivity.this,
                    R.layout.fragment_a_requestsong_tablets, lsResSeach);
            lv.setAdapter(rsAdapter2);
        } else {
            lv.setVisibility(View.GONE);
            tvYouMayBeLikeThis.setVisibility(View.GONE);
            txtDescribe.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs a signed-in user. An empty title sends nothing but still hides the keyboard. The
     * fields are cleared only after a send, and the new request joins the list.
     */
    public void requestASong() {
        if (SharePortalData.uid != null) {

            if (edttitle.getText().toString().length() > 0) {
                // The returned request is appended at once, and the adapter is notified so an open
                // request list shows it.
                RequestedSong newRequestedSong = databaseUtils.sendNewReqestSong(edttitle.getText().toString(), edtartist.getText().toString(),
                        SharePortalData.uid);
                SharePortalData.lsRequestedSong.add(newRequestedSong);
                if (rsAdapter != null)
                    rsAdapter.notifyDataSetChanged();
                edttitle.setText("");
                edtartist.setText("");
                Toast.makeText(this, getResources().getString(R.string.s_request_sent), Toast.LENGTH_LONG).show();
            }
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getCurrentFocus() != null)
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            PerformLogin.showDialog(TabActivity.this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getCurrentFocus() != null)
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex) {
            ;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Read from a boolean resource, so the value follows the resource configuration. Both the
     * layout choice in onCreate and many tablet-only branches depend on it.
     */
    public boolean isTablet() {
        return getResources().getBoolean(R.bool.isTab);
    }

    /**
     * Works out ad spacing from the usable screen height in dp, with 60dp taken off. Worked at
     * 1920 px and density 3: 1920 / 3 - 60 = 580 dp, and 580 / 160 = 3, plus 1 gives
     * distanceToLoadAds = 4.
     */
    public void initParaLoadAds() {
        int heightSizePixel = getWindowManager().getDefaultDisplay().getHeight();

        float heightSizeDp = heightSizePixel
                / getResources().getDisplayMetrics().density - 60;

        Log.d(TAG, "HeightSize dp: " + heightSizeDp);

        // The cast applies to heightSizeDp before the division, so the division is integer
        // division and 580 / 160 is 3.
        distanceToLoadAds = ((int) heightSizeDp / 160) + 1;
        // nextInt(2) is 0 or 1, so the first ad comes after the 3rd or 4th counted song.
        indexAdsStart = new Random().nextInt(2) + 3;
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode, so a swipe shows them only
     * briefly. The flags exist from Jelly Bean on.
     */
    public void setFullScreen() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE//
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION//
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN//
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION//
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY//
                                | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Wires the back button, which is found under R.id.imageView9. It hides the keyboard, stops
     * the tablet comment listener, then leaves through goBackToCoronaActivity with true.
     */
    public void setupButtonBack() {
        Button btnback = (Button) findViewById(R.id.imageView9);
        if (btnback != null) {
            btnback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (getCurrentFocus() != null)
                            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Only the tablet layout holds a comment pane in this activity.
                    if (isTablet()) {
                        if (setViewCommentActivity != null)
                            setViewCommentActivity.stopListen();

                    }

                    SharePortalController.getInstance().goBackToCoronaActivity(TabActivity.this, true);
                }
            });
        }
    }

    /**
     * Order matters here. The extras go into SharePortalData before anything reads them.
     * initParaLoadAds runs before any list is filled because pushShareSongToList reads its values.
     * changeLanguage runs before setContentView so that layouts inflate with the chosen locale.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "TabActivity: onCreate: ");
        // Kept true from the start, the restart and the resume callbacks until a pause, stop or
        // destroy sets it false.
        SharePortalData.isHasActivityVisible = true;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setFullScreen();
        UiChangeListener();
        databaseUtils = DatabaseUtils.getInstance(getApplicationContext());
        SharePortalData.rootUrl = getResources().getString(R.string.rootURL);
        // progress dialog

        progress = new ProgressDialog(TabActivity.this);
        progress.setTitle(getResources().getString(R.string.s_please_wait));
        progress.setMessage(getResources().getString(
                R.string.s_getting_song_list));
        // Back can cancel the dialog, but touching outside it cannot.
        progress.setCancelable(true);
        progress.setCanceledOnTouchOutside(false);

        SharePortalData.uid = getIntent().getStringExtra("uid");
        SharePortalData.countryCode = getIntent().getStringExtra("countryCode");
        SharePortalData.userLang = getIntent().getStringExtra("userLang");

        Log.d(TAG, "userLang: " + SharePortalData.userLang);

        if (SharePortalData.userLang != null) {
            changeLanguage(SharePortalData.userLang);
        }

        getCountryCode();

        Log.d(TAG, "uid + countryCode:" + SharePortalData.uid + SharePortalData.countryCode);

        // Defaults to false when the extra is absent.
        SharePortalData.isVIPMember = getIntent().getBooleanExtra("isVIPMember", false);
        Log.d(TAG, "ISVIP On TAB: " + SharePortalData.isVIPMember);
        if (SharePortalData.uid != null) {
            getUserInfo();
        }

        initParaLoadAds();

        // Starts the search source query early, so it can answer before the user types.
        getLsSearch();

        // The request list is static, so a reopened portal reuses it instead of querying again.
        if (SharePortalData.lsRequestedSong == null)

            getRequestSong();

        // Phones size their rows from the full screen width in dp; tablets compute widthCenterDp
        // in setViewIfTablets instead.
        if (!isTablet()) {
            widthCenterDp = (int) (getWindowManager().getDefaultDisplay().getWidth() / getResources().getDisplayMetrics().density);
            setContentView(R.layout.activity_tab);
            setupButtonBack();
            getShareSong();
            setUpSearchView();
        } else {
            setContentView(R.layout.activity_tab_taplets);
            // The tablet path builds its lists through setViewIfTablets. Only the phone path calls
            // getShareSong to build the pager.
            this.setViewIfTablets();
        }

    }


    private ArrayList<SharedSong> searchListShareSong;
    private ArrayList<RequestedSong> searchListRequestSong;

    /**
     * Styles the phone SearchView white and routes each query change to searchTextChange(String).
     */
    public void setUpSearchView() {
        searchView = (SearchView) findViewById(R.id.searchView);
        searchView.setQueryHint(Html.fromHtml("<font color = #ffffff>" + getResources().getString(R.string.s_search_for_song) + "</font>"));

        // Finds the SearchView's own text field by its platform id name, to colour the typed text
        // white.
        int searchSrcTextId = getResources().getIdentifier("android:id/search_src_text", null, null);
        EditText searchEditText = (EditText) searchView.findViewById(searchSrcTextId);
        searchEditText.setTextColor(Color.WHITE);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // already happens on each change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                try {
                    searchTextChange(newText);
                } catch (Exception ex) {
                    Log.d(TAG, "Exception onQueryTextChange: " + ex.getMessage());
                }
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                return false;
            }
        });

    }

    /**
     * Builds the phone tabs. Pager positions are: 0 featured; then my uploads, only when a user is
     * signed in and has uploads; then most play, top rate, newest; favourites for a signed-in
     * user; request songs; and admin last, for admins only. The newInstance arguments (0, 1, 2, 3,
     * 4, 7, 5, 6) are the fragments' own codes, not pager positions. searchTextChange(String)
     * relies on this order.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(PlaceholderFragment.newInstance(0), getResources().getString(R.string.s_featured).toUpperCase());
        if (SharePortalData.uid != null && lsShareSongMyUpload.size() > 0) {
            adapter.addFragment(PlaceholderFragment.newInstance(1), getResources().getString(R.string.s_share_my_song).toUpperCase());
        }
        adapter.addFragment(PlaceholderFragment.newInstance(2), getResources().getString(R.string.s_most_play).toUpperCase());
        adapter.addFragment(PlaceholderFragment.newInstance(3), getResources().getString(R.string.s_top_rate).toUpperCase());
        adapter.addFragment(PlaceholderFragment.newInstance(4), getResources().getString(R.string.s_newest).toUpperCase());
        if (SharePortalData.uid != null) {
            adapter.addFragment(PlaceholderFragment.newInstance(7), getResources().getString(R.string.s_favorites).toUpperCase());
        }
        adapter.addFragment(PlaceholderFragment.newInstance(5), getResources().getString(R.string.s_request_songs).toUpperCase());

        // The admin page comes last, after request songs, which is why searchTextChange(String)
        // treats every page past the request page as admin.
        if (SharePortalData.isAdmin)
            adapter.addFragment(PlaceholderFragment.newInstance(6), getResources().getString(R.string.s_admin).toUpperCase());

        viewPager.setAdapter(adapter);
    }

    /**
     * Refreshes the adapter of the open tab by tablet code. Code 5 does nothing, because the
     * request list uses rsAdapter rather than a song adapter.
     */
    public void adapterNotifyDataSetChanged() {
        switch (SharePortalData.shareSongTabView) {
            case 0:// adtNearMe
                if (adtNearMe != null) {
                    adtNearMe.notifyDataSetChanged();
                }
                break;
            case 1:
                if (adtMyUpload != null) {
                    adtMyUpload.notifyDataSetChanged();
                }
                break;
            case 2:
                if (adtTopView != null) {
                    adtTopView.notifyDataSetChanged();
                }
                break;
            case 3:
                if (adtTopLike != null)
                    adtTopLike.notifyDataSetChanged();

                break;
            case 4:
                if (adtNewest != null)
                    adtNewest.notifyDataSetChanged();

                break;
            case 5:
                break;
            case 6:
                if (adtAdmin != null) {
                    adtAdmin.notifyDataSetChanged();
                }
                break;
            case 7:
                if (adtFavorites != null) {
                    adtFavorites.notifyDataSetChanged();
                }
                break;
        }
    }

    // get request song
    public void getRequestSong() {
        // The requested songs come by count, highest first. The ones the user requested are
        // marked once that list is in. onCreate calls this only while lsRequestedSong is null; it
        // is an empty list until the answer comes.
        SharePortalData.lsRequestedSong = new ArrayList<RequestedSong>();
        // Up to 1000 requests in one query from offset 0; there is no paging.
        databaseUtils.getRequestSong(false, 1000, 0, new FindCallback<RequestedSong>() {
            @Override
            public void done(List<RequestedSong> objects, ParseException e) {
                if (objects != null) {
                    SharePortalData.lsRequestedSong = new ArrayList<RequestedSong>(objects);
                    markUserRequestedSong();
                    // The request tab may already be open without an adapter. On tablets its list is
                    // the centre list, which shows requests only while tab 5 is chosen.
                    if (lvRequestSong != null && (!isTablet() || SharePortalData.shareSongTabView == 5)) {
                        rsAdapter = new AdapterListRequestSong(TabActivity.this,
                                isTablet() ? R.layout.fragment_a_requestsong : R.layout.a_requestsong, SharePortalData.lsRequestedSong);
                        lvRequestSong.setAdapter(rsAdapter);
                    }
                } else {
                    Log.d(TAG, "getRequestSong err: " + e.getMessage());
                }
            }
        });
    }

    /**
     * The ids of the songs the signed-in user requested, into SharePortalData.lsUserRequestedSong;
     * those songs show as sent.
     */
    public void getAllUserRequestedSong() {
        if (SharePortalData.uid != null) {
            databaseUtils.getUserRequestedSong(SharePortalData.uid, false, 1000, 0, new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {
                    if (objects != null) {
                        // Replaced whole on each answer, so it holds only the latest result.
                        SharePortalData.lsUserRequestedSong = new ArrayList<String>();
                        for (ParseObject obj : objects) {
                            SharePortalData.lsUserRequestedSong.add(obj.getString("requestId"));
                        }
                        // Marks are only set, never cleared, so a song once marked as sent stays
                        // marked.
                        markUserRequestedSong();
                        if (rsAdapter != null)
                            rsAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Sets isRequest on each request whose object id is among the user's requested ids. Both
     * getRequestSong and getAllUserRequestedSong call it when their data arrives, so the marks
     * appear whichever answer comes second.
     */
    public void markUserRequestedSong() {
        if (SharePortalData.lsRequestedSong != null && SharePortalData.lsUserRequestedSong != null) {
            for (RequestedSong requestedSong : SharePortalData.lsRequestedSong) {
                if (SharePortalData.lsUserRequestedSong.contains(requestedSong.getObjectId()))
                    requestedSong.isRequest = true;
            }
        }
    }

    /**
     * For a signed-in user: whether the user is an admin, the songs the user liked, then every
     * song, from which the user's uploads and favourites are taken. The listener runs when all
     * are in.
     */
    public void getUserSongs(final ObjectListener objectListener) {
        databaseUtils.checkIsAdmin(SharePortalData.uid, new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // An error or an empty answer both mean not admin.
                SharePortalData.isAdmin = objects != null && objects.size() > 0;
                databaseUtils.getUserLikedSong(SharePortalData.uid, false, 1000, 0, new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        // Reset even when the query fails, so a failed query leaves no likes from
                        // an earlier call.
                        SharePortalData.lsUserLikedSong = new ArrayList<String>();
                        if (objects != null) {
                            for (ParseObject obj : objects) {
                                SharePortalData.lsUserLikedSong.add(obj.getString("songId"));
                            }
                        }
                        // Fetches up to 1000 songs in one query and sorts them into the user's
                        // lists here.
                        databaseUtils.getShareSongs(null, false, false, 1000, 0, new FindCallback<SharedSong>() {
                            @Override
                            public void done(List<SharedSong> objects, ParseException e) {
                                // Cleared first, so a second call does not duplicate songs.
                                lsShareSongMyUpload.clear();
                                lsShareSongsFavorites.clear();
                                if (objects != null) {
                                    for (SharedSong aSong : objects) {
                                        // SharePortalData.uid must be non-null here; both callers
                                        // check it before calling.
                                        if (SharePortalData.uid.equals(aSong.getUserIdShare()))
                                            lsShareSongMyUpload.add(aSong);
                                        if (aSong.checkIsLike())
                                            lsShareSongsFavorites.add(aSong);
                                    }
                                }
                                // Called on every path, success or failure, so the buttons or the
                                // pager are always built.
                                objectListener.callback(null);
                            }
                        });
                    }
                });
            }
        });
    }

    // get shareSong
    public void getShareSong() {
        // The pager is built only after the user's songs are in, because setupViewPager adds the
        // my-uploads tab only when that list is non-empty, and the admin tab for an admin.
        if (SharePortalData.uid != null && lsShareSongMyUpload.size() == 0) {

            getUserSongs(new ObjectListener() {
                @Override
                public void callback(Object object) {
                    setViewPager();
                }
            });
        } else {
            setViewPager();
        }
    }

    /**
     * Shows the left-pane buttons of a signed-in user: my uploads when there are any, favourites,
     * and admin for an admin.
     */
    public void showUserButtons() {
        if (lsShareSongMyUpload.size() > 0) {
            btnmyupload.setVisibility(View.VISIBLE);
            btnmyupload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setBtnmyuploadClick();
                }
            });
        }

        if (SharePortalData.uid != null) {
            btnfavorites.setVisibility(View.VISIBLE);
            btnfavorites.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setBtnfavoritesClick();
                }
            });
        }

        if (SharePortalData.isAdmin) {
            btnadmin.setVisibility(View.VISIBLE);
            btnadmin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setBtnadminClick();
                }
            });
        }
    }

    private TabLayout tabLayout;

    /**
     * Finds the pager, fills it with tabs and links the tab strip to it.
     */
    public void setViewPager() {
        mViewPager = (ViewPager) findViewById(R.id.container);
        setupViewPager(mViewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabs);

        // The tab strip is optional in the layout; without it the pager still swipes.
        if (tabLayout != null)
            tabLayout.setupWithViewPager(mViewPager);

        // On phones shareSongTabView holds the pager position saved by onPause, so this reopens
        // the last page shown.
        mViewPager.setCurrentItem(SharePortalData.shareSongTabView);
    }

    /**
     * Appends the songs of one query result to arrayList, in the order the query gave them. A
     * failed query (null) adds nothing. Non-admin lists also get ad placeholders, songs with the
     * id "-1", spaced by indexAdsStart and distanceToLoadAds. Both values must be set by
     * initParaLoadAds before the first call.
     */
    public void pushShareSongToList(List<SharedSong> objects,
                                    ArrayList<SharedSong> arrayList, Boolean isTabAdmin) {

        if (objects != null) {
            // i counts the songs eligible for ads, and j is the count at which the next
            // placeholder goes. Both restart on each call, so each appended batch gets its own ad
            // layout. Worked with indexAdsStart 3 and distanceToLoadAds 4: placeholders follow the
            // 3rd, 7th and 11th counted songs.
            int i = 0;
            int j = indexAdsStart;
            Log.d(TAG, "arraylist.size1: " + arrayList.size());

            for (SharedSong asong : objects) {
                // Admin lists take every song and never get ad placeholders.
                if (isTabAdmin) {
                    arrayList.add(asong);
                } else {

                    // Only accepted songs and the signed-in user's own songs count toward ad
                    // spacing. The others are added but not counted.
                    if (!asong.getUserIdShare().equals(SharePortalData.uid) && !asong.getStatus().equals("accept")) {
                        arrayList.add(asong);
                    } else {
                        arrayList.add(asong);

                        // insert an ads placeholder after every distanceToLoadAds songs
                        i++;
                        if (i == j) {
                            SharedSong ads = new SharedSong();
                            ads.setSongId("-1");
                            arrayList.add(ads);
                            j = j + distanceToLoadAds;
                        }
                    }
                }
            }

            Log.d(TAG, "arraylist.size2: " + arrayList.size());
        }

    }

    /**
     * The number of songs in the list, ad placeholders left out: where the next page starts.
     */
    public int countShareSong(ArrayList<SharedSong> ls) {
        int count = 0;
        for (SharedSong asong : ls) {
            if (!asong.getSongId().equals("-1"))
                count++;
        }
        return count;
    }

    /**
     * Fetches the next page ordered by play count, after the songs already in the list. The
     * scroll listener set isLoadMore, and every path here must reset it or paging stops for
     * good.
     */
    public void loadMoreShareSongTopView() {
        Log.d(TAG, "LOAD More topview");
        if (lsShareSongTopView != null
                && lsShareSongTopView.size() > 0) {

            // Asks for the next page of `limited` songs, from the count of real songs already
            // shown.
            databaseUtils.getShareSongs(null, false, false, limited, countShareSong(lsShareSongTopView),
                    new FindCallback<SharedSong>() {
                        @Override
                        public void done(List<SharedSong> objects, ParseException e) {
                            // An empty page sets topViewIsLoadDone. After that, scrolling to the
                            // bottom no longer queries this tab.
                            if (objects != null && objects.size() > 0) {
                                pushShareSongToList(objects,
                                        lsShareSongTopView,
                                        false);
                                if (adtTopView != null) {
                                    adtTopView.notifyDataSetChanged();
                                }
                            } else
                                topViewIsLoadDone = true;

                            isLoadMore = false;
                        }
                    });
        } else {
            isLoadMore = false;
        }
    }

    /**
     * Near-me gets a single extra page. When the list holds the songs of the user's country, the
     * songs of the other countries are appended, by play count. nearMeIsLoadDone is set right away
     * on both paths, so this runs at most once per activity instance.
     */
    public void loadMoreShareSongNearme() {
        Log.d(TAG, "LOAD More Nearme");
        if (lsShareSongNearMe != null
                && lsShareSongNearMe.size() > 0) {

            // The last entry can be a placeholder, which has no country code, so the song before
            // it is used. A placeholder always follows a song, so the list then holds at least two
            // entries.
            SharedSong lastSong = lsShareSongNearMe
                    .get(lsShareSongNearMe.size() - 1);
            if (lastSong.getSongId().equals("-1"))
                lastSong = lsShareSongNearMe
                        .get(lsShareSongNearMe.size() - 2);

            // Compares the last real song's country with the user's country; when they differ,
            // there is no query and isLoadMore is cleared at once.
            if (SharePortalData.countryCode != null && SharePortalData.countryCode.equals(lastSong.getCountryCode())) {
                databaseUtils.getShareSongs(SharePortalData.countryCode, false, false, limited, 0, new FindCallback<SharedSong>() {
                    @Override
                    public void done(List<SharedSong> objects, ParseException e) {
                        pushShareSongToList(objects,
                                lsShareSongNearMe, false);

                        adtNearMe.notifyDataSetChanged();

                        isLoadMore = false;
                    }
                });
            } else
                isLoadMore = false;
            nearMeIsLoadDone = true;
        } else {
            isLoadMore = false;
        }

    }

    /**
     * The country code arrives asynchronously and overwrites the one from the intent; a null
     * answer keeps it.
     */
    public void getCountryCode() {
        SharedSongUtils.getInstance().getCountryCode(new ObjectListener() {
            @Override
            public void callback(Object object) {
                Log.d(TAG, "getCountryCode: " + object);
                if (object != null)
                    SharePortalData.countryCode = (String) object;
            }
        });
    }

    /**
     * Fills the user's profile (name and photo for the comment box) once the user record arrives.
     * If the comment pane is open, loadImvComment runs again.
     */
    public void getUserInfo() {


        databaseUtils.getUserInfo(SharePortalData.uid,
                new GetCallback<User>() {
            @Override
            public void done(User object, ParseException e) {
                // On failure the user record is left as it was and the comment view is not
                // reloaded.
                if (e == null) {
                    SharePortalData.user = object;

                    if (setViewCommentActivity != null) {
                        setViewCommentActivity.loadImvComment();
                    }
                }

            }
        });
    }

    /**
     * Shows the user's uploads without querying; getUserSongs fills the list before the tab
     * becomes reachable.
     */
    public void getViewMyUpload(ListView lvShareSong) {

        adtMyUpload = new AdapterListSong(this,
                R.layout.fragment_a_song, lsShareSongMyUpload);

        lvShareSong.setAdapter(adtMyUpload);
    }

    /**
     * The songs the signed-in user liked, newest like first; liking and unliking on any list keeps
     * it current.
     */
    public void getViewFavorites(ListView lvShareSong) {

        adtFavorites = new AdapterListSong(this,
                R.layout.fragment_a_song, lsShareSongsFavorites);

        lvShareSong.setAdapter(adtFavorites);
    }

    /**
     * A tab list is filled in this order. First the in-memory list, if it is non-empty. Otherwise
     * a query, with the progress dialog shown. On tablets a fresh query also opens its first song
     * in the right pane.
     */
    public void getViewMostplay(final ListView lvShareSong) {
        if (lsShareSongTopView == null
                || lsShareSongTopView.size() == 0) {
            if (!progress.isShowing())
                progress.show();
            // Fetches the first page, `limited` songs from offset 0; loadMoreShareSongTopView
            // fetches later pages as the list scrolls.
            databaseUtils.getShareSongs(null, false, false, limited, 0, new FindCallback<SharedSong>() {
                @Override
                public void done(List<SharedSong> objects, ParseException e) {
                    pushShareSongToList(objects, lsShareSongTopView, false);
                    // Only tablets have a right pane to open the first song in.
                    if (isTablet() && lsShareSongTopView.size() > 0) {
                        shareSong = lsShareSongTopView.get(0);
                        setupLayoutRightShareSong();
                    }

                    adtTopView = new AdapterListSong(TabActivity.this,
                            R.layout.fragment_a_song, lsShareSongTopView);

                    lvShareSong.setAdapter(adtTopView);
                    // The dialog is left alone while the activity is finishing; onPause, onStop
                    // and onDestroy dismiss it anyway.
                    progressDismissIfNotFinsh();
                }

            });
        } else {
            adtTopView = new AdapterListSong(this,
                    R.layout.fragment_a_song, lsShareSongTopView);

            lvShareSong.setAdapter(adtTopView);
        }
    }

    /**
     * Newest first. The server orders songs by play count only, so this list, top rate and admin
     * take every song at once and sort them here.
     */
    public void getViewNewest(final ListView lvShareSong) {
        if (lsShareSongNewest == null
                || lsShareSongNewest.size() == 0) {
            if (!progress.isShowing())
                progress.show();

            // Fetches up to 1000 songs from offset 0, with no paging; onScroll pages only tabs 2
            // and 0.
            databaseUtils.getShareSongs(null, false, false, 1000, 0, new FindCallback<SharedSong>() {
                @Override
                public void done(List<SharedSong> objects, ParseException e) {
                    // Sorts before pushing, so the ad placeholders fall into the sorted order.
                    sortShareSong(objects, "createdAt");
                    pushShareSongToList(objects, lsShareSongNewest, false);
                    if (isTablet() && lsShareSongNewest.size() > 0) {
                        shareSong = lsShareSongNewest.get(0);
                        setupLayoutRightShareSong();
                    }

                    adtNewest = new AdapterListSong(TabActivity.this, R.layout.fragment_a_song, lsShareSongNewest);

                    lvShareSong.setAdapter(adtNewest);
                    progressDismissIfNotFinsh();
                }
            });
        } else {
            adtNewest = new AdapterListSong(this,
                    R.layout.fragment_a_song, lsShareSongNewest);

            lvShareSong.setAdapter(adtNewest);
        }
    }

    /**
     * Likes order, highest first, over up to 1000 songs fetched at once; the list is static, so it
     * is never null and only its size is checked.
     */
    public void getViewTopRate(final ListView lvShareSong) {
        if (lsShareSongTopLike.size() == 0) {
            if (!progress.isShowing())
                progress.show();

            databaseUtils.getShareSongs(null, false, false, 1000, 0, new FindCallback<SharedSong>() {
                @Override
                public void done(List<SharedSong> objects, ParseException e) {
                    sortShareSong(objects, "likeCount");
                    pushShareSongToList(objects,
                            lsShareSongTopLike, false);
                    if (isTablet() && lsShareSongTopLike.size() > 0) {
                        shareSong = lsShareSongTopLike.get(0);
                        setupLayoutRightShareSong();
                    }

                    adtTopLike = new AdapterListSong(TabActivity.this,
                            R.layout.fragment_a_song, lsShareSongTopLike);

                    lvShareSong.setAdapter(adtTopLike);

                    progressDismissIfNotFinsh();
                }
            });
        } else {
            adtTopLike = new AdapterListSong(this,
                    R.layout.fragment_a_song, lsShareSongTopLike);

            lvShareSong.setAdapter(adtTopLike);
        }
    }

    /**
     * Sorts the songs of a query, highest first, by "likeCount" or by "createdAt" (newest first).
     * A failed query (null) is left as it is.
     */
    public void sortShareSong(List<SharedSong> objects, final String key) {
        if (objects != null) {
            // Sorts the query's own list in place. Collections.sort is stable, so equal counts
            // keep the query's order.
            Collections.sort(objects, new Comparator<SharedSong>() {
                @Override
                public int compare(SharedSong lhs, SharedSong rhs) {
                    // Any key other than "likeCount" sorts by creation time.
                    if (key.equals("likeCount"))
                        return rhs.getLikeCount().compareTo(lhs.getLikeCount());
                    return rhs.getCreatedAt().compareTo(lhs.getCreatedAt());
                }
            });
        }
    }

    /**
     * Shared final step for every near-me query path. It appends the songs, by play count, with
     * ad placeholders, builds the adapter and dismisses the progress dialog.
     */
    public void setdataViewNearme(List<SharedSong> objects, ListView lvShareSong) {
        pushShareSongToList(objects,
                lsShareSongNearMe, false);
        if (isTablet()
                && lsShareSongNearMe.size() > 0) {
            shareSong = lsShareSongNearMe.get(0);
            setupLayoutRightShareSong();
        }

        adtNearMe = new AdapterListSong(this, R.layout.fragment_a_song, lsShareSongNearMe);
        lvShareSong.setAdapter(adtNearMe);

        Log.d(TAG, "data load done");
        progressDismissIfNotFinsh();

    }

    /**
     * Near-me tries the user's country first. It falls back to the songs of every other country
     * when the country code is unknown or the country has no songs.
     */
    public void getViewNearMe(final ListView lvShareSong) {
        if (lsShareSongNearMe == null
                || lsShareSongNearMe.size() == 0) {
            if (!progress.isShowing())
                progress.show();

            if (SharePortalData.countryCode != null) {
                // First try: the user's country, with the flag true and up to 1000 songs.
                databaseUtils.getShareSongs(SharePortalData.countryCode, true, false, 1000, 0, new FindCallback<SharedSong>() {
                    @Override
                    public void done(List<SharedSong> objects, ParseException e) {
                        if (objects != null && objects.size() > 0) {
                            setdataViewNearme(objects, lvShareSong);

                        } else {
                            // Second try: the same country code with the flag false and one page
                            // of `limited` songs.
                            databaseUtils.getShareSongs(SharePortalData.countryCode, false, false, limited, 0, new FindCallback<SharedSong>() {
                                @Override
                                public void done(List<SharedSong> objects, ParseException e) {
                                    setdataViewNearme(objects, lvShareSong);
                                }

                            });
                        }
                    }
                });
            } else {
                // With no country code, one page by play count from offset 0.
                databaseUtils.getShareSongs(null, false, false, limited, 0, new FindCallback<SharedSong>() {
                    @Override
                    public void done(List<SharedSong> objects, ParseException e) {
                        setdataViewNearme(objects, lvShareSong);
                    }
                });
            }

        } else {
            adtNearMe = new AdapterListSong(this,
                    R.layout.fragment_a_song, lsShareSongNearMe);

            lvShareSong.setAdapter(adtNearMe);
        }
    }

    /**
     * Every song with an owner, whatever its status and with a country or none, newest first, so
     * that an admin can accept or reject it and set its country.
     */
    public void getViewAdmin(final ListView lvShareSong) {
        if (lsShareSongAdmin.size() == 0) {
            if (!progress.isShowing())
                progress.show();
            databaseUtils.getShareSongs(null, false, false, 1000, 0, new FindCallback<SharedSong>() {
                @Override
                public void done(final List<SharedSong> objects, ParseException e) {
                    // the songs with no country yet ("NOT SET") too
                    databaseUtils.getShareSongs(null, true, false, 1000, 0, new FindCallback<SharedSong>() {
                        @Override
                        public void done(List<SharedSong> noCountry, ParseException e) {
                            // The second result is merged only when both queries succeeded. A
                            // failed first query leaves objects null, so nothing is sorted or
                            // pushed and the list stays empty.
                            if (objects != null && noCountry != null)
                                objects.addAll(noCountry);
                            // Sorts after merging, so the two results interleave by creation time.
                            sortShareSong(objects, "createdAt");
                            pushShareSongToList(objects,
                                    lsShareSongAdmin, true);
                            if (isTablet() && lsShareSongAdmin.size() > 0) {
                                shareSong = lsShareSongAdmin.get(0);
                                setupLayoutRightShareSong();
                            }
                            adtAdmin = new AdapterListSong(TabActivity.this,
                                    R.layout.fragment_a_song, lsShareSongAdmin);

                            lvShareSong.setAdapter(adtAdmin);
                            progressDismissIfNotFinsh();
                        }
                    });
                }
            });
        } else {
            adtAdmin = new AdapterListSong(this,
                    R.layout.fragment_a_song, lsShareSongAdmin);

            lvShareSong.setAdapter(adtAdmin);
        }
    }

    /**
     * The search source, SharePortalData.lsAllShareSong, is fetched only while it is empty. The
     * request screens take their related songs from it too.
     */
    public void getLsSearch() {

        if (SharePortalData.lsAllShareSong == null || SharePortalData.lsAllShareSong.size() == 0) {
            // On failure the source stays empty, and the next onCreate tries again.
            databaseUtils.getAllShareSongs(new FindCallback<SharedSong>() {
                @Override
                public void done(List<SharedSong> objects, ParseException e) {
                    if (objects != null)
                        SharePortalData.lsAllShareSong = objects;
                }
            });
        }
    }

    // search all place
    public void searchTextChange(String newText) {

        // The request-songs page sits at pager position 6 when the my-uploads and favourites tabs
        // exist, one less for each that does not. Pages before it are share-song lists, and the
        // page after it is admin. Example: signed out, positions 0 to 3 filter share songs, 4
        // filters request songs.
        int requestSongTabIndex = 6;
        if (SharePortalData.uid == null || lsShareSongMyUpload.size() == 0)
            requestSongTabIndex--;
        if (SharePortalData.uid == null)
            requestSongTabIndex--;
        // One of the three helpers acts, chosen by comparing the current page with
        // requestSongTabIndex: before it, at it, or after it.
        seachIfRequestSong(requestSongTabIndex, newText);
        seachIfShareSong(requestSongTabIndex, newText);
        seachIfTabAdmin(requestSongTabIndex, newText);
    }

    /**
     * Filters lsAllShareSong by title, ignoring case, into the list view of the current page.
     * With empty text, notifyDataSetChanged makes the pager rebuild its pages, which brings back
     * the unfiltered lists.
     */
    public void seachIfShareSong(int requestSongTabIndex, String newText) {
        if (mViewPager.getCurrentItem() < requestSongTabIndex) {
            searchListShareSong = new ArrayList<SharedSong>();
            AdapterListSong adt;
            for (SharedSong sh : SharePortalData.lsAllShareSong) {
                if (sh.getTitle() != null) {
                    if (sh.getTitle().toLowerCase().contains(newText.toLowerCase())) {
                        searchListShareSong.add(sh);
                    }
                }
            }

            FragmentPagerAdapter adapter = (FragmentPagerAdapter) mViewPager
                    .getAdapter();

            // The fragment's view must exist at this point; the lookup goes through the pager
            // adapter every time instead of keeping a reference.
            lvShareSong = (ListView) adapter.getItem(mViewPager.getCurrentItem()).getView()
                    .findViewById(R.id.listView);
            if (newText != null && newText.length() != 0) {
                adt = new AdapterListSong(TabActivity.this,
                        R.layout.fragment_a_song, searchListShareSong);
                lvShareSong.setAdapter(adt);
            } else {
                mViewPager.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Filters lsRequestedSong by title, ignoring case, into the request page's list, id
     * lvrequestsong. With empty text every title matches, so the whole list comes back without a
     * pager refresh.
     */
    public void seachIfRequestSong(int requestSongTabIndex, //
                                   String newText) {
        if (mViewPager.getCurrentItem() == requestSongTabIndex) {
            AdapterListRequestSong adp;
            ArrayList<RequestedSong> ls = new ArrayList<RequestedSong>();
            for (RequestedSong song : SharePortalData.lsRequestedSong) {
                if (song.getTitle().toUpperCase().contains(newText.toUpperCase())) {
                    ls.add(song);
                }
            }

            FragmentPagerAdapter adapter = (FragmentPagerAdapter) mViewPager
                    .getAdapter();

            lvRequestSong = (ListView) adapter
                    .getItem(mViewPager.getCurrentItem()).getView()
                    .findViewById(R.id.lvrequestsong);
            adp = new AdapterListRequestSong(TabActivity.this,
                    R.layout.fragment_a_requestsong, ls);
            lvRequestSong.setAdapter(adp);
        }
    }

    /**
     * Filters the admin list rather than lsAllShareSong, so an admin searches exactly the songs
     * that page holds.
     */
    public void seachIfTabAdmin(int requestSongTabIndex, String newText) {
        if (mViewPager.getCurrentItem() > requestSongTabIndex) {
            AdapterListSong adp;
            ArrayList<SharedSong> ls = new ArrayList<SharedSong>();

            for (SharedSong song : lsShareSongAdmin) {
                if (song.getTitle() != null) {
                    if (song.getTitle().toUpperCase().contains(newText.toUpperCase())) {
                        ls.add(song);
                    }
                }
            }

            FragmentPagerAdapter adapter = (FragmentPagerAdapter) mViewPager
                    .getAdapter();

            lvShareSong = (ListView) adapter
                    .getItem(mViewPager.getCurrentItem()).getView()
                    .findViewById(R.id.listView);
            if (newText != null && newText.length() != 0) {
                adp = new AdapterListSong(TabActivity.this,
                        R.layout.fragment_a_song, ls);
                lvShareSong.setAdapter(adp);
            } else {
                mViewPager.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts the immersive flags back whenever the system bars change visibility, so bars shown by a
     * swipe are hidden again. Any exception is swallowed.
     */
    public void UiChangeListener() {
        final View decorView = getWindow().getDecorView();
        decorView
                .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                getWindow().getDecorView().setSystemUiVisibility(
                                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE//
                                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION//
                                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN//
                                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION//
                                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY//
                                                | View.SYSTEM_UI_FLAG_FULLSCREEN);
                            }

                        } catch (Exception ex) {

                        }
                    }
                });
    }

    /**
     * Sets the JVM default locale and updates the base context's resources to it, so later
     * resource lookups and inflation use that language. An unknown language code falls back to the
     * default resources.
     */
    public void changeLanguage(String languageToLoad) {
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Saves state for the next start. On tablets that is the open song and the first visible row;
     * on phones it is the pager position and lastLvPosition. The tab lists stay in memory, and
     * the getView methods use them while they are non-empty. Each tab list but favourites is also
     * written as JSON under rootURL + "lsShareSongs/"; nothing reads it back, as Gson cannot
     * rebuild a Parse object from it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (isTablet()) {
            if (shareSong != null)
                SharePortalData.sharedSong = shareSong;

            // The first visible row of the centre list; chosseTabViewTablets scrolls back to it.
            SharePortalData.listViewPosition = lvShareSong
                    .getFirstVisiblePosition();

            // Audio is suspended only on tablets, but onResume resumes it on every device.
            FluidSynthController.getInstance().Suspend();
        } else {
            if (mViewPager != null)
                SharePortalData.shareSongTabView = mViewPager.getCurrentItem();

            SharePortalData.listViewPosition = lastLvPosition;

            Log.d(TAG, "SharePortalData.listViewPosition: " + SharePortalData.listViewPosition);
        }

        SharePortalData.isHasActivityVisible = false;

        // A dialog left showing would outlive the activity's window.
        progressDismiss();

        // The lists are written each time the activity pauses, so each file holds the latest
        // content of its list.
        JsonFileUtils jsonFileUtils = JsonFileUtils.getInstance(this);
        jsonFileUtils.lsShareSongToJson(lsShareSongNearMe, "lsShareSongNearMe.json");
        jsonFileUtils.lsShareSongToJson(lsShareSongTopLike, "lsShareSongTopLike.json");
        jsonFileUtils.lsShareSongToJson(lsShareSongAdmin, "lsShareSongAdmin.json");
        jsonFileUtils.lsShareSongToJson(lsShareSongMyUpload, "lsShareSongMyUpload.json");
        jsonFileUtils.lsShareSongToJson(lsShareSongNewest, "lsShareSongNewest.json");
        jsonFileUtils.lsShareSongToJson(lsShareSongTopView, "lsShareSongTopView.json");

        Log.d(TAG, "onPause: ");
    }

    /**
     * Query callbacks can arrive after finish() is called, so the dialog is not touched then.
     */
    public void progressDismissIfNotFinsh() {
        if (!isFinishing())
            progressDismiss();
    }

    /**
     * Safe to call at any time: it dismisses only a dialog that exists and is showing.
     */
    public void progressDismiss() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    /**
     * Marks the portal as not visible and closes the dialog.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharePortalData.isHasActivityVisible = false;

        progressDismiss();

        Log.d(TAG, "onDestroy: ");
    }

    /**
     * The superclass call finishes the activity, then the comment listener is stopped.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (setViewCommentActivity != null)
            setViewCommentActivity.stopListen();
    }

    /**
     * Marks the portal visible again when it comes back from the stopped state.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        SharePortalData.isHasActivityVisible = true;

        Log.d(TAG, "onRestart: ");
    }

    /**
     * Marks the portal as not visible and closes the dialog.
     */
    @Override
    protected void onStop() {
        super.onStop();
        SharePortalData.isHasActivityVisible = false;

        progressDismiss();

        Log.d(TAG, "onStop: ");
    }

    /**
     * Marks the portal visible again once resuming has finished.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        SharePortalData.isHasActivityVisible = true;
        Log.d(TAG, "onPostResume: ");

    }

    /**
     * Resumes audio on every device, including phones, where onPause never suspended it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SharePortalData.isHasActivityVisible = true;
        FluidSynthController.getInstance().Resume();
        Log.d(TAG, "onResume: ");

    }

    /**
     * Converts dp to whole pixels at the display density: for example, 180 dp at density 2 gives
     * 360.
     */
    private int dpToPixel(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, this.getResources()
                        .getDisplayMetrics());
    }

}
