/*
 * Full-screen view of one shared song's comments; all view work is delegated to a
 * SetViewCommentActivity built in onCreate. The song and user come from the "shareSong" and "user"
 * extras sent by the song list. When returning from login, they come from SharePortalData.asong
 * and a "uid" extra, and the profile is then fetched asynchronously. The song and the view helper
 * are static, so getSong and setSong reach the current screen from other classes. Lifecycle
 * callbacks keep SharePortalData.isHasActivityVisible in step and suspend or resume the FluidSynth
 * controller.
 */
package plugin.firebase.shareSong;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.fenlaro.fluidsynth.FluidSynthController;

import java.util.HashMap;

import plugin.firebase.FirebaseCallbackManager;
import plugin.firebase.R;
import plugin.firebase.database.DatabaseUtils;

public class CommentActivity extends AppCompatActivity {
	private static final String TAG = "Firebase";
	/**
	 * Static so that setSong can reach it. Calling setSong before any onCreate has run
	 * dereferences null.
	 */
	private static SetViewCommentActivity setViewCommentActivity;
	String filename;
	String forder;
	 static ShareSong asong;
	 UsersClass user;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharePortalData.isHasActivityVisible = true;
		Log.d(TAG, "CommentActivity go to create");
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (Build.VERSION.SDK_INT >=16) {
			try { getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN);  // hide status and navigation bars
				} catch (Exception e) {}
			}
		 View rootView=  getLayoutInflater().inflate(R.layout.activity_comment2, null, true);
		 setContentView(rootView);
		 // Re-applies the immersive flags whenever the system bars reappear.
		 UiChangeListener();
		 user= new UsersClass();
		// getExtras() is dereferenced directly, so every launch must include extras.
		if(getIntent().getExtras().getBoolean("gobackFromPerformLogin")){
			asong=SharePortalData.asong;
			user.UserId=getIntent().getStringExtra("uid");
			if(user.UserId!=null) {
				getUserInfo();
			}
			Log.d(TAG, "goback from nua" + asong.songId);
			Log.d(TAG, "user.UserId: "+user.UserId);
			Log.d(TAG, "user.photoURL: "+user.photoURL);

		}
		else {
			asong=(ShareSong) getIntent().getExtras().getSerializable("shareSong");
			user=(UsersClass) getIntent().getExtras().getSerializable("user");
		}
		// Song and user are passed to the helper before setView is called.
		setViewCommentActivity = new SetViewCommentActivity(rootView, this);
		setViewCommentActivity.setButtonBackClick();
		setViewCommentActivity.asong=asong;
		setViewCommentActivity.user=user;
		setViewCommentActivity.setView();

	}

	public static ShareSong getSong(){
		return asong;
	}
	public static void setSong(ShareSong s){
		asong=s;
		setViewCommentActivity.asong=s;
	}

	@Override
	public void onBackPressed() {
		setViewCommentActivity.stopListen();
		super.onBackPressed();
	}

	/**
	 * Runs asynchronously. On non-null data it fills the user from the returned map and copies
	 * isAdmin into SharePortalData.isAdmin, which AdapterListSong checks before showing admin
	 * spinners. Null data leaves the user with only its id.
	 */
	public void getUserInfo(){
		DatabaseUtils.getUserInfo(user.UserId, new FirebaseCallbackManager() {
			@Override
			public void queryCallback(Object data) {
				if(data!=null) {
					HashMap<String, Object> dataSnapshot = (HashMap<String, Object>) data;
					user.isAdmin = (Boolean) dataSnapshot.get("isAdmin");
					SharePortalData.isAdmin = user.isAdmin;
					user.displayName = (String) dataSnapshot.get("displayName");
					user.photoURL = (String) dataSnapshot.get("photoURL");
					user.countryCode = (String) dataSnapshot.get("countryCode");
					   setViewCommentActivity.user= user;
					setViewCommentActivity.loadImvComment();
				}
				}
			});
		}

		public void UiChangeListener(){
			final View decorView = getWindow().getDecorView();
			decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					try {
						if (Build.VERSION.SDK_INT >= 16) {
							getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
									| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
									| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
									| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_FULLSCREEN);  // hide status and navigation bars
						}
					} catch (Exception e) {}
				}
			});
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Any touch that reaches the activity hides the keyboard. When nothing has focus,
			// getCurrentFocus() is null and the exception is swallowed.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}catch (Exception ex){};
		return super.onTouchEvent(event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "CommentActivity: onPause: ");
		// The synth is suspended here and resumed in onResume, which follows every pause.
		FluidSynthController.getInstance().Suspend();
		SharePortalData.isHasActivityVisible = false;
		// A progress dialog still showing when the screen pauses is dismissed here.
		if(setViewCommentActivity!=null) {
			if (setViewCommentActivity.progress != null && setViewCommentActivity.progress.isShowing())
				setViewCommentActivity.progress.dismiss();
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		SharePortalData.isHasActivityVisible = false;
		Log.d(TAG, "CommentActivity: onDestroy: ");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		FluidSynthController.getInstance().Resume();
		SharePortalData.isHasActivityVisible = true;

	}

	@Override
	protected void onResume() {
		super.onResume();
		FluidSynthController.getInstance().Resume();
		SharePortalData.isHasActivityVisible = true;

	}

	@Override
	protected void onStop() {
		super.onStop();
		SharePortalData.isHasActivityVisible = false;
	}
}
