/*
 * Drives the browser activity MainView: listing and entering folders, renaming by long press,
 * confirming and opening books, error toasts, history, search through subfolders, and the bookmark
 * list. Each test writes files under root, starts MainView on that folder, acts through the list,
 * the menu and dialogs, then checks list rows, the title, toasts, files on disk and stored
 * preferences. History and bookmarks are seeded by writing the HistoryFile and
 * ReaderMainBookMarkFile preferences directly, as an earlier run would have left them. Reading a
 * book goes through AppTestBase, which waits for the worker thread that starts the reader.
 */
package org.welbeza.android.txt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainViewTest extends AppTestBase {
	@Test
	public void browseListsFoldersThenBooksAndEntersFolders() throws IOException {
		// The listing shows the two pseudo entries, then folders, then books; the hidden file, the
		// hidden folder and the .doc file are left out, and ".TXT" still counts as a book.
		write(root, "b.txt", "book");
		write(root, "a.TXT", "");
		write(root, "notes.doc", "not a book");
		write(root, ".hidden.txt", "hidden");
		write(root, "z/inner.txt", "inner");
		new File(root, ".secret").mkdir();
		MainView main = start();
		ListView list = main.findViewById(R.id.FirstListView);
		assertEquals(". .. z a.TXT b.txt", rows(list));
		assertEquals("TXT Reader : " + root.getPath(), main.getTitle().toString());
		// size and date for a book with content only
		TextView size = list.getAdapter().getView(4, null, list).findViewById(R.id.FileSizeTextView);
		assertTrue(size.getText().toString().startsWith("4B,"));
		assertEquals(TextView.GONE, list.getAdapter().getView(3, null, list).findViewById(R.id.FileSizeTextView)
				.getVisibility());

		// Position 2 is the folder z; afterwards position 1, "..", leads back up to root.
		click(list, 2);
		assertEquals(". .. inner.txt", rows(list));
		assertEquals("TXT Reader : " + new File(root, "z").getPath(), main.getTitle().toString());
		click(list, 1);
		assertEquals(". .. z a.TXT b.txt", rows(list));
	}

	private static void longPress(ListView list, int position) {
		idle();
		// Calls the listener directly with the row's position as its id; getChildAt gives null
		// when the row has not been laid out.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
		idle();
	}

	@Test
	public void renameByLongPress() throws IOException {
		write(root, "story.txt", "once");
		MainView main = start();
		ListView list = main.findViewById(R.id.FirstListView);
		longPress(list, 2);
		// The dialog's view is the name field; the selection 0 to 5 covers "story", the name
		// without ".txt", so typed text replaces only the base name.
		EditText name = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("story.txt", name.getText().toString());
		assertEquals(0, name.getSelectionStart());
		assertEquals(5, name.getSelectionEnd());
		name.setText("tale.txt");
		button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(new File(root, "tale.txt").exists());
		assertFalse(new File(root, "story.txt").exists());
		assertEquals(". .. tale.txt", rows(list));
	}

	@Test
	public void renameIgnoresPseudoEntriesAndTheSameName() throws IOException {
		write(root, "story.txt", "once");
		MainView main = start();
		ListView list = main.findViewById(R.id.FirstListView);
		// Positions 0 and 1 are "." and "..": a long press on them opens no dialog, which the null
		// check proves, since no earlier dialog exists in this test.
		longPress(list, 0);
		longPress(list, 1);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		longPress(list, 2);
		// OK with the name unchanged leaves the file and the listing as they were.
		button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(new File(root, "story.txt").exists());
		assertEquals(". .. story.txt", rows(list));
	}

	@Test
	public void openBookConfirmsThenReadsFromPageOne() throws Exception {
		write(root, "story.txt", lines(45));
		MainView main = start();
		// Position 2 is story.txt; 45 lines at 20 per page give pages of 20, 20 and 5, hence
		// "1/3".
		click((ListView) main.findViewById(R.id.FirstListView), 2);
		assertEquals("Open story.txt ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		TxtFileViewer viewer = confirmAndRead(main);
		assertEquals("story.txt : 1/3", viewer.getTitle().toString());
	}

	@Test
	public void openBookErrorPaths() throws Exception {
		File gone = write(root, "gone.txt", "soon deleted");
		MainView main = start();
		ListView list = main.findViewById(R.id.FirstListView);
		click(list, 2);
		// The file disappears between the click and OK, so the open fails with a toast and the
		// refreshed list no longer shows it.
		gone.delete();
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("The file does not exist", ShadowToast.getTextOfLatestToast());
		assertEquals(". ..", rows(list));

		// a history entry that is no book: the "not an e-book" toast
		RuntimeEnvironment.getApplication().getSharedPreferences("HistoryFile", Context.MODE_PRIVATE).edit()
				.putInt("Total", 1).putString("FilePath0", write(root, "notes.doc", "x").getPath())
				.putLong("LastReadTime0", 1).commit();
		main = start();
		shadowOf(main).clickMenuItem(R.id.history);
		click((ListView) main.findViewById(R.id.SecondListView), 0);
		assertEquals("Not an e-book file", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void historyNewestFirstAndRestoredAfterBack() throws Exception {
		write(root, "first.txt", "1");
		write(root, "second.txt", "2");
		write(root, "z/a.txt", "a");
		MainView main = start();
		ListView list = main.findViewById(R.id.FirstListView);
		// Rows are ". .. z first.txt second.txt": 3 opens first.txt and 4 opens second.txt. The
		// sleep makes the second read time later, so the newest-first order is certain.
		click(list, 3);
		back(confirmAndRead(main));
		Thread.sleep(5);
		click(list, 4);
		back(confirmAndRead(main));

		shadowOf(main).clickMenuItem(R.id.history);
		assertTrue(onSecondPage(main));
		assertEquals("History", ((TextView) main.findViewById(R.id.SearchTextView)).getText().toString());
		ListView second = main.findViewById(R.id.SecondListView);
		assertEquals("second.txt first.txt", rows(second));
		click(second, 1);
		assertEquals("Open first.txt ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Cancel leaves the confirmation without opening; ReturnButton flips back to the folder
		// list.
		button(AlertDialog.BUTTON_NEGATIVE);
		main.findViewById(R.id.ReturnButton).performClick();
		assertFalse(onSecondPage(main));

		click(list, 2); // into the folder z, saved as the current folder on Back
		// Back finishes the activity; the new one is built without start(), so it lists z only
		// because Back saved it, and the history list shows it was stored too.
		back(main);
		assertTrue(main.isFinishing());
		main = Robolectric.buildActivity(MainView.class).setup().get();
		assertEquals(". .. a.txt", rows((ListView) main.findViewById(R.id.FirstListView)));
		shadowOf(main).clickMenuItem(R.id.history);
		assertEquals("second.txt first.txt", rows((ListView) main.findViewById(R.id.SecondListView)));
	}

	@Test
	public void searchFindsBooksInSubfoldersIgnoringCase() throws Exception {
		// Only the two .txt names containing "tale" in any case match; the .doc file and the book
		// in the hidden folder are left out.
		write(root, "Deep/Sea/Whale-Tale.txt", "w");
		write(root, "tale.TXT", "t");
		write(root, "other.txt", "o");
		write(root, "taleNotes.doc", "d");
		write(root, ".hid/tale.txt", "h");
		MainView main = start();
		ListView second = main.findViewById(R.id.SecondListView);
		search(main, "TALE");
		assertTrue(onSecondPage(main));
		assertEquals("Whale-Tale.txt tale.TXT", rows(second));
		click(second, 0);
		assertEquals("Open Whale-Tale.txt ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		back(confirmAndRead(main));
		// Delivers the reader's return with request code 1 and RESULT_CANCELED; the search results
		// must survive it.
		shadowOf(main).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
		assertEquals("Whale-Tale.txt tale.TXT", rows(second));

		// No match: the header names the keyword and the list is empty.
		search(main, "zzz");
		assertEquals("Search: zzz", ((TextView) main.findViewById(R.id.SearchTextView)).getText().toString());
		assertEquals(0, second.getAdapter().getCount());
	}

	/** The walk runs off the UI thread: OK returns at once, the results come when it ends. */
	private static void search(MainView main, String keyword) throws InterruptedException {
		ListView second = main.findViewById(R.id.SecondListView);
		// Arriving results replace the adapter object, so a change of identity marks the end of
		// the search.
		Object before = second.getAdapter();
		shadowOf(main).clickMenuItem(R.id.searchbook);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView().findViewById(R.id.KeywordEditText)).setText(keyword);
		idle();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs only the OK listener; assertSame proves the results are not applied in that same
		// step. The loop then waits up to about 5 s.
		shadowOf(Looper.getMainLooper()).runOneTask(); // OK's listener
		assertSame(before, second.getAdapter());
		for (int i = 0; i < 500 && second.getAdapter() == before; i++) {
			Thread.sleep(10);
			idle();
		}
	}

	static void saveBookmarks(String... fileAndPage) {
		// Arguments come in pairs of path and page, giving length / 2 bookmarks, so a trailing odd
		// element is dropped. The place is stored as "0:0:" plus the page and the description as
		// "mark i".
		android.content.SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
				.getSharedPreferences("ReaderMainBookMarkFile", Context.MODE_PRIVATE).edit();
		editor.putInt("BookMarkCount", fileAndPage.length / 2);
		for (int i = 0; i < fileAndPage.length / 2; i++) {
			editor.putString("BookMarkFile" + i, fileAndPage[2 * i]).putString("BookMarkDescription" + i, "mark " + i)
					.putString("BookMarkUrl" + i, "0:0:" + fileAndPage[2 * i + 1]);
		}
		editor.commit();
	}

	@Test
	public void bookmarkListOpensDeletesAndCancels() throws Exception {
		File book = write(root, "story.txt", lines(45));
		MainView main = start();
		click((ListView) main.findViewById(R.id.FirstListView), 2);
		// Reading once writes the book's metadata; freshProcess then clears the caches, so the
		// bookmark list has to load it from the file.
		back(confirmAndRead(main)); // read once: its metadata is written
		awaitSaved("story.txt");
		freshProcess();
		saveBookmarks(book.getPath(), "2", book.getPath(), "3");
		main = start();
		shadowOf(main).clickMenuItem(R.id.bookmarklist);
		assertTrue(onSecondPage(main));
		ListView second = main.findViewById(R.id.SecondListView);
		android.view.View row = second.getAdapter().getView(0, null, second);
		assertEquals("mark 0", ((TextView) row.findViewById(R.id.FileNameTextView)).getText().toString());
		// A row shows the description, then the book's name with the bookmark's page.
		assertEquals("story.txt Page:2", ((TextView) row.findViewById(R.id.FileSizeTextView)).getText().toString());

		// A click on bookmark 1 opens its dialog: Cancel keeps both bookmarks, while Neutral,
		// pressed on the same latest dialog, deletes it and stores a count of 1.
		click(second, 1);
		button(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, second.getAdapter().getCount());
		button(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(1, second.getAdapter().getCount());
		assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("ReaderMainBookMarkFile", 0)
				.getInt("BookMarkCount", 0));

		// The remaining bookmark is page 2 of a 3-page book.
		click(second, 0);
		TxtFileViewer viewer = confirmAndRead(main);
		assertEquals("story.txt : 2/3", viewer.getTitle().toString());
	}

	@Test
	public void bookmarkOfTheBookStillOpenOpensAtItsPage() throws Exception {
		File book = write(root, "story.txt", lines(45));
		saveBookmarks(book.getPath(), "2");
		MainView main = start();
		click((ListView) main.findViewById(R.id.FirstListView), 2);
		TxtFileViewer viewer = confirmAndRead(main);
		// Two page turns leave the reader on page 3, yet opening the bookmark shows page 2, its
		// own page, and not the last place.
		shadowOf(viewer).clickMenuItem(R.id.txtnext);
		shadowOf(viewer).clickMenuItem(R.id.txtnext);
		back(viewer);

		shadowOf(main).clickMenuItem(R.id.bookmarklist);
		click((ListView) main.findViewById(R.id.SecondListView), 0);
		viewer = confirmAndRead(main);
		assertEquals("story.txt : 2/3", viewer.getTitle().toString());
	}
}
