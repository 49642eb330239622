/*
 * Wraps one canvas for a single frame. Markers set colour, stroke width and fill on the shared
 * paint and then call a paint method, so every setting stays until it is changed. Paths and labels
 * are drawn between save and restore, so their translation, rotation and scale do not reach later
 * shapes.
 */
package org.garsario.lib.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Draws the markers on the canvas of the AR overlay, with one paint whose colour, stroke width
 * and fill the markers set before each shape.
 */
public class ScreenPainter {

	private final Context m_Context;
	private final Canvas m_Canvas;
	private final Paint m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ScreenPainter(Context context, Canvas canvas) {
		m_Context = context;
		m_Canvas = canvas;
	}

	public Context getContext() {
		return m_Context;
	}

	public float getWidth() {
		return m_Canvas.getWidth();
	}

	public float getHeight() {
		return m_Canvas.getHeight();
	}

	public void setStrokeWidth(float width) {
		m_Paint.setStrokeWidth(width);
	}

	public void setFill(boolean fill) {
		m_Paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
	}

	public void setColor(int color) {
		m_Paint.setColor(color);
	}

	public void paintCircle(float x, float y, float radius) {
		m_Canvas.drawCircle(x, y, radius, m_Paint);
	}

	public void paintBitmap(Bitmap bitmap, float x, float y, float width, float height) {
		// A null source rectangle draws the whole bitmap stretched into the target box.
		m_Canvas.drawBitmap(bitmap, null, new RectF(x, y, x + width, y + height), m_Paint);
	}

	public void paintBitmapId(int id, float x, float y, float width, float height) {
		Drawable d = m_Context.getResources().getDrawable(id);
		// Drawables take integer bounds, so the box is truncated to whole pixels.
		d.setBounds((int) x, (int) y, (int) (x + width), (int) (y + height));
		d.draw(m_Canvas);
	}

	/**
	 * Draws a path built around (0,0), scaled to fit width x height, turned by rotation degrees
	 * and placed at (x,y).
	 */
	public void paintPath(Path path, float x, float y, float width, float height, float rotation, float scale) {
		RectF bounds = new RectF();
		path.computeBounds(bounds, true);
		m_Canvas.save();
		m_Canvas.translate(x, y);
		// Applied after the translation, so the path turns about (x,y).
		m_Canvas.rotate(rotation);
		// Each axis is scaled so the path's bounds fill the box: bounds of 10 by 20 in a 30 by 30
		// box at scale 1 give factors 3 and 1.5. The floor of 1 avoids dividing by zero for a flat
		// path.
		m_Canvas.scale(scale * width / Math.max(bounds.width(), 1f), scale * height / Math.max(bounds.height(), 1f));
		m_Canvas.drawPath(path, m_Paint);
		m_Canvas.restore();
	}

	/**
	 * Draws a label with its top left corner at (x,y).
	 */
	public void paintObj(Label obj, float x, float y, float scale) {
		m_Canvas.save();
		m_Canvas.translate(x, y);
		// Scales about the label's top left corner.
		m_Canvas.scale(scale, scale);
		obj.paint(m_Canvas);
		m_Canvas.restore();
	}
}
