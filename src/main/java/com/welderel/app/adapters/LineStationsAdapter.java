/*
 * Shows a list of LineStation items as RecyclerView rows, each row holding the station name, an
 * icon chosen from the item's mark, the line colour and small icons for the other entries in the
 * station's resLineIds. The adapter only passes each item from its list to a recycled ViewHolder
 * by position. The holder caches its views once in its constructor, and the order in which it
 * collects the slot images is the order bind fills them. bind resets every view it touches before
 * filling it, so a reused row does not keep the previous item's icons.
 */
package com.welderel.app.adapters;

import android.content.Context;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.welderel.app.R;
import com.welderel.app.models.LineStation;

import java.util.ArrayList;

public class LineStationsAdapter extends RecyclerView.Adapter<LineStationsAdapter.ViewHolder> {
    /**
     * Held by reference, not copied, so getItemCount and binding read the caller's list as it is
     * now; after changing that list the caller must notify the adapter itself.
     */
    private ArrayList<LineStation> mDataset;
    private Context mContext;

    public LineStationsAdapter(Context mContext, ArrayList<LineStation> mDataset) {
        this.mContext = mContext;
        this.mDataset = mDataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_row_linestations, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final LineStation currentItem = mDataset.get(position);
        holder.bind(currentItem);
        // Tags the row view with its item so that code holding only the view can read the item
        // back with getTag.
        holder.itemView.setTag(currentItem);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;

        public ImageView mImageViewIcon;
        public TextView mTitle;
        public TextView mTitleWithSub;
        public TextView mSubTitle;
        public TableLayout mTable_12;
        public TableLayout mTable_6;

        public ArrayList<ImageView> imageViews_12;
        public ArrayList<ImageView> imageViews_6;

        public ViewHolder(View v) {
            super(v);
            mView = v;
            mImageViewIcon = (ImageView) mView.findViewById(R.id.imageView_icon);
            mTitle = (TextView) mView.findViewById(R.id.title);
            mTitleWithSub = (TextView) mView.findViewById(R.id.title_with_sub);
            mSubTitle = (TextView) mView.findViewById(R.id.subTitle);

            mTable_12 = (TableLayout) mView.findViewById(R.id.table_12);
            mTable_6 = (TableLayout) mView.findViewById(R.id.table_6);

            imageViews_12 = new ArrayList<>();
            imageViews_6 = new ArrayList<>();

            // List order fixes fill order: index 0 is imageView_00 and index 11 is imageView_11,
            // and the six-slot list below follows the same pattern.
            imageViews_12.add((ImageView) mTable_12.findViewById(R.id.imageView_00));
            imageViews_12.add((ImageView) mTable_12.findViewById(R.id.imageView_01));
            imageViews_12.add((ImageView) mTable_12.findViewById(R.id.imageView_02));
            imageViews_12.add((ImageView) mTable_12.findViewById(R.id.imageView_03));
            imageViews_12.add((ImageView) mTable_12.findViewById(R.id.imageView_04));
            imageViews_12.add((ImageView) mTable_12.findViewById(R.id.imageView_05));
            imageViews_12.add((ImageView) mTable_12.findViewById(R.id.imageView_06));
            imageViews_12.add((ImageView) mTable_12.findViewById(R.id.imageView_07));
            imageViews_12.add((ImageView) mTable_12.findViewById(R.id.imageView_08));
            imageViews_12.add((ImageView) mTable_12.findViewById(R.id.imageView_09));
            imageViews_12.add((ImageView) mTable_12.findViewById(R.id.imageView_10));
            imageViews_12.add((ImageView) mTable_12.findViewById(R.id.imageView_11));

            imageViews_6.add((ImageView) mTable_6.findViewById(R.id.imageView_60));
            imageViews_6.add((ImageView) mTable_6.findViewById(R.id.imageView_61));
            imageViews_6.add((ImageView) mTable_6.findViewById(R.id.imageView_62));
            imageViews_6.add((ImageView) mTable_6.findViewById(R.id.imageView_63));
            imageViews_6.add((ImageView) mTable_6.findViewById(R.id.imageView_64));
            imageViews_6.add((ImageView) mTable_6.findViewById(R.id.imageView_65));
        }

        /**
         * data.mark, data.station and data.line are dereferenced without checks, so each must be
         * non-null.
         */
        public void bind(final LineStation data) {

            // Station Name and Resources Name
            mTitle.setText(data.station.name);
            mTitleWithSub.setText(data.station.name);
            mSubTitle.setText(data.station.name);

            // Only mTitle is left to show the name; the title-with-subtitle pair is hidden on
            // every bind, and mTitle's visibility is never changed here, so it stays as the layout
            // declares it.
            mTitleWithSub.setVisibility(View.GONE);
            mSubTitle.setVisibility(View.GONE);

            // Both grids are hidden first so that exactly one is shown again below, whatever a
            // previous bind left visible.
            mTable_12.setVisibility(View.GONE);
            mTable_6.setVisibility(View.GONE);

            //Start & Stop
            Boolean isStartStop = data.mark.equalsIgnoreCase("start") || data.mark.equalsIgnoreCase("end");
            // mark is compared ignoring case, so "START" or "End" gives the start or end icon and
            // any other value gives the regular station icon; a null mark throws here.
            if (isStartStop) {
                if (data.mark.equalsIgnoreCase("start")) mImageViewIcon.setImageResource(R.drawable.station_start);
                if (data.mark.equalsIgnoreCase("end"))   mImageViewIcon.setImageResource(R.drawable.station_end);

            }
            else {
                mImageViewIcon.setImageResource(R.drawable.station_take);
            }

            // lineColorId goes straight to setBackgroundColor, so it must hold a colour value, not
            // a colour resource id.
            mImageViewIcon.setBackgroundColor(data.line.lineColorId);

            //Resources
            //Clean all
            for (ImageView i : imageViews_12) { i.setVisibility(View.INVISIBLE); i.setImageResource(R.drawable.pixel_transparent); }
            for (ImageView i : imageViews_6) { i.setVisibility(View.INVISIBLE);  i.setImageResource(R.drawable.pixel_transparent); }

            //Set new
            ArrayList<ImageView> myArray = null;
            // The minus one counts the single entry the loop may skip as the line's own icon: 8
            // entries give 7 > 6 and use the 12-slot grid, while 7 entries give 6 and use the
            // 6-slot grid.
            if ((data.station.resLineIds.size()-1) > 6) {
                mTable_12.setVisibility(View.VISIBLE);
                myArray = imageViews_12;
            }
            else {
                mTable_6.setVisibility(View.VISIBLE);
                myArray = imageViews_6;
            }

            int lineIconResId = data.line.iconResId;
            Boolean isSkippedCurrentLine = true;
            int iterator = 0;
            // Walks the pairs in order and skips only the first one whose icon id equals the
            // line's own icon; later matches are still shown. Each remaining pair fills the next
            // slot, with the icon taken from first and the background colour from second. iterator
            // counts placed icons rather than pairs, so a skipped entry leaves no gap.
            for(Pair<Integer, Integer> pair : data.station.resLineIds) {
                if(pair.first == lineIconResId && isSkippedCurrentLine) {
                  isSkippedCurrentLine = false;
                }
                else {
                    // Placement stops after 12 icons, the size of the larger grid.
                    if (iterator < 12) {
                        ImageView myImage = myArray.get(iterator);
                        myImage.setImageResource(pair.first);
                        myImage.setBackgroundColor(pair.second);
                        myImage.setVisibility(View.VISIBLE);
                        iterator++;
                    }
                    else {
                        break;
                    }
                }
            }
        }
    }
}
