/*
 * Hamburg version of the shared main activity: it supplies the Hamburg startup and routing
 * classes, sets the Model's original map size, custom factor and bounds, builds a tiled map, and
 * finally centres on Hauptbahnhof. setupMap reads the map size and bounds back from the Model, so
 * it relies on the Model already holding the values that setupModel sets.
 */
package com.welderel.hamburg;

import android.content.Context;
import android.widget.ImageView;

import com.qozix.tileview.TileView;
import com.welderel.app.StartupAsyncTask;
import com.welderel.app.models.Constants;
import com.welderel.app.models.Model;
import com.welderel.app.models.Station;
import com.welderel.app.routings.RouteOperation;

public class MainActivity extends com.welderel.app.activities.MainActivity {

    @Override
    public RouteOperation NewRouteOperationInstance(Context context) {
        return new HamburgRouteOperation(context);
    }

    @Override
    protected StartupAsyncTask NewStartupInstance(Context context) {
        return new HamburgStartup(context);
    }

    @Override
    protected void setupModel() {
        Model model = Model.getInstance();
        model.setOriginalMapSize(14400, 10969);
        model.setCustomMapFactor(2471.81);
        model.setBounds(9.477345, 53.834591, 10.314744, 53.368099);
    }

    @Override
    protected void setupMap() {
        Model model = Model.getInstance();
        TileView tileView = getTileView();
        tileView.setSize(model.mapSizeX, model.mapSizeY);
        tileView.setBackgroundColor(0xFFE7E7E7);

        // Three detail levels at scales 0.25, 0.5 and 1.0, each with 1024-pixel tiles whose file
        // names are filled from two tile indices.
        tileView.addDetailLevel(0.25f, "tiles_welderel/250/%d_%d.jpg", 1024, 1024);
        tileView.addDetailLevel(0.5f, "tiles_welderel/500/%d_%d.jpg", 1024, 1024);
        tileView.addDetailLevel(1.0f, "tiles_welderel/1000/%d_%d.jpg", 1024, 1024);

        tileView.defineBounds(model.NORTH_WEST_LONGITUDE, model.NORTH_WEST_LATITUDE,
                model.SOUTH_EAST_LONGITUDE, model.SOUTH_EAST_LATITUDE);

        // Starts at half scale, matching the middle detail level; the padding renders 256 extra
        // pixels around the viewport so tiles are ready before they scroll into view.
        tileView.setScale(0.5f);
        tileView.setViewportPadding(256);

        tileView.setShouldRenderWhilePanning(true);

        // Low-resolution map image placed below the tiles
        ImageView mapSample = new ImageView(this);
        mapSample.setImageResource(R.drawable.down_sample);
        tileView.addView(mapSample, 0);

    }

    @Override
    protected void startApp() {

        // post queues the zoom and scroll behind work already pending on the view's thread, such
        // as layout; if no station is named "Hauptbahnhof" the map keeps its initial position.
        final Station station = Model.getInstance().getStationByName("Hauptbahnhof");
        if (station != null) {
            getTileView().post(new Runnable() {
                @Override
                public void run() {
                    getTileView().setScaleFromCenter(1.0f);
                    getTileView().scrollToAndCenter((int) station.mapX, (int) station.mapY);
                }
            });
        }
    }

    @Override
    protected String getAppodealAppKey() {
        return "YOUR_APPODEAL_APP_KEY";
    }

    @Override
    protected boolean isMapTypeAvailable(int type)
    {
        // Only the normal and fare maps are offered here; any other map type is reported
        // unavailable.
        return type == Constants.MAP_NORMAL || type == Constants.MAP_FARE;
    }

}
