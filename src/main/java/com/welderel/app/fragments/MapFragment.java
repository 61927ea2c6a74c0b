/*
 * Shows one node, such as a station, a stop on a line or a saved place, on an osmdroid map, with a
 * details panel in a scroll view below it. onCreate reads the node from the arguments.
 * onViewCreated binds the views, fills in the title and favourite star, sets up osmdroid, centres
 * the map on the node at zoom 16 and adds overlays for the user's own location and the node's
 * marker. For stations it also lists the lines that serve them. The host activity is told whether
 * the panel is scrolled to the top: on every scroll, on detach and when the fragment becomes
 * visible.
 */
package com.welderel.app.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welderel.app.MainApplication;
import com.welderel.app.R;
import com.welderel.app.adapters.LinesAdapter;
import com.welderel.app.extensions.RecyclerViewItemClickListener;
import com.welderel.app.helpers.Utils;
import com.welderel.app.interfaces.OnFragmentMapListener;
import com.welderel.app.interfaces.OnRecyclerViewItemClickListener;
import com.welderel.app.models.Line;
import com.welderel.app.models.LineStation;
import com.welderel.app.models.Model;
import com.welderel.app.models.Node;
import com.welderel.app.models.Station;
import com.welderel.app.views.maps.CustomMapView;

import java.util.ArrayList;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.IconOverlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class MapFragment extends BaseFragment implements OnRecyclerViewItemClickListener {

    public static final String TAG = "TAG_MAP";
    /**
     * Argument key for the Parcelable Node read in onCreate; onViewCreated dereferences mNode
     * without a check, so the argument has to be supplied.
     */
    public static final String KEY_NODE = "KEY_NODE";

    /**
     * Set only when the host context implements OnFragmentMapListener, and null otherwise, so each
     * callback below is guarded.
     */
    private OnFragmentMapListener mListener;

    protected CustomMapView mMapView;
    private MyLocationNewOverlay mMyLocationOverlay;

    private NestedScrollView mNestedScrollView;
    private ImageView mImageViewIcon;
    private TextView mTextViewTitle;
    private TextView mTextViewLines;
    private ImageView imageViewFavourite;
    private RecyclerView mRecyclerView;

    private Node mNode;

    /**
     * Marker drawn at the node's position, on top of the map tiles and next to the own-location
     * overlay.
     */
    private IconOverlay mLocationOverlay;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentMapListener) {
            mListener = (OnFragmentMapListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mListener != null) {
            // Reports the top position once more before the listener is dropped, the same event
            // the scroll listener sends at scrollY <= 0.
            mListener.onFragmentMapScrollViewPositionTop(mNestedScrollView);
        }
        mListener = null;
        mNode = null;
        // Passes the detach on to the map view before the field is cleared, so the map can release
        // what it holds.
        if (mMapView != null) {
            mMapView.onDetach();
        }
        mMapView = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // mNode stays null when no arguments were given; the title falls back to an empty
            // string, but the map setup further down needs a node.
            mNode = args.getParcelable(KEY_NODE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        // Returns an empty View instead of null if inflation yields nothing; findViewById then
        // finds none of the expected children.
        if(view == null) view = new View(this.getContext());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Model model = Model.getInstance();
        mNestedScrollView = (NestedScrollView) view.findViewById(R.id.scrollView);
        mImageViewIcon = (ImageView) view.findViewById(R.id.imageViewIcon);
        mTextViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
        mTextViewLines = (TextView) view.findViewById(R.id.textViewLines);
        imageViewFavourite = (ImageView) view.findViewById(R.id.imageViewFavourite);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mMapView = (CustomMapView) view.findViewById(R.id.map);

        // common functions
        if (mNestedScrollView != null) {
            mNestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // when user scrolled top of the view
                    if (scrollY <= 0) {
                        if (mListener != null) {
                            mListener.onFragmentMapScrollViewPositionTop(mNestedScrollView);
                        }

                    } else {
                        if (mListener != null) {
                            mListener.onFragmentMapScrollViewPositionNotTop(mNestedScrollView);
                        }
                    }
                }
            });
        }

        if (mImageViewIcon != null) {
            mImageViewIcon.setImageResource(R.drawable.marker_icon_place_traffic);
            mImageViewIcon.setBackgroundColor(Color.TRANSPARENT);
        }

        if (mTextViewTitle != null) {
            mTextViewTitle.setText(mNode != null ? mNode.name : "");
        }

        // INVISIBLE rather than GONE keeps the star's container taking up its space, so the layout
        // does not shift for the current-location node.
        if (model.isCurrentLocationNode(mNode)) {
            ((View) imageViewFavourite.getParent()).setVisibility(View.INVISIBLE);
        } else {
            ((View) imageViewFavourite.getParent()).setVisibility(View.VISIBLE);
        }

        if (imageViewFavourite != null) {

            // Filled star when the node is already a saved place, outline star otherwise; the
            // click handler switches between the same two drawables.
            if (model.isPlace(mNode)) {
                imageViewFavourite.setImageResource(R.drawable.star_filled_icon);
            } else {
                imageViewFavourite.setImageResource(R.drawable.star_icon);
            }
            imageViewFavourite.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
            imageViewFavourite.setBackgroundColor(Color.TRANSPARENT);

            imageViewFavourite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ImageView view = (ImageView) v;

                    // Toggles membership: a saved place is removed and gets the outline star, any
                    // other node is added and gets the filled star. The change is then persisted
                    // and the host is asked to redraw places on its map.
                    Model model = Model.getInstance();
                    if (model.isPlace(mNode)) {
                        model.removePlace(mNode);
                        view.setImageResource(R.drawable.star_icon);
                    } else {
                        model.addPlace(mNode);
                        view.setImageResource(R.drawable.star_filled_icon);
                    }
                    model.saveData();
                    if (mListener != null) {
                        mListener.onFragmentMapUpdatePlacesOnMap();
                    }
                }
            });
        }

        // Item clicks are routed to onRecyclerViewItemClicked/LongClicked, which do nothing in
        // this fragment.
        mRecyclerView.addOnItemTouchListener(new RecyclerViewItemClickListener(getContext(), this));

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(llm);

        //load/initialize the osmdroid configuration
        IConfigurationProvider cfg = Configuration.getInstance();
        cfg.setUserAgentValue("TEST-1233456");
        // osmdroid settings are loaded from the default shared preferences before the tile source
        // and controller are used below.
        cfg.load(getContext(), PreferenceManager.getDefaultSharedPreferences(getContext()));

        mMapView.setListener(getContext());

        mMapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);

        // mouse wheel zooms the map
        mMapView.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View view, MotionEvent rEvent) {
                // Only scroll events from pointer-class devices (mouse wheel, trackpad) are
                // handled. A negative vertical axis, for example -1.0, zooms out, and 0 or more
                // zooms in. Returning true consumes the event; anything else falls through to
                // normal handling.
                if ((rEvent.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
                    if (rEvent.getAction() == MotionEvent.ACTION_SCROLL) {
                        if (rEvent.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f) {
                            mMapView.getController().zoomOut();
                        } else {
                            mMapView.getController().zoomIn();
                        }
                        return true;
                    }

                }
                return false;
            }
        });

        mMapView.setClickable(true);
        mMapView.setBuiltInZoomControls(true);
        mMapView.setMultiTouchControls(true);
        mMapView.setTilesScaledToDpi(true);

        //My Location
        mMyLocationOverlay = new MyLocationNewOverlay(mMapView);
        mMyLocationOverlay.enableMyLocation();
        mMapView.getOverlayManager().add(mMyLocationOverlay);


        // The map is centred on the node at zoom level 16.
        Location location = mNode.getGeoLocation();
        IMapController mapController = mMapView.getController();

        mapController.setZoom(16);
        GeoPoint gPt = new GeoPoint(location.getLatitude(), location.getLongitude());
        mapController.setCenter(gPt);

        Station station = null;
        // Exact class comparison: a LineStation contributes its station, a Station is used itself,
        // and subclasses of either, like any other node type, leave station null.
        if (mNode.getClass() == LineStation.class) {
            station = ((LineStation) mNode).station;
        }
        if (mNode.getClass() == Station.class) {
            station = (Station) mNode;
        }

        // Stations get an adapter with the lines for that station; other nodes get no adapter and
        // an empty lines label.
        if (station != null) {
            ArrayList<Line> lines = Model.getInstance().getLinesForStation(station);
            mRecyclerView.setAdapter(new LinesAdapter(getContext(), lines));
        } else {
            mTextViewLines.setText("");
        }

        Drawable drawable = null;

        // Train marker for stations, orange favourite marker for everything else, both scaled to
        // 36x36 dp so the icon size does not depend on the drawable's own pixels.
        if (station != null) {
            drawable = getResources().getDrawable(R.drawable.marker_icon_train);
        } else {
            drawable = getResources().getDrawable(R.drawable.marker_icon_favourite_orange);
        }
        drawable = resizeDrawable(drawable, Utils.dpToPx(36), Utils.dpToPx(36));

        GeoPoint geoPoint = new GeoPoint(mNode.getGeoLocation().getLatitude(), mNode.getGeoLocation().getLongitude());
        mLocationOverlay = new IconOverlay(geoPoint, drawable);
        mMapView.getOverlayManager().add(mLocationOverlay);

        // Starts the panel 100 dp down from the top, so the first scroll callback (if one fires)
        // reports not-top.
        mNestedScrollView.scrollTo(Utils.dpToPx(0), Utils.dpToPx(100));

    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainApplication) getActivity().getApplication()).trackScreen("Map");
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the transition to visible is reported, passing the scroll view so the host can read
        // its position.
        if (isVisibleToUser && mListener != null) {
            mListener.onFragmentCommonBecameVisible(mNestedScrollView);
        }
    }

    /**
     * List item clicks and long clicks are received but ignored.
     */
    @Override
    public void onRecyclerViewItemClicked(View view, int position) {
    }

    @Override
    public void onRecyclerViewItemLongClicked(View view, int position) {
    }

    /**
     * Expects a BitmapDrawable, since the cast fails for other drawable types. Scaling uses
     * filter=false, so pixels are sampled without smoothing. The result is a new drawable bound to
     * this fragment's resources.
     */
    private Drawable resizeDrawable(Drawable image, int newsizeX, int newsizeY) {
        Bitmap b = ((BitmapDrawable) image).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, newsizeX, newsizeY, false);
        return new BitmapDrawable(getResources(), bitmapResized);
    }
}
