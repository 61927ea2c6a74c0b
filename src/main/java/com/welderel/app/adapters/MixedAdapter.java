/*
 * Shows one list mixing Place, Station and LineStation items, reusing the holders and row layouts
 * of PlaceAdapter, StationsAdapter and LineStationsAdapter. getConcreteItemViewType maps each
 * item's exact class to a code of 1, 2 or 3. RecyclerView passes that code to onCreateViewHolder
 * to choose the layout and holder. onBindViewHolder recomputes the code to cast the item and the
 * holder to matching types. The codes in these three methods must stay in step, or the casts will
 * not match.
 */
package com.welderel.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welderel.app.R;
import com.welderel.app.models.Base;
import com.welderel.app.models.LineStation;
import com.welderel.app.models.Place;
import com.welderel.app.models.Station;

import java.util.ArrayList;

public class MixedAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * May be null; getItemCount treats a null list as empty.
     */
    private ArrayList<Base> mDataset;
    private Context mContext;


    //Constructor
    public MixedAdapter(Context mContext, ArrayList<Base> mDataset) {
        this.mContext = mContext;
        this.mDataset = mDataset;
    }

    @Override
    public int getItemViewType(int position) {
       // The same code drives both holder creation and binding, so a holder is only ever bound to
       // the kind of item it was built for.
       return getConcreteItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // For example, a Station at position 4 yields type 2, so this builds a StationsAdapter
        // holder around recycler_row_station.
        if (viewType == 1) {
            viewHolder = new PlaceAdapter.ViewHolder(inflater.inflate(R.layout.recycler_row_place, parent, false));
        } else if (viewType == 2) {
            viewHolder = new StationsAdapter.ViewHolder(inflater.inflate(R.layout.recycler_row_station, parent, false));
        } else if (viewType == 3) {
            viewHolder = new LineStationsAdapter.ViewHolder(inflater.inflate(R.layout.recycler_row_linestations, parent, false));
        }

        return  viewHolder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Base                  currentBase = mDataset.get(position);
        // The type is recomputed from the item at this position rather than read from the holder.
        // RecyclerView hands over a holder created for this position's view type, so the casts
        // below line up.
        final int                   dataType    = getConcreteItemViewType(position);

        //PlaceAdapter.ViewHolder
        if (dataType == 1) {
            final Place currentItem = (Place) currentBase;
            PlaceAdapter.ViewHolder currentHolder = (PlaceAdapter.ViewHolder) holder;
            currentHolder.bind(currentItem);
            // The row is tagged with its concrete item so that code holding the view can recover
            // it.
            currentHolder.itemView.setTag(currentItem);
        }

        //StationsAdapter.ViewHolder
        if (dataType == 2) {
            final Station currentItem = (Station) currentBase;
            StationsAdapter.ViewHolder currentHolder = (StationsAdapter.ViewHolder) holder;
            currentHolder.bind(currentItem);
            currentHolder.itemView.setTag(currentItem);
        }

        //LineStationsAdapter
        if (dataType == 3) {
            final LineStation currentItem = (LineStation) currentBase;
            LineStationsAdapter.ViewHolder currentHolder = (LineStationsAdapter.ViewHolder) holder;
            currentHolder.bind(currentItem);
            currentHolder.itemView.setTag(currentItem);
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of a NullPointerException.
        return (mDataset != null) ? mDataset.size() : 0;
    }

    /**
     * getClass() == compares exact classes, so an instance of a subclass of Place does not match
     * and falls through to -1. A null item also yields -1.
     */
    private int getConcreteItemViewType(int position) {
        if (mDataset.size() >= position) {
            final Base currentItem = mDataset.get(position);

            //Place = 1, Station = 2, LineStation = 3
            if (currentItem != null) {
                if (currentItem.getClass() == Place.class) return 1;
                if (currentItem.getClass() == Station.class) return 2;
                if (currentItem.getClass() == LineStation.class) return 3;
            }
        }
        return -1;
    }

}
