/*
 * Binds requested songs to rows with a title, an artist, a request count and a request button, and
 * sends row taps to the song's detail view. The button's look follows each song's isRequest flag.
 * A tap needs SharePortalData.uid to be set, otherwise a login dialog opens. A first tap flips the
 * flag, restyles the button and saves the count; once that save succeeds, the user's request is
 * recorded through DatabaseUtils. A row tap stores the song in SharePortalData.aRequestedSong,
 * then opens ARequestSongActivity on phones or casts context to TabActivity to refresh its right
 * pane on tablets.
 */
package plugin.sharedsongs.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

import plugin.sharedsongs.PerformLogin;
import plugin.sharedsongs.R;
import plugin.sharedsongs.SetViewARequestSongLayout;
import plugin.sharedsongs.SharePortalData;
import plugin.sharedsongs.activity.ARequestSongActivity;
import plugin.sharedsongs.activity.TabActivity;
import plugin.sharedsongs.parse.DatabaseUtils;
import plugin.sharedsongs.parse.model.RequestedSong;

public class AdapterListRequestSong extends ArrayAdapter {
    private static final String TAG = "Firebase";
    List<RequestedSong> lssong = new ArrayList<>();
    public String uid = null;
    public Activity context;
    int resource;
    LayoutInflater inflater;
    /**
     * Check icon shown in the sent state, both when binding and right after a tap.
     */
    final Drawable img;
    /**
     * A single drawable shared by every row; mutate gives it its own state before the colour
     * filter, so other drawables loaded from the same resource are not tinted.
     */
    Drawable dra_btn_default;

    public AdapterListRequestSong(Activity context, int resource, List<RequestedSong> lssong) {
        super(context, resource, lssong);
        this.lssong = lssong;
        this.context = context;
        this.resource = resource;
        this.inflater = context.getLayoutInflater();
        img = getContext().getResources().getDrawable(R.mipmap.icon_chec);
        dra_btn_default = getContext().getResources().getDrawable(R.mipmap.btn_default);

    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {

        final ViewHolder holder;

        if (rowView == null) {

            // Child views are looked up once per inflated row and kept in the tag; recycled rows
            // read the holder back in the else branch.
            rowView = inflater.inflate(resource, null, true);

            holder = new ViewHolder();
            holder.txtsongrequest = (TextView) rowView.findViewById(R.id.txtsongrequest);
            holder.txtsinger = (TextView) rowView.findViewById(R.id.txtsinger);
            holder.btnRequestCount = (Button) rowView.findViewById(R.id.btnRequestCount);
            holder.btnRequest = (Button) rowView.findViewById(R.id.btnrequest);
            rowView.setTag(holder);

        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        if (lssong.get(position).getTitle() != null)
            holder.txtsongrequest.setText(lssong.get(position).getTitle());
        if (lssong.get(position).getArtist() != null)
            holder.txtsinger.setText(lssong.get(position).getArtist());
        if (lssong.get(position).getCount() != null) {
            holder.btnRequestCount.setText(lssong.get(position).getCount().toString());
        }
        // In the sent state the button's background becomes transparent and the check icon is
        // shown.
        if (lssong.get(position).isRequest) {
            holder.btnRequest.setText(context.getResources().getString(R.string.s_request_sent));
            holder.btnRequest.setTextColor(Color.GRAY);
            holder.btnRequest.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
            holder.btnRequest.setBackgroundColor(Color.TRANSPARENT);
        } else {
            // Not-yet-sent style: white text, a tinted default background and the add icon. The
            // whole block is skipped if the default drawable is null.
            holder.btnRequest.setTextColor(Color.WHITE);
            if (dra_btn_default != null) {
                holder.btnRequest.setText(context.getResources().getString(R.string.s_request));
                dra_btn_default.mutate();
                dra_btn_default.setColorFilter(context.getResources().getColor(R.color.colorTitle), PorterDuff.Mode.SRC_ATOP);
                holder.btnRequest.setBackgroundDrawable(dra_btn_default);
                holder.btnRequest.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.mipmap.icon_add), null, null, null);
                holder.btnRequest.setTextColor(Color.WHITE);
            }

        }

        // A fresh listener is attached on every bind, so position always refers to the item the
        // row shows now, not the one it showed before recycling.
        holder.btnRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SharePortalData.uid == null) {
                    PerformLogin.showDialog(context);
                } else {
                    // Taps on a request that is already sent do nothing.
                    if (!lssong.get(position).isRequest) {

                        // The flag and the button change before the save returns, so the row shows
                        // the sent state at once, whatever the save's outcome.
                        lssong.get(position).isRequest = true;
                        holder.btnRequest.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                        holder.btnRequest.setText(context.getResources().getString(R.string.s_request_sent));
                        holder.btnRequest.setTextColor(Color.GRAY);
                        holder.btnRequest.setBackgroundColor(Color.TRANSPARENT);
                        lssong.get(position).setCount(1L, new SaveCallback() {
                            @Override
                            public void done(ParseException e) {

                                // Runs only after the count save calls back, so the user's request
                                // record follows the song update, and only when it succeeded.
                                if (e == null)
                                    DatabaseUtils.getInstance(context).sendNewUserRequestedSong(SharePortalData.uid, lssong.get(position).getObjectId());
                            }
                        });
                        // Read right after setCount is called, without waiting for the save
                        // callback.
                        holder.btnRequestCount.setText(lssong.get(position).getCount().toString());
                    }
                }

            }
        });
        // Row taps are handled here because isEnabled returns false for every position, which
        // turns off the ListView's own item clicks.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharePortalData.aRequestedSong = lssong.get(position);
                if (!isTablet()) {
                    Intent commentIntent = new Intent(getContext(), ARequestSongActivity.class);
                    getContext().startActivity(commentIntent);
                } else {
                    // On tablets the right pane is rebuilt only when none exists yet or it holds a
                    // different song, compared by object id.
                    if (SetViewARequestSongLayout.getInstance() == null || !lssong.get(position).getObjectId().equals(SetViewARequestSongLayout.getInstance().aRequestedSong.getObjectId())) {
                        ((TabActivity) context).setupLayoutRightARequestSong();
                    }
                }
            }
        });


        return rowView;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * Reads the isTab boolean resource, which picks the phone or tablet branch in row taps.
     */
    public boolean isTablet() {
        return context.getResources().getBoolean(R.bool.isTab);
    }

    public class ViewHolder {
        TextView txtsongrequest;
        TextView txtsinger;
        Button btnRequestCount;
        Button btnRequest;

    }
}
