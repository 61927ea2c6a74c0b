/*
 * Hosts a zoomable tile map as the activity's content and manages everything drawn over it: marker
 * icons and info bubbles placed through the marker layout, icons and a path line placed in the
 * scaling layout, plus the current-location and favourite markers. Subclasses fill the map in
 * setupMap, which onCreate calls last, after every marker list and the line view exist. Taps are
 * hit-tested against open bubbles and otherwise clear them, and long presses drop an icon and
 * bubble on the nearest node. GPS updates write the singleton model's current-location node, then
 * show, move or hide its marker. Several placements are posted to the activity handler with short
 * delays so they run after layout and slides settle.
 */
package com.welderel.app.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.qozix.tileview.TileView;
import com.qozix.tileview.markers.MarkerLayout;
import com.welderel.app.R;
import com.welderel.app.extensions.LineRenderingView;
import com.welderel.app.extensions.TileViewExtended;
import com.welderel.app.helpers.Utils;
import com.welderel.app.interfaces.OnServiceGPSTrackerListener;
import com.welderel.app.interfaces.OnTileViewClickListener;
import com.welderel.app.models.Constants;
import com.welderel.app.models.LineStation;
import com.welderel.app.models.Model;
import com.welderel.app.models.Node;
import com.welderel.app.models.Place;
import com.welderel.app.models.Station;
import com.welderel.app.views.maps.MapMarkerBubble;
import com.welderel.app.views.maps.MapMarkerIconCurrentLocationView;
import com.welderel.app.views.maps.MapMarkerIconView;
import com.welderel.app.views.routes.RouteMapMarkerBubble;

import java.util.ArrayList;

public abstract class TileViewActivity extends LoaderActivity
		implements OnTileViewClickListener, OnServiceGPSTrackerListener {

	/**
	 * Das Hybride Konzept: TileView, LineRenderingView, MarkerLayout
	 */

	// MAP
	private TileViewExtended tileView;

	/**
	 * Holds the single current-location marker, or null when none is on the map;
	 * showMapMarkerCurrentLocation creates it only while this is null.
	 */
	private MapMarkerIconCurrentLocationView mapMarkerCurrentLocation;

	protected LineRenderingView lineRenderingView;

	/**
	 * Each list tracks the views it added so the matching remove method can destroy and detach
	 * them; the Persistent lists are emptied only when a remove call passes true, so taps and long
	 * presses leave those icons alone.
	 */
	private ArrayList<View> mapMarkerIcons;
	private ArrayList<MapMarkerBubble> mapMarkerBubbles;
	private ArrayList<RouteMapMarkerBubble> routeMapMarkerBubbles;
	private ArrayList<View> mapScaledIcons;
	private ArrayList<View> mapMarkerIconsPersistent;
	private ArrayList<View> mapScaledIconsPersistent;
	private ArrayList<View> mapMarkerFavourites;

	/**
	 * Passed to the tile view in onCreate; slideToNode and slideToNodes also cap their own target
	 * scales at 2.
	 */
	protected final float mapScaleMin = 0.0f;
	protected final float mapScaleMax = 2.0f;

	/**
	 * Changed only through enableTouch and disableTouch; protected so subclasses can consult it.
	 */
	protected boolean mTouchEnabled = true;
	/**
	 * When set, the next GPS update either slides to the location or shows a toast, then clears
	 * the flag, so a request acts once.
	 */
	protected boolean mSlideToCurrentLocationOnNextLocationUpdate = false;

	protected TileView getTileView() {
		return tileView;
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The tile view must exist before setupMap or any marker method, since all of them reach
		// the marker or scaling layout through it; the id and save flag let the platform save and
		// restore the view's own state.
		tileView = new TileViewExtended(this);
		tileView.setId(R.id.tileview_id);
		tileView.setSaveEnabled(true);
		tileView.setScaleLimits(mapScaleMin, mapScaleMax);
		tileView.getTileCanvasViewGroup().setRenderBuffer(15);
		setContentView(tileView);
		
		lineRenderingView = new LineRenderingView(this);
				
		mapMarkerIcons = new ArrayList<View>();
		mapMarkerBubbles = new ArrayList<MapMarkerBubble>();
		routeMapMarkerBubbles = new ArrayList<RouteMapMarkerBubble>();
		mapScaledIcons = new ArrayList<View>();
		mapMarkerIconsPersistent = new ArrayList<View>();
		mapScaledIconsPersistent = new ArrayList<View>();
		mapMarkerFavourites = new ArrayList<View>();
		
		// Runs last so subclass setup sees initialized lists and line view.
		setupMap();
	}
	
	@Override
	protected void onPause() {

		super.onPause();

		// Tile rendering is paused and resumed together with the activity lifecycle.
		tileView.pause();
	}

	@Override
	protected void onResume() {

		super.onResume();

		tileView.resume();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// Releases the map and line view and drops both references; map methods rely on these
		// fields, so none should run after this point.
		tileView.destroy();
		tileView = null;

		lineRenderingView.reset();
		lineRenderingView = null;	
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {

		super.onSaveInstanceState(state);
	}

	@Override
	public void onRestoreInstanceState(Bundle state) {

		super.onRestoreInstanceState(state);
	}
	
	@Override
	public void onStartupAsyncTaskListenerFinished(Model model, Bundle bundle) {

		super.onStartupAsyncTaskListenerFinished(model, bundle);
		
		// after dataModel got all mapCoordinates from geoCoordinates, LineRenderingView can prepare itself
		lineRenderingView.prepare();
	};
	
	/**
	 *  implement this for individual setup
	 */
	protected abstract void setupMap();	
	
	/**
	 * The incoming coordinates are multiplied by the current scale so they compare with the
	 * bubbles' hit rectangles; at scale 0.5 a tap at (100, 200) tests point (50, 100). Only the
	 * first bubble containing the point handles the tap.
	 */
	@Override
	public void onTileViewClickListenerShortClicked(int x, int y) {
	
		// convert coordinates based on scale
		int tapX = (int) (x * tileView.getScale());
		int tapY = (int) (y * tileView.getScale());

		boolean result = false;

		// user tapped on map marker bubble?
		Rect rect = new Rect();
		for (MapMarkerBubble v : mapMarkerBubbles) {
			v.getHitRect(rect);
			if (rect.contains(tapX, tapY)) {
				if (v != null) {
					v.handleMarkerTab(tapX, tapY);
					result = true;
					break;
				}
			}
		}
		// Missing every regular bubble clears the temporary icons and all regular bubbles;
		// persistent icons stay.
		if (!result) {
			// user tapped an empty spot on the map
			removeMapMarkerIcons(false);
			removeMapMarkerBubbles();
		}

		// Keeps the icons under a hit regular bubble when the route pass misses; route bubbles are
		// cleared on any tap that misses them, even if a regular bubble took it.
		boolean mapMarkerBubbleTapped = result;
		result = false;

		// user tapped on route map marker bubble?
		for (RouteMapMarkerBubble v : routeMapMarkerBubbles) {
			v.getHitRect(rect);
			if (rect.contains(tapX, tapY)) {
				if (v != null) {
					v.handleMarkerTab(tapX, tapY);
					result = true;
					break;
				}
			}
		}
		if (!result) {
			// user tapped an empty spot on the map
			if (!mapMarkerBubbleTapped) {
				removeMapMarkerIcons(false);
			}
			removeRouteMapMarkerBubbles();
		}
	}

	@Override
	public void onTileViewClickListenerLongClicked(int x, int y) {
		
		// drop a marker on the long clicked position
		Node n = Model.getInstance().getNearestNodeWithMapCoordinates(x, y);
		if (n != null) {
			removeMapMarkerIcons(false);
			removeMapMarkerBubbles();
			addMapMarkerIcon(n);
			addMapMarkerBubble(n);
		}
	}
	
	
	// ===========================================================
	// Methods for/from SuperClass/Interface
	// ===========================================================
	
	/**
	 * listener which gets fired from the GPS tracker
	 */
	@Override
	public void onServiceGPSTrackerLocationChanged(double latitude, double longitude) {
		
		Model model = Model.getInstance();
		
		// update model
		model.currentLocationNode.latitude = latitude;
		model.currentLocationNode.longitude = longitude;
		// Map coordinates are recomputed on every update so the stored node stays usable for later
		// slides.
		PointF currentLocationMap = model.mapCoordinateForGeoLocation(latitude, longitude);
		model.currentLocationNode.mapX = currentLocationMap.x;
		model.currentLocationNode.mapY = currentLocationMap.y;

		// Bounds are inclusive, so a point exactly on the map edge counts as on the map; any point
		// outside removes the marker.
		boolean locationXOnMap = model.currentLocationNode.mapX >= 0 && model.currentLocationNode.mapX <= model.mapSizeX;
		boolean locationYOnMap = model.currentLocationNode.mapY >= 0 && model.currentLocationNode.mapY <= model.mapSizeY;

		// update current location marker
		if (locationXOnMap && locationYOnMap) {
			showMapMarkerCurrentLocation(model.currentLocationNode);
		}
		else {
			hideMapMarkerCurrentLocation();
		}

		if (mSlideToCurrentLocationOnNextLocationUpdate) {
			if (locationXOnMap && locationYOnMap) {
				int x = (int) model.currentLocationNode.mapX;
				int y = (int) model.currentLocationNode.mapY;
				// Slides to the location's map point at scale 1.
				getTileView().slideToAndCenterWithScale(x, y, 1f);
			}
			else {
				String msg = getResources().getString(R.string.map_placeNotOnMap);
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
			mSlideToCurrentLocationOnNextLocationUpdate = false;
		}
	}
	
	@Override
	public void onServiceGPSTrackerNetworkProviderNotAvailable() {
		
		// With no network provider the marker is removed and a dialog offers to open the location
		// settings screen; the negative button only cancels.
		hideMapMarkerCurrentLocation();
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		 
		alertDialogBuilder.setTitle(getResources().getString(R.string.gps_settings_title));
		alertDialogBuilder.setMessage(getResources().getString(R.string.gps_settings_message));
		alertDialogBuilder.setPositiveButton(getResources().getString(R.string.gps_settings_positiveButtonText), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(callGPSSettingIntent);
			}
		});
		
		alertDialogBuilder.setNegativeButton(getResources().getString(R.string.gps_settings_negativeButtonText), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		 
		AlertDialog alert = alertDialogBuilder.create();
		
		alert.show();
	}
	
	// ===========================================================
	// Methods
	// ===========================================================
	
	protected void enableTouch() {
		mTouchEnabled = true;
	}
	
	protected void disableTouch() {
		mTouchEnabled = false;
	}
	
	/**
	 * Clears temporary icons and bubbles, loads the nodes into the line view, then adds it as a
	 * scaling group so the path scales together with the map.
	 */
	protected void showLineRenderingView(ArrayList<Node> arrayWithNodes) {
		
		removeMapMarkerIcons(false);
		removeMapMarkerBubbles();	
				
		// use LineRenderingView for tracedPath
		lineRenderingView.initWithNodes(arrayWithNodes);
		
		getTileView().addScalingViewGroup(lineRenderingView);
	}
	
	protected void resetLineRenderingView() {
		
		// Detaches every child of the scaling layout, not only the line view, before resetting the
		// line view.
		tileView.getScalingLayout().removeAllViews();
		lineRenderingView.reset();
	}
	
	/**
	 * @param
	 * usePaddingOnTop: shift the slide target down by a quarter of the view height
	 */
	protected void slideToNode(final Node node, final boolean usePaddingOnTop) {
				
		// A null node returns before anything is posted; otherwise the slide runs after 700 ms and
		// the marker and bubble after 900 ms.
		if (node == null) {
			return;
		}
		
		Handler refreshHandler = getHandler();
		
		refreshHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
			
				TileView tv = getTileView();
				
				int heightScreen = tv.getHeight();
				
				// A quarter of the view height serves both as the edge zone for picking a scale
				// and as the optional downward shift.
				float minPadding = heightScreen / 4.0f;
				
				// set scale to appropriate
				float scale = 0.9f;
				int nodeY = (int) node.mapY;
				int bottomLimit = tv.getBaseHeight() - heightScreen;
				
				// With a view height of 800 the zone is 200: mapY 100 gives 200/100 = 2, mapY 0
				// gives float infinity, and a node below base height minus view height gives
				// (nodeY - bottomLimit)/200; otherwise 0.9 stays. The clamp below keeps every case
				// within 0.9 to 2.
				if (nodeY <= minPadding) {
					scale = minPadding / (float) node.mapY;
				}
				if (nodeY >= bottomLimit) {
					scale = (nodeY - bottomLimit) / minPadding;
				}
				
				scale = Math.max(scale, 0.9f);
				scale = Math.min(scale, 2f);
		
				// The shift is added in unscaled map units before scaling; node (1000, 500) at
				// scale 0.9 with padding 200 targets (900, 630) in scaled pixels.
				float offsetY = usePaddingOnTop ? minPadding : 0;
				
				double slideToDestinationX = node.mapX + 0;
				double slideToDestinationY = node.mapY + offsetY;
				
				slideToDestinationX *= scale;
				slideToDestinationY *= scale;
		
				int x = (int) slideToDestinationX;
				int y = (int) slideToDestinationY;
		
				getTileView().slideToAndCenterWithScale(x, y, scale);
			}
		}, 700);
		
		/**
		 * add marker and bubble 200 ms after the slide so that marker bubble is located correctly in bounding frame
		 */
		refreshHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				addMapMarkerIcon(node);
				addMapMarkerBubble(node);	
			}
		}, 900);
	}
	
	/**
	 * Same as the padded form with no padding.
	 */
	protected void slideToNodes(ArrayList<Node> nodes) {
		
		slideToNodes(nodes, 0f);
	}
	
	/**
	 * @param
	 * padding: 0.0 no padding, 0.1 10 percent padding to each side
	 */
	protected void slideToNodes(ArrayList<Node> nodes, float padding) {

		// Fewer than two nodes, including an empty list, leave the map where it is.
		if (nodes.size() < 2) {
			return;
		}

		// MIN_VALUE == 80000000, MAX_VALUE == 7fffffff
		float widthOfScreen = getTileView().getWidth();
		float heightOfScreen = getTileView().getHeight();		
		
		// find max and min values for both coordinates
		int maxX = Integer.MIN_VALUE;
		int minX = Integer.MAX_VALUE;
		int maxY = Integer.MIN_VALUE;
		int minY = Integer.MAX_VALUE;
		
		for (Node n: nodes) {
			if (n.mapX < minX) {
				minX = (int) n.mapX;
			}
			if (n.mapX > maxX) {
				maxX = (int) n.mapX;
			}
			if (n.mapY < minY) {
				minY = (int) n.mapY;
			}
			if (n.mapY > maxY) {
				maxY = (int) n.mapY;
			}
		}
				
		// expand max and min of widths with respect to padding
		int distanceInWidth = Math.max((maxX - minX), 1);
		int distanceInHeight = Math.max((maxY - minY), 1);
		
		// Padding is a fraction of the span added to each side and truncated by the compound
		// assignment; a span of 1000 with padding 0.1 grows to 1200.
		minX -= padding * distanceInWidth;
		minY -= padding * distanceInHeight;
		
		maxX += padding * distanceInWidth;
		maxY += padding * distanceInHeight;
		
		distanceInWidth = Math.max((maxX - minX), 1);
		distanceInHeight = Math.max((maxY - minY), 1);
		
		int centerX = minX + distanceInWidth / 2;
		int centerY = minY + distanceInHeight / 2;
		
		// The smaller ratio makes the whole box fit; a 1080x1920 view and a 1200x1600 box give 0.9
		// and 1.2, so 0.9.
		float scaleWidth = widthOfScreen / (float) distanceInWidth;
		float scaleHeight = heightOfScreen / (float) distanceInHeight;
		float scale = scaleWidth <= scaleHeight ? scaleWidth : scaleHeight;
		
		// The result is capped at 2, matching the upper scale limit, and the lower clamp keeps it
		// at or above the smaller non-negative ratio.
		scaleWidth = scaleWidth > 2f ? 2f : scaleWidth;
		scaleHeight = scaleHeight > 2f ? 2f : scaleHeight;
		float maxScale = scaleWidth <= scaleHeight ? scaleWidth : scaleHeight;
		scale = scale > maxScale ? maxScale : scale;

		scaleWidth = scaleWidth < 0f ? 0f : scaleWidth;
		scaleHeight = scaleHeight < 0f ? 0f : scaleHeight;
		float minScale = scaleWidth <= scaleHeight ? scaleWidth : scaleHeight;
		scale = scale < minScale ? minScale : scale;

		// Scale is set first; the scroll target is then the center multiplied by that scale,
		// because scrolling works in scaled pixels.
		getTileView().setScaleFromCenter(scale);
		getTileView().scrollToAndCenter((int) (centerX * scale), (int) (centerY * scale));
	}

	// ====================================================================================
	// MapMarkerIcon Handling
	// ====================================================================================
	protected View addMapMarkerIcon(Node node) {
		// Short form: offsets of -1 on both axes and a temporary icon.
		return addMapMarkerIcon(node, -1, -1, false);
	}

	/**
	 * The icon is chosen by exact class, so subclasses of Place, LineStation or Station and any
	 * other node type keep the view's default icon. The returned view is tagged with its icon view
	 * so the remove methods can find and destroy it.
	 */
	protected View addMapMarkerIcon(Node node, float offsetX, float offsetY, boolean persistentIcon) {

		MapMarkerIconView icon = new MapMarkerIconView(tileView.getContext());
		icon.setNode(node);
		
		if (node.getClass() == Place.class) {
			icon.setIcon(R.drawable.marker_icon_place);
		}
		else if (node.getClass() == LineStation.class) {
			icon.setIcon(R.drawable.marker_icon_train);
		}
		else if (node.getClass() == Station.class) {
			icon.setIcon(R.drawable.marker_icon_train);
		}
		
		icon.show();

		View v = tileView.getMarkerLayout().addMarker(icon, (int) node.mapX, (int) node.mapY, offsetX, offsetY);
		v.setTag(icon);

		if (persistentIcon) {
			mapMarkerIconsPersistent.add(v);
		}
		else {
			mapMarkerIcons.add(v);
		}
		
		return v;
	}

	protected void removeMapMarkerIcon(MapMarkerIconView markerView, boolean persistentIcons) {

		// Matches by identity against each tracked view's tag; if the icon is not in the selected
		// list nothing changes. The list entry is removed after the loop so the list is not
		// changed while being iterated.
		ArrayList<View> icons = persistentIcons ? mapMarkerIconsPersistent : mapMarkerIcons;
		
		View viewToRemove = null;
		
		for (View v : icons) {
			MapMarkerIconView current = (MapMarkerIconView) v.getTag();
			if (current != null) {
				if (current != markerView) {
					continue;
				}
				current.hide();
				current.destroy();
				getTileView().getMarkerLayout().removeMarker(v);
				viewToRemove = v;
			}
		}
		
		if (viewToRemove != null) {
			icons.remove(viewToRemove);
		}
	}
	
	protected void removeMapMarkerIcons(boolean persistentIcons) {

		// The flag picks which list is emptied; the other list's icons stay on the map.
		ArrayList<View> icons = persistentIcons ? mapMarkerIconsPersistent : mapMarkerIcons;
		
		for (View v : icons) {
			MapMarkerIconView current = (MapMarkerIconView) v.getTag();
			if (current != null) {
				current.hide();
				current.destroy();
				getTileView().getMarkerLayout().removeMarker(v);
			}
		}
		
		icons.clear();
	}

	// ====================================================================================
	// MapMarkerBubble Handling
	// ====================================================================================
	
	protected void addMapMarkerBubble(final Node node) {
		
		// The bubble sits above the node by 50 dp divided by the scale, with the scale floored at
		// 0.01 so the offset stays finite; at scale 0.5 the value 100 goes to dpToPx. Anchors -0.5
		// and -1 center it horizontally with its bottom at that point.
		final MapMarkerBubble mapMarkerBubble = new MapMarkerBubble(tileView.getContext());
		mapMarkerBubble.setNode(node);	// if set here, nodeTitle and nodeDetail can be adjusted
		
		// TODO: this heightOffset depends on height of MapMarkerBubble, offset is above icon, but below title
		int heightOffset = Utils.dpToPx((int) (50 / (tileView.getScale() <= 0.01f ? 0.01f : tileView.getScale()) ));
		getTileView().getMarkerLayout().addMarker(mapMarkerBubble, (int) node.mapX + 0, (int) node.mapY - heightOffset, -0.5f, -1f);
		mapMarkerBubbles.add(mapMarkerBubble);
		
		// adjust anchor based on distance to edges of TileView
		getHandler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				Rect rect = new Rect();
				mapMarkerBubble.getHitRect(rect);
				
				float scale = tileView.getScale();
				scale = scale <= 0.01f ? 0.01f : tileView.getScale();
				
				int bubbleWidth = rect.right - rect.left;
				int scrollViewWidth = tileView.getWidth();
				int scrollX = tileView.getScrollX();
				// The node's x is scaled to compare with the scroll offset and view width, which
				// are in scaled pixels.
				int nodeX = (int) (node.mapX * scale);
				
				float anchorX = -0.5f;
				float anchorY = -1f;
				
				// TODO: height of bubble depends on the length of the detail, adjust anchor after MarkerBubble has received actual size (hardcoded 50 is wrong)
				float offset = 50 / scale;
				int heightOffset = Utils.dpToPx((int) offset);
				
				MarkerLayout.LayoutParams layoutParams = (MarkerLayout.LayoutParams) mapMarkerBubble.getLayoutParams();
				layoutParams.x = (int) node.mapX + 0;
				layoutParams.y = (int) node.mapY - heightOffset;
				layoutParams.anchorX = anchorX;
				layoutParams.anchorY = anchorY;
				
				// Near the left edge, nodeX is passed with the range from scrollX to half a bubble
				// width further in and the anchors 0 and -0.5; near the right edge, with the last
				// half bubble width of the view and anchors -0.5 and -1.
				if (nodeX - bubbleWidth / 2 < scrollX) {
					anchorX = Utils.linearTransform(nodeX, scrollX, scrollX + bubbleWidth / 2, 0, -0.5f);
					layoutParams.anchorX = anchorX;
				}
				if (nodeX + bubbleWidth / 2 > scrollX + scrollViewWidth) {
					anchorX = Utils.linearTransform(nodeX, scrollX + scrollViewWidth - bubbleWidth / 2, scrollX + scrollViewWidth, -0.5f, -1f);
					layoutParams.anchorX = anchorX;
				}

				getTileView().getMarkerLayout().moveMarker(mapMarkerBubble, layoutParams);
			}
		}, 100);
	}
	
	/**
	 * Destroys and detaches every regular bubble, then empties the list so later taps test only
	 * new bubbles.
	 */
	protected void removeMapMarkerBubbles() {
		for (MapMarkerBubble v : mapMarkerBubbles) {
			if (v != null) {
				v.destroy();
				getTileView().getMarkerLayout().removeMarker(v);
			}
		}
		
		mapMarkerBubbles.clear();
	}
	
	/**
	 * Placed like a regular bubble but without the delayed edge adjustment, and tracked in its own
	 * list so taps clear route bubbles separately.
	 */
	protected void addRouteMapMarkerBubble(Node node) {
		
		final RouteMapMarkerBubble mapMarkerBubble = new RouteMapMarkerBubble(tileView.getContext());
		mapMarkerBubble.setNode(node);	// if set here, nodeTitle and nodeDetail can be adjusted
		
		// TODO: this heightOffset depends on height of MapMarkerBubble, offset is above icon, but below title
		int heightOffset = Utils.dpToPx((int) (50 / (tileView.getScale() <= 0.01f ? 0.01f : tileView.getScale()) ));
		getTileView().getMarkerLayout().addMarker(mapMarkerBubble, (int) node.mapX + 0, (int) node.mapY - heightOffset, -0.5f, -1f);
		routeMapMarkerBubbles.add(mapMarkerBubble);
	}
	
	protected void removeRouteMapMarkerBubbles() {
		for (RouteMapMarkerBubble v : routeMapMarkerBubbles) {
			if (v != null) {
				v.destroy();
				getTileView().getMarkerLayout().removeMarker(v);
			}
		}
		
		routeMapMarkerBubbles.clear();
	}
	
	/**
	 * Added to the scaling layout and positioned by translation in unscaled map coordinates, so it
	 * scales with the map. The offsets are fractions of the icon's measured size: pixels are
	 * converted to dp, multiplied, then back to pixels, so a 40 dp wide icon with offsetX -0.5
	 * moves by dpToPx(-20).
	 */
	protected View addScalingMapMarkerIcon(Node node, float offsetX, float offsetY, boolean persistentIcon) {

		MapMarkerIconView icon = new MapMarkerIconView(tileView.getContext());
		icon.setIconSizeScale(0.5f);
		
		tileView.getScalingLayout().addView(icon);
		
		int width = 0;
		int height = 0;
		// A measure spec of 0 is unspecified mode, letting the icon report its natural size before
		// it has been laid out.
		icon.measure(0, 0);
		width = icon.getMeasuredWidth();
		height = icon.getMeasuredHeight();
		
		width = Utils.pxToDp(width);
		height = Utils.pxToDp(height);
		
		width = Utils.dpToPx((int) (offsetX * width));
		height = Utils.dpToPx((int) (offsetY * height));
		
		int x = (int) (node.mapX + width);
		int y = (int) (node.mapY + height);
		
		icon.setTranslationX(x);
		icon.setTranslationY(y);

		icon.show();
		// Tagging the icon with itself lets the removal method use the same tag lookup as the
		// other marker lists.
		icon.setTag(icon);

		if (persistentIcon) {
			mapScaledIconsPersistent.add(icon);
		}
		else {
			mapScaledIcons.add(icon);
		}
		
		return icon;
	}
	
	protected void removeScalingMapMarkerIcons(boolean persistentIcons) {
		
		// Only the selected list is detached from the scaling layout and emptied.
		ArrayList<View> icons = persistentIcons ? mapScaledIconsPersistent : mapScaledIcons;
		
		for (View v : icons) {
			MapMarkerIconView current = (MapMarkerIconView) v.getTag();
			if (current != null) {
				current.hide();
				current.destroy();
				getTileView().getScalingLayout().removeView(v);
			}
		}
		
		icons.clear();
	}

	/**
	 * The map point is recomputed from the node's geo position. The marker is created once,
	 * centered by its anchors, and every call, the first included, posts a move to the new point
	 * 100 ms later that is skipped if the marker was hidden in between.
	 */
	protected void showMapMarkerCurrentLocation(Node location) {
		
		PointF mapCoordinate = Model.getInstance().mapCoordinateForGeoLocation(location.latitude, location.longitude);
		
		final int x = (int) mapCoordinate.x;
		final int y = (int) mapCoordinate.y;
		
		if (mapMarkerCurrentLocation == null) {
			mapMarkerCurrentLocation = new MapMarkerIconCurrentLocationView(tileView.getContext());
			mapMarkerCurrentLocation.setNode(location);
			
			getTileView().getMarkerLayout().addMarker(mapMarkerCurrentLocation, x, y, -0.5f, -0.5f);
			mapMarkerCurrentLocation.show();
		}

		Handler handler = getHandler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mapMarkerCurrentLocation != null) {
					tileView.getMarkerLayout().moveMarker(mapMarkerCurrentLocation, x, y);
				}
			}
		}, 100);
	}
	
	protected void hideMapMarkerCurrentLocation() {
	
		// Does nothing when no marker exists, so repeated calls are harmless.
		if (mapMarkerCurrentLocation != null) {
			mapMarkerCurrentLocation.destroy();
			getTileView().getMarkerLayout().removeMarker(mapMarkerCurrentLocation);
			mapMarkerCurrentLocation = null;
		}
	}
	
	protected void showMapMarkerFavourites() {
		// Existing favourite markers are removed first so repeated calls never stack duplicates;
		// the favourites are copied before iterating.
		this.hideMapMarkerFavourites();
		
		Model model = Model.getInstance();
		
		ArrayList<Place> allFavourites = new ArrayList<Place>(model.getAllFavourites());
		
		for (Place f : allFavourites) {
			
			MapMarkerIconView icon = new MapMarkerIconView(this.tileView.getContext());
			icon.setNode(f);
			icon.show();
			
			// Only a favourite whose tag matches the home tag, ignoring case, gets the green icon;
			// the rest keep the default.
			if (f.tag != null && f.tag.equalsIgnoreCase(Constants.TAG_HOME)) {
				icon.setIcon(R.drawable.marker_icon_favourite_green);
			}
						
			View v = this.tileView.getMarkerLayout().addMarker(icon, (int) f.mapX, (int) f.mapY, -1f, -1f);
			v.setTag(icon);
			
			mapMarkerFavourites.add(v);
		}
	}
	
	protected void hideMapMarkerFavourites() {
		
		for (View v : mapMarkerFavourites) {
			MapMarkerIconView tag = (MapMarkerIconView) v.getTag();
			if (tag != null) {
				tag.hide();
				tag.destroy();
				getTileView().getMarkerLayout().removeMarker(v);
			}
		}
		
		mapMarkerFavourites.clear();
	}
	
	/**
	 * Any other value, including unknown ones, reports unavailable.
	 */
	protected boolean isMapTypeAvailable(int mapType) {
		
		// only map type 0 is available
		switch (mapType) {
		case Constants.MAP_NORMAL:
			return true;
		case Constants.MAP_ALTERNATIVE:
			return false;
		case Constants.MAP_FARE:
			return false;
		default:
			return false;
		}
	}
}
