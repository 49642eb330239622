/*
 * Holds a prepared TextScreenObject; before prepare it measures 0 by 0 and paints nothing.
 * ScreenPainter.paintObj places and scales it.
 */
package org.garsario.lib.gui;

import android.graphics.Canvas;

/**
 * The screen object a marker paints for its title: it shows the text block it was prepared with.
 */
public class Label {

	private TextScreenObject m_Obj;

	public void prepare(TextScreenObject obj) {
		m_Obj = obj;
	}

	public float getWidth() {
		return m_Obj == null ? 0 : m_Obj.getWidth();
	}

	public float getHeight() {
		return m_Obj == null ? 0 : m_Obj.getHeight();
	}

	void paint(Canvas canvas) {
		if (m_Obj != null)
			m_Obj.paint(canvas);
	}
}
