/*
 * Binds the posts of one FBPage into card rows for a RecyclerView, and grows that same post list
 * when addPosts appends a later page of posts. onCreateViewHolder inflates the row layout given to
 * the constructor and registers the adapter itself as both click and long-click listener on each
 * row. onBindViewHolder styles each card either as a broadcast message or as a normal post. Clicks
 * are passed to the OnItemClickListener with the tapped row view, and a long click also stores
 * that view so getCurrSelectedView can return it later. Binding, counting and appending all work
 * on the post list of the constructor's page.
 */
package com.torrora.android.apps.fb.btp.adapters;

import android.animation.Animator;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrora.android.apps.fb.btp.MainActivityV2;
import com.torrora.android.apps.fb.btp.R;
import com.torrora.android.apps.fb.btp.pojos.FBPage;
import com.torrora.android.apps.fb.btp.pojos.FBPagePost;
import com.squareup.picasso.Picasso;

/**
 * RecyclerView adapter for viewing Facebook Page Posts
 */
public class FBPageArrayAdapterV2
        extends RecyclerView.Adapter<FBPageArrayAdapterV2.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {

    // -- logging parameters
    private static String TAG = FBPageArrayAdapterV2.class.getSimpleName();

    // -- private attributes
    private final FBPage page;
    private Context mContext;
    private OnItemClickListener mCallback;
    private SparseBooleanArray mSelectedItemsIds;
    private View currSelectedView;
    private MainActivityV2 mainActivity;
    private int rowLayout;
    private Animator mCurrentAnimator;
    private int mShortAnimationDuration;

    /**
     * Resources are always read through the activity's application context, while the activity
     * itself is kept as well. The selection array starts empty.
     */
    public FBPageArrayAdapterV2(FBPage page, int rowlayout, MainActivityV2 mainActivity, OnItemClickListener callback) {
        this.page = page;
        this.rowLayout = rowlayout;
        this.mContext = mainActivity.getApplicationContext();
        this.mainActivity = mainActivity;
        this.mCallback = callback;
        this.mSelectedItemsIds = new SparseBooleanArray();
    }

    /**
     * Add posts to end of the already loaded list for next pages
     */
    public void addPosts(FBPage page) {
        // The incoming posts are appended to the constructor page's list, so that list must
        // already exist. Nothing here notifies the RecyclerView, so the caller has to do that
        // after appending.
        if ((page != null) && (page.getFBPagePosts() != null)) {
            this.page.getFBPagePosts().addAll(page.getFBPagePosts());
        }
    }

    /**
     * RecyclerView holder object creation
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View v = LayoutInflater.from(viewGroup.getContext()).inflate(rowLayout, viewGroup, false);

        // -- Retrieve and cache the system's default "short" animation time.
        mShortAnimationDuration = mContext.getResources().getInteger(android.R.integer.config_shortAnimTime);

        final ViewHolder holder = new ViewHolder(v);

        // -- on long item click when adapter view
        holder.itemView.setOnLongClickListener(this);
        // Both listeners are the adapter itself, so the callback receives the row view and has to
        // work out which post it belongs to.
        holder.itemView.setOnClickListener(this);

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Each branch sets the label text, label colour, time text and card colour, so a recycled
        // card that showed a broadcast is fully reset when it shows a normal post, and the other
        // way round.
        FBPagePost post = page.getFBPagePosts().get(position);

        // -- if system messages, then ignore other details
        if (post.isSystemBroadCast()) {
            viewHolder.lblTime.setText(mContext.getResources().getString(R.string.broadcast_message));
            viewHolder.lblTime.setTextColor(mContext.getResources().getColor(android.R.color.holo_red_dark));
            viewHolder.textTime.setText("");
            ((CardView) viewHolder.itemView).setCardBackgroundColor(mContext.getResources().getColor(R.color.brodcast_msg_back_color_pale_yellow));
        }
        else {
            viewHolder.textTime.setText(post.getCreatedTime());
            viewHolder.lblTime.setText(mContext.getResources().getString(R.string.time_with_colon));
            viewHolder.lblTime.setTextColor(mContext.getResources().getColor(R.color.font_blue));
            ((CardView) viewHolder.itemView).setCardBackgroundColor(mContext.getResources().getColor(android.R.color.white));
        }
        viewHolder.textMessage.setText(post.getMessage());

        // -- show-hide image picture on post
        String imgUrl = post.getImgUrl();
        // Only a non-null, non-empty URL is loaded, and Picasso fills the view asynchronously.
        // With no URL the image is set to GONE, so the card collapses to text only.
        if (imgUrl != null && imgUrl.length() > 0) {
            Picasso.with(viewHolder.context)
                    .load(imgUrl)
                    .into(viewHolder.imgFpp);
            viewHolder.imgFpp.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.imgFpp.setVisibility(View.GONE);
        }

        // -- show-hide alert post icon
        if (post.isAlert()) {
            // The alert icon uses INVISIBLE rather than GONE, so its space stays reserved and the
            // rest of the row does not shift between alert and normal posts.
            viewHolder.imgAlert.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.imgAlert.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Get the number of posts available in Array adapter
     */
    @Override
    public int getItemCount() {
        // A page whose post list is null shows zero rows instead of failing.
        return (page.getFBPagePosts() == null) ? 0 : page.getFBPagePosts().size();
    }

    @Override
    public void onClick(View v) {
        mCallback.onItemClick(v);
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press, so onClick does not also fire for the same
        // gesture.
        currSelectedView = v;
        mCallback.onItemLongClick(v);
        return true;
    }

    /**
     * Returns null until the first long click. After that it returns the last long-pressed row
     * view, which RecyclerView may since have reused for another post.
     */
    public View getCurrSelectedView() {
        return currSelectedView;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public Context context;
        public TextView lblTime;
        public TextView textTime;
        public TextView textMessage;
        public ImageView imgAlert;
        public ImageView imgFpp;

        /**
         * The child views are looked up once per holder, so binding never searches the tree again.
         * The context is taken from the inflated view, and Picasso loads with it.
         */
        public ViewHolder(View v) {
            super(v);
            context = v.getContext();
            lblTime = (TextView)v.findViewById(R.id.lbl_fpp_time);
            textTime = (TextView)v.findViewById(R.id.txt_fpp_time);
            textMessage = (TextView)v.findViewById(R.id.txt_fpp_message);
            imgAlert = (ImageView)v.findViewById(R.id.img_fpp_alert);
            imgFpp = (ImageView)v.findViewById(R.id.img_fpp);
        }
    }

    public interface OnItemClickListener {
        public void onItemClick(View view);
        public void onItemLongClick(View view);
    }
}
