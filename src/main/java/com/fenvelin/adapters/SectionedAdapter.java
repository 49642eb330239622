/*
 * Flattens several child adapters into one list view, putting a caption row before each child's
 * rows. Every position-based method walks the sections in order. It subtracts each section's size,
 * which is its count plus one header, until the position falls inside a section. For that reason
 * captions and adapters are parallel lists that must stay the same length and order. Header rows
 * are drawn by the subclass through getHeaderView, and other rows by the child adapter with the
 * position shifted past the header.
 */
package com.fenvelin.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * A list made of sections, each a header row followed by the rows of its own adapter. Header rows
 * have view type 0; the rows of a section have 1 plus the view types of the sections before it, so
 * with one-type adapters the first section's rows are type 1 and the second's type 2.
 */
public abstract class SectionedAdapter extends BaseAdapter {

	private static final int TYPE_SECTION_HEADER = 0;

	/**
	 * Parallel to adapters: the caption at index i heads the section whose rows come from
	 * adapters.get(i).
	 */
	private final ArrayList<String> captions = new ArrayList<String>();
	private final ArrayList<Adapter> adapters = new ArrayList<Adapter>();

	/**
	 * The view of a section's header row.
	 * @param index index of the section
	 */
	protected abstract View getHeaderView(String caption, int index, View convertView, ViewGroup parent);

	public void addSection(String caption, Adapter adapter) {
		captions.add(caption);
		adapters.add(adapter);
		notifyDataSetChanged();
	}

	/**
	 * @return the section captions, in order
	 */
	public Object[] getSections() {
		return captions.toArray();
	}

	/**
	 * @return the position of the row inside its section's adapter, -1 for a header row
	 */
	public int getIndexItemOfAdapter(int position) {
		// Example: sections of 3 and 2 rows take positions 0-3 and 4-6. Position 5 is not below
		// the first size of 4, so it becomes 1, and the second section returns 0. Positions past
		// the end give -1, the same as a header.
		for (Adapter adapter : adapters) {
			if (position == 0) {
				return -1;
			}
			int size = adapter.getCount() + 1;
			if (position < size) {
				return position - 1;
			}
			position -= size;
		}
		return -1;
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Adapter adapter : adapters) {
			total += adapter.getCount() + 1;
		}
		return total;
	}

	@Override
	public Object getItem(int position) {
		for (int i = 0; i < adapters.size(); i++) {
			Adapter adapter = adapters.get(i);
			if (position == 0) {
				return captions.get(i);
			}
			int size = adapter.getCount() + 1;
			if (position < size) {
				return adapter.getItem(position - 1);
			}
			position -= size;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Starts at 1 for the header type shared by all sections, so the total covers the highest
		// offset getItemViewType can return.
		int total = 1;
		for (Adapter adapter : adapters) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		// The offset grows by each earlier section's type count, so two sections never share a
		// type number even when their adapters reuse the same numbers.
		int typeOffset = TYPE_SECTION_HEADER + 1;
		for (Adapter adapter : adapters) {
			if (position == 0) {
				return TYPE_SECTION_HEADER;
			}
			int size = adapter.getCount() + 1;
			if (position < size) {
				return typeOffset + adapter.getItemViewType(position - 1);
			}
			position -= size;
			typeOffset += adapter.getViewTypeCount();
		}
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Header rows can't be clicked.
	 */
	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (int i = 0; i < adapters.size(); i++) {
			Adapter adapter = adapters.get(i);
			if (position == 0) {
				// Any header's view may come back as convertView here, since all headers share
				// type 0.
				return getHeaderView(captions.get(i), i, convertView, parent);
			}
			int size = adapter.getCount() + 1;
			if (position < size) {
				return adapter.getView(position - 1, convertView, parent);
			}
			position -= size;
		}
		return null;
	}
}
