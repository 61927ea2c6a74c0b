/*
 * Shows the stations of one line, looked up in Model by the name passed under KEY_LINE, with a
 * header showing the line's name and icon. The back and route buttons and row taps forward to the
 * host listener, and a row tap hands over the tapped LineStation. The list is filled in
 * onViewCreated on a first creation when the line is already known, and again in onLoadContent
 * after the name is resolved anew, which covers a restored fragment or a Model that was not loaded
 * yet.
 */
package com.welderel.app.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welderel.app.MainApplication;
import com.welderel.app.R;
import com.welderel.app.adapters.LineStationsAdapter;
import com.welderel.app.extensions.RecyclerViewItemClickListener;
import com.welderel.app.interfaces.OnFragmentSearchLineListener;
import com.welderel.app.interfaces.OnRecyclerViewItemClickListener;
import com.welderel.app.models.Line;
import com.welderel.app.models.LineStation;
import com.welderel.app.models.Model;

import java.util.ArrayList;

public class SearchLineFragment extends BaseFragment implements OnRecyclerViewItemClickListener{

    public static final String TAG = "TAG_SEARCH_LINE";

    public static final String KEY_LINE = "KEY_LINE";

    private OnFragmentSearchLineListener mListener;
    /**
     * Kept so the layout is inflated, and its touch listener added, only once per fragment
     * instance.
     */
    private View mView;

    private ImageView mImageViewBack;
    private RecyclerView mRecyclerView;
    private TextView mTextViewLineName;
    private ImageView mImageViewLineIcon;
    private ImageView mImageButtonRoute;

    private String mLineName;
    private Line mLine;

    // Fagment communication methods
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentSearchLineListener) {
            // Stays null unless the host implements the interface; every callback checks for null.
            mListener = (OnFragmentSearchLineListener) context;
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

        Bundle params = this.getArguments();
        if(params!=null){
            // Only the name is kept for later; mLine is null here if Model cannot find the line
            // yet, and onLoadContent looks it up again.
            mLineName = params.getString(KEY_LINE);
            mLine = Model.getInstance().getLineByName(mLineName);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    // On create view
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        if(mView==null)
        {
            mView = inflater.inflate(R.layout.fragment_search_line, container, false);
            ((RecyclerView) mView.findViewById(R.id.recyclerView)).addOnItemTouchListener(new RecyclerViewItemClickListener(getContext(), this));
        }

        return mView;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get widgets
        mImageViewBack = (ImageView)view.findViewById(R.id.imageView_back);
        mImageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mListener!=null){
                    mListener.onFragmentCommonBack();
                }
            }
        });
        mImageViewLineIcon    = (ImageView) view.findViewById(R.id.imageView_current_line);
        mTextViewLineName     = (TextView) view.findViewById(R.id.textView_currentLineStation);
        mImageButtonRoute     = (ImageView) view.findViewById(R.id.imageView_show_route);
        mImageButtonRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mListener!=null){
                    // Passes the current line, which is null until the name has been resolved.
                    mListener.onFragmentSearchLineRouteIconClicked(mLine);
                }
            }
        });
        mRecyclerView         = (RecyclerView) view.findViewById(R.id.recyclerView);

        // Make recycler view
        // -----------------------------------
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(linearLayoutManager);

        // Pripremi adapter i podatke
        if(savedInstanceState==null && mLine!=null){

            // Filled here only on a fresh creation with a known line; after a restore or a failed
            // lookup, the list and header wait for onLoadContent. The icon is drawn white over the
            // line's colour.
            ArrayList<LineStation> lineStations = mLine.lineStations;
            mRecyclerView.setAdapter(new LineStationsAdapter(getContext(), lineStations));

            // Update receiver info
            mTextViewLineName.setText(mLine.name);
            mImageViewLineIcon.setImageResource(mLine.iconResId);
            mImageViewLineIcon.setColorFilter(Color.WHITE);
            mImageViewLineIcon.setBackgroundColor(mLine.iconColorId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // GA
        ((MainApplication) getActivity().getApplication()).trackScreen("SearchLine");
    }

    // Pulic methods
    /////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // On becoming visible, the host receives the list view.
        if(isVisibleToUser){
            if(mListener!=null){
                mListener.onFragmentCommonBecameVisible(mRecyclerView);
            }
        }
    }

    // RecyclerView interfaces
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onRecyclerViewItemClicked(View view, int position) {

        // The tag is the LineStation bound to the tapped row.
        LineStation lineStation = (LineStation) view.getTag();

        // Notify methods
        if(mListener!=null){
            mListener.onFragmentSearchLineItemClicked(lineStation);
        }

    }

    @Override
    public void onRecyclerViewItemLongClicked(View view, int position) {

    }

    @Override
    public void onLoadContent() {
        // Forces the visible notification, then looks the line up again by name.
        super.onLoadContent();

        // Call this ASAP
        setUserVisibleHint(true);

        // Resolve line
        mLine = Model.getInstance().getLineByName(mLineName);

        // Apply
        if(mLine!=null){

            // A new adapter replaces any set in onViewCreated, so the list always reflects the
            // line just resolved.
            ArrayList<LineStation> lineStations = mLine.lineStations;
            mRecyclerView.setAdapter(new LineStationsAdapter(getContext(), lineStations));

            // Update receiver info
            mTextViewLineName.setText(mLine.name);
            mImageViewLineIcon.setImageResource(mLine.iconResId);
            mImageViewLineIcon.setColorFilter(Color.WHITE);
            mImageViewLineIcon.setBackgroundColor(mLine.iconColorId);
        }
    }
}
