/*
 * Launches MainActivity on a fixed 411 by 731 dp xhdpi screen, prints the loaded network, the
 * station nearest the map centre and the visible bottom bars, then saves a PNG of the whole
 * window.
 */
package com.welderel.hamburg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.qozix.tileview.TileView;
import com.welderel.app.models.Line;
import com.welderel.app.models.Model;
import com.welderel.app.models.Node;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start here: launches MainActivity in Robolectric, prints what the first screen
 * shows and writes a screenshot of the window to target/start.png. Run it with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = AppRunner.start();
        MainActivity activity = controller.get();
        Model model = Model.getInstance();

        StringBuilder lines = new StringBuilder();
        // Each line is written as its name followed by its stop count, separated by commas; no
        // separator is added while the builder is still empty.
        for (Line line : model.lines) {
            lines.append(lines.length() > 0 ? ", " : "").append(line.name).append(" (").append(line.lineStations.size()).append(")");
        }
        System.out.println("Stations loaded: " + model.stations.size());
        System.out.println("Lines loaded: " + model.lines.size() + ": " + lines);

        TileView tileView = (TileView) activity.findViewById(R.id.tileview_id);
        float scale = tileView.getScale();
        // Converts the visible centre from scaled pixels to map units, e.g. scrollX 1000, width
        // 800 and scale 0.5 give (1000 + 400) / 0.5 = 2800.
        int centreX = (int) ((tileView.getScrollX() + tileView.getWidth() / 2f) / scale);
        int centreY = (int) ((tileView.getScrollY() + tileView.getHeight() / 2f) / scale);
        Node centre = model.getNearestNodeWithMapCoordinates(centreX, centreY);
        // No node may be found, and then the print says "no station".
        System.out.println("Map centred on: " + (centre != null ? centre.name : "no station") + " at scale " + scale);

        // The two arrays are parallel: names[i] labels the bar with ids[i].
        String[] names = {"navigation bar", "route info bar", "line info bar"};
        int[] ids = {R.id.view_navigation, R.id.view_route_info, R.id.view_line_info};
        for (int i = 0; i < ids.length; i++) {
            if (activity.findViewById(ids[i]).getVisibility() == View.VISIBLE) {
                System.out.println("Bottom bar visible: " + names[i]);
            }
        }

        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // try-with-resources closes the file even if compress fails; the target directory must
        // already exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
        AppRunner.stop(controller);
    }
}
