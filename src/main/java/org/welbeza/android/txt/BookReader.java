/*
 * Declares what a book reader implementation provides: loading and parsing a file, metadata and
 * encoding handling, and the current book's path, title and home page.
 */
package org.welbeza.android.txt;

public abstract class BookReader {
	public abstract void loadFile(String path);

	public abstract void startService();

	public abstract boolean loadMetaInfo(String path);

	public abstract void setEncoding(String encoding);

	public abstract String getHomepageURL();

	public abstract void parseFile();

	public abstract boolean isReading(String path);

	public abstract String getEncoding();

	public abstract String getBookTitle();

	public abstract String getFilePath();
}
