/*
 * Finds a public-transport route between two nodes on a background thread and reports it to the
 * hosting Context through OnAsyncTaskRouteOperationListener, with a spinner dialog shown
 * meanwhile. doInBackground hands the endpoints to findRoute, which picks the search goal: the
 * goal Station itself, or up to three line stations near a map point. It then runs
 * optimalRouteFrom, an A* search over the shared Model nodes driven by expandNode, Adjacents,
 * DistanceBetweenNodes and the MinDistanceBetweenNodes estimate, and predecessNode walks the
 * predecessor chain back into the Route and totals its metres and minutes. Every search writes
 * cost, predecessor and walking flags straight onto the Model's nodes and sets errorMessage, so
 * searches must run one after another, and the route reflects the last search's state. Subclasses
 * supply speed and transfer penalty and may override the cost hooks and connection rules.
 */
package com.welderel.app.routings;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.welderel.app.R;
import com.welderel.app.interfaces.OnAsyncTaskRouteOperationListener;
import com.welderel.app.models.Line;
import com.welderel.app.models.LineStation;
import com.welderel.app.models.Model;
import com.welderel.app.models.Node;
import com.welderel.app.models.Route;
import com.welderel.app.models.Station;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Params are the start and goal Node, progress is a percentage, and the result is the Route or
 * null.
 */
public abstract class RouteOperation extends AsyncTask<Node, Integer, Route> {

    /**
     * Endpoints as the A* loop sees them: the estimate, the goal test and the start tie-breaker
     * compare against these rather than against method arguments, so findRoute sets them before
     * each optimalRouteFrom call.
     */
    Node _startVertex;
    Node _goalVertex;
    /**
     * Line stations nearest to the requested start and goal, set in findRoute and passed to
     * IsLineForbiddenBetweenStations for every line that Adjacents considers.
     */
    LineStation _startStation;
    LineStation _goalStation;

    private Context                             mContext;
    private OnAsyncTaskRouteOperationListener   mListener;
    private ProgressDialog                      mProgressDialog;

    /**
     * Per-search A* lists, recreated in optimalRouteFrom and read and changed by expandNode.
     */
    private ArrayList<Node> openList;
    private ArrayList<Node> closedList;

    /**
     * Empty means no failure; it is set by the background search and read in onPostExecute, where
     * a non-empty value wins over any returned route.
     */
    private String  errorMessage;
    private Node    nodeFrom;
    private Node    nodeTo;

    private ArrayList<Node> currentFoundRoute;
    private int             alternativeRouteIndex;

    /**
     * Leaves mContext and mListener unset, while onPreExecute and every error branch read
     * resources from mContext.
     */
    public RouteOperation() { }

    //region AsyncTask

    public RouteOperation(Context context) {
        mContext = context;

        // The context doubles as the listener, so one that does not implement the interface fails
        // here at construction rather than when a result is delivered.
        if(context instanceof OnAsyncTaskRouteOperationListener)
            mListener = (OnAsyncTaskRouteOperationListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement OnAsyncTaskRouteOperationListener");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Cleared per run so onPostExecute's length check reflects only this search.
        errorMessage = "";

        if(null == mProgressDialog) {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(mContext.getResources().getString(R.string.routeOperation_routeAlertTitle));
        }

        mProgressDialog.show();
    }

    @Override
    protected Route doInBackground(Node... params) {

        Route foundRoute;

        // Expects at least two arguments, start then goal; fewer throw
        // ArrayIndexOutOfBoundsException.
        nodeFrom    = params[0];
        nodeTo      = params[1];

        publishProgress(0);

        // The same object, or two nodes under 1 metre apart, count as one place and abort before
        // any search.
        if(nodeFrom == nodeTo || Node.GeoDistanceBetweenNodes(nodeFrom, nodeTo) < 1) {
            errorMessage = mContext.getResources().getString(R.string.routeOperation_sourceAndDestinationAreEqual);
            foundRoute = null;
        } else {
            foundRoute = findRoute(nodeFrom, nodeTo);
            publishProgress(100);
        }

        return foundRoute;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);

        if(null != mProgressDialog) {
            mProgressDialog.setProgress(progress[0]);
        }
    }

    @Override
    protected void onPostExecute(Route route) {
        super.onPostExecute(route);

        if(null != mProgressDialog) {
            mProgressDialog.dismiss();
        }

        // An error message takes precedence, so a route that came back alongside one is not
        // reported.
        if(errorMessage.length() > 0) {
            if(null != mListener) {
                mListener.onAsyncTaskRouteOperationRouteAborted(errorMessage);
            }
        } else {
            if(null != route) {
                if(null != mListener) {
                    mListener.onAsyncTaskRouteOperationRouteFound(route);
                }
            } else {
                // A null route with no message, such as a goal beyond walking range in findRoute,
                // is reported as not found.
                if(null != mListener) {
                    mListener.onAsyncTaskRouteOperationRouteAborted(mContext.getResources().getString(R.string.routeOperation_routeCouldNotBeFound));
                }
            }
        }
    }

    //endregion

    //region A-star

    public Route findRoute(Node startNode, Node goalNode) {

        // A Station goal is searched directly; a map-point goal is reached by searching to nearby
        // line stations and walking the rest. Returns null only when that point is farther than
        // kWalkingLongDistanceMeter from its nearest line station, and an unsearched Route when
        // the model has no nearest station for either end.
        Route foundRoute;
        Model model = Model.getInstance();

        // Start marks from an earlier run are cleared first, since the search reads isStartDummy
        // to treat the first hop as free boarding.
        ArrayList<Node> allNodes = model.getAllNodes();
        for (int i = 0; i < allNodes.size(); i++) {
            Node n = allNodes.get(i);
            n.isStartDummy = false;
            n.isEndDummy = false;
        }

        _startStation = model.getNearestLineStation(startNode);
        _goalStation = model.getNearestLineStation(goalNode);

        if(null == _startStation || null == _goalStation) {
            foundRoute = new Route(startNode, goalNode);
        }
        else {
            // Exact-class checks, so a subclass of Station is handled like a plain map point.
            Boolean isStartVertexStation = startNode.getClass() == Station.class;
            Boolean isGoalVertexStation = goalNode.getClass() == Station.class;

            if(isStartVertexStation) {
                _startVertex = startNode;
                // A Station start is marked as a dummy so Adjacents offers every line boarding
                // there and predecessNode leaves it out of the route.
                _startVertex.isStartDummy = true;
            }
            else
                _startVertex = startNode;

            if(isGoalVertexStation)
                _goalVertex = goalNode;

            if(isGoalVertexStation) {
                foundRoute = optimalRouteFrom(_startVertex, _goalVertex);
            }
            else if(Node.GeoDistanceBetweenNodes(goalNode, _goalStation) < kWalkingLongDistanceMeter()){
                // Starts at the largest double so the first candidate with nodes always wins the
                // time comparison.
                double lowestTravelTime = Double.MAX_VALUE;

                // Candidates are taken in the model's order and only the first three are tried, so
                // that order decides which stations compete.
                ArrayList<LineStation> goalApproachStations = model.getNearbyLineStationsWithMapCoordinates(goalNode);
                Route newFoundRoute = null;
                foundRoute = null;

                // try up to three nearby stations and keep the fastest route (a dead end has no nodes)
                int stationsToCheck = Math.min(3, goalApproachStations.size());
                LineStation fastestGoalStation = null;
                for (int i = 0; i < stationsToCheck; i++) {
                    _goalVertex = goalApproachStations.get(i);
                    newFoundRoute = optimalRouteFrom(_startVertex, _goalVertex);
                    if (newFoundRoute.nodes.size() > 0 && newFoundRoute.travelTimeInMinutes < lowestTravelTime) {
                        lowestTravelTime = newFoundRoute.travelTimeInMinutes;
                        foundRoute = newFoundRoute;
                        fastestGoalStation = goalApproachStations.get(i);
                    }
                }

                // every search resets the nodes' costs, predecessors and walks: the kept one runs again last
                if (null != fastestGoalStation && fastestGoalStation != _goalVertex) {
                    // E.g. with candidates A, B and C and A fastest, C ran last, so A is searched
                    // again to restore its predecessors and walking flags.
                    _goalVertex = fastestGoalStation;
                    foundRoute = optimalRouteFrom(_startVertex, _goalVertex);
                }

                if (null != foundRoute && foundRoute.nodes.size() > 0) {
                    // a dead end tried beside the kept route leaves no error
                    errorMessage = "";

                    // The last node is the chosen goal station; the goal point is appended as a
                    // walking leg only when it lies over 1 metre away, with its predecessor set to
                    // keep the chain consistent.
                    Node station = foundRoute.nodes.get(foundRoute.nodes.size() - 1);

                    if(Node.GeoDistanceBetweenNodes(station, goalNode) > 1) {
                        foundRoute.nodes.add(goalNode);
                        station.needToWalk = true;
                        goalNode.predecessor = station;
                    }
                }
            } else {
                // The goal is farther than walking range from its nearest line station, so no
                // search runs and onPostExecute reports not found.
                return null;
            }

            // Drops a leading node lying within 1 metre of the next one, such as a map start
            // sitting on the first station.
            if (null != foundRoute && foundRoute.nodes.size() > 1) {
                if (Node.GeoDistanceBetweenNodes(foundRoute.nodes.get(0), foundRoute.nodes.get(1))< 1)
                    foundRoute.nodes.remove(0);
            }
        }

        return foundRoute;
    }

    /**
     * Runs A* from startNode until a node within 1 metre of _goalVertex is current; goalNode only
     * labels the Route. Returns null only when both arguments are the same object, while a dead
     * end still returns the Route with errorMessage set.
     */
    public Route optimalRouteFrom(Node startNode, Node goalNode) {

        Route solution;
        Node current;

        if (startNode == goalNode) {
            errorMessage = mContext.getResources().getString(R.string.routeOperation_sourceAndDestinationAreEqual);
            return null;
        }

        // Clears results of any earlier search on the shared nodes, including needToWalk flags
        // that a kept route had set.
        ArrayList<Node> allNodes = Model.getInstance().getAllNodes();
        for (int i = 0; i < allNodes.size(); i++) {
            Node n = allNodes.get(i);
            n.cost = 0;
            n.estimatedCost = 0;
            n.predecessor = null;
            n.needToWalk = false;
        }

        // initialise open and closed lists
        openList    = new ArrayList<>();
        closedList  = new ArrayList<>();

        // add the starting node to the open list ->
        // this initialises the start node as 'current node'
        current = startNode;
        startNode.cost = 0;
        openList.add(current);

        // create a new empty Route
        solution = new Route(startNode, goalNode);

        // while we have not reached our goal:
        while ( current != null && !isGoalConditionMetForNodes(current, _goalVertex)) {
            // expand the current node
             current = expandNode(solution, current);
        }

        // retrace our route backwards
        predecessNode(solution, current);

        return solution;
    }

    /**
     * One A* step: relaxes every neighbour of node, moves node to the closed list and returns the
     * open node with the lowest estimatedCost, or null with errorMessage set when none is left.
     */
    public Node expandNode(Route aRoute, Node node) {

        Node nextNode = null;

        // retrieves all nodes
        ArrayList<Node> expandedNodes = Adjacents(node);

        for (int i = 0; i < expandedNodes.size(); i++) {
            Node successor = expandedNodes.get(i);

            // if we try to find a route between two vertices which are very close, we
            // might happen to check if the starting node is a valid successor
            if (successor == node) {
                continue;
            }

            // if the successor already on the closed list, then continue
            if (closedList.contains(successor)) {
                continue;
            }

            // gives the successor a cost = costOfParent plus distance parent->successor
            double costOfSuccessor = node.cost + DistanceBetweenNodes(node, successor);

            // if the successor is already on the open list, check if it's worth to visit it again
            if (openList.contains(successor)) {
                // The stored entry's cost is compared with the new path, and an equal or cheaper
                // stored cost keeps the old predecessor.
                Node openListNode = openList.get(openList.indexOf(successor));

                //If the old cost is less, forget this successor, next successor, please :)
                if (openListNode != null && openListNode.cost <= costOfSuccessor) {
                    continue;
                }
            }

            // Found a shorter route to the current successor

            successor.predecessor   = node;                                                         // Set the predecessor of the successor
            successor.cost          = costOfSuccessor;                                              // Set the cost of the successor
            // estimatedCost is f = g + h, with h taken from MinDistanceBetweenNodes toward
            // _goalVertex.
            successor.estimatedCost = successor.cost + MinDistanceBetweenNodes(successor, _goalVertex);  // Set the estimated cost to follow the successor to the destination
            openList.add(successor);                                                                // Add the successor to the open list
        }

        // Remove this node from the 'To be expanded' list
        openList.remove(node);

        // Add this node to the 'already been expanded' list
        closedList.add(node);

        // Sorting a copy leaves openList's order untouched for the contains and remove calls of
        // later steps.
        ArrayList<Node> possibleNextNodes = new ArrayList<>();
        possibleNextNodes.addAll(openList);

        // Return the cheapest node as 'next node'
        if (possibleNextNodes.size() == 0) {
            // we reached a dead end
            errorMessage = mContext.getResources().getString(R.string.routeOperation_routeDoesNotExist);
            nextNode = null;
        } else {
           // Collections.sort is stable, so among equal estimates the node added to the open list
           // earliest is chosen.
           Collections.sort(possibleNextNodes, new Comparator<Node>() {
               @Override
               public int compare(Node lhs, Node rhs) {

                   if(lhs.estimatedCost == rhs.estimatedCost)
                       return 0;

                   return lhs.estimatedCost > rhs.estimatedCost ? 1 : -1;
               }
           });

            nextNode = possibleNextNodes.get(0);
        }

        return nextNode;
    }

    /**
     * A map point reaches line stations within walking range; a start Station reaches the line
     * station of every allowed line there. A line station reaches the stops before and after its
     * station on each line serving it, plus subclass extra connections that pass the block and
     * service-time checks.
     */
    public ArrayList<Node> Adjacents(Node node) {

        ArrayList<Node> successorNodes = new ArrayList<>();
        Model model = Model.getInstance();

        boolean isNodeLineStation    = (node.getClass() == LineStation.class);
        boolean isNodeStation        = (node.getClass() == Station.class);

        // Any node whose class is neither exactly LineStation nor Station is treated as a point on
        // the map.
        if(!isNodeLineStation && !isNodeStation) {
            ArrayList<LineStation> nearbyLineStations = model.getNearbyLineStationsWithMapCoordinates(node);

            for(LineStation station : nearbyLineStations) {
                // Range is measured to the station itself, not to the line station object.
                double distance = Node.GeoDistanceBetweenNodes(node, station.station);
                if(distance < kWalkingLongDistanceMeter())
                    successorNodes.add(station);
            }

            return successorNodes;
        }

        Station station = null;

        if(isNodeLineStation) {
            LineStation lineStation = (LineStation) node;
            station = lineStation.station;
        }
        else
            station = (Station) node;

        // iterate over all lines
        for(Line line : model.getLinesForStation(station)) {

            if(IsLineForbiddenBetweenStations(line, _startStation, _goalStation))
                continue;

            // if we are on the starting station - all lines are possible
            if(node.isStartDummy) {
                // Boarding at the start adds no neighbours along the line yet; those come when
                // this line station is expanded.
                LineStation lineStation = model.getLineStationForLineAndStation(line, station);
                if(null != lineStation)
                    successorNodes.add(lineStation);

                continue;
            }

            // The model must list the station on every line getLinesForStation returns for it, or
            // index -1 makes the get below throw.
            int lineStationIndex = -1;
            for(int i = 0; i < line.lineStations.size(); i++) {
                LineStation currentLineStation = line.lineStations.get(i);
                if(currentLineStation.station == station) {
                    lineStationIndex = i;
                    break;
                }
            }

            LineStation currentStation  = line.lineStations.get(lineStationIndex);
            LineStation prevStation     = null;
            LineStation nextStation     = null;

            // prev station
            if(lineStationIndex > 0)
                prevStation= line.lineStations.get(lineStationIndex - 1);

            // next station
            if(lineStationIndex < line.lineStations.size() - 1)
                nextStation = line.lineStations.get(lineStationIndex + 1);

            // Going back is barred when the previous stop is an end station, going forward when
            // the current one is; contains keeps the same stop from being added twice across
            // lines.
            if(prevStation != null && !prevStation.isEndStation() && !successorNodes.contains(prevStation))  {
                successorNodes.add(prevStation);
            }

            if(nextStation != null && !currentStation.isEndStation() && !successorNodes.contains(nextStation)) {
                successorNodes.add(nextStation);
            }
        }

        // Extra connections
        ArrayList<LineStation> extraConnections = new ArrayList<> ();

        // For any node other than a start dummy the cast below to LineStation applies, so a plain
        // Station must be a start dummy to reach this point safely.
        if(!node.isStartDummy) {
            ArrayList<LineStation> transfers = ExtraConnectionsFromStation((LineStation) node);
            if(transfers.size() > 0) {
                extraConnections.addAll(transfers);
            }
        }

        // remove optional extra connections that are not allowed
        for (LineStation nextPossibleStation : extraConnections) {

            // Extra connections are added without the duplicate check used for line neighbours.
            boolean connectionBlocked   = BlockConnectionFromStation((LineStation) node, nextPossibleStation);
            boolean serviceTimeOk       = ServiceTimeOkForStation(nextPossibleStation);

            if (!connectionBlocked && serviceTimeOk)
                successorNodes.add(nextPossibleStation);
        }

        return successorNodes;
    }

    /**
     * Rebuilds solution from the predecessor chain ending at from, then totals metres and minutes
     * leg by leg; if solution already held nodes, that older result is restored when it was
     * faster.
     */
    private void predecessNode(Route solution, Node from) {

        Route bestRoute = null;
        if(solution.nodes.size() > 0)
            bestRoute = new Route(solution);

        if(bestRoute != null)
            solution.nodes.clear();

        Node rover = from;

        while(rover != null) {
            // The start dummy is left out, so a Station start yields a route beginning at its
            // first line station.
            if (!rover.isStartDummy)
                solution.nodes.add(0, rover);

            rover = rover.predecessor;
        }

        if(solution.nodes.size() > 1) {
            solution.distanceInMeters        = 0;
            solution.travelTimeInMinutes    = 0;

            for(int i = 1; i < solution.nodes.size(); i++) {
                Node prev = solution.nodes.get(i-1);
                Node current = solution.nodes.get(i);

                boolean prevIsLineStation    = prev.getClass() == LineStation.class;
                boolean currentIsLineStation = current.getClass() == LineStation.class;

                // iterate over all possibly reachable station
                prev.needToWalk = true;

                // A leg counts as riding only when the previous stop's station is served by the
                // next stop's line; otherwise the previous node keeps needToWalk.
                if(prevIsLineStation && currentIsLineStation) {

                    LineStation prevLine    = (LineStation) prev;
                    LineStation currentLine = (LineStation) current;

                    Iterator<Line> adjacentLines = Model.getInstance().getLinesForStation(prevLine.station).iterator();
                    while(adjacentLines.hasNext()) {
                        if(adjacentLines.next() == currentLine.line) {
                            prev.needToWalk = false;
                            break;
                        }
                    }
                }

                double distanceMeters = Node.GeoDistanceBetweenNodes(prev, current);

                solution.distanceInMeters += distanceMeters;

                // Legs with a map point at either end are priced as walking; stop-to-stop legs use
                // TravelCostBetweenStations, which prices transfers itself.
                if(!prevIsLineStation || !currentIsLineStation)
                    solution.travelTimeInMinutes += WalkingTimeMinutesForDistance(distanceMeters);
                else
                    solution.travelTimeInMinutes += TravelCostBetweenStations((LineStation) prev, (LineStation) current);
            }
        }

        // E.g. an older 12-minute result beats a new 15-minute one and is copied back, while a tie
        // keeps the new route.
        if(bestRoute != null &&  solution.travelTimeInMinutes > bestRoute.travelTimeInMinutes) {
            solution.nodes.clear();
            solution.nodes.addAll(bestRoute.nodes);
            solution.distanceInMeters = bestRoute.distanceInMeters;
            solution.travelTimeInMinutes = bestRoute.travelTimeInMinutes;
        }
    }

    /**
     * Actual step cost in minutes. Between stations a plain Station stands for its first line
     * station from the model, and a step out of the start dummy costs only the line's tie-breaker.
     * Other steps cost walking time, plus the tie-breaker when walking from _startVertex onto a
     * line.
     */
    protected double DistanceBetweenNodes(Node node1, Node node2) {

        double returnValue;

        if(isStationTravelBetween(node1, node2)) {

            Model model = Model.getInstance();

            // getLineStationsForStation must return at least one entry for such a Station, or
            // get(0) throws.
            LineStation prev = node1.getClass() == LineStation.class ? (LineStation) node1 : model.getLineStationsForStation((Station) node1).get(0);
            LineStation current = node2.getClass()  == LineStation.class ? (LineStation) node2 : model.getLineStationsForStation((Station)node2).get(0);

            // starting from first station
            if(node1.isStartDummy)
                returnValue = TransferTieBreakerForLine(current.line);
            else
                returnValue = TravelCostBetweenStations(prev, current);
        }
        else {
            // walking distance
            double distanceMeters = Node.GeoDistanceBetweenNodes(node1, node2);

            returnValue = WalkingTimeMinutesForDistance(distanceMeters);

            if(node1 == _startVertex) {

                if(node2.getClass() == LineStation.class)
                    returnValue += TransferTieBreakerForLine(((LineStation)node2).line);
            }
        }
        return returnValue;
    }

    /**
     * Estimate in minutes toward the goal, used only in estimatedCost. For stops it takes the
     * cheapest straight-line bound to the goal's station over every line serving that station, and
     * leaving the start dummy estimates zero.
     */
    protected double MinDistanceBetweenNodes(Node node1, Node node2) {
        double returnValue;

        if(isStationTravelBetween(node1, node2)) {

            Model model = Model.getInstance();

            LineStation prev        = node1.getClass() == LineStation.class ? (LineStation) node1 : model.getLineStationsForStation((Station) node1).get(0);
            LineStation current     = node2.getClass() == LineStation.class ? (LineStation) node2 : model.getLineStationsForStation((Station) node2).get(0);

            // starting from first station
            if(node1.isStartDummy)
                returnValue = 0;
            else {
                // check if there might be other paths to reach the goal (same station, other line)
                double viaCurrentLine = MinimumTravelCostBetweenStations(prev, current);

                ArrayList<Line> adjacentLines = model.getLinesForStation(current.station);
                for(Line line : adjacentLines) {
                    if(line == current.line)
                        continue;

                    double lowerBoundViaOtherLine = MinimumTravelCostBetweenStations(prev, model.getLineStationForLineAndStation(line, current.station));

                    if(lowerBoundViaOtherLine < viaCurrentLine)
                        viaCurrentLine = lowerBoundViaOtherLine;
                }

                returnValue = viaCurrentLine;
            }
        }
        else {
            // For a map point the bound uses straight-line distance at SpeedKmPerMin, not walking
            // time.
            returnValue = MinimumTravelCostBetweenNodes(node1, node2);
            if(node1 == _startVertex) {

                if(node2.getClass() == LineStation.class)
                    returnValue += TransferTieBreakerForLine(((LineStation)node2).line);
            }
        }
        return returnValue;
    }

    /**
     * When station sits at either named end, adds every line station of the opposite end to array;
     * ends are matched by name rather than identity, and a station named like both ends gets both
     * lists.
     */
    protected void fillExtraStations(ArrayList<LineStation> array, final LineStation station, final Station from, final Station to) {

        // helper to check extra connections value
        Model model = Model.getInstance();

        if(station.station.name.equals(from.name)) {
            final ArrayList<LineStation> toStations = model.getLineStationsForStation(to);
            if(toStations.size() > 0) {
                array.addAll(toStations);
            }
        }

        if(station.station.name.equals(to.name)) {
            final ArrayList<LineStation> fromStations = model.getLineStationsForStation(from);
            if(fromStations.size() > 0) {
                array.addAll(fromStations);
            }
        }
    }

    //endregion

    public boolean isGoalConditionMetForNodes(Node currentNode, Node goalNode) {

        // Distance, not identity: any node within 1 metre of the goal ends the search.
        return Node.GeoDistanceBetweenNodes(currentNode, goalNode) < 1;
    }

    /**
     * Exact classes only, so subclasses of Station or LineStation count as map points and are
     * priced by walking.
     */
    public boolean isStationTravelBetween(Node node1, Node node2) {

        boolean node1IsStationOrLine    = node1.getClass() == Station.class || node1.getClass() == LineStation.class;
        boolean node2IsStationOrLine    = node2.getClass() == Station.class || node2.getClass() == LineStation.class;

        return node1IsStationOrLine && node2IsStationOrLine;
    }

    /**
     * True only for a commuter line whose two stations each have at least one non-commuter line; a
     * station with no lines counts as all-commuter, and under the default isCommuterLine this is
     * always false.
     */
    protected boolean isOptionalCommuterOnLine(Line line, LineStation from, LineStation to) {

        boolean isCommuter = isCommuterLine(line);

        boolean allFromCommuter = true;
        boolean allToCommuter   = true;

        Model model = Model.getInstance();

        for(Line fromLine : model.getLinesForStation(from.station)){

            if(!isCommuterLine(fromLine)) {
                allFromCommuter = false;
                break;
            }
        }

        for(Line toLine : model.getLinesForStation(to.station)){

            if(!isCommuterLine(toLine)) {
                allToCommuter = false;
                break;
            }
        }

        return isCommuter && !allFromCommuter && !allToCommuter;
    }

    //region Helper

    protected double MinimumTravelCostBetweenNodes(Node node1, Node node2) {
        // Straight-line minutes: metres to km, divided by km per minute; e.g. 3000 m at 0.5 km/min
        // gives 6.
        double directDistance = Node.GeoDistanceBetweenNodes(node1, node2);
        return directDistance / 1000.0 / SpeedKmPerMin();
    }

    /**
     * Straight-line ride time, plus TransferPenaltyMinutes when the lines are not directly
     * connected, plus 0.1 when the lines differ. E.g. 2000 m at 1 km/min with a 5-minute penalty
     * costs 2 on the same line and 7.1 across lines under the default
     * DirectConnectionExistsBetweenLine.
     */
    protected double MinimumTravelCostBetweenStations(LineStation station1, LineStation station2) {

        double directDistance = (Node.GeoDistanceBetweenNodes(station1, station2));
        double directTravelCost = directDistance / 1000.0 / SpeedKmPerMin();

        if(!DirectConnectionExistsBetweenLine(station1.line, station2.line))
            directTravelCost += TransferPenaltyMinutes();

        if(station1.line != station2.line)
            directTravelCost += 0.1f;

        return directTravelCost;
    }

    /**
     * If the second stop's line does not serve the first stop's station, the step is a walk plus
     * the transfer penalty; otherwise it is a ride at SpeedKmPerMin, with tie-breakers and the
     * penalty added when the lines are not directly connected.
     */
    protected double TravelCostBetweenStations(LineStation station1, LineStation station2) {

        double distanceMeters = Node.GeoDistanceBetweenNodes(station1.station, station2.station);

        // check if the stations are adjacent
        boolean isSameLineStation = true;
        // Stays true only when no line at station1's station is station2's line, which selects the
        // walking branch below.
        Model model = Model.getInstance();

        for(Line line : model.getLinesForStation(station1.station)) {
            if(line == station2.line) {
                isSameLineStation = false;
                break;
            }
        }

        if(isSameLineStation)
            return WalkingTimeMinutesForDistance(distanceMeters) + TransferPenaltyBetweenStations(station1, station2) + (station1.line == station2.line ? 0: 0.1);

        double distance = distanceMeters;
        double timeMinutes = distance / 1000.0f / SpeedKmPerMin();

        boolean DirectConnectionForLineExists = DirectConnectionExistsBetweenLine(station1.line, station2.line);

        // Add transfer penalties if needed
        if (!DirectConnectionForLineExists)
            timeMinutes += TransferTieBreakerAtStation(station1.station) + TransferTieBreakerForLine(station2.line) + TransferPenaltyBetweenStations(station1, station2);

        if(station1.line != station2.line)
            timeMinutes += 0.1;

        // the slow down factor scales the travel time, but not the transfer penalty
        double slowDownFactor = SlowDownFactorBetweenStations(station1, station2);
        // E.g. 1000 m at 0.5 km/min is 2 minutes; across lines with penalty 4 and zero
        // tie-breakers it is 6.1, times 1.5 gives 9.15, minus 0.5 × 4 gives 7.15, so the 0.1 and
        // tie-breakers scale but the penalty does not.
        if(slowDownFactor > 1) {
            timeMinutes *= slowDownFactor;
            if (!DirectConnectionForLineExists)
                timeMinutes -= (slowDownFactor - 1) * TransferPenaltyBetweenStations(station1, station2);
        }

        return timeMinutes;
    }

    /**
     * The first 300 m count at face value and any excess at 1.4 times, all at 80 m per minute;
     * e.g. 500 m becomes 580 m, or 7.25 minutes, and 240 m is 3 minutes.
     */
    private double WalkingTimeMinutesForDistance(double distanceMeters) {

        double walkingDistanceMeters = distanceMeters;

        if( walkingDistanceMeters > 300 )
            walkingDistanceMeters = (walkingDistanceMeters - 300) * 1.4 + 300;

        double walkingTimeMinutes = walkingDistanceMeters / 80;

        return walkingTimeMinutes;
    }

    //endregion

    //region Bools

    public boolean ServiceTimeOkForStation(LineStation from) { return true; }
    /**
     * The default rules allow every line, connection and service time.
     */
    public boolean IsLineForbiddenBetweenStations(Line line, LineStation from, LineStation to) { return false; }
    public boolean BlockConnectionFromStation(LineStation source, LineStation target) { return false; }
    /**
     * Lines connect directly only when they are the same object, and a null line never does.
     */
    public boolean DirectConnectionExistsBetweenLine(Line line1, Line line2) {

        if(line1 == null || line2 == null)
            return false;

        return line1 == line2;
    }

    //endregion

    //region Abstract

    protected abstract double SpeedKmPerMin();
    /**
     * Subclasses supply ride speed in km per minute and the transfer penalty in minutes; a zero
     * speed makes ride costs infinite rather than throwing, since the division is in double.
     */
    protected abstract double TransferPenaltyMinutes();

    //endregion

    //region Virtual

    protected boolean isCommuterLine(Line line) { return false; }
    /**
     * By default there are no extra connections, so Adjacents only follows line neighbours.
     */
    protected ArrayList<LineStation> ExtraConnectionsFromStation(LineStation from) {
        ArrayList<LineStation> empty = new ArrayList<>();
        return empty;
    }

    /**
     * The default factor 1 leaves ride times unscaled, since TravelCostBetweenStations applies
     * only factors above 1.
     */
    protected double SlowDownFactorBetweenStations(LineStation from, LineStation to) { return 1; }
    /**
     * The per-pair penalty defaults to the fixed TransferPenaltyMinutes, and both tie-breakers
     * default to zero.
     */
    protected double TransferPenaltyBetweenStations(LineStation from, LineStation to) { return TransferPenaltyMinutes(); }
    protected double TransferTieBreakerForLine(Line line) { return 0; }
    protected double TransferTieBreakerAtStation(Station station) { return 0; }

    /**
     * False when source's station is not on target's line. Otherwise both positions are looked up
     * by station on target's line; e.g. on a line A, B, C a source at C with target at B gives
     * true, and a source at A gives false.
     */
    public boolean isBlockedUnidirectionFromStation(LineStation source, LineStation target) {

        Model model = Model.getInstance();

        // check if source is station of target
        if(model.getLineStationForLineAndStation(target.line, source.station) == null)
            return false;

        // map all stations of target line
        int sourceIndex = target.line.lineStations.size();
        // Both indexes start at the line's size to mean not found, and a target left there can
        // never be matched by a source index.
        int targetIndex = target.line.lineStations.size();

        for(int i = 0; i < target.line.lineStations.size(); i++) {
            LineStation station = target.line.lineStations.get(i);
            if(source.station == station.station) {
                sourceIndex = i;
                break;
            }
        }

        for(int i = 0; i < target.line.lineStations.size(); i++) {
            LineStation station = target.line.lineStations.get(i);
            if(target.station == station.station) {
                targetIndex = i;
                break;
            }
        }

        // blocked if source directly follows target on the line
        return sourceIndex == targetIndex + 1;
    }

    /**
     * Walking range in metres, used both in Adjacents to list line stations reachable on foot and
     * in findRoute to decide whether a map goal can be reached at all.
     */
    public double kWalkingLongDistanceMeter() {
        return 2500;
    }

    //endregion
}
