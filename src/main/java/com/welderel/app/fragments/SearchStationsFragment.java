/*
 * Shows a searchable list of every Station held by the Model singleton and passes the tapped one
 * to the host activity. The host is stored in onAttach only when it implements
 * OnFragmentSearchStationsListener and is set back to null in onDetach, so every callback guards
 * against null. Typed text reaches callSearch, which records it in mSearchText and installs a new
 * StationsAdapter over the ranked matches. The query is written to the saved state and replayed by
 * onLoadContent. The view tree is inflated once into mView and reused, while onViewCreated wires
 * the search field, header, scroll listener and adapter again on every return.
 */
package com.welderel.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welderel.app.MainApplication;
import com.welderel.app.R;
import com.welderel.app.adapters.StationsAdapter;
import com.welderel.app.extensions.RecyclerViewItemClickListener;
import com.welderel.app.interfaces.OnFragmentSearchStationsListener;
import com.welderel.app.interfaces.OnRecyclerViewItemClickListener;
import com.welderel.app.models.Model;
import com.welderel.app.models.Station;
import com.welderel.app.views.SearchNavigationView;

import java.util.ArrayList;

// Fragment used to display the list of stations of the whole app
public class SearchStationsFragment extends BaseFragment implements OnRecyclerViewItemClickListener {
    public static final String TAG = "TAG_SEARCH_STATIONS";

    /**
     * Host callback; null when detached or when the host does not implement the interface.
     */
    private OnFragmentSearchStationsListener mListener;
    /**
     * Cached layout returned by every later onCreateView call, so the item touch listener added
     * once stays attached.
     */
    private View mView;

    private SearchView mSearchView;
    /**
     * Most recent query; "" on a first create, or the saved "mSearchText" value after recreation.
     */
    private String mSearchText;
    private SearchNavigationView mSearchNavigationView;
    private TextView mTextViewHeader;
    private RecyclerView mRecyclerView;

    public SearchStationsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface is silently accepted; taps and visibility are then not
        // reported.
        if (context instanceof OnFragmentSearchStationsListener) {
            mListener = (OnFragmentSearchStationsListener) context;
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
        mSearchText = savedInstanceState != null ? savedInstanceState.getString("mSearchText") : "";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key as read in onCreate; the two must agree for the query to survive recreation.
        outState.putString("mSearchText", mSearchText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The touch listener is added only while inflating, so returning to a cached view does not
        // register a duplicate that would report each tap twice.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_search_stations, container, false);
            ((RecyclerView) mView.findViewById(R.id.recyclerView)).addOnItemTouchListener(new RecyclerViewItemClickListener(getContext(), this));
        }
        return mView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // ------------------
        // SearchView
        // ------------------
        mSearchView = (SearchView) view.findViewById(R.id.searchview);
        mSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the keyboard and expands the field in one tap.
                showKeyboard(mSearchView);
                mSearchView.setIconified(false);
            }
        });
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Case-insensitive comparison with the last query: "Main" after "main" does not
                // filter again.
                if (!mSearchText.equalsIgnoreCase(query)) {
                    callSearch(query);
                }
                // True tells SearchView the submit was handled, so its default action does not
                // run.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Runs the same ranking on every text change, giving live results as the user
                // types.
                if (!mSearchText.equalsIgnoreCase(query)) {
                    callSearch(query);
                }
                return true;
            }
        });

        // ------------------
        // SearchNavigationView Search View
        // ------------------
        mSearchNavigationView = (SearchNavigationView) view.findViewById(R.id.view_search_navigation);
        // Index 0 marks this screen in the navigation control; the lines screen uses 1.
        mSearchNavigationView.setActiveIndex(0);

        // ------------------
        // TextViews
        // ------------------
        mTextViewHeader = (TextView) view.findViewById(R.id.textView_header);
        mTextViewHeader.setText(getContext().getResources().getString(R.string.search_stations));

        // ------------------
        // RecyclerView
        // ------------------
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Clearing first keeps exactly one keyboard-hiding listener even after many trips back
        // through the back stack.
        mRecyclerView.clearOnScrollListeners(); // the view comes back from the back stack with the last one
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // dy > 0 - scroll down
                if (dy > 0) {
                    // hide keyboard
                    hideKeyboard(mSearchView);
                }
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);

        // Animation
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Starts unfiltered; any stored query takes effect only when onLoadContent runs.
        ArrayList<Station> stations = Model.getInstance().stations;
        StationsAdapter adapter = new StationsAdapter(getContext(), stations);
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        MainApplication app = (MainApplication) getActivity().getApplication();
        // Logged on each resume as "SearchStations".
        app.trackScreen("SearchStations");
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

        // Work happens only on becoming visible; a false hint does nothing beyond the base call.
        if (isVisibleToUser) {
            // hide keyboard
            hideKeyboard(mSearchView);

            // The fragment became visible
            if (mListener != null) {
                // Hands this page's RecyclerView to the host whenever the page becomes visible.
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
        // The Station comes from the tapped row's tag; the position argument is ignored.
        Station station = (Station)view.getTag();
        // hide keyboard
        hideKeyboard(mSearchView);
        // notify the activity about the clicks
        if (mListener != null) {
            mListener.onFragmentSearchStationsItemClicked(station);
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
        // Reports visibility, shows all stations, then replaces that adapter right away with the
        // result of the stored query.
        setUserVisibleHint(true);
        ArrayList<Station> stations = Model.getInstance().stations;
        StationsAdapter adapter = new StationsAdapter(getContext(), stations);
        mRecyclerView.setAdapter(adapter);
        // call search even if query is empty
        callSearch(mSearchText);
    }

    /**
     * Utilities
     */
    private void callSearch(String query) {
        // Updated before filtering so the listeners' change checks compare against this query.
        mSearchText = query;

        // show only results matching our query
        ArrayList<Station> filtStations1 = new ArrayList<>();
        // we are using 'all stations'!!!!
        for (Station x :  Model.getInstance().stations ) {
            // First pass: names beginning with the query, kept in Model order.
            if (x.nameStartsWith(query)) filtStations1.add(x);
        }
        ArrayList<Station> filtStations2 = new ArrayList<>();
        // we are using 'all stations'!!!!
        for (Station x :  Model.getInstance().stations  ) {
            // Second pass: names containing the query anywhere, which also picks up every prefix
            // match again.
            if (x.nameContains(query)) filtStations2.add(x);
        }
        // Removes those repeats using Station.equals, identity unless Station overrides it. If the
        // checks behave as named, "par" over "Park", "Old Park" and "Bridge" gives Park in pass
        // one and Park, Old Park in pass two, leaving only Old Park here.
        filtStations2.removeAll(filtStations1);
        ArrayList<Station> filtStations = new ArrayList<>();
        // Prefix matches come first, then the remaining ones, so the example above shows Park,
        // then Old Park.
        filtStations.addAll(filtStations1);
        filtStations.addAll(filtStations2);

        // update the UI
        mRecyclerView.setAdapter(new StationsAdapter(getContext(),filtStations));
    }

}
