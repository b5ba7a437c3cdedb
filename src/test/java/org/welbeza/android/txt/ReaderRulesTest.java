/*
 * Exercises the reader singleton, BookMetaInfoManager and BookmarkListAdapter directly, without
 * the browser. It checks how text is cut into pages of 20 lines with mixed line ends, including a
 * CR LF pair split across a 512 KiB read block; how metadata round-trips through its file after
 * the caches are cleared; when a stored page table is reused; and that only a checked bookmark is
 * deleted. Books are written under root, and each check parses them or saves metadata and then
 * restarts through freshProcess.
 */
package org.welbeza.android.txt;

import static org.junit.Assert.*;

import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the reader's jobs rest on: paging, the metadata file, the bookmark list. */
@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest extends AppTestBase {
	/**
	 * The same singleton the app uses; setUp resets it before each test.
	 */
	private final TxtBookReader reader = TxtBookReader.getInstance();

	/**
	 * loadFile must come first; parseFile then pages the book it selected.
	 */
	private void parse(File book) {
		reader.loadFile(book.getPath());
		reader.parseFile();
	}

	@Test
	public void pagesHold20LinesEndedByCrLfOrCrLf() throws Exception {
		String[] ends = { "\r", "\n", "\r\n" };
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= 41; i++) {
			sb.append("l").append(i).append(ends[i % 3]);
		}
		parse(write(root, "mixed.txt", sb.toString()));
		assertEquals(3, reader.getTotalPages());
		String first = reader.getPageAt(1);
		assertTrue(first.contains(">l1<BR>l2<BR>l3<BR>"));
		assertTrue(first.contains("l20<BR></font>"));
		assertTrue(reader.getPageAt(3).contains("<font color=\"#000000\">l41<BR></font>"));
		assertEquals("Out of range", reader.getPageAt(4));

		// a book whose last byte is a lone CR keeps its last page
		parse(write(root, "cr.txt", lines(21).replace('\n', '\r')));
		assertEquals(2, reader.getTotalPages());

		// An empty file has no pages, so even page 1 is out of range.
		parse(write(root, "empty.txt", ""));
		assertEquals(0, reader.getTotalPages());
		assertEquals("Out of range", reader.getPageAt(1));
	}

	@Test
	public void crLfSplitAcrossTheBlockBoundaryEndsOneLine() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] line = new byte[100];
		Arrays.fill(line, (byte) 'x');
		line[99] = '\n';
		// 5242 lines of 100 bytes make 524200 bytes; 87 more make 524287, so the CR sits at offset
		// 524287, the last byte of a 524288-byte block. The count is 5242 + 1 + 17 = 5260 lines,
		// exactly 263 pages of 20; a CR and an LF counted as two ends would add a line and a 264th
		// page.
		for (int i = 0; i < 5242; i++) {
			out.write(line);
		}
		out.write(line, 0, 87);
		out.write("\r\n".getBytes()); // the CR is the block's last byte, the LF the next block's first
		for (int i = 0; i < 17; i++) {
			out.write("z\n".getBytes());
		}
		assertEquals(512 * 1024 - 1, out.size() - 2 - 34);
		parse(write(root, "big.txt", out.toByteArray()));
		// 5242 + 1 + 17 lines: 263 full pages, no stray last one
		assertEquals(263, reader.getTotalPages());
		assertTrue(reader.getPageAt(263).contains(">z<BR>"));
	}

	/** Saves the book's metadata with this page table, then starts anew. */
	private void saveAndRestart(BookMetaInfo info, File book, Integer... pageSizes) throws Exception {
		// The book's modification time is stored as text; loading compares it to tell whether the
		// page table still fits the file.
		info.setFilePath(book.getPath());
		info.setLastModifiedTime("" + book.lastModified());
		info.setPageSizeList(Arrays.asList(pageSizes));
		BookMetaInfoManager.save(info);
		awaitSaved(book.getName());
		freshProcess();
	}

	@Test
	public void metadataLoadsBackFromItsFileAfterANewStart() throws Exception {
		File book = write(root, "story.txt", lines(45));
		BookMetaInfo info = new BookMetaInfo();
		info.setLastReadPage("0:0:2");
		info.setEncoding("Cp1251");
		info.setBgColor("#000000");
		saveAndRestart(info, book, 151, 160, 40);

		BookMetaInfo loaded = BookMetaInfoManager.loadMetaInfo(book.getPath());
		assertEquals(Arrays.asList(151, 160, 40), loaded.getPageSizeList());
		assertEquals("0:0:2", loaded.getLastReadPage());
		assertEquals("Cp1251", loaded.getEncoding());
		assertEquals("#000000", loaded.getBgColor());
		// A second load returns the cached object rather than reading the file again.
		assertSame(loaded, BookMetaInfoManager.loadMetaInfo(book.getPath()));

		// an empty book has an empty page table, and its file still loads whole
		File empty = write(root, "empty.txt", "");
		// No page sizes: the file's table is empty, yet it loads and is then cached like any
		// other.
		saveAndRestart(info, empty);
		loaded = BookMetaInfoManager.loadMetaInfo(empty.getPath());
		assertSame(loaded, BookMetaInfoManager.loadMetaInfo(empty.getPath()));
	}

	@Test
	public void aBookModifiedSinceItsMetadataIsParsedAgain() throws Exception {
		File book = write(root, "story.txt", lines(45));
		saveAndRestart(new BookMetaInfo(), book, 151, 160, 40);
		reader.loadFile(book.getPath());
		// True while the stored time matches the file's, so the stored table is used; freshProcess
		// empties the cache so the next call reads the file again, and a time 10 s later gives
		// false, so the book is parsed anew.
		assertTrue(reader.loadMetaInfo(null));

		freshProcess();
		book.setLastModified(book.lastModified() + 10000);
		reader.loadFile(book.getPath());
		assertFalse(reader.loadMetaInfo(null));
	}

	@Test
	public void onlyTheCheckedBookmarkIsDeleted() throws Exception {
		reader.loadFile(write(root, "story.txt", "s").getPath());
		BookmarkListAdapter adapter = new BookmarkListAdapter(RuntimeEnvironment.getApplication());
		adapter.addBookMark("0:0:1", "one");
		adapter.addBookMark("0:0:2", "two");
		// Child 1 of a row is its check box; a second click unchecks it, so nothing is selected
		// and delete leaves both bookmarks.
		CheckBox second = (CheckBox) ((LinearLayout) adapter.getView(1, null, null)).getChildAt(1);
		second.performClick();
		second.performClick(); // unchecked again: nothing is selected
		assertNull(adapter.getSelectedBookmark());
		adapter.deleteSelectedBookmark();
		assertEquals(2, adapter.getCount());

		((CheckBox) ((LinearLayout) adapter.getView(0, null, null)).getChildAt(1)).performClick();
		adapter.deleteSelectedBookmark();
		assertEquals(1, adapter.getCount());
		// A new adapter reads the stored list back, proving the deletion was saved.
		assertEquals("two", new BookmarkListAdapter(RuntimeEnvironment.getApplication()).getItem(0).getDescription());
	}
}
