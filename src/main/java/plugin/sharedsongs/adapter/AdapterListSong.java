/*
 * Adapter that turns a list of SharedSong objects into list rows of three kinds: an ad row when
 * the song id is "-1", a full song row when the current user shared the song, its status is
 * "accept", the user is admin, or the tab view is 6, and an empty View in every other case.
 * getView builds or reuses a ViewHolder, then fills the avatar (from a cached file in the avatars
 * folder or a queued download), the text and count fields, the like and play buttons, the admin
 * spinners and the row click. The rows read and write shared state in SharePortalData (uid,
 * isAdmin, lsUserLikedSong, sharedSong) and fields of the hosting TabActivity. The constructor
 * loads both country lists from assets before any row's country spinner uses them. Like, play and
 * status changes change the SharedSong objects in place, so the next getView shows the new values.
 */
package plugin.sharedsongs.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import plugin.sharedsongs.PerformLogin;
import plugin.sharedsongs.R;
import plugin.sharedsongs.SharePortalController;
import plugin.sharedsongs.SharePortalData;
import plugin.sharedsongs.activity.CommentActivity;
import plugin.sharedsongs.activity.TabActivity;
import plugin.sharedsongs.downloadutils.DownloadImageQuery;
import plugin.sharedsongs.downloadutils.LoadGoogleAds;
import plugin.sharedsongs.downloadutils.LoadImageManager;
import plugin.sharedsongs.parse.DatabaseUtils;
import plugin.sharedsongs.parse.model.SharedSong;
import plugin.sharedsongs.parse.model.User;
import plugin.utils.listener.ObjectListener;

/**
 * The list given to the ArrayAdapter super constructor is the same list kept in lssong, so every
 * row reads its song from it by position.
 */
public class AdapterListSong extends ArrayAdapter {
    /**
     * The constructor replaces this initial empty list with the caller's list.
     */
    List<SharedSong> lssong = new ArrayList<SharedSong>();
    /**
     * Shared decode options for every avatar file; the constructor sets them to full decode in
     * RGB_565.
     */
    BitmapFactory.Options options = new BitmapFactory.Options();
    private final static String TAG = "Parse";
    /**
     * Scratch fields reused by each showAvartar call; they hold nothing for a particular row.
     */
    private File f;
    private Bitmap bmp;

    private RoundedBitmapDrawable roundDrawable;
    /**
     * Folder under SharePortalData.rootUrl where avatars are cached as "<userIdShare>.jpg".
     */
    final String forder ;
    final LayoutInflater inflater;
    private final Drawable ava_default;
    private final Drawable dra_btn_default;
    private final Drawable icon_play_white_small;
    /**
     * Field initializers run after the super constructor call, so getContext() already returns the
     * context here.
     */
    Drawable imgLike = getContext().getResources().getDrawable(R.mipmap.icon_love);
    Drawable imgDisLike = getContext().getResources().getDrawable(R.mipmap.icon_love2);
    Context context;
    int resource;
    /**
     * Maximum characters of the last comment, set in the constructor from the TabActivity width.
     */
    int lastCommentLength = 0;
    /**
     * Divisor that turns the centre width in dp into a character count.
     */
    private final static int widthOfText = 10;
    /**
     * Shared singleton that queues avatar downloads for all rows.
     */
    LoadImageManager loadImageManager ;
    private DateFormat formatter ;
    public DatabaseUtils databaseUtils ;
    LoadGoogleAds mLoadGoogleAds ;
    /**
     * The ad row built most recently; it holds the single shared ad view.
     */
    private View adView;
    private FrameLayout frameLayout;

    public AdapterListSong(Context context, int resource, List<SharedSong> lssong) {
        super(context, resource, lssong);
        this.lssong = lssong;
        this.context = context;
        this.resource = resource;
        // Ads start loading when the adapter is built, so an ad may be ready by the time the first
        // "-1" row is drawn.
        mLoadGoogleAds = new LoadGoogleAds(context);
        mLoadGoogleAds.loadadsViewdefaul();
        // Both country lists must be filled here, before getView runs, because showSetCountryCode
        // loops over them without a null check.
        getListCountry();
        getListCountryShow();
        forder = SharePortalData.rootUrl + "avatars";
        // This cast requires the context to be an Activity; any other context throws here and the
        // adapter is not created.
        inflater = ((Activity) context).getLayoutInflater();
        options.inJustDecodeBounds = false;
        // RGB_565 keeps two bytes per pixel and no alpha channel, which is enough for avatars that
        // are drawn as circles anyway.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;
        ava_default = context.getResources().getDrawable(R.mipmap.ava_default);
        loadImageManager = LoadImageManager.getInstance();
        // The singleton is given this adapter's context, replacing whatever context it held
        // before.
        loadImageManager.context = context;
        try {
            TabActivity tabActivity = (TabActivity)context;
            // The number of characters shown of the last comment. A width of 300 dp gives 300
            // / 10 = 30. It stays 0 when the context is not a TabActivity, and 0 disables
            // trimming.
            lastCommentLength = tabActivity.widthCenterDp/widthOfText;
        }catch (Exception ignored){
        }
        dra_btn_default = getContext().getResources().getDrawable(R.mipmap.btn_default);
        icon_play_white_small = getContext().getResources().getDrawable(R.mipmap.icon_play);
        // mutate() gives this drawable its own state, so the white color filter does not tint
        // other uses of the same play icon resource.
        icon_play_white_small.mutate();
        icon_play_white_small.setColorFilter(context.getResources().getColor(R.color.colorWhile), PorterDuff.Mode.SRC_ATOP);
        // Creation dates are shown as day/month/year with this pattern.
        formatter = new SimpleDateFormat("dd/MM/yyyy");
        databaseUtils = DatabaseUtils.getInstance(context);
    }

    // Create the view to hold the UI
    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {
        final ViewHolder holder;
        // A song id of "-1" marks an ad slot in the list rather than a real song.
        if (lssong.get(position).getSongId().equals("-1")) {
            rowView = getNativeAdsView();
        }
        else if(lssong.get(position).getUserIdShare().equals(SharePortalData.uid) || lssong.get(position).getStatus().equals("accept") || SharePortalData.isAdmin || SharePortalData.shareSongTabView == 6) {
            // The user may not be loaded yet; when it arrives, the callback asks the TabActivity
            // to refresh the list so the row is drawn again with the user's data. A context that
            // is not a TabActivity throws in the cast and the refresh is skipped.
            final User userShare = lssong.get(position).getUserShare(new ObjectListener() {
                @Override
                public void callback(Object object) {
                    try {
                        TabActivity tabActivity = (TabActivity) context;
                        tabActivity.adapterNotifyDataSetChanged();
                    }catch (Exception ignored){}
                }
            });
            // Ad rows and blank rows carry no tag, so a recycled view of that kind cannot be
            // reused and a new song row is inflated.
            if (rowView == null || rowView.getTag() == null) {
                holder = new ViewHolder();
                rowView = inflater.inflate(resource, parent, false);
                holder.tvUserShare = (TextView) rowView.findViewById(R.id.txtuser);
                holder.tvTitle = (TextView) rowView.findViewById(R.id.txtsong);
                holder.tvLastComment = (TextView) rowView.findViewById(R.id.txtcoment);
                holder.tvTime = (TextView) rowView.findViewById(R.id.txttime);
                holder.btnViewCount = (Button) rowView.findViewById(R.id.btnViewCount);
                holder.btnLikeCount = (Button) rowView.findViewById(R.id.btnLikeCount);
                holder.imvAvatar = (ImageView)rowView.findViewById(R.id.imvavatar);
                holder.btnLike = (Button)rowView.findViewById(R.id.btnlike);
                holder.btnComment = (Button)rowView.findViewById(R.id.btncomment);
                holder.btnPlay = (Button)rowView.findViewById(R.id.btnplay);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
                // A recycled row first gets the default avatar, so the previous song's user
                // picture is replaced before showAvartar decides what to show.
                holder.imvAvatar.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ava_default));
            }
            // The order matters in part: setTextTextView and setBtnClick both read btnLike's
            // visibility, which comes from the inflated layout.
            showAvartar(holder, position, userShare);
            setTextTextView(holder, position, userShare);
            setBtnClick(holder, position, userShare);
            // Only admins see the status and country spinners; other users get the layout's
            // default visibility for them.
            if(SharePortalData.isAdmin) {
                showShareSongStatus(rowView, position);
                showSetCountryCode(rowView, position);
            }
            setViewClick(rowView, position);
        }else {
            // A view of its own for each hidden row: a view can be in the list only once.
            rowView = new View(context);
        }
        return rowView;
    }

    public View getNativeAdsView(){
        // VIP members get an empty View in place of the ad.
        if(!SharePortalData.isVIPMember){
            adView = inflater.inflate(R.layout.native_ad_adapter, null, true);
            View cardView = adView.findViewById(R.id.view);
            frameLayout = (FrameLayout) adView.findViewById(R.id.fl_adplaceholder);
            // The ad view is one shared object and a view can have only one parent, so it is
            // detached from the previous ad row's frame before being added here; addView would
            // throw otherwise.
            if(mLoadGoogleAds.adsView.getParent() != null)
                ((FrameLayout)mLoadGoogleAds.adsView.getParent()).removeView(mLoadGoogleAds.adsView);
            // The card is made visible only once the ad has loaded; before that it keeps the
            // visibility set in the layout.
            if (mLoadGoogleAds.adsViewIsload) {
                cardView.setVisibility(View.VISIBLE);
                frameLayout.addView(mLoadGoogleAds.adsView);
            }
            return adView;
        }else {
            return new View(context);
        }
    }

    /**
     * Shows the row user's avatar as a circle. For a user id "abc" the cached file is forder +
     * "/abc.jpg"; if it exists it is decoded, otherwise the default picture is shown and a
     * download to that path is queued.
     */
    public void showAvartar(ViewHolder holder, int position, User userShare){
        f = new File(forder);
        // Creates the avatars folder the first time it is missing, so downloads have somewhere to
        // write.
        if(!f.getAbsoluteFile().exists())
            f.mkdirs();
        holder.filename = lssong.get(position).getUserIdShare() + ".jpg";
        f = new File(forder, holder.filename);
        try {
            // A cached file is used without checking whether the user's photo URL has changed
            // since it was saved.
            if(f.getAbsoluteFile().exists()) {
                // The tag moves to this user's URL, so a download still running for the row's
                // previous user does not land here.
                holder.imvAvatar.setTag(userShare.getPhotoUrl());
                try {
                    bmp = BitmapFactory.decodeFile(f.getAbsolutePath(), options); // load image
                    roundDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bmp);
                    roundDrawable.setCircular(true);
                    holder.imvAvatar.setImageDrawable(roundDrawable);
                }catch (Exception e) {
                    holder.imvAvatar.setImageDrawable(ava_default);
                    holder.imvAvatar.setTag(userShare.getPhotoUrl());
                    if (userShare.getPhotoUrl() != null) {
                        // The query carries the image view, the photo URL and the target file
                        // path; execute() starts the manager on its queue.
                        loadImageManager.add(new DownloadImageQuery(holder.imvAvatar, userShare.getPhotoUrl(), forder + "/" + holder.filename));
                        loadImageManager.execute();
                    }
                }
            }
            else{
                holder.imvAvatar.setImageDrawable(ava_default);
                holder.imvAvatar.setTag(userShare.getPhotoUrl());
                // Users without a photo URL keep the default picture and nothing is queued.
                if(userShare.getPhotoUrl() != null) {
                    loadImageManager.add(new DownloadImageQuery(holder.imvAvatar, userShare.getPhotoUrl(), forder + "/" + holder.filename));
                    loadImageManager.execute();
                }
            }
        }catch (Exception ignored){};
    }

    /**
     * Fills the row's text fields; null counts show as "0".
     */
    public void setTextTextView(ViewHolder holder, int position, User userShare){
        if(lssong.get(position).getLastComment() != null)
            holder.tvLastComment.setText(getTextLastComment(lssong.get(position).getLastComment()));
        holder.tvUserShare.setText("");
        String text;
        if(userShare.getDisplayName() != null) {
            text = userShare.getDisplayName();
            // When the layout has the like button hidden, the user name is prefixed with the
            // R.string.s_share_by text.
            if(holder.btnLike.getVisibility() == View.GONE){
                text =  context.getResources().getString(R.string.s_share_by) + " " + text;
            }
            holder.tvUserShare.setText(text);
        }
        if(lssong.get(position).getTitle() != null)
            holder.tvTitle.setText(lssong.get(position).getTitle());
        if(lssong.get(position).getCreatedAt() != null)
            holder.tvTime.setText(formatter.format(lssong.get(position).getCreatedAt()));
        text = "0";
        if(lssong.get(position).getPlayCount() != null)
            text = lssong.get(position).getPlayCount().toString();
        holder.btnViewCount.setText(text);
        text = "0";
        if(lssong.get(position).getLikeCount() != null)
            text = lssong.get(position).getLikeCount().toString();
        holder.btnLikeCount.setText(text);
        text = "0";
        if(lssong.get(position).getCommentCount() != null)
            text = lssong.get(position).getCommentCount().toString();
        holder.btnComment.setText(text);
    }

    public String getTextLastComment(String s){
        // With lastCommentLength = 30, a 40-character comment becomes its first 29 characters
        // plus "...", which is 32 characters. Strings of at most lastCommentLength characters are
        // returned unchanged.
        if(s.length() > lastCommentLength && lastCommentLength > 0){
            s = s.substring(0, lastCommentLength -1);
            s = s + "...";
        }
        return s;
    }

    /**
     * Listeners are set again on every getView, capturing the current position and holder, so a
     * recycled row acts on its new song and not the old one.
     */
    public void setBtnClick(final ViewHolder holder, final int position, final User userShare){
        // The heart icon follows checkIsLike: icon_love when liked, icon_love2 when not.
        if(lssong.get(position).checkIsLike())
            holder.btnLike.setCompoundDrawablesWithIntrinsicBounds(imgLike, null, null, null);
        else
            holder.btnLike.setCompoundDrawablesWithIntrinsicBounds(imgDisLike, null, null, null);
        holder.btnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                likeClick(position, holder.btnLike, holder.btnLikeCount);
            }
        });

        // The same dra_btn_default object becomes the background of every play button in this
        // layout; mutate() keeps its color filter off other uses of the resource.
        if(dra_btn_default != null && holder.btnLike.getVisibility() == View.GONE) {
            dra_btn_default.mutate();
            dra_btn_default.setColorFilter(context.getResources().getColor(R.color.colorTitle), PorterDuff.Mode.SRC_ATOP);
            holder.btnPlay.setBackgroundDrawable(dra_btn_default);
            holder.btnPlay.setCompoundDrawablesWithIntrinsicBounds(icon_play_white_small, null, null, null);
        }
        holder.btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playClick(position, holder.btnViewCount, userShare);
            }
        });
    }

    /**
     * Row click does nothing in tab view 5. On a tablet it opens the song in the right-hand pane
     * unless that song is already shown, then focuses the comment box; on a phone it opens
     * CommentActivity.
     */
    public void setViewClick(View rowView, final int position){
        if (rowView != null)
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(SharePortalData.shareSongTabView != 5) {
                        if(isTablet()) {
                            TabActivity tabActivity = (TabActivity) context;
                            if (!isCurrentSong(tabActivity, position)) {
                                tabActivity.shareSong = lssong.get(position);
                                tabActivity.setupLayoutRightShareSong();
                            }
                            // This runs even when the song was already current, so a second tap on
                            // the same row still puts focus on the comment box.
                            tabActivity.setViewCommentActivity.edtComment.requestFocus();
                        } else {
                            commentClick(position);
                        }
                    }
                }
            });
    }

    /**
     * The answer comes from the R.bool.isTab resource, so it depends on the resource qualifiers of
     * the device.
     */
    public boolean isTablet(){
        return  context.getResources().getBoolean(R.bool.isTab);
    }

    /**
     * Any exception, such as no song shown yet in the right pane, makes this return false.
     */
    private boolean isCurrentSong(TabActivity tabActivity, int position) {
        boolean isCurrent = false;
        try {
            isCurrent = tabActivity.shareSong.getSongId().equals(lssong.get(position).getSongId());
        } catch (Exception ignored) {}
        return isCurrent;
    }

    /**
     * Toggles the like on the song: it flips isLike, passes +1 or -1 to setLikeCount, shows
     * getLikeCount on the count button and adds or removes the like record through databaseUtils.
     * Without a logged-in uid it only shows the login dialog.
     */
    public void likeClick(int position, Button btnlike, Button btnLikeCount) {

        if(SharePortalData.uid != null) {
            if (!lssong.get(position).checkIsLike()) {
                lssong.get(position).setIsLike(true);
                btnlike.setCompoundDrawablesWithIntrinsicBounds(imgLike, null, null, null);
                lssong.get(position).setLikeCount(1L);
                btnLikeCount.setText(lssong.get(position).getLikeCount().toString());
                databaseUtils.addNewUserLikedSong(SharePortalData.uid , lssong.get(position).getSongId());
            } else {
                lssong.get(position).setIsLike(false);
                btnlike.setCompoundDrawablesWithIntrinsicBounds(imgDisLike, null, null, null);
                lssong.get(position).setLikeCount(-1L);
                btnLikeCount.setText(lssong.get(position).getLikeCount().toString());
                databaseUtils.reMoveUserLikedSong(SharePortalData.uid , lssong.get(position).getSongId());
            }
            // On a tablet the right-hand pane keeps its own SharedSong reference, so its like flag
            // is copied from this row and its buttons redrawn when it shows the same song id.
            if (isTablet()) {
                final TabActivity tabActivity = (TabActivity) context;
                if (isCurrentSong(tabActivity, position) && tabActivity.setViewCommentActivity != null) {
                    tabActivity.shareSong.setIsLike(lssong.get(position).checkIsLike());
                    tabActivity.setViewCommentActivity.setbtnTheme(); // set bt Theme
                }
            }

            updateLsShareSongFavorites(position);
        }else {
            PerformLogin.showDialog((Activity) context);
        }
    }

    /**
     * Keeps SharePortalData.lsUserLikedSong and the TabActivity favorites list in step with a like
     * toggle. If the song id is already in the liked list, it is removed there and from the
     * favorites; if not, it is appended to the liked list and inserted at the front of the
     * favorites. Example: liked ["a","b"] and song "b" gives ["a"]; song "c" gives ["a","b","c"].
     * This casts the context to TabActivity without a guard.
     */
    public void updateLsShareSongFavorites(int position){
        Log.d(TAG, "" + SharePortalData.uid);
        if(SharePortalData.uid != null && SharePortalData.lsUserLikedSong != null) {
            for (String str : SharePortalData.lsUserLikedSong) {
                if(str.equals(lssong.get(position).getSongId())) {
                    // The method returns right after each removal, so the for-each loop never
                    // continues over a list it has just changed, which would throw
                    // ConcurrentModificationException.
                    SharePortalData.lsUserLikedSong.remove(str);
                    // delete from ArrayList Favorites
                    if(((TabActivity) context).lsShareSongsFavorites != null) {
                        for (SharedSong sharedSong : ((TabActivity) context).lsShareSongsFavorites) {
                            if(sharedSong.getSongId().equals(lssong.get(position).getSongId())) {
                                ((TabActivity) context).lsShareSongsFavorites.remove(sharedSong);
                                if(((TabActivity) context).adtFavorites != null)
                                    ((TabActivity) context).adtFavorites.notifyDataSetChanged();
                                return;
                            }
                        }
                    }
                    return;
                }
            }
            // Reached only when the song id was not found in the liked list.
            SharePortalData.lsUserLikedSong.add(lssong.get(position).getSongId());
            // add to ArrayList Favorites
            if(((TabActivity) context).lsShareSongsFavorites != null) {
                ((TabActivity) context).lsShareSongsFavorites.add(0, lssong.get(position));
                if(((TabActivity) context).adtFavorites != null)
                    ((TabActivity) context).adtFavorites.notifyDataSetChanged();
            }
        }
    }

    public void commentClick(int position) {
        Log.d(TAG, "Go to comment");
        // The song is handed to CommentActivity through the static SharePortalData.sharedSong, not
        // through the intent.
        SharePortalData.sharedSong = lssong.get(position);
        Intent it = new Intent(this.getContext(), CommentActivity.class);
        it.putExtra("gobackFromPerformLogin", false);
        this.getContext().startActivity(it);
    }

    /**
     * Builds the "onPlay" message with keys violinFile, title, songId, revision and author, stops
     * the comment pane's listener, passes +1 to setPlayCount and shows the new count, dispatches
     * the message through SharePortalData.luaEventListener and returns to the Corona activity. Any
     * exception is printed and the remaining steps are skipped.
     */
    public void playClick(int position, final Button btnViewCount, User userShare) {
        hideKeyBoard();
        try {
            HashMap<String, Object> msg = new HashMap<String, Object>();
            msg.put("violinFile", lssong.get(position).getViolinFile());
            msg.put("title", lssong.get(position).getTitle());
            msg.put("songId", lssong.get(position).getSongId());
            msg.put("revision", lssong.get(position).getRivision());
            // The author falls back to "Shared by <display name>"; with neither value present the
            // message has no "author" key.
            if (lssong.get(position).getAuthor() != null)
                msg.put("author", lssong.get(position).getAuthor());
            else if (userShare.getDisplayName() != null)
                msg.put("author", "Shared by " + userShare.getDisplayName());
            // A separate try so that a failure to stop the comment listener does not stop
            // playback.
            try {
                TabActivity tabActivity = (TabActivity) context;
                if(tabActivity.setViewCommentActivity != null)
                    tabActivity.setViewCommentActivity.stopListen();
            }catch (Exception ex){
                Log.d(TAG, "play err: " + ex.getMessage());
            }
            lssong.get(position).setPlayCount(1L);
            btnViewCount.setText(lssong.get(position).getPlayCount().toString());
            SharePortalData.luaEventListener.dispatchEvent("onPlay", msg);
            SharePortalController.getInstance().goBackToCoronaActivity((Activity) context, false);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Spinner positions 0, 1 and 2 map to "accept", "pending" and "reject" in both directions; an
     * unknown or null status leaves the spinner's current selection.
     */
    public void showShareSongStatus(View rowView, final int position){
        final Spinner spnStatus = (Spinner)rowView.findViewById(R.id.spinner);
        spnStatus.setVisibility(View.VISIBLE);
        if(lssong.get(position).getStatus() != null) {
            switch (lssong.get(position).getStatus()) {
                case "accept":
                    spnStatus.setSelection(0);
                    break;
                case "pending":
                    spnStatus.setSelection(1);
                    break;
                case "reject":
                    spnStatus.setSelection(2);
                    break;
            }
        }
        spnStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int p, long id) {
                String st = "";
                switch (p) {
                    case 0:
                        st = "accept";
                        break;
                    case 1:
                        st = "pending";
                        break;
                    case 2:
                        st = "reject";
                        break;
                }
                // The selection set above can fire this listener with the status the song already
                // has; the equality check turns that into no change.
                if (!st.equals(lssong.get(position).getStatus())) {
                    lssong.get(position).setStatus(st);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * The country spinner's first entry is the song's current country name, followed by the show
     * list without that name. Example: current "France" and show list [Germany, France, Spain]
     * give [France, Germany, Spain]. A code with no match in lsAllCountry, or a null code, shows
     * "NOT SET".
     */
    public void showSetCountryCode(View rowView, final int position){
        String countryCode = lssong.get(position).getCountryCode();
        String countryName = "NOT SET";
        for (Country country : lsAllCountry) {
            // Every country is checked, so if several entries share a code the last one's name is
            // used.
            if (country.country_code.equals(countryCode)) {
                countryName = country.country_name;
            }
        }
        ArrayList<String> ls = new ArrayList<>();
        ls.add(countryName);
        for (String str : lsShowCountry)
            if(!str.equals(countryName))
                ls.add(str);
        final Spinner spnCountryCode = (Spinner)rowView.findViewById(R.id.spinner2);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, ls);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnCountryCode.setAdapter(spinnerArrayAdapter);
        spnCountryCode.setVisibility(View.VISIBLE);
        spnCountryCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int p, long id) {
                // Selections are ignored while SharePortalData.isRefresh is set.
                if(!SharePortalData.isRefresh) {
                    String countryCode = null;
                    String countryName = spnCountryCode.getSelectedItem().toString();
                    for (Country country : lsAllCountry) {
                        if (country.country_name.equals(countryName)) {
                            countryCode = country.country_code;
                        }
                    }
                    // "NOT SET" and names missing from lsAllCountry find no code, so the song
                    // keeps its country code.
                    if (countryCode != null) {
                        if (!countryCode.equals(lssong.get(position).getCountryCode())) {
                            lssong.get(position).setCountryCode(countryCode);
                        }
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Both lists are filled once in the constructor from asset files and read by
     * showSetCountryCode.
     */
    ArrayList<Country> lsAllCountry;
    ArrayList<String> lsShowCountry;
    class Country{
        public String country_name;
        public String country_code;
        public Country(String country_name, String country_code){
            this.country_name = country_name;
            this.country_code = country_code;
        }
    }

    /**
     * Parses Country.json as an array of objects with country_name and country_code. On a
     * JSONException the list keeps the entries parsed before it; an empty asset string throws at
     * once and leaves the list empty.
     */
    public void getListCountry(){
        lsAllCountry = new ArrayList<>();
        String s = loadJSONFromAsset("Country.json");
        try {
            JSONArray lsjson = new JSONArray(s);
            for(int i = 0; i < lsjson.length(); i++){
                JSONObject obj = lsjson.getJSONObject(i);
                String country_name = obj.getString("country_name");
                String country_code = obj.getString("country_code");
                lsAllCountry.add(new Country(country_name, country_code));
            }
        } catch (JSONException e) {
            Log.d(TAG, "JSON: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Parses CountryShow.json the same way but keeps only country_name, in file order, which
     * becomes the spinner's order after the current country.
     */
    public void getListCountryShow(){
        lsShowCountry = new ArrayList<>();
        String s = loadJSONFromAsset("CountryShow.json");
        try {
            JSONArray lsjson = new JSONArray(s);
            for(int i = 0; i < lsjson.length(); i++){
                JSONObject obj = lsjson.getJSONObject(i);
                String country_name = obj.getString("country_name");
                lsShowCountry.add(country_name);
            }
        } catch (JSONException e) {
            Log.d(TAG, "JSON: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reads an asset as UTF-8 and joins its lines without newlines, which is enough for JSON. If
     * opening or reading fails, it returns what was read so far, possibly an empty string.
     */
    public String loadJSONFromAsset(String filename) {
        StringBuilder buf=new StringBuilder();
        try {
            InputStream json= context.getAssets().open(filename);
            BufferedReader in= new BufferedReader(new InputStreamReader(json, "UTF-8"));
            String str;
            while ((str=in.readLine()) != null) {
                buf.append(str);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buf.toString();
    }

    /**
     * True when there is an active network that is connected or connecting, false when there is no
     * active network.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * With no focused view, getCurrentFocus() returns null, the call throws, and the exception is
     * ignored, so the keyboard is left as it is.
     */
    public void hideKeyBoard(){
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), 0);
        }catch (Exception ignored){}
    }

    /**
     * Holds the row's views so a recycled row skips findViewById; it is stored as the row's tag in
     * getView.
     */
    public class ViewHolder {
        TextView tvUserShare;
        TextView tvTitle;
        Button btnViewCount;
        Button btnLike;
        Button btnComment;
        Button btnPlay;
        Button btnLikeCount;
        ImageView imvAvatar;
        TextView tvTime;
        TextView tvLastComment;
        /**
         * Name of the avatar cache file, "<userIdShare>.jpg", for the song last bound to this row.
         */
        String filename;
    }
}
