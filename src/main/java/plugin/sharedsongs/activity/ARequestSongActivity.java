/*
 * Shows one requested song in full-screen immersive mode. On creation it copies an optional "uid"
 * intent extra into the shared SharePortalData.uid and inflates the layout. It then passes the
 * view, this activity and the song waiting in SharePortalData.aRequestedSong to
 * SetViewARequestSongLayout, which fills the screen. Afterwards it clears that shared slot, so
 * each hand-off is used once. The back control hides the soft keyboard before going back.
 */
package plugin.sharedsongs.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import plugin.sharedsongs.R;
import plugin.sharedsongs.SetViewARequestSongLayout;
import plugin.sharedsongs.SharePortalData;

public class ARequestSongActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The window is made full screen before any content is attached.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        try
        {
            // The system UI flags are set only behind the version check. Any exception is
            // swallowed so that creation still goes on without immersive mode.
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

        // The flags set above can be lost when the system bars are revealed, so this listener
        // applies them again.
        UiChangeListener();
        if (getIntent().getExtras() != null)
        {
            String userid = getIntent().getExtras().getString("uid",null);
            // If "uid" is missing or null, any earlier SharePortalData.uid stays as it was.
            if (userid!=null)
            {
                SharePortalData.uid = userid;
            }
        }

        View view = getLayoutInflater().inflate(R.layout.activity_arequest_song,null,true);
        setContentView(view);
        SetViewARequestSongLayout setViewARequestSongLayout;
        // The shared song must be read here, before the next lines clear it to null.
        setViewARequestSongLayout = SetViewARequestSongLayout.getInstance(view,this,SharePortalData.aRequestedSong);
        setViewARequestSongLayout.setView();
        SharePortalData.aRequestedSong = null;

        setBtnbackClick();
    }
    /**
     * Each time system UI visibility changes, for example when a swipe brings the bars back, the
     * same immersive flag set as in onCreate is applied again.
     */
    public void UiChangeListener() {

        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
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

            }
        });
    }

    private void setBtnbackClick() {
        // If the layout has no view with this id, no back handler is installed.
        Button btnback = (Button) findViewById(R.id.imageView9);
        if (btnback != null) {
            btnback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    // When no view has focus there is no window token, so hiding the keyboard is
                    // skipped.
                    if (getCurrentFocus() != null) {
                        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                0);
                    }
                    onBackPressed();
                }
            });
        }
    }
}
