/*
 * Lets the user request a song by title and artist. Every edit of either field runs txtchange,
 * which filters the shared lists in SharePortalData into lsRequestedSong and lsShareSongs using
 * accent-stripped substring matching. txtchange then shows or hides the description text and
 * rebuilds the tabbed ViewPager of RequestSongPlaceholderFragment pages. Send first warns with a
 * dialog when similar songs were found, otherwise it submits at once. Submitting needs a
 * SharePortalData.uid; without one the login dialog is shown. A sent request is appended to the
 * shared requested list, the fields are cleared, and the activity goes back.
 */
package plugin.sharedsongs.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import plugin.sharedsongs.PerformLogin;
import plugin.sharedsongs.R;
import plugin.sharedsongs.SharePortalData;
import plugin.sharedsongs.adapter.ViewPagerAdapter;
import plugin.sharedsongs.fragment.RequestSongPlaceholderFragment;
import plugin.sharedsongs.parse.DatabaseUtils;
import plugin.sharedsongs.parse.model.RequestedSong;
import plugin.sharedsongs.parse.model.SharedSong;
import plugin.utils.VNCharacterUtils;

public class RequestSongActivity extends AppCompatActivity
{
    EditText edtartist, edttitle;
    TextView txtDescribe;
    FloatingActionButton fabSend;
    RelativeLayout layOutTab;
    /**
     * Both lists are null until the first text change, and each txtchange call replaces them.
     * sendClick treats null lists as "no matches" and skips the warning.
     */
    public ArrayList<SharedSong> lsShareSongs;
    public ArrayList<RequestedSong> lsRequestedSong;
    private ViewPager mViewPager;
    private static final String TAG = "Firebase";
    /**
     * This is only a copy taken at creation. requestASong reads SharePortalData.uid directly, so a
     * login made after creation is still seen there.
     */
    public String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }catch (Exception ex){}
        setContentView(R.layout.activity_requestsong);

        // getBoolean returns false when the extra is absent, so the shared uid is replaced only on
        // return from login.
        if(getIntent().getExtras().getBoolean("gobackFromPerformLogin"))
        {
            SharePortalData.uid = getIntent().getStringExtra("uid");
        }
        Button btnback = (Button) findViewById(R.id.imageView9);
        if (btnback != null)
        {
            btnback.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (getCurrentFocus() != null)
                    {
                        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                0);
                    }
                    onBackPressed();
                }
            });
        }

        userId = SharePortalData.uid;
        UiChangeListener();
        edttitle = (EditText) findViewById(R.id.edttitle);
        edtartist = (EditText) findViewById(R.id.edtArtist);
        // With the Done action, the editor listener below can close the keyboard when the user
        // confirms.
        edttitle.setImeOptions(EditorInfo.IME_ACTION_DONE);
        edtartist.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The same watcher is attached to both fields, so a change to either one reruns the whole
        // filter.
        edttitle.addTextChangedListener(HandleTextchange);
        edtartist.addTextChangedListener(HandleTextchange);

        edtartist.setOnEditorActionListener(onEditorActionListener);
        edttitle.setOnEditorActionListener(onEditorActionListener);
        layOutTab = (RelativeLayout) findViewById(R.id.layOutTab);
        txtDescribe = (TextView) findViewById(R.id.txtDescribe);
        // No matches have been computed yet, so the description starts visible.
        txtDescribe.setVisibility(View.VISIBLE);
        fabSend = (FloatingActionButton) findViewById(R.id.fabSend);
        fabSend.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                sendClick();
            }
        });

    }

    /**
     * Only onTextChanged does any work. It fires on every keystroke, so filtering and pager
     * rebuilding happen once per character typed.
     */
    TextWatcher HandleTextchange = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            txtchange();
        }

        @Override
        public void afterTextChanged(Editable s)
        {
        }
    };

    /**
     * Handles both a hardware Enter key, which arrives with a non-null event, and the IME Done
     * action. Returning true consumes the action; any other action returns false and keeps the
     * default behaviour.
     */
    TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            boolean processed = false;
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    || actionId == EditorInfo.IME_ACTION_DONE)
            {
                try
                {
                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            0);
                }
                catch (Exception ex)
                {

                }
                processed = true;
            }
            return processed;
        }
    };

    /**
     * The warning shows only when txtchange has run, at least one list has a match, and the title
     * is non-empty. For example, typing a title that matches one accepted shared song gives
     * lsShareSongs size 1, so the dialog appears. "Request anyway" calls requestASong and "OK, got
     * it" just closes the dialog. In every other case the request goes straight to requestASong.
     */
    public void sendClick()
    {
        Log.d(TAG, "sendClick");
        if (lsRequestedSong != null && lsShareSongs != null &&
                (lsRequestedSong.size() > 0 || lsShareSongs.size() > 0) &&
                edttitle.getText().toString().length() > 0)
        {
            android.support.v7.app.AlertDialog.Builder alBuilder
                    = new android.support.v7.app.AlertDialog.Builder(RequestSongActivity.this)
                    .setTitle(getResources().getString(R.string.s_song_may_be_existed))
                    .setMessage(getResources().getString(R.string.s_do_you_still_want_to_request_this_song))
                    .setNegativeButton(getResources().getString(R.string.s_request_anyway).toUpperCase(),
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    requestASong();
                                }
                            })
                    .setPositiveButton(getResources().getString(R.string.s_ok_got_it).toUpperCase(),
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                }
                            });
            // The dialog is not shown while the activity is finishing, because its window may
            // already be gone.
            if (!isFinishing())
            {
                alBuilder.show();
            }

        }
        else
        {
            requestASong();
        }

    }

    public void requestASong()
    {
        // Without a logged-in uid nothing is sent and the login dialog is offered instead.
        if(SharePortalData.uid != null)
        {
            // With an empty title nothing is sent, but the keyboard is still hidden below.
            if (edttitle.getText().toString().length() > 0)
            {
                DatabaseUtils databaseUtils = DatabaseUtils.getInstance(getApplicationContext());
                RequestedSong newRequestedSong = databaseUtils.sendNewReqestSong(edttitle.getText().toString(),
                        edtartist.getText().toString(), SharePortalData.uid);
                // Adding the new record to the shared list lets later searches in this session
                // match it.
                SharePortalData.lsRequestedSong.add(newRequestedSong);
                // Setting the text fires the watcher, so the matches and pager are rebuilt before
                // the activity goes back.
                edttitle.setText("");
                edtartist.setText("");
                Toast.makeText(this,
                        getResources().getString(R.string.s_request_sent)
                        , Toast.LENGTH_LONG).show();
                onBackPressed();
            }
            try
            {
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getCurrentFocus() != null)
                {
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            0);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else
        {
            PerformLogin.showDialog(this);
        }
    }

    /**
     * A requested song matches when its accent-stripped title contains the typed title and its
     * artist contains the typed artist. A shared song matches on title only, and only when its id
     * is not "-1" and its status is "accept". Both result lists are rebuilt from scratch on every
     * call.
     */
    public void txtchange()
    {
        lsRequestedSong = new ArrayList<>();
        lsShareSongs = new ArrayList<>();
        if (SharePortalData.lsRequestedSong != null)
        {
            for (RequestedSong request : SharePortalData.lsRequestedSong)
            {
                if (VNCharacterUtils.removeAccent(request.getTitle()).
                        contains(VNCharacterUtils.removeAccent(edttitle.getText().toString())) &&
                        VNCharacterUtils.removeAccent(request.getArtist()).
                                contains(VNCharacterUtils.removeAccent(edtartist.getText().toString())))
                {
                    lsRequestedSong.add(request);
                }

            }
        }

        if (SharePortalData.lsAllShareSong != null)
        {
            for (SharedSong aSong : SharePortalData.lsAllShareSong)
            {
                if (!aSong.getSongId().equals("-1"))
                {
                    if (aSong.getStatus().equals("accept"))
                    {
                        if (VNCharacterUtils.removeAccent(aSong.getTitle())
                                .contains(
                                        VNCharacterUtils.removeAccent(edttitle.getText().toString())))
                        {
                            lsShareSongs.add(aSong);
                        }
                    }
                }
            }
        }
        // Comparing object2 to object1 sorts by play count in descending order. For example,
        // counts 5 and 12 end up ordered 12, then 5.
        Collections.sort(lsShareSongs, new Comparator<SharedSong>()
        {
            @Override
            public int compare(final SharedSong object1, final SharedSong object2)
            {
                return object2.getPlayCount().compareTo(object1.getPlayCount());
            }
        });
        // The description is hidden only when something matched and at least one field has text.
        if ((lsRequestedSong.size() > 0 || lsShareSongs.size() > 0) &&
                (edttitle.getText().toString().length() > 0 ||
                        edtartist.getText().toString().length() > 0))
        {
            txtDescribe.setVisibility(View.GONE);
        }
        else
        {
            txtDescribe.setVisibility(View.VISIBLE);
        }
        setRequestSongViewPager();
    }

    public void UiChangeListener()
    {
        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
        {
            @Override
            public void onSystemUiVisibilityChange(int visibility)
            {
                try
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    }
                }
                catch (Exception ex)
                {

                }
            }
        });
    }

    /**
     * This runs after every filter pass. It finds the pager, installs a freshly built adapter, and
     * binds the tabs to it again.
     */
    public void setRequestSongViewPager()
    {
        mViewPager = (ViewPager) findViewById(R.id.container);

        setupRequestSongViewPager(mViewPager);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        if (tabLayout != null)
        {
            tabLayout.setupWithViewPager(mViewPager);
        }
    }


    private void setupRequestSongViewPager(ViewPager viewPager)
    {
        // Fragments left from the previous filter pass are detached and removed in separate
        // transactions, and the back stack is popped each time, before the new adapter is set.
        if (getSupportFragmentManager().getFragments() != null)
        {
            for (Fragment aFragment : getSupportFragmentManager().getFragments())
            {
                if(aFragment != null)
                {
                    getSupportFragmentManager().beginTransaction().detach(aFragment).commit();
                    getSupportFragmentManager().beginTransaction().remove(aFragment).commit();
                    getSupportFragmentManager().popBackStackImmediate();
                }
            }
        }
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // The first tab needs a requested match and text in either field. The second tab needs a
        // shared match and a non-empty title, because shared songs are filtered by title alone.
        // For example, if only the artist is typed, at most the first tab appears.
        if (lsRequestedSong.size() > 0 &&
                (edttitle.getText().toString().length() > 0 ||
                        edtartist.getText().toString().length() > 0)) {
            adapter.addFragment(RequestSongPlaceholderFragment.newInstance(1),
                    getResources().getString(R.string.s_similar_requested).toUpperCase());
        }
        if (lsShareSongs.size() > 0 &&
                edttitle.getText().toString().length() > 0)
        {
            adapter.addFragment(RequestSongPlaceholderFragment.newInstance(2),
                    getResources().getString(R.string.s_related_songs).toUpperCase());
        }

        // If neither condition holds, the adapter has no pages and the pager shows nothing.
        viewPager.setAdapter(adapter);

    }


    /**
     * A touch that no child view consumes hides the keyboard, but only when some view has focus.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null)
        {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    0);
        }
        return super.onTouchEvent(event);
    }
}
