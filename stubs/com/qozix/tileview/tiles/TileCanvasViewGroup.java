// Stand-in for com.qozix:tileview 2.x, which no registry serves, written from this app's calls.
// Draws the tiles of the current detail level that lie in the parent's viewport. Tiles are
// assets named String.format(pattern, column, row); missing ones are skipped silently.
package com.qozix.tileview.tiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import com.qozix.tileview.TileView;
import com.qozix.tileview.detail.DetailLevelManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Draws, synchronously within onDraw, the asset tiles of the detail level matching the TileView's
 * current scale that fall inside the padded viewport, keeping at most 32 decoded bitmaps in an
 * access-ordered map that evicts the least recently used, and remembering failed paths until
 * clear() is called; the library class instead decodes and renders tiles on background threads.
 */
public class TileCanvasViewGroup extends View {

    private static final int MAX_CACHED_TILES = 32;

    private final TileView mTileView;
    private final Set<String> mMissing = new HashSet<>();
    private final Map<String, Bitmap> mCache = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > MAX_CACHED_TILES;
        }
    };
    private int mRenderBuffer;
    private boolean mPaused;

    public TileCanvasViewGroup(Context context, TileView tileView) {
        super(context);
        mTileView = tileView;
        setWillNotDraw(false);
    }

    /** Kept for the callers; tiles are drawn at once here. */
    public void setRenderBuffer(int renderBuffer) {
        mRenderBuffer = renderBuffer;
    }

    public int getRenderBuffer() {
        return mRenderBuffer;
    }

    public void setPaused(boolean paused) {
        mPaused = paused;
        if (!paused) {
            invalidate();
        }
    }

    public void clear() {
        mCache.clear();
        mMissing.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        DetailLevelManager.DetailLevel level =
                mTileView.getDetailLevelManager().getDetailLevelForScale(mTileView.getScale());
        if (mPaused || level == null || level.tileWidth <= 0 || level.tileHeight <= 0) {
            return;
        }
        // level pixels -> content pixels
        float factor = mTileView.getScale() / level.scale;
        int pad = mTileView.getViewportPadding();
        float left = Math.max(0, mTileView.getScrollX() - pad) / factor;
        float top = Math.max(0, mTileView.getScrollY() - pad) / factor;
        float right = (mTileView.getScrollX() + mTileView.getWidth() + pad) / factor;
        float bottom = (mTileView.getScrollY() + mTileView.getHeight() + pad) / factor;
        int columns = (int) Math.ceil(mTileView.getBaseWidth() * level.scale / level.tileWidth);
        int rows = (int) Math.ceil(mTileView.getBaseHeight() * level.scale / level.tileHeight);
        int firstColumn = (int) (left / level.tileWidth);
        int firstRow = (int) (top / level.tileHeight);
        int lastColumn = Math.min(columns - 1, (int) (right / level.tileWidth));
        int lastRow = Math.min(rows - 1, (int) (bottom / level.tileHeight));

        canvas.save();
        canvas.scale(factor, factor);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = firstColumn; column <= lastColumn; column++) {
                Bitmap tile = getTile(String.format(Locale.US, level.pattern, column, row));
                if (tile != null) {
                    canvas.drawBitmap(tile, column * level.tileWidth, row * level.tileHeight, null);
                }
            }
        }
        canvas.restore();
    }

    private Bitmap getTile(String path) {
        if (mMissing.contains(path)) {
            return null;
        }
        Bitmap bitmap = mCache.get(path);
        if (bitmap != null) {
            return bitmap;
        }
        InputStream in = null;
        try {
            in = getContext().getAssets().open(path);
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            bitmap = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        if (bitmap == null) {
            mMissing.add(path);
        } else {
            mCache.put(path, bitmap);
        }
        return bitmap;
    }
}
