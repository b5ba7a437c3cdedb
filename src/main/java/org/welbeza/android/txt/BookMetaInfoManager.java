/*
 * Loads and saves each book's metadata as an XML file in one directory, named after the book's
 * file name, and keeps up to five recently stored entries in a static cache. save caches the
 * object and writes the file on a background thread. loadMetaInfo returns the cached object when
 * there is one, and otherwise parses the file with SAX into a new BookMetaInfo. updateMetaInfo
 * changes only cached entries, so it has an effect only after a load or save for that path.
 */
package org.welbeza.android.txt;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class BookMetaInfoManager {
	private static String metaInfoDir;
	/**
	 * Keys are kept in insertion order, and the first one is evicted first. Putting a key that is
	 * already present replaces its value but keeps its position.
	 */
	private static List<String> cacheKeyList = new ArrayList<String>();
	private static Map<String, BookMetaInfo> metaInfoCache = new HashMap<String, BookMetaInfo>();
	private static int cacheSize = 5;
	// one writer, so saves reach the file one after another, in the order they were made
	private static final ExecutorService writer = Executors.newSingleThreadExecutor();

	static {
		metaInfoDir = "/sdcard/.ebookreader";
	}

	/**
	 * Example: with five keys cached, putting a sixth removes the first-inserted key from both the
	 * list and the map, then appends the new key.
	 */
	private static void putInCache(String filePath, BookMetaInfo metaInfo) {
		if (!cacheKeyList.contains(filePath)) {
			if (metaInfoCache.size() == cacheSize) {
				// remove oldest element in cache
				metaInfoCache.remove(cacheKeyList.remove(0));
			}
			cacheKeyList.add(filePath);
		}
		metaInfoCache.put(filePath, metaInfo);
	}

	public static void save(final BookMetaInfo bookMetaInfo) {
		putInCache(bookMetaInfo.getFilePath(), bookMetaInfo);

		// This only logs a message; the write below still happens.
		if (bookMetaInfo.getToc().equals("<TOC></TOC>")) {
			System.err.println("Empty TOC");
		}

		// The directory is created on the calling thread before the write is queued.
		prepareMetaInfoDir();

		writer.execute(new Runnable() {
			public void run() {
				// The task reads bookMetaInfo only when it runs, so changes made to the cached
				// object after save but before the write, such as through updateMetaInfo, still
				// appear in the file. Books with the same file name in different folders map to
				// the same metadata file.
				File metaInfoFile = new File(metaInfoDir + "/" + bookMetaInfo.getFileName() + ".xml");
				try (BufferedWriter out = new BufferedWriter(new FileWriter(metaInfoFile))) {
					// The write runs on the writer thread, so a save returns before the file exists
					// on disk.
					out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + "<BOOK>" + bookMetaInfo.getBasicInfo());
					out.write(bookMetaInfo.getToc());
					out.write("</BOOK>");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static void updateMetaInfo(String filePath, String bookmark) {
		if (metaInfoCache.containsKey(filePath)) {
			BookMetaInfo metaInfo = metaInfoCache.get(filePath);
			metaInfo.setLastReadPage(bookmark);
		}
	}

	public static BookMetaInfo loadMetaInfo(final String filePath) {
		final BookMetaInfo metaInfo;

		// The cached object is returned as is and shared by every caller, so edits made by one
		// caller are seen by the others.
		if (metaInfoCache.containsKey(filePath)) {
			metaInfo = metaInfoCache.get(filePath);
		} else {
			prepareMetaInfoDir();

			metaInfo = new BookMetaInfo();
			metaInfo.setFilePath(filePath);

			File metaFile = new File(metaInfoDir + "/" + metaInfo.getFileName() + ".xml");
			if (metaFile.exists()) {
				try {
					SAXParserFactory spf = SAXParserFactory.newInstance();
					// the handler matches element names by localName
					spf.setNamespaceAware(true);
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					// do not resolve external entities; ignored where the parser lacks the feature
					try {
						xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (SAXException e) {
					}
					xr.setContentHandler(new DefaultHandler() {
						@Override
						public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
								throws SAXException {
							// save writes INFO before TOC, which loadTxtTocInfo depends on because
							// it checks the stored modification time. A TOC element with no
							// attributes is ignored.
							if (localName.equals("INFO")) {
								metaInfo.loadBasicInfo(atts);
							} else if (localName.equals("TOC") && atts.getLength() > 0) {
								metaInfo.loadTxtTocInfo(atts);
							}
						}

						@Override
						public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
							// The object is cached only when the closing BOOK tag is reached; a
							// file that fails to parse part-way is not cached, but its partly
							// filled object is still returned.
							if (localName.equals("BOOK")) {
								putInCache(filePath, metaInfo);
							}
						}
					});
					try (FileReader in = new FileReader(metaFile)) {
						xr.parse(new InputSource(in));
					}
				} catch (Exception e) {
					// On any parse or read error, the metadata built so far, or a default object
					// with only the path set, is returned.
					e.printStackTrace();
				}
			}
		}
		return metaInfo;
	}

	private static void prepareMetaInfoDir() {
		File dir = new File(metaInfoDir);
		// A plain file at the directory path is deleted so that mkdirs can create the directory.
		if (dir.isFile()) {
			dir.delete();
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	public String getMetaInfoDir() {
		return metaInfoDir;
	}

	/**
	 * Changing the directory does not clear the cache, so entries loaded from the old directory
	 * are still returned.
	 */
	public static void setMetaInfoDir(String dir) {
		BookMetaInfoManager.metaInfoDir = dir;
	}
}
