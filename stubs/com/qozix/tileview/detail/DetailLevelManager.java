// Stand-in for com.qozix:tileview 2.x, which no registry serves, written from this app's calls.
// Holds the detail levels (scale, asset pattern, tile size) and picks one for a scale.
package com.qozix.tileview.detail;

import java.util.ArrayList;
import java.util.List;

public class DetailLevelManager {

    public static class DetailLevel {
        public final float scale;
        public final String pattern;
        public final int tileWidth;
        public final int tileHeight;

        public DetailLevel(float scale, String pattern, int tileWidth, int tileHeight) {
            this.scale = scale;
            this.pattern = pattern;
            this.tileWidth = tileWidth;
            this.tileHeight = tileHeight;
        }
    }

    private final List<DetailLevel> mLevels = new ArrayList<>();
    private Runnable mOnChange;

    /** Called (by TileView) whenever the set of levels changes. */
    public void setOnChangeListener(Runnable onChange) {
        mOnChange = onChange;
    }

    public void addDetailLevel(float scale, String pattern, int tileWidth, int tileHeight) {
        mLevels.add(new DetailLevel(scale, pattern, tileWidth, tileHeight));
        changed();
    }

    public void resetDetailLevels() {
        mLevels.clear();
        changed();
    }

    /** The smallest level whose scale is >= scale, else the largest; null without levels. */
    public DetailLevel getDetailLevelForScale(float scale) {
        DetailLevel best = null;
        DetailLevel largest = null;
        for (DetailLevel level : mLevels) {
            if (largest == null || level.scale > largest.scale) {
                largest = level;
            }
            if (level.scale >= scale && (best == null || level.scale < best.scale)) {
                best = level;
            }
        }
        return best != null ? best : largest;
    }

    private void changed() {
        if (mOnChange != null) {
            mOnChange.run();
        }
    }
}
