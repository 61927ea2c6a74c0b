/*
 * Feeds a RecyclerView with rows built from a list of Line objects. The layout manager asks for
 * the count, inflates recycler_row_line once per holder, and binds each visible position through
 * the holder's bind method. The holder looks up its child views once when created, so later binds
 * only set text, visibility and the icon. Each bound row is tagged with its Line, so code holding
 * the row view can read the item back.
 */
package com.welderel.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welderel.app.R;
import com.welderel.app.models.Line;

import java.util.ArrayList;

public class LinesAdapter extends RecyclerView.Adapter<LinesAdapter.ViewHolder> {
    /**
     * Held by reference, not copied, so changes made to this list elsewhere reach the screen only
     * once the adapter is notified.
     */
    private ArrayList<Line> mDataset;
    private Context mContext;

    public LinesAdapter(Context mContext, ArrayList<Line> mDataset) {
        this.mContext = mContext;
        this.mDataset = mDataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public LinesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_row_line, parent, false);
        LinesAdapter.ViewHolder vh = new LinesAdapter.ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(LinesAdapter.ViewHolder holder, int position) {
        // The position indexes mDataset directly, so it must lie between 0 and getItemCount() - 1.
        final Line currentItem = mDataset.get(position);
        holder.bind(currentItem);
        holder.itemView.setTag(currentItem);
    }

    @Override
    public int getItemCount() {
        // An empty list shows no rows.
        return mDataset.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        public ImageView mImageView;
        public TextView mTitle;
        public TextView mTitleWithSub;
        public TextView mSubTitle;

        public ViewHolder(View v) {
            super(v);
            mView = v;
            // The views are found once per holder so that rebinding a recycled row needs no
            // further lookups.
            mImageView = (ImageView) mView.findViewById(R.id.imageView);
            mTitle = (TextView) mView.findViewById(R.id.title);
            mTitleWithSub = (TextView) mView.findViewById(R.id.title_with_sub);
            mSubTitle = (TextView) mView.findViewById(R.id.subTitle);
        }

        /**
         * A non-null localeName selects the two-line form: name and locale name go into the
         * title/subtitle pair and the single title is hidden. Otherwise only the single title
         * shows. Each branch sets the visibility of all three text views because a recycled holder
         * may still carry the other mode's settings.
         */
        public void bind(final Line data) {

            if (data.localeName != null) {
                mTitleWithSub.setText(data.name);
                mSubTitle.setText(data.localeName);
                mTitle.setVisibility(View.GONE);
                mTitleWithSub.setVisibility(View.VISIBLE);
                mSubTitle.setVisibility(View.VISIBLE);
            }
            else {
                mTitle.setText(data.name);
                mTitle.setVisibility(View.VISIBLE);
                mTitleWithSub.setVisibility(View.GONE);
                mSubTitle.setVisibility(View.GONE);
            }
            // Icon and background are set on every bind so that a recycled row never keeps the
            // previous item's image.
            mImageView.setImageResource(data.iconResId);
            mImageView.setBackgroundColor(data.iconColorId);
        }
    }
}
