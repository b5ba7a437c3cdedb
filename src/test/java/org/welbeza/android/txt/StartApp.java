package org.welbeza.android.txt;

import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (not a test; the plain test run leaves it out): runs MainView under Robolectric, as the
 * launcher would, on a folder standing in for the SD card (-Dsdcard, default stubs/sdcard), and
 * prints its title and the rows of its list.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		// The folder comes from -Dsdcard and defaults to stubs/sdcard under the working directory.
		File sdcard = new File(System.getProperty("sdcard", "stubs/sdcard")).getAbsoluteFile();
		// Metadata goes under target/meta, so a run writes only into the build folder.
		BookMetaInfoManager.setMetaInfoDir(new File("target/meta").getAbsolutePath());
		RuntimeEnvironment.getApplication().getSharedPreferences("HistoryFile", Context.MODE_PRIVATE).edit()
				.putString("CurrentFilePath", sdcard.getPath()).commit();
		MainView main = Robolectric.buildActivity(MainView.class).setup().get();
		System.out.println(main.getTitle());
		ListView list = main.findViewById(R.id.FirstListView);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			TextView size = row.findViewById(R.id.FileSizeTextView);
			// The size is printed only when its view is visible, that is, for books with content.
			System.out.println("  " + ((TextView) row.findViewById(R.id.FileNameTextView)).getText()
					+ (size.getVisibility() == TextView.VISIBLE ? "  " + size.getText() : ""));
		}
	}
}
