/*
 * Redraws the markers of the shared DataManager on every invalidate: after each orientation
 * change, each download and each later fix. Each frame builds a new painter and camera from the
 * view size and the last transform. A released touch checks the markers in list order and opens
 * the first hit in BrowserActivity.
 */
package org.garsario.lib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.garsario.app.MIXARESampleActivity;
import org.garsario.app.browser.BrowserActivity;
import org.garsario.app.datasource.DataManager;
import org.garsario.lib.gui.ScreenPainter;
import org.garsario.lib.markers.GroupMarker;
import org.garsario.lib.markers.Marker;
import org.garsario.lib.render.CameraRender;

/**
 * The view laid over the camera preview: it projects the markers of the data manager with the
 * current orientation and draws them; a tap on a marker opens its page.
 */
public class OverlayManager extends View {

	private final MixState m_State = new MixState();
	private final ARWrapper m_Wrapper;
	/**
	 * Identity until the first sensor reading arrives.
	 */
	private float[] m_Transform = {1, 0, 0, 0, 1, 0, 0, 0, 1};

	public OverlayManager(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_Wrapper = new ARWrapper(context);
	}

	/**
	 * @param transform world to camera rotation, 3x3 row by row (see CameraRender)
	 * @param bearing compass bearing the camera looks to
	 */
	public void setOrientation(float[] transform, float bearing) {
		m_Transform = transform;
		m_State.setCurBearing(bearing);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		DataManager dm = MIXARESampleActivity.getDataManager();
		// Nothing is drawn before the activity has created the data manager.
		if (dm == null)
			return;
		ScreenPainter dw = new ScreenPainter(getContext(), canvas);
		CameraRender cam = new CameraRender(getWidth(), getHeight());
		cam.transform = m_Transform;
		/* Group markers are never activated, they stand for active ones */
		for (Marker m : dm.getMarkers()) {
			if (m.isActive() || m.getClass() == GroupMarker.class) {
				m.prepareForPaint(cam, 0, 0);
				m.draw(dw);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		DataManager dm = MIXARESampleActivity.getDataManager();
		// Returning true for every event keeps the gesture coming to this view, so ACTION_UP
		// arrives; only that action checks the markers.
		if (event.getAction() != MotionEvent.ACTION_UP || dm == null)
			return true;
		for (Marker m : dm.getMarkers()) {
			if (m.getURL() != null && m.checkClick(event.getX(), event.getY(), m_Wrapper, m_State)) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setClassName(m_Wrapper, BrowserActivity.class.getName());
				// The page and its title travel as url and title query parameters of an otherwise
				// empty URI.
				i.setData(new Uri.Builder().appendQueryParameter("url", m.getURL())
						.appendQueryParameter("title", m.getName()).build());
				m_Wrapper.startActivity(i);
				// Only the first marker hit opens a page.
				break;
			}
		}
		return true;
	}
}
