/*
 * Wraps the text word by word at construction, fixing its lines, width and height, which Label
 * then reports and paints.
 */
package org.garsario.lib.gui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * A block of text wrapped to a maximum width, drawn on a background with a border.
 */
public class TextScreenObject {

	private static final float PAD = 4f;

	private final List<String> m_Lines = new ArrayList<String>();
	private final Paint m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int m_BgColor = Color.argb(128, 0, 0, 0);
	private int m_BorderColor = Color.WHITE;
	private float m_Width;
	private float m_LineHeight;

	public TextScreenObject(String text, int textSize, int maxWidth, ScreenPainter dw, boolean underline) {
		m_Paint.setTextSize(textSize);
		m_Paint.setUnderlineText(underline);
		m_LineHeight = m_Paint.getFontSpacing();
		String line = "";
		// Null text gives one empty line.
		for (String word : (text == null ? "" : text).split(" ")) {
			String longer = line.length() == 0 ? word : line + " " + word;
			// A word starts a new line only when the current line already has words, so a single
			// word wider than maxWidth still gets a line of its own. If "Col du" fits in 100 but
			// "Col du Lac" measures 120, "Col du" ends and "Lac" starts the next line.
			if (line.length() > 0 && m_Paint.measureText(longer) > maxWidth) {
				m_Lines.add(line);
				line = word;
			} else
				line = longer;
		}
		m_Lines.add(line);
		for (String l : m_Lines)
			m_Width = Math.max(m_Width, m_Paint.measureText(l));
		// Adds padding on both sides: a widest line of 80 gives 88.
		m_Width += 2 * PAD;
	}

	public void setBgColor(int color) {
		m_BgColor = color;
	}

	public void setBorderColor(int color) {
		m_BorderColor = color;
	}

	public float getWidth() {
		return m_Width;
	}

	public float getHeight() {
		// Two lines with a spacing of 20 give 48.
		return m_Lines.size() * m_LineHeight + 2 * PAD;
	}

	void paint(Canvas canvas) {
		Paint box = new Paint(Paint.ANTI_ALIAS_FLAG);
		box.setColor(m_BgColor);
		canvas.drawRect(0, 0, getWidth(), getHeight(), box);
		box.setColor(m_BorderColor);
		box.setStyle(Paint.Style.STROKE);
		canvas.drawRect(0, 0, getWidth(), getHeight(), box);
		m_Paint.setColor(Color.WHITE);
		// ascent is negative, so the first baseline sits PAD plus the text's ascent below the top
		// edge.
		float y = PAD - m_Paint.ascent();
		for (String l : m_Lines) {
			canvas.drawText(l, PAD, y, m_Paint);
			y += m_LineHeight;
		}
	}
}
