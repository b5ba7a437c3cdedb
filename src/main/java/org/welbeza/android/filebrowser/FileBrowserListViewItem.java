/*
 * Builds a list row for a file by inflating the shared file-item layout and showing its icon and
 * the name after the last '/'. For regular files with a non-zero length, a second line shows a
 * readable size and the last-modified time. The row keeps its FileBrowserItem so callers can get
 * it back from the view.
 */
package org.welbeza.android.filebrowser;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.welbeza.android.txt.R;

public class FileBrowserListViewItem extends LinearLayout {
	private ImageView fileIconImageView;
	private TextView fileNameTextView;
	private TextView fileSizeTextView;
	private FileBrowserItem fbi;

	public FileBrowserListViewItem(Context context, FileBrowserItem fbi) {
		super(context);

		View view = View.inflate(context, R.layout.fileitem, null);

		fileIconImageView = (ImageView) view.findViewById(R.id.FileImageView);
		fileNameTextView = (TextView) view.findViewById(R.id.FileNameTextView);
		fileSizeTextView = (TextView) view.findViewById(R.id.FileSizeTextView);
		fileIconImageView.setImageDrawable(fbi.getIcon());

		this.fbi = fbi;

		int startOfFileName = fbi.getFilePath().lastIndexOf('/') + 1;
		fileNameTextView.setText(fbi.getFilePath().substring(startOfFileName));

		String fileSize = getFileSize(fbi.getFilePath());
		// getFileSize returns null for directories and zero-length files, so those rows keep
		// whatever visibility the layout gives the size line.
		if (fileSize != null) {
			File file = new File(fbi.getFilePath());
			Date lastModifiedTime = new Date(file.lastModified());
			// The pattern is formatted in the default locale; its leading space separates the time
			// from the comma after the size.
			SimpleDateFormat formatter = new SimpleDateFormat(" M/d/yy h:mm:ss aaa");
			fileSizeTextView.setText(fileSize + "," + formatter.format(lastModifiedTime));
			fileSizeTextView.setVisibility(VISIBLE);
		}
		addView(view, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}

	public FileBrowserItem getFileBrowserItem() {
		return fbi;
	}

	private String getFileSize(String path) {
		String fileSize = null;
		File file = new File(path);
		DecimalFormat df = new DecimalFormat("#0.00");

		if (file.isDirectory()) {
			return null;
		}

		long size = file.length();

		// File.length also reports 0 for a missing file, so a missing file gets no size line
		// either.
		if (size == 0) {
			return fileSize;
		}

		// Truncated integer division picks the unit, then the next smaller unit is divided by
		// 1024f for two decimals. Example: 1,572,864 bytes gives kbsize 1536 and mbsize 1, so the
		// result is "1.50MB". Sizes under 1024 bytes print as whole bytes, e.g. "512B".
		long kbsize = size / 1024;
		long mbsize = kbsize / 1024;
		long gbsize = mbsize / 1024;

		if (gbsize > 0) {
			float f = mbsize / 1024f;
			fileSize = df.format(f) + "GB";
		} else if (mbsize > 0) {
			float f = kbsize / 1024f;
			fileSize = df.format(f) + "MB";
		} else if (kbsize > 0) {
			float f = size / 1024f;
			fileSize = df.format(f) + "KB";
		} else {
			fileSize = String.valueOf(size) + "B";
		}
		return fileSize;
	}
}
