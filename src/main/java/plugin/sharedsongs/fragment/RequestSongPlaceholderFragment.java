/*
 * Builds one tab page of the request-song screen, choosing its content from the section number in
 * the fragment arguments. Tabs 1 to 3 bind song lists held by the host activity or by the
 * SetViewARequestSongLayout singleton. Tab 4 inflates a comment thread, where
 * getViewTabCommentRequestSong reads the requested song's id, wires the list, the send button and
 * the Enter key, loads the user's avatar and starts getComment. Comments live in lsComment, which
 * the adapter, the fetch callback and addAComment all share. A new comment is shown at once and
 * saved in the background, and sending needs SharePortalData.uid to be set.
 */
package plugin.sharedsongs.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import plugin.sharedsongs.PerformLogin;
import plugin.sharedsongs.R;
import plugin.sharedsongs.SetViewARequestSongLayout;
import plugin.sharedsongs.SharePortalData;
import plugin.sharedsongs.activity.RequestSongActivity;
import plugin.sharedsongs.adapter.AdapterComment;
import plugin.sharedsongs.adapter.AdapterListRequestSong;
import plugin.sharedsongs.adapter.AdapterListSong;
import plugin.sharedsongs.parse.DatabaseUtils;
import plugin.sharedsongs.parse.model.Comment;
import plugin.sharedsongs.parse.model.RequestedSongComment;
import plugin.sharedsongs.parse.model.User;

/**
 * A placeholder fragment containing a simple view.
 */
public class RequestSongPlaceholderFragment extends Fragment {

    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String TAG = "Firebase";
    private ListView lv;
    private EditText edtComment;
    private AdapterComment adapterComment;
    /**
     * Backing list of adapterComment; fetched comments and locally added ones both land here, so
     * each change must be followed by notifyDataSetChanged for the list to redraw.
     */
    private List<Comment> lsComment;
    /**
     * Stays null if the singleton holds no requested song when the comment tab is built;
     * getComment and addAComment then use that null id.
     */
    private String requestSongId;
    private TextView txtBeTheFirstCm;
    private ProgressBar progressBar;
    /**
     * Comment input bar; on phones the scroll listener hides it while scrolling down and shows it
     * again when scrolling up.
     */
    private RelativeLayout layoutInput;
    public ImageButton iBtnSend;
    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static RequestSongPlaceholderFragment newInstance(int sectionNumber) {
        // The section number decides in onCreateView what the tab shows; any value other than 1 to
        // 4 leaves a list with no adapter.
        RequestSongPlaceholderFragment fragment = new RequestSongPlaceholderFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_requestsongactivity_tabview, container, false);
        lv = (ListView) rootView.findViewById(R.id.listView);
        // getArguments is expected to be non-null, so the fragment should be created through
        // newInstance rather than the bare constructor.
        switch(getArguments().getInt(ARG_SECTION_NUMBER)) {
            case 1:
                // Tabs 1 and 2 cast the host to RequestSongActivity and read its lists directly,
                // so they only work inside that activity.
                lv.setAdapter(new AdapterListRequestSong(getActivity(), R.layout.a_requestsong2, ((RequestSongActivity)getActivity()).lsRequestedSong));
                break;
            case 2:
                lv.setAdapter(new AdapterListSong(getActivity(), R.layout.a_sharesong2,((RequestSongActivity)getActivity()).lsShareSongs));
                break;
            case 3:
                // If the singleton or its shared-song list is missing, tab 3 shows an empty list
                // with no adapter; tablets get a different row layout.
                if(SetViewARequestSongLayout.getInstance() != null && SetViewARequestSongLayout.getInstance().lsShareSongs != null) {
                    if (!isTablet()) {
                        lv.setAdapter(new AdapterListSong(getActivity(), R.layout.a_sharesong2, SetViewARequestSongLayout.getInstance().lsShareSongs));
                    } else {
                        lv.setAdapter(new AdapterListSong(getActivity(), R.layout.a_sharesong3, SetViewARequestSongLayout.getInstance().lsShareSongs));
                    }
                }
                break;
            case 4:
                // Tab 4 replaces the view inflated above with the comment layout, so the lv found
                // earlier is discarded and reassigned in getViewTabCommentRequestSong.
                rootView = inflater.inflate(R.layout.comment_layout, container, false);
                getViewTabCommentRequestSong(rootView);
                break;
            default:
                break;
        }
        return rootView;
    }

    public void getViewTabCommentRequestSong(View rootView)
    {
        if (SetViewARequestSongLayout.getInstance() != null && SetViewARequestSongLayout.getInstance().aRequestedSong != null)
        {
            requestSongId = SetViewARequestSongLayout.getInstance().aRequestedSong.getObjectId();
        }
        txtBeTheFirstCm = (TextView)rootView.findViewById(R.id.txtBeTheFirstCm);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
        layoutInput = (RelativeLayout)rootView.findViewById(R.id.relativeLayout2);
        // A fresh list each time the view is built keeps comments from an earlier view out of the
        // new adapter.
        lsComment = new ArrayList<Comment>();
        adapterComment = new AdapterComment(getActivity(), R.layout.a_comment, lsComment);
        lv = (ListView) rootView.findViewById(R.id.listView3);
        // Order matters: setupListView needs lv and adapterComment, and getComment's callback uses
        // txtBeTheFirstCm and progressBar, so all of them are assigned first.
        setupListView();
        getComment();
        setSendClick(rootView);
        loadImvComment(rootView);

        edtComment = (EditText)rootView.findViewById(R.id.editText);
        // Only the key-down of Enter sends and consumes the event; key-up and other keys return
        // false so the EditText handles them normally.
        edtComment.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    addAComment();
                    return true;
                }
                return false;
            }
        });
    }

    public void setupListView()
    {
        lv.setAdapter(adapterComment);
        // Phones only; tablets keep the input bar visible at all times.
        if(!isTablet()) {
            lv.setOnScrollListener(new AbsListView.OnScrollListener() {
                int preFirstVisibleItem = 0;

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                    // Compares with the previous first visible row: moving from 3 to 5 hides the
                    // bar, 5 to 4 shows it, and an unchanged index leaves it as is. Index 0 never
                    // hides it, so the bar is visible at the top.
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

    public void setSendClick(View rootView)
    {
        iBtnSend = (ImageButton)rootView.findViewById(R.id.iBtnSend);
        iBtnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAComment();
            }
        });
    }

    public void getComment()
    {
        // The placeholder shows while the query runs; the callback sets its final state.
        txtBeTheFirstCm.setVisibility(View.VISIBLE);
        DatabaseUtils.getInstance(getActivity().getApplicationContext()).getCommentRequestedSong(requestSongId, new FindCallback<RequestedSongComment>() {
            public void done(List<RequestedSongComment> requestedSongComments, ParseException e) {
                if(e == null)
                {
                    if(requestedSongComments.size() > 0) {
                        // Only the first result's requestId is checked; if it matches, every
                        // result is added, otherwise none are.
                        if (requestedSongComments.get(0).getRequestId().equals(requestSongId)) {
                            lsComment.addAll(requestedSongComments);
                        }
                    }
                    // Sorts oldest first by creation time, covering both fetched comments and any
                    // added locally before the fetch returned.
                    Collections.sort(lsComment, new Comparator<Comment>() {
                        @Override
                        public int compare(Comment lhs, Comment rhs) {
                            return lhs.getTimeCreate().compareTo(rhs.getTimeCreate());
                        }
                    });
                    if(adapterComment != null)
                        adapterComment.notifyDataSetChanged();
                }

                // Runs on success and failure alike, so the spinner is hidden and the placeholder
                // reflects whatever lsComment holds.
                if(lsComment.size() > 0)
                    txtBeTheFirstCm.setVisibility(View.GONE);
                else
                    txtBeTheFirstCm.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    public void addAComment()
    {
        try {
            // Hiding the keyboard sits in a try because getCurrentFocus can return null; any
            // exception is swallowed and sending continues.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
        catch(Exception e){}
        // Without a logged-in uid, the current requested song is stored in SharePortalData and the
        // login dialog opens; the typed text is kept.
        if(SharePortalData.uid != null) {
            String comment = edtComment.getText().toString();
            if(comment.length() > 0) {
                RequestedSongComment aComment = new RequestedSongComment();
                // The comment is added to the list before the background save completes so it
                // appears at once; the save result is not checked.
                lsComment.add(aComment);

                aComment.put("requestId", requestSongId);
                aComment.put("comment", comment);
                // Builds a pointer to the user by uid without fetching the user row.
                aComment.put("user", User.createWithoutData("_User", SharePortalData.uid));
                aComment.saveInBackground();
                if(adapterComment != null)
                adapterComment.notifyDataSetChanged();
                edtComment.setText("");
                txtBeTheFirstCm.setVisibility(View.GONE);
            }
        }
        else
        {
            if(SetViewARequestSongLayout.getInstance() != null && SetViewARequestSongLayout.getInstance().aRequestedSong != null)
            {
                SharePortalData.aRequestedSong = SetViewARequestSongLayout.getInstance().aRequestedSong;
            }
            PerformLogin.showDialog(getActivity());
        }
    }

    public void loadImvComment(View rootView) {
        imvComment = (ImageView) rootView.findViewById(R.id.imageView3);
        // Avatar path is SharePortalData.rootUrl + "avatars" joined with "<uid>.jpg"; if the file
        // is absent, the image view keeps its layout default.
        String filename = SharePortalData.uid + ".jpg";

        String forder = SharePortalData.rootUrl
                + "avatars";
        File f = new File(forder, filename);

        if (f.getAbsoluteFile().exists()) {
            Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
            RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(getActivity().getResources(), bmp);
            roundDrawable.setCircular(true);
            imvComment.setImageDrawable(roundDrawable);
        }
    }

    public ImageView imvComment;

    public boolean isTablet()
    {
        // Reads a boolean resource, so the phone or tablet choice follows the device's resource
        // qualifiers.
        return getResources().getBoolean(R.bool.isTab);
    }
}
