/*
 * Builds one bookmark row by inflating the shared file-item layout and filling it with the item's
 * icon and its description. A second line joins the book's file name with a page number taken from
 * the bookmark's last-read string.
 */
package org.welbeza.android.filebrowser;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.welbeza.android.txt.R;

public class BookmarkListViewItem extends LinearLayout {
	private ImageView fileIcon;
	private TextView bookmarkDescriptionText;
	private TextView bookmarkFileNameText;

	public BookmarkListViewItem(Context context, FileBrowserItem fbi) {
		super(context);

		View view = View.inflate(context, R.layout.fileitem, null);

		fileIcon = (ImageView) view.findViewById(R.id.FileImageView);
		bookmarkDescriptionText = (TextView) view.findViewById(R.id.FileNameTextView);
		bookmarkFileNameText = (TextView) view.findViewById(R.id.FileSizeTextView);
		fileIcon.setImageDrawable(fbi.getIcon());

		bookmarkDescriptionText.setText(fbi.getDescription());
		bookmarkDescriptionText.setSingleLine();

		// Taking the text after the last '/' gives the bare name; with no '/', lastIndexOf returns
		// -1, the start becomes 0 and the whole string is kept.
		int startOfFileName = fbi.getFilePath().lastIndexOf('/') + 1;
		int startOfLast = fbi.getLastReadPage().lastIndexOf('/') + 1;
		String page = fbi.getLastReadPage().substring(startOfLast);
		// the page number follows the second ':' of the bookmark url
		int pos = page.indexOf(':');
		// Example: a tail of "a:b:12" has its first ':' at 1 and its second at 3, so "12" is
		// shown. With no ':', both searches return -1 and the whole tail is shown.
		pos = page.indexOf(':', pos + 1);
		bookmarkFileNameText.setText(fbi.getFilePath().substring(startOfFileName) + " Page:"
				+ page.substring(pos + 1));

		bookmarkFileNameText.setVisibility(VISIBLE);

		bookmarkFileNameText.setSingleLine();
		addView(view, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}
}
