package org.welbeza.android.txt;

import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class TxtBookReader extends BookReader {

	private static final TxtBookReader instance = new TxtBookReader();

	private RandomAccessFile raf;
	
	private String filePath = "/";
	private int pageNumber = 1;
	// 10 lines per page for Android 2.x, 20 for other platforms
	private int linesPerPage = 10;
	private String encoding = "UTF-8";
	private String bgColor = "#EFEFEF"; // default color setting
	private String txtColor = "#000000";
	private List<Integer> pageSizeList = new ArrayList<Integer>();
	private int lineCount = 0;
	private int pageStartPos = 0;

	private TxtBookReader() {
		// Devices above API level 10 show 20 lines per page instead of 10.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
			linesPerPage = 20;
		}
	}

	public void setBgColor(String bgColor) {
		if (bgColor != null) {
			this.bgColor = bgColor;
		}
	}

	public String getBgColor() {
		// When text and background colors are equal, the background is flipped so the text stays
		// visible. Other equal color pairs are returned unchanged.
		if (bgColor.equals(txtColor)) {
			if (txtColor.equals("#000000")) {
				bgColor = "#EFEFEF";
			} else if (txtColor.equals("#EFEFEF")) {
				bgColor = "#000000";
			}
		}
		return bgColor;
	}

	public void setTextColor(String txtColor) {
		if (txtColor != null) {
			this.txtColor = txtColor;
		}
	}

	public String getTxtColor() {
		return txtColor;
	}

	public static TxtBookReader getInstance() {
		return instance;
	}

	public void setEncoding(String encoding) {
		// Both the literal string "null" and the empty string are ignored, which keeps the current
		// encoding.
		if (!(encoding.equals("null") || encoding.equals(""))) {
			this.encoding = encoding;
		}
	}

	public String getEncoding() {
		return this.encoding;
	}

	public void setPageSizeList(List<Integer> pageSizeList) {
		this.pageSizeList = pageSizeList;
	}

	public List<Integer> getPageSizeList() {
		return pageSizeList;
	}

	public int getNextPage() {
		// Page numbers are 1-based. -1 means there is no next page.
		if (pageNumber + 1 > pageSizeList.size()) {
			return -1;
		} else {
			return pageNumber + 1;
		}
	}

	public int getPrevPage() {
		if (pageNumber - 1 < 1) {
			return -1;
		} else {
			return pageNumber - 1;
		}
	}

	public String getBookTitle() {
		int pos = filePath.lastIndexOf('/');
		return filePath.substring(pos + 1);
	}

	public String getFilePath(){
		return this.filePath;
	}
	
	public boolean isReading(String filePath) {
		return filePath.equals(this.filePath);
	}

	public void loadFile(String filePath) {
		this.filePath = filePath;
		// default setting
		this.encoding = "UTF-8";
		this.pageNumber = 1;

		pageSizeList.clear();

		// close the previous book, then open file for reading
		try {
			if (this.raf != null) {
				this.raf.close();
			}
			this.raf = new RandomAccessFile(filePath, "r");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Counts line ends in one block of the file and records page sizes;
	// returns the position where the next block starts
	private int parseFileBlock(int start, int len) throws IOException {
		raf.seek(start);
		byte[] block = new byte[len];
		raf.read(block);
		for (int i = 0; i < len; i++) {
			byte current = block[i];
			if (current == 0x0d || current == 0x0a) {
				// A line ends at 0x0d, 0x0a or the pair 0x0d 0x0a
				lineCount++;
				// Next char is still in the current block
				if (current == 0x0d && (i + 1) < len && block[i + 1] == 0x0a) {
					// block[i+1] ends the same line, so just skip it
					i++;
				}
			}
			// when line count reaches MAX, update page start position and
			// reset line count. i is the offset of the line end
			if (lineCount == linesPerPage) {
				// Page size counts bytes from pageStartPos through the line end, inclusive.
				// pageStartPos is an absolute file offset, so a page can span two blocks. For
				// example, start 0, pageStartPos 0 and i 99 record 100 bytes.
				pageSizeList.add(start + i - pageStartPos + 1);
				// reset line count
				lineCount = 0;
				// and update start position of new page
				pageStartPos = start + i + 1;
			}
		}
		// Check if pointer points to some where in between 0x0d&0x0a; a 0x0d that ends the
		// file has nothing after it
		if (len > 0 && block[len - 1] == 0x0d && start + len < raf.length()) {
			// If there are remaining parts of 0x0d&0x0a pair (i.e. 0x0a), skip
			// it
			raf.seek(start + len);
			// When a block ends in 0x0d, this peeks one byte past it so a 0x0d 0x0a pair split
			// across blocks counts as one line end.
			byte nextByte = raf.readByte();
			if (nextByte == 0x0a) {
				// move pointer to beyond 0x0a
				return start + len + 1;
			}
		}
		// move pointer position to beyond current block
		return start + len;
	}

	public void parseFile() {
		try {
			// read block size to read file
			int blockSize = 1024 * 512;
			// initialize parser state
			lineCount = 0;
			pageStartPos = 0;

			// get file length
			long fileLen = raf.length();

			int start = 0;
			// if it's a large file, read it by block
			if (fileLen >= blockSize) {
				while (start < fileLen) {
					// Each block starts where the previous one stopped, which can be one byte past
					// the block when a split pair was skipped.
					start = parseFileBlock(start, blockSize);
					// read the last block of data and break the reading loop
					if (start + blockSize > fileLen) {
						// end of file reached, reset block size, read and quit
						blockSize = (int) (fileLen - start);
					}
				}
			} else {
				// file length is smaller than block size, read and quit
				parseFileBlock(start, (int) (fileLen - start));
			}
			// Bytes after the last full page form a shorter final page. A file with no line ends
			// becomes one page.
			if (pageStartPos < fileLen) {
				pageSizeList.add((int) (fileLen - pageStartPos));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	private String getPage(int pageNumber) {

		int pageNo = pageNumber - 1;
		// do seek
		int ignoreBytesCount = 0;
		// Pages are contiguous from offset 0, so a page's offset is the sum of the sizes of all
		// earlier pages.
		for (int i = 0; i < pageNo; i++) {
			ignoreBytesCount += pageSizeList.get(i);
		}
		String content = "Error in loading page " + pageNumber;
		byte[] contentInBytes = new byte[pageSizeList.get(pageNo)];
		try {
			raf.seek(ignoreBytesCount);
			raf.read(contentInBytes);
			content = new String(contentInBytes, this.encoding);
			// HTML encoding runs before the line breaks are inserted, so the <BR> tags are not
			// escaped.
			content = TextUtils.htmlEncode(content);
			// "\r\n" must be replaced first; otherwise it would produce two <BR> tags.
			content = content.replaceAll("\r\n", "<BR>");
			content = content.replaceAll("\n", "<BR>");
			content = content.replaceAll("\r", "<BR>");
		} catch (IOException e) {
			e.printStackTrace();
		}

		return content;
	}
	
	public int getTotalPages(){
		return pageSizeList.size();
	}
	
	public int getCurrentPage(){
		return pageNumber;
	}
	
	public String getPageAt(int pageNo){
		String html;
		// Pages outside 1 to getTotalPages() return a plain "Out of range" string instead of HTML.
		if (pageNo>=1 && pageNo<=pageSizeList.size()) {
			String pageContent = getPage(pageNo);
			// Using table to re-format the page
			html = "<HTML><BODY BGCOLOR=" + this.getBgColor()
					+ "><table id=\"t\"><tr><td id=\"s\" width=\"100%\"><font color=\""+ this.getTxtColor() + "\">" + pageContent + "</font></td></tr></table></BODY></HTML>";
		} else {
			html = "Out of range";
		}
		return html;
	}
	
	@Override
	public void startService() {
		// Do nothing there is no need to start server for text reading
	}

	@Override
	public String getHomepageURL() {
		// The homepage is page number 1 as a string.
		return "1";
	}

	@Override
	public boolean loadMetaInfo(String bookmarkURL) {

			BookMetaInfo bookMetaInfo = BookMetaInfoManager
					.loadMetaInfo(getFilePath());
			boolean status;

			if (bookmarkURL != null) {
				BookMetaInfoManager.updateMetaInfo(getFilePath(), bookmarkURL);
			}

			// Stored page sizes are reused so the file need not be parsed again. False tells the
			// caller that parseFile is still needed.
			if (bookMetaInfo.getPageSizeList().size() > 0) {
				setPageSizeList(bookMetaInfo.getPageSizeList());
				status = true;
			}else{
				status = false;
			}
			
			return status;
	}

}
