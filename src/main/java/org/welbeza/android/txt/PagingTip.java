package org.welbeza.android.txt;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * Shows where to tap for the previous page, the page bar and the next page; a tap closes it.
 */
public class PagingTip extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagingtipviewer);

		// The whole tip window is the tap target: a tap anywhere on it finishes this activity.
		findViewById(R.id.pagingtipwindow).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
