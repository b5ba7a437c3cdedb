package org.welbeza.android.filebrowser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the folder list, the history and the search results: a list row per item, or a grid
 * cell when viewMode is not 0.
 */
public class FileBrowserListAdapter extends BaseAdapter {
	private Context mContext;
	private int viewMode;
	private List<FileBrowserItem> items = new ArrayList<FileBrowserItem>();

	public FileBrowserListAdapter(Context context, int viewMode) {
		mContext = context;
		this.viewMode = viewMode;
	}

	public void setListItems(List<FileBrowserItem> items) {
		// Keeps the given list itself, not a copy, so later changes to it show in getCount and
		// getView.
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public FileBrowserItem getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		// The id is only the position, so after setListItems the same id can name a different
		// item.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (viewMode == 0) {
			return new FileBrowserListViewItem(mContext, items.get(position));
		}
		return new FileBrowserGridViewItem(mContext, items.get(position), viewMode);
	}
}
