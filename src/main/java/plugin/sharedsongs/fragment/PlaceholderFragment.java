/*
 * Shows one tab of the shared-song screen, chosen by the section number stored in its arguments.
 * onCreateView inflates a list layout, wires the upload button and a scroll listener, then asks
 * the host TabActivity to fill the list for sections 0 to 4, 6 and 7. Section 5 swaps in a
 * request-song layout, with its own list, adapter and request button. The upload button fires an
 * onUpload event to the Lua listener and then leaves for the Corona activity. The scroll listener
 * restores a saved list position once and records the current one. The host activity must be a
 * TabActivity, since every branch casts to it.
 */
package plugin.sharedsongs.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.HashMap;

import plugin.sharedsongs.R;
import plugin.sharedsongs.SharePortalController;
import plugin.sharedsongs.SharePortalData;
import plugin.sharedsongs.activity.RequestSongActivity;
import plugin.sharedsongs.activity.TabActivity;
import plugin.sharedsongs.adapter.AdapterListRequestSong;

public class PlaceholderFragment extends Fragment {
	private static final String ARG_SECTION_NUMBER = "section_number";

	/**
	 * Returns a new instance of this fragment for the given section number.
	 */
	public static PlaceholderFragment newInstance(int sectionNumber) {
		PlaceholderFragment fragment = new PlaceholderFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_tab_listsong,
				container, false);
		final Activity context = getActivity();
		//Init FabButton Action
		setUpFabShareSong(context,rootView);
		final ListView lv = (ListView) rootView.findViewById(R.id.listView);
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The restore runs only at the top of a non-empty list, with a saved nonzero
				// position, on the share-song tab. Resetting the position to 0 makes it run once.
				// For example, a saved 12 selects row 12, so the next onScroll sees
				// firstVisibleItem 12 and skips.
				if( firstVisibleItem == 0 && visibleItemCount > 0 && SharePortalData.listViewPosition != 0
						&& ( (TabActivity) getActivity()).mViewPager.getCurrentItem() == SharePortalData.shareSongTabView){
					lv.setSelection(SharePortalData.listViewPosition);
					SharePortalData.listViewPosition = 0;
				}
				((TabActivity) getActivity()).lastLvPosition = firstVisibleItem;
			}
		});
		// A section number outside 0 to 7 leaves the list unfilled.
		switch (getArguments().getInt(ARG_SECTION_NUMBER)) {
		case 0:
			((TabActivity) getActivity()).getViewNearMe(lv);
			break;
		case 1:
			((TabActivity) getActivity()).getViewMyUpload(lv);
			break;
		case 2:
			((TabActivity) getActivity()).getViewMostplay(lv);
			break;
		case 3:
			((TabActivity) getActivity()).getViewTopRate(lv);
			break;
		case 4:
			((TabActivity) getActivity()).getViewNewest(lv);
			break;
		case 5:
			((TabActivity)context).getAllUserRequestedSong();
			rootView = inflater.inflate(R.layout.fragment_tab_requestsong,container,false);
			((TabActivity) getActivity()).lvRequestSong = (ListView) rootView.findViewById(R.id.lvrequestsong);
			if(SharePortalData.lsRequestedSong != null) {
				((TabActivity) getActivity()).rsAdapter = new AdapterListRequestSong(getActivity(), R.layout.a_requestsong, SharePortalData.lsRequestedSong);
				((TabActivity) getActivity()).lvRequestSong.setAdapter(((TabActivity) getActivity()).rsAdapter);
			}

			setupFabRequesSong(context,rootView);

			break;
		case 6:
			((TabActivity) getActivity()).getViewAdmin(lv);
			break;
		case 7:
			((TabActivity) getActivity()).getViewFavorites(lv);
			break;
		}

		return rootView;
	}

	public void setUpFabShareSong(final Activity context, View rootView){

		FloatingActionButton fabShareSong = (FloatingActionButton) rootView
				.findViewById(R.id.fabupload);
		fabShareSong.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					HashMap<String, Object> map = new HashMap<String, Object>();
					// The event is dispatched with an empty map, before the activity switch, so
					// the listener hears it before the screen is left.
					SharePortalData.luaEventListener.dispatchEvent(
							"onUpload", map);
					SharePortalController.getInstance().goBackToCoronaActivity(context, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void setupFabRequesSong(final  Activity context, View rootView){
		FloatingActionButton fabRequestSong = (FloatingActionButton) rootView.findViewById(R.id.fabRequest);
		fabRequestSong.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The extra is set to false, telling RequestSongActivity that this launch does not
				// come from a login.
				context.startActivity(new Intent(context,RequestSongActivity.class).putExtra("gobackFromPerformLogin",false));
			}
		});

	}


}
