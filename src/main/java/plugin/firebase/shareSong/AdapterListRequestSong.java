/*
 * Shows requestable songs with title, artist, request count and a request button, and sends a
 * request when the button is tapped. Each row's look follows its item's isRequest flag. A tap
 * without a signed-in uid in SharePortalData opens the login dialog. Otherwise an unrequested song
 * is sent to the database, and its item is marked requested and counted up locally, so later
 * redraws of that position show the sent state.
 */
package plugin.firebase.shareSong;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import plugin.firebase.R;
import plugin.firebase.database.DatabaseUtils;

public class AdapterListRequestSong extends ArrayAdapter {
	private static final  String TAG = "Firebase";
	ArrayList<RequestSong> lssong = new ArrayList<>();
	final Drawable img;
	public Activity context;
	int resource;
	LoadGoogleAds mLoadGoogleAds;
	LayoutInflater inflater;
	Drawable dra_btn_default;
	public String uid = null;
	/**
	 * Static, so each new adapter replaces the instance that every other adapter sees.
	 */
	public static DatabaseUtils mDatabaseUtils;

	public AdapterListRequestSong(Activity context, int resource, ArrayList<RequestSong> lssong) {
		super(context, resource, lssong);
		this.lssong = lssong;
		this.context = context;
		this.resource = resource;
		mDatabaseUtils = new DatabaseUtils();
		mLoadGoogleAds = new LoadGoogleAds(context);
		mLoadGoogleAds.loadadsViewdefaul();
		inflater = context.getLayoutInflater();
		img = getContext().getResources().getDrawable(R.mipmap.icon_chec);
		dra_btn_default = getContext().getResources().getDrawable(R.mipmap.btn_default);
	}
	/**
	 * Rows are disabled so list item clicks do nothing; only the button inside a row reacts.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	@Override
	public View getView(final int position, View rowView, ViewGroup parent) {
		View rowview = rowView;
		ViewHolder holder;
		if (rowview == null) {
			rowview = inflater.inflate(resource, null, true);
			holder = new ViewHolder();

			holder.txtsongrequest =  (TextView) rowview.findViewById(R.id.txtsongrequest) ;
			holder.txtsinger =  (TextView) rowview.findViewById(R.id.txtsinger);
			holder.btnRequestCount = (Button) rowview.findViewById(R.id.btnRequestCount);

			holder.btnRequest = (Button) rowview.findViewById(R.id.btnrequest);
			rowview.setTag(holder);
		}
		else{
			holder = (ViewHolder) rowview.getTag();
		}
		if (lssong.get(position).title != null) {
			holder.txtsongrequest.setText(lssong.get(position).title);
		}
		if (lssong.get(position).artist != null) {
			holder.txtsinger.setText(lssong.get(position).artist);
		}
		if(lssong.get(position).count!=null){
			holder.btnRequestCount.setText(lssong.get(position).count.toString());
		}

		// Requested songs show gray sent text with the check icon on a transparent background;
		// other songs get the tinted default background with the add icon.
		if (lssong.get(position).isRequest) {
			holder.btnRequest.setText(context.getResources().getString(R.string.s_request_sent));
			holder.btnRequest.setTextColor(Color.GRAY);
			holder.btnRequest.setCompoundDrawablesWithIntrinsicBounds( img, null, null, null);
			holder.btnRequest.setBackgroundColor(Color.TRANSPARENT);
		}else {
			holder.btnRequest.setTextColor(Color.WHITE);

			if (dra_btn_default != null) {
				holder.btnRequest.setText(context.getResources().getString(R.string.s_request));
				// mutate gives this drawable its own state, so the color filter does not change
				// other drawables loaded from the same resource; this one mutated drawable is then
				// set as the background on every unrequested row.
				dra_btn_default.mutate();
				dra_btn_default.setColorFilter(context.getResources().getColor(R.color.colorTitle),
						PorterDuff.Mode.SRC_ATOP);
				holder.btnRequest.setBackgroundDrawable(dra_btn_default);
				holder.btnRequest.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.mipmap.icon_add), null, null, null);
				holder.btnRequest.setTextColor(Color.WHITE);
			}
		}
		// A new listener is set on every bind so that it captures the current position and holder
		// of a recycled row.
		holder.btnRequest.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Log.d(TAG, "SharePortalData.uid: " +SharePortalData.uid);
				if (SharePortalData.uid  == null) {
					PerformLogin.showDialog(context);
				} else {
					// Songs already requested are ignored, so repeated taps send one request per
					// item in this list.
					if (!lssong.get(position).isRequest) {
							try {
								DatabaseUtils.requestASong(lssong.get(position).requestSongId, SharePortalData.uid);
							}catch (Exception ex){
								Log.d(TAG, "Request ERR: " + ex.getMessage());
							}
						// Later binds read this item flag, so setting it here keeps the sent state
						// when the row is redrawn.
						lssong.get(position).isRequest = true;
						holder.btnRequest.setCompoundDrawablesWithIntrinsicBounds( img, null, null, null);
						holder.btnRequest.setText(context.getResources().getString(R.string.s_request_sent));
						holder.btnRequest.setTextColor(Color.GRAY);
						holder.btnRequest.setBackgroundColor(Color.TRANSPARENT);

						// The count is raised locally and is not read back from the database. A missing
						// count counts as 0.
						if(lssong.get(position).count==null)lssong.get(position).count = ((long) 0);
						lssong.get(position).count ++;
						holder.btnRequestCount.setText(lssong.get(position).count.toString());
					}
				}
			}
		});
		return rowview;
	}


	public class ViewHolder {
		TextView txtsongrequest;
		TextView txtsinger;
		Button btnRequestCount;
		Button btnRequest;
	}

}
