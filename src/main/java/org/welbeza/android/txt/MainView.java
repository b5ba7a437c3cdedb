/*
 * Lets the user browse storage for book files, search them, list reading history and bookmarks,
 * and open text books in a reader activity. The first list view, on the first page of a view
 * flipper, shows the current directory. The second page shows history, bookmarks or search
 * results, depending on which menu item filled it last. History is a map from last-read time to
 * file item: it is loaded from shared preferences in onCreate, extended on the book-opening worker
 * thread and written back when the back key is pressed. Work done on worker threads reports to the
 * UI thread through mHandler: message 0 shows the spinner and a status text, and message 1 hides
 * it and restores the title.
 */
package org.welbeza.android.txt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welbeza.android.filebrowser.FileBrowserItem;
import org.welbeza.android.filebrowser.FileBrowserListAdapter;
import org.welbeza.android.filebrowser.FileBrowserListViewItem;

public class MainView extends Activity
{
    /**
     * Directory shown in the first list; onCreate replaces the default with the saved path when
     * that still exists as a directory, browseTo moves it, searches start from it and the back key
     * saves it.
     */
    private File currentDir = new File("/sdcard");
    /**
     * Rebuilt by fill on every listing and handed to a new adapter each time.
     */
    private List<FileBrowserItem> directoryEntries = new ArrayList<FileBrowserItem>();
    /**
     * Filled by the recursive searchInDir on a worker thread; each search locks this list while it
     * clears, fills and copies it.
     */
    private List<FileBrowserItem> searchEntries = new ArrayList<FileBrowserItem>();
    /**
     * Key is the last-read time in milliseconds and value the book's item; storing under an
     * existing key replaces that entry.
     */
    private Map<Long, FileBrowserItem> historyEntriesMap = new ConcurrentHashMap<Long, FileBrowserItem>();
    /**
     * When true, fill leaves out files whose names do not end with one of the text endings;
     * nothing in this class sets it to false.
     */
    private boolean showBookFileOnly = true;
    private AbsListView firstListView;
    /**
     * Has no adapter until history, bookmarks or a search result is first shown.
     */
    private AbsListView secondListView;
	/**
	 * Holds the FirstView and SecondView pages; code checks the current page id before flipping.
	 */
	private ViewFlipper vf;
    private SharedPreferences settings;
    /**
     * Written on both the UI thread and the book-opening worker, hence volatile.
     */
    private volatile boolean isOpeningABook = false;
    /**
     * Name of the private preferences file holding both the history entries and the last browsed
     * directory.
     */
    private final static String HISTORY_FILE_NAME = "HistoryFile";
	/**
	 * Passed to every FileBrowserListAdapter this class creates; nothing here changes it from 0.
	 */
	private int viewMode = 0;

    /**
     * Created as a field of the activity, so its messages run on the UI thread; any what other
     * than 0 or 1 is ignored.
     */
    private final Handler mHandler = new Handler() 
    {

        @Override
        public void handleMessage(Message msg) 
        {
            if(msg.what == 0)
            {
            	setProgressBarIndeterminateVisibility(true);
                if(msg.obj != null)
                {
                	// The title becomes the app name, " : " and this text, for example "<app name>
                	// : loading file".
                	setTitleInfo((String)msg.obj);
                }
                return;
            }
            if( msg.what == 1)
            {
            	setProgressBarIndeterminateVisibility(false);
                // Null makes setTitleInfo rebuild the default title from the version or the
                // current directory.
                setTitleInfo(null);
                return;
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the framework throws.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        this.setContentView(R.layout.main);
        setTitleInfo(null);
        
        settings = getSharedPreferences(HISTORY_FILE_NAME, MODE_PRIVATE);
        // History is saved as a Total count plus indexed keys; with Total 2 the loop reads
        // FilePath0, LastReadTime0, FilePath1 and LastReadTime1.
        int total = settings.getInt("Total", 0);
        for(int i=0; i<total; i++)
        {
            String filePath = settings.getString("FilePath"+i, null);
            long lastReadTime = settings.getLong("LastReadTime"+i, 0);
            File file = new File(filePath);
            // The stored time becomes the map key again, so the saved order of entries does not
            // matter.
            historyEntriesMap.put(lastReadTime, new FileBrowserItem(file.getAbsolutePath(), getFileIcon(file.getName())));
        }
        // If the saved directory is gone or is no longer a directory, currentDir stays at /sdcard.
        String lastDirPath = settings.getString("CurrentFilePath", "/sdcard");
        File dir = new File(lastDirPath);
        if(dir.exists() && dir.isDirectory())
        {
            currentDir = dir;
        }
        vf = (ViewFlipper)this.findViewById(R.id.MainViewFlipper);
        firstListView = (ListView)this.findViewById(R.id.FirstListView);
        firstListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) 
            {
                // The two pseudo entries carry their localized label as their path, so they are
                // told apart from real files by comparing strings.
                String selectedFilePath = ((FileBrowserListViewItem)view).getFileBrowserItem().getFilePath();
                if(selectedFilePath.equals(MainView.this.getString(R.string.current_dir)))
                {
                    // Selecting the current-directory entry re-reads the same directory, which
                    // refreshes the listing.
                    browseTo(currentDir);
                }
                else if(selectedFilePath.equals(MainView.this.getString(R.string.up_one_level)))
                {
                    upOneLevel();
                }
                else
                {
                    browseTo(new File(selectedFilePath));
                }
            }
        });
        // Returning true consumes the long press, so the normal click handler does not also run.
        firstListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id)
            {
                String selectedFilePath = ((FileBrowserListViewItem)view).getFileBrowserItem().getFilePath();
                renameFile(selectedFilePath);
                return true;
            }
        });
        // Fills the first list before any click can happen.
        browseTo(currentDir);
        ImageButton ib = (ImageButton)this.findViewById(R.id.ReturnButton);
        ib.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Switches the flipper to its next page, which brings the user back from the
                // second page.
                vf.showNext();
            }
            
        });
        
        secondListView = (ListView) this.findViewById(R.id.SecondListView);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // Called when the reader activity started by openFile returns.
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the reader reloads the bookmarks or the history when the second page
        // shows them, so a new bookmark or history entry appears at once. Search results, shown
        // by the same adapter type, stay as they are.
        if(secondListView.getAdapter() != null)
        {
            if(vf.getCurrentView().getId() == R.id.SecondView)
            {
                if(secondListView.getAdapter() instanceof BookmarkListAdapter)
                {
                    showBookMark();
                }
                else if(secondListView.getAdapter() instanceof FileBrowserListAdapter
                        && ((TextView)this.findViewById(R.id.SearchTextView)).getText().toString()
                            .equals(this.getString(R.string.history)))
                {
                    showHistory();
                }
            }
            ((BaseAdapter)secondListView.getAdapter()).notifyDataSetChanged();
        }
        if(data != null)
        {
            // The viewer may ask to reopen a book at a position; a non-null lastUrl makes openBook
            // skip its confirmation dialog, while a missing lastUrl extra gives null and the
            // dialog shows.
            boolean updateBookmarkList = data.getBooleanExtra("bookmark", false);
            if(updateBookmarkList)
            {
                String lastUrl = data.getStringExtra("lastUrl");
                String filepath = data.getStringExtra("filepath");
                openBook(new File(filepath), lastUrl);
            }
        }
        System.gc();
        // Any spinner left from opening the book is hidden on return.
        setProgressBarIndeterminateVisibility(false);
    }
    
    /**
     * On back, the whole history map and the current directory are written before the default
     * handling, which closes the activity.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        {
            SharedPreferences.Editor editor = settings.edit();
            // A snapshot of the keys keeps path i and time i paired under the same index.
            List<Long> keys = new ArrayList<Long>(historyEntriesMap.keySet());
            // Entries above the new Total that remain from an earlier save are never read, since
            // onCreate only loops up to Total.
            editor.putInt("Total", keys.size());
            for(int i=0; i<keys.size(); i++)
            {
                editor.putString("FilePath"+i, historyEntriesMap.get(keys.get(i)).getFilePath());
                editor.putLong("LastReadTime"+i, keys.get(i));
            }
            editor.putString("CurrentFilePath", currentDir.getPath());
            // commit writes synchronously, so the data is stored before the activity closes.
            editor.commit();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
		super.onConfigurationChanged(newConfig);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.main_view_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items not handled here return false so the framework can handle them.
        boolean result = true;
        switch(item.getItemId())
        {
        case R.id.bookmarklist:
            showBookMark();
            break;
        case R.id.history:
            showHistory();
            break;
        case R.id.searchbook:
            showSearchBookDialog();
            break;
        default:
            result = false;
            break;
        }
        return result;
    }
    
    /**
     * Shows the history on the second page, newest first.
     */
    private void showHistory()
    {
        TextView tv = (TextView)this.findViewById(R.id.SearchTextView);
        tv.setText(this.getString(R.string.history));
        FileBrowserListAdapter listAdapter = new FileBrowserListAdapter(this,viewMode);
        List<Long> keys = new ArrayList<Long>(historyEntriesMap.keySet());
        // Keys are sorted descending, so times 100, 300 and 200 give the order 300, 200, 100.
        Collections.sort(keys,Collections.reverseOrder());
        List<FileBrowserItem> historyEntries = new ArrayList<FileBrowserItem>();
        for(Long key : keys)
        {
            historyEntries.add(historyEntriesMap.get(key));
        }
        listAdapter.setListItems(historyEntries);
        secondListView.setAdapter(listAdapter);
        secondListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) 
            {
                String selectedFilePath = ((FileBrowserListViewItem)view).getFileBrowserItem().getFilePath();
                // browseTo opens a book file, shows a toast for other files, or changes the first
                // list for a directory.
                browseTo(new File(selectedFilePath));
            }
        });
        // Flips only from the first page, so calling this while the second page is shown keeps it
        // in place.
        if(vf.getCurrentView().getId() == R.id.FirstView)
        {
            vf.showNext();
        }
    }
    
    /**
     * Shows bookmarks on the second page; a click offers open, cancel or delete for that entry.
     */
    private void showBookMark()
    {
        TextView tv = (TextView)this.findViewById(R.id.SearchTextView);
        tv.setText(this.getString(R.string.bookmark));
        final BookmarkListAdapter bmAdapter = new BookmarkListAdapter(this, false);
        
        secondListView.setAdapter(bmAdapter);
        secondListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    final int position, long id) 
            {
                AlertDialog alertDialog = new AlertDialog.Builder(MainView.this).create();
                alertDialog.setIcon(R.drawable.alert_dialog_icon);
                alertDialog.setTitle(MainView.this.getString(R.string.select_operation));
                alertDialog.setButton(MainView.this.getString(R.string.open_button), new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        // The position captured at click time is read when the button is pressed.
                        FileBrowserItem fbi = bmAdapter.getItem(position);
                        openBook(new File(fbi.getFilePath()), "bookmark://"+fbi.getLastReadPage());
                    }
                });
                alertDialog.setButton2(MainView.this.getString(R.string.cancel_button), new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int which) 
                    {
                    }
                });
                alertDialog.setButton3(MainView.this.getString(R.string.delete_button), new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        bmAdapter.deleteItem(position);
                    }
                });
                alertDialog.show();            }
        });
        if(vf.getCurrentView().getId() == R.id.FirstView)
        {
            vf.showNext();
        }
    }

    /**
     * Builds the window title: given text is shown after the app name, and null gives the default
     * title.
     */
    private void setTitleInfo(String info)
    {
        if(info == null)
        {
            PackageManager pm = MainView.this.getPackageManager();
            String version="";
            try 
            {
                PackageInfo pi = pm.getPackageInfo("org.welbeza.android.txt",0 );
                // If the package is not found, version stays empty and the title has no version
                // part.
                version = " v"+pi.versionName;
            } 
            catch (PackageManager.NameNotFoundException e) 
            {
                //ignore
            }
            // At /sdcard the title is the app name and version; elsewhere it is the app name and
            // path without version, for example "<app name> : /sdcard/books".
            if(currentDir.getPath().equals("/sdcard"))
            {
                setTitle(new StringBuilder(getString(R.string.app_name))
                            .append(version)
                            .toString()
                         );
            }
            else
            {
                setTitle(new StringBuilder(getString(R.string.app_name))
                            .append(" : ")
                            .append(currentDir.getPath())
                            .toString()
                         );
            }
            
        }
        else
        {
            setTitle(new StringBuilder(getString(R.string.app_name))
                        .append(" : ")
                        .append(info)
                        .toString()
                     );
        }
    }

    
    /**
     * Walks dir depth first and adds every book file whose name contains keyword, ignoring case,
     * to searchEntries; names starting with a dot are skipped, hidden directories included, so
     * their contents are never searched.
     */
    private void searchInDir(File dir, String keyword)
    {
        File[] files = dir.listFiles();
        // unreadable directories yield no listing
        if(files == null)
        {
            return;
        }
        for(File file : files)
        {
            if(file.getName().startsWith("."))
            {
                continue;
            }
            if(file.isDirectory())
            {
                searchInDir(file, keyword);
            }
            else
            {
                // An empty keyword is contained in every name, so it collects every book file
                // below dir; "Novel.TXT" matches "novel" because both sides are lowercased.
                if(file.getName().toLowerCase().contains(keyword.toLowerCase()) && isBookFile(file.getName()))
                {
                    searchEntries.add(new FileBrowserItem(file.getAbsolutePath(), getFileIcon(file.getName())));
                }
            }
        }
    }

    /**
     * Starts a search below the current directory on a worker thread and shows the results on the
     * second page.
     */
    private void searchBooks(final String keyword)
    {
        TextView tv = (TextView)this.findViewById(R.id.SearchTextView);
        tv.setText(new StringBuilder(this.getString(R.string.search_book_title))
            .append(": ")
            .append(keyword)
            .toString());
        secondListView = (ListView) this.findViewById(R.id.SecondListView);
        
        
        // The search runs on a worker thread, so the spinner shows while it runs; the results
        // are shown on the UI thread when it ends.
        Message msg=new Message();  
        // Sent with what 0, so the spinner shows and the title reads the search text with the
        // keyword in quotes.
        msg.obj = new StringBuilder(this.getString(R.string.searchbookwith))
                    .append(" '")
                    .append(keyword)
                    .append("'").toString();
        msg.what=0;  
        mHandler.sendMessage(msg);
        
        // Taken now, so browsing elsewhere during the search does not change where it runs.
        final File dir = currentDir;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final List<FileBrowserItem> found;
                // one search at a time fills searchEntries
                synchronized(searchEntries)
                {
                    searchEntries.clear();
                    searchInDir(dir, keyword);
                    // Sorted by the natural order of FileBrowserItem.
                    Collections.sort(searchEntries);
                    // a copy, so a later search does not change the list on screen
                    found = new ArrayList<FileBrowserItem>(searchEntries);
                }
                
                // Both this message and the posted runnable go through the same handler queue, so
                // the spinner is hidden before the results are shown.
                Message doneMsg=new Message();  
                doneMsg.what=1;  
                mHandler.sendMessage(doneMsg);
                
                // Adapter and listener are set inside the posted runnable, which runs on the UI
                // thread.
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        FileBrowserListAdapter listAdapter = new FileBrowserListAdapter(MainView.this,viewMode);
                        listAdapter.setListItems(found);
                        secondListView.setAdapter(listAdapter);
                        secondListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
                        {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) 
                            {
                                String selectedFilePath = ((FileBrowserListViewItem)view).getFileBrowserItem().getFilePath();
                                browseTo(new File(selectedFilePath));
                            }
                        });
                        if(vf.getCurrentView().getId() == R.id.FirstView)
                        {
                            vf.showNext();
                        }
                    }
                });
            }
        }).start();
        
    }
    
    

    /**
     * Asks for a keyword and starts the search from currentDir when OK is pressed.
     */
    private void showSearchBookDialog()
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        View view = View.inflate(this, R.layout.searchbook, null);
        alertDialog.setView(view);
        alertDialog.setTitle(getString(R.string.search_book_in_dir));
        final EditText keywordEditText = (EditText) view.findViewById(R.id.KeywordEditText);
        
        alertDialog.setButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() 
        {
          public void onClick(DialogInterface dialog, int which) 
          {
              // An empty field is passed as is and finds every book file.
              searchBooks(keywordEditText.getText().toString());
          }
        });
        alertDialog.setButton2(getString(R.string.cancel_button), new DialogInterface.OnClickListener() 
        {
          public void onClick(DialogInterface dialog, int which) 
          {
              return;
          } }); 
        alertDialog.show();
    }
    
    /**
     * Shows a dialog to rename a file or directory in place; the two pseudo entries cannot be
     * renamed.
     */
    private void renameFile(final String filePath)
    {
        if(filePath.equals(getString(R.string.current_dir)) 
                || filePath.equals(getString(R.string.up_one_level)))
        {
            return;
        }
        final File bookFile = new File(filePath);
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setIcon(R.drawable.alert_dialog_icon);
        String confirmationTitle = getString(R.string.rename_confirmation_title_file);
        if(bookFile.isDirectory())
        {
            // The title differs for directories and files and ends with the current name.
            confirmationTitle = getString(R.string.rename_confirmation_title_dir)+" "+bookFile.getName();
        }
        else
        {
            confirmationTitle = getString(R.string.rename_confirmation_title_file)+" "+bookFile.getName();
        }
        
        alertDialog.setTitle(confirmationTitle);
        final EditText newNameEditor = new EditText(this);
        newNameEditor.setHint(getString(R.string.rename_hint));
        newNameEditor.setText(bookFile.getName());
        newNameEditor.setSingleLine();
        String fileName = bookFile.getName();
        // Only the part before the last dot is preselected, so "book.txt" selects "book"; a name
        // without a dot is selected in full.
        int pos = fileName.lastIndexOf('.');
        if (pos >=0 ) {
            newNameEditor.setSelection(0, pos);
        } else {
            newNameEditor.setSelection(0, fileName.length());
        }
        
        alertDialog.setView(newNameEditor);
        
        alertDialog.setButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() 
        {
          public void onClick(DialogInterface dialog, int which) 
          {
              // The new name is put in the same parent directory, so only the name changes.
              String dir = bookFile.getParentFile().getPath();
              String newFilePath = dir + "/" + newNameEditor.getText().toString();
              // An unchanged name does nothing; otherwise the listing is refreshed after the
              // rename.
              if(!newFilePath.equals(filePath))
              {
                  bookFile.renameTo(new File(newFilePath));
                  browseTo(currentDir);
              }
              else
              {
                  return;
              }
          }
        });
        alertDialog.setButton2(getString(R.string.cancel_button), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        return;
                    }
                }); 
        alertDialog.show();
    }
    /**
     * A name counts as a book when it ends with one of the text endings from resources.
     */
    private boolean isBookFile(String fileName)
    {
        return checkEndsWithInStringArray(fileName, 
                this.getResources().getStringArray(R.array.fileEndingText));
    }

    /**
     * Only the file name is lowercased, so the endings are compared as given and must be lowercase
     * in the resources to match.
     */
    private boolean checkEndsWithInStringArray(String fileName,
            String[] fileEndings)
    {
        for(String fileEnding : fileEndings)
        {
            if(fileName.toLowerCase().endsWith(fileEnding))
                return true;
        }
        return false;
    }

    /**
     * Moves the first list to a directory, opens a book file after confirmation, or shows a toast
     * for any other file.
     */
    private void browseTo(final File fileOrDirectory)
    {
        if (fileOrDirectory.isDirectory())
        {
            this.currentDir = fileOrDirectory;
            setTitleInfo(null);
            fill(fileOrDirectory.listFiles());
        }
        else if(isBookFile(fileOrDirectory.getName()))
        {
            openBook(fileOrDirectory, null);
        }
        else
        {
            Toast t = Toast.makeText(this,this.getText(R.string.not_ebook_file),2000);
            t.show();
        }
    }
    
    /**
     * Picks an icon from the first ending list that matches, checked in this order, so a name
     * matching both the image and the text lists gets the image icon; a name matching none gets
     * the generic file icon.
     */
    private Drawable getFileIcon(String fileName)
    {
        if(checkEndsWithInStringArray(fileName, this.getResources().getStringArray(R.array.fileEndingImage)))
        {
            return this.getResources().getDrawable(R.drawable.image);
        }
        else if(checkEndsWithInStringArray(fileName, this.getResources().getStringArray(R.array.fileEndingWebText)))
        {
            return this.getResources().getDrawable(R.drawable.webtext);
        }
        else if(checkEndsWithInStringArray(fileName, this.getResources().getStringArray(R.array.fileEndingPackage)))
        {
            return this.getResources().getDrawable(R.drawable.packed);
        }
        else if(checkEndsWithInStringArray(fileName, this.getResources().getStringArray(R.array.fileEndingAudio)))
        {
            return this.getResources().getDrawable(R.drawable.audio);
        }
        else if(checkEndsWithInStringArray(fileName, this.getResources().getStringArray(R.array.fileEndingChm)))
        {
            return this.getResources().getDrawable(R.drawable.chm);
        }
        else if(checkEndsWithInStringArray(fileName, this.getResources().getStringArray(R.array.fileEndingText)))
        {
            return this.getResources().getDrawable(R.drawable.text);
        }
        else
        {
            return this.getResources().getDrawable(R.drawable.file);
        }
    }
    /**
     * Rebuilds the first list from the current-directory entry, the up-one-level entry and the
     * visible entries of files, then sorts all of them together.
     */
    private void fill(File[] files)
    {
        this.directoryEntries.clear();
        Drawable currentIcon = this.getResources().getDrawable(R.drawable.folder);
        
        this.directoryEntries.add(new FileBrowserItem(getString(R.string.current_dir),currentIcon));
        // The up-one-level entry is added only when currentDir has a parent.
        if(currentDir.getParent() != null && !currentDir.equals("/"))
        {
            Drawable upOneLevelIcon = this.getResources().getDrawable(R.drawable.uponelevel);
            this.directoryEntries.add(new FileBrowserItem(getString(R.string.up_one_level),upOneLevelIcon));
        }

        // listFiles gives null for an unreadable directory, and then only the pseudo entries are
        // listed.
        if(files != null)
        {
            for (File file : files)
            {
                // Hidden names, directories included, are never listed.
                if(file.getName().startsWith("."))
                {
                    continue;
                }
                
                if(file.isDirectory())
                {
                    currentIcon = this.getResources().getDrawable(R.drawable.folder);
                }
                else
                {// file 
                    String fileName = file.getName();
                    if(showBookFileOnly && !isBookFile(fileName))
                    {
                        continue;
                    }
                    currentIcon = getFileIcon(fileName);
                }
                directoryEntries.add(new FileBrowserItem(file.getAbsolutePath(),currentIcon));
            }
        }
        
        Collections.sort(directoryEntries);
        FileBrowserListAdapter listAdapter = new FileBrowserListAdapter(this,viewMode);
        listAdapter.setListItems(directoryEntries);
        firstListView.setAdapter(listAdapter);
    }
    
    /**
     * At the root there is no parent and nothing happens.
     */
    private void upOneLevel()
    {
        if(this.currentDir.getParent() != null)
        this.browseTo(currentDir.getParentFile());
    }
    
    /**
     * Only names with a text ending are opened; any other file is ignored here.
     */
    private void openBookFile(File bookFile, String bookmarkURL)
    {
        if(checkEndsWithInStringArray(bookFile.getName(), 
                this.getResources().getStringArray(R.array.fileEndingText)))
        {
            // The reader is the shared TxtBookReader instance; the viewer object only supplies the
            // activity class to start.
            openFile(TxtBookReader.getInstance(),
                    new TxtFileViewer(),bookFile.getPath(), 
                    bookmarkURL);
        }
    }
    
    /**
     * Opens a book: with a bookmark URL it goes straight to openBookFile, without one it asks for
     * confirmation first.
     */
    private void openBook(final File bookFile, final String bookmarkURL)
    {
    	System.gc();
        setProgressBarIndeterminateVisibility(false);
        if(bookmarkURL != null)
        {
            openBookFile(bookFile, bookmarkURL);
        }
        else
        {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setIcon(R.drawable.alert_dialog_icon);
            
            alertDialog.setTitle(this.getString(R.string.open_book_confirmation_title));
            alertDialog.setMessage(this.getString(R.string.open_book_confirmation)
                        +" "
                        +bookFile.getName()
                        +" ?"
                    );
            alertDialog.setButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() 
            {
              public void onClick(DialogInterface dialog, int which) {
                  // The confirmed open passes no bookmark, so the reader decides where to start.
                  openBookFile(bookFile, null);
              }
            });
            alertDialog.setButton2(getString(R.string.cancel_button), new DialogInterface.OnClickListener() 
            {
              public void onClick(DialogInterface dialog, int which) 
              {
                  
                  return;
                  } 
            }); 
            alertDialog.show();
        }
    }
    
    /**
     * Loads the book into reader on a worker thread, starts the viewer activity, and records the
     * file in the history.
     */
    private void openFile(final BookReader reader, 
            final Activity viewer, final String filePath, final String bookmarkURL)
    {
        // This flag is set here on the UI thread and cleared on the worker thread, so a second
        // request is refused until the book is loaded.
        if (isOpeningABook) 
        {
            Toast t = Toast.makeText(this, this.getString(R.string.opening_another_book),2000);
            t.show();
        }
        else if(!new File(filePath).exists())
        {
            Toast t = Toast.makeText(this, this.getString(R.string.ebook_file_not_exist),2000);
            t.show();
            // The listing is re-read, so the missing file no longer shows.
            browseTo(currentDir);
        }
        else
        {
        	setProgressBarIndeterminateVisibility(true);
        	isOpeningABook = true;
        	new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The load, metadata, parse and service steps run only if the reader is not
                    // already on this file. Otherwise the viewer opens again, at the bookmark if
                    // one is given.
                    if(!reader.isReading(filePath))
                    {
                        Message msg=new Message();  
                        // Each step sends what 0 with a status text, so the title shows the
                        // current step while the spinner runs.
                        msg.obj = "loading file";
                        msg.what=0;  
                        mHandler.sendMessage(msg);
                        reader.loadFile(filePath);
                        
                        msg=new Message();  
                        msg.obj = "loading metadata";
                        msg.what=0;  
                        mHandler.sendMessage(msg);
                        // A false result from loading the metadata for this bookmark makes the
                        // file be parsed in full.
                        if(!reader.loadMetaInfo(bookmarkURL))
                        {

                            msg=new Message();  
                            msg.obj = "parsing file";
                            msg.what=0;  
                            mHandler.sendMessage(msg);
                            reader.parseFile();
                        }
                        msg=new Message();  
                        msg.obj = "starting reading service";
                        msg.what=0;  
                        mHandler.sendMessage(msg);
                        reader.startService();
                        
                        msg=new Message();  
                        msg.what=1;  
                        mHandler.sendMessage(msg);

                    }
                    else if(bookmarkURL != null)
                    {
                        // The reader already has this file open, so only the stored position is
                        // changed before the viewer starts.
                        BookMetaInfoManager.updateMetaInfo(filePath, bookmarkURL);
                    }
                    
                    // Cleared before the viewer starts, so a new open request is accepted once
                    // this one has loaded.
                    isOpeningABook = false;
                    Intent myIntent = new Intent(MainView.this, viewer.getClass());
                    // The request code is the viewer class hash; onActivityResult does not check
                    // it.
                    MainView.this.startActivityForResult(myIntent, viewer.getClass().hashCode());
                    File file = new File(filePath);
                    List<Long> keys = new ArrayList<Long>(historyEntriesMap.keySet());
                    // Keys are times in milliseconds and loaded keys default to 0, so -1 can only
                    // mean the file was not found.
                    Long updateKey = -1L;
                    // Looks up an existing history entry by exact path string.
                    for(Long key : keys)
                    {
                        FileBrowserItem item = historyEntriesMap.get(key);
                        if(item.getFilePath().equals(filePath))
                        {
                            updateKey = key;
                            break;
                        }
                    }
                    if(updateKey < 0)
                    {
                        // The history map is changed on this worker thread while the UI thread
                        // reads it in showHistory and onKeyDown, hence a concurrent map.
                        historyEntriesMap.put((new Date()).getTime(), new FileBrowserItem(file.getAbsolutePath(), getFileIcon(file.getName())));
                    }
                    else
                    {
                        // A reopened book keeps its first key, so its place in the newest-first
                        // history list does not change; only a new book gets the current time.
                        historyEntriesMap.put(updateKey, new FileBrowserItem(file.getAbsolutePath(), getFileIcon(file.getName())));
                    }
                }
            }).start();
        }
    }
}
