/*
 * Builds a grid cell in code, stacking the item's icon above its file name in a vertical
 * LinearLayout, with the name centred horizontally.
 */
package org.welbeza.android.filebrowser;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FileBrowserGridViewItem extends LinearLayout {
	private ImageView imageView;
	private TextView textView;

	public FileBrowserGridViewItem(Context context, FileBrowserItem fbi, int parentViewType) {
		super(context);

		imageView = new ImageView(context);
		imageView.setImageDrawable(fbi.getIcon());

		textView = new TextView(context);
		// The name is the text after the last '/'; a path with no '/' gives a start of 0 and is
		// shown whole.
		int startOfFileName = fbi.getFilePath().lastIndexOf('/') + 1;
		textView.setText(fbi.getFilePath().substring(startOfFileName));

		setOrientation(VERTICAL);
		addView(imageView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(textView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}
}
