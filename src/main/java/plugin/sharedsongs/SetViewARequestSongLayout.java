/*
 * Fills the request-a-song screen from one RequestedSong: title, artist, request count, a request
 * button and a tabbed pager. setView runs the steps in a fixed order. First getListShareSong
 * builds lsShareSongs from the globally loaded shared songs. The pager setup then reads that list
 * to decide whether a related-songs tab exists, so the list must be built before the pager. Each
 * getInstance call with arguments replaces the static instance; the no-argument overload returns
 * the most recent one, or null before any was made.
 */
package plugin.sharedsongs;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import plugin.sharedsongs.adapter.ViewPagerAdapter;
import plugin.sharedsongs.fragment.RequestSongPlaceholderFragment;
import plugin.sharedsongs.parse.DatabaseUtils;
import plugin.sharedsongs.parse.model.RequestedSong;
import plugin.sharedsongs.parse.model.SharedSong;
import plugin.utils.VNCharacterUtils;

public class SetViewARequestSongLayout {
	private static final String TAG = "Firebase";
	private static SetViewARequestSongLayout instance;
	private View rootView;
	private Activity activity;
	public RequestedSong aRequestedSong;

	private TextView txtArtist;
	private Button btnCount;
	/**
	 * Shared songs matched to this request, sorted by play count, highest first; stays null until
	 * getListShareSong runs with a loaded global list.
	 */
	public ArrayList <SharedSong> lsShareSongs ;
	
	public static SetViewARequestSongLayout getInstance(View rootView, Activity activity, RequestedSong aRequestedSong) {
		instance = new SetViewARequestSongLayout(rootView, activity, aRequestedSong);
		return instance;
	}
	
	public static SetViewARequestSongLayout getInstance() {
		return instance;
	}
	
	
	private SetViewARequestSongLayout(View rootView, Activity activity, RequestedSong aRequestedSong) {
		this.rootView = rootView;
		this.activity = activity;
		this.aRequestedSong = aRequestedSong;
	}
	
	/**
	 * Set info for the layout of request a song page
	 */
	public void setView() {
		TextView tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);
		// Each field is written only when present, so missing data leaves the layout's own default
		// text in place.
		if (aRequestedSong != null && aRequestedSong.getTitle() != null){
			tvTitle.setText(aRequestedSong.getTitle());
		}

       txtArtist = (TextView) rootView.findViewById(R.id.txtArtist);
		if (aRequestedSong != null && aRequestedSong.getArtist() != null){
			txtArtist.setText(aRequestedSong.getArtist());
		}

        btnCount = (Button) rootView.findViewById(R.id.btnCount);
		if (aRequestedSong != null && aRequestedSong.getCount() != null){
			btnCount.setText(aRequestedSong.getCount().toString());
		}

		getListShareSong();
		
		setRequestSongViewPager();


		setBtnRequest();
	}
	
	/**
	 * Set up the button for requesting the song
	 */
	public void setBtnRequest() {
		// Reads aRequestedSong without a null check, so this screen needs a non-null request song
		// even though setView's field checks tolerate null.
		Drawable img = activity.getResources().getDrawable( R.mipmap.icon_chec );
		Drawable dra_btn_default = activity.getResources().getDrawable(R.mipmap.btn_default);

		final Button btnRequest = (Button) rootView.findViewById(R.id.btnRequest);
		// A song already requested shows a grey "sent" label with a check icon on a transparent
		// background. Otherwise the default button drawable is mutated, so its tint does not
		// spread to other users of that drawable, and tinted with the title colour.
		if (aRequestedSong.isRequest == true) {
			btnRequest.setText(activity.getResources().getString(R.string.s_request_sent));
			btnRequest.setTextColor(Color.GRAY);
			btnRequest.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
			btnRequest.setBackgroundColor(Color.TRANSPARENT);
		} else {
			btnRequest.setTextColor(Color.WHITE);
			
			if(dra_btn_default != null) {

				btnRequest.setText(activity.getResources().getString(R.string.s_request));
				dra_btn_default.mutate();
				dra_btn_default.setColorFilter(activity.getResources().getColor(R.color.colorTitle), PorterDuff.Mode.SRC_ATOP);
				btnRequest.setBackgroundDrawable(dra_btn_default);
				btnRequest.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.mipmap.icon_add), null, null, null);
				btnRequest.setTextColor(Color.WHITE);
			}
		}
		btnRequest.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

                // A null uid means nobody is logged in, so the login dialog is shown instead of
                // recording a request.
                if(SharePortalData.uid == null) {
                    PerformLogin.showDialog(activity);
                }
                else {
					// The flag and button are changed at once, before the save finishes. A second
					// tap therefore does nothing, even if the save later fails.
					if (aRequestedSong.isRequest == false) {
						aRequestedSong.isRequest = true;
						btnRequest.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
						btnRequest.setText(activity.getResources().getString(R.string.s_request_sent));
						btnRequest.setTextColor(Color.GRAY);
						btnRequest.setBackgroundColor(Color.TRANSPARENT);
						aRequestedSong.setCount(1L, new SaveCallback() {

							@Override
							public void done(ParseException e) {
								// The user's request is recorded only once the count is saved.
								if (e == null)
									DatabaseUtils.getInstance(activity.getApplicationContext()).sendNewUserRequestedSong(SharePortalData.uid, aRequestedSong.getObjectId());
						}

					});
						// Runs right after setCount is called, without waiting for the save
						// callback, so it shows whatever count the object holds at that moment.
						btnCount.setText(aRequestedSong.getCount().toString());
				}
			}
			}
		});

	}
	
	
	/**
	 * Get all the share songs related to the request song
	 */
	public void getListShareSong() {
		// If the global list has not been loaded, lsShareSongs keeps its previous value, which may
		// still be null.
		if(SharePortalData.lsAllShareSong != null)	{

			lsShareSongs = new ArrayList<SharedSong>();
			for(SharedSong aSong : SharePortalData.lsAllShareSong)	{
				// A song is kept only if its id is not "-1", its status is "accept", and its
				// accent-stripped title contains the accent-stripped request title. For a request
				// "Ha Noi", a shared song titled "Hà Nội mùa thu" matches.
				if(!aSong.getSongId().equals("-1")	&&	aSong.getStatus().equals("accept")	&&
						(VNCharacterUtils.removeAccent(aSong.getTitle()).contains(VNCharacterUtils.removeAccent(aRequestedSong.getTitle()))))
					lsShareSongs.add(aSong);
			}
			Collections.sort(lsShareSongs, new Comparator<SharedSong>() {
				@Override
				public int compare(SharedSong lhs, SharedSong rhs) {
					// rhs is compared to lhs to get a descending order: play counts 5, 12, 3 sort
					// to 12, 5, 3.
					return rhs.getPlayCount().compareTo(lhs.getPlayCount());
				}
			});
		}
	}

	/**
	 * Init the viewpager
	 */
	public void setRequestSongViewPager() {
		ViewPager mViewPager = (ViewPager) rootView.findViewById(R.id.container);
		setupRequestSongViewPager(mViewPager);

		TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
		if(tabLayout != null) {


			tabLayout.setupWithViewPager(mViewPager);
			
			// With only the comments tab, the tab layout is switched to scrollable mode.
			if (tabLayout.getTabCount() == 1) {
				tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
			}
		}
	}

	private void setupRequestSongViewPager(ViewPager viewPager) {

		
		// Every fragment left in the support fragment manager is detached, removed and popped
		// before the new adapter is attached, so fragments from an earlier screen are not reused
		// by the new pager.
		if (((FragmentActivity)activity).getSupportFragmentManager().getFragments() != null) {
			for (Fragment aFragment : ((FragmentActivity)activity).getSupportFragmentManager().getFragments()) {
				if (aFragment != null) {
					((FragmentActivity)activity).getSupportFragmentManager().beginTransaction().detach(aFragment).commit();
					((FragmentActivity)activity).getSupportFragmentManager().beginTransaction().remove(aFragment).commit();
					((FragmentActivity)activity).getSupportFragmentManager().popBackStackImmediate();
				}
			}
		}
		
		ViewPagerAdapter adapter = new ViewPagerAdapter(((FragmentActivity)activity).getSupportFragmentManager());
		// The related-songs tab (fragment built with 3) is added only when at least one shared
		// song matched. The comments tab (built with 4) is always added, so the pager has one or
		// two pages.
		if(lsShareSongs != null	&&	lsShareSongs.size() > 0) {
			adapter.addFragment(RequestSongPlaceholderFragment.newInstance(3),
								activity.getResources().getString(R.string.s_related_songs).toUpperCase());
		}
		adapter.addFragment(RequestSongPlaceholderFragment.newInstance(4),
							activity.getResources().getString(R.string.s_comment).toUpperCase());
		viewPager.setAdapter(adapter);
	}
}
