/*
 * Lists the user's favourite places and lets two header buttons switch between three modes:
 * normal, where a tap asks the host to slide the map to the place; edit, where a tap makes it
 * home; and delete, where a tap removes it. Mode changes all go through setModes, which tints the
 * buttons, passes the flags to the adapter and reloads the list; the flags survive recreation
 * through the saved state. updateData rebuilds the list from the Model singleton and shows nothing
 * until the model is ready. The host activity, if it implements OnFragmentFavouriteListener, is
 * told about changes so it can redraw places on the map.
 */
package com.welderel.app.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.welderel.app.MainApplication;
import com.welderel.app.R;
import com.welderel.app.adapters.PlaceAdapter;
import com.welderel.app.extensions.RecyclerViewItemClickListener;
import com.welderel.app.interfaces.OnFragmentFavouriteListener;
import com.welderel.app.interfaces.OnRecyclerViewItemClickListener;
import com.welderel.app.models.Model;
import com.welderel.app.models.Place;

import java.util.ArrayList;

// Fragment used to display the favourite places of the user
public class FavouriteFragment extends BaseFragment implements OnRecyclerViewItemClickListener {
    public static final String TAG = "TAG_FAVOURITE";

    /**
     * Set only when the host implements the interface and cleared on detach, so every use checks
     * it for null.
     */
    private OnFragmentFavouriteListener mListener;

    private ImageButton mImageButtonEdit;
    private ImageButton mImageButtonDelete;
    private RecyclerView mRecyclerView;
    private PlaceAdapter mAdapter;

    /**
     * The buttons never turn both modes on: each click passes false for the other mode.
     */
    private boolean mEditMode = false;
    private boolean mDeleteMode = false;

    public FavouriteFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentFavouriteListener) {
            mListener = (OnFragmentFavouriteListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored before any view exists; onViewCreated applies them to the buttons and
            // adapter through setModes.
            mEditMode = savedInstanceState.getBoolean("mEditMode", false);
            mDeleteMode = savedInstanceState.getBoolean("mDeleteMode", false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mEditMode", mEditMode);
        outState.putBoolean("mDeleteMode", mDeleteMode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favourite, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // ------------------
        // Header buttons
        // ------------------
        mImageButtonDelete = (ImageButton) view.findViewById(R.id.imageButton_delete);
        mImageButtonDelete.setImageResource(R.drawable.minus_icon);
        mImageButtonDelete.setBackgroundColor(Color.TRANSPARENT);
        mImageButtonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles delete mode and always leaves edit mode; e.g. a tap here while in edit
                // mode gives (false, true).
                setModes(false, !mDeleteMode);
            }
        });

        mImageButtonEdit = (ImageButton) view.findViewById(R.id.imageButton_edit);
        mImageButtonEdit.setImageResource(R.drawable.plus_circle_selected_icon);
        mImageButtonEdit.setBackgroundColor(Color.TRANSPARENT);
        mImageButtonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setModes(!mEditMode, false);
            }
        });

        // ------------------
        // RecyclerView
        // ------------------
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // This fragment receives the taps, and it reads the place from the tapped row's tag rather
        // than from the position.
        mRecyclerView.addOnItemTouchListener(new RecyclerViewItemClickListener(getContext(), this));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Animation
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mAdapter = new PlaceAdapter();
        mRecyclerView.setAdapter(mAdapter);

        // Applies the restored or default modes and loads the first data; while the model is not
        // ready the list stays empty.
        setModes(mEditMode, mDeleteMode);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // updateData and the view updates in setModes check these for null, so calls made while no
        // view exists change only the flags.
        mRecyclerView = null;
        mAdapter = null;
        mImageButtonEdit = null;
        mImageButtonDelete = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Assumes the application object is a MainApplication; any other class makes this cast
        // throw.
        MainApplication app = (MainApplication) getActivity().getApplication();
        app.trackScreen("Favourite");
    }

    /**
     * Called when a fragment will be displayed and will not be, respectively, displayed.
     *
     * @param isVisibleToUser True if this fragment's UI is currently visible to the user (default),
     * false if it is not.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The hint can arrive before the view is created, in which case the host receives a null
        // mRecyclerView.
        if (isVisibleToUser) {
            // The fragment became visible
            if (mListener != null) {
                mListener.onFragmentCommonBecameVisible(mRecyclerView);
            }
        }
    }

    // ------------------------------------
    // OnRecyclerViewItemClickListener
    // ------------------------------------

    /**
     * RecyclerViewItemClickListener callback method.
     */
    @Override
    public void onRecyclerViewItemClicked(View view, int position) {
        // A row without a place tag is ignored.
        Place place = (Place) view.getTag();
        if (place == null) {
            return;
        }

        Model model = Model.getInstance();

        // Delete is checked before edit, so it wins if both flags were ever set.
        if (mDeleteMode) {
            // delete mode: remove the place
            model.removePlace(place);
            // When the last favourite is gone both modes are switched off; setModes reloads the
            // list itself, so updateData is needed only in the other branch.
            if (model.getAllFavourites().isEmpty()) {
                setModes(false, false);
            }
            else {
                updateData();
            }
            if (mListener != null) {
                mListener.onFragmentFavouriteUpdatePlacesOnMap();
            }
        }
        else if (mEditMode) {
            // edit mode: the place becomes home
            model.setHome(place);
            // The new home is saved right away, then the list and the map are refreshed to show
            // it.
            model.saveData();
            updateData();
            if (mListener != null) {
                mListener.onFragmentFavouriteUpdatePlacesOnMap();
            }
        }
        else {
            // notify the activity about the clicks
            if (mListener != null) {
                mListener.onFragmentFavouriteSlideToPlace(place);
            }
        }
    }

    /**
     * RecyclerViewItemClickListener callback method.
     */
    @Override
    public void onRecyclerViewItemLongClicked(View view, int position) {
    }

    /**
     * From BaseFragment
     */
    @Override
    public void onLoadContent() {
        super.onLoadContent();
        // Forcing the hint to true also passes the list to the host again, now that there is
        // content, before the list is filled from the ready model.
        setUserVisibleHint(true);
        updateData();
    }

    /**
     * Utilities
     */
    private void setModes(boolean editMode, boolean deleteMode) {
        mEditMode = editMode;
        mDeleteMode = deleteMode;

        // header buttons show the active mode
        int colorActive = ContextCompat.getColor(getContext(), R.color.colorAccent);
        int colorInactive = ContextCompat.getColor(getContext(), R.color.colorGreyMiddle);
        if (mImageButtonEdit != null) {
            mImageButtonEdit.setColorFilter(mEditMode ? colorActive : colorInactive);
        }
        if (mImageButtonDelete != null) {
            mImageButtonDelete.setColorFilter(mDeleteMode ? colorActive : colorInactive);
        }

        // list shows the buttons of the active mode
        if (mAdapter != null) {
            mAdapter.setEditMode(mEditMode);
            mAdapter.setDeleteMode(mDeleteMode);
        }
        // The list is reloaded after each mode change so the rows redraw in the new mode.
        updateData();
    }

    private void updateData() {
        if (mAdapter == null) {
            return;
        }

        Model model = Model.getInstance();
        // The adapter gets a new list rather than the model's own collection; when the model is
        // not ready that list stays empty.
        ArrayList<Place> places = new ArrayList<>();
        if (model.isReady()) {
            places.addAll(model.getAllFavourites());
        }
        mAdapter.updateDataSet(places);
    }

}
