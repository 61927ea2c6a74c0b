/*
 * Route entry screen: two text fields (from and to) filter one shared list made of the current
 * location, favourites, my places and stations. Tapping a list item writes its name into whichever
 * field has focus. mTextFrom and mTextTo mirror the field text through text watchers; they are
 * restored from saved state in onCreate, then overridden once by the arguments in onResume. After
 * every filter pass, the route panel is shown only when both names resolve to two different nodes,
 * and its button hands those nodes to the host. The root view is inflated once and reused when the
 * fragment comes back from the back stack.
 */
package com.welderel.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.welderel.app.MainApplication;
import com.welderel.app.R;
import com.welderel.app.adapters.MixedAdapter;
import com.welderel.app.extensions.RecyclerViewItemClickListener;
import com.welderel.app.interfaces.OnFragmentRouteListener;
import com.welderel.app.interfaces.OnRecyclerViewItemClickListener;
import com.welderel.app.models.Base;
import com.welderel.app.models.Model;
import com.welderel.app.models.Node;
import com.welderel.app.models.Place;
import com.welderel.app.models.Station;

import java.util.ArrayList;

public class RouteFragment extends BaseFragment implements OnRecyclerViewItemClickListener {
    public static final String TAG = "TAG_ROUTE";

    /**
     * Argument keys for prefilled field text; onResume reads them once and then clears the
     * arguments.
     */
    public static final String KEY_TEXT_FROM = "KEY_TEXT_FROM";
    public static final String KEY_TEXT_TO = "KEY_TEXT_TO";

    private OnFragmentRouteListener mListener;

    /**
     * Cached root view; onCreateView returns the same instance on every call after the first.
     */
    public View mView;
    private GridLayout mGridLayoutRoute;
    private ImageButton mImageButtonSwap;
    public EditText mEditTextFrom;
    public EditText mEditTextTo;
    public ImageView mImageViewClearFrom;
    public ImageView mImageViewClearTo;
    private Button mButtonRoute;

    private RecyclerView mRecyclerView;

    /**
     * Current text of each field, kept in step by the watchers and used for node lookup by name;
     * the swap, clear and item-click paths write both the field and its mirror.
     */
    public String mTextFrom = "";
    public String mTextTo = "";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentRouteListener) {
            mListener = (OnFragmentRouteListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the texts saved in onSaveInstanceState; onResume may then override them with
        // arguments.
        if (savedInstanceState != null) {
            mTextFrom = savedInstanceState.getString("mTextFrom");
            mTextTo = savedInstanceState.getString("mTextTo");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainApplication) getActivity().getApplication()).trackScreen("Route");

        // edit text from/to update (text watchers)
        Bundle args = getArguments();
        if (args != null) {
            // Falls back to the current value when a key is missing, so a bundle with only
            // KEY_TEXT_TO keeps the restored from-text.
            mTextFrom = args.getString(KEY_TEXT_FROM, mTextFrom);
            mTextTo = args.getString(KEY_TEXT_TO, mTextTo);
            // used once: a later resume keeps what the user typed or what was restored
            args.clear();
        }

        // The comparison ignores case, so changing only the case (mTextFrom "Main", field now
        // "main") neither updates the mirror nor refilters. A real change stores the text and
        // filters the list by it.
        mEditTextFrom.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String newValue = s.toString();
                if (!mTextFrom.equalsIgnoreCase(newValue)) {
                    mTextFrom = newValue;
                    filterViewsBySearch(newValue);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mEditTextFrom.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Gaining focus opens the soft keyboard for that field.
                    showKeyboard(v);
                }
            }
        });

        mEditTextTo.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String newValue = s.toString();
                if (!mTextTo.equalsIgnoreCase(newValue)) {
                    mTextTo = newValue;
                    filterViewsBySearch(newValue);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mEditTextTo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showKeyboard(v);
                }
            }
        });

        // Shows the full list first; the setText calls below do not refilter because the texts
        // already equal the mirrors.
        filterViewsBySearch("");

        boolean fromValid = mTextFrom.length() > 0;
        boolean toValid = mTextTo.length() > 0;
        if (fromValid || toValid) {
            mEditTextFrom.setText(mTextFrom);
            mEditTextTo.setText(mTextTo);
        }

        // Focus goes to the from field when it is empty. If only the to field is empty, focus goes
        // there. When both are filled, no focus is requested.
        if (!fromValid) {
            mEditTextFrom.requestFocus();
        }
        if (fromValid && !toValid) {
            mEditTextTo.requestFocus();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("mTextFrom", mTextFrom);
        outState.putString("mTextTo", mTextTo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The item touch listener is attached only on first inflation, so a reused view does not
        // collect duplicate listeners.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_route, container, false);
            ((RecyclerView) mView.findViewById(R.id.recyclerView)).addOnItemTouchListener(new RecyclerViewItemClickListener(getContext(), this));
        }
        return mView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mGridLayoutRoute = (GridLayout) view.findViewById(R.id.gridLayout_route);
        mImageButtonSwap = (ImageButton) view.findViewById(R.id.imageButton_swap);
        mImageButtonSwap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swapSearchViews();
            }
        });
        mEditTextFrom = (EditText) view.findViewById(R.id.editText_from);
        mEditTextTo = (EditText) view.findViewById(R.id.editText_to);

        mImageViewClearFrom = (ImageView) view.findViewById(R.id.imageView_clear_from);
        mImageViewClearFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFrom();
            }
        });
        mImageViewClearTo = (ImageView) view.findViewById(R.id.imageView_clear_to);
        mImageViewClearTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearTo();
            }
        });

        mButtonRoute = (Button) view.findViewById(R.id.button_route);
        mButtonRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Names are resolved through the model, and nothing happens if either name does
                // not match a node.
                Model model = Model.getInstance();
                Node nodeFrom = model.getNodeByName(mTextFrom);
                Node nodeTo = model.getNodeByName(mTextTo);
                if (mListener != null && nodeFrom != null && nodeTo != null) {
                    mListener.onFragmentRouteRouteButtonClicked(nodeFrom, nodeTo);
                }
            }
        });

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.clearOnScrollListeners(); // the view comes back from the back stack with the last one
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only downward scrolls (dy > 0) hide the keyboard from both fields.
                if (dy > 0) {
                    // scrolling down hides the keyboard
                    hideKeyboard(mEditTextFrom);
                    hideKeyboard(mEditTextTo);
                }
            }
        });

        Model model = Model.getInstance();
        ArrayList<Base> mixedEntries = new ArrayList<>();
        // Initial list order: current location (if valid), favourites, my places, stations. If the
        // model is not ready, the list starts empty.
        if (model.isReady()) {
            if (model.CurrentLocationValid()) mixedEntries.add(model.currentLocationNode);
            mixedEntries.addAll(model.getAllFavourites());
            mixedEntries.addAll(model.getAllMyPlaces());
            mixedEntries.addAll(model.getAllStations());
        }
        mRecyclerView.setAdapter(new MixedAdapter(getContext(), mixedEntries));

        // The route panel starts hidden; only filterViewsBySearch makes it visible.
        mGridLayoutRoute.setVisibility(View.GONE);
    }

    @Override
    public void onLoadContent() {
        super.onLoadContent();

        // Sends the became-visible notification to the host with the list.
        setUserVisibleHint(true);

        Model model = Model.getInstance();

        // enable all items
        ArrayList<Base> mixedEntries = new ArrayList<>();
        // Rebuilds the unfiltered list in the same order as onViewCreated, then runs the empty
        // filter, which also updates the route panel.
        if (model.CurrentLocationValid()) mixedEntries.add(model.currentLocationNode);
        mixedEntries.addAll(model.getAllFavourites());
        mixedEntries.addAll(model.getAllMyPlaces());
        mixedEntries.addAll(model.getAllStations());
        mRecyclerView.setAdapter(new MixedAdapter(getContext(), mixedEntries));
        filterViewsBySearch("");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && mListener != null) {
            mListener.onFragmentCommonBecameVisible(mRecyclerView);
        }
    }

    @Override
    public void onRecyclerViewItemClicked(View view, int position) {
        // Each row carries its Base model object as the view tag; its name goes into the focused
        // field, and no field changes if neither has focus.
        Base base = (Base) view.getTag();

        if (mEditTextFrom.hasFocus()) {
            mTextFrom = base.name;
            mEditTextFrom.setText(mTextFrom);

            // if the destination is still empty, move focus to it
            if (mTextTo.length() < 1) {
                mEditTextTo.requestFocus();
            }
        } else if (mEditTextTo.hasFocus()) {
            mTextTo = base.name;
            mEditTextTo.setText(mTextTo);
        }

        // Resets the list to all entries and re-checks whether the route panel can be shown.
        filterViewsBySearch("");
    }

    @Override
    public void onRecyclerViewItemLongClicked(View view, int position) {
    }

    /**
     * Each setText fires the field's watcher before the mirrors are assigned. For from "A" and to
     * "B", the first call sets mTextFrom to "B" and filters, hiding the panel because both names
     * match. The second sets mTextTo to "A" and filters by "A", which can show the panel again.
     */
    private void swapSearchViews() {
        String newTextFrom = mTextTo;
        String newTextTo = mTextFrom;

        mEditTextFrom.setText(newTextFrom);
        mEditTextTo.setText(newTextTo);

        mTextFrom = newTextFrom;
        mTextTo = newTextTo;
    }

    private void clearFrom() {
        // The watcher sees "" equal to the already cleared mirror and does not filter, so the
        // explicit empty filter is needed to restore the full list.
        mTextFrom = "";
        mEditTextFrom.setText(mTextFrom);
        filterViewsBySearch("");
        mEditTextFrom.requestFocus();
    }

    private void clearTo() {
        mTextTo = "";
        mEditTextTo.setText(mTextTo);
        filterViewsBySearch("");
        mEditTextTo.requestFocus();
    }

    /**
     * Builds two groups: names that start with the filter come first, then names that only contain
     * it. For "Cen", "Central" lands in the first group and "Old Central" in the second. The
     * current location is listed only for an empty filter. With an empty filter every entry passes
     * both tests, so removeAll empties the second group and no entry is listed twice.
     */
    private void filterViewsBySearch(String filterText) {
        Model model = Model.getInstance();
        // Before the model is ready, neither the list nor the route panel is touched.
        if (!model.isReady()) return;

        // collect all nodes "startsWith"
        ArrayList<Base> mixedEntriesStartsWith = new ArrayList<>();

        if (filterText.length() == 0 && model.CurrentLocationValid()) {
            mixedEntriesStartsWith.add(model.currentLocationNode);
        }

        for (Place p : model.getAllFavourites()) {
            if (filterText.length() == 0 || p.nameStartsWith(filterText)) {
                mixedEntriesStartsWith.add(p);
            }
        }
        for (Place p : model.getAllMyPlaces()) {
            if (filterText.length() == 0 || p.nameStartsWith(filterText)) {
                mixedEntriesStartsWith.add(p);
            }
        }
        for (Station s : model.getAllStations()) {
            if (filterText.length() == 0 || s.nameStartsWith(filterText)) {
                mixedEntriesStartsWith.add(s);
            }
        }

        // collect all nodes "contains"
        ArrayList<Base> mixedEntriesContains = new ArrayList<>();
        for (Place p : model.getAllFavourites()) {
            if (filterText.length() == 0 || p.nameContains(filterText)) {
                mixedEntriesContains.add(p);
            }
        }
        for (Place p : model.getAllMyPlaces()) {
            if (filterText.length() == 0 || p.nameContains(filterText)) {
                mixedEntriesContains.add(p);
            }
        }
        for (Station s : model.getAllStations()) {
            if (filterText.length() == 0 || s.nameContains(filterText)) {
                mixedEntriesContains.add(s);
            }
        }

        // remove "startsWith" entries from "contains" collection
        mixedEntriesContains.removeAll(mixedEntriesStartsWith);

        // combine collections
        ArrayList<Base> mixedEntries = new ArrayList<>();
        mixedEntries.addAll(mixedEntriesStartsWith);
        mixedEntries.addAll(mixedEntriesContains);

        mRecyclerView.setAdapter(new MixedAdapter(getContext(), mixedEntries));

        // check if route search can be enabled
        Node nodeFrom = model.getNodeByName(mTextFrom);
        Node nodeTo = model.getNodeByName(mTextTo);

        if (nodeFrom != null && nodeTo != null && nodeFrom != nodeTo) {
            hideKeyboard(mEditTextFrom);
            hideKeyboard(mEditTextTo);
            mGridLayoutRoute.requestFocus();
            mGridLayoutRoute.setVisibility(View.VISIBLE);
        } else {
            mGridLayoutRoute.setVisibility(View.GONE);
        }
    }
}
