/*
 * Shows the comment screen for one shared song. The song arrives through
 * SharePortalData.sharedSong, which is copied into a static field and then cleared.
 * SetViewCommentActivity is built on the inflated view and given the song before it draws. When
 * the screen is reached back from login with a uid, the user record is fetched asynchronously and
 * the comment image is reloaded once it arrives. Lifecycle callbacks keep
 * SharePortalData.isHasActivityVisible true while the screen is created, restarted or resumed, and
 * false after pause, stop or destroy; they also suspend and resume the FluidSynth controller.
 * Static getSong and setSong let other code read or replace the current song.
 */
package plugin.sharedsongs.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.fenlaro.fluidsynth.FluidSynthController;

import plugin.sharedsongs.R;
import plugin.sharedsongs.SetViewCommentActivity;
import plugin.sharedsongs.SharePortalData;
import plugin.sharedsongs.parse.DatabaseUtils;
import plugin.sharedsongs.parse.model.SharedSong;
import plugin.sharedsongs.parse.model.User;

public class CommentActivity extends AppCompatActivity
{
    /**
     * This field is static, so getSong and setSong work without an instance. Its value stays until
     * it is overwritten.
     */
    static SharedSong sharedSong;
    private static final String TAG = "Parse";
    private DatabaseUtils databaseUtils;

    /**
     * Static handle on the live view helper. onDestroy clears it, so setSong and the user-info
     * callback stop writing to a finished screen.
     */
    private static SetViewCommentActivity setViewCommentActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This must be set before getUserInfo runs, because getUserInfo uses it.
        databaseUtils = DatabaseUtils.getInstance(getApplicationContext());
        SharePortalData.isHasActivityVisible = true;
        Log.d(TAG, "CommentActivity go to create");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            try
            {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
            catch (Exception ex)
            {

            }
        }
        View view = getLayoutInflater().inflate(R.layout.activity_comment2, null, true);
        setContentView(view);
        UiChangeListener();
        // Copying the song and then nulling the shared slot makes the hand-off one-shot.
        sharedSong = SharePortalData.sharedSong;
        SharePortalData.sharedSong = null;
        // getBoolean returns false when the extra is absent, so a normal launch skips the login
        // branch.
        if(getIntent().getExtras().getBoolean("gobackFromPerformLogin"))
        {
            SharePortalData.uid = getIntent().getStringExtra("uid");
            if (SharePortalData.uid != null)
            {
                // The fetch is asynchronous and is started before the helper below exists. That is
                // why the callback checks the helper for null.
                getUserInfo();
            }
        }
        setViewCommentActivity = new SetViewCommentActivity(view, this);
        setViewCommentActivity.setButtonBackClick();
        // The song is given to the helper before setView, which draws from it.
        setViewCommentActivity.sharedSong = sharedSong;
        setViewCommentActivity.setView();
    }


    public static SharedSong getSong()
    {
        return sharedSong;
    }


    /**
     * When no helper is live, only the static field changes. Otherwise the helper is updated too,
     * so both references point to the same song.
     */
    public static void setSong(SharedSong song)
    {
        sharedSong = song;
        if(setViewCommentActivity != null)
        {
            setViewCommentActivity.sharedSong = sharedSong;
        }
    }

    @Override
    public void onBackPressed()
    {
        // The helper is told to stop listening before the activity leaves.
        if (setViewCommentActivity!=null) {
            setViewCommentActivity.stopListen();
        }
        super.onBackPressed();

    }

    public void getUserInfo()
    {

        databaseUtils.getUserInfo(SharePortalData.uid, new GetCallback<User>()
        {
            @Override
            public void done(User object, ParseException e)
            {
                // On error nothing happens, and SharePortalData.user keeps its earlier value.
                if (e == null)
                {
                    SharePortalData.user = object;
                    if (setViewCommentActivity != null)
                    {
                        setViewCommentActivity.loadImvComment();
                    }

                }
            }
        });
    }

    public void UiChangeListener() {

        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    }
                } catch (Exception ex) {
                }

            }
        });
    }

    /**
     * A touch that no child view consumes hides the keyboard. The catch also covers the case where
     * no view has focus and getCurrentFocus returns null.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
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

        return super.onTouchEvent(event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "CommentActivity: onPause: ");
        // The synth is suspended on every pause and resumed in onResume.
        FluidSynthController.getInstance().Suspend();
        // This runs on every pause, not only when the activity finishes. onRestart and onResume
        // set the flag back to true.
        SharePortalData.isHasActivityVisible = false;

        // A visible progress dialog is dismissed so that it is not left showing over a paused
        // window.
        if(setViewCommentActivity!= null && setViewCommentActivity.progress != null && setViewCommentActivity.progress.isShowing())
        {
            setViewCommentActivity.progress.dismiss();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharePortalData.isHasActivityVisible = false;
        // Clearing the static helper stops setSong and the user-info callback from reaching views
        // of the destroyed screen.
        setViewCommentActivity = null;
        Log.d(TAG, "CommentActivity: onDestroy: ");
    }

    @Override
    protected void onRestart()
    {
        Log.d(TAG, "onRestart");
        super.onRestart();
        SharePortalData.isHasActivityVisible = true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Resuming the synth here pairs with the Suspend call in onPause.
        FluidSynthController.getInstance().Resume();
        SharePortalData.isHasActivityVisible = true;
    }
    @Override
    protected void onStop() {
        super.onStop();
        SharePortalData.isHasActivityVisible = false;
    }
}
