package plugin.firebase.shareSong;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateFormat;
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

import com.google.firebase.database.DataSnapshot;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.fenlaro.fluidsynth.FluidSynthController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

import plugin.firebase.FirebaseCallbackManager;
import plugin.firebase.FirebaseUtils;
import plugin.firebase.R;
import plugin.firebase.database.DatabaseUtils;

public class TabActivity extends AppCompatActivity {
    private static final String TAG = "Firebase";
    static AdapterListRequestSong rsAdapter = null;

    /**
     * Phone list position that onPause copies into SharePortalData.listViewPosition.
     */
    public static int lastLvposition = 0;
    /**
     * Counted-song index of the first ad placeholder, 3 or 4, set by initParaLoadAds.
     */
    public static int indexAdsStart = 0;

    public static ListView lvShareSong;
    public static AdapterListSong adtTopView;
    public static AdapterListSong adtTopLike;
    public static AdapterListSong adtNewest;
    public static AdapterListSong adtNearMe;
    public int widthCenter;
    public static AdapterListSong adtAdmin;
    public static AdapterListSong adtMyUpload;
    public static ViewPager mViewPager;
    public static SearchView searchView;
    static ListView lvRequestSong;
    /**
     * Static, so it is shared by all instances. It is true while a page query or a search filter
     * is active, and onScroll pages only while it is false.
     */
    static Boolean isLoadMore = false;
    static AdapterListRequestSong rsAdapter2 = null;
    static ShareSong asong;
    public SetViewCommentActivity setViewCommentActivity;
    /**
     * End-of-data flags, one per tab. Once a flag is true, that tab stops paging for the life of
     * this activity.
     */
    Boolean topViewIsLoadDone = false;
    Boolean topLikeIsLoadDone = false;
    Boolean topNewestIsLoadDone = false;
    Boolean nearMeIsLoadDone = false;
    ProgressDialog progress;
    private boolean isFistLoad = true;
    EditText edtSearch;
    ImageView imvCloseSearch;

    private ListView lv;
    private TextView tvYouMayBeLikeThis;

    public void setViewIfTablets() {
        setupButtonBack();

        // Sizes the three tablet panes. Example at density 2.0 on a 2560 px wide screen:
        // widthPercent is 25, the left pane at 20% is 500 px, inside the 360 to 560 px range, and
        // the centre at 50% is 1250 px, above the 900 px minimum. On a 1280 px screen the same
        // density gives a left pane of 240 px, raised to 360, and a centre of 600 px, raised to
        // 900.
        int widthSizePixel = getWindowManager().getDefaultDisplay().getWidth();
        float widthPercent = widthSizePixel / 100;

        layoutLeft = (LinearLayout) findViewById(R.id.layoutLeft);
        layoutCenter = (LinearLayout) findViewById(R.id.layoutCenter);
        layoutRight = (FrameLayout) findViewById(R.id.layoutRight);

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

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(widthLeft, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutLeft.setLayoutParams(layoutParams);

        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(widthCenter, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams1.setMargins((int) (10 * getResources().getDisplayMetrics().density), 0, (int) (10 * getResources().getDisplayMetrics().density), 0);
        layoutCenter.setLayoutParams(layoutParams1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutLeft.setElevation(15 * getResources().getDisplayMetrics().density);
            layoutCenter.setElevation(15 * getResources().getDisplayMetrics().density);
        }

        // setupLayoutCenter must run after the pane lookups because it ends by opening a tab, and
        // that fills layoutRight.
        setupLayoutCenter();
        edtSearch = (EditText) findViewById(R.id.edtSearch);
        // This listener uses imvCloseSearch, which is assigned further down. It only runs on a
        // later focus change, by which time the field is set.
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
                // Clearing the text triggers searchTextChange, which restores the tab's normal
                // adapter.
                edtSearch.setText("");
                imvCloseSearch.setVisibility(View.GONE);

                edtSearch.clearFocus();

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
     * The comment pane's listener is stopped first. "onUpload" is dispatched before control
     * returns to the Corona activity.
     */
    public void btnShareMySongSetOnClick() {
        Button btnShareMySong = (Button) findViewById(R.id.btnShareMySong);
        if (btnShareMySong != null) {
            btnShareMySong.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (setViewCommentActivity != null)
                        setViewCommentActivity.stopListen();

                    FirebaseCallbackManager callbackManager = SharePortalData.callbackManager;
                    try {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        callbackManager.dispatchNewEvent("onUpload", map, true);
                        FirebaseUtils.goBackToCoronaActivity(TabActivity.this, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Tablet search from edtSearch. The request-songs tab (5) filters lsRequestSong into
     * lvRequestSong. Every other tab filters lsShareSongSearch by title, ignoring case, and shows
     * the result only when the text is non-empty. Songs with a null title never match. Empty text
     * puts back the tab's own adapter.
     */
    public void searchTextChange() {
        // Setting isLoadMore keeps the scroll listener from paging the full list while a filtered
        // adapter is shown. reLoadBeforSearch clears it again.
        isLoadMore = true;

        searchListShareSong = new ArrayList<ShareSong>();
        searchListRequestSong = new ArrayList<RequestSong>();

        if (SharePortalData.shareSongTabView == 5) {
            AdapterListRequestSong adt;
            for (RequestSong sh : SharePortalData.lsRequestSong) {
                if (sh.title != null) {
                    if (sh.title.toLowerCase().contains(edtSearch
                            .getText().toString().toLowerCase())) {
                        searchListRequestSong.add(sh);
                    }
                }
            }

            adt = new AdapterListRequestSong(this,
                    R.layout.fragment_a_requestsong, searchListRequestSong);

            lvRequestSong.setAdapter(adt);

        } else {
            for (ShareSong sh : SharePortalData.lsShareSongSearch) {
                if (sh.title != null) {
                    if (sh.title.toLowerCase().contains(edtSearch
                            .getText().toString().toLowerCase())) {
                        searchListShareSong.add(sh);
                    }
                }
            }

        }

        if (edtSearch.getText().toString().length() > 0) {
            if (SharePortalData.shareSongTabView != 5) {
                AdapterListSong adt;
                adt = new AdapterListSong(TabActivity.this,
                        R.layout.fragment_a_song, searchListShareSong, user);

                lvShareSong.setAdapter(adt);
            }
        } else {
            reLoadBeforSearch();
        }
    }

    /**
     * Restores the current tablet tab's adapter after a search is cleared. Tab 5 is rebuilt
     * through setBtnrequestsongClick rather than by reusing an adapter.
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
        }
        isLoadMore = false;
    }

    LinearLayout layoutLeft;
    LinearLayout layoutCenter;
    FrameLayout layoutRight;

    /**
     * Sets up the left pane. The my-uploads button appears only when that list is non-empty, so
     * for a signed-in user with an empty list the list is fetched first. The live song listener is
     * attached only after this point, and only while SharePortalData.isFirstLoad is true.
     */
    public void setupLayoutLeft() {
        initBtnLayoutLeft();

        if (user.UserId != null && SharePortalData.lsShareSongMyUpload.size() == 0) {

            DatabaseUtils.getShareSongWithCompare("uid", user.UserId, new FirebaseCallbackManager() {
                @Override
                public void queryCallback(DataSnapshot dataSnapshot) {
                    pushShareSongToList(dataSnapshot, SharePortalData.lsShareSongMyUpload, false, false);
                    if (SharePortalData.lsShareSongMyUpload.size() > 0) {
                        btnmyupload.setVisibility(View.VISIBLE);
                        btnmyupload.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setBtnmyuploadClick();
                            }
                        });
                    }

                    if (SharePortalData.isFirstLoad) {
                        shareSongAddlistener();
                        SharePortalData.isFirstLoad = false;
                    }
                }
            });
        } else {

            if (SharePortalData.isFirstLoad) {
                shareSongAddlistener();
                SharePortalData.isFirstLoad = false;
            }

            if (SharePortalData.lsShareSongMyUpload.size() > 0) {
                btnmyupload.setVisibility(View.VISIBLE);
                btnmyupload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setBtnmyuploadClick();
                    }
                });
            }
        }

        if (SharePortalData.isAdmin != null && SharePortalData.isAdmin == true) {
            btnadmin.setVisibility(View.VISIBLE);
            btnadmin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setBtnadminClick();
                }
            });
        }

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

    public void initBtnLayoutLeft() {
        btnmyupload = (Button) findViewById(R.id.btnmyupload);
        btnmostplay = (Button) findViewById(R.id.btnmostplay);
        btntoprate = (Button) findViewById(R.id.btntoprate);
        btnnewest = (Button) findViewById(R.id.btnnewest);
        btnrequestsong = (Button) findViewById(R.id.btnrequestsong);
        btnnearme = (Button) findViewById(R.id.btnnearme);

        btnadmin = (Button) findViewById(R.id.btnadmin);

        btnTitle = (TextView) findViewById(R.id.button2);
    }

    /**
     * Expects lsShareSongMyUpload to be non-empty when no saved song is pending. The my-uploads
     * button is shown only in that case.
     */
    public void setBtnmyuploadClick() {
        setColorBnt();
        btnmyupload.setBackgroundColor(getResources().getColor(
                R.color.colorcecece));
        getViewMyUpload(this, lvShareSong);

        // SharePortalData.asong is the song that onPause saved. It is used once and cleared, so
        // later tab switches open the tab's first song instead.
        if (SharePortalData.asong != null) {
            asong = SharePortalData.asong;
            SharePortalData.asong = null;
        } else
            asong = SharePortalData.lsShareSongMyUpload.get(0);

        setupLayoutRightShareSong();
        btnTitle.setText(getResources().getString(R.string.smy_uploads)
                .toUpperCase());
        lvShareSong.setBackgroundColor(Color.alpha(Color.TRANSPARENT));

        SharePortalData.shareSongTabView = 1;
    }

    public void setBtnmostplayClick() {
        setColorBnt();

        btnmostplay.setBackgroundColor(getResources().getColor(
                R.color.colorcecece));
        getViewMostplay(this, lvShareSong);

        if (SharePortalData.asong != null) {
            asong = SharePortalData.asong;
            SharePortalData.asong = null;
            setupLayoutRightShareSong();
        } else {

            if (SharePortalData.lsShareSongTopView.size() > 0) {
                asong = SharePortalData.lsShareSongTopView.get(0);
                setupLayoutRightShareSong();
            }
        }

        btnTitle.setText(getResources().getString(R.string.s_most_play)
                .toUpperCase());

        lvShareSong.setBackgroundColor(Color.alpha(Color.TRANSPARENT));
        SharePortalData.shareSongTabView = 2;
    }

    public void setBtntoprateClick() {
        setColorBnt();
        btntoprate.setBackgroundColor(getResources().getColor(
                R.color.colorcecece));
        getViewTopRate(this, lvShareSong);

        if (SharePortalData.asong != null) {
            asong = SharePortalData.asong;
            SharePortalData.asong = null;
            setupLayoutRightShareSong();
        } else {
            if (SharePortalData.lsShareSongTopLike.size() > 0) {
                asong = SharePortalData.lsShareSongTopLike.get(0);
                setupLayoutRightShareSong();
            }
        }

        btnTitle.setText(getResources().getString(R.string.s_top_rate)
                .toUpperCase());
        lvShareSong.setBackgroundColor(Color.alpha(Color.TRANSPARENT));

        SharePortalData.shareSongTabView = 3;
    }

    public void setBtnnewestClick() {
        setColorBnt();
        btnnewest.setBackgroundColor(getResources().getColor(
                R.color.colorcecece));
        getViewNewest(this, lvShareSong);

        if (SharePortalData.asong != null) {
            asong = SharePortalData.asong;
            SharePortalData.asong = null;
            setupLayoutRightShareSong();
        } else {
            if (SharePortalData.lsShareSongNewest.size() > 0) {
                asong = SharePortalData.lsShareSongNewest.get(0);
                setupLayoutRightShareSong();
            }
        }

        btnTitle.setText(getResources().getString(R.string.s_newest)
                .toUpperCase());
        lvShareSong.setBackgroundColor(Color.alpha(Color.TRANSPARENT));

        SharePortalData.shareSongTabView = 4;
    }

    public void setBtnnearmeClick() {
        setColorBnt();
        btnnearme.setBackgroundColor(getResources().getColor(
                R.color.colorcecece));
        getViewNearMe(this, lvShareSong);
        if (SharePortalData.asong != null) {
            asong = SharePortalData.asong;
            SharePortalData.asong = null;
            setupLayoutRightShareSong();
        } else {
            if (SharePortalData.lsShareSongNearMe.size() > 0) {
                asong = SharePortalData.lsShareSongNearMe.get(0);
                setupLayoutRightShareSong();
            }
        }

        btnTitle.setText(getResources().getString(R.string.s_featured)
                .toUpperCase());
        lvShareSong.setBackgroundColor(Color.alpha(Color.TRANSPARENT));
        SharePortalData.shareSongTabView = 0;
    }

    /**
     * Opens request songs. The right pane becomes the request form, so the comment pane's listener
     * is stopped.
     */
    public void setBtnrequestsongClick() {
        setColorBnt();
        btnrequestsong.setBackgroundColor(getResources().getColor(
                R.color.colorcecece));
        rsAdapter = new AdapterListRequestSong(this,
                R.layout.fragment_a_requestsong,
                SharePortalData.lsRequestSong);

        lvRequestSong = (ListView) findViewById(R.id.listView5);
        if (lvRequestSong != null) {
            lvRequestSong.setAdapter(rsAdapter);

        }
        setupLayoutRightRequestSong();
        btnTitle.setText(getResources().getString(R.string.s_request_songs)
                .toUpperCase());
        lvShareSong.setBackgroundColor(Color.WHITE);
        SharePortalData.shareSongTabView = 5;

        if (setViewCommentActivity != null)
            setViewCommentActivity.stopListen();
    }

    public void setBtnadminClick() {
        setColorBnt();
        btnadmin.setBackgroundColor(getResources().getColor(
                R.color.colorcecece));
        getViewAdmin(this, lvShareSong);

        if (SharePortalData.asong != null) {
            asong = SharePortalData.asong;
            SharePortalData.asong = null;
            setupLayoutRightShareSong();
        } else {
            if (SharePortalData.lsShareSongAdmin.size() > 0) {
                asong = SharePortalData.lsShareSongAdmin.get(0);
                setupLayoutRightShareSong();
            }
        }

        btnTitle.setText(getResources().getString(R.string.s_admin)
                .toUpperCase());
        lvShareSong.setBackgroundColor(Color.alpha(Color.TRANSPARENT));
        SharePortalData.shareSongTabView = 6;

    }

    public Button btnmostplay;
    public Button btntoprate;
    public Button btnnewest;
    public Button btnrequestsong;
    public Button btnnearme;
    public Button btnadmin;

    TextView btnTitle;

    /**
     * Reopens the tablet tab saved in SharePortalData.shareSongTabView and scrolls to the row that
     * onPause saved. Tablet tab codes: 0 near me, 1 my uploads, 2 most play, 3 top rate, 4 newest,
     * 5 request songs, 6 admin. On phones, onPause stores the ViewPager position in the same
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
        }
        lvShareSong.setSelection(SharePortalData.listViewPosition);
    }

    public Button btnmyupload;

    public static int limited = 10;

    /**
     * Number of counted songs between ad placeholders after the first one; set by initParaLoadAds.
     */
    public static int distanceToLoadAds = 0;

    /**
     * Resets every left-pane button to the theme's selectable background before the chosen one is
     * highlighted. initBtnLayoutLeft must have run first.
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
    }

    public void setupLayoutCenter() {
        lvShareSong = (ListView) findViewById(R.id.listView5);

        lvShareSong.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            // onScroll fires again and again while the last row is visible. isLoadMore stops a
            // second query from starting until the running one calls back. The tab codes here are
            // the tablet ones: 2 most play, 3 top rate, 4 newest, 0 near me. My uploads, request
            // songs and admin never page.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // load the next page when the last item becomes visible
                if (totalItemCount > 0)
                    if (firstVisibleItem + visibleItemCount == totalItemCount
                            && !isLoadMore) {
                        int tabindex = SharePortalData.shareSongTabView;

                        if (tabindex == 2) {
                            if (!topViewIsLoadDone) {
                                isLoadMore = true;
                                loadMoreShareSongTopView();
                            }
                        }

                        if (tabindex == 3) {
                            if (!topLikeIsLoadDone) {
                                isLoadMore = true;
                                loadMoreShareSongTopLike();
                            }
                        }

                        if (tabindex == 4) {
                            if (!topNewestIsLoadDone) {
                                isLoadMore = true;
                                loadMoreShareSongNewest();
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
     * Replaces the right pane with a new comment view for asong, so asong must be set before this
     * call.
     */
    public void setupLayoutRightShareSong() {
        LayoutInflater inflater = getLayoutInflater();
        View rightView = inflater.inflate(R.layout.activity_comment_tablets,
                null, true);

        layoutRight.removeAllViews();
        layoutRight.addView(rightView);

        setViewCommentActivity = new SetViewCommentActivity(rightView, TabActivity.this);

        setViewCommentActivity.asong = asong;
        setViewCommentActivity.user = user;
        setViewCommentActivity.setView();
    }

    // request song
    EditText edttitle;
    EditText edtartist;

    /**
     * The fields are looked up after addView so their ids resolve inside the new pane.
     */
    public void setupLayoutRightRequestSong() {
        LayoutInflater inflater = getLayoutInflater();
        View rightView = inflater.inflate(
                R.layout.activity_requestsong_tablets, null, true);
        layoutRight.removeAllViews();
        layoutRight.addView(rightView);

        edttitle = (EditText) findViewById(R.id.edttitle);
        edtartist = (EditText) findViewById(R.id.edtArtist);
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

    /**
     * Needs a signed-in user; otherwise the login dialog is shown. When a request song with this
     * title exists, a dialog appears and nothing is sent. A null snapshot or no match sends the
     * request.
     */
    public void checkARequestSongExit(final String title) {
        if (user.UserId != null) {
            DatabaseUtils.checkARequestSongExit(title, new FirebaseCallbackManager() {
                @Override
                public void queryCallback(DataSnapshot dataSnapshot) {
                    super.queryCallback(dataSnapshot); if (dataSnapshot != null) {
                        if (dataSnapshot.getChildrenCount() > 0) {
                            AlertDialog.Builder alBuilder = new AlertDialog.Builder(
                                    TabActivity.this)
                                    .setTitle("")
                                    .setMessage("")
                                    .setNegativeButton(
                                            android.R.string.yes,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {

                                                }
                                            });

                            // Showing a dialog on a finishing activity fails for lack of a window,
                            // so the dialog is skipped then.
                            if (!isFinishing()) {

                                alBuilder.show();
                            }
                        } else {
                            requestASong();
                        }
                    } else {
                        requestASong();
                    }

                }
            });
        } else {
            PerformLogin.showDialog(TabActivity.this);
        }
    }

    // get text change
    public void txtchange() {
        // create list result to display
        ArrayList<RequestSong> lsResSeach = new ArrayList<RequestSong>();

        // Both fields must match as substrings, ignoring case, and an empty field matches every
        // song. The list is shown only when something matches and at least one field has text.
        for (RequestSong requestSong : SharePortalData.lsRequestSong) {
            if (requestSong.title.toUpperCase().contains(edttitle.getText().toString().toUpperCase())
                    && requestSong.artist.toUpperCase().contains(edtartist.getText().toString().toUpperCase())) {
                lsResSeach.add(requestSong);
            }
        }

        // set list view to match if list result request song have or is empty
        lv = (ListView) findViewById(R.id.listView3);
        TextView txtDescribe = (TextView) findViewById(R.id.txtDescribe);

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
     * fields are cleared only after a send.
     */
    public void requestASong() {
        if (user.UserId != null) {

            if (edttitle.getText().toString().length() > 0) {
                DatabaseUtils.sendNewReqestSong(edttitle.getText().toString(), edtartist.getText().toString(),
                        user.UserId);
                edttitle.setText("");
                edtartist.setText("");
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

    /**
     * Activity.onTouchEvent only receives touches that no view consumed, so tapping empty space
     * hides the keyboard.
     */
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

    public boolean isTablet() {
        return getResources().getBoolean(R.bool.isTab);
    }

    /**
     * distanceToLoadAds grows with screen height, after 60 dp is taken off. indexAdsStart is 3 or
     * 4, chosen at random.
     */
    public void initParaLoadAds() {
        int heightSizePixel = getWindowManager().getDefaultDisplay().getHeight();

        float heightSizeDp = heightSizePixel
                / getResources().getDisplayMetrics().density - 60;

        Log.d(TAG, "HeightSize dp: " + heightSizeDp);

        // Example: a 1920 px tall screen at density 3.0 is 640 dp, and 580 dp after subtracting
        // 60. 580 / 160 = 3, plus 1 gives 4.
        distanceToLoadAds = ((int) heightSizeDp / 160) + 1;
        indexAdsStart = new Random().nextInt(2) + 3;
    }

    /**
     * Hides the status and navigation bars. UiChangeListener applies the same flags again whenever
     * the system shows the bars.
     */
    public void setFullScreen() {
        try {
            if (Build.VERSION.SDK_INT >= 16) {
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

                    if (isTablet()) {
                        if (setViewCommentActivity != null)
                            setViewCommentActivity.stopListen();

                    }

                    FirebaseUtils.goBackToCoronaActivity(TabActivity.this, true);
                }
            });
        }
    }

    /**
     * Order matters here. user is created before getCountryCode, whose callback writes into it.
     * initParaLoadAds runs before any list is filled because pushShareSongToList reads its values.
     * changeLanguage runs before setContentView so that layouts inflate with the chosen locale.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "TabActivity: onCreate: ");
        SharePortalData.isHasActivityVisible = true;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setFullScreen();
        UiChangeListener();
        SharePortalData.tabActivity = this;
        // progress dialog

        progress = new ProgressDialog(TabActivity.this);
        progress.setTitle(getResources().getString(R.string.s_please_wait));
        progress.setMessage(getResources().getString(
                R.string.s_getting_song_list));
        progress.setCancelable(true);
        progress.setCanceledOnTouchOutside(false);

        user = new UsersClass();
        try {
            user.UserId = getIntent().getStringExtra("uid");
        } catch (Exception ex) {
            Log.d(TAG, "uid err: " + user.UserId);
        }

        try {
            user.countryCode = getIntent().getStringExtra("countryCode");
        } catch (Exception ex) {
            Log.d(TAG, "countryCode err: " + user.countryCode);
        }

        try {
            SharePortalData.userLang = getIntent().getStringExtra("userLang");
        } catch (Exception ex) {
            Log.d(TAG, "userLang err: " + SharePortalData.userLang);
        }

        Log.d(TAG, "userLang: " + SharePortalData.userLang);

        if (SharePortalData.userLang != null) {
            changeLanguage(SharePortalData.userLang);
        }

        getCountryCode();

        Log.d(TAG, "uid + countryCode:" + user.UserId + user.countryCode);

        user.isVIPMember = false;
        try {
            user.isVIPMember = getIntent().getBooleanExtra("isVIPMember", false);

        } catch (Exception ex) {
            Log.d(TAG, "get isVIPMember fall: " + ex.getMessage());
        }
        Log.d(TAG, "ISVIP On TAB: " + user.isVIPMember);
        if (user.UserId != null) {
            getUserInfo();
            SharePortalData.uid = user.UserId;
        } else
            SharePortalData.uid = null;

        initParaLoadAds();

        getLsSearch();

        if (SharePortalData.lsRequestSong == null)

            getRequestSong();

        if (!isTablet()) {
            setContentView(R.layout.activity_tab);
            setupButtonBack();
            getShareSong();
            setUpSearchView();
        } else {
            setContentView(R.layout.activity_tab_taplets);
            this.setViewIfTablets();
        }

    }


    static UsersClass user;

    private ArrayList<ShareSong> searchListShareSong;
    private ArrayList<RequestSong> searchListRequestSong;

    /**
     * The query hint is coloured white through HTML. The inner text field is found by the
     * framework id "android:id/search_src_text" so its text colour can be set. Returning false
     * from the listeners keeps the default SearchView behaviour, and search errors are only
     * logged.
     */
    public void setUpSearchView() {
        searchView = (SearchView) findViewById(R.id.searchView);
        searchView.setQueryHint(Html.fromHtml("<font color = #ffffff>" + getResources().getString(R.string.s_search_for_song) + "</font>"));

        int searchSrcTextId = getResources().getIdentifier("android:id/search_src_text", null, null);
        EditText searchEditText = (EditText) searchView.findViewById(searchSrcTextId);
        searchEditText.setTextColor(Color.WHITE);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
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
     * signed in and has uploads; then most play, top rate, newest and request songs; and admin
     * last, for admins only. The newInstance arguments (5, 1, 2, 3, 4, 6, 7) are the fragments'
     * own codes, not pager positions. searchTextChange(String) relies on this order.
     */
    private void setupViewPager(ViewPager viewPager) {
        PlaceholderFragment.tabActivity = this;
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(PlaceholderFragment.newInstance(5), getResources().getString(R.string.s_featured).toUpperCase());
        if (user.UserId != null && SharePortalData.lsShareSongMyUpload.size() > 0) {
            adapter.addFragment(PlaceholderFragment.newInstance(1), getResources().getString(R.string.s_share_my_song).toUpperCase());
        }
        adapter.addFragment(PlaceholderFragment.newInstance(2), getResources().getString(R.string.s_most_play).toUpperCase());
        adapter.addFragment(PlaceholderFragment.newInstance(3), getResources().getString(R.string.s_top_rate).toUpperCase());
        adapter.addFragment(PlaceholderFragment.newInstance(4), getResources().getString(R.string.s_newest).toUpperCase());
        adapter.addFragment(PlaceholderFragment.newInstance(6), getResources().getString(R.string.s_request_songs).toUpperCase());

        if (SharePortalData.isAdmin != null && SharePortalData.isAdmin == true)
            adapter.addFragment(PlaceholderFragment.newInstance(7), getResources().getString(R.string.s_admin).toUpperCase());

        viewPager.setAdapter(adapter);
    }

    /**
     * Subscribes to live add and change events for share songs. The callback map carries
     * "dataSnapshot" and "action", where action is "add" or "change". Callers guard this call with
     * SharePortalData.isFirstLoad so it is attached once per process.
     */
    public static void shareSongAddlistener() {
        DatabaseUtils.shareSongAddlistener(new FirebaseCallbackManager() {
            @Override
            public void queryCallback(Object object) {
                super.queryCallback(object);
                if (object != null) {
                    HashMap<String, Object> map = (HashMap<String, Object>) object;
                    DataSnapshot dataSnapshot = (DataSnapshot) map
                            .get("dataSnapshot");

                    ShareSong asong = getAShareSong(dataSnapshot);

                    String action = (String) map.get("action");
                    // if song add
                    if (action.equals("add")) {
                        addNewShareSong(asong);
                    }
                    // if song change
                    if (action.equals("change")) {
                        changeAShareSong(asong);
                    }
                }

            }

        });
    }

    /**
     * Live "add" events only touch the my-uploads list. A songId already in the list is ignored,
     * so an event for a song already fetched does not list it twice. New songs go to index 0, the
     * top of the list.
     */
    public static void addNewShareSong(ShareSong asong) {
        // only the user's own uploads go into the my-upload list, without duplicates
        if (user.UserId != null && asong.userUploadId != null && user.UserId.equals(asong.userUploadId)) {

            for (ShareSong ss : SharePortalData.lsShareSongMyUpload) {
                if (ss.songId.equals(asong.songId))
                    return;
            }

            SharePortalData.lsShareSongMyUpload.add(0, asong);
        }
    }

    /**
     * Live "change" events replace the song, matched by songId, only in the list of the current
     * tablet tab and only while listViewPosition is 0. The other cached lists keep the older copy
     * until they are reloaded.
     */
    public static void changeAShareSong(ShareSong asong) {

        // song shown in the comment screen
        if (CommentActivity.getSong() != null && asong.songId.equals(CommentActivity.asong.songId)) {
            CommentActivity.setSong(asong);
        }

        if (SharePortalData.listViewPosition == 0) {
            // top like tab
            if (adtTopLike != null && SharePortalData.shareSongTabView == 3) {
                crossArrayListToChangeShareSong(
                        SharePortalData.lsShareSongTopLike, asong);
                adtTopLike.notifyDataSetChanged();
            }

            // top view tab
            if (adtTopView != null && SharePortalData.shareSongTabView == 2) {
                crossArrayListToChangeShareSong(
                        SharePortalData.lsShareSongTopView, asong);
                adtTopView.notifyDataSetChanged();
            }

            // newest tab
            if (adtNewest != null && SharePortalData.shareSongTabView == 4) {
                crossArrayListToChangeShareSong(
                        SharePortalData.lsShareSongNewest, asong);
                adtNewest.notifyDataSetChanged();
            }

            // near me tab
            if (adtNearMe != null && SharePortalData.shareSongTabView == 0) {
                crossArrayListToChangeShareSong(
                        SharePortalData.lsShareSongNearMe, asong);
                adtNearMe.notifyDataSetChanged();
            }

            // my upload tab
            if (adtMyUpload != null && SharePortalData.shareSongTabView == 1) {
                crossArrayListToChangeShareSong(
                        SharePortalData.lsShareSongMyUpload, asong);
                adtMyUpload.notifyDataSetChanged();
            }

            // admin tab
            if (adtAdmin != null && SharePortalData.shareSongTabView == 6) {
                crossArrayListToChangeShareSong(
                        SharePortalData.lsShareSongAdmin, asong);
                adtAdmin.notifyDataSetChanged();
            }

        }
    }

    /**
     * Tab 5 has no shared adapter here; request songs are refreshed through rsAdapter.
     */
    public static void adapterNotifyDataSetChanged() {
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
        }
    }

    /**
     * Replaces the first song with the same songId, keeping its index. Returning straight after
     * the remove and add keeps the for-each iterator from throwing
     * ConcurrentModificationException. A null list or no match leaves everything unchanged.
     */
    public static void crossArrayListToChangeShareSong(ArrayList<ShareSong> ls,
                                                       ShareSong asong) {

        int i = 0;
        if (ls != null) {
            for (ShareSong x : ls) {
                if (asong.songId.equals(x.songId)) {
                    ls.remove(x);
                    ls.add(i, asong);
                    return;
                }
                i++;

            }

        }
    }

    // get request song
    public static void getRequestSong() {
        // Starts an empty list and keeps it in sync from live events keyed "add", "change" or
        // "delete", each a map of strings. After every event the list is sorted again by count,
        // highest first. Replacing the list means an adapter built on the old list stops seeing
        // updates. onCreate calls this only while lsRequestSong is null.
        SharePortalData.lsRequestSong = new ArrayList<RequestSong>();
        DatabaseUtils.requestSongChange(new FirebaseCallbackManager() {
            @Override
            public void queryCallback(Object object) {
                if (object != null) {
                    HashMap<String, Object> map = (HashMap<String, Object>) object;

                    if (map.keySet().contains("add")) {
                        HashMap<String, String> asong = (HashMap<String, String>) map
                                .get("add");

                        // A missing or unparsable count makes Long.decode throw, and the whole
                        // entry is then dropped without a log.
                        try {
                            RequestSong aRequest = new RequestSong(asong
                                    .get("requestSongId"), asong.get("title"),
                                    asong.get("artist"), Long.decode(asong
                                    .get("count")), Boolean.valueOf(asong
                                    .get("isRequest")));
                            SharePortalData.lsRequestSong.add(aRequest);
                        } catch (Exception ex) {
                        }
                    }

                    if (map.keySet().contains("change")) {
                        HashMap<String, String> asong = (HashMap<String, String>) map
                                .get("change");
                        // Only the first entry with the matching requestSongId is updated.
                        for (RequestSong song : SharePortalData.lsRequestSong) {

                            try {
                                if (song.requestSongId.equals(asong
                                        .get("requestSongId"))) {
                                    song.artist = asong.get("artist");
                                    song.title = asong.get("title");
                                    song.count = Long.decode(asong.get("count"));
                                    song.isRequest = Boolean.valueOf(asong
                                            .get("isRequest"));
                                    break;
                                }
                            } catch (Exception ex) {
                            }

                        }
                    }

                    if (map.keySet().contains("delete")) {
                        HashMap<String, String> asong = (HashMap<String, String>) map
                                .get("delete");
                        Log.d("delete", asong.get("requestSongId"));

                        // delete tracks the index of song. The loop breaks right after the removal
                        // because continuing the for-each would throw
                        // ConcurrentModificationException.
                        int delete = 0;
                        for (RequestSong song : SharePortalData.lsRequestSong) {
                            if (song.requestSongId.equals(asong.get("requestSongId"))) {
                                SharePortalData.lsRequestSong.remove(delete);
                                break;

                            }
                            delete++;
                        }
                    }

                    // rsAdapter stays null until setBtnrequestsongClick runs, and the empty catch
                    // covers that case. Events before then only update the list.
                    try {
                        Collections.sort(SharePortalData.lsRequestSong,
                                new Comparator<RequestSong>() {
                                    @Override
                                    public int compare(RequestSong lhs,
                                                       RequestSong rhs) {
                                        // rhs is compared to lhs so that the sort runs by count,
                                        // highest first.
                                        return rhs.count.compareTo(lhs.count);
                                    }
                                });
                        rsAdapter.notifyDataSetChanged();
                    } catch (Exception ex) {

                    }
                }
            }
        });

    }

    // get shareSong
    public void getShareSong() {
        // The pager is built only after the my-uploads fetch, because setupViewPager adds the
        // my-uploads tab only when that list is non-empty.
        if (user.UserId != null && SharePortalData.lsShareSongMyUpload.size() == 0) {

            DatabaseUtils.getShareSongWithCompare("uid", user.UserId, new FirebaseCallbackManager() {
                @Override
                public void queryCallback(DataSnapshot dataSnapshot) {
                    pushShareSongToList(dataSnapshot, SharePortalData.lsShareSongMyUpload, false, false);
                    setViewPager();

                    if (SharePortalData.isFirstLoad) {
                        shareSongAddlistener();
                        SharePortalData.isFirstLoad = false;
                    }
                }
            });
        } else {
            setViewPager();

            if (SharePortalData.isFirstLoad) {
                shareSongAddlistener();
                SharePortalData.isFirstLoad = false;
            }
        }
    }

    private static TabLayout tabLayout;

    /**
     * Selects the page saved by onPause. On phones shareSongTabView holds a pager position.
     */
    public void setViewPager() {
        mViewPager = (ViewPager) findViewById(R.id.container);
        setupViewPager(mViewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabs);

        if (tabLayout != null)
            tabLayout.setupWithViewPager(mViewPager);

        mViewPager.setCurrentItem(SharePortalData.shareSongTabView);
    }

    /**
     * Appends the songs of one query result to arrayList and drops children that getAShareSong
     * rejects. Songs are copied from the last fetched child back to the first, so an ascending
     * sort below gives a descending list: highest play count first for near-me pages, and newest
     * first for admin and search lists. When arrayList already holds songs, the last fetched child
     * is not copied. The load-more callers treat a page of one child as the end of data, which
     * fits this rule. Non-admin lists also get ad placeholders, ShareSong("-1"), spaced by
     * indexAdsStart and distanceToLoadAds. Both values must be set by initParaLoadAds before the
     * first call.
     */
    public void pushShareSongToList(DataSnapshot dataSnapshot,
                                    ArrayList<ShareSong> arrayList, Boolean isTabAddmin, Boolean isNearMe) {

        if (dataSnapshot != null) {
            int i = 0;
            // j is the counted-song number that triggers the next placeholder. Example:
            // indexAdsStart 3 and distanceToLoadAds 4 put placeholders after counted songs 3, 7,
            // 11 and so on. Counting restarts on every call, so each page's first placeholder
            // again comes after indexAdsStart songs.
            int j = indexAdsStart;
            ArrayList<ShareSong> ls = new ArrayList<ShareSong>();
            if (dataSnapshot != null && dataSnapshot.exists()) {

                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    ShareSong asong = getAShareSong(ds);

                    ls.add(asong);

                }

                Log.d(TAG, "arraylist.size1: " + arrayList.size());

                if (isNearMe) {
                    Collections.sort(ls, new Comparator<ShareSong>() {
                        @Override
                        public int compare(ShareSong lhs, ShareSong rhs) {
                            // playCount may be null. It is treated as 0 only for the comparison
                            // and the null is put back afterwards. Songs with no count therefore
                            // sort with those at 0 and still keep a null count.
                            Boolean lhsNull = false;
                            Boolean rhsNull = false;

                            if (lhs.playCount == null)
                                lhsNull = true;
                            if (rhs.playCount == null)
                                rhsNull = true;

                            if (lhs.playCount == null)
                                lhs.playCount = 0L;
                            if (rhs.playCount == null)
                                rhs.playCount = 0L;

                            int res = lhs.playCount.compareTo(rhs.playCount);

                            if (lhsNull)
                                lhs.playCount = null;
                            if (rhsNull)
                                rhs.playCount = null;

                            return res;
                        }
                    });

                }

                // This sorts by time, ascending. With the backward copy below, admin and search
                // lists come out newest first. timeInLong is never null for songs built by
                // getAShareSong, which turns a missing time into 0.
                if (isTabAddmin) {
                    Collections.sort(ls, new Comparator<ShareSong>() {
                        @Override
                        public int compare(ShareSong lhs, ShareSong rhs) {
                            return lhs.timeInLong.compareTo(rhs.timeInLong);
                        }
                    });

                }
                Log.d(TAG, "arraylist.size2: " + arrayList.size());

                // when the list already has items, the last fetched one is skipped
                if (ls.size() > 0)
                    for (int ii = ls.size() - 1
                            - (arrayList.size() > 0 ? 1 : 0); ii >= 0; ii--) {
                        ShareSong asong = ls.get(ii);
                        if (asong != null) {
                            // Admin and search lists take every song and never get ad
                            // placeholders, so search results hold no "-1" entries.
                            if (isTabAddmin) {
                                arrayList.add(asong);
                            } else {

                                // userUploadId and status are never null here. getAShareSong
                                // returns null without a "uid" child, and the check above skips
                                // that null. It also defaults status to "pending". Only accepted
                                // songs and the signed-in user's own songs count toward ad
                                // spacing. The others are added but not counted.
                                if (!asong.userUploadId.equals(user.UserId) && !asong.status.equals("accept")) {
                                    arrayList.add(asong);
                                } else {
                                    Log.d(TAG, "add");
                                    arrayList.add(asong);

                                    // insert an ads placeholder after every distanceToLoadAds songs
                                    i++;
                                    if (i == j) {
                                        arrayList.add(new ShareSong("-1"));
                                        j = j + distanceToLoadAds;
                                    }
                                }
                            }
                        }
                    }

                Log.d(TAG, "arraylist.size3: " + arrayList.size());

            }
        }

    }

    /**
     * Fetches the next page ordered by play count, starting from the last real song in the list.
     * The scroll listener set isLoadMore, and every path here must reset it or paging stops for
     * good.
     */
    public void loadMoreShareSongTopView() {
        Log.d(TAG, "LOAD More topview");
        if (SharePortalData.lsShareSongTopView != null
                && SharePortalData.lsShareSongTopView.size() > 0) {

            ShareSong lassSong = SharePortalData.lsShareSongTopView
                    .get(SharePortalData.lsShareSongTopView.size() - 1);
            // The list can end with an ad placeholder, and then the song before it is the cursor.
            // A placeholder is only appended after at least three counted songs, so size() - 2 is
            // a valid index.
            if (lassSong.songId.equals("-1"))
                lassSong = SharePortalData.lsShareSongTopView
                        .get(SharePortalData.lsShareSongTopView.size() - 2);

            DatabaseUtils.getShareSong("playCount", lassSong.playCount,
                    lassSong.songId, new FirebaseCallbackManager() {
                        @Override
                        public void queryCallback(DataSnapshot dataSnapshot) {
                            // A page with at most one child sets topViewIsLoadDone. After that,
                            // scrolling to the bottom no longer queries this tab.
                            if (dataSnapshot.getChildrenCount() > 1) {
                                pushShareSongToList(dataSnapshot,
                                        SharePortalData.lsShareSongTopView,
                                        false, false);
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
     * Same paging as loadMoreShareSongTopView, but keyed on likeCount. topLikeIsLoadDone ends it.
     */
    public void loadMoreShareSongTopLike() {
        Log.d(TAG, "LOAD More top like");
        if (SharePortalData.lsShareSongTopLike != null
                && SharePortalData.lsShareSongTopLike.size() > 0) {
            ShareSong lassSong = SharePortalData.lsShareSongTopLike
                    .get(SharePortalData.lsShareSongTopLike.size() - 1);
            if (lassSong.songId.equals("-1"))
                lassSong = SharePortalData.lsShareSongTopLike
                        .get(SharePortalData.lsShareSongTopLike.size() - 2);

            DatabaseUtils.getShareSong("likeCount", lassSong.likeCount,
                    lassSong.songId, new FirebaseCallbackManager() {
                        @Override
                        public void queryCallback(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.getChildrenCount() > 1) {
                                pushShareSongToList(dataSnapshot,
                                        SharePortalData.lsShareSongTopLike,
                                        false, false);
                                if (adtTopLike != null) {
                                    adtTopLike.notifyDataSetChanged();
                                }
                            } else
                                topLikeIsLoadDone = true;

                            isLoadMore = false;
                        }
                    });
        } else {
            isLoadMore = false;
        }
    }

    /**
     * Same paging as loadMoreShareSongTopView, but keyed on the upload time. topNewestIsLoadDone
     * ends it.
     */
    public void loadMoreShareSongNewest() {
        Log.d(TAG, "LOAD More newest");
        if (SharePortalData.lsShareSongNewest != null
                && SharePortalData.lsShareSongNewest.size() > 0) {
            ShareSong lassSong = SharePortalData.lsShareSongNewest
                    .get(SharePortalData.lsShareSongNewest.size() - 1);
            if (lassSong.songId.equals("-1"))
                lassSong = SharePortalData.lsShareSongNewest
                        .get(SharePortalData.lsShareSongNewest.size() - 2);

            DatabaseUtils.getShareSong("time", lassSong.timeInLong,
                    lassSong.songId, new FirebaseCallbackManager() {
                        @Override
                        public void queryCallback(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.getChildrenCount() > 1) {
                                pushShareSongToList(dataSnapshot,
                                        SharePortalData.lsShareSongNewest,
                                        false, false);

                                if (adtNewest != null) {
                                    adtNewest.notifyDataSetChanged();
                                }
                            } else
                                topNewestIsLoadDone = true;

                            isLoadMore = false;
                        }
                    });
        } else {
            isLoadMore = false;
        }

    }

    /**
     * Near-me gets a single extra page. When the list is not already the "POPULAR" set, the
     * popular songs are appended, sorted by play count. nearMeIsLoadDone is set right away on both
     * paths, so this runs at most once per activity instance.
     */
    public void loadMoreShareSongNearme() {
        Log.d(TAG, "LOAD More Nearme");
        if (SharePortalData.lsShareSongNearMe != null
                && SharePortalData.lsShareSongNearMe.size() > 0) {

            ShareSong lassSong = SharePortalData.lsShareSongNearMe
                    .get(SharePortalData.lsShareSongNearMe.size() - 1);
            if (lassSong.songId.equals("-1"))
                lassSong = SharePortalData.lsShareSongNearMe
                        .get(SharePortalData.lsShareSongNearMe.size() - 2);

            // countryCode is never null for songs from getAShareSong, which defaults it to "-1".
            if (!lassSong.countryCode.equals("POPULAR")) {
                DatabaseUtils.getShareSongWithCompare("countryCode", "POPULAR", new FirebaseCallbackManager() {
                    @Override
                    public void queryCallback(DataSnapshot dataSnapshot) {
                        pushShareSongToList(dataSnapshot,
                                SharePortalData.lsShareSongNearMe, false, true);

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
     * Builds a ShareSong from one child and returns null when it has no "uid", so callers must
     * allow for null. Defaults are: status "pending", countryCode "-1", lastComment "", like
     * false, comment count 0 and time 0. Play and like counts stay null when absent. The child key
     * becomes songId.
     */
    public static ShareSong getAShareSong(DataSnapshot ds) {
        String userUploadId = null;
        String status = "pending";
        String countryCode = "-1";
        String lastComment = "";

        Boolean like = false;
        Long playcount = null;
        Long likecount = null;
        Long commentCount = 0L;

        if (ds.hasChild("uid"))
            userUploadId = (String) ds.child("uid").getValue();
        else
            return null;

        if (ds.hasChild("status")) {
            status = String.valueOf(ds.child("status").getValue());
        }

        if (ds.hasChild("likeCount"))
            likecount = (Long) ds.child("likeCount").getValue();

        if (ds.hasChild("playCount"))
            playcount = (Long) ds.child("playCount").getValue();

        // like is true only when a user is signed in and that user's id is a key under "userLike".
        if (ds.hasChild("userLike")) {
            like = user.UserId != null
                    && ds.child("userLike")
                    .hasChild(user.UserId);
        }
        Long ltime = 0L;
        if (ds.hasChild("time")) {
            ltime = (Long) ds.child("time").getValue();
        }

        // The date text is dd/MM/yyyy in the device's time zone, and is built even for a missing
        // time of 0.
        String date = DateFormat.format("dd/MM/yyyy", new Date(ltime))
                .toString();

        if (ds.hasChild("countryCode"))
            countryCode = (String) ds.child("countryCode").getValue();
        if (ds.hasChild("lastComment"))
            lastComment = (String) ds.child("lastComment").getValue();

        if(ds.hasChild("comment")){
            // get comment count
            commentCount = ds.child("comment").getChildrenCount();
        }

        ShareSong asong = new ShareSong(
                ltime, //
                date, //
                userUploadId, //
                (String) ds.child("title").getValue(), //
                (String) ds.child("songPath").getValue(), //
                playcount, //
                likecount, //
                lastComment, //
                ds.getKey(), //
                user.UserId, //
                like, //
                status, //
                countryCode, commentCount);

        if (ds.hasChild("revision"))
            asong.revision = (Long) ds.child("revision").getValue();

        // Every parsed song with an uploader queues that uploader through LoadUserControler.
        if (asong.userUploadId != null)
            LoadUserControler.addAUserToQueue(asong);

        return asong;
    }

    /**
     * The country code arrives asynchronously and overwrites the one from the intent, and
     * getUserInfo may overwrite it once more. Near-me falls back to "POPULAR" when the code is
     * still null at load time.
     */
    public void getCountryCode() {
        FirebaseUtils firebaseUtils = FirebaseUtils.getInstance();
        firebaseUtils.getCountryCode(new FirebaseCallbackManager() {
            @Override
            public void stringCallback(String string) {
                user.countryCode = string;
            }
        });
    }

    /**
     * Fills the admin flag and profile fields once the user record arrives. isAdmin may be null,
     * which is why admin checks elsewhere test for null before true. String.valueOf turns a
     * missing field into the text "null", not a null reference. If the comment pane is open, it
     * receives the user and loadImvComment runs again.
     */
    public void getUserInfo() {


        DatabaseUtils.getUserInfo(user.UserId,
                new FirebaseCallbackManager() {
            @Override
            public void queryCallback(Object object) {
                if (object != null) {
                    HashMap<String, Object> map = (HashMap<String, Object>) object;
                    user.isAdmin = (Boolean) map.get("isAdmin");

                    SharePortalData.isAdmin = user.isAdmin;

                    user.displayName = String.valueOf(map.get("displayName"));
                    user.photoURL = String.valueOf(map.get("photoURL"));
                    user.countryCode = String.valueOf(map.get("countryCode"));

                    if (setViewCommentActivity != null) {
                        setViewCommentActivity.user = user;
                        setViewCommentActivity.loadImvComment();
                    }
                }

            }
        });
    }

    public void getViewMyUpload(Activity activity, ListView lvShareSong) {

        adtMyUpload = new AdapterListSong(activity,
                R.layout.fragment_a_song, SharePortalData.lsShareSongMyUpload, user);

        lvShareSong.setAdapter(adtMyUpload);
    }

    /**
     * A tab list is filled in this order. First the in-memory list, if it is non-empty. Otherwise
     * the JSON file that onPause saved under rootURL + "lsShareSong/". Otherwise a query, with the
     * progress dialog shown. On tablets a fresh query also opens its first song in the right pane.
     * A cached file is used as it is and is not refreshed from the server here.
     */
    public void getViewMostplay(final Activity activity, final ListView lvShareSong) {
        if (SharePortalData.lsShareSongTopView == null
                || SharePortalData.lsShareSongTopView.size() == 0) {
            File f = new File(getResources().getString(R.string.rootURL)
                    + "lsShareSong/lsShareSongTopView.json");

            if (f.exists()) {
                jsonToLsShareSong(SharePortalData.lsShareSongTopView, "lsShareSongTopView.json");
                adtTopView = new AdapterListSong(activity, R.layout.fragment_a_song, SharePortalData.lsShareSongTopView, user);
                lvShareSong.setAdapter(adtTopView);

            } else {
                if (!progress.isShowing())
                    progress.show();
                DatabaseUtils.getShareSong("playCount", new FirebaseCallbackManager() {
                    @Override
                    public void queryCallback(DataSnapshot dataSnapshot) {
                        pushShareSongToList(dataSnapshot, SharePortalData.lsShareSongTopView, false, false);
                        if (activity.getResources().getBoolean(R.bool.isTab) && SharePortalData.lsShareSongTopView.size() > 0) {
                            asong = SharePortalData.lsShareSongTopView.get(0);
                            setupLayoutRightShareSong();
                        }

                        adtTopView = new AdapterListSong(activity,
                                R.layout.fragment_a_song, SharePortalData.lsShareSongTopView, user);

                        lvShareSong.setAdapter(adtTopView);
                        progressDismissIfNotFinsh();
                    }

                });
            }
        } else {
            adtTopView = new AdapterListSong(activity,
                    R.layout.fragment_a_song, SharePortalData.lsShareSongTopView, user);

            lvShareSong.setAdapter(adtTopView);
        }
    }

    public void getViewNewest(final Activity activity, final ListView lvShareSong) {
        if (SharePortalData.lsShareSongNewest == null
                || SharePortalData.lsShareSongNewest.size() == 0) {

            File f = new File(getResources().getString(R.string.rootURL)
                    + "lsShareSong/lsShareSongNewest.json");

            if (f.exists()) {
                jsonToLsShareSong(SharePortalData.lsShareSongNewest, "lsShareSongNewest.json");
                adtNewest = new AdapterListSong(activity, R.layout.fragment_a_song, SharePortalData.lsShareSongNewest, user);
                lvShareSong.setAdapter(adtNewest);
            } else {
                if (!progress.isShowing())
                    progress.show();

                DatabaseUtils.getShareSong("time", new FirebaseCallbackManager() {
                    @Override
                    public void queryCallback(DataSnapshot dataSnapshot) {
                        pushShareSongToList(dataSnapshot, SharePortalData.lsShareSongNewest, false, false);
                        if (activity.getResources().getBoolean(R.bool.isTab) && SharePortalData.lsShareSongNewest.size() > 0) {
                            asong = SharePortalData.lsShareSongNewest.get(0);
                            setupLayoutRightShareSong();
                        }

                        adtNewest = new AdapterListSong(activity, R.layout.fragment_a_song, SharePortalData.lsShareSongNewest, user);

                        lvShareSong.setAdapter(adtNewest);
                        progressDismissIfNotFinsh();
                    }
                });
            }
        } else {
            adtNewest = new AdapterListSong(activity,
                    R.layout.fragment_a_song, SharePortalData.lsShareSongNewest, user);

            lvShareSong.setAdapter(adtNewest);
        }
    }

    public void getViewTopRate(final Activity activity, final ListView lvShareSong) {
        if (SharePortalData.lsShareSongTopLike.size() == 0) {

            File f = new File(getResources().getString(R.string.rootURL)
                    + "lsShareSong/lsShareSongTopLike.json");

            if (f.exists()) {
                jsonToLsShareSong(SharePortalData.lsShareSongTopLike, "lsShareSongTopLike.json");
                adtTopLike = new AdapterListSong(activity,
                        R.layout.fragment_a_song, SharePortalData.lsShareSongTopLike, user);

                lvShareSong.setAdapter(adtTopLike);
            } else {
                if (!progress.isShowing())
                    progress.show();

                DatabaseUtils.getShareSong("likeCount", new FirebaseCallbackManager() {
                    @Override
                    public void queryCallback(DataSnapshot dataSnapshot) {
                        pushShareSongToList(dataSnapshot,
                                SharePortalData.lsShareSongTopLike, false, false);
                        if (activity.getResources().getBoolean(R.bool.isTab) && SharePortalData.lsShareSongTopLike.size() > 0) {
                            asong = SharePortalData.lsShareSongTopLike.get(0);
                            setupLayoutRightShareSong();
                        }

                        adtTopLike = new AdapterListSong(activity,
                                R.layout.fragment_a_song, SharePortalData.lsShareSongTopLike, user);

                        lvShareSong.setAdapter(adtTopLike);

                        progressDismissIfNotFinsh();
                    }
                });
            }
        } else {
            adtTopLike = new AdapterListSong(activity,
                    R.layout.fragment_a_song, SharePortalData.lsShareSongTopLike, user);

            lvShareSong.setAdapter(adtTopLike);
        }
    }

    /**
     * Shared final step for every near-me query path. It appends the songs sorted by play count,
     * with ad placeholders, builds the adapter and dismisses the progress dialog.
     */
    public void setdataViewNearme(DataSnapshot dataSnapshot, Activity activity,
                                  ListView lvShareSong) {
        pushShareSongToList(dataSnapshot,
                SharePortalData.lsShareSongNearMe, false, true);
        if (activity.getResources().getBoolean(R.bool.isTab)
                && SharePortalData.lsShareSongNearMe.size() > 0) {
            asong = SharePortalData.lsShareSongNearMe.get(0);
            setupLayoutRightShareSong();
        }

        adtNearMe = new AdapterListSong(activity, R.layout.fragment_a_song, SharePortalData.lsShareSongNearMe, user);
        lvShareSong.setAdapter(adtNearMe);

        Log.d(TAG, "data load done");
        progressDismissIfNotFinsh();

    }

    /**
     * Near-me tries the user's country first. It falls back to the "POPULAR" set when the country
     * code is unknown or the country has no songs.
     */
    public void getViewNearMe(final Activity activity, final ListView lvShareSong) {
        if (SharePortalData.lsShareSongNearMe == null
                || SharePortalData.lsShareSongNearMe.size() == 0) {
            File f = new File(getResources().getString(R.string.rootURL)
                    + "lsShareSong/lsShareSongNearMe.json");

            if (f.exists()) {
                jsonToLsShareSong(SharePortalData.lsShareSongNearMe, "lsShareSongNearMe.json");

                adtNearMe = new AdapterListSong(activity, R.layout.fragment_a_song, SharePortalData.lsShareSongNearMe, user);
                lvShareSong.setAdapter(adtNearMe);
            } else {
                if (!progress.isShowing())
                    progress.show();

                if (user.countryCode != null) {
                    DatabaseUtils.getShareSongWithCompare("countryCode", user.countryCode, new FirebaseCallbackManager() {
                        @Override
                        public void queryCallback(DataSnapshot dataSnapshot) {
                            if (dataSnapshot != null && dataSnapshot.getChildrenCount() > 0) {
                                setdataViewNearme(dataSnapshot, activity, lvShareSong);

                            } else {
                                DatabaseUtils.getShareSongWithCompare("countryCode", "POPULAR", new FirebaseCallbackManager() {
                                    @Override
                                    public void queryCallback(DataSnapshot dataSnapshot) {
                                        setdataViewNearme(dataSnapshot, activity, lvShareSong);
                                    }

                                });
                            }
                        }
                    });
                } else {
                    DatabaseUtils.getShareSongWithCompare("countryCode", "POPULAR", new FirebaseCallbackManager() {
                        @Override
                        public void queryCallback(DataSnapshot dataSnapshot) {
                            setdataViewNearme(dataSnapshot, activity, lvShareSong);
                        }
                    });
                }
            }

        } else {
            adtNearMe = new AdapterListSong(activity,
                    R.layout.fragment_a_song, SharePortalData.lsShareSongNearMe, user);

            lvShareSong.setAdapter(adtNearMe);
        }
    }

    public void getViewAdmin(final Activity activity, final ListView lvShareSong) {
        if (SharePortalData.lsShareSongAdmin.size() == 0) {
            File f = new File(getResources().getString(R.string.rootURL)
                    + "lsShareSong/lsShareSongAdmin.json");

            if (f.exists()) {
                jsonToLsShareSong(SharePortalData.lsShareSongAdmin, "lsShareSongAdmin.json");
                adtAdmin = new AdapterListSong(activity, R.layout.fragment_a_song, SharePortalData.lsShareSongAdmin, user);
                lvShareSong.setAdapter(adtAdmin);
            } else {
                if (!progress.isShowing())
                    progress.show();
                DatabaseUtils.getShareSongAdmin(new FirebaseCallbackManager() {
                    @Override
                    public void queryCallback(DataSnapshot dataSnapshot) {
                        pushShareSongToList(dataSnapshot,
                                SharePortalData.lsShareSongAdmin, true, false);
                        if (activity.getResources().getBoolean(R.bool.isTab) && SharePortalData.lsShareSongAdmin.size() > 0) {
                            asong = SharePortalData.lsShareSongAdmin.get(0);
                            setupLayoutRightShareSong();
                        }
                        adtAdmin = new AdapterListSong(activity,
                                R.layout.fragment_a_song, SharePortalData.lsShareSongAdmin, user);

                        lvShareSong.setAdapter(adtAdmin);
                        progressDismissIfNotFinsh();
                    }
                });
            }
        } else {
            adtAdmin = new AdapterListSong(activity,
                    R.layout.fragment_a_song, SharePortalData.lsShareSongAdmin, user);

            lvShareSong.setAdapter(adtAdmin);
        }
    }

    /**
     * The search source holds only songs with status "accept" and is fetched only while it is
     * empty. Passing true as isTabAddmin keeps it free of ad placeholders and orders it newest
     * first.
     */
    public void getLsSearch() {

        if (SharePortalData.lsShareSongSearch.size() == 0) {
            DatabaseUtils.getShareSongWithCompare("status", "accept",
                    new FirebaseCallbackManager() {
                        @Override
                        public void queryCallback(DataSnapshot dataSnapshot) {
                            pushShareSongToList(dataSnapshot,
                                    SharePortalData.lsShareSongSearch, true, false);
                        }

                    });
        }
    }

    // search all place
    public void searchTextChange(String newText) {

        // The request-songs page sits at pager position 5 when the my-uploads tab exists and at 4
        // when it does not. Pages before it are share-song lists, and the page after it is admin.
        // Example: without uploads, positions 0 to 3 filter share songs, 4 filters request songs
        // and 5 is admin.
        int requestSongTabIndex = 5;
        if (SharePortalData.lsShareSongMyUpload.size() == 0)
            requestSongTabIndex--;
        seachIfRequestSong(requestSongTabIndex, newText);
        seachIfShareSong(requestSongTabIndex, newText);
        seachIfTabAdmin(requestSongTabIndex, newText);
    }

    /**
     * Filters lsShareSongSearch by title, ignoring case, into the list view of the current page.
     * With empty text, notifyDataSetChanged makes the pager rebuild its pages, which brings back
     * the unfiltered lists.
     */
    public void seachIfShareSong(int requestSongTabIndex, String newText) {
        if (mViewPager.getCurrentItem() < requestSongTabIndex) {
            searchListShareSong = new ArrayList<ShareSong>();
            AdapterListSong adt;
            for (ShareSong sh : SharePortalData.lsShareSongSearch) {
                if (sh.title != null) {
                    if (sh.title.toLowerCase().contains(newText.toLowerCase())) {
                        searchListShareSong.add(sh);
                    }
                }
            }

            FragmentPagerAdapter adapter = (FragmentPagerAdapter) mViewPager
                    .getAdapter();

            lvShareSong = (ListView) adapter.getItem(mViewPager.getCurrentItem()).getView()
                    .findViewById(R.id.listView);
            if (newText != null && newText.length() != 0) {
                adt = new AdapterListSong(TabActivity.this,
                        R.layout.fragment_a_song, searchListShareSong, user);
                lvShareSong.setAdapter(adt);
            } else {
                mViewPager.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Filters request songs by title, ignoring case. Empty text matches every song, so no separate
     * reset is needed.
     */
    public void seachIfRequestSong(int requestSongTabIndex, //
                                   String newText) {
        if (mViewPager.getCurrentItem() == requestSongTabIndex) {
            AdapterListRequestSong adp;
            ArrayList<RequestSong> ls = new ArrayList<RequestSong>();
            for (RequestSong song : SharePortalData.lsRequestSong) {
                if (song.title.toUpperCase().contains(newText.toUpperCase())) {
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
     * The admin page is the only page after the request-songs page.
     */
    public void seachIfTabAdmin(int requestSongTabIndex, String newText) {
        if (mViewPager.getCurrentItem() > requestSongTabIndex) {
            AdapterListSong adp;
            ArrayList<ShareSong> ls = new ArrayList<ShareSong>();

            for (ShareSong song : SharePortalData.lsShareSongAdmin) {
                if (song.title != null) {
                    if (song.title.toUpperCase().contains(newText.toUpperCase())) {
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
                        R.layout.fragment_a_song, ls, user);
                lvShareSong.setAdapter(adp);
            } else {
                mViewPager.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public void UiChangeListener() {
        final View decorView = getWindow().getDecorView();
        decorView
                .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        try {
                            if (Build.VERSION.SDK_INT >= 16) {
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
     * Sets the process default locale and updates the base context's resources, so later inflation
     * and getString calls use it.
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
     * Writes the list as a JSON array. An empty list writes nothing, so an earlier file with that
     * name stays in place.
     */
    public void lsShareSongToJson(ArrayList<ShareSong> ls, String fileName) {

        if (ls.size() > 0) {

            Gson gson = new Gson();
            JSONArray jsonArray = new JSONArray();
            JsonParser jsonParser = new JsonParser();

            for (ShareSong asong : ls) {
                String s = gson.toJson(asong);

                JsonElement element = jsonParser.parse(s);
                jsonArray.put(element);
            }

            mCreateAndSaveFile(fileName, //
                    jsonArray.toString());
        }
    }

    /**
     * Appends the saved songs to ls and never clears it. A missing or unreadable file leaves the
     * buffer empty; parsing it as a JSONArray then fails, the error is logged and ls stays
     * unchanged. mkdir creates only the last directory, so rootURL itself must already exist.
     */
    public void jsonToLsShareSong(ArrayList<ShareSong> ls, String fileName) {
        Gson gson = new Gson();

        File f = new File(this.getResources().getString(R.string.rootURL)
                + "lsShareSong/");
        if (!f.exists()) {
            f.mkdir();
        }

        File f1 = new File(this.getResources().getString(R.string.rootURL)
                + "lsShareSong/" + fileName);


        StringBuilder buf = new StringBuilder();
        try {
            BufferedReader in = new BufferedReader(new FileReader(f1));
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
                ShareSong aSong = gson.fromJson(jsonArray.get(i).toString(),
                        ShareSong.class);
                ls.add(aSong);

            }
        } catch (JSONException ex) {
            Log.d(TAG, "err: " + ex.getMessage());

        }
    }

    /**
     * FileWriter without append replaces any earlier file content. close is still attempted when
     * the write fails.
     */
    public void mCreateAndSaveFile(String fileName, String mJsonResponse) {

        try {

            File f = new File(this.getResources().getString(R.string.rootURL)
                    + "lsShareSong/");
            if (!f.exists()) {
                f.mkdir();
            }

            FileWriter file = null;
            try {
                file = new FileWriter(getResources().getString(R.string.rootURL) + "lsShareSong/"
                        + fileName);
                file.write(mJsonResponse);
            } catch (IOException e) {
                Log.d(TAG, "err2: " + e.getMessage());

            }

            if (file != null) {
                file.flush();
                file.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves state for the next start. On tablets that is the open song and the first visible row;
     * on phones it is the pager position and lastLvposition. Every tab list except search is then
     * written to JSON, which the getView methods read back when the in-memory list is empty.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (isTablet()) {
            if (asong != null)
                SharePortalData.asong = asong;

            SharePortalData.listViewPosition = lvShareSong
                    .getFirstVisiblePosition();

            // Audio is suspended only on tablets, but onRestart resumes it on every device.
            FluidSynthController.getInstance().Suspend();
        } else {
            if (mViewPager != null)
                SharePortalData.shareSongTabView = mViewPager.getCurrentItem();

            SharePortalData.listViewPosition = lastLvposition;

            Log.d(TAG, "SharePortalData.listViewPosition: " + SharePortalData.listViewPosition);
        }

        SharePortalData.isHasActivityVisible = false;

        progressDismiss();

        lsShareSongToJson(SharePortalData.lsShareSongNearMe,
                "lsShareSongNearMe.json");
        lsShareSongToJson(SharePortalData.lsShareSongTopLike,
                "lsShareSongTopLike.json");
        lsShareSongToJson(SharePortalData.lsShareSongAdmin,
                "lsShareSongAdmin.json");

        lsShareSongToJson(SharePortalData.lsShareSongMyUpload,
                "lsShareSongMyUpload.json");

        lsShareSongToJson(SharePortalData.lsShareSongNewest,
                "lsShareSongNewest.json");

        lsShareSongToJson(SharePortalData.lsShareSongTopView,
                "lsShareSongTopView.json");

        Log.d(TAG, "onPause: ");
    }

    /**
     * When the activity is finishing, onPause, onStop and onDestroy dismiss the dialog themselves.
     */
    public void progressDismissIfNotFinsh() {
        if (!isFinishing())
            progressDismiss();
    }

    public void progressDismiss() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharePortalData.isHasActivityVisible = false;

        progressDismiss();

        Log.d(TAG, "onDestroy: ");
    }

    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        /**
         * Returning POSITION_NONE makes notifyDataSetChanged drop and recreate every page. The
         * search code relies on this to undo a filter.
         */
        @Override
        public int getItemPosition(Object object) {

            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (setViewCommentActivity != null)
            setViewCommentActivity.stopListen();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        SharePortalData.isHasActivityVisible = true;

        FluidSynthController.getInstance().Resume();
        Log.d(TAG, "onRestart: ");
    }

    @Override
    protected void onStop() {
        super.onStop();
        SharePortalData.isHasActivityVisible = false;

        progressDismiss();

        Log.d(TAG, "onStop: ");
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        SharePortalData.isHasActivityVisible = true;
        Log.d(TAG, "onPostResume: ");

    }

    @Override
    protected void onResume() {
        super.onResume();
        SharePortalData.isHasActivityVisible = true;
        Log.d(TAG, "onResume: ");

    }

    /**
     * Example: at density 2.0, 180 dp is 360 px.
     */
    private int dpToPixel(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, this.getResources()
                        .getDisplayMetrics());
    }

}
