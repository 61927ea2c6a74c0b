/*
 * Shows Place items as RecyclerView rows, each with an add and a delete button that fade in or out
 * according to two modes set by the owner. Each mode setter keeps the previous value alongside the
 * new one. onBindViewHolder copies both values into the holder, and bind applies the previous mode
 * as a hide and the current mode as a show, in that order. The setters refresh nothing, so rows
 * reflect a mode change only after the caller triggers a rebind, for example through updateDataSet
 * or a notify call.
 */
package com.welderel.app.adapters;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welderel.app.R;
import com.welderel.app.models.Constants;
import com.welderel.app.models.Place;

import java.util.ArrayList;

public class PlaceAdapter extends RecyclerView.Adapter<PlaceAdapter.ViewHolder> {

    /**
     * Starts empty so that getItemCount returns 0 before updateDataSet is first called.
     */
    private ArrayList<Place> mDataset = new ArrayList<>();

    private boolean inEditMode = false;
    private boolean inDeleteMode = false;
    private boolean wasInEditMode = false;
    private boolean wasInDeleteMode = false;

    /**
     * Swaps in the caller's list by reference and redraws every row; later changes to that list
     * need another notify.
     */
    public void updateDataSet(ArrayList<Place> dataset) {
        this.mDataset = dataset;
        this.notifyDataSetChanged();
    }

    /**
     * Records the old value first, so turning edit mode off after it was on leaves wasInEditMode
     * true and inEditMode false, which hides the add button on the next bind. The previous value
     * persists across any number of binds until the next call.
     */
    public void setEditMode(boolean isEnable) {
        wasInEditMode = inEditMode;
        inEditMode = isEnable;
    }

    public void setDeleteMode(boolean isEnable) {
        wasInDeleteMode = inDeleteMode;
        inDeleteMode = isEnable;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public PlaceAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_row_place, parent, false);
        PlaceAdapter.ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(PlaceAdapter.ViewHolder holder, int position) {
        final Place currentItem = mDataset.get(position);
        holder.itemView.setTag(currentItem);

        // The flags are copied on each bind because the static holder cannot read the adapter's
        // fields.
        holder.hideAddIcon = this.wasInEditMode;
        holder.hideDelIcon = this.wasInDeleteMode;

        holder.showAddIcon = inEditMode;
        holder.showDelIcon = inDeleteMode;

        holder.bind(currentItem);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View         mView;
        public ImageView    mImageView;
        public TextView     mSimple;
        public TextView     mTitle;
        public TextView     mCaption;
        public ImageButton  mImageButtonAdd;
        public ImageButton  mImageButtonDel;

        public boolean      hideAddIcon;
        public boolean      hideDelIcon;
        public boolean      showAddIcon;
        public boolean      showDelIcon;

        public ViewHolder(View v) {
            super(v);
            mView = v;
            mImageView = (ImageView) mView.findViewById(R.id.imageView);
            mSimple = (TextView) mView.findViewById(R.id.simple);
            mTitle = (TextView) mView.findViewById(R.id.title);
            mCaption  = (TextView) mView.findViewById(R.id.caption);
            mImageButtonAdd  = (ImageButton) mView.findViewById(R.id.imageButton_add);
            mImageButtonDel  = (ImageButton) mView.findViewById(R.id.imageButton_del);

            //Buttons start hidden
            mImageButtonAdd.setAlpha(0.0f);
            mImageButtonDel.setAlpha(0.0f);
        }

        public void bind(final Place data) {

            //Place
            mSimple.setText(data.name);
            mTitle.setText(data.name);
            mCaption.setText(data.address);

            // For simple mode:
            //      1) Simple visible
            //      2) Title invisible
            //      3) Caption invisible
            if (data.address.equals(data.name)) {
                mSimple.setVisibility(View.VISIBLE);
                mTitle.setVisibility(View.INVISIBLE);
                mCaption.setVisibility(View.INVISIBLE);
            }

            // For title mode:
            //      1) Simple invisible
            //      2) Title visible
            //      3) Caption visible
            else {
                mSimple.setVisibility(View.INVISIBLE);
                mTitle.setVisibility(View.VISIBLE);
                mCaption.setVisibility(View.VISIBLE);
            }

            //Setup Add Button
            mImageButtonAdd.setImageResource(R.drawable.plus_circle_selected_icon);
            mImageButtonAdd.setColorFilter(ContextCompat.getColor(mView.getContext(), R.color.colorGreyMiddle));
            mImageButtonAdd.setBackgroundColor(Color.TRANSPARENT);

            //Setup Del Button
            mImageButtonDel.setImageResource(R.drawable.minus_icon);
            mImageButtonDel.setColorFilter(ContextCompat.getColor(mView.getContext(), R.color.colorGreyMiddle));
            mImageButtonDel.setBackgroundColor(Color.TRANSPARENT);


            //Place Icon
            if (data.tag != null) {
                if (data.tag.equalsIgnoreCase(Constants.TAG_HOME)) {
                    mImageView.setImageResource(R.drawable.marker_icon_favourite_green);
                } else {
                    mImageView.setImageResource(R.drawable.marker_icon_favourite_orange);
                }
            }
            else {
                mImageView.setImageResource(R.drawable.marker_icon_favourite_orange);
            }


            //Button alpha (first hide, after display)
            if (hideAddIcon)  { mImageButtonAdd.setAlpha(0.0f);  }
            if (hideDelIcon)  { mImageButtonDel.setAlpha(0.0f); }

            if (showAddIcon)  { mImageButtonAdd.setAlpha(1.0f); }
            if (showDelIcon)  { mImageButtonDel.setAlpha(1.0f); }
        }
    }
}
