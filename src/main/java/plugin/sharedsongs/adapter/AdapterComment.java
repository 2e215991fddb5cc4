/*
 * Binds a list of Comment objects to rows that show the commenter's name, the comment text, a
 * relative time label and a circular avatar. getView reuses rows through ViewHolder tags and asks
 * each comment for its user with a callback that redraws the list. It then hands the avatar to
 * setImvAvatar and the time label to getTimeText. Avatars are cached as files named after the
 * user's object id in an avatars folder under SharePortalData.rootUrl; when the file is missing,
 * the default image is shown and a download into that folder starts.
 */
package plugin.sharedsongs.adapter;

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
import java.util.List;

import plugin.sharedsongs.R;
import plugin.sharedsongs.SharePortalData;
import plugin.sharedsongs.downloadutils.ImageDownloaderTask;
import plugin.sharedsongs.parse.model.Comment;
import plugin.sharedsongs.parse.model.User;
import plugin.utils.listener.ObjectListener;

public class AdapterComment extends ArrayAdapter {
    private static final String TAG = "Parse";
    List<Comment> lsComment = new ArrayList<>();
    Activity context;
    int resource;
    LayoutInflater inflater;
    /**
     * Avatar cache directory, fixed at construction as SharePortalData.rootUrl followed by
     * "avatars" with no separator added between them.
     */
    final String forder;
    private final Drawable ava_default;
    /**
     * Overwritten on every cache hit, so these fields only hold the most recently decoded avatar.
     */
    private Bitmap bmp;
    private RoundedBitmapDrawable roundDrawable;


    public AdapterComment(Activity context, int resource, List<Comment> lsComment) {
        super(context, resource, lsComment);
        this.context = context;
        this.resource = resource;
        this.lsComment = lsComment;
        forder = SharePortalData.rootUrl + "avatars";
        inflater = context.getLayoutInflater();
        ava_default = context.getResources().getDrawable(R.mipmap.ava_default);

    }


    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {

        ViewHolder holder;
        // The listener calls notifyDataSetChanged whenever getUserComment invokes it, so rows
        // drawn earlier are rebound and refreshed.
        final User userComment = lsComment.get(position).getUserComment(new ObjectListener() {
            @Override
            public void callback(Object object) {
                notifyDataSetChanged();
            }
        });
        if (rowView == null) {

            // Inflated without a parent; init stores the holder as the row's tag, which the else
            // branch reads back when the list recycles this row.
            rowView = inflater.inflate(resource, null, true);
            holder = new ViewHolder();
            holder.init(rowView);

        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        holder.txtComment.setText(lsComment.get(position).getComment());
        holder.txtUserComment.setText(userComment.getDisplayName());
        setImvAvatar(holder, userComment);
        holder.txtTimeComment.setText(getTimeText(position));

        return rowView;
    }

    public void setImvAvatar(ViewHolder holder, final User userComment) {
        // Creates the cache folder on first use so downloads have somewhere to write.
        File f = new File(forder);
        if (!f.getAbsoluteFile().exists()) {
            f.mkdirs();
        }
        String filename = userComment.getObjectId() + ".jpg";
        File f1 = new File(forder, filename);
        // Cache hit: the saved file is decoded and wrapped in a circular drawable.
        if (f1.getAbsoluteFile().exists()) {
            bmp = BitmapFactory.decodeFile(f1.getAbsolutePath());
            roundDrawable = RoundedBitmapDrawableFactory.create(context.getResources(),
                    bmp);
            roundDrawable.setCircular(true);
            holder.imvAvartar.setImageDrawable(roundDrawable);
        } else {
            // The default image is set before any download, so a recycled row never keeps the
            // previous user's avatar; with no photo URL it stays as the final image.
            holder.imvAvartar.setImageDrawable(ava_default);
            if (userComment.getPhotoUrl() != null) {
                holder.imvAvartar.setTag(userComment.getPhotoUrl());

                // The task gets the source URL and the cache path objectId.jpg, the same path the
                // cache check above looks for on later binds.
                new ImageDownloaderTask(holder.imvAvartar, context).execute(new String[]{userComment.getPhotoUrl(), forder + "/" + filename});
            }
        }

    }

    /**
     * Builds a label from the gap between now and the comment's creation time, stepping through
     * minutes, hours, days and 30-day months; a missing creation time counts as a zero gap and
     * gives the just-now text.
     */
    public String getTimeText(int position) {
        String timetext = "";
        Long curMillis = System.currentTimeMillis();
        Long time = 0L;
        if (lsComment.get(position).getTimeCreate() != null) {
            time = curMillis - lsComment.get(position).getTimeCreate().getTime();
        }

        // Integer division truncates, so 59,999 ms is 0 minutes and reads as just now. Up to and
        // including 60 minutes the label stays in minutes, so 60 gives "60 minutes ago" while 61
        // gives hour 1.
        Long minute = time / (60 * 1000);
        if (minute <= 60) {
            if (minute <= 0) {
                timetext = context.getResources().getString(R.string.s_just_now);

            } else if (minute == 1) {
                timetext = minute + " " + context.getResources().getString(R.string.s_minute_ago);

            } else {
                timetext = minute + " " + context.getResources().getString(R.string.s_minutes_ago);

            }

        } else {
            long hour = minute / 60;
            if (hour < 24) {
                if (hour == 1) {
                    timetext = hour + " " + context.getResources().getString(R.string.s_hour_ago);

                } else {
                    timetext = hour + " " + context.getResources().getString(R.string.s_hours_ago);

                }

            } else {
                // For example, 50 hours gives day 2, while 45 days gives month 1 and the
                // a-month-ago string, which carries no number.
                long day = hour / 24;
                if (day < 30) {
                    if (day == 1) {
                        timetext = day + " " + context.getResources().getString(R.string.s_day_ago);

                    } else {
                        timetext = day + " " + context.getResources().getString(R.string.s_days_ago);

                    }
                } else {
                    long month = day / 30;
                    if (month == 1) {
                        timetext = context.getResources().getString(R.string.s_a_month_ago);

                    } else {
                        timetext = month + " " + context.getResources().getString(R.string.s_months_ago);

                    }

                }

            }

        }
        return timetext;

    }

    /**
     * Caches a row's four child views so rebinding skips the findViewById lookups.
     */
    public class ViewHolder {
        ImageView imvAvartar;
        TextView txtUserComment;
        TextView txtComment;
        TextView txtTimeComment;

        void init(View rowView) {
            txtUserComment = (TextView) rowView.findViewById(R.id.txtUserComment);
            txtComment = (TextView) rowView.findViewById(R.id.txtComment);
            txtTimeComment = (TextView) rowView.findViewById(R.id.txtTimeComment);
            imvAvartar = (ImageView) rowView.findViewById(R.id.imageView2);
            rowView.setTag(this);
        }
    }
}
