/*
 * Shows one computed route as a list: a header with start and goal names and a summary line, then
 * one row per route node with line-coloured mask drawables, station titles and "start / take /
 * walk" action texts. Unless all stations are shown, runs of intermediate stops on the same line
 * are folded into one placeholder row. onCreateView builds the view, a fresh RouteViewModel and
 * the adapter that shares it. onResume reads the route from the arguments and rebuilds only when
 * Model is ready, and onLoadContent first swaps the route's nodes for Model instances and then
 * rebuilds. updateData relies on the widgets, mVm and adapter from onCreateView, so it must not
 * run before the view exists.
 */
package com.welderel.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welderel.app.MainApplication;
import com.welderel.app.R;
import com.welderel.app.adapters.RouteAdapter;
import com.welderel.app.extensions.RecyclerViewItemClickListener;
import com.welderel.app.helpers.AdHelper;
import com.welderel.app.helpers.Utils;
import com.welderel.app.interfaces.OnFragmentRouteResultListener;
import com.welderel.app.interfaces.OnRecyclerViewItemClickListener;
import com.welderel.app.models.LineStation;
import com.welderel.app.models.Model;
import com.welderel.app.models.Node;
import com.welderel.app.models.Place;
import com.welderel.app.models.Route;
import com.welderel.app.models.Station;
import com.welderel.app.viewmodels.RouteNodeViewModel;
import com.welderel.app.viewmodels.RouteViewModel;

import java.util.ArrayList;

public class RouteResultFragment extends BaseFragment implements OnRecyclerViewItemClickListener{

    public static final String TAG = "TAG_ROUTE_RESULT";

    public static final String KEY_ROUTE = "KEY_ROUTE";

    private TextView mTextViewFrom;
    private TextView mTextViewTo;
    private TextView mTextViewInfo;
    private ImageView mImageViewFavourite;
    private ImageView mImageViewShowOnMap;
    private ImageView mImageViewDetails;

    private RecyclerView mRecyclerView;
    private RouteAdapter adapter;
    private OnFragmentRouteResultListener mListener;
    /**
     * Kept across onCreateView calls so the layout is inflated only once per fragment instance.
     */
    public  View mView;

    private String mRouteIdentifier;
    private Route mRoute;
    /**
     * The row list plus the showAllStations flag; the adapter holds this same object, so
     * updateData edits it in place and then notifies.
     */
    private RouteViewModel mVm;


    // Fagment communication methods
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only when the host implements the interface; otherwise it stays
        // null, and every callback below checks for that.
        if (context instanceof OnFragmentRouteResultListener) {
            mListener = (OnFragmentRouteResultListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Leaving this screen may show an interstitial ad, but only when AdHelper reports the user
        // is ready for one.
        AdHelper adHelper = AdHelper.getInstance();
        if(adHelper.isUserReadyForInterstitial()){
            adHelper.showInterstitial(getActivity());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the route after recreation; onResume still replaces it whenever the arguments
        // carry KEY_ROUTE.
        if(savedInstanceState!=null){
            mRouteIdentifier = savedInstanceState.getString("mRouteIdentifier");
            mRoute = savedInstanceState.getParcelable("mRoute");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // GA
        ((MainApplication) getActivity().getApplication()).trackScreen("RouteResult");

        // The arguments win on every resume, so a route given through setRoute is overwritten if
        // the arguments also hold one.
        Bundle params = this.getArguments();
        if(params!=null){
            mRoute = params.getParcelable(KEY_ROUTE);
        }

        // Empties the list before the readiness check, so stale rows never show while Model is
        // still loading; the list then stays empty until a later updateData.
        mVm.clear();
        adapter.notifyDataSetChanged();

        if(Model.getInstance().isReady()){
            updateData();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mRouteIdentifier", mRouteIdentifier);
        outState.putParcelable("mRoute", mRoute);
    }

    // On create view
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflating and adding the touch listener only on the first call keeps a second click
        // listener from being registered when the view is re-created.
        if(mView==null)
        {
            mView = inflater.inflate(R.layout.fragment_route_result, container, false);
            ((RecyclerView) mView.findViewById(R.id.recyclerView)).addOnItemTouchListener(new RecyclerViewItemClickListener(getContext(), this));
        }

        // A new view model on every onCreateView, so the expanded/collapsed choice goes back to
        // RouteViewModel's initial value.
        mVm = new RouteViewModel();

        // Widgets
        mTextViewFrom       = (TextView) mView.findViewById(R.id.textView_from);
        mTextViewTo         = (TextView) mView.findViewById(R.id.textView_to);
        mTextViewInfo         = (TextView) mView.findViewById(R.id.textView_info);
        mImageViewFavourite = (ImageView)mView.findViewById(R.id.imageView_favourite);
        mImageViewShowOnMap = (ImageView)mView.findViewById(R.id.imageView_showOnMap);

        mImageViewShowOnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the route set at the end of updateData; before the first update it is
                // null and the tap does nothing.
                Route route = (Route) view.getTag();
                if(route!=null){
                    if(mListener!=null){
                        mListener.onFragmentRouteResultDrawRoute(route);
                    }
                }
            }
        });
        mImageViewDetails   = (ImageView)mView.findViewById(R.id.imageView_details);
        mImageViewDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Display all stations or hide stations taken overviewed...
                mVm.showAllStations = !mVm.showAllStations;
                updateData();
            }
        });

        // Make recycler view
        // -----------------------------------
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter and this fragment share mVm, which is how the rows built in updateData reach
        // the screen.
        adapter = new RouteAdapter(getContext(),mVm);
        mRecyclerView.setAdapter(adapter);

        return mView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    // Pulic methods
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public void setRoute(Route route) {
        // Only stores the route; nothing is redrawn until updateData runs, and onResume may
        // replace it from the arguments.
        this.mRoute = route;
    }

    public void updateData(){

        // All labels are read up front through getContext(), so this method needs an attached
        // fragment.
        String textTravelTime = getContext().getResources().getString(R.string.routeResult_estimatedTravelTime);
        String textStations = getContext().getResources().getString(R.string.routeResult_stations);
        String textTransfer = getContext().getResources().getString(R.string.routeResult_transfer);
        String textDistance = getContext().getResources().getString(R.string.routeResult_distance);
        String textStart = getContext().getResources().getString(R.string.routeResult_start);
        String textTake = getContext().getResources().getString(R.string.routeResult_take);
        String textWalk = getContext().getResources().getString(R.string.routeResult_walk);

        // Clear old items
        mVm.clear();

        // Check if some route is loaded
        if(mRoute==null){
            // With no route the rows stay cleared, but the adapter is not notified and the header
            // keeps its earlier texts.
            return;
        }

        // Make list item per each route
        // -----------------------------------
        ArrayList<Node> nodes = mRoute.nodes;
        // Builds one empty row per node; every pass below indexes mVm and nodes side by side,
        // which holds until the collapse step changes the list's length.
        int nodeCount = nodes.size();
        for (int i = 0; i < nodeCount; i++) {
            RouteNodeViewModel vm = new RouteNodeViewModel();
            mVm.add(vm);
        }

        // Header
        // -----------------------------------
        if(mVm.size()>1){

            // The header is filled only for routes of two or more nodes. For a line station it
            // shows the station's name rather than the node's own name, and the exact-class test
            // does not match subclasses of LineStation.
            Node startNode = mRoute.NodeStart();
            Node goalNode = mRoute.NodeGoal();
            boolean isStartLineStation = (startNode.getClass() == LineStation.class);
            boolean isGoalLineStation = (goalNode.getClass() == LineStation.class);

            String from = "";
            String to = "";

            from = isStartLineStation?((LineStation)startNode).station.name:startNode.name;
            to = isGoalLineStation?((LineStation)goalNode).station.name:goalNode.name;

            mTextViewFrom.setText(from);
            mTextViewTo.setText(to);

            // Yields two lines, e.g. "<time label>: T" and then "<stations label>: N | <transfer
            // label>: X | <distance label>: D", with each value taken pre-formatted from Route.
            String info =       textTravelTime  + ": " + mRoute.travelTimeInMinutesFormatted() + "\n";
            info = info + textStations  + ": " +  mRoute.numberOfStations()+ " | ";
            info = info + textTransfer  + ": " +  mRoute.numberOfTransfers()+ " | ";
            info = info + textDistance  + ": " +  mRoute.distanceInKMOrMilesFormatted()+ "";

            mTextViewInfo.setText(info);
        }

        // Show route at start
        // -----------------------------------
        {

            // Mask elements (lines)
            for (int i = 0; i < nodeCount; i++) {
                RouteNodeViewModel vm = mVm.get(i);
                Node node = nodes.get(i);
                // A line station takes its line's colour, and any other node kind takes dark grey.
                boolean isLineStation = (node.getClass() == LineStation.class);
                if(isLineStation){
                    LineStation lineStation      = (LineStation) node;
                    vm.maskElementColorId   = lineStation.line.lineColorId;
                }else{
                    vm.maskElementColorId   = ContextCompat.getColor(getContext(), R.color.colorGreyDark);
                }
                // MAsk image resource
                if(i==0){
                    // The first row gets the start marker, the last the end marker and the rest
                    // the pass-through marker; a one-node route gets only the start marker.
                    vm.maskElementId = R.drawable.station_start;
                }else if(i==nodeCount-1){
                    vm.maskElementId = R.drawable.station_end;
                }else{
                    vm.maskElementId = R.drawable.station_take;
                }
            }

            // Mask elements (walking)
            for (int i = 1; i < nodeCount; i++) {

                // Runs after the line pass so that walking legs override both of their end rows;
                // needToWalk on the origin node marks leg i-1→i as walked. Example, 3 nodes with
                // nodes 0 and 1 walking: i=1 sets row0 to walk_station_begin and row1 to walk_end;
                // i=2 then resets row1 to walk_begin and sets row2 to walk_station_end.
                Node node       = nodes.get(i-1);
                RouteNodeViewModel vm = mVm.get(i-1);      // origin
                RouteNodeViewModel vm1 = mVm.get(i);        //destination [!] important

                if(node.needToWalk){
                    vm.maskElementId = R.drawable.station_take_walk_begin;
                    vm1.maskElementId = R.drawable.station_take_walk_end;

                    if(i==1){
                        vm.maskElementId = R.drawable.station_take_walk_station_begin;
                    }
                    if(i==nodeCount-1){
                        vm1.maskElementId = R.drawable.station_take_walk_station_end;
                    }
                }

            }
        }

        // Text
        // -----------------------------------
        {
            for (int i = 0; i < nodeCount; i++) {
                // Title is the station name for line stations and the node name otherwise; the
                // subtitle is set only for a non-empty locale name, so otherwise it keeps
                // RouteNodeViewModel's default.
                RouteNodeViewModel vm = mVm.get(i);
                Node node = nodes.get(i);
                boolean isLineStation = (node.getClass() == LineStation.class);
                if(isLineStation){

                    LineStation lineStation      = (LineStation) node;
                    vm.title = lineStation.station.name;

                    if(lineStation.station.localeName!=null){
                        if(lineStation.station.localeName.length()>0){
                            vm.subTitle = lineStation.station.localeName;
                        }
                    }

                }else{
                    vm.title = node.name;
                    if(node.localeName!=null){
                        if(node.localeName.length()>0){
                            vm.subTitle = node.localeName;
                        }
                    }
                }
            }
        }


        // Action text & icons
        // -----------------------------------
        {
            // Each leg i-1→i writes its action onto the origin row, so the last row never gets
            // one.
            for (int i = 1; i < nodeCount; i++) {

                Node origin       = nodes.get(i-1);
                Node destination  = nodes.get(i);

                RouteNodeViewModel vm_origin      = mVm.get(i-1);
                RouteNodeViewModel vm_destination = mVm.get(i);

                boolean isOriginLineStation         = (origin.getClass()      == LineStation.class);
                boolean isDestinationLineStation    = (destination.getClass() == LineStation.class);

                // Actions [!]
                if(i==1){ // add action at first cell

                    // The first row always gets a "Start:" action, which defaults to the origin's
                    // name with no target and icon 0. When the first leg joins two line stations,
                    // it shows the line name, the direction station (only if the line lists
                    // stations) and the line's icon and colour.
                    String textActionTitle = "";
                    String textActionFrom = origin.name;
                    String textActionTo = "";
                    int iconActionId = 0;
                    int iconActionColorId = 0; //implicit

                    if(isOriginLineStation && isDestinationLineStation){

                        LineStation lineStation_origin = (LineStation) origin;
                        LineStation lineStation_destination = (LineStation) destination;

                        textActionFrom = lineStation_origin.line.name;
                        if(lineStation_origin.line.lineStations.size()>0){
                            textActionTo = lineStation_origin.line.getStationNameDestination(lineStation_origin, lineStation_destination);
                        }

                        iconActionId = lineStation_origin.line.iconResId;
                        iconActionColorId = lineStation_origin.line.iconColorId;

                    }

                    textActionTitle = textStart + ":";
                    vm_origin.textActionTitle = textActionTitle;
                    vm_origin.textActionFrom = textActionFrom;
                    vm_origin.textActionTo = textActionTo;
                    vm_origin.iconActionId = iconActionId;
                    vm_origin.iconActionColorId = iconActionColorId;
                }

                // Action at last cell (Destination) is empty as DESTINATION shows
                // 'icon & color' for current (our) last cell

                // Actions for other items (only hub's)
                if(isOriginLineStation && isDestinationLineStation){

                    // Further actions are written only where two consecutive line stations lie on
                    // different Line objects (compared by reference), so legs along one line get
                    // no action text. When the first leg is such a change, this overwrites the
                    // start action on row 0.
                    LineStation lineStation_origin = (LineStation) origin;
                    LineStation lineStation_destination = (LineStation) destination;

                    // Line change
                    if(lineStation_origin.line!=lineStation_destination.line){


                        //  walk
                        // -----------------------------------
                        if(origin.needToWalk){

                            String textActionTitle = "";
                            String textActionFrom = "";
                            String textActionTo = "";
                            int iconActionId = 0;
                            int iconActionColorId = 0; //implicit

                            // Calculate distance
                            double distance = Node.GeoDistanceBetweenNodes(origin, destination);

                            textActionTitle = textWalk + ":";
                            textActionFrom = textWalk + " " + Utils.distanceFormatted(distance);
                            textActionTo = lineStation_destination.station.name;
                            iconActionId = R.drawable.walk_icon;

                            // Finaly apply
                            vm_origin.textActionTitle = textActionTitle;
                            vm_origin.textActionFrom = textActionFrom;
                            vm_origin.textActionTo = textActionTo;
                            vm_origin.iconActionId = iconActionId;
                            vm_origin.iconActionColorId = iconActionColorId;

                        }
                        //  take train
                        // -----------------------------------
                        else{
                            String textActionTitle = "";
                            String textActionFrom = "";
                            String textActionTo = "";
                            int iconActionId = 0;
                            int iconActionColorId = 0; //implicit

                            textActionTitle = textTake + ":";
                            textActionFrom = lineStation_destination.line.getNameLong();

                            // The origin belongs to the old line, so its station is looked up on
                            // the new line to get the direction; if Model has no such line
                            // station, the target text stays empty.
                            LineStation lineStation = Model.getInstance().getLineStationForLineAndStation(lineStation_destination.line, lineStation_origin.station);
                            if(lineStation!=null){
                                textActionTo = lineStation_destination.line.getStationNameDestination(lineStation, lineStation_destination);
                            }

                            iconActionId = lineStation_destination.line.getResIconId();
                            iconActionColorId = lineStation_destination.line.getIconColorId();

                            // Finaly apply
                            vm_origin.textActionTitle = textActionTitle;
                            vm_origin.textActionFrom = textActionFrom;
                            vm_origin.textActionTo = textActionTo;
                            vm_origin.iconActionId = iconActionId;
                            vm_origin.iconActionColorId = iconActionColorId;
                        }
                    }
                }

            }
        }


        // Nodes
        for (int i = 0; i < nodeCount; i++) {
            // Links each row to its node and clears titleInfo, which only collapsed placeholder
            // rows use.
            RouteNodeViewModel vm = mVm.get(i);
            Node node = nodes.get(i);
            vm.node = node;
            vm.titleInfo = null;
        }


        // Overview
        if(!mVm.showAllStations){

            // Mark hubs between stations of the same line as overviewed
            for (int i = 1; i < nodeCount; i++) {

                // Get
                Node left       = nodes.get(i - 1);
                Node hub        = nodes.get(i);
                // A node is marked overviewed only when it and both neighbours are line stations
                // on the same Line object. Because right is null for the last node and the loop
                // starts at 1, the first and last nodes are never marked; for example, A,B,C,D all
                // on one line marks B and C.
                Node right      = i+1<nodeCount?nodes.get(i+1):null;

                if(left!=null && hub!=null && right!=null){

                    boolean isLeftLineStation   = (left.getClass() == LineStation.class);
                    boolean isHubLineStation    = (hub.getClass() == LineStation.class);
                    boolean isRightLineStation  = (right.getClass() == LineStation.class);

                    if(isLeftLineStation && isHubLineStation && isRightLineStation){

                        // Lines
                        LineStation lineStationLeft   = (LineStation) left;
                        LineStation lineStationHub    = (LineStation) hub;
                        LineStation lineStationRight  = (LineStation) right;

                        boolean isSameLine = (lineStationLeft.line == lineStationHub.line && lineStationHub.line == lineStationRight.line);

                        // Overview hub if same line
                        if(isSameLine){
                            mVm.get(i).overviewed = true;
                        }
                    }
                }
            }

            // Collapsed list
            ArrayList<RouteNodeViewModel> collapsedList = new ArrayList<>();

            // Last overviewed cell
            int overviewCount = 0;
            // Running totals for the current run of marked rows; they are reset each time a run is
            // closed.
            double overviewMinutes = 0;
            boolean overviewed = false;

            // Iterate
            for (int i = 0; i < nodeCount; i++) {

                // Get
                Node left = (i>0)?nodes.get(i-1):null;
                Node hub = nodes.get(i);
                Node right = (i<nodeCount-1)?nodes.get(i+1):null;
                RouteNodeViewModel viewModel = mVm.get(i);

                if(viewModel.overviewed){

                    overviewCount++;
                    // right and left are non-null here because the first and last nodes are never
                    // marked. The first row of a run also adds the leg into it; for costs A=0,
                    // B=2, C=5, D=9 the totals are B: 1 stop and 3+2=5, then C: 2 stops and 5+4=9,
                    // so at D a placeholder "2 Stations, 9 min" is added before D.
                    overviewMinutes += (right.cost - hub.cost);

                    if(!overviewed){
                        overviewMinutes += (hub.cost -left.cost);
                        overviewed = true;
                    }
                }else{
                    if(overviewed){

                        RouteNodeViewModel lastOverviewCell = new RouteNodeViewModel();
                        // The placeholder takes the colour of the row that ends the run, and its
                        // overviewed flag makes a tap on it expand the list.
                        lastOverviewCell.maskElementColorId = viewModel.maskElementColorId;
                        lastOverviewCell.maskElementId = R.drawable.station_placeholder;
                        lastOverviewCell.overviewed = true;
                        // Minutes are rounded to whole numbers by "%.0f", e.g. 8.6 becomes "9". A
                        // run always ends before the last row, so no run is left unclosed.
                        lastOverviewCell.titleInfo = overviewCount+" Stations, "+ String.format("%.0f", overviewMinutes) +" min";

                        collapsedList.add(lastOverviewCell);
                        overviewed = false;
                        overviewCount = 0;
                        overviewMinutes = 0D;
                    }

                    collapsedList.add(viewModel);
                }
            }

            // Clear and add from the collapsed list
            mVm.clear();
            // From here on mVm can be shorter than nodes, so the row positions no longer match
            // node indices.
            for (int i = 0; i < collapsedList.size(); i++) {
                mVm.add(collapsedList.get(i));
            }
        }


        // Tags
        mImageViewShowOnMap.setTag(mRoute);


        // Show
        // -----------------------------------
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // On becoming visible, the host receives the list view; onLoadContent also triggers this.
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

        // Check if this is overviewed cell
        RouteNodeViewModel viewModel = (RouteNodeViewModel) view.getTag();
        // Placeholder rows switch to the full list; ordinary rows ask the host to scroll to their
        // node.
        if(viewModel.overviewed){

            mVm.showAllStations = true;
            updateData(); // redraws the list

        }else{

            // Notify methods
            if(mListener!=null){
                mListener.onFragmentRouteResultSlideToNode(viewModel.node);
            }
        }
    }

    @Override
    public void onRecyclerViewItemLongClicked(View view, int position) {

    }

    @Override
    public void onLoadContent() {
        // Replaces the route's nodes with Model instances, so that the same-line and line-change
        // checks in updateData, which compare Line references, see shared objects; mRoute must be
        // set before this runs.
        super.onLoadContent();

        // Call this ASAP
        setUserVisibleHint(true);

        // Resolve all identifiers from route nodes
        ArrayList<Node> resolvedNodes = new ArrayList<>();
        // Keeps the node order and count, and any node the model cannot resolve stays as it was.
        for(Node node:mRoute.nodes){
            Node nodeResolved = resolveNodeFromModel(node);
            resolvedNodes.add(nodeResolved);
        }
        mRoute.nodes = resolvedNodes;
        mRoute.startNode = resolveNodeFromModel(mRoute.startNode);
        mRoute.goalNode = resolveNodeFromModel(mRoute.goalNode);

        // Empties the screen first so no rows built from the old nodes remain while the list is
        // rebuilt.
        mVm.clear();
        adapter.notifyDataSetChanged();

        updateData();
    }

    private Node resolveNodeFromModel(Node node){

        Model model = Model.getInstance();

        // identifier is compared with Class.toString(), i.e. "class " plus the fully qualified
        // name. A failed lookup falls through to the next kind, and the original node is returned
        // if none matches.
        if(node.identifier.equalsIgnoreCase(LineStation.class.toString())){

            LineStation lineStation = model.getLineStation(node);
            if(lineStation!=null){
                return lineStation;
            }
        }

        if(node.identifier.equalsIgnoreCase(Place.class.toString())){

            Place place = model.getPlace(node);
            if(place!=null){
                return place;
            }
        }

        if(node.identifier.equalsIgnoreCase(Station.class.toString())){

            Station station = model.getStation(node);
            if(station!=null){
                return station;
            }
        }

        // Return this if failure
        return node;
    }
}
