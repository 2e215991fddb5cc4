/*
 * Renders shared songs as list rows for an Activity. Each position takes one of three paths. A
 * songId of "-1" becomes a native ad slot. A song the current user may not see becomes one shared
 * empty View. Any other song gets a recycled row filled with avatar, texts, counters and click
 * handlers. The constructor loads one ad, reads two country lists from JSON assets, and prepares
 * the avatar folder and decode options that showAvartar depends on. Clicks change the ShareSong in
 * lssong and the button text at once, then call DatabaseUtils to store likes, play counts, status
 * or country code.
 */
package plugin.firebase.shareSong;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import plugin.firebase.FirebaseCallbackManager;
import plugin.firebase.FirebaseUtils;
import plugin.firebase.R;
import plugin.firebase.database.DatabaseUtils;

public class AdapterListSong extends ArrayAdapter {
	private static final String TAG = "Firebase";
	/**
	 * The constructor points this at the same list object it passes to super, so changes made here
	 * to an item's fields show on the next getView of that position.
	 */
	ArrayList<ShareSong> lssong = new ArrayList<ShareSong>();
	/**
	 * Configured in the constructor. RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4,
	 * which halves avatar bitmap memory.
	 */
	BitmapFactory.Options options = new BitmapFactory.Options();
	/**
	 * Instance initializers run after the super constructor call, so getContext() already returns
	 * the Activity here.
	 */
	Drawable imgLike = getContext().getResources().getDrawable(R.mipmap.icon_love);
	Drawable imgDisLike = getContext().getResources().getDrawable(R.mipmap.icon_love2);
	Activity context;
	int resource;
	public UsersClass user;
	LoadGoogleAds mLoadGoogleAds;
	ArrayList<Country> lsAllCountry;
	ArrayList<String> lsShowCountry;
	public AdapterListSong(Activity context, int resource,
						   ArrayList<ShareSong> objects, UsersClass user) {
		super(context, resource, objects);
		this.lssong = objects;
		this.context = context;
		this.resource= resource;
		this.user = user;
		mLoadGoogleAds =  new LoadGoogleAds(context);
		// Only one ad view is loaded per adapter; getNativeAdsView reuses it for every ad row.
		mLoadGoogleAds.loadadsViewdefaul();
		// Both country lists must be filled before any admin row is bound, because
		// showSetCountryCode iterates them without null checks.
		getListCountry();
		getListCountryShow();
		// The string resource is joined to "avatars" with no separator, so any trailing separator
		// must come from the resource value.
		forder = context.getResources().getString(R.string.rootURL) + "avatars";
		inflater = context.getLayoutInflater();
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inDither = true;
		// The download queue is static and keeps the activity from whichever adapter was
		// constructed last.
		LoadImageQueue.activity = context;
		ava_default = context.getResources().getDrawable(R.mipmap.ava_default);
		// A single empty View is shared by every hidden row and by ad rows for VIP users.
		nullView = new View(context);
	}

	final String forder;
	final LayoutInflater inflater;
	private File f;
	@Override
	public View getView(final int position, View rowView, ViewGroup parent) {
		View retView;
		// A songId of "-1" marks a position reserved for an ad, not a song.
		if (lssong.get(position).songId.equals("-1")) {
			retView= getNativeAdsView();
		} else if (!lssong.get(position).userUploadId.equals(user.UserId)&&
			       !"accept".equals(lssong.get(position).status) &&
				   !user.isAdmin &&
				   SharePortalData.shareSongTabView!=6){
			  retView=nullView;
		  } else{
			final ViewHolder holder;
			// A recycled view may be nullView or an ad view, neither of which carries a ViewHolder
			// tag, so a missing tag forces a fresh inflate instead of a failed cast.
			if(rowView==null||rowView.getTag()==null) {
				holder = new ViewHolder();
				rowView = inflater.inflate(resource, parent, false);
				holder.txtuser = (TextView) rowView.findViewById(R.id.txtuser);
				holder.txtsong = (TextView) rowView.findViewById(R.id.txtsong);
				holder.txtcomment = (TextView) rowView.findViewById(R.id.txtcoment);
				holder.txttime = (TextView) rowView.findViewById(R.id.txttime);
				holder.btnViewCount = (Button) rowView.findViewById(R.id.btnViewCount);
				holder.btnLikeCount = (Button) rowView.findViewById(R.id.btnLikeCount);
				holder.imvavatar = (ImageView) rowView.findViewById(R.id.imvavatar);
				holder.btnlike = (Button) rowView.findViewById(R.id.btnlike);
				holder.btncomment = (Button) rowView.findViewById(R.id.btncomment);
				holder.btnplay = (Button) rowView.findViewById(R.id.btnplay);
				rowView.setTag(holder);
			}else{
				holder=(ViewHolder)rowView.getTag();
			}

			// Every field and listener is rebound here because a recycled holder still holds the
			// values of whatever position it showed before.
			showAvartar(holder, position);
			setTextTextView(holder, position);
			setBtnClick(holder, position);
			// isAdmin is a Boolean that may be null, so it is checked before unboxing.
			if(SharePortalData.isAdmin!=null &&SharePortalData.isAdmin){
				showShareSongStatus(rowView, position);
				showSetCountryCode(rowView, position);
			}
			setViewClick(rowView, position);
			  retView= rowView;
		  }
		return retView;
	}
	private View adView;
	private  FrameLayout frameLayout;
	private final View nullView;
	/**
	 * For non-VIP users, inflates a fresh ad frame on each call and moves the single shared
	 * adsView into it. The view is first detached from its previous parent because Android throws
	 * if a view that already has a parent is added to another. The placeholder is shown only once
	 * the ad has loaded.
	 */
	public View getNativeAdsView(){
		View retView;
		if(!user.isVIPMember) {
			adView = inflater.inflate(R.layout.native_ad_adapter,null, true);
			View rootView = adView.findViewById(R.id.view);
			frameLayout =(FrameLayout) adView.findViewById(R.id.fl_adplaceholder);
			if (mLoadGoogleAds.adsView.getParent() != null) {
				((FrameLayout) (mLoadGoogleAds.adsView.getParent())).removeView(mLoadGoogleAds.adsView);
			}
			if (mLoadGoogleAds.adsViewIsload){
				rootView.setVisibility(View.VISIBLE);
				frameLayout.addView(mLoadGoogleAds.adsView);
			}
			retView=adView;
		} else
			retView = nullView;
		return retView;
	}
	private Bitmap bmp;
	private RoundedBitmapDrawable roundDrawable;
	private final Drawable ava_default;

	/**
	 * Avatars are cached on disk as <uploaderId>.jpg. If the file is missing or cannot be decoded,
	 * the default avatar is shown and a download into that path is queued. Without an avatarUrl,
	 * nothing is queued.
	 */
	public void showAvartar(final ViewHolder holder, final int position){
		// Creates the cache folder before looking for the file.
		f = new File(forder);
		if(!f.exists())f.mkdirs();
		// The cache key is the uploader id, so every song by one uploader shares one file;
		// uploader "abc" maps to forder/abc.jpg.
		holder.filename= lssong.get(position).userUploadId+".jpg";
		f= new File(forder, holder.filename);
		try {
			if (f.exists()) {
				try {
					bmp= BitmapFactory.decodeFile(f.getAbsolutePath(), options);
					// decodeFile returns null for a truncated or corrupt file rather than throwing.
					if (bmp == null) throw new IOException("cannot decode " + f.getName());
					roundDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bmp);
					roundDrawable.setCircular(true);
					holder.imvavatar.setImageDrawable(roundDrawable);

				} catch (Exception e) {
					holder.imvavatar.setImageDrawable(ava_default);
					// The ImageView is tagged with the same URL that the queued DownloadQuery
					// carries.
					holder.imvavatar.setTag(lssong.get(position).avatarUrl);
					if(lssong.get(position).avatarUrl!=null) {
						LoadImageQueue.add(new DownloadQuery(holder.imvavatar, lssong.get(position).avatarUrl,
								forder + "/" + holder.filename));
						LoadImageQueue.execute();
					}
				}
			} else {
				holder.imvavatar.setImageDrawable(ava_default);
				holder.imvavatar.setTag(lssong.get(position).avatarUrl);
				if(lssong.get(position).avatarUrl!=null) {
					LoadImageQueue.add(new DownloadQuery(holder.imvavatar, lssong.get(position).avatarUrl,
							forder + "/" + holder.filename));
					LoadImageQueue.execute();
				}
			}
		}catch (Exception e){
		}
	}
	public void setTextTextView(ViewHolder holder, int position){
		if(lssong.get(position).lastComment!=null)
			holder.txtcomment.setText(lssong.get(position).lastComment);
		if(lssong.get(position).userUpload!=null)
			holder.txtuser.setText( lssong.get(position).userUpload);
		if(lssong.get(position).title!=null)
			holder.txtsong.setText(lssong.get(position).title);
		if(lssong.get(position).timeInString!=null)
			holder.txttime.setText(lssong.get(position).timeInString);

		// Null counters display as "0" instead of being skipped.
		String playCount="0";
		if(lssong.get(position).playCount!=null) {
			playCount=lssong.get(position).playCount.toString();
		}
		holder.btnViewCount.setText(playCount);

		String likeCount="0";
		if(lssong.get(position).likeCount!=null) {
			likeCount=lssong.get(position).likeCount.toString();
		}
		holder.btnLikeCount.setText(likeCount);

		String commentCount="0";
		if(lssong.get(position).commentCount!=null){
			commentCount=lssong.get(position).commentCount.toString();
		}
		holder.btncomment.setText(commentCount);

	}
	public void setBtnClick(final ViewHolder holder, final int position){
		// A null like flag is treated as not liked.
		if(lssong.get(position).like!=null &&
				lssong.get(position).like){
			holder.btnlike.setCompoundDrawablesWithIntrinsicBounds(imgLike, null, null,	null);
		}
		else{
			holder.btnlike.setCompoundDrawablesWithIntrinsicBounds(imgDisLike, null, null, null);
		}
		// The listeners are replaced on each bind, so each click acts on the current position and
		// holder.
		holder.btnlike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				likeClick(position, holder.btnlike, holder.btnLikeCount);
			}
		});
		holder.btnplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playClick(position, holder.btnViewCount);
				}
		});

	}
	/**
	 * On tablets, tapping a row loads that song into TabActivity's right pane only when it differs
	 * from TabActivity.asong, then focuses the comment box. On phones it opens CommentActivity.
	 */
	public void setViewClick(View rowView, final int position){
		if (rowView !=null) {
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
						if (isTablet()) {
							TabActivity activity = (TabActivity) context;
							if (!TabActivity.asong.songId.equals(lssong.get(position).songId)) {
								TabActivity.asong = lssong.get(position);
								activity.setupLayoutRightShareSong();
							}
							activity.setViewCommentActivity.edtComment.requestFocus();

						} else commentClick(position);
				}
			});
		}
		}
	public boolean isTablet(){ return context.getResources().getBoolean(R.bool.isTab); }
	/**
	 * Toggles the like at once. It flips the flag, moves the count by one (a liked song at 5 goes
	 * to 4), swaps the icon, and copies the flag to the tablet pane when that pane shows the same
	 * song. DatabaseUtils.likeShareSong is called for both directions, and any exception it throws
	 * is ignored. With no user id, the login dialog is shown instead.
	 */
	public void likeClick(final int position, final Button btnlike, final Button btnLikeCount){
		if(user.UserId!=null) {
			if (lssong.get(position).like != null &&
					lssong.get(position).like) {
				lssong.get(position).like=false;
				btnlike.setCompoundDrawablesWithIntrinsicBounds(imgDisLike, null, null, null);
				// A null count starts from 0 before it is changed.
				if(lssong.get(position).likeCount==null)lssong.get(position).likeCount = ((long) 0);
				lssong.get(position).likeCount--;
				btnLikeCount.setText(lssong.get(position).likeCount.toString());
			}
			else {
				lssong.get(position).like=true;
				btnlike.setCompoundDrawablesWithIntrinsicBounds(imgLike, null, null,	null);
				if(lssong.get(position).likeCount==null)lssong.get(position).likeCount = ((long)0);
				lssong.get(position).likeCount++;
				btnLikeCount.setText(lssong.get(position).likeCount.toString());
			}
			if (isTablet()) {
				TabActivity activity = (TabActivity) context;
				if (TabActivity.asong.songId.equals(lssong.get(position).songId) &&
						activity.setViewCommentActivity != null) {
					TabActivity.asong.like = lssong.get(position).like;
					activity.setViewCommentActivity.setbtnTheme();
				}
			}
			try { DatabaseUtils.likeShareSong(lssong.get(position).songId, user.UserId); }catch (Exception e){}
		}else PerformLogin.showDialog(context);
	}

	/**
	 * CommentActivity reads both extras with getSerializable and casts them, so ShareSong and
	 * UsersClass must be Serializable.
	 */
	public void commentClick(final int position){
		Log.d(TAG, "Go to comment");
		Intent commentIntent=new Intent(getContext(),  CommentActivity.class);
		commentIntent.putExtra("shareSong", lssong.get(position));
		commentIntent.putExtra("user", user);
		getContext().startActivity(commentIntent);
	}


	/**
	 * Sends an "onPlay" event carrying songPath, title, songId, revision and, if known, an author
	 * line. It then returns to the Corona activity. If the context is not a TabActivity, the cast
	 * throws, the inner catch logs it, and no event is sent.
	 */
	public void playClick(final int position, final Button btnViewCount){
		FirebaseCallbackManager callbackManager = SharePortalData.callbackManager;
		try {
			HashMap<String, Object> song = new HashMap<>();
			song.put("songPath",lssong.get(position).songPath);
			song.put("title",lssong.get(position).title);
			song.put("songId",lssong.get(position).songId);
			song.put("revision", lssong.get(position).revision);
			if(lssong.get(position).userUpload != null)
				song.put("author","Shared by "+ lssong.get(position).userUpload);
			try {
				TabActivity activity = (TabActivity) context;
				if(activity.setViewCommentActivity!=null)
					activity.setViewCommentActivity.stopListen();
				callbackManager.dispatchNewEvent("onPlay", song, true);
				FirebaseUtils.goBackToCoronaActivity(this.context, false);
			}catch(Exception e){
				Log.d(TAG, "play err: "+e.getMessage());

			}
		} catch (Exception e){
			e.printStackTrace();
		}

		// The play count is incremented and stored whether or not the dispatch above succeeded.
		if(lssong.get(position).playCount==null)lssong.get(position).playCount = ((long)0);
		lssong.get(position).playCount++;
		btnViewCount.setText(lssong.get(position).playCount.toString());
		DatabaseUtils.addPlayCount(lssong.get(position).songId);
	}

	public void showShareSongStatus(View rowView, final int position){
		Spinner spnStatus = (Spinner) rowView.findViewById(R.id.spinner);
		spnStatus.setVisibility(View.VISIBLE);
		// Positions 0, 1 and 2 map to "accept", "pending" and "reject" in both directions. A null
		// or unknown status leaves the spinner's current selection unchanged.
		if(lssong.get(position).status!=null){
			switch (lssong.get(position).status){
				case "accept": spnStatus.setSelection(0);
					break;
				case "pending": spnStatus.setSelection(1);
					break;
				case "reject": spnStatus.setSelection(2);
					break;
			}
		}
		spnStatus.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int p, long id) {

				String statuschose = "";
				switch (p){
					case 0: statuschose = "accept";
						break;
					case 1: statuschose = "pending";
						break;
					case 2: statuschose = "reject";
						break;
				}
				// The local status is always updated; the database write is skipped while
				// SharePortalData.isRefresh is set.
				lssong.get(position).status=statuschose;
				if(!SharePortalData.isRefresh)
					DatabaseUtils.changeSharesongStatus(lssong.get(position).songId, statuschose);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	public void showSetCountryCode(View rowView, final int position){
		// A null or unmatched code leaves "NOT SET". If several entries share a code, the last
		// match wins.
		String countrycode = lssong.get(position).countryCode;
		String countryname = "NOT SET";
		for(Country c: lsAllCountry){
			if(c.country_code.equals(countrycode)) countryname=c.country_name;
		}
		// the song's current country first, then the other selectable countries
		ArrayList<String> ls=new ArrayList<>();
		// The current name goes at index 0 so the spinner opens on it. If the song's country is
		// "France" and the show list holds "Germany" and "France", the spinner lists France, then
		// Germany.
		ls.add(countryname);

		for(String name: lsShowCountry) {
			if(!name.equals(countryname)) ls.add(name);
		}

		final Spinner spnCountryCode = (Spinner) rowView.findViewById(R.id.spinner2);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, ls);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnCountryCode.setAdapter(spinnerArrayAdapter);

		spnCountryCode.setVisibility(View.VISIBLE);

		spnCountryCode.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int p, long id) {
				if(!SharePortalData.isRefresh){
					String countryCode= null;
					// The name is mapped back to a code through lsAllCountry. "NOT SET", or a name
					// missing from that list, yields null, and null is stored.
					String countryName = spnCountryCode.getSelectedItem().toString();
					for(Country c: lsAllCountry){
						if(c.country_name.equals(countryName)) countryCode=c.country_code;
					}
					lssong.get(position).countryCode=countryCode;
					DatabaseUtils.changeSharesongCountryCode(lssong.get(position).songId, countryCode);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Pairs a display name with its code, as read from Country.json.
	 */
	class Country {
		public String country_name;
		public String country_code;

		public Country(String country_name, String country_code) {
			this.country_name = country_name;
			this.country_code = country_code;
		}

	}
	/**
	 * Reads Country.json as an array of objects with country_name and country_code. If parsing
	 * throws partway, entries read before the error are kept.
	 */
	public void getListCountry (){
		lsAllCountry = new ArrayList<>();
		String s = this.loadJSONFromAsset("Country.json");

		try {
			JSONArray lsjson = new JSONArray(s);
			for (int i = 0; i < lsjson.length(); i++){
				JSONObject obj = lsjson.getJSONObject(i);
				String country_name = obj.getString("country_name");
				String country_code = obj.getString("country_code");
				Country country= new Country(country_name, country_code);
				lsAllCountry.add(country);
			}
		} catch (JSONException e){
			Log.d(TAG, "JSON: "+e.getMessage());
			e.printStackTrace();

		}
	}

	/**
	 * Reads only the country_name values from CountryShow.json; these are the extra choices
	 * offered in the country spinner.
	 */
	public void getListCountryShow (){
		lsShowCountry = new ArrayList<>();
		String s = this.loadJSONFromAsset("CountryShow.json");
		try{
			JSONArray lsjson = new JSONArray(s);
			for (int i = 0; i<lsjson.length(); i++){
				JSONObject obj = lsjson.getJSONObject(i);
				String country_name = obj.getString("country_name");
				lsShowCountry.add(country_name);
			}

		} catch (JSONException e){
			Log.d(TAG, "JSON: "+e.getMessage());
			e.printStackTrace();

		}
	}


	/**
	 * Concatenates lines without newlines, which leaves JSON meaning unchanged because line breaks
	 * are only whitespace there. On an IOException, it returns whatever was read before the error.
	 */
	public String loadJSONFromAsset(String fileName) {
		StringBuilder buf = new StringBuilder();
		try {
			InputStream json = context.getAssets().open(fileName);
			BufferedReader in =
					new BufferedReader(new InputStreamReader(json, "UTF-8"));
			String str;
			while ((str = in.readLine()) != null){
				buf.append(str);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buf.toString();
	}

	/**
	 * Caches a row's child views after one findViewById pass; filename holds the avatar cache name
	 * from the last bind.
	 */
	public class ViewHolder{
		TextView txtuser;
		TextView txtsong;
		TextView txtcomment;
		TextView txttime;
		Button btnLikeCount;
		Button btnViewCount;
		ImageView imvavatar ;
		Button btnlike;
		Button btncomment;
		Button btnplay;
		String filename;
	}
	 
  
}
