/*
 * Drives a shared-song detail screen: it fills the header from a SharedSong, shows avatars from a
 * local cache folder or downloads them into it, loads and posts comments, toggles the like state,
 * lets admins download or re-upload the song file, and plays the song through FluidSynth or hands
 * it to the host through an "onPlay" event. A caller assigns sharedSong and then calls setView,
 * which runs initViewItem first because every other method uses the view fields it looks up. State
 * shared with the login flow and the player lives in static SharePortalData fields such as uid,
 * user, isAdmin, fluidPlayID and commentBeforPerformLogin. The one progress dialog built in the
 * constructor is shared by the listen, download and update flows, and playmidi only acts while it
 * is still showing.
 */
package plugin.sharedsongs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.fenlaro.fluidsynth.FluidSynthController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

import plugin.firebase.storage.StorageUtils;
import plugin.sharedsongs.activity.TabActivity;
import plugin.sharedsongs.adapter.AdapterComment;
import plugin.sharedsongs.downloadutils.ImageDownloaderTask;
import plugin.sharedsongs.downloadutils.SongDownloadTask;
import plugin.sharedsongs.parse.DatabaseUtils;
import plugin.sharedsongs.parse.model.Comment;
import plugin.sharedsongs.parse.model.SharedSong;
import plugin.sharedsongs.parse.model.SharedSongComment;
import plugin.sharedsongs.parse.model.User;
import plugin.utils.listener.ObjectListener;

public class SetViewCommentActivity {

    View rootView;
    Activity activity;
    private TextView txtSongName;
    private TextView txtUserShare;
    private ImageView imvAvatar;
    public ImageView imvComment;
    private TextView txtBeTheFirstCm;
    private TextView tvTitleComment;
    public EditText edtComment;
    private Button btnListen;
    private Button btnLike;
    private Button buttonDownload;
    public ImageButton iBtnSend;
    private RelativeLayout layoutInput;
    private ListView lv;

    public SharedSong sharedSong;
    public List<Comment> lsSharedSongComment;
    /**
     * Static, so the most recently built adapter replaces the one from any earlier instance;
     * addAComment and getComment notify whichever adapter is stored here.
     */
    public static ArrayAdapter adapterComment;
    /**
     * Tracks whether this screen started playback; playmidi sets it true, and the listen button
     * handler reads it to choose between stopping and starting.
     */
    private boolean isPlay;
    public ProgressDialog progress;
    public ProgressBar progressBar;

    /**
     * Subfolder under the public Downloads directory that holds the admin copy of a song, used for
     * both download and re-upload.
     */
    final String SONG_UPDATE_FOLDER = "song_for_update";

    private static final String TAG = "Parse";

    /**
     * Set from SharePortalData.rootUrl in initViewItem; playListen appends "songs" to it to find
     * the playback cache.
     */
    private String documentDirectory;
    /**
     * Stays empty until initViewItem resolves the Downloads path; if that lookup throws, paths
     * built from it become relative, e.g. "song_for_update".
     */
    private String sdCardDirectory = "";
    /**
     * Scratch fields reused by setView and loadImvComment; folder is set by setView, so
     * loadImvComment depends on setView having run first.
     */
    private File f;
    private Bitmap bmp;
    private String folder;
    private String filename;
    public DatabaseUtils databaseUtils;

    /**
     * Builds the shared progress dialog: the back key can cancel it but a touch outside cannot,
     * and a cancelled dialog makes playmidi skip playback.
     */
    public SetViewCommentActivity(View rootView, Activity activity) {
        this.rootView = rootView;
        this.activity = activity;
        progress = new ProgressDialog(activity);
        progress.setTitle(activity.getResources().getString(R.string.s_please_wait));
        progress.setMessage(activity.getResources().getString(R.string.s_loading_song_data));
        progress.setCancelable(true);
        progress.setCanceledOnTouchOutside(false);
        databaseUtils = DatabaseUtils.getInstance(activity.getApplicationContext());
    }

     // Set view comment
    public void setView() {

        // Must run before anything else here, since all view fields are null until it looks them
        // up.
        initViewItem();
        if (sharedSong != null) {
            if (sharedSong.getTitle() != null) {
                txtSongName.setText(sharedSong.getTitle());
            }
            // Assumes the song always carries a sharing user; only the display name is checked for
            // null.
            if (sharedSong.getUserShare().getDisplayName() != null) {
                txtUserShare.setText(activity.getResources().getString(R.string.s_share_by) + " " + sharedSong.getUserShare().getDisplayName());
            }
            // If the admin copy already sits in Downloads/song_for_update, the button is
            // relabelled so a click uploads instead of downloading.
            String songFile = getFilename(sharedSong.getSongId());
            if (songFileExists(sdCardDirectory + SONG_UPDATE_FOLDER, songFile)) {
                buttonDownload.setText(activity.getResources().getString(R.string.s_update));
            }
            // Avatar cache folder, created on first use so both the decode here and
            // ImageDownloaderTask can write to or read from it.
            folder = SharePortalData.rootUrl + "avatars";
            f = new File(folder);
            if (!f.getAbsoluteFile().exists())
                f.mkdirs();
            // The cache file is keyed by the song's object id, e.g. "abc123.jpg"; songs without
            // one all share "some.jpg".
            if (sharedSong.getObjectId() != null) {
                filename = sharedSong.getObjectId() + ".jpg";
            } else {
                filename = "some.jpg";
            }
            f = new File(folder, filename);
            // Cache hit: decode the file and show it cropped to a circle; a miss starts a download
            // that also writes the file, so the next visit hits the cache.
            if (f.getAbsoluteFile().exists()) {
                bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
                RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(activity.getResources(), bmp);
                roundDrawable.setCircular(true);
                imvAvatar.setImageDrawable(roundDrawable);
            } else {
                if (sharedSong.getUserShare().getPhotoUrl() != null) {
                    imvAvatar.setTag(sharedSong.getUserShare().getPhotoUrl());
                    new ImageDownloaderTask(imvAvatar, activity).execute(sharedSong.getUserShare().getPhotoUrl(), folder + "/" + filename);
                }
            }
        }
        // load avatar imv_comment
        loadImvComment();

        iBtnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAComment();
            }
        });

        // Makes the keyboard show a Done action so onEditorAction below receives IME_ACTION_DONE.
        edtComment.setImeOptions(EditorInfo.IME_ACTION_DONE);
        edtComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {


                boolean handled = false;
                // Posts on either a hardware Enter key (event present) or the soft keyboard's Done
                // action; returning true consumes the action.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    addAComment();
                    handled = true;
                }
                return handled;
            }
        });
        // Restores a draft that addAComment saved before prompting for login, and clears it so it
        // is restored only once.
        if (SharePortalData.commentBeforPerformLogin != null) {
            String comment = SharePortalData.commentBeforPerformLogin;
            SharePortalData.commentBeforPerformLogin = null;
            edtComment.setText(comment);
        }
        setupCommentListview();
        // The play button may be absent from the layout, so it is only wired when found.
        final FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fabplay);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playClick();
                }
            });
        }
        setBtnListenListener();
        setBtnDownloadListener();
        setbtnTheme();
        btnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                likeClick();

            }
        });
        // Stops any FluidSynth playback still running from an earlier screen so the listen button
        // starts from its idle state.
        stopListen();
    }

    public void setupCommentListview() {
        lv = (ListView) rootView.findViewById(R.id.listView3);
        // A fresh list and adapter on every call; getComment fills the list asynchronously, so the
        // view starts empty.
        lsSharedSongComment = new ArrayList<Comment>();
        adapterComment = new AdapterComment(activity, R.layout.a_comment, lsSharedSongComment);
        getComment();

        if (lv != null) {
            lv.setAdapter(adapterComment);
            // On phones only, scrolling hides the title and the comment input to free space.
            if (!isTablet()) {
                lv.setOnScrollListener(new AbsListView.OnScrollListener() {
                    // Remembers the previous first visible row to tell scrolling down from
                    // scrolling up.
                    int preFirstVisibleItem = 0;

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                        // Example: moving the first visible row from 0 to 3 hides the title and
                        // the input; moving from 3 back to 1 shows the input again, but nothing in
                        // this listener shows the title again.
                        if (firstVisibleItem != 0){
                            tvTitleComment.setVisibility(View.GONE);
                        }
                        if (firstVisibleItem > preFirstVisibleItem && firstVisibleItem != 0) {
                            layoutInput.setVisibility(View.GONE);
                        } else if (firstVisibleItem < preFirstVisibleItem) {
                            layoutInput.setVisibility(View.VISIBLE);
                        }
                        preFirstVisibleItem = firstVisibleItem;
                    }
                });
            }
        }
    }

    public void setBtnDownloadListener() {
        buttonDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same ".mid" name as setView used, so the existence check agrees with the button
                // label.
                final String songfile = getFilename(sharedSong.getSongId());
                // File already present means the admin wants to upload it back over the stored
                // song; the listener receives a Boolean success flag.
                if (songFileExists(sdCardDirectory + SONG_UPDATE_FOLDER, songfile)) {
                    buttonDownload.setText(activity.getResources().getString(R.string.s_update));
                    //update
                    progress.setMessage("Updating...");
                    progress.show();
                    File file = new File(sdCardDirectory + SONG_UPDATE_FOLDER, songfile);
                    StorageUtils.getInstance().updateSong(file, sharedSong, new ObjectListener() {
                        @Override
                        public void callback(Object object) {
                            if (progress != null && progress.isShowing()) {
                                progress.dismiss();
                            }
                            String message = "Update succeed";
                            if (!(boolean) object) {
                                message = "An error occurred while uploading this song";
                            }
                            Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    });
                } else {
                    // download
                    progress.setMessage("Downloading...");
                    progress.show();
                    // Otherwise resolve a download URL for the song's stored path, then fetch it
                    // with SongDownloadTask into the update folder.
                    buttonDownload.setText(activity.getResources().getString(R.string.s_download));
                    StorageUtils.getInstance().getFileURLByPath(sharedSong.getViolinFile(), new ObjectListener() {
                        @Override
                        public void callback(Object downloadurl) {
                            if (downloadurl != null) {
                                final SongDownloadTask task = new SongDownloadTask(activity, sharedSong, new SongDownloadTask.AsyncResponse() {
                                    @Override
                                    public void playMidi(String mediaplaypath) throws JSONException {
                                        if (progress != null && progress.isShowing()) {
                                            progress.dismiss();
                                        }
                                        String message = "Download succeed";
                                        // Success is judged by whether the file now exists on
                                        // disk, not by the path the task reports.
                                        if (songFileExists(sdCardDirectory + SONG_UPDATE_FOLDER, songfile)) {
                                            buttonDownload.setText(activity.getResources().getString(R.string.s_update));

                                        } else {
                                            buttonDownload.setText(activity.getResources().getString(R.string.s_download));
                                            message = "An error occurred while downloading this song";
                                        }
                                        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
                                        toast.show();
                                    }
                                });
                                task.execute(downloadurl.toString(), sdCardDirectory + SONG_UPDATE_FOLDER, songfile);
                            } else {
                                progress.dismiss();
                                Toast.makeText(activity, "An error occurred while downloading this song", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    public void setBtnListenListener() {
        // Resets playback state each time the listener is installed.
        isPlay =false;
        btnListen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // playmidi only starts playback while this flag is true, so it is raised before
                // any listen attempt.
                SharePortalData.isHasActivityVisible = true;
                // Toggle: a second click while playing stops FluidSynth and restores the listen
                // label and icon.
                if (isPlay){
                    stopListen();
                    btnListen.setText(activity.getResources().getString(R.string.s_listen).toUpperCase());
                    btnListen.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.mipmap.icon_listen), null, null, null);
                    isPlay = false;
                }else {
                    playListen();
                }

            }
        });
    }

    public void loadImvComment() {

            // The user's avatar is cached by uid, in the folder that setView prepared.
            filename = SharePortalData.uid + ".jpg";
            f = new File(folder, filename);
            if (f.getAbsoluteFile().exists()) {
                bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
                RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(activity.getResources(), bmp);
                roundDrawable.setCircular(true);
                imvComment.setImageDrawable(roundDrawable);
            }else {
                // Downloads only when a logged-in user with a photo URL is known; otherwise the
                // layout's default image stays.
                if(SharePortalData.user!=null && SharePortalData.user.getPhotoUrl()!=null) {
                    imvComment.setTag(SharePortalData.user.getPhotoUrl());
                    new ImageDownloaderTask(imvComment, activity).execute(SharePortalData.user.getPhotoUrl(), folder + "/" + filename);
                }
            }

    }

    public void initViewItem() {
        txtSongName = (TextView) rootView.findViewById(R.id.txtcmsongname);
        txtUserShare = (TextView) rootView.findViewById(R.id.txtusershare);
        imvAvatar = (ImageView) rootView.findViewById(R.id.imageView);
        imvComment = (ImageView) rootView.findViewById(R.id.imageView3);
        edtComment = (EditText) rootView.findViewById(R.id.editText);
        btnListen = (Button) rootView.findViewById(R.id.button);
        btnLike = (Button) rootView.findViewById(R.id.btncomentlike);
        txtBeTheFirstCm = (TextView) rootView.findViewById(R.id.txtBeTheFirstCm);
        tvTitleComment = (TextView) rootView.findViewById(R.id.tvTitleComment);
        // Reset to visible because the phone scroll listener hides it.
        tvTitleComment.setVisibility(View.VISIBLE);
        buttonDownload = (Button) rootView.findViewById(R.id.buttonDownload);
        iBtnSend = (ImageButton) rootView.findViewById(R.id.iBtnSend);
        this.documentDirectory = SharePortalData.rootUrl;
        // check admin
        if (SharePortalData.user == null || !SharePortalData.isAdmin) {
            buttonDownload.setVisibility(View.INVISIBLE);
        }

        // Any failure here is ignored and sdCardDirectory keeps its earlier value.
        try {
            this.sdCardDirectory  = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) +"/";
        } catch (Exception e){

        }
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        layoutInput = (RelativeLayout) rootView.findViewById(R.id.relativeLayout2);
    }

    // set button back
    public void setButtonBackClick() {
        Button btnback = (Button) rootView.findViewById(R.id.imageView9);
        btnback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the keyboard throws when no view has focus; the exception is swallowed so
                // the back action still runs.
                try {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {

                }
                activity.onBackPressed();
            }
        });
    }
    // add a comment
    public void addAComment() {
        // Keyboard hiding is best effort for the same reason as in the back handler.
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {

        }
        // A logged-in user is needed; otherwise the draft and song are saved and the login dialog
        // shown, and setView later restores the draft.
        if (SharePortalData.uid != null) {
            String comment = edtComment.getText().toString();
            // Empty text is ignored without feedback.
            if (comment.length() > 0) {
                final SharedSongComment cmt = new SharedSongComment();
                cmt.put("songId", sharedSong.getSongId());
                cmt.put("comment", comment);
                cmt.put("user", User.createWithoutData("_User", SharePortalData.uid));
                // The save runs in the background while the comment is added to the list at once,
                // so it appears before the server confirms it.
                cmt.saveInBackground();
                if (lsSharedSongComment != null) {
                    lsSharedSongComment.add(cmt);
                }
                if (adapterComment != null) {
                    adapterComment.notifyDataSetChanged();
                }
                edtComment.setText("");
                // After any post the list is non-empty, so the header switches from the no-comment
                // text and the prompt is hidden.
                tvTitleComment.setText(activity.getResources().getString(R.string.s_comment));

                sharedSong.setCommentCount(1L);
                sharedSong.setLastComment(comment);
                txtBeTheFirstCm.setVisibility(View.GONE);
            }
        } else {
            SharePortalData.sharedSong = sharedSong;
            SharePortalData.commentBeforPerformLogin = edtComment.getText().toString();
            PerformLogin.showDialog(activity);
        }
    }
    // get list of comment
    public void getComment() {
        // Starts in the no-comment state; the callback replaces it once results arrive.
        txtBeTheFirstCm.setVisibility(View.VISIBLE);
        tvTitleComment.setText(activity.getResources().getString(R.string.s_no_comment));
        // Asynchronous query; done runs later, after setupCommentListview has already attached the
        // adapter.
        databaseUtils.getCommentSharedSong(sharedSong.getSongId(), new FindCallback<SharedSongComment>() {
            @Override
            public void done(List<SharedSongComment> arrayCmt, ParseException err) {
                Log.d(TAG, "Get comment done");
                if (err == null) {
                    // Results are added only when the first one belongs to the current song, which
                    // drops a reply meant for another song; only the first element is checked.
                    if (arrayCmt.size() > 0 && arrayCmt.get(0).getSongId().equals(sharedSong.getSongId())) {
                        lsSharedSongComment.addAll(arrayCmt);
                    }
                    // Sorts oldest first by creation time, also ordering any comment posted
                    // locally before the query returned.
                    Collections.sort(lsSharedSongComment, new Comparator<Comment>() {
                        @Override
                        public int compare(Comment lhs, Comment rhs) {
                            return lhs.getTimeCreate().compareTo(rhs.getTimeCreate());
                        }
                    });
                    if (adapterComment != null) {
                        adapterComment.notifyDataSetChanged();
                    }
                }

                    // Runs on error too, so the header reflects whatever the list already holds,
                    // for example a locally posted comment.
                    if (lsSharedSongComment != null && lsSharedSongComment.size() > 0) {
                        txtBeTheFirstCm.setVisibility(View.GONE);
                        tvTitleComment.setText(activity.getResources().getString(R.string.s_comment));

                    } else {
                        txtBeTheFirstCm.setVisibility(View.VISIBLE);
                        tvTitleComment.setText(activity.getResources().getString(R.string.s_no_comment));
                    }


                // The loading bar is hidden whether or not the query succeeded.
                progressBar.setVisibility(View.GONE);

            }
        });
    }

    public void playClick() {
        try {
            // Payload for the host "onPlay" event; author falls back to "Shared by <name>" when
            // the song has none, and is omitted if neither exists.
            final HashMap<String, Object> msg = new HashMap<String, Object>();
            msg.put("violinFile", sharedSong.getViolinFile());
            msg.put("title", sharedSong.getTitle());
            msg.put("songId", sharedSong.getSongId());
            msg.put("revision", sharedSong.getRivision());
            if (sharedSong.getAuthor() != null) {
                msg.put("author", sharedSong.getAuthor());
            } else if (sharedSong.getUserShare().getDisplayName() != null) {
                msg.put("author", "Shared by " + sharedSong.getUserShare().getDisplayName());
            }

            try {
                // Stops the local preview first so two players do not sound at once; a failure
                // only logs.
                stopListen();
            }catch (Exception e){
                Log.d(TAG, "play err: " + e.getMessage());
            }
            // Updates the local play count before control leaves this screen.
            sharedSong.setPlayCount(1L);
            SharePortalData.luaEventListener.dispatchEvent("onPlay", msg);
            // Dispatches the event and returns control to the host activity; any exception is
            // printed and the user stays on this screen.
            SharePortalController.getInstance().goBackToCoronaActivity(activity, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles the like for a logged-in user: local model, remote record through DatabaseUtils,
     * then button styling; guests are sent to login with the song saved.
     */
    public void likeClick() {

        if (SharePortalData.uid != null) {
            if (sharedSong.checkIsLike()) {
                sharedSong.setIsLike(false);
                sharedSong.setLikeCount(-1L);
                DatabaseUtils.getInstance(activity.getApplicationContext()).reMoveUserLikedSong(SharePortalData.uid, sharedSong.getSongId());
            } else {
                sharedSong.setIsLike(true);
                sharedSong.setLikeCount(1L);
                DatabaseUtils.getInstance(activity.getApplicationContext()).addNewUserLikedSong(SharePortalData.uid, sharedSong.getSongId());
            }
            this.setbtnTheme();
            // On tablets the favorites list shown beside the detail must change too, so this
            // assumes the activity is a TabActivity.
            if (isTablet()) {
                updateLsShareSongFavorites();
                ((TabActivity) activity).adapterNotifyDataSetChanged();
            }
        } else {
            SharePortalData.sharedSong = sharedSong;
            PerformLogin.showDialog(activity);
        }
    }

    /**
     * Flips this song's membership in the cached liked-id list and the tablet favorites list,
     * regardless of isLike: present means remove from both, absent means add.
     */
    public void updateLsShareSongFavorites() {
        if (SharePortalData.user != null && SharePortalData.lsUserLikedSong != null) {
            boolean hasLike = false;
            for (String songId : SharePortalData.lsUserLikedSong) {

                if (songId.equals(sharedSong.getSongId())) {
                    hasLike = true;
                    // Removing inside the for-each loop is only possible because the loop breaks
                    // right after, before the iterator advances again.
                    SharePortalData.lsUserLikedSong.remove(songId);
                    if (((TabActivity) activity).lsShareSongsFavorites != null) {
                        for (SharedSong shsong : ((TabActivity) activity).lsShareSongsFavorites) {
                            if (shsong.getSongId().equals(sharedSong.getSongId())) {
                                ((TabActivity) activity).lsShareSongsFavorites.remove(shsong);
                                break;
                            }
                        }
                    }
                    break;
                }
            }
            // Example: song "s1" not found in lsUserLikedSong is appended there and inserted at
            // index 0 of the favorites, so it shows first.
            if (!hasLike) {
                SharePortalData.lsUserLikedSong.add(sharedSong.getSongId());
                if (((TabActivity) activity).lsShareSongsFavorites != null) {
                    ((TabActivity) activity).lsShareSongsFavorites.add(0, sharedSong);
                }
            }
        }
    }
    // set theme for btnLike
    public void setbtnTheme() {
        // mutate gives this drawable its own state, so the color filter below does not tint other
        // views using the same resource.
        Drawable dra_btn_default = activity.getResources().getDrawable(R.mipmap.btn_default);
        // Not liked: white-tinted background with accent text and the outline heart; liked: accent
        // background with white text and the filled heart.
        if (!sharedSong.checkIsLike()) {
            if (dra_btn_default != null) {
                dra_btn_default = dra_btn_default.mutate();
                dra_btn_default.setColorFilter(activity.getResources().getColor(R.color.colorWhile), PorterDuff.Mode.MULTIPLY);
                btnLike.setBackgroundDrawable(dra_btn_default);
            }
            btnLike.setText(activity.getResources().getString(R.string.s_like));
            btnLike.setTextColor(activity.getResources().getColor(R.color.colorAccent));
            btnLike.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.mipmap.icon_love), null, null, null);
        } else {
            if (dra_btn_default != null) {
                dra_btn_default = dra_btn_default.mutate();
                dra_btn_default.setColorFilter(activity.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
                btnLike.setBackgroundDrawable(dra_btn_default);
            }
            btnLike.setText(activity.getResources().getString(R.string.s_unlike));
            btnLike.setTextColor(activity.getResources().getColor(R.color.colorWhile));
            btnLike.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.mipmap.icon_love3), null, null, null);
        }
    }
 // stop listen
    public void stopListen() {
        try {
            Log.d(TAG, "isPlay when click: "+isPlay);
                // -100 is treated as "no player id"; otherwise the id stored by playmidi is
                // stopped. isPlay and the label are left for the click handler to reset.
                if (SharePortalData.fluidPlayID != -100) {
                    FluidSynthController.getInstance().StopMusicPlayer(SharePortalData.fluidPlayID);
                }
        }catch (Exception e) {
            Log.d(TAG, "pause err: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void playListen(){
        // The dialog must be showing, since playmidi only plays while it is still visible.
        progress.show();
        String forder = this.documentDirectory + "songs";
        String filename = getFilename(sharedSong.getSongId());
        // Plays from the local "songs" cache if present; otherwise downloads there first and plays
        // when the task reports back.
        if (!songFileExists(forder,filename)) {
            downloadAndPlayShareSong(forder, filename);
        } else {
            String path = forder + "/" + filename;
            playmidi(path);
        }
    }

    /**
     * Side effect: creates the folder if missing, so callers can write into it afterwards.
     */
    boolean songFileExists(String forder, String filename) {
        File sdFile = new File(forder);
        if (!sdFile.getAbsoluteFile().exists()) {
            sdFile.mkdirs();
        }
        File file = new File(forder, filename);
        return file.getAbsoluteFile().exists();
    }

    /**
     * Appends ".mid" unless the id already ends with it: "1234" gives "1234.mid", "a.mid" stays
     * "a.mid", and ids shorter than four characters such as "abc" are returned unchanged.
     */
    public String getFilename(String songid) {
        String filename = songid;
        if (songid.length() >= 4 && !songid.substring(songid.length() - 4).equals(".mid")) {
            filename = songid + ".mid";
        }

        return filename;
    }

    public void downloadAndPlayShareSong(final String forder, final String filename) {
        final long start = System.currentTimeMillis();
        // download and play file
        StorageUtils.getInstance().getFileURLByPath(sharedSong.getViolinFile(), new ObjectListener() {
            @Override
            public void callback(Object obj) {
                // A null URL is passed on as an empty string, leaving the task to fail and report
                // through playMidi.
                String url = "";
                if (obj != null) {
                    url = obj.toString();
                }
                SongDownloadTask task = new SongDownloadTask(activity, sharedSong, new SongDownloadTask.AsyncResponse() {
                    @Override
                    public void playMidi(String path) throws JSONException {
                        playmidi(path);
                    }
                });

                // The thread-pool executor lets this download run alongside other AsyncTasks
                // instead of waiting in the default serial queue.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, forder, filename);
            }
        });

    }

    public void playmidi(String path) {
        Log.d(TAG, "SharePortalData.isHasActivityVisible: " + SharePortalData.isHasActivityVisible);
        // Skips everything if the user cancelled the dialog or the activity is closing, so a late
        // download does not start playback.
        if (progress != null && progress.isShowing() && !activity.isFinishing()) {
            progress.dismiss();
            if (SharePortalData.isHasActivityVisible) {

                // A null path is how a failed download reports back; the user sees an alert
                // instead of playback.
                if (path != null) {
                    Log.d(TAG, "PLAY");
                    // Resumes the synth engine before starting the file, and stores the returned
                    // id so stopListen can stop it later.
                    FluidSynthController.getInstance().Resume();
                    SharePortalData.fluidPlayID = FluidSynthController.getInstance().PlayMidiFile(path);
                    btnListen.setText(activity.getResources().getString(R.string.s_stop));
                    btnListen.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.mipmap.icon_stop), null, null, null);
                    isPlay = true;
                } else {
                    new AlertDialog.Builder(activity)
                            .setTitle(activity.getResources().getString(R.string.s_download_fail))
                            .setMessage(activity.getResources().getString(R.string.s_cannot_download_this_file))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            }
        }
    }

    public boolean isTablet() {
        // Resource boolean chosen by configuration qualifiers; it decides the scroll behaviour and
        // the favorites sync.
        return activity.getResources().getBoolean(R.bool.isTab);
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService((Context.CONNECTIVITY_SERVICE));
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // True when a network is connected or still connecting; false when there is no active
        // network.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
