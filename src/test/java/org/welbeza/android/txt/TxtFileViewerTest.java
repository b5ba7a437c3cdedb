/*
 * Drives the reader activity TxtFileViewer as a user would: turning pages by tapping parts of the
 * WebView, volume keys, menu items and the page bar; the one-time paging tip; a zoom kept for
 * later pages; re-decoding through EncodingList; colour themes; orientation; bookmarks; and
 * resuming at the last place. Each test opens a book through read, then checks the title, "name :
 * page/total", and the HTML last loaded into the WebView. A custom WebView shadow records scales,
 * since Robolectric's WebView neither zooms nor lays itself out.
 */
package org.welbeza.android.txt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class TxtFileViewerTest extends AppTestBase {

	/**
	 * Static and only ever raised by 100 per tap, so event times keep increasing; lowering it by
	 * 50 puts two taps 50 ms apart.
	 */
	private static long tapTime = 1000;

	private static void tap(TxtFileViewer viewer, float heightFraction) {
		WebView wv = viewer.findViewById(R.id.wv);
		wv.setBottom(800); // Robolectric's WebView lays itself out empty
		// With the height forced to 800, the fraction sets the spot: 0.9 gives y = 720, 0.1 gives
		// 80, 0.5 gives 400.
		float y = 800 * heightFraction;
		tapTime += 100;
		wv.dispatchTouchEvent(MotionEvent.obtain(tapTime, tapTime, MotionEvent.ACTION_DOWN, 10, y, 0));
		wv.dispatchTouchEvent(MotionEvent.obtain(tapTime, tapTime, MotionEvent.ACTION_UP, 10, y, 0));
	}

	private static void key(Activity activity, int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	@Test
	public void readTurnsPagesByTapKeyMenuAndPageBar() throws Exception {
		TxtFileViewer viewer = read(write(root, "story.txt", "<b> & \"c\"\n" + lines(44)));
		assertEquals("story.txt : 1/3", viewer.getTitle().toString());
		assertTrue(page(viewer).contains("&lt;b&gt; &amp; &quot;c&quot;<BR>line 1<BR>"));
		assertTrue(page(viewer).contains("line 19<BR></font>"));
		WebView wv = viewer.findViewById(R.id.wv);
		shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 100); // as the page finishes loading

		// A tap low on the page turns forward and one high up turns back; on page 1 the
		// previous-page menu item gives only a toast.
		tap(viewer, 0.9f);
		assertEquals("story.txt : 2/3", viewer.getTitle().toString());
		assertTrue(page(viewer).contains(">line 20<BR>"));
		tap(viewer, 0.1f);
		assertEquals("story.txt : 1/3", viewer.getTitle().toString());
		shadowOf(viewer).clickMenuItem(R.id.txtprev);
		assertEquals("Already the first page", ShadowToast.getTextOfLatestToast());

		// Volume down turns from 1 to 2, so the menu's next reaches 3/3; on the last page volume
		// down gives a toast and volume up turns back.
		key(viewer, KeyEvent.KEYCODE_VOLUME_DOWN);
		shadowOf(viewer).clickMenuItem(R.id.txtnext);
		assertEquals("story.txt : 3/3", viewer.getTitle().toString());
		key(viewer, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals("Already the last page", ShadowToast.getTextOfLatestToast());
		key(viewer, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals("story.txt : 2/3", viewer.getTitle().toString());

		LinearLayout bar = viewer.findViewById(R.id.PageSeekLinearLayout);
		shadowOf(viewer).clickMenuItem(R.id.pageprogress);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Two taps in the middle 50 ms apart hide the page bar shown by the menu item.
		tap(viewer, 0.5f);
		tapTime -= 50; // a second tap in the middle within 300 ms
		tap(viewer, 0.5f);
		assertEquals(View.GONE, bar.getVisibility());
		SeekBar seekBar = viewer.findViewById(R.id.PageSeekBar);
		// Progress 0 maps to page 1 once the drag is reported as ended.
		seekBar.setProgress(0);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		assertEquals("story.txt : 1/3", viewer.getTitle().toString());
	}

	@Test
	public void pagingTipShowsOnceAndClosesOnTap() throws Exception {
		TxtFileViewer viewer = read(write(root, "story.txt", lines(45)));
		// The first reading starts the tip; using the page bar afterwards starts no second one.
		Intent tip = shadowOf(viewer).getNextStartedActivity();
		assertEquals(PagingTip.class.getName(), tip.getComponent().getClassName());
		shadowOf(viewer).clickMenuItem(R.id.pageprogress);
		SeekBar seekBar = viewer.findViewById(R.id.PageSeekBar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		Intent next = shadowOf(viewer).getNextStartedActivity();
		assertFalse(next != null && next.getComponent().getClassName().equals(PagingTip.class.getName()));

		PagingTip tipView = Robolectric.buildActivity(PagingTip.class, tip).setup().get();
		tipView.findViewById(R.id.pagingtipwindow).performClick();
		assertTrue(tipView.isFinishing());
	}

	/** Robolectric's WebView does not zoom; this one does, and records the scale each page is given. */
	@Implements(WebView.class)
	public static class ZoomingWebView extends ShadowWebView {
		/**
		 * Starts at 1; each zoom multiplies or divides by 1.25, and initialScale keeps the percent
		 * the reader sets on the next page.
		 */
		float scale = 1;
		int initialScale;

		@Implementation
		protected boolean zoomIn() {
			scale *= 1.25f;
			return true;
		}

		@Implementation
		protected boolean zoomOut() {
			scale /= 1.25f;
			return true;
		}

		@Implementation
		protected float getScale() {
			return scale;
		}

		@Implementation
		protected void setInitialScale(int scaleInPercent) {
			initialScale = scaleInPercent;
		}
	}

	@Test
	@Config(shadows = ZoomingWebView.class)
	public void zoomScaleIsKeptForTheNextPages() throws Exception {
		TxtFileViewer viewer = read(write(root, "story.txt", lines(45)));
		ZoomingWebView wv = (ZoomingWebView) shadowOf((WebView) viewer.findViewById(R.id.wv));
		viewer.findViewById(R.id.ZoomIn).performClick();
		shadowOf(viewer).clickMenuItem(R.id.txtnext);
		// One zoom in makes the scale 1.25, so the next page is set to 125 percent; zooming out
		// returns to 1 and 100.
		assertEquals(125, wv.initialScale);
		viewer.findViewById(R.id.ZoomOut).performClick();
		shadowOf(viewer).clickMenuItem(R.id.txtnext);
		assertEquals(100, wv.initialScale);
	}

	private static void pickEncoding(TxtFileViewer viewer, int position) {
		shadowOf(viewer).clickMenuItem(R.id.txtencoding);
		// The encoding menu starts EncodingList for a result; a click on its row finishes it, and
		// its result code and intent are handed back to the reader.
		IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
		EncodingList list = Robolectric.buildActivity(EncodingList.class, started.intent).setup().get();
		idle();
		shadowOf(list.getListView()).performItemClick(position);
		assertTrue(list.isFinishing());
		shadowOf(viewer).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
	}

	@Test
	public void encodingPickedRedecodesThePage() throws Exception {
		TxtFileViewer viewer = read(write(root, "ru.txt", "Привет, мир\n".getBytes("ISO-8859-5")));
		// Before a pick, the ISO-8859-5 bytes are not decoded into Cyrillic.
		assertFalse(page(viewer).contains("Привет"));
		pickEncoding(viewer, 11); // Cyrillic (ISO-8859-5)
		assertTrue(page(viewer).contains("Привет, мир<BR>"));

		viewer = read(write(root, "es.txt", "Señor\n".getBytes("windows-1252")));
		pickEncoding(viewer, 2); // Western (Windows)
		assertTrue(page(viewer).contains("Señor<BR>"));
	}

	@Test
	public void colourThemeRedrawsThePage() throws Exception {
		TxtFileViewer viewer = read(write(root, "story.txt", lines(5)));
		shadowOf(viewer).clickMenuItem(R.id.colorsetting);
		((Spinner) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setSelection(1);
		button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(page(viewer).startsWith("<HTML><BODY BGCOLOR=#000000>"));
		assertTrue(page(viewer).contains("<font color=\"#EFEFEF\">"));

		// kept with the book, also after a new start
		back(viewer);
		awaitSaved("story.txt");
		freshProcess();
		viewer = read(new File(root, "story.txt"));
		button(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(page(viewer).startsWith("<HTML><BODY BGCOLOR=#000000>"));
	}

	@Test
	public void orientationSwitches() throws Exception {
		TxtFileViewer viewer = read(write(root, "story.txt", lines(5)));
		shadowOf(viewer).clickMenuItem(R.id.txtorientation);
		// The first switch asks for landscape; once the qualifiers report landscape, the next
		// switch asks for portrait.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, viewer.getRequestedOrientation());
		org.robolectric.RuntimeEnvironment.setQualifiers("+land");
		shadowOf(viewer).clickMenuItem(R.id.txtorientation);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, viewer.getRequestedOrientation());
	}

	/** The bookmark dialog of the reader, with its list. */
	private static View bookmarkDialog(TxtFileViewer viewer) {
		shadowOf(viewer).clickMenuItem(R.id.txtbookmark);
		// The dialog's view holds the description field, the add button and the bookmark list.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	private static void check(View dialog, int position) {
		ListView list = dialog.findViewById(R.id.BookmarkListView);
		// Child 1 of a bookmark row is its check box.
		LinearLayout row = (LinearLayout) list.getAdapter().getView(position, null, list);
		((CheckBox) row.getChildAt(1)).performClick();
	}

	@Test
	public void bookmarksAddOpenAndDelete() throws Exception {
		File other = write(root, "other.txt", lines(45));
		TxtFileViewer viewer = read(other);
		shadowOf(viewer).clickMenuItem(R.id.txtnext);
		View dialog = bookmarkDialog(viewer);
		((EditText) dialog.findViewById(R.id.BookmarkDescriptionEditText)).setText("two");
		// Adding the same place twice is refused with a toast, so the list keeps one entry.
		dialog.findViewById(R.id.AddBookmarkButton).performClick();
		dialog.findViewById(R.id.AddBookmarkButton).performClick();
		assertEquals("The bookmark already exists : two", ShadowToast.getTextOfLatestToast());
		ListView list = dialog.findViewById(R.id.BookmarkListView);
		assertEquals(1, list.getAdapter().getCount());
		button(AlertDialog.BUTTON_NEGATIVE);

		// the same book: Open goes to the page
		shadowOf(viewer).clickMenuItem(R.id.txtnext);
		dialog = bookmarkDialog(viewer);
		check(dialog, 0);
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("other.txt : 2/3", viewer.getTitle().toString());
		back(viewer);

		// another book: the reader returns to the browser, which opens that book at the page
		viewer = read(write(root, "story.txt", lines(45)));
		dialog = bookmarkDialog(viewer);
		check(dialog, 0);
		button(AlertDialog.BUTTON_POSITIVE);
		// A bookmark of another book finishes the reader with a result; passing it to the browser
		// as request code 1 makes MainView open other.txt at the bookmark's page.
		assertTrue(viewer.isFinishing());
		shadowOf(main).callOnActivityResult(1, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		viewer = awaitReader(main);
		assertEquals("other.txt : 2/3", viewer.getTitle().toString());

		dialog = bookmarkDialog(viewer);
		check(dialog, 0);
		// Neutral deletes the checked bookmark, leaving the list empty.
		button(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(0, ((ListView) dialog.findViewById(R.id.BookmarkListView)).getAdapter().getCount());
	}

	@Test
	public void resumeReusesThePageTableAndOffersTheLastPlace() throws Exception {
		File book = write(root, "story.txt", lines(45));
		TxtFileViewer viewer = read(book);
		shadowOf(viewer).clickMenuItem(R.id.txtnext);
		shadowOf(viewer).clickMenuItem(R.id.txtnext);
		back(viewer);
		String xml = awaitSaved("story.txt");
		// The saved place after two page turns is "0:0:3", and the page table is stored with its
		// count and the byte sizes joined by '+'.
		assertTrue(xml, xml.contains("LASTREADPAGE=\"0:0:3\""));
		assertTrue(xml, xml.contains("<TOC PAGECOUNT=\"3\" PAGESIZES=\"151+160+40\"></TOC>"));

		// a new start; the book rewritten with its old time: the stored page table is used
		freshProcess();
		long time = book.lastModified();
		// The file is rewritten with 10 lines but its old time, so the stored 3-page table is
		// still used: the reader offers the last place, and OK goes to page 3 of 3.
		write(root, "story.txt", lines(10)).setLastModified(time);
		viewer = read(book);
		assertEquals("Go back to where you stopped reading?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("story.txt : 3/3", viewer.getTitle().toString());
	}
}
