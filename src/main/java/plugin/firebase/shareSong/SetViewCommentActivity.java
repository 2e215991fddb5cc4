/*
 * Drives a song detail panel shown inside a host Activity's root view. It fills in the song title,
 * the uploader and the avatars, loads and posts comments, toggles likes, and previews the MIDI
 * file with FluidSynth. Admins can also download or re-upload the song file. The caller must set
 * asong and user before setView, which looks up the widgets, wires every listener, starts the
 * asynchronous comment query and ends by stopping any preview still recorded in SharePortalData.
 * Login-gated actions stash the song and any draft comment in SharePortalData so that setView can
 * restore the draft after login.
 */
package plugin.firebase.shareSong;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.fenlaro.fluidsynth.FluidSynthController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONException;

import plugin.firebase.FirebaseCallbackManager;
import plugin.firebase.FirebaseUtils;
import plugin.firebase.R;
import plugin.firebase.database.DatabaseUtils;
import plugin.firebase.storage.StorageUtils;

public class SetViewCommentActivity {
    /**
     * Static, so the adapter built by the most recent setView is the one every instance notifies;
     * both addAComment and the comment query call notifyDataSetChanged on it.
     */
    public static ArrayAdapter adapterComment;
    public ShareSong asong;
    public UsersClass user;
    public EditText edtComment;
    private ListView lv;
    /**
     * Replaced with a new list by getComment on each load; the adapter is created afterwards from
     * this same list, so entries the query callback appends show up after notifyDataSetChanged.
     */
    private ArrayList<Comment> lsComment;
    private ImageView imvComment, imvavatar;
    private TextView txtBeTheFirstCm, txtcmsongname, txtusershare, tvTitleComment;
    View rootView;
    Activity activity;
    private Button btnback, btnlisten, btnlike;
    private Button buttonDownload;
    /**
     * Becomes true only when playmidi has started a file, and false again when the listen button
     * stops playback; it selects which action the listen button takes.
     */
    private boolean isPlay;
    public ProgressDialog progress;
    /**
     * f, filename and forder are scratch values shared by the two avatar loaders; forder is
     * assigned in setView and read again by loadImvComment.
     */
    private File f;
    private String filename, forder;
    private static final String TAG = "Firebase";
    public ProgressBar progressBar;
    private String documentDirectory;
    /**
     * Subfolder of sdCardDirectory that holds the admin copy of each song; a file there switches
     * the download button into update mode.
     */
    final String SONG_UPDATE_FOLDER = "song_for_update";
    /**
     * Stays empty if the Downloads lookup in initViewItem throws, and SONG_UPDATE_FOLDER is then
     * used on its own as a relative path.
     */
    private String sdCardDirectory = "";

    /**
     * Builds the one progress dialog shared by preview, download and update. Back can cancel it
     * but a touch outside cannot, and cancelling matters because playmidi ignores a finished load
     * once the dialog is no longer showing.
     */
    public SetViewCommentActivity(View rootView, Activity activity) {
        this.rootView = rootView;
        this.activity = activity;
        progress = new ProgressDialog(activity);
        progress.setTitle(activity.getResources().getString(R.string.s_please_wait));
        progress.setMessage(activity.getResources().getString(R.string.s_loading_song_data));
        progress.setCancelable(true);
        progress.setCanceledOnTouchOutside(false);
    }

    /**
     * Must run after asong and user are assigned, since initViewItem reads user and almost every
     * step reads asong. The steps are ordered so forder is set before loadImvComment, and
     * lsComment is rebuilt by getComment before the adapter wraps it.
     */
    public void setView() {
        initViewItem();

        //Set view
        if (asong.title != null) txtcmsongname.setText(asong.title);
        if (asong.userUpload != null) txtusershare.setText(activity.getResources().getString(R.string.s_share_by) + " " + asong.userUpload);
        //set button download
        String songfile = getFilename(asong.songId);
        // The label starts from the layout and becomes update when Downloads/song_for_update
        // already holds this song, e.g. songId "abc" looks for "abc.mid".
        if (songFileExists(sdCardDirectory + SONG_UPDATE_FOLDER, songfile))
            buttonDownload.setText(activity.getResources().getString(R.string.s_update));

        //set avatar
        forder = activity.getResources().getString(R.string.rootURL) + "avatars";
        f = new File(forder);
        // Creates the avatar cache folder so that a downloaded avatar has somewhere to be written.
        if (!f.exists()) f.mkdirs();

        //Load imv avatar
        if (asong.userUploadId != null) filename = asong.userUploadId + ".jpg";
        else filename = "some.jpg";
        f = new File(forder, filename);//Get file url
        // A cached file is shown at once as a circle; otherwise the URL is fetched with the cache
        // path as second argument, and with no URL the view keeps its layout image.
        if (f.exists()) {//Exists
            Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());//Decode it to bitmap
            RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(activity.getResources(), bmp);//create a rounded bitmap
            roundDrawable.setCircular(true);//set it to circular
            imvavatar.setImageDrawable(roundDrawable);//set it to imv
        } else if (asong.avatarUrl != null) {//Not exists, download it
            imvavatar.setTag(asong.avatarUrl);
            new ImageDownloaderTask(imvavatar, activity).execute(new String[]{asong.avatarUrl, forder + "/" + filename});
        }

        //Load imv avatar in comment
        loadImvComment();

        //Set button add comment click
        imvComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAComment();
            }
        });

        // Enter posts on key-down only, so one press posts once; returning true consumes the key
        // so no newline reaches the field.
        edtComment.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    addAComment();
                    return true;
                }
                return false;
            }
        });

        //Check if before perform login, user has some comment
        if (SharePortalData.commentBeforPerformLogin != null){
            // Restores a draft typed before the login dialog and clears the shared copy, so it is
            // used only once.
            String comment = SharePortalData.commentBeforPerformLogin;
            SharePortalData.commentBeforPerformLogin = null;
            edtComment.setText(comment);
        }

        //Set comment
        getComment();//Get comment from database
        // Created after getComment so it wraps the fresh lsComment that the query callback fills.
        adapterComment = new AdapterComment(activity, R.layout.fragment_a_comment, lsComment);//Set adapter
        //Set adapter
        lv = (ListView) rootView.findViewById(R.id.listView3);
        if (lv != null) {
            Log.d(TAG, "Set adapter herre");
            lv.setAdapter(adapterComment);
        }

        //Set button play click
        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fabplay);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playClick();
                }
            });
        }

        //Set button play
        isPlay = false;//mark play
        btnlisten.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the panel visible, which playmidi checks before it will start the file
                // when loading ends.
                SharePortalData.isHasActivityVisible = true;
                // A second press stops the recorded FluidSynth player and restores the listen
                // label and icon; otherwise playListen loads or downloads the file, and playmidi
                // flips isPlay when it succeeds.
                if (isPlay) {
                    stopListen();
                    btnlisten.setText(activity.getResources().getString(R.string.s_listen).toUpperCase());
                    btnlisten.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.mipmap.icon_listen), null, null,
                            null);
                    isPlay = false;
                } else {
                    playListen();
                }
            }
        });

        //Download listener
        buttonDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String songfile = getFilename(asong.songId);
                // Update branch: the existing Downloads copy is uploaded for this songId; the
                // callback value is cast to boolean, and false gives the error toast.
                if (songFileExists(sdCardDirectory + SONG_UPDATE_FOLDER, songfile)) {
                    buttonDownload.setText(activity.getResources().getString(R.string.s_update));
                    progress.setMessage("Updating...");
                    progress.show();
                    File file = new File(sdCardDirectory + SONG_UPDATE_FOLDER, songfile);
                    StorageUtils.getInstance().updateSong(file, asong.songId, new FirebaseCallbackManager() {
                        @Override
                        public void queryCallback(Object object) {
                            if (progress != null && progress.isShowing()) progress.dismiss();
                            String message = "Update succeed";
                            if (!(boolean) object) message = "An error occurred while uploading this song";
                            Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    });
                }
                else {
                    // Download branch: the storage path is resolved to a URL, then the file is
                    // saved to Downloads/song_for_update under songfile.
                    progress.setMessage("Downloading...");
                    progress.show();
                    buttonDownload.setText(activity.getResources().getString(R.string.s_download));
                    StorageUtils.getInstance().getFileURLByPath(asong.songPath, new FirebaseCallbackManager() {
                        @Override
                        public void stringCallback(String url) {
                            new ShareSongDownloadTask(activity, asong, new ShareSongDownloadTask.AsyncResponse() {
                                @Override
                                public void playMidi(String path) throws JSONException {
                                    if (progress != null && progress.isShowing()) progress.dismiss();//Dismiss progress
                                    String message = "Download succeed";//default message
                                    // Success is judged by whether the file now exists in that
                                    // folder, not by the path passed back; a missing file shows
                                    // the error toast and keeps the download label.
                                    if (songFileExists(sdCardDirectory + SONG_UPDATE_FOLDER, songfile)) buttonDownload.setText(activity.getResources().getString(R.string.s_update));
                                    else {
                                        buttonDownload.setText(activity.getResources().getString(R.string.s_download));
                                        message = "An error occurred while downloading this song";//Print err
                                    }
                                    Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);//Print message
                                    toast.show();
                                }
                            }).execute(new String[]{url, sdCardDirectory + SONG_UPDATE_FOLDER, songfile});
                        }
                    });
                }

            }
        });

        //Set color of button like
        setbtnTheme();

        //Set onclick like button
        btnlike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                likeClick();
            }
        });

        //Complete
        stopListen();//call stop to unactive the click
    }

    /**
     * Shows the signed-in user's avatar beside the comment box from the same cache folder, named
     * <UserId>.jpg. It relies on forder having been set by setView, and it downloads the photo URL
     * when no cached file exists.
     */
    public void loadImvComment(){
        filename = user.UserId + ".jpg";
        f = new File(forder, filename);//Get file url
        if (f.exists()) {//Exists
            Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());//Decode it to bitmap
            RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(activity.getResources(), bmp);//create a rounded bitmap
            roundDrawable.setCircular(true);//set it to circular
            imvComment.setImageDrawable(roundDrawable);//set it to imv
        } else if (user.photoURL != null) {//Not exists, download it
            imvComment.setTag(user.photoURL);
            new ImageDownloaderTask(imvComment, activity).execute(new String[]{user.photoURL, forder + "/" + filename});
        }
    }

    public void initViewItem() {
        txtcmsongname = (TextView) rootView.findViewById(R.id.txtcmsongname);
        txtusershare = (TextView) rootView.findViewById(R.id.txtusershare);
        imvavatar = (ImageView) rootView.findViewById(R.id.imageView);
        imvComment = (ImageView) rootView.findViewById(R.id.imageView3);
        edtComment = (EditText) rootView.findViewById(R.id.editText);
        btnlisten = (Button) rootView.findViewById(R.id.button);
        btnlike = (Button) rootView.findViewById(R.id.btncomentlike);
        txtBeTheFirstCm = (TextView) rootView.findViewById(R.id.txtBeTheFirstCm);
        tvTitleComment = (TextView) rootView.findViewById(R.id.tvTitleComment);
        buttonDownload = (Button) rootView.findViewById(R.id.buttonDownload);
        documentDirectory = activity.getResources().getString(R.string.rootURL);
        // Hidden unless user.isAdmin is true; a null user or a null flag counts as non-admin, and
        // INVISIBLE keeps the button's layout space.
        if (user == null || user.isAdmin == null || !user.isAdmin) {
            buttonDownload.setVisibility(View.INVISIBLE);
        }
        //Get media directory
        try {
            // Public Downloads path with a trailing slash, so SONG_UPDATE_FOLDER can be appended
            // directly.
            sdCardDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
        }
        catch (Exception ex) {}
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
    }

    /**
     * Wired separately from setView, so the caller sets up the back button itself.
     */
    public void setButtonBackClick() {
        btnback = (Button) rootView.findViewById(R.id.imageView9);
        btnback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Hide keyboard
                try {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    // getCurrentFocus can return null; the resulting exception is swallowed so
                    // that back handling still runs.
                    imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                } catch (Exception ex) {
                }
                activity.onBackPressed();
            }
        });// Set on back
    }

    /**
     * Needs a signed-in user with a non-null UserId; otherwise it saves the song and the draft to
     * SharePortalData and opens the login dialog.
     */
    public void addAComment() {
        //Hide keyboard
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex) {
        }
        if (user.UserId != null) {
            //Get time now
            long curMillis = SharePortalData.timeOfTimeZone0();
            //Get comment
            String comment = edtComment.getText().toString();
            //Check comment not empty
            if (comment.length() > 0) {
                //Add local
                Comment acomment = new Comment(user.UserId, user.displayName, user.photoURL, comment, curMillis);
                // Shown locally before the database write, with the user's name, photo and a UTC
                // millisecond time; the list is not re-sorted, so the comment goes at the end.
                lsComment.add(acomment);
                adapterComment.notifyDataSetChanged();//Add comment to local adapter
                edtComment.setText("");//Clear comment edittext
                tvTitleComment.setText(activity.getResources().getString(R.string.s_comment));
                //Add to database
                DatabaseUtils.sendNewComment(asong.songId, user.UserId, comment);
                //Set text
                txtBeTheFirstCm.setVisibility(View.GONE);
            }
        } else {
            SharePortalData.asong = asong;//Save current song view, if after login successfully, we show this view
            SharePortalData.commentBeforPerformLogin = edtComment.getText().toString();
            PerformLogin.showDialog(activity);
        }
    }

    /**
     * Resets the list and shows the empty state at once, then updates it when the query answers;
     * the progress bar is hidden in the callback in every case.
     */
    public void getComment() {
        lsComment = new ArrayList<Comment>();//Reset comment list
        txtBeTheFirstCm.setVisibility(View.VISIBLE);//set text visible
        tvTitleComment.setText(activity.getResources().getString(R.string.s_no_comment));
        DatabaseUtils.getCommentShareSong(asong.songId, new FirebaseCallbackManager() {
            @Override
            public void queryCallback(Object obj) {
                if (obj != null) {
                    HashMap<String, Object> map = (HashMap<String, Object>) obj;
                    String songId = map.get("songId").toString();
                    // Replies tagged with another song id are ignored, so they never fill this
                    // song's list.
                    if (songId.equals(asong.songId)) {
                        DataSnapshot commentSnapshot = (DataSnapshot) map.get("commentSnapshot");
                        //Add to list
                        for (DataSnapshot data : commentSnapshot.getChildren()) {
                            String uid = String.valueOf(data.child("uid").getValue());
                            Long time = (Long) data.child("time").getValue();
                            String comment = String.valueOf(data.child("comment").getValue());
                            // Built from uid, text and time only, without the name and photo that
                            // addAComment supplies.
                            Comment aComment = new Comment(uid, comment, time);
                            lsComment.add(aComment);
                            //Load user control
                            LoadUserControler.addAUserToQueue(aComment);
                        }
                        //Sort
                        Collections.sort(lsComment, new Comparator<Comment>() {
                            @Override
                            public int compare(Comment lhs, Comment rhs) {
                                if (lhs.time == null) lhs.time = (long) 0;
                                if (rhs.time == null) rhs.time = (long) 0;
                                return lhs.time.compareTo(rhs.time);
                            }
                        });
                        //Add adapter
                        adapterComment.notifyDataSetChanged();
                        Log.d(TAG, "Load comment done");
                    }
                } else Log.d(TAG, "No Comment");
                //Process
                if (lsComment.size() > 0){
                    txtBeTheFirstCm.setVisibility(View.GONE);
                    tvTitleComment.setText(activity.getResources().getString(R.string.s_comment));
                }
                else {
                    txtBeTheFirstCm.setVisibility(View.VISIBLE);
                    tvTitleComment.setText(activity.getResources().getString(R.string.s_no_comment));
                }
                //Hide
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Counts a play, stops the preview and sends an onPlay event with songPath, title, songId,
     * revision and an author line, then returns to the Corona activity and finishes the tab
     * activity. Any exception, including a null callback manager, is printed and leaves the panel
     * open after the play count was already sent.
     */
    public void playClick() {
        //Add view count
        DatabaseUtils.addPlayCount(asong.songId);
        //Jump to Corona
        FirebaseCallbackManager callbackManager = SharePortalData.callbackManager;
        try {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("songPath", asong.songPath);
            map.put("title", asong.title);
            map.put("songId", asong.songId);
            map.put("revision", asong.revision);
            if (asong.userUpload != null) map.put("author", "Shared by " + asong.userUpload);
            //Jump
            stopListen();
            callbackManager.dispatchNewEvent("onPlay", map, true);
            FirebaseUtils.goBackToCoronaActivity(activity, false);//Go back without animation
            SharePortalData.tabActivity.finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Flips asong.like locally and redraws the button before calling likeShareSong, which receives
     * only the two ids. Without a signed-in user it saves the song and opens login, keeping no
     * draft.
     */
    public void likeClick() {
        if (user.UserId != null) {
            if (asong.like) asong.like = false;
            else asong.like = true;// mark this like
            setbtnTheme();
            DatabaseUtils.likeShareSong(asong.songId, user.UserId);
        } else {
            SharePortalData.asong = asong;
            PerformLogin.showDialog(activity);
        }
    }
    /**
     * Two looks from one background: not liked gives a white tint, accent text and the like label;
     * liked gives an accent tint, white text and the unlike label.
     */
    public void setbtnTheme() {
        Drawable dra_btn_default = activity.getResources().getDrawable(R.mipmap.btn_default);
        if (!asong.like) {
            //Set background
            if (dra_btn_default != null) {
                dra_btn_default = dra_btn_default.mutate();//Dont tuch this, this for set when add color, the same resource will not changed
                dra_btn_default.setColorFilter(activity.getResources().getColor(R.color.colorWhile), PorterDuff.Mode.MULTIPLY);
                btnlike.setBackgroundDrawable(dra_btn_default);
            }
            //Set color
            btnlike.setText(activity.getResources().getString(R.string.s_like));
            btnlike.setTextColor(activity.getResources().getColor(R.color.colorAccent));
            btnlike.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.mipmap.icon_love), null, null,
                    null);
        } else {
            //Set background
            if (dra_btn_default != null) {
                dra_btn_default = dra_btn_default.mutate();
                dra_btn_default.setColorFilter(activity.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
                btnlike.setBackgroundDrawable(dra_btn_default);
            }
            //Set color
            btnlike.setText(activity.getResources().getString(R.string.s_unlike));
            btnlike.setTextColor(activity.getResources().getColor(R.color.colorWhile));
            btnlike.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.mipmap.icon_love3), null, null,
                    null);
        }
    }

    /**
     * -100 is the SharePortalData value meaning no player; the stored id is not reset after
     * stopping, and controller errors are only logged.
     */
    public void stopListen() {
        try {
            Log.d(TAG, "isPlay when click: " + isPlay);
            if (SharePortalData.fluidPlayID != -100)
                FluidSynthController.getInstance().StopMusicPlayer(SharePortalData.fluidPlayID);
        } catch (Exception ex) {
            Log.d(TAG, "pause err: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Shows the progress dialog first, because playmidi acts only while it is still showing; then
     * plays the cached songs/<id>.mid or downloads it into that folder first.
     */
    public void playListen() {
        progress.show();
        String folder = documentDirectory + "songs";
        String filename = getFilename(asong.songId);
        if (!songFileExists(folder, filename))
            downloadAndPlayShareSong(folder, filename);
        else {
            String path = folder + "/" + filename;
            playmidi(path);
        }
    }

    /**
     * Creates the folder as a side effect when it is missing, then reports whether the file exists
     * in it.
     */
    boolean songFileExists(String folder, String filename) {
        File file = new File(folder);
        if (!file.exists())
            file.mkdirs();
        file = new File(folder, filename);
        return file.exists();
    }
    /**
     * Appends .mid unless the id already ends with it: "abc" gives "abc.mid", and "abc.mid" stays
     * as it is.
     */
    public String getFilename(String songId) {
        return songId.substring(songId.length() - 4).equals(".mid") ? songId : songId + ".mid";
    }
    /**
     * Resolves the storage path to a URL, downloads into forder/filename and passes the path the
     * task reports to playmidi.
     */
    public void downloadAndPlayShareSong(final String forder, final String filename) {
        StorageUtils.getInstance().getFileURLByPath(asong.songPath, new FirebaseCallbackManager() {
            @Override
            public void stringCallback(String url) {
                new ShareSongDownloadTask(activity, asong, new ShareSongDownloadTask.AsyncResponse() {
                    @Override
                    public void playMidi(String path) throws JSONException {
                        playmidi(path);
                    }
                }).execute(new String[]{url, forder, filename});
            }
        });
    }

    /**
     * Acts only while the progress dialog is still showing and the Activity is not finishing, so a
     * cancelled dialog drops the result; playing also needs isHasActivityVisible.
     */
    public void playmidi(String path) {
        Log.d(TAG, "SharePortalData.isHasActivityVisible: " + SharePortalData.isHasActivityVisible);
        if (progress != null && progress.isShowing() && !activity.isFinishing()) {
            progress.dismiss();
            if (SharePortalData.isHasActivityVisible) {
                // A null path is treated as a failed download and shows an alert whose OK button
                // only closes it.
                if (path != null){
                    Log.d(TAG, "PLAY");
                    FluidSynthController.getInstance().Resume();
                    // Stored globally so that stopListen can stop this player from any view.
                    SharePortalData.fluidPlayID = FluidSynthController.getInstance().PlayMidiFile(path);
                    btnlisten.setText(activity.getResources().getString(R.string.s_stop));
                    btnlisten.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.mipmap.icon_stop), null, null,
                            null);
                    isPlay = true;
                }
                else {
                    //Download failed, no file to play
                    new AlertDialog.Builder(activity)
                            .setTitle(activity.getResources().getString(R.string.s_download_fail))
                            .setMessage(activity.getResources().getString(R.string.s_cannot_download_this_file))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            }
        }
    }
}
