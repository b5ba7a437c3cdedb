package org.welbeza.android.txt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.welbeza.android.filebrowser.FileBrowserListViewItem;

@RunWith(RobolectricTestRunner.class)
public class MainViewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File root;

	@Before
	public void setUp() throws IOException {
		root = tmp.newFolder("sdcard");
		BookMetaInfoManager.setMetaInfoDir(tmp.newFolder("meta").getPath());
	}

	static File write(File dir, String name, String text) throws IOException {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	private MainView start() {
		RuntimeEnvironment.getApplication().getSharedPreferences("HistoryFile", Context.MODE_PRIVATE).edit()
				.putString("CurrentFilePath", root.getPath()).commit();
		return Robolectric.buildActivity(MainView.class).setup().get();
	}

	static void click(ListView list, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(list).performItemClick(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			FileBrowserListViewItem row = (FileBrowserListViewItem) list.getAdapter().getView(i, null, list);
			String path = row.getFileBrowserItem().getFilePath();
			sb.append(path.substring(path.lastIndexOf('/') + 1)).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void browseListsFoldersThenBooksAndEntersFolders() throws IOException {
		write(root, "b.txt", "book");
		write(root, "a.TXT", "book");
		write(root, "notes.doc", "not a book");
		write(root, ".hidden.txt", "hidden");
		write(root, "z/inner.txt", "inner");
		new File(root, ".secret").mkdir();
		MainView main = start();
		ListView list = main.findViewById(R.id.FirstListView);
		assertEquals(". .. z a.TXT b.txt", rows(list));
		assertEquals("TXT Reader : " + root.getPath(), main.getTitle().toString());

		click(list, 2);
		assertEquals(". .. inner.txt", rows(list));
		click(list, 1);
		assertEquals(". .. z a.TXT b.txt", rows(list));
	}
}
