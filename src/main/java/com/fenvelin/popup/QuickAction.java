/*
 * Holds a list of ActionItems and, on each show, builds a fresh row or column of text entries
 * inside a new PopupWindow below the anchor. Tapping an entry dismisses the popup, then reports
 * the entry's position and action id to the listener.
 */
package com.fenvelin.popup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A popup of actions shown next to the view that was tapped.
 */
public class QuickAction {
	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final Context context;
	private final ArrayList<ActionItem> items = new ArrayList<ActionItem>();
	private OnActionItemClickListener listener;
	private PopupWindow window;

	/**
	 * @param orientation 0 lays the actions out horizontally, any other value vertically
	 */
	public QuickAction(Context context, int orientation) {
		this.context = context;
		this.orientation = orientation;
	}

	private final int orientation;
	private int animStyle;

	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}

	public void addActionItem(ActionItem item) {
		// Takes effect at the next show, since show turns the list into views only when it is
		// called.
		items.add(item);
	}

	public ActionItem getActionItem(int pos) {
		return items.get(pos);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(orientation == 0 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		layout.setBackgroundColor(0xEE263238);
		for (int i = 0; i < items.size(); i++) {
			final int pos = i;
			final ActionItem item = items.get(i);
			TextView tv = new TextView(context);
			tv.setText(item.getTitle());
			tv.setTextColor(0xFFFFFFFF);
			// Padding is in pixels.
			tv.setPadding(16, 16, 16, 16);
			tv.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
			tv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// window is the popup of the latest show call. It is always set by the time an
					// entry can be tapped, because taps come only after showAsDropDown.
					window.dismiss();
					if (listener != null) listener.onItemClick(QuickAction.this, pos, item.getActionId());
				}
			});
			layout.addView(tv);
		}
		// The last argument makes the popup focusable.
		window = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setOutsideTouchable(true);
		window.showAsDropDown(anchor);
	}
}
