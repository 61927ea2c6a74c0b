// Stand-in for com.qozix:tileview 2.x, which no registry serves, written from this app's calls.
// A pannable (one finger) and pinch-zoomable map of baseWidth x baseHeight pixels drawn at a scale:
// its layers (views added here, the tiles, the scaling layout, the markers) are sized
// base size x scale and the scroll stays inside them. No animations: slides happen at once.
package com.qozix.tileview;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.qozix.tileview.detail.DetailLevelManager;
import com.qozix.tileview.markers.MarkerLayout;
import com.qozix.tileview.tiles.TileCanvasViewGroup;

public class TileView extends ViewGroup {

    /** Draws its children at the map's scale; they are laid out (and translated) in base pixels. */
    public static class ScalingLayout extends ViewGroup {

        private final TileView mTileView;

        public ScalingLayout(Context context, TileView tileView) {
            super(context);
            mTileView = tileView;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                ViewGroup.LayoutParams params = child.getLayoutParams();
                child.measure(childSpec(params.width, mTileView.getBaseWidth()),
                        childSpec(params.height, mTileView.getBaseHeight()));
            }
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }

        private static int childSpec(int size, int base) {
            if (size >= 0) {
                return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
            }
            if (size == ViewGroup.LayoutParams.MATCH_PARENT) {
                return MeasureSpec.makeMeasureSpec(base, MeasureSpec.EXACTLY);
            }
            return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            }
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            canvas.save();
            canvas.scale(mTileView.getScale(), mTileView.getScale());
            super.dispatchDraw(canvas);
            canvas.restore();
        }
    }

    private static final float MIN_SCALE_FLOOR = 0.01f;

    private int mBaseWidth;
    private int mBaseHeight;
    private float mScale = 1f;
    private float mMinScale = 0f;
    private float mMaxScale = 1f;
    private int mViewportPadding;
    private boolean mShouldRenderWhilePanning;
    private double mLeft, mTop, mRight, mBottom;

    private final DetailLevelManager mDetailLevelManager = new DetailLevelManager();
    private final TileCanvasViewGroup mTileCanvasViewGroup;
    private final ScalingLayout mScalingLayout;
    private final MarkerLayout mMarkerLayout;

    private final ScaleGestureDetector mScaleDetector;
    private final int mTouchSlop;
    private float mLastX, mLastY, mDownX, mDownY;

    public TileView(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTileCanvasViewGroup = new TileCanvasViewGroup(context, this);
        mScalingLayout = new ScalingLayout(context, this);
        mMarkerLayout = new MarkerLayout(context);
        addView(mTileCanvasViewGroup);
        addView(mScalingLayout);
        addView(mMarkerLayout);
        mDetailLevelManager.setOnChangeListener(new Runnable() {
            @Override
            public void run() {
                mTileCanvasViewGroup.clear();
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setScaleFromPosition(mScale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    // ---- size, detail levels, bounds ----

    public void setSize(int width, int height) {
        mBaseWidth = width;
        mBaseHeight = height;
        layersChanged();
    }

    public int getBaseWidth() {
        return mBaseWidth;
    }

    public int getBaseHeight() {
        return mBaseHeight;
    }

    public void addDetailLevel(float scale, String pattern, int tileWidth, int tileHeight) {
        mDetailLevelManager.addDetailLevel(scale, pattern, tileWidth, tileHeight);
    }

    public DetailLevelManager getDetailLevelManager() {
        return mDetailLevelManager;
    }

    public TileCanvasViewGroup getTileCanvasViewGroup() {
        return mTileCanvasViewGroup;
    }

    /** Kept only: this app converts coordinates itself (Model). */
    public void defineBounds(double left, double top, double right, double bottom) {
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
    }

    public void setViewportPadding(int padding) {
        mViewportPadding = padding;
        mTileCanvasViewGroup.invalidate();
    }

    public int getViewportPadding() {
        return mViewportPadding;
    }

    /** Kept only: tiles are always drawn at once here. */
    public void setShouldRenderWhilePanning(boolean shouldRender) {
        mShouldRenderWhilePanning = shouldRender;
    }

    // ---- scale ----

    public float getScale() {
        return mScale;
    }

    public void setScaleLimits(float min, float max) {
        mMinScale = min;
        mMaxScale = max;
        setScale(mScale);
    }

    public void setScale(float scale) {
        // Clamps only to the given limits and a 0.01 floor; the real TileView by default also
        // raises the minimum scale so the map fills the view.
        float clamped = Math.max(Math.max(mMinScale, MIN_SCALE_FLOOR), Math.min(mMaxScale, scale));
        if (clamped == mScale) {
            return;
        }
        mScale = clamped;
        mMarkerLayout.setScale(clamped);
        layersChanged();
    }

    /** Changes the scale keeping the map point under the viewport's centre in place. */
    public void setScaleFromCenter(float scale) {
        setScaleFromPosition(scale, getWidth() / 2f, getHeight() / 2f);
    }

    private void setScaleFromPosition(float scale, float viewX, float viewY) {
        float baseX = (getScrollX() + viewX) / mScale;
        float baseY = (getScrollY() + viewY) / mScale;
        setScale(scale);
        scrollTo((int) (baseX * mScale - viewX), (int) (baseY * mScale - viewY));
    }

    // ---- scrolling (x, y in scaled pixels) ----

    public void scrollToAndCenter(int x, int y) {
        scrollTo(x - getWidth() / 2, y - getHeight() / 2);
    }

    /** No animation here: sets the scale, then centres on x, y (pixels at that scale). */
    public void slideToAndCenterWithScale(int x, int y, float scale) {
        setScale(scale);
        scrollToAndCenter(x, y);
    }

    public int getContentWidth() {
        return (int) (mBaseWidth * mScale);
    }

    public int getContentHeight() {
        return (int) (mBaseHeight * mScale);
    }

    @Override
    public void scrollTo(int x, int y) {
        int maxX = Math.max(0, getContentWidth() - getWidth());
        int maxY = Math.max(0, getContentHeight() - getHeight());
        super.scrollTo(Math.max(0, Math.min(maxX, x)), Math.max(0, Math.min(maxY, y)));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        mTileCanvasViewGroup.invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        scrollTo(getScrollX(), getScrollY());
    }

    // ---- layers ----

    public MarkerLayout getMarkerLayout() {
        return mMarkerLayout;
    }

    public ViewGroup getScalingLayout() {
        return mScalingLayout;
    }

    public void addScalingViewGroup(ViewGroup viewGroup) {
        ViewParent parent = viewGroup.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(viewGroup);
        }
        mScalingLayout.addView(viewGroup);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // a picture added here (the low-resolution map) is stretched over the whole map
        if (child instanceof ImageView) {
            ((ImageView) child).setScaleType(ImageView.ScaleType.FIT_XY);
        }
        super.addView(child, index, params);
    }

    private void layersChanged() {
        requestLayout();
        mScalingLayout.requestLayout();
        mMarkerLayout.requestLayout();
        mTileCanvasViewGroup.invalidate();
        scrollTo(getScrollX(), getScrollY());
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int contentWidth = MeasureSpec.makeMeasureSpec(getContentWidth(), MeasureSpec.EXACTLY);
        int contentHeight = MeasureSpec.makeMeasureSpec(getContentHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(contentWidth, contentHeight);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    // ---- touch: one finger pans, two fingers zoom ----

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mDownY = mLastY = event.getY();
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                // take the gesture from a marker once it has become a drag
                return Math.abs(event.getX() - mDownX) > mTouchSlop || Math.abs(event.getY() - mDownY) > mTouchSlop;
            default:
                return false;
        }
    }

    /**
     * Only one-finger dragging and pinch zoom are handled here; the real TileView also flings the
     * map after a quick release and zooms on a double tap.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // go on panning with the finger that stays
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(stays);
                mLastY = event.getY(stays);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
                    int dx = (int) (mLastX - event.getX());
                    int dy = (int) (mLastY - event.getY());
                    scrollBy(dx, dy);
                    // keep the fractions for the next move
                    mLastX -= dx;
                    mLastY -= dy;
                }
                break;
        }
        return true;
    }

    // ---- life cycle ----

    public void pause() {
        mTileCanvasViewGroup.setPaused(true);
    }

    public void resume() {
        mTileCanvasViewGroup.setPaused(false);
    }

    public void destroy() {
        mTileCanvasViewGroup.clear();
        mMarkerLayout.removeAllViews();
        mScalingLayout.removeAllViews();
    }
}
