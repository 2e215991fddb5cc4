/*
 * Fills list rows with a comment's text, its author's name, a round avatar and a relative age such
 * as minutes, hours or days ago. Avatars are cached as files named by commenter id in a local
 * folder. When the file is missing, the row shows the default picture and starts a download to
 * that path, so a later redraw can use the cached copy.
 */
package plugin.firebase.shareSong;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import plugin.firebase.R;

public class AdapterComment extends ArrayAdapter{
	private static final  String TAG = "Firebase";
	ArrayList<Comment> lsComment = new ArrayList<Comment>();
	Activity context;
	int resource;
	/**
	 * Folder path built from the rootURL string plus avatars, shared by every row for reading and
	 * writing avatar files.
	 */
	final String forder;
	LayoutInflater inflater;
	private final Drawable ava_default;
	private Bitmap bmp;
	private RoundedBitmapDrawable roundDrawable;


	public AdapterComment(Activity context, int resource,
						  ArrayList<Comment> lsComment) {
		super(context, resource, lsComment);
		this.context = context;
		this.resource = resource;
		this.lsComment = lsComment;
		forder = context.getResources().getString(R.string.rootURL) +"avatars";
		inflater = context.getLayoutInflater();
		ava_default = context.getResources().getDrawable(R.mipmap.ava_default);

	}

	@Override
	public View getView(final int position, View rowView, ViewGroup parent) {
		View rowview = rowView;
		ViewHolder holder;
		// A recycled row keeps its holder in the view tag, so the view lookups run only when a row
		// is first inflated.
		if (rowview == null) {
			rowview = inflater.inflate(resource, null, true);
			holder = new ViewHolder();

			holder.txtUserComment=  (TextView) rowview.findViewById(R.id.txtUserComment);
			holder.txtComment = (TextView) rowview.findViewById(R.id.txtComment);
			holder.txtTimeComment = (TextView) rowview.findViewById(R.id.txtTimeComment);
			holder.imvavartar = (ImageView) rowview.findViewById(R.id.imageView2);
			rowview.setTag(holder);
		}
		else{
			holder = (ViewHolder) rowview.getTag();
		}

		holder.txtComment.setText(lsComment.get(position).comment);
		holder.txtUserComment.setText(lsComment.get(position).userName);

		// Create the storage directory if it does not exist
		File f = new File(forder);
		if (!f.exists()) {
			f.mkdirs();
		}
		// There is one file per commenter id, so all comments by the same user share a cached
		// avatar.
		String filename = lsComment.get(position).userCommentId+".jpg";
		File f1 = new File(forder, filename);

		if (f1.exists()) {
			bmp = BitmapFactory.decodeFile(f1.getAbsolutePath());
			roundDrawable = RoundedBitmapDrawableFactory.create (context.getResources(), bmp);
			roundDrawable.setCircular(true);
			holder.imvavartar.setImageDrawable(roundDrawable);
		}
		else{
			holder.imvavartar.setImageDrawable(ava_default);
			// The row's image view is tagged with the avatar URL before the download task is given
			// that view.
			holder.imvavartar.setTag(lsComment.get(position).avartaUrl);
			// start the image download task
			ImageDownloaderTask task = new ImageDownloaderTask(holder.imvavartar, context );
			task.execute(lsComment.get(position).avartaUrl, forder + "/" + filename);
		}

		Long curmilis = SharePortalData.timeOfTimeZone0();
		Long milisCmt = lsComment.get(position).time;
		Long subMilis = curmilis - milisCmt;
		// The difference is in milliseconds, and integer division gives whole minutes; for
		// example, 125 minutes becomes 2 hours, and 1500 minutes becomes 25 hours, which then
		// becomes 1 day.
		Long mins = subMilis/60000;
		String timetext;
		if (mins < 60) {
			// Zero or negative minutes, including a comment time later than the current time, show
			// just now.
			if (mins<=0) {
				timetext = context.getResources().getString(R.string.s_just_now);
			} else {
				timetext = mins + " " + context.getResources().getString(R.string.s_minute_ago);
			}
		} else {
			Long hours = mins / 60;
			if (hours < 24) {
				timetext = hours + " " + context.getResources().getString(R.string.s_hour_ago);
			} else {
				Long days = hours / 24;
				timetext = days + " " + context.getResources().getString(R.string.s_day_ago);
			}
		}

		holder.txtTimeComment.setText(timetext);

		return rowview;
	}

	public class ViewHolder {

		TextView txtUserComment;
		TextView txtComment;
		TextView txtTimeComment;
		ImageView imvavartar;
		

	}
}
