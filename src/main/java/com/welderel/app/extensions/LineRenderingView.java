package com.welderel.app.extensions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.ViewGroup;

import com.welderel.app.models.Model;
import com.welderel.app.models.Node;

import java.util.ArrayList;

/**
 * Draws the path through a list of nodes over the whole map, in base map pixels
 * (added with TileView.addScalingViewGroup, which draws it at the map's scale)
 */
public class LineRenderingView extends ViewGroup {

	private static final float LINE_WIDTH = 10f;
	private static final int LINE_COLOR = Color.argb(200, 229, 0, 57);

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path path;

	private int mapWidth = 0;
	private int mapHeight = 0;

	public LineRenderingView(Context context) {

		super(context);

		setWillNotDraw(false);
	}

	/**
	 * call once the model is loaded: takes the map size and sets up the paint
	 */
	public void prepare() {

		Model model = Model.getInstance();
		mapWidth = model.mapSizeX;
		mapHeight = model.mapSizeY;
		setLayoutParams(new ViewGroup.LayoutParams(mapWidth, mapHeight));

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(LINE_WIDTH);
		paint.setColor(LINE_COLOR);

		requestLayout();
	}

	public void initWithNodes(ArrayList<Node> nodes) {

		Model model = Model.getInstance();
		path = model.getPathFromPoints(model.getPointsForNodes(nodes));
		invalidate();
	}

	public void reset() {

		path = null;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(mapWidth, mapHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// no children
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		if (path != null) {
			canvas.drawPath(path, paint);
		}
	}
}
