/*
 * Abstract base activity that drives a tile map and a sliding-up panel whose content area shows
 * one fragment at a time for search, routing, favourites, settings and map details. Fragments and
 * map views report user actions through listener callbacks. The activity answers by replacing the
 * panel fragment with a back-stack entry, changing the panel state, or switching between normal,
 * line and route rendering modes, and the mode decides which of three bottom views is shown.
 * Startup completes in onStartupAsyncTaskListenerFinished, which relies on the views bound in
 * onCreate. The map tile set and the favourites display are read from default shared preferences;
 * subclasses supply startApp and may override the route operation factory.
 */
package com.welderel.app.activities;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.PermissionChecker;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.welderel.app.MainApplication;
import com.welderel.app.R;
import com.welderel.app.fragments.FavouriteFragment;
import com.welderel.app.fragments.MapFragment;
import com.welderel.app.fragments.RouteFragment;
import com.welderel.app.fragments.RouteResultFragment;
import com.welderel.app.fragments.SearchLineFragment;
import com.welderel.app.fragments.SearchLinesFragment;
import com.welderel.app.fragments.SearchStationsFragment;
import com.welderel.app.fragments.SettingsFragment;
import com.welderel.app.helpers.AdHelper;
import com.welderel.app.helpers.Utils;
import com.welderel.app.interfaces.OnAsyncTaskRouteOperationListener;
import com.welderel.app.interfaces.OnFragmentCommonListener;
import com.welderel.app.interfaces.OnFragmentFavouriteListener;
import com.welderel.app.interfaces.OnFragmentMapListener;
import com.welderel.app.interfaces.OnFragmentNavigationListener;
import com.welderel.app.interfaces.OnFragmentRouteListener;
import com.welderel.app.interfaces.OnFragmentRouteResultListener;
import com.welderel.app.interfaces.OnFragmentSearchLineListener;
import com.welderel.app.interfaces.OnFragmentSearchLinesListener;
import com.welderel.app.interfaces.OnFragmentSearchStationsListener;
import com.welderel.app.interfaces.OnFragmentSettingsListener;
import com.welderel.app.interfaces.OnFragmentTopListener;
import com.welderel.app.interfaces.OnGoogleMapsFragmentListener;
import com.welderel.app.interfaces.OnInfoLineListener;
import com.welderel.app.interfaces.OnInfoRouteListener;
import com.welderel.app.interfaces.OnMapMarkerBubbleListener;
import com.welderel.app.interfaces.OnMapMarkerIconListener;
import com.welderel.app.interfaces.OnMapSwitcherListener;
import com.welderel.app.interfaces.OnRouteMapMarkerBubbleListener;
import com.welderel.app.interfaces.OnSearchNavigationListener;
import com.welderel.app.models.Constants;
import com.welderel.app.models.Line;
import com.welderel.app.models.LineStation;
import com.welderel.app.models.Model;
import com.welderel.app.models.Node;
import com.welderel.app.models.Place;
import com.welderel.app.models.Route;
import com.welderel.app.models.Station;
import com.welderel.app.routings.RouteOperation;
import com.welderel.app.services.GPSTracker;
import com.welderel.app.views.LineInfoView;
import com.welderel.app.views.NavigationView;
import com.welderel.app.views.RouteInfoView;
import com.welderel.app.views.maps.MapMarkerIconView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements every listener interface used by the fragments, map markers and info views, so each
 * component calls back into this one activity, and the activity owns all panel and fragment
 * transitions.
 */
public abstract class MainActivity extends TileViewActivity implements OnMapMarkerBubbleListener, OnRouteMapMarkerBubbleListener,
		OnFragmentCommonListener, OnFragmentNavigationListener, OnFragmentTopListener, OnFragmentSearchStationsListener, OnFragmentSearchLinesListener,
		OnFragmentSearchLineListener, OnFragmentRouteListener, OnFragmentRouteResultListener, OnAsyncTaskRouteOperationListener,
		OnFragmentFavouriteListener, OnFragmentSettingsListener, OnFragmentMapListener, OnMapMarkerIconListener, OnInfoRouteListener, OnInfoLineListener,
		OnMapSwitcherListener, OnSearchNavigationListener, OnGoogleMapsFragmentListener, FragmentManager.OnBackStackChangedListener {

	/** CURRENT MODE **/
	/* 0 = normal mode */
	/* 1 = line rendering mode */
	/* 2 = route rendering mode */
	protected int CURRENT_MODE = Constants.MODE_NORMAL;
	/**
	 * Selected tile set, one of the Constants.MAP_ values; loadSavedMapType and
	 * onFragmentSettingsMapTypeChanged keep it equal to the KEY_SETTINGS_MAP_TYPE preference
	 * before passing it to switchMapType.
	 */
	protected int CURRENT_MAP = Constants.MAP_NORMAL;
	/**
	 * Replaced with a new factory result on each route button click; it stays null when the
	 * factory returns null, and then no route search starts.
	 */
	protected RouteOperation mRouteOperation;
	/**
	 * handleAdvertisement sets the top margin of this container so that the panel content sits
	 * below a visible banner.
	 */
	protected LinearLayout mSlidingContainer;
	/**
	 * Hidden with a height of zero from onCreate on, so the panel only appears when a callback
	 * expands or anchors it.
	 */
	protected SlidingUpPanelLayout mSlidingPanel;
	/**
	 * showBottomInfoView keeps exactly one of these three bottom views visible and sets the other
	 * two to INVISIBLE.
	 */
	protected NavigationView mNavigationView;
	protected RouteInfoView mRouteInfoView;
	protected LineInfoView mLineInfoView;
	/**
	 * Frame in the main content that hosts the tile view added in onCreate.
	 */
	protected FrameLayout contentLayout;
	/**
	 * Exists only between onResume and onPause: it is created in onResume, then destroyed and set
	 * to null in onPause, so any code that runs outside that window must check for null.
	 */
	protected GPSTracker gpsTracker;
	// the answer to the storage permission request resumes the activity: ask once, not on every resume
	private boolean mStoragePermissionAsked = false;

	/**
	 * defined abstract methods
	 */

	protected abstract void startApp();

	/**
	 * Runs once the startup task has produced the model. Favourites are shown or hidden first.
	 * startApp and the hidden panel with the navigation view only happen on a fresh start. The
	 * info view for the current mode is then reapplied, the stored map type is loaded, and the
	 * advertisement check is deferred.
	 */
	@Override
	public void onStartupAsyncTaskListenerFinished(Model model, Bundle savedInstanceState) {
		// call parent
		super.onStartupAsyncTaskListenerFinished(model, savedInstanceState);

		/**
		 * start subclassed app
		 */
		loadSettings();
		// A non-null bundle means the activity is being recreated, so startApp and the initial
		// panel reset are skipped and the restored fragment and panel state stay as they are.
		if (savedInstanceState == null) {
			startApp();
			showBottomInfoView(Constants.INFOVIEW_NAVIGATION);
			mSlidingPanel.setPanelState(PanelState.HIDDEN);
		}
		// This runs on both paths, so the bottom view always matches CURRENT_MODE after startup.
		handleCurrentMode();
		loadSavedMapType();
		// The banner is handled 3000 ms after startup instead of at once.
		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				handleAdvertisement();
			}
		}, 3000);
	}

	/**
	 * Only forwards the error to the parent; this class does nothing more when startup is aborted.
	 */
	@Override
	public void onStartupAsyncTaskListenerAborted(String error) {
		super.onStartupAsyncTaskListenerAborted(error);
	}

	/**
	 * OnMapMarkerBubbleListener
	 */

	@Override
	public void onMapMarkerBubbleIconClicked(Node node) {
		// Touch stays disabled while the route fragment is swapped in and the panel expands; it is
		// re-enabled after 300 ms, and the marker bubble is cleared after 500 ms, once the panel
		// covers the map.
		disableTouch();

		// check if fragment already exists
		Model model = Model.getInstance();
		// A fragment that the manager already holds under TAG_ROUTE is reused and gets new
		// arguments instead of a second instance being created.
		RouteFragment fragment = (RouteFragment) getSupportFragmentManager().findFragmentByTag("TAG_ROUTE");
		if (fragment == null)
			fragment = new RouteFragment();

		Bundle args = new Bundle();
		// With a valid location, the current position prefills the start field. The tapped node
		// only becomes the destination when it lies more than 1 away according to
		// GeoDistanceBetweenNodes; a tapped node at distance 0 or 1 leaves the destination empty.
		// Without a location, the tapped node becomes the start.
		if (model.CurrentLocationValid()) {
			args.putString("KEY_TEXT_FROM", model.currentLocationNode.name);
			if (Node.GeoDistanceBetweenNodes(model.currentLocationNode, node) > 1) {
				args.putString("KEY_TEXT_TO", node.name);
			}
			else {
				args.putString("KEY_TEXT_TO", "");
			}
		}
		else {
			args.putString("KEY_TEXT_FROM", node.name);
			args.putString("KEY_TEXT_TO", "");
		}
		fragment.setArguments(args);

		// replace
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Replace removes whatever fragment is currently in sliding_content, so the panel shows
		// only the route fragment.
		transaction.replace(R.id.sliding_content, fragment, "TAG_ROUTE");
		transaction.addToBackStack(null); // required for back navigation
		transaction.commit(); // commit all transactions

		// update ui
		mSlidingPanel.setPanelState(PanelState.EXPANDED);

		// remove touch lock
		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				enableTouch();
			}
		}, 300);

		// remove bubble
		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Both map marker icons and bubbles are removed, so no overlay from the tap stays
				// on the map.
				removeMapMarkerIcons(false);
				removeMapMarkerBubbles();
			}
		}, 500);
	}

	@Override
	public void onMapMarkerBubbleContentClicked(Node node) {
		// Opens the map detail fragment for the tapped node, which is passed as a parcelable under
		// KEY_NODE. The touch lock and bubble removal use the same 300 ms and 500 ms timing as the
		// icon click.
		disableTouch();

		// check if fragment already exists
		MapFragment fragment = (MapFragment) getSupportFragmentManager().findFragmentByTag("TAG_MAP");
		// Reused if it is already present under TAG_MAP, as with the route fragment.
		if (fragment == null)
			fragment = new MapFragment();

		Bundle args = new Bundle();
		args.putParcelable("KEY_NODE", node);
		fragment.setArguments(args);

		// replace
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.sliding_content, fragment, "TAG_MAP");
		transaction.addToBackStack(null); // required for back navigation
		transaction.commit(); // commit all transactions

		// update ui
		mSlidingPanel.setPanelState(PanelState.EXPANDED);

		// remove touch lock
		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				enableTouch();
			}
		}, 300);

		// remove bubble
		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				removeMapMarkerIcons(false);
				removeMapMarkerBubbles();
			}
		}, 500);
	}

	/**
	 * OnFragmentCommonListener
	 */

	@Override
	public void onFragmentCommonBack() {
		// same as on back
		onBackPressed();
	}

	@Override
	public void onFragmentCommonBecameVisible(View scrollView) {
		// The panel uses this view to tell scrolling of the fragment content apart from dragging
		// of the panel; onBackStackChanged and clearFragmentsBackStack reset it to null.
		mSlidingPanel.setScrollableView(scrollView);
	}

	@Override
	public void onFragmentCommonConfigurationsChanged(String key) {
		// Forwards the preference key to handleConfigurationChange, which settings and favourites
		// share.
		handleConfigurationChange(key);
	}

	/**
	 * OnFragmentTopListener
	 */

	@Override
	public void onFragmentTopCloseButtonClicked() {
		// hide keyboard
		hideKeyboardFrom(getBaseContext(), getTileView());

		// handle current mode
		handleCurrentMode();

		// close sliding panel
		getHandler().postDelayed(new Runnable() {
			// The 10 ms delay lets the keyboard hide and the bottom view change run before the
			// panel is hidden and every back-stack entry is popped.
			@Override
			public void run() {
				mSlidingPanel.setPanelState(PanelState.HIDDEN);
				clearFragmentsBackStack();
			}
		}, 10);
	}

	/**
	 * private
	 */

	private void handleCurrentMode() {
		// Maps the mode to a bottom view: MODE_SHOW_LINE shows the line info, MODE_SHOW_ROUTE the
		// route info, and any other value, including MODE_NORMAL, the navigation view.
		switch (CURRENT_MODE) {
			case Constants.MODE_SHOW_LINE:
				showBottomInfoView(Constants.INFOVIEW_LINEINFO);
				break;
			case Constants.MODE_SHOW_ROUTE:
				showBottomInfoView(Constants.INFOVIEW_ROUTEINFO);
				break;
			default:
				showBottomInfoView(Constants.INFOVIEW_NAVIGATION);
				break;
		}
	}

	/**
	 * On first run the preference does not exist, so the current map type is stored. Otherwise the
	 * stored type wins when it differs, and the tiles are reloaded. The -1 default cannot be
	 * returned here because contains was checked first.
	 */
	private void loadSavedMapType() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (!preferences.contains(Constants.KEY_SETTINGS_MAP_TYPE)) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(Constants.KEY_SETTINGS_MAP_TYPE, CURRENT_MAP);
			editor.apply();
		}
		else {
			// For example, with MAP_FARE stored and CURRENT_MAP at MAP_NORMAL, CURRENT_MAP becomes
			// MAP_FARE and the tile view switches to the tiles_fare folder.
			if (preferences.getInt(Constants.KEY_SETTINGS_MAP_TYPE, -1) != CURRENT_MAP) {
				CURRENT_MAP = preferences.getInt(Constants.KEY_SETTINGS_MAP_TYPE, -1);
				switchMapType(CURRENT_MAP);
			}
		}
	}

	/**
	 * Picks the asset folder for the map type, and any unrecognised type falls back to
	 * tiles_welderel. It then rebuilds the three detail levels from that folder.
	 */
	private void switchMapType(int mapType) {
		String string = "";
		switch (mapType) {
			case Constants.MAP_ALTERNATIVE:
				string = "tiles_alternative";
				break;
			case Constants.MAP_FARE:
				string = "tiles_fare";
				break;
			default:
				string = "tiles_welderel";
				break;
		}

		// switch map
		if (string.length() > 0) {
			// Clears the previous detail levels, so that tiles from the old map type are not mixed
			// with the new set.
			getTileView().getDetailLevelManager().resetDetailLevels();
			// Each level has a scale of 0.25, 0.5 or 1.0 and its own subfolder, with 1024 by 1024
			// pixel tiles named by a pattern whose two integer placeholders the tile view fills
			// for each tile.
			getTileView().addDetailLevel(0.25f, string + "/250/%d_%d.jpg", 1024, 1024);
			getTileView().addDetailLevel(0.5f, string + "/500/%d_%d.jpg", 1024, 1024);
			getTileView().addDetailLevel(1.0f, string + "/1000/%d_%d.jpg", 1024, 1024);
		}
	}

	/**
	 * Shows the banner when AdHelper says the user is ready, then sets the top margin of the
	 * sliding container from the banner visibility. It runs 3000 ms after startup and on each
	 * panel change to expanded, collapsed or hidden.
	 */
	private void handleAdvertisement() {
		// advertisement
		AdHelper adHelper = AdHelper.getInstance();
		// Both flags are read before showBanner is called.
		boolean isUserReady = adHelper.isUserReadyForBannerTop();
		boolean isBannerVisible = adHelper.isBannerVisible();

		// update ui
		if (isUserReady) {
			adHelper.showBanner(this);
		}

		// margin depening on banner available
		int margin;
		if (isBannerVisible) {
			// A visible banner pushes the panel content down by 50 dp, converted to pixels;
			// otherwise the margin is reset to 0.
			margin = Utils.dpToPx(50);
		}
		else {
			margin = 0;
		}
		// The cast holds because the container is a child of the sliding panel layout, so its
		// layout params are of that layout's type.
		SlidingUpPanelLayout.LayoutParams lp = (SlidingUpPanelLayout.LayoutParams) mSlidingContainer.getLayoutParams();
		lp.setMargins(0, margin, 0, 0);
		mSlidingContainer.setLayoutParams(lp);
	}

	/**
	 * OnFragmentSearchStationsListener
	 */
	@Override
	public void onFragmentSearchStationsItemClicked(Station station) {
		// Moves the map to the chosen station through the shared anchoring helper.
		slideToNodeAnchored(station);
	}

	/**
	 * OnFragmentSearchLinesListener
	 */
	@Override
	public void onFragmentSearchLinesItemClicked(Line line) {
		// check if fragment already exists
		SearchLineFragment fragment = (SearchLineFragment) getSupportFragmentManager().findFragmentByTag("TAG_SEARCH_LINE");
		// A line detail fragment is only pushed when none is present under TAG_SEARCH_LINE; if one
		// already exists, the click does nothing.
		if (fragment == null) {
			fragment = new SearchLineFragment();

			Bundle args = new Bundle();
			// The fragment only receives the line name under KEY_LINE.
			args.putString("KEY_LINE", line.getName());
			fragment.setArguments(args);

			// replace
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.sliding_content, fragment, "TAG_SEARCH_LINE");
			transaction.addToBackStack(null); // required for back navigation
			transaction.commit(); // commit all transactions
		}
	}

	/**
	 * OnFragmentSearchLineListener
	 */
	@Override
	public void onFragmentSearchLineItemClicked(LineStation lineStation) {
		if (lineStation != null) {
			// A null line station is ignored; otherwise the map moves to its station.
			slideToNodeAnchored(lineStation.station);
		}
	}

	@Override
	public void onFragmentSearchLineRouteIconClicked(Line line) {
		// Enters line mode: the panel is hidden, the line info view is filled, previous rendering
		// is cleared, each station gets a marker in the line colour, the line is drawn through the
		// stations, and the map is fitted to them.
		if (line != null) {
			// set current mode
			CURRENT_MODE = Constants.MODE_SHOW_LINE;

			// hide
			mSlidingPanel.setPanelState(PanelState.HIDDEN);

			// ui
			showBottomInfoView(Constants.INFOVIEW_LINEINFO);
			// Fills the bottom view with the line icon, colour and name.
			mLineInfoView.setContent(line.iconResId, line.lineColorId, line.name);
			// Clears any line or route drawn earlier before the new stations are added.
			resetLineRenderingView();

			// transform list
			ArrayList<Node> nodes = new ArrayList<>(line.lineStations);
			for (int i = 0; i < nodes.size(); i++) {
				Node node = nodes.get(i);
				// The tag of the returned view holds the MapMarkerIconView whose icon is tinted
				// below.
				MapMarkerIconView mapMarkerIconView = (MapMarkerIconView) addScalingMapMarkerIcon(node, -0.5f, -0.5f, true).getTag();
				mapMarkerIconView.setIcon(R.drawable.marker_icon_userlocation, line.lineColorId);
			}

			// rendering
			showLineRenderingView(nodes);

			// slide
			slideToNodes(nodes, 0.1f);
		}
	}

	/**
	 * OnInfoLineListener
	 */
	@Override
	public void onInfoLineCloseButtonClicked() {
		// current mode
		CURRENT_MODE = Constants.MODE_NORMAL;

		// ui
		resetLineRenderingView();
		// Closing the line view returns to normal mode, clears the rendering, hides the panel and
		// removes the scaling markers that line mode added.
		showBottomInfoView(Constants.INFOVIEW_NAVIGATION);

		// slide
		mSlidingPanel.setPanelState(PanelState.HIDDEN);

		// remove icons
		removeScalingMapMarkerIcons(true);
	}

	/**
	 * OnFragmentNavigationListener
	 */

	@Override
	public void onFragmentNavigationIconClicked(int iconId) {
		// Touch is locked for the whole switch and unlocked 300 ms later, whichever icon was
		// clicked; an unknown iconId only takes the lock and then releases it.
		Model model = Model.getInstance();

		// set touch lock
		disableTouch();

		// tracking
		MainApplication application = (MainApplication) getApplication();

		// what icon has been clicked
		switch (iconId) {
			// Location handling does not open a fragment or expand the panel.
			case Constants.NAV_GEO: {
				// geo fragment
				{
					application.trackEvent("Nav", "geo_clicked");
					// Either starts a location request or asks for the location permissions.
					handleNavGeo();
				}
				break;
			}
			case Constants.NAV_LINES: {
				// stations fragment
				{
					application.trackEvent("Nav", "stations_clicked");

					// check if fragment already exists
					SearchStationsFragment fragment = (SearchStationsFragment) getSupportFragmentManager().findFragmentByTag("TAG_SEARCH_STATIONS");
					// Each tab reuses its fragment by tag when it exists, but always does a new
					// replace and back-stack entry, so repeated clicks add entries.
					if (fragment == null) {
						fragment = new SearchStationsFragment();
					}

					// replace
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.sliding_content, fragment, "TAG_SEARCH_STATIONS");
					transaction.addToBackStack(null); // required for back navigation
					transaction.commit(); // commit all transactions

					// update ui
					mSlidingPanel.setPanelState(PanelState.EXPANDED);
				}
				break;
			}
			case Constants.NAV_ROUTES: {
				// route fragment
				{
					application.trackEvent("Nav", "routes_clicked");

					// check if fragment already exists
					RouteFragment fragment = (RouteFragment) getSupportFragmentManager().findFragmentByTag("TAG_ROUTE");
					if (fragment == null)
						fragment = new RouteFragment();

					Bundle args = new Bundle();
					// The route form starts from the current location when it is valid; the
					// destination always starts empty.
					if (model.CurrentLocationValid()) {
						args.putString("KEY_TEXT_FROM", model.currentLocationNode.name);
						args.putString("KEY_TEXT_TO", "");
					}
					else {
						args.putString("KEY_TEXT_FROM", "");
						args.putString("KEY_TEXT_TO", "");
					}
					fragment.setArguments(args);

					// replace
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.sliding_content, fragment, "TAG_ROUTE");
					transaction.addToBackStack(null); // required for back navigation
					transaction.commit(); // commit all transactions

					// update ui
					mSlidingPanel.setPanelState(PanelState.EXPANDED);
				}
				break;
			}
			case Constants.NAV_FAV: {
				// favourite fragment
				{
					application.trackEvent("Nav", "fav_clicked");

					// check if fragment already exists
					FavouriteFragment fragment = (FavouriteFragment) getSupportFragmentManager().findFragmentByTag("TAG_FAVOURITE");
					if (fragment == null) {
						fragment = new FavouriteFragment();
					}

					// replace
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.sliding_content, fragment, "TAG_FAVOURITE");
					transaction.addToBackStack(null); // required for back navigation
					transaction.commit(); // commit all transactions

					// update ui
					mSlidingPanel.setPanelState(PanelState.EXPANDED);
				}
				break;
			}
			case Constants.NAV_SETTINGS: {
				// settings fragment
				{
					application.trackEvent("Nav", "settings_clicked");

					// check if fragment already exists
					SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag("TAG_SETTINGS");
					if (fragment == null) {
						fragment = new SettingsFragment();
					}

					// replace fragment
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.sliding_content, fragment, "TAG_SETTINGS");
					transaction.addToBackStack(null); // required for back navigation
					transaction.commit(); // commit all transactions

					// update ui
					mSlidingPanel.setPanelState(PanelState.EXPANDED);
				}
				break;
			}
		}

		// remove touch lock
		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				enableTouch();
			}
		}, 300);
	}

	/**
	 * RouteFragment
	 */

	@Override
	public void onFragmentRouteRouteButtonClicked(Node sourceNode, Node destinationNode) {
		// A new operation is created on each click, so getStatus normally reports PENDING; the
		// RUNNING check and the null check both guard the execute calls.
		mRouteOperation = NewRouteOperationInstance(this);
		if (mRouteOperation != null) {
			if (mRouteOperation.getStatus() != AsyncTask.Status.RUNNING) {
				// From Honeycomb on, the default execute runs tasks one after another, so the
				// thread pool executor is chosen to run the route search in parallel.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					mRouteOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sourceNode, destinationNode);
				}
				else {
					mRouteOperation.execute(sourceNode, destinationNode);
				}
			}
		}
	}

	/**
	 * RouteResultFragment
	 */

	@Override
	public void onFragmentRouteResultSlideToNode(Node node) {
		// Uses the shared anchoring helper, like the station search callbacks.
		slideToNodeAnchored(node);
	}

	/**
	 * Clears markers and bubbles, then sets the panel to ANCHORED only from states other than
	 * HIDDEN and ANCHORED. For example, an expanded panel drops to the 0.5 anchor point so that
	 * half the screen shows the map, while a hidden panel stays hidden.
	 */
	private void slideToNodeAnchored(Node node) {
		removeMapMarkerIcons(false);
		removeMapMarkerBubbles();
		if (mSlidingPanel.getPanelState() != PanelState.HIDDEN && mSlidingPanel.getPanelState() != PanelState.ANCHORED) {
			mSlidingPanel.setPanelState(PanelState.ANCHORED);
		}
		// Moves the map to the node after the panel state change.
		slideToNode(node, true);
	}

	/**
	 * Enters route mode much like line mode. The route nodes get start and target markers at their
	 * ends, every node gets a scaling marker coloured by its line, the route is drawn, and the map
	 * is fitted to all nodes.
	 */
	@Override
	public void onFragmentRouteResultDrawRoute(Route route) {
		// set current mode
		CURRENT_MODE = Constants.MODE_SHOW_ROUTE;

		// hide
		mSlidingPanel.setPanelState(PanelState.HIDDEN);

		// ui
		showBottomInfoView(Constants.INFOVIEW_ROUTEINFO);
		// The route info view keeps the route, so its details button can reopen the result
		// fragment later.
		mRouteInfoView.setRoute(route);
		resetLineRenderingView();

		// add map marker icons
		ArrayList<Node> nodes = route.nodes;
		// For a route with three nodes, node 0 gets the start icon, node 2 the target icon, and
		// all three get a scaling marker. A route with a single node gets both icons on the same
		// marker, set first to start and then to target.
		for (int i = 0; i < nodes.size(); i++) {
			Node node = nodes.get(i);
			boolean isFirstNode = i == 0;
			boolean isLastNode = i == nodes.size() - 1;
			if (isFirstNode || isLastNode) {
				MapMarkerIconView mapMarkerIconView = (MapMarkerIconView) addMapMarkerIcon(node, -1.0f, -1.0f, true).getTag();
				// When no marker view comes back for an end node, that node is skipped entirely,
				// including its scaling marker.
				if (mapMarkerIconView == null) {
					continue;
				}
				if (isFirstNode)
					mapMarkerIconView.setIcon(R.drawable.marker_icon_start);
				if (isLastNode)
					mapMarkerIconView.setIcon(R.drawable.marker_icon_target);
			}
			MapMarkerIconView mapMarkerIconView = (MapMarkerIconView) addScalingMapMarkerIcon(node, -0.5f, -0.5f, true).getTag();
			int iconColorId = 0;
			// Compares the exact class, so only a LineStation is coloured by its line; any other
			// node keeps colour id 0.
			if (node.getClass() == LineStation.class) {
				LineStation lineStation = (LineStation) node;
				if (lineStation != null) {
					iconColorId = lineStation.line.getIconColorId();
				}
			}
			mapMarkerIconView.setIcon(R.drawable.marker_icon_userlocation, iconColorId);
		}

		// rendering
		showLineRenderingView(nodes);

		// slide
		slideToNodes(nodes, 0.1f);
	}

	/**
	 * OnInfoRouteListener
	 */

	@Override
	public void onInfoRouteDetailsButtonClicked(Route route) {
		// Reopens the result fragment by reusing the handler for a found route.
		onAsyncTaskRouteOperationRouteFound(route);
	}

	/**
	 * Mirrors the line close handler but removes the map marker icons that route mode added.
	 */
	@Override
	public void onInfoRouteCloseButtonClicked() {
		// current mode
		CURRENT_MODE = Constants.MODE_NORMAL;

		// ui
		resetLineRenderingView();
		showBottomInfoView(Constants.INFOVIEW_NAVIGATION);

		// slide
		mSlidingPanel.setPanelState(PanelState.HIDDEN);

		// remove icons
		removeMapMarkerIcons(true);
	}

	/**
	 * OnAsyncTaskRouteOperationListener
	 */

	@Override
	public void onAsyncTaskRouteOperationRouteAborted(String error) {
		// show toast message
		Toast.makeText(this, error, Toast.LENGTH_LONG).show();
	}

	/**
	 * Shows a found route in the result fragment and expands the panel. Both the async task and
	 * the route info details button use this method.
	 */
	@Override
	public void onAsyncTaskRouteOperationRouteFound(Route route) {
		// check if fragment already exists
		RouteResultFragment fragment = (RouteResultFragment) getSupportFragmentManager().findFragmentByTag("TAG_ROUTE_RESULT");
		if (fragment == null)
			fragment = new RouteResultFragment();

		Bundle args = new Bundle();
		// The route is passed as a parcelable under KEY_ROUTE.
		args.putParcelable("KEY_ROUTE", route);
		fragment.setArguments(args);

		// replace
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.sliding_content, fragment, "TAG_ROUTE_RESULT");
		transaction.addToBackStack(null); // required for back navigation
		transaction.commit(); // commit all transactions

		// update ui
		mSlidingPanel.setPanelState(PanelState.EXPANDED);
	}

	// factory for the route operation, none by default
	public RouteOperation NewRouteOperationInstance(Context context) {
		// Subclasses override this to supply a route operation; with the default, a route button
		// click does nothing.
		return null;
	}

	/**
	 * OnFragmentFavouriteListener
	 */

	@Override
	public void onFragmentFavouriteSlideToPlace(Place place) {
		// Hides the panel and moves the map to the favourite place without anchoring the panel.
		mSlidingPanel.setPanelState(PanelState.HIDDEN);
		slideToNode(place, false);
	}

	@Override
	public void onFragmentFavouriteUpdatePlacesOnMap() {
		// Reloading the settings shows or hides the favourite markers to match the current
		// preference.
		loadSettings();
	}

	public void onFragmentFavouriteConfigurationsChanged(String key) {
		handleConfigurationChange(key);
	}

	/**
	 * OnFragmentSettingsListener
	 */

	@Override
	public void onFragmentSettingsScrollViewPositionTop(View scrollView) {
	}

	@Override
	public void onFragmentSettingsScrollViewPositionNotTop(View scrollView) {
	}

	@Override
	public void onFragmentSettingsConfigurationsChanged(String key) {
		handleConfigurationChange(key);
	}

	@Override
	public boolean onFragmentSettingsIsMapTypeAvailable(int mapType) {
		return isMapTypeAvailable(mapType);
	}

	@Override
	public void onFragmentSettingsMapTypeChanged(int mapType) {
		// Only acts on a real change. It stores the new type in the preference when the value is
		// missing or differs, tracks the event, reloads the tiles, then closes the panel through
		// the same path as the top close button.
		if (CURRENT_MAP != mapType) {
			// store current map
			CURRENT_MAP = mapType;

			// write into default shared settings
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			boolean needsUpdate = false;
			if (!preferences.contains(Constants.KEY_SETTINGS_MAP_TYPE)) {
				needsUpdate = true;
			}
			else {
				if (preferences.getInt(Constants.KEY_SETTINGS_MAP_TYPE, -1) != CURRENT_MAP) {
					needsUpdate = true;
				}
			}
			if (needsUpdate) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt(Constants.KEY_SETTINGS_MAP_TYPE, CURRENT_MAP);
				editor.apply();
			}

			// tracking
			MainApplication application = (MainApplication) getApplication();
			application.trackEvent("settings", "map_type_switched");

			// switch map
			switchMapType(CURRENT_MAP);

			// clear fragment
			onFragmentTopCloseButtonClicked();
		}
	}

	/**
	 * OnFragmentMapScrollView Touch handling
	 */

	@Override
	public void onFragmentMapScrollViewPositionTop(View scrollView) {
		// enable panel touch
		mSlidingPanel.setTouchEnabled(true);
	}

	@Override
	public void onFragmentMapScrollViewPositionNotTop(View scrollView) {
		// disable panel touch
		mSlidingPanel.setTouchEnabled(false);
	}

	/**
	 * OnGoogleMapsFragmentListener Touch handling
	 */

	@Override
	public void onMapsFragmentListenerLockPanel(boolean lockPanel) {
		// lock or unlock panel touch
		mSlidingPanel.setTouchEnabled(!lockPanel);
	}

	/**
	 * OnFragmentMapListener
	 */

	@Override
	public void onFragmentMapUpdatePlacesOnMap() {
		// Refreshes the favourite markers in the same way as the favourites fragment callback.
		loadSettings();
	}

	/**
	 * OnMapMarkerIconListener
	 */

	@Override
	public void onMapMarkerIconClicked(Node node) {
		// remove all map marker bubbles
		removeMapMarkerBubbles();

		// bubble
		addMapMarkerBubble(node);
	}

	@Override
	public void onRouteMapMarkerBubbleClicked(Node node) {
	}

	/**
	 * OnMapSwitcherListener
	 */

	@Override
	public void onMapSwitcherListenerIconClicked(int iconId) {

	}

	/**
	 * OnSearchNavigationListener
	 */

	@Override
	public void onSearchNavigationStationsClicked() {
		// check if fragment already exists
		SearchStationsFragment fragment = (SearchStationsFragment) getSupportFragmentManager().findFragmentByTag("TAG_SEARCH_STATIONS");
		// Works as a toggle: it pushes the stations list when it is absent, and otherwise goes
		// back instead.
		if (fragment == null) {
			fragment = new SearchStationsFragment();

			// replace
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.sliding_content, fragment, "TAG_SEARCH_STATIONS");
			transaction.addToBackStack(null); // required for back navigation
			transaction.commit(); // commit all transactions
		}
		else {
			onBackPressed();
		}
	}

	@Override
	public void onSearchNavigationLinesClicked() {
		// check if fragment already exists
		SearchLinesFragment fragment = (SearchLinesFragment) getSupportFragmentManager().findFragmentByTag("TAG_SEARCH_LINES");
		if (fragment == null) {
			fragment = new SearchLinesFragment();

			// add
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			// Adds rather than replaces, so the fragment underneath stays in the container, and
			// going back removes the lines list and shows that fragment again.
			transaction.add(R.id.sliding_content, fragment, "TAG_SEARCH_LINES");
			transaction.addToBackStack(null); // required for back navigation
			transaction.commit(); // commit all transactions
		}
		else {
			onBackPressed();
		}
	}

	/**
	 * Android Activity lifecycle
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// call parent
		super.onCreate(savedInstanceState);

		// content
		setContentView(R.layout.activity_main);

		// set callback for back stack changes
		getSupportFragmentManager().addOnBackStackChangedListener(this);

		// ui
		mNavigationView = (NavigationView) findViewById(R.id.view_navigation);
		mRouteInfoView = (RouteInfoView) findViewById(R.id.view_route_info);
		mLineInfoView = (LineInfoView) findViewById(R.id.view_line_info);
		contentLayout = (FrameLayout) findViewById(R.id.content);
		// Puts the tile view from the parent activity into the content frame.
		contentLayout.addView(getTileView());

		// sliding panel
		mSlidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		// With content as the drag view, the panel can be dragged by its content area.
		mSlidingPanel.setDragView(R.id.content);
		mSlidingPanel.setPanelState(PanelState.HIDDEN);
		// A panel height of zero means a collapsed panel shows nothing on screen, and the anchor
		// at 0.5 stops the panel halfway up.
		mSlidingPanel.setPanelHeight(0);
		mSlidingPanel.setAnchorPoint(0.5f);
		mSlidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
			@Override
			public void onPanelSlide(View view, float v) {
				// nothing
			}

			@Override
			public void onPanelStateChanged(View view, PanelState oldState, PanelState newState) {
				// Collapsing the panel by dragging works the same as pressing the top close
				// button.
				if (newState == PanelState.COLLAPSED) {
					onFragmentTopCloseButtonClicked();
				}
				// handle advertisment
				if (oldState != newState) {
					// The banner and margin are only re-evaluated on a real change to one of these
					// three states, not while the panel is dragging or anchored.
					if (newState == PanelState.EXPANDED || newState == PanelState.COLLAPSED || newState == PanelState.HIDDEN) {
						handleAdvertisement();
					}
				}
			}
		});
		mSlidingContainer = (LinearLayout) findViewById(R.id.sliding_container);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// destroy gps tracker
		gpsTracker.destroy();
		gpsTracker = null;

		// remove location
		hideMapMarkerCurrentLocation();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// create instance
		gpsTracker = new GPSTracker(this);

		// at this point of time we can check for user permissions
		appPermissionsGranted();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// remove callback
		getSupportFragmentManager().removeOnBackStackChangedListener(this);

		// destroy model (context for later use release)
		Model model = Model.getInstance();
		// The context is cleared before the model is destroyed, so the model holds no reference to
		// this activity once it is gone.
		model.setContext(null);
		model.destroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Checks the orientation of the screen
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

		}
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// handling key events
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The back key is handled on key up through onBackPressed, and the event is consumed by
		// returning true.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// do the same for back pressed as done for the UI backbutton
			onBackPressed();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onBackStackChanged() {
		// Resets the panel's scrollable view on every stack change and marks the topmost visible
		// fragment as visible to the user again.
		mSlidingPanel.setScrollableView(null);
		Fragment fragment = getLastVisibleFragment();
		if (fragment != null) {
			fragment.setUserVisibleHint(true);
		}
	}

	/**
	 * Leaving line or route mode comes first. It then pops one back-stack entry, and hides the
	 * panel once the stack is empty. When the stack is already empty, the panel is hidden and
	 * super is not called, so the activity stays open.
	 */
	@Override
	public void onBackPressed() {
		// current mode
		if (CURRENT_MODE == Constants.MODE_SHOW_LINE || CURRENT_MODE == Constants.MODE_SHOW_ROUTE) {
			// normal mode
			CURRENT_MODE = Constants.MODE_NORMAL;

			// ui
			resetLineRenderingView();
			showBottomInfoView(Constants.INFOVIEW_NAVIGATION);
		}
		// backstack
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			super.onBackPressed();
			// update ui
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				showBottomInfoView(Constants.INFOVIEW_NAVIGATION);
				mSlidingPanel.setPanelState(PanelState.HIDDEN);
			}
		}
		else {
			showBottomInfoView(Constants.INFOVIEW_NAVIGATION);
			mSlidingPanel.setPanelState(PanelState.HIDDEN);
		}
	}

	/**
	 * Pops the back-stack entries, counting them through getBackStackEntryCount on each pass of
	 * the loop.
	 */
	public void clearFragmentsBackStack() {
		// remove list view
		mSlidingPanel.setScrollableView(null);

		// remove fragments
		for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
			getSupportFragmentManager().popBackStack();
		}
	}

	/**
	 * Reverses the fragment list so that the most recently added visible fragment is found first;
	 * the method returns null when none is visible.
	 */
	private Fragment getLastVisibleFragment() {
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		Collections.reverse(fragments);
		for (int i = 0; i < fragments.size(); i++) {
			Fragment fragment = fragments.get(i);
			if (fragment != null && fragment.isVisible()) {
				return fragment;
			}
		}
		return null;
	}

	/**
	 * General user defined methods here ...
	 */

	protected void loadSettings() {
		// get shared preferences
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// The favourite markers are hidden unless the preference has been set to true.
		boolean enabled = sp.getBoolean(Constants.KEY_SETTINGS_MAP_SHOW_PLACES_ON_MAP, false);
		if (enabled)
			showMapMarkerFavourites();
		else {
			hideMapMarkerFavourites();
		}
	}

	private void handleConfigurationChange(String key) {
		PreferenceManager.getDefaultSharedPreferences(this);
	}

	private void hideKeyboardFrom(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the window token of the given view to close the soft keyboard.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Unknown values fall through to the navigation view, as in handleCurrentMode.
	 */
	private void showBottomInfoView(int infoView) {
		switch (infoView) {
			case Constants.INFOVIEW_ROUTEINFO: {
				this.mNavigationView.setVisibility(View.INVISIBLE);
				this.mRouteInfoView.setVisibility(View.VISIBLE);
				this.mLineInfoView.setVisibility(View.INVISIBLE);
			}
			break;
			case Constants.INFOVIEW_LINEINFO: {
				this.mNavigationView.setVisibility(View.INVISIBLE);
				this.mRouteInfoView.setVisibility(View.INVISIBLE);
				this.mLineInfoView.setVisibility(View.VISIBLE);
			}
			break;
			default: {
				this.mNavigationView.setVisibility(View.VISIBLE);
				this.mRouteInfoView.setVisibility(View.INVISIBLE);
				this.mLineInfoView.setVisibility(View.INVISIBLE);
			}
			break;
		}
	}

	/**
	 * Returns true when storage writing is allowed. Otherwise it asks at most once per activity
	 * instance, because the permission answer resumes the activity and calls this method again.
	 */
	private boolean appPermissionsGranted() {
		if (PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		else {
			// ask for the permission
			if (!mStoragePermissionAsked) {
				mStoragePermissionAsked = true;
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
			}
			return false;
		}
	}

	private void handleNavGeo() {
		// Both fine and coarse location must be granted before a location request starts; if
		// either is missing, both are requested again.
		boolean fineLocationReadGranted = PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		boolean coarseLocationReadGranted = PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		if (fineLocationReadGranted && coarseLocationReadGranted) {
			// try to get last location
			mSlideToCurrentLocationOnNextLocationUpdate = true;

			// set back to false after seconds
			getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mSlideToCurrentLocationOnNextLocationUpdate = false;
				}
			}, 3000);

			// request location update
			if (gpsTracker != null) {
				// The tracker is null while the activity is paused, so the location request is
				// skipped then.
				gpsTracker.requestLocation();
			}
		}
		else {
			// ask for the permissions
			ActivityCompat.requestPermissions(this,
											  new String[] {
													  Manifest.permission.ACCESS_FINE_LOCATION,
													  Manifest.permission.ACCESS_COARSE_LOCATION
											  }, 0);
		}
	}
}
