/*
 * Shows a text book one HTML page at a time in a WebView, taking each page from the shared
 * TxtBookReader singleton. Pages turn from taps on the top or bottom band, volume keys, menu
 * items, a seek bar, and page-script calls routed through a Handler. Every path loads
 * reader.getPageAt and refreshes the seek bar and title. Reading positions are kept as
 * "scrollX:scrollY:page" strings in BookMetaInfo and bookmarks. parseLastXY splits them into
 * lastX/lastY and raises isLoadingLastUrl, so TxtWebViewClient scrolls back once the page has
 * loaded.
 */
package org.welbeza.android.txt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import org.welbeza.android.filebrowser.FileBrowserItem;

/**
 * Expects TxtBookReader to hold a loaded file already, because onCreate reads the page count and
 * file path from it before opening any page.
 */
public class TxtFileViewer extends Activity {

	private WebView wv; // The web view to use to display txt file

	private final String mimetype = "text/html";
	/**
	 * Passed to loadDataWithBaseURL for every page and never changed here. Picking an encoding in
	 * EncodingList changes the reader's encoding instead.
	 */
	private String encoding = "UTF8";
	private TxtBookReader reader = TxtBookReader.getInstance();

	/**
	 * Reapplied as the initial scale before each page load so zoom carries over page turns. Each
	 * zoom button updates it from getScale, so a scale of 1.25 gives 125.
	 */
	private int scaleInPercent = 100;

	private SeekBar pageSeekBar;

	private BookMetaInfo bookMetaInfo;

	private BookmarkListAdapter bmAdapter;

	/**
	 * Queues page turns so they run on this Handler's thread rather than the script-bridge thread;
	 * what 0 means next page and what 1 means previous.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				openNextPage();
			} else if (msg.what == 1) {
				openPrevPage();
			}
		}
	};

	/**
	 * Registered under the script name "JSBridge". Its methods only post messages, and mHandler
	 * does the actual page loading.
	 */
	public class JSBridge {
		public void nextPage() {
			Message msg = new Message();
			msg.what = 0;
			mHandler.sendMessage(msg);
		}

		public void prevPage() {
			Message msg = new Message();
			msg.what = 1;
			mHandler.sendMessage(msg);
		}
	}

	class TxtWebChromeClient extends WebChromeClient {
		@Override
		public void onReceivedTitle(WebView view, String title) {
			TxtFileViewer.this.setTitle(title);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The window progress feature counts 0 to 10000, so the WebView percentage is
			// multiplied by 100; for example, 45 becomes 4500.
			TxtFileViewer.this.getWindow().setFeatureInt(
					Window.FEATURE_PROGRESS, newProgress * 100);
			if (newProgress == 100) {
				CookieSyncManager.getInstance().sync();
			}
		}
	}

	/**
	 * isLoadingLastUrl, lastX and lastY are set by parseLastXY or by an encoding change and are
	 * used once by onPageFinished.
	 */
	private boolean isLoadingLastUrl = false;
	private int lastX;
	private int lastY;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	class TxtWebViewClient extends WebViewClient {

		/**
		 * When the page is finished loading, if this url is loading previous
		 * url, scroll to the previously stored x,y position.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			// The flag is cleared after one use so that later page turns stay at the top set by
			// scrollTo(0, 0).
			if (isLoadingLastUrl) {
				view.scrollTo(lastX, lastY);
				isLoadingLastUrl = false;
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load every link itself.
			return false;
		}
	}

	/**
	 * Straight-line distance between the two points; (3,4) against (0,0) gives 5.
	 */
	private double computeDistance(float newx, float newy, float oldx, float oldy) {

		double distanceSquared = (newx - oldx) * (newx - oldx) + (newy - oldy)
				* (newy - oldy);
		return Math.sqrt(distanceSquared);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		saveMetaInfo();

		if (bmAdapter != null) {
			bmAdapter.save();
		}

		// A recreated instance sees this flag in onCreate and calls finish.
		savedInstanceState.putBoolean("Saved", true);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.textviewer);
		CookieSyncManager.createInstance(this);

		// finish only requests closing, so the setup below still runs for a restored instance.
		if (savedInstanceState != null) {
			boolean saved = savedInstanceState.getBoolean("Saved", false);
			if (saved) {
				finish();
			}
		}

		wv = (WebView) this.findViewById(R.id.wv);

		// Clear all cache
		wv.clearCache(true);

		// JavaScript must be on for page scripts to reach JSBridge.
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebChromeClient(new TxtWebChromeClient());
		wv.setWebViewClient(new TxtWebViewClient());

		wv.addJavascriptInterface(new JSBridge(),"JSBridge");

		// Only ACTION_UP decides anything. ACTION_DOWN just records where the press began, and
		// other actions return false so the WebView handles them.
		wv.setOnTouchListener(new OnTouchListener() {
			private float downX = -1;
			private float downY = -1;
			private long lastEventTime = -1;

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// ignore this event (return false) if it is the second float
				// down event when pinch is occurring, or it is moving events.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					downX = event.getX();
					downY = event.getY();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {

					// An up event more than 15 pixels from its down point counts as a drag and is
					// left to the WebView.
					long time = event.getEventTime();
					if (computeDistance(event.getX(), event.getY(), downX,
							downY) > 15) {
						// it is not fliping (moved distance > 15), return
						return false;
					}

					boolean isDoubleClick;
					float y = event.getY();
					int height = wv.getHeight();
					// Splits the view into fifths; with height 800, twoFifths is 320 and
					// threeFifths is 480. A tap above 320 goes back, a tap below 480 goes forward,
					// and two taps between them within 300 ms toggle the seek panel.
					int twoFifths = height * 2 / 5;
					int threeFifths = height * 3 / 5;
					if (y < threeFifths && y > twoFifths && lastEventTime > 0
							&& (time - lastEventTime) < 300) {
						// Reset to -1 so a third quick tap starts a new pair instead of toggling
						// again.
						lastEventTime = -1;
						isDoubleClick = true;
					} else {
						isDoubleClick = false;
						// Every tap that is not a double tap records its time, so an edge tap
						// followed within 300 ms by a middle tap also counts as a double tap.
						lastEventTime = time;
					}

					if (isDoubleClick) {
						LinearLayout pageSeekLinearLayout = (LinearLayout) findViewById(R.id.PageSeekLinearLayout);
						if (pageSeekLinearLayout.getVisibility() == LinearLayout.VISIBLE) {
							pageSeekLinearLayout.setVisibility(LinearLayout.GONE);
						} else {
							pageSeekLinearLayout.setVisibility(LinearLayout.VISIBLE);
						}
					} else {

                        if (y < twoFifths) {
                            openPrevPage();
                        } else if (y > threeFifths) {
                            openNextPage();
                        }
                    }
					// Taps are consumed even when a single tap in the middle band does nothing.
					return true;
				}
				return false;
			}
		});

		ImageButton zoomIn = (ImageButton) findViewById(R.id.ZoomIn);
		zoomIn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				wv.zoomIn();
				scaleInPercent = (int) (wv.getScale() * 100);
			}
		});

		ImageButton zoomOut = (ImageButton) findViewById(R.id.ZoomOut);
		zoomOut.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				wv.zoomOut();
				scaleInPercent = (int) (wv.getScale() * 100);
			}
		});

		pageSeekBar = (SeekBar) findViewById(R.id.PageSeekBar);
		// Progress is zero-based, so pages 1..N map to 0..N-1.
		pageSeekBar.setMax(reader.getTotalPages() - 1);
		pageSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					// Holds the latest progress, but the page opens only when the finger lifts;
					// while dragging, only the title changes.
					private int pageNo = 1;

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						openPage(pageNo);
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// updateSeekBar's setProgress also lands here, and its own setTitle call
						// then overwrites this title.
						pageNo = progress + 1; // progress starts from 0
						TxtFileViewer.this.setTitle(new StringBuilder()
								.append(pageNo).append("/")
								.append(reader.getTotalPages()).toString());
					}
				});

		// The saved encoding and colours are applied to the reader before the first page is
		// rendered.
		bookMetaInfo = BookMetaInfoManager.loadMetaInfo(reader.getFilePath());

		if (bookMetaInfo != null) {
			reader.setEncoding(bookMetaInfo.getEncoding());
			reader.setBgColor(bookMetaInfo.getBgColor());
			reader.setTextColor(bookMetaInfo.getTxtColor());

			final String lastUrl = bookMetaInfo.getLastReadPage();
			// The home page URL is parsed as a page number.
			if (lastUrl.equals("")) {
				openPage(Integer.parseInt(reader.getHomepageURL()));
			} else {
				if (lastUrl.startsWith("bookmark://")) {
					String url = parseLastXY(lastUrl.substring(11));
					openPage(Integer.parseInt(url));
				} else {

					// Any other saved position asks first: OK resumes there and Cancel opens the
					// home page.
					AlertDialog alertDialog = new AlertDialog.Builder(this)
							.create();
					alertDialog.setMessage(getString(R.string.navigate_to_last_url_confirmation));
					alertDialog.setButton(getString(R.string.ok_button),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									openPage(Integer
											.parseInt(parseLastXY(lastUrl)));
								}
							});
					alertDialog.setButton2(getString(R.string.cancel_button),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									openPage(Integer.parseInt(reader
											.getHomepageURL()));
								}
							});

					alertDialog.show();
				}
			}
		} else {
			openPage(Integer.parseInt(reader.getHomepageURL()));
		}

		// Created here too, so the save paths have an adapter before the bookmark dialog is ever
		// opened.
		bmAdapter = new BookmarkListAdapter(this);
	}

	/**
	 * Makes openPage show the PagingTip activity only on its first call for this instance.
	 */
	private boolean firstTime = true;

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (data != null) {
			String selectedEncoding = data.getStringExtra("encoding");

			// The request code matches the EncodingList class hash used in startActivityForResult
			// below.
			if (requestCode == EncodingList.class.hashCode() && data != null) {
				if (resultCode == RESULT_OK) {

					// The same encoding, compared ignoring case, reloads nothing.
					if (reader.getEncoding().equalsIgnoreCase(selectedEncoding))
						return;

					reader.setEncoding(selectedEncoding);

					// The scroll position is captured before reloading. openPage resets to the
					// top, and onPageFinished then returns to this spot in the newly decoded page.
					lastX = wv.getScrollX();
					lastY = wv.getScrollY();

					isLoadingLastUrl = true;
					openPage(reader.getCurrentPage());
				}
			}
		}
	}

	private void saveMetaInfo() {
		// Writes the same "scrollX:scrollY:page" format that bookmarks use and that parseLastXY
		// reads.
		bookMetaInfo.setLastReadPage(new StringBuilder()
				.append(wv.getScrollX()).append(":").append(wv.getScrollY())
				.append(":").append(reader.getCurrentPage()).toString());
		bookMetaInfo.setType("txt");
		bookMetaInfo.setEncoding(reader.getEncoding());
		// The file's modification time is stored as a millisecond count in text form.
		bookMetaInfo.setLastModifiedTime(new StringBuilder().append(
				new File(reader.getFilePath()).lastModified()).toString());

		bookMetaInfo.setBgColor(reader.getBgColor());
		bookMetaInfo.setTxtColor(reader.getTxtColor());
		// a copy: loadFile clears the reader's list in place
		bookMetaInfo.setPageSizeList(new ArrayList<Integer>(reader.getPageSizeList()));

		BookMetaInfoManager.save(bookMetaInfo);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back saves and then falls through to super, so the default back handling still runs. The
		// volume keys return true so they turn pages instead of changing volume.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			saveMetaInfo();

			// Save bookmark
			if (bmAdapter != null) {
				bmAdapter.save();
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			openPrevPage();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			openNextPage();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The page is loaded before the reader's page number is set, and updateSeekBar reads that
	 * number afterwards.
	 */
	private void openPage(int pageNo) {
		if (firstTime) {
			firstTime = false;

			Intent myIntent = new Intent(this, PagingTip.class);
			startActivity(myIntent);
		}

		// Clear cache before loading data
		wv.clearCache(true);

		wv.setInitialScale(scaleInPercent);
		wv.loadDataWithBaseURL("", reader.getPageAt(pageNo), mimetype,
				encoding, "");
		wv.scrollTo(0, 0);

		// openNextPage and openPrevPage set the page before loading. Here it happens after, since
		// the argument is already the target page.
		reader.setPageNumber(pageNo);

		pageSeekBar.setVisibility(SeekBar.VISIBLE);
		updateSeekBar();
	}

	private void updateSeekBar() {
		pageSeekBar.setProgress(reader.getCurrentPage() - 1);
		// progress starts from 0
		TxtFileViewer.this
				.setTitle(new StringBuilder()
						.append(new File(reader.getFilePath()).getName())
						.append(" : ").append(reader.getCurrentPage())
						.append("/").append(reader.getTotalPages()).toString());
	}

	private void openNextPage() {
		// The reader returns -1 past the last page. Unlike openPage, this path neither clears the
		// cache nor shows the paging tip.
		int nextPageNumber = reader.getNextPage();
		if (nextPageNumber == -1) {
			Toast t = Toast.makeText(this, getText(R.string.alreadylastpage),
					2000);
			t.show();
		} else {
			reader.setPageNumber(nextPageNumber);

			wv.setInitialScale(scaleInPercent);
			wv.loadDataWithBaseURL("", reader.getPageAt(nextPageNumber),
					mimetype, encoding, "");
			wv.scrollTo(0, 0);
			updateSeekBar();
		}
	}

	private void openPrevPage() {
		int prevPageNumber = reader.getPrevPage();
		if (prevPageNumber == -1) {
			Toast t = Toast.makeText(this, getText(R.string.alreadyfirstpage),
					2000);
			t.show();
		} else {
			reader.setPageNumber(prevPageNumber);

			wv.setInitialScale(scaleInPercent);
			wv.loadDataWithBaseURL("", reader.getPageAt(prevPageNumber),
					mimetype, encoding, "");
			wv.scrollTo(0, 0);
			updateSeekBar();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.txtviewer_menu, menu);
		return true;
	}

	/**
	 * Theme 0 gives dark text on light grey and theme 1 the reverse. Any other value keeps the
	 * colours but still reopens the current page.
	 */
	private void changeColor(int colorTheme) {

		switch (colorTheme) {
		case 0:
			reader.setBgColor("#EFEFEF");
			reader.setTextColor("#000000");
			break;
		case 1:
			reader.setBgColor("#000000");
			reader.setTextColor("#EFEFEF");
			break;
		}

		// Reopens the current page so it is fetched again after the colour change.
		openPage(reader.getCurrentPage());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.txtprev:
			openPrevPage();
			return true;

		case R.id.txtnext:
			openNextPage();
			return true;

		case R.id.txtencoding: {
			Intent myIntent = new Intent(this, EncodingList.class);
			startActivityForResult(myIntent, EncodingList.class.hashCode());
			return true;
		}

		case R.id.txtbookmark: {
			// A new adapter is built each time the dialog opens. It replaces the field, so the
			// later save calls use this one.
			bmAdapter = new BookmarkListAdapter(this);

			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(R.string.bookmark_title);

			final View view = View.inflate(this, R.layout.bookmarklist, null);
			alertDialog.setView(view);
			alertDialog.setTitle(R.string.bookmark_title);

			// setup the Add Button
			Button addButton = (Button) view
					.findViewById(R.id.AddBookmarkButton);
			addButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					EditText et = (EditText) view
							.findViewById(R.id.BookmarkDescriptionEditText);

					// The bookmark stores the current scroll and page in the
					// "scrollX:scrollY:page" format.
					bmAdapter
							.addBookMark(
									(new StringBuilder()).append(wv.getScrollX())
											.append(":").append(wv.getScrollY())
											.append(":")
											.append(reader.getCurrentPage())
											.toString(), et.getText()
											.toString());

				}
			});

			// Set up the bookmark list
			final ListView bmListView = (ListView) view
					.findViewById(R.id.BookmarkListView);
			bmListView.setAdapter(bmAdapter);

			alertDialog.setButton(getString(R.string.open_button),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							FileBrowserItem selectedItem = bmAdapter
									.getSelectedBookmark();
							if (selectedItem != null) {
								if (selectedItem
										.getFilePath()
										.equals(TxtBookReader.getInstance()
												.getFilePath())) {
									String url = parseLastXY(selectedItem.getLastReadPage());
									openPage(Integer.parseInt(url));
								} else {
									Intent resultIntent = new Intent();
									resultIntent.putExtra("bookmark", true);
									resultIntent.putExtra("filepath",
											selectedItem.getFilePath());
									resultIntent.putExtra("lastUrl",
											"bookmark://"
													+ selectedItem
															.getLastReadPage());
									setResult(RESULT_OK, resultIntent);
									saveMetaInfo();
									finish();
								}

							}
						}
					});

			alertDialog.setButton2(getString(R.string.cancel_button),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});

			alertDialog.setButton3(getString(R.string.delete_button),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							bmAdapter.deleteSelectedBookmark();
						}
					});

			alertDialog.show();

			return true;
		}

		case R.id.colorsetting: {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(R.string.color_setting);

			final Spinner spinner = new Spinner(this);
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_dropdown_item_1line,
					new String[] { getString(R.string.color_setting_1),
							getString(R.string.color_setting_2) });

			spinner.setAdapter(spinnerArrayAdapter);
			alertDialog.setView(spinner);

			alertDialog.setButton(getString(R.string.ok_button),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The spinner position maps straight to a changeColor theme: the first
							// entry is 0 and the second is 1.
							changeColor(spinner.getSelectedItemPosition());
						}
					});
			alertDialog.setButton2(getString(R.string.cancel_button),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});

			alertDialog.show();
			return true;
		}

		case R.id.pageprogress: {
			LinearLayout pageSeekLinearLayout = (LinearLayout) findViewById(R.id.PageSeekLinearLayout);
			if (pageSeekLinearLayout.getVisibility() == LinearLayout.VISIBLE) {
				pageSeekLinearLayout.setVisibility(LinearLayout.GONE);
			} else {
				pageSeekLinearLayout.setVisibility(LinearLayout.VISIBLE);
			}

			return true;
		}

		case R.id.txtorientation: {
			// Any orientation other than portrait, including undefined, requests portrait;
			// portrait requests landscape.
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			return true;
		}
		}
		
		// Items not handled above return false.
		return false;
	}

	/**
	 * Turns "x:y:rest" into lastX, lastY and the returned rest, and raises isLoadingLastUrl. For
	 * example, "12:340:5" sets 12 and 340 and returns "5". Input with fewer than two colons comes
	 * back unchanged and leaves the flag alone.
	 */
	private String parseLastXY(String lastUrl) {

		int firstPos = lastUrl.indexOf(':');
		if (firstPos < 0)
			return lastUrl;

		String xString = lastUrl.substring(0, firstPos);

		int secondPos = lastUrl.indexOf(':', firstPos + 1);
		if (secondPos < 0)
			return lastUrl;

		String yString = lastUrl.substring(firstPos + 1, secondPos);

		// Zeroed before parsing, so if x parses but y fails, lastX keeps x and lastY stays 0.
		lastX = 0;
		lastY = 0;

		try {
			lastX = Integer.parseInt(xString);
			lastY = Integer.parseInt(yString);
		} catch (NumberFormatException e) {
			// return the whole string below
			secondPos = -1;
		}

		isLoadingLastUrl = true;
		// When parsing fails, secondPos is -1, so substring(0) returns the whole input while the
		// flag is still set.
		return lastUrl.substring(secondPos + 1);
	}
}
