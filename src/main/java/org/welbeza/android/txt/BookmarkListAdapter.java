/*
 * Adapts bookmarks stored in the app's private SharedPreferences for display in a list view. The
 * constructor reads them into memory; each add, remove or delete rewrites every entry with save
 * and then refreshes the view. Rows are built fresh on each getView, and an optional checkbox per
 * row supports a single selection. getSelectedBookmark and deleteSelectedBookmark read the
 * position of that selection. New bookmarks use the path of the book TxtBookReader currently has
 * open.
 */
package org.welbeza.android.txt;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.welbeza.android.filebrowser.BookmarkListViewItem;
import org.welbeza.android.filebrowser.FileBrowserItem;

public class BookmarkListAdapter extends BaseAdapter {

	private static final String READERMAIN_BOOKMARK_NAME = "ReaderMainBookMarkFile";

	/**
	 * The list order matches both the numbered preference keys and the row order.
	 */
	private List<FileBrowserItem> bookmarks = new ArrayList<FileBrowserItem>();

	private Context mContext;
	private SharedPreferences settings;
	private CheckBox lastSelectedCheckBox;

	private ProgressDialog loadingDialog;
	/**
	 * Starts at 0 and changes only when a checkbox is clicked into the checked state.
	 */
	private int selectedPosition;
	private boolean withCheckBox = true;

	public BookmarkListAdapter(Context context) {
		mContext = context;
		settings = context.getSharedPreferences(READERMAIN_BOOKMARK_NAME, Context.MODE_PRIVATE);
		// Entries are stored under numbered keys BookMarkFile0 to BookMarkFile(N-1), with matching
		// description, url and added-time keys, and BookMarkCount holds N. An index whose file key
		// is missing is skipped.
		int bookmarkCount = settings.getInt("BookMarkCount", 0);
		for (int i = 0; i < bookmarkCount; i++) {
			String fileURL = settings.getString("BookMarkFile" + i, null);
			if (fileURL != null) {
				File selectedFile = new File(fileURL);
				FileBrowserItem fbi = new FileBrowserItem(selectedFile.getPath(), context
						.getResources().getDrawable(R.drawable.bookmarkitem));
				fbi.setDescription(settings.getString("BookMarkDescription" + i, ""));
				fbi.setLastReadPage(settings.getString("BookMarkUrl" + i, ""));
				fbi.setAddedTime(settings.getString("BookMarkAddedTime" + i, ""));
				bookmarks.add(fbi);
			}
		}
		loadingDialog = new ProgressDialog(context);
		loadingDialog.setMessage(context.getString(R.string.loading_book_tip));
		loadingDialog.setIndeterminate(true);
		loadingDialog.setCancelable(true);
	}

	public BookmarkListAdapter(Context context, boolean withCheckBox) {
		this(context);
		this.withCheckBox = withCheckBox;
	}

	public void save() {
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("BookMarkCount", bookmarks.size());
		// Only keys 0 to size-1 are written. After a removal, the higher-numbered keys from before
		// stay in the preferences, but the smaller BookMarkCount keeps the constructor from
		// reading them.
		for (int i = 0; i < bookmarks.size(); i++) {
			editor.putString("BookMarkFile" + i, bookmarks.get(i).getFilePath());
			editor.putString("BookMarkDescription" + i, bookmarks.get(i).getDescription());
			editor.putString("BookMarkAddedTime" + i, bookmarks.get(i).getAddedTime());
			editor.putString("BookMarkUrl" + i, bookmarks.get(i).getLastReadPage());
		}
		editor.commit();
	}

	public void removeBookMark(String filePath, String url) {
		Iterator<FileBrowserItem> itr = bookmarks.iterator();
		while (itr.hasNext()) {
			FileBrowserItem item = itr.next();
			// Every bookmark matching both the path and the url is removed, not only the first.
			if (item.getFilePath().equals(filePath) && item.getLastReadPage().equals(url)) {
				itr.remove();
			}
		}
		save();
		notifyDataSetChanged();
	}

	public void addBookMark(String url, String description) {

		for (FileBrowserItem item : bookmarks) {
			// A bookmark counts as a duplicate when both the current book's path and the url
			// match. The toast then names the existing bookmark and nothing is added.
			if (item.getFilePath().equals(TxtBookReader.getInstance().getFilePath()) && item.getLastReadPage().equals(url)) {
				Toast t = Toast.makeText(mContext, mContext
						.getText(R.string.bookmark_already_exist) + " : " + item.getDescription(), 3000);
				t.show();
				return;
			}
		}

		FileBrowserItem item = new FileBrowserItem(TxtBookReader.getInstance().getFilePath(), mContext.getResources()
				.getDrawable(R.drawable.bookmarkitem));
		item.setDescription(description);
		item.setLastReadPage(url);
		// The GMT text form from Date.toGMTString is stored as is.
		item.setAddedTime(new Date().toGMTString());
		bookmarks.add(item);
		save();
		notifyDataSetChanged();
	}

	public int getCount() {
		return bookmarks.size();
	}

	public void deleteItem(int position) {
		bookmarks.remove(position);
		save();
		notifyDataSetChanged();
	}

	public FileBrowserItem getItem(int position) {
		return bookmarks.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	private void setSelected(int position, CheckBox checkbox) {
		// Unchecks the previously clicked checkbox so that at most one row appears selected.
		// Unchecking a box leaves selectedPosition unchanged, but the isChecked tests in the
		// getters then treat nothing as selected.
		if (lastSelectedCheckBox != null && lastSelectedCheckBox != checkbox) {
			lastSelectedCheckBox.setChecked(false);
		}
		lastSelectedCheckBox = checkbox;
		if (lastSelectedCheckBox.isChecked()) {
			selectedPosition = position;
		}
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is ignored and a new row is built on every call; the 0.8 weight leaves room
		// for the checkbox beside the bookmark view.
		final LinearLayout view = new LinearLayout(mContext);
		BookmarkListViewItem bookmarkItemView = new BookmarkListViewItem(mContext, bookmarks.get(position));
		bookmarkItemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0.8f));
		view.addView(bookmarkItemView);
		if (withCheckBox) {
			final CheckBox checkbox = new CheckBox(mContext);
			checkbox.setOnClickListener(new CheckBox.OnClickListener() {
				public void onClick(View v) {
					setSelected(position, checkbox);
				}
			});
			view.addView(checkbox);
		}
		view.setGravity(Gravity.CENTER_VERTICAL);
		return view;
	}

	public void deleteSelectedBookmark() {
		// The bounds check rejects a position that is left over from before the list shrank.
		if (lastSelectedCheckBox != null && lastSelectedCheckBox.isChecked() && selectedPosition >= 0
				&& selectedPosition < bookmarks.size()) {
			deleteItem(selectedPosition);
		}
	}

	public FileBrowserItem getSelectedBookmark() {
		// Returns null when no checkbox has been clicked, when the last clicked one is unchecked,
		// or when the position is out of range.
		return lastSelectedCheckBox == null ? null : (lastSelectedCheckBox.isChecked() && selectedPosition >= 0
				&& selectedPosition < bookmarks.size() ? bookmarks.get(selectedPosition) : null);
	}
}
