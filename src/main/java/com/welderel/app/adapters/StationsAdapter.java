/*
 * Shows stations in a RecyclerView, one row per station with its name and a strip of small
 * coloured icons. The adapter reads rows straight from the list given to its constructor, so the
 * caller owns that list and must notify the adapter after changing it. Each bound row view carries
 * its station as its tag.
 */
package com.welderel.app.adapters;

import android.content.Context;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welderel.app.R;
import com.welderel.app.helpers.Utils;
import com.welderel.app.models.Station;

import java.util.ArrayList;

public class StationsAdapter extends RecyclerView.Adapter<StationsAdapter.ViewHolder> {
    /**
     * Kept by reference, not copied; a null list shows as an empty list (see getItemCount).
     */
    private ArrayList<Station> mDataset;
    private Context mContext;

    public StationsAdapter(Context mContext, ArrayList<Station> mDataset) {
        this.mContext = mContext;
        this.mDataset = mDataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public StationsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_row_station, parent, false);
        StationsAdapter.ViewHolder vh = new StationsAdapter.ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(StationsAdapter.ViewHolder holder, int position) {
        final Station currentItem = mDataset.get(position);
        holder.bind(currentItem);
        // With the station as the tag, a click handler can get the station from the row view
        // through getTag without going back to the position.
        holder.itemView.setTag(currentItem);
    }

    @Override
    public int getItemCount() {
        return (mDataset != null) ? mDataset.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        public TextView mName;
        public LinearLayout mIcons;

        public ViewHolder(View v) {
            super(v);
            mView = v;
            mName = (TextView) mView.findViewById(R.id.textView_name);
            mIcons = (LinearLayout) mView.findViewById(R.id.linearLayout_icons);
        }

        /**
         * Runs for new and recycled rows alike, so the icon strip is emptied before this station's
         * icons go in; without that, icons from the station the row showed before would stay.
         */
        public void bind(final Station data) {

            // Station Name
            mName.setText(data.name);

            //Resources
            //Clean all
            mIcons.removeAllViews();

            //Set new: one icon per line of the station
            int iconSize = Utils.dpToPx(20);
            int iconMargin = Utils.dpToPx(2);
            if (data.resLineIds != null) {
                // Each icon is 20 dp square with 2 dp on each side; e.g. on a density-2 screen
                // that is 40 px plus 4 + 4 px of margin, so three icons take 144 px.
                for (Pair<Integer, Integer> pair : data.resLineIds) {
                    ImageView myImage = new ImageView(mView.getContext());
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconSize, iconSize);
                    layoutParams.setMargins(iconMargin, 0, iconMargin, 0);
                    myImage.setLayoutParams(layoutParams);
                    myImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    myImage.setImageResource(pair.first);
                    // pair.second is used directly as an ARGB colour value, not a colour resource
                    // id, while pair.first is a drawable resource id.
                    myImage.setBackgroundColor(pair.second);
                    mIcons.addView(myImage);
                }
            }
        }
    }
}
