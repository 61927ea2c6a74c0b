// Stand-in for com.qozix:tileview 2.x, which no registry serves, written from this app's calls.
// Holds views at base-map positions; they keep their size and sit at
// x * scale + anchorX * width, y * scale + anchorY * height.
package com.qozix.tileview.markers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class MarkerLayout extends ViewGroup {

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int x;
        public int y;
        public Float anchorX;
        public Float anchorY;

        public LayoutParams(int width, int height, int x, int y, Float anchorX, Float anchorY) {
            super(width, height);
            this.x = x;
            this.y = y;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
        }
    }

    private float mScale = 1f;
    private float mAnchorX = -0.5f;
    private float mAnchorY = -1f;

    public MarkerLayout(Context context) {
        super(context);
        setClipChildren(false);
    }

    public void setScale(float scale) {
        mScale = scale;
        requestLayout();
    }

    public View addMarker(View view, int x, int y, Float anchorX, Float anchorY) {
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, x, y, anchorX, anchorY));
        return view;
    }

    public void moveMarker(View view, int x, int y) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof LayoutParams) {
            ((LayoutParams) params).x = x;
            ((LayoutParams) params).y = y;
            view.setLayoutParams(params);
        }
    }

    public void moveMarker(View view, LayoutParams params) {
        view.setLayoutParams(params);
    }

    public void removeMarker(View view) {
        removeView(view);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            child.measure(childSpec(params.width), childSpec(params.height));
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    private static int childSpec(int size) {
        return size >= 0 ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            float anchorX = params.anchorX != null ? params.anchorX : mAnchorX;
            float anchorY = params.anchorY != null ? params.anchorY : mAnchorY;
            int left = (int) (params.x * mScale + anchorX * width);
            int top = (int) (params.y * mScale + anchorY * height);
            child.layout(left, top, left + width, top + height);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, null, null);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p.width, p.height, 0, 0, null, null);
    }
}
