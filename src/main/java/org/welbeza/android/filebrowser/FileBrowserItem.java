/*
 * Holds one entry for the file browser and the bookmark list: a path, an icon, and bookmark fields
 * such as description, last-read page, added time and encoding. Sorting puts directories before
 * files and otherwise orders by path text.
 */
package org.welbeza.android.filebrowser;

import android.graphics.drawable.Drawable;

import java.io.File;

public class FileBrowserItem implements Comparable<FileBrowserItem> {
	private String filePath = "";
	/**
	 * Has no default and stays null until setAddedTime is called.
	 */
	private String addedTime;
	private boolean mSelectable = true;

	// reader book mark attrs
	private String bookTitle = "";
	/**
	 * These start as empty strings rather than null; BookmarkListViewItem calls string methods on
	 * the last-read page directly.
	 */
	private String description = "";
	private String lastReadPage = "";
	private String encoding = "UTF-8";
	private Drawable icon;

	public FileBrowserItem(String filePath, Drawable icon) {
		this.filePath = filePath;
		this.icon = icon;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLastReadPage() {
		return lastReadPage;
	}

	public void setLastReadPage(String lastReadPage) {
		this.lastReadPage = lastReadPage;
	}

	public String getBookEncoding() {
		return encoding;
	}

	public void setBookEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getBookTitle() {
		return bookTitle;
	}

	public void setBookTitle(String title) {
		bookTitle = title;
	}

	public void setAddedTime(String time) {
		addedTime = time;
	}

	public String getAddedTime() {
		return addedTime;
	}

	public boolean isSelectable() {
		return mSelectable;
	}

	public void setSelectable(boolean selectable) {
		mSelectable = selectable;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public Drawable getIcon() {
		return icon;
	}

	/* Directories sort before files, otherwise compare paths lexicographically */
	public int compareTo(FileBrowserItem another) {
		// Only this item's path is checked here; a null path on the other item reaches new
		// File(null), which throws NullPointerException.
		if (filePath == null) {
			throw new IllegalArgumentException();
		}

		File thisFile = new File(filePath);
		File anotherFile = new File(another.getFilePath());

		// Example: a directory "/a/z" against a file "/a/b" gives -1 despite the text order. Two
		// directories, two files, or paths that are neither (such as missing ones) fall through to
		// the case-sensitive String.compareTo.
		return thisFile.isDirectory() && anotherFile.isFile() ? -1 : anotherFile
				.isDirectory()
				&& thisFile.isFile() ? 1 : filePath
				.compareTo(another.getFilePath());
	}
}
