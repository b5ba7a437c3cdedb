/*
 * Keeps per-book reading state (type, encoding, last read page, file time, colours) and a list of
 * page sizes. It converts these to and from INFO and TOC XML elements: the load methods fill
 * fields from SAX attributes, and getBasicInfo and getToc write the same attribute names back out.
 * loadTxtTocInfo compares lastModifiedTime with the file on disk. For that reason filePath must be
 * set and loadBasicInfo must run first, or the page sizes are skipped.
 */
package org.welbeza.android.txt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class BookMetaInfo {
	private String filePath = "";
	private String bookType = "txt";
	private String lastReadPage = "";
	private String lastModifiedTime = "";
	private String encoding = "";
	private String bgColor = "#EFEFEF";
	private String txtColor = "#000000";
	/**
	 * One integer per page, in page order; it stays empty until it is loaded or set.
	 */
	private List<Integer> pageSizeList = new ArrayList<Integer>();

	public BookMetaInfo() {

	}

	public void loadBasicInfo(Attributes atts) {
		// Attributes.getValue returns null for a missing attribute, so that field becomes null,
		// and getBasicInfo then writes it as the text null.
		setType(atts.getValue("BOOKTYPE"));
		setEncoding(atts.getValue("ENCODING"));
		setLastReadPage(atts.getValue("LASTREADPAGE"));
		setLastModifiedTime(atts.getValue("LASTMODIFIEDTIME"));
		setBgColor(atts.getValue("BGCOLOR"));
		setTxtColor(atts.getValue("TXTCOLOR"));
	}

	public String getBgColor() {
		return bgColor;
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

	public String getTxtColor() {
		return txtColor;
	}

	public void setTxtColor(String txtColor) {
		this.txtColor = txtColor;
	}

	public void loadTxtTocInfo(Attributes atts) {
		File file = new File(filePath);
		// The stored time is the file's lastModified value in milliseconds, as decimal text. Any
		// change to the file skips the sizes, and so does a missing file, which reports 0.
		if (!this.lastModifiedTime.equals(file.lastModified() + "")) {
			// file has been modified, the stored page sizes are stale
			return;
		}
		int pageCount = Integer.parseInt(atts.getValue("PAGECOUNT"));
		// Sizes are joined with '+', escaped because split takes a regex. Example: PAGECOUNT="3"
		// with PAGESIZES="120+98+140" adds 120, 98 and 140. The loop runs on the count, so the
		// count must not exceed the number of parts.
		String[] sizeArray = atts.getValue("PAGESIZES").split("\\+");
		for (int i = 0; i < pageCount; i++) {
			pageSizeList.add(Integer.parseInt(sizeArray[i]));
		}
	}

	public String getToc() {
		StringBuilder sb = new StringBuilder();
		sb.append("<TOC");
		// Example: sizes [120, 98] give <TOC PAGECOUNT="2" PAGESIZES="120+98"></TOC>.
		sb.append(" PAGECOUNT=\"" + pageSizeList.size() + "\"");
		sb.append(" PAGESIZES=\"");
		for (int i = 0; i < pageSizeList.size(); i++) {
			sb.append(pageSizeList.get(i) + "+");
		}
		// Drops the trailing '+'; an empty list has none.
		if (!pageSizeList.isEmpty()) {
			sb.deleteCharAt(sb.length() - 1);
		}
		sb.append("\">");
		sb.append("</TOC>");
		return sb.toString();
	}

	public String getBasicInfo() {
		String bookTypeInfo = " BOOKTYPE=\"" + getType() + "\"";
		String encodingInfo = " ENCODING=\"" + getEncoding() + "\"";
		String modifiedInfo = " LASTMODIFIEDTIME=\"" + getLastModifiedTime() + "\"";
		String lastReadPageInfo = " LASTREADPAGE=\"" + getLastReadPage() + "\"";
		String bgColorPageInfo = " BGCOLOR=\"" + getBgColor() + "\"";
		String txtColorPageInfo = " TXTCOLOR=\"" + getTxtColor() + "\"";
		return "<INFO" + bookTypeInfo + encodingInfo + modifiedInfo + lastReadPageInfo + bgColorPageInfo + txtColorPageInfo + "/>";
	}

	public String getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(String lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	public List<Integer> getPageSizeList() {
		return pageSizeList;
	}

	public void setPageSizeList(List<Integer> pageSizeList) {
		this.pageSizeList = pageSizeList;
	}

	public void setType(String bookType) {
		this.bookType = bookType;
	}

	public String getType() {
		return bookType;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getEncoding() {
		return encoding;
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * Returns the text after the last '/', or the whole path if it has none; BookMetaInfoManager
	 * names each metadata file after this value.
	 */
	public String getFileName() {
		int pos = filePath.lastIndexOf('/');
		return filePath.substring(pos + 1);
	}

	public void setFilePath(String path) {
		this.filePath = path;
	}

	public String getLastReadPage() {
		return lastReadPage;
	}

	public void setLastReadPage(String lastReadPage) {
		this.lastReadPage = lastReadPage;
	}
}
