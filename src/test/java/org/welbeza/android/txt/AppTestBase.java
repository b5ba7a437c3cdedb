/*
 * Gives each test a fresh temporary SD-card folder and metadata folder, resets the app's static
 * metadata caches and the reader singleton, and supplies helpers that drive the app as a user
 * would under Robolectric. Tests start MainView on a folder through its saved current-folder
 * preference, click rows, press dialog buttons and keys, then wait for work done off the UI
 * thread: awaitSaved for the metadata file and awaitReader for the book-opening worker. The main
 * looper is idled around actions so posted UI work has run before assertions. read chains start,
 * click, confirm and awaitReader into one step.
 */
package org.welbeza.android.txt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.welbeza.android.filebrowser.FileBrowserListViewItem;

/** The app's folders, start and user actions, shared by the tests. */
public abstract class AppTestBase {
	/**
	 * A new folder tree for every test, removed afterwards, so files written by one test never
	 * appear in another's listing.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File root;
	File meta;

	@Before
	public void setUp() throws Exception {
		// root stands in for the SD card that the browser lists; meta receives the per-book
		// metadata XML files.
		root = tmp.newFolder("sdcard");
		meta = tmp.newFolder("meta");
		// Set before freshProcess and before any save, so every metadata file lands in meta, where
		// awaitSaved looks for it.
		BookMetaInfoManager.setMetaInfoDir(meta.getPath());
		freshProcess();
	}

	/** As after a new start: no cached metadata, the reader on no book. */
	static void freshProcess() throws Exception {
		// Both caches are static, so they outlive a test in the same JVM; clearing them forces the
		// next loadMetaInfo to read the file again, as after a restart. The field holds either a
		// Collection or a Map, and the instanceof test picks the matching clear. A renamed field
		// makes getDeclaredField throw, failing every test in setUp.
		for (String name : new String[] { "metaInfoCache", "cacheKeyList" }) {
			Field f = BookMetaInfoManager.class.getDeclaredField(name);
			f.setAccessible(true);
			Object cache = f.get(null);
			if (cache instanceof Collection) {
				((Collection<?>) cache).clear();
			} else {
				((java.util.Map<?, ?>) cache).clear();
			}
		}
		TxtBookReader.getInstance().loadFile("/");
		// The reader singleton keeps its colours between tests, so they are reset here; colour
		// checks in later tests start from these values.
		TxtBookReader.getInstance().setBgColor("#EFEFEF");
		TxtBookReader.getInstance().setTextColor("#000000");
	}

	/** Waits for the metadata file that a save writes on its own thread. */
	String awaitSaved(String bookName) throws Exception {
		File f = new File(meta, bookName + ".xml");
		String xml = "";
		// Polls every 10 ms, up to 500 times (about 5 s), until the text ends with the closing
		// BOOK tag, so a half-written file is never returned. On timeout it returns whatever was
		// last read, possibly "", and the caller's assertions fail on it.
		for (int i = 0; i < 500 && !xml.endsWith("</BOOK>"); i++) {
			Thread.sleep(10);
			xml = f.exists() ? new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8") : "";
		}
		return xml;
	}

	static File write(File dir, String name, String text) throws IOException {
		return write(dir, name, text.getBytes("UTF-8"));
	}

	static File write(File dir, String name, byte[] bytes) throws IOException {
		File f = new File(dir, name);
		// Creates missing folders, so a name such as "z/inner.txt" also makes the subfolder z.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(bytes);
		out.close();
		return f;
	}

	/** A book of the given number of lines, "line 1" to "line n", LF ends. */
	static String lines(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= n; i++) {
			sb.append("line ").append(i).append('\n');
		}
		return sb.toString();
	}

	MainView start() {
		return start(root);
	}

	/** Starts the browser on this folder, saved as its current one. */
	static MainView start(File folder) {
		// commit writes the preference at once, so it is already stored when setup() runs the
		// activity's create, start and resume.
		RuntimeEnvironment.getApplication().getSharedPreferences("HistoryFile", Context.MODE_PRIVATE).edit()
				.putString("CurrentFilePath", folder.getPath()).commit();
		return Robolectric.buildActivity(MainView.class).setup().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(ListView list, int position) {
		// Idling first lets the list finish filling; idling afterwards runs what the click posted,
		// such as a dialog or a list refresh.
		idle();
		shadowOf(list).performItemClick(position);
		idle();
	}

	static void button(int which) {
		// which is one of AlertDialog.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL, pressed
		// on the most recently shown dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	static void back(android.app.Activity activity) {
		// Both halves of the key press are sent, as a real press would send them.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Waits for the book-opening worker thread, then starts the reader it asked for. */
	static TxtFileViewer awaitReader(MainView main) throws InterruptedException {
		// Waits up to about 10 s for the worker to request the reader activity. It then joins, for
		// at most 5 s each, every thread whose stack shows a MainView inner-class frame, so the
		// worker has ended before the looper is idled.
		for (int i = 0; i < 1000 && shadowOf(main).peekNextStartedActivityForResult() == null; i++) {
			Thread.sleep(10);
		}
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (Arrays.toString(t.getStackTrace()).contains("MainView$")) {
				t.join(5000);
			}
		}
		idle();
		// getNext removes the request from the queue, so a later awaitReader sees only a newer
		// request.
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(TxtFileViewer.class.getName(), started.getComponent().getClassName());
		// The app's own intent is passed on, so the reader gets exactly the extras MainView put in
		// it.
		return Robolectric.buildActivity(TxtFileViewer.class, started).setup().get();
	}

	/** OK on the open-book confirmation, then the reader as the app starts it. */
	static TxtFileViewer confirmAndRead(MainView main) throws InterruptedException {
		button(AlertDialog.BUTTON_POSITIVE);
		return awaitReader(main);
	}

	static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Assumes list-mode rows; a grid-cell adapter would make this cast fail. Only the part
			// after the last '/' is kept, so ".../sdcard/b.txt" gives "b.txt", and rows are joined
			// by single spaces.
			FileBrowserListViewItem row = (FileBrowserListViewItem) list.getAdapter().getView(i, null, list);
			String path = row.getFileBrowserItem().getFilePath();
			sb.append(path.substring(path.lastIndexOf('/') + 1)).append(' ');
		}
		return sb.toString().trim();
	}

	static boolean onSecondPage(MainView main) {
		return ((ViewFlipper) main.findViewById(R.id.MainViewFlipper)).getCurrentView().getId() == R.id.SecondView;
	}

	/**
	 * Set by read, so a test can later hand the browser the reader's result.
	 */
	MainView main;

	/** Opens the book from the browser, as a user does, and returns its reader. */
	TxtFileViewer read(File book) throws Exception {
		main = start(book.getParentFile());
		ListView list = main.findViewById(R.id.FirstListView);
		// The row is located by name; if the book is not listed, indexOf gives -1.
		click(list, Arrays.asList(rows(list).split(" ")).indexOf(book.getName()));
		return confirmAndRead(main);
	}

	static String page(TxtFileViewer viewer) {
		// The HTML the reader built for the page it showed last.
		return shadowOf((android.webkit.WebView) viewer.findViewById(R.id.wv)).getLastLoadDataWithBaseURL().data;
	}
}
