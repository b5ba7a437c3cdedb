/*
 * Shows a single-choice list of text encodings and returns the chosen charset name to the activity
 * that started it. Two parallel lists are built, display labels from string resources and charset
 * names, and they are matched only by index, so both must keep the same length and order. Tapping
 * a row returns that row's charset in the "encoding" extra with RESULT_OK. On opening, the row
 * whose charset contains the reader's current encoding starts checked.
 */
package org.welbeza.android.txt;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class EncodingList extends ListActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Labels shown to the user; label i describes charset i in the list below.
		final List<String> encodingStrings = new ArrayList<String>();
		encodingStrings.add(this.getString(R.string.utf8_encoding));
		encodingStrings.add(this.getString(R.string.western_encoding));
		encodingStrings.add(this.getString(R.string.western_win_encoding));
		encodingStrings.add(this.getString(R.string.schinese_encoding));
		encodingStrings.add(this.getString(R.string.schinese_2312_encoding));
		encodingStrings.add(this.getString(R.string.tchinese_encoding));
		encodingStrings.add(this.getString(R.string.tchinese_hk_encoding));
		encodingStrings.add(this.getString(R.string.japanese_encoding));
		encodingStrings.add(this.getString(R.string.japanese_win_encoding));
		encodingStrings.add(this.getString(R.string.korean_encoding));
		encodingStrings.add(this.getString(R.string.korean_win_encoding));
		encodingStrings.add(this.getString(R.string.cyrillic_encoding));
		encodingStrings.add(this.getString(R.string.cyrillic_win_encoding));
		encodingStrings.add(this.getString(R.string.arabic_encoding));
		encodingStrings.add(this.getString(R.string.arabic_win_encoding));
		encodingStrings.add(this.getString(R.string.greek_encoding));
		encodingStrings.add(this.getString(R.string.greek_win_encoding));
		encodingStrings.add(this.getString(R.string.hebrew_encoding));
		encodingStrings.add(this.getString(R.string.hebrew_win_encoding));
		encodingStrings.add(this.getString(R.string.turkish_encoding));
		encodingStrings.add(this.getString(R.string.turkish_win_encoding));
		encodingStrings.add(this.getString(R.string.thai_win_encoding));
		encodingStrings.add(this.getString(R.string.vietnamese_win_encoding));
		
		// Charset names, in the same order as the display names above
		final List<String> encodings = new ArrayList<String>();
		encodings.add("UTF8");
		encodings.add("ISO-8859-1");
		encodings.add("Cp1252");
		encodings.add("GBK");
		encodings.add("EUC_CN");
		encodings.add("BIG5");
		encodings.add("Big5_HKSCS");
		encodings.add("EUC-JP");
		encodings.add("MS932");
		encodings.add("EUC-KR");
		encodings.add("MS949");
		encodings.add("ISO-8859-5");
		encodings.add("Cp1251");
		encodings.add("ISO-8859-6");
		encodings.add("Cp1256");
		encodings.add("ISO-8859-7");
		encodings.add("Cp1253");
		encodings.add("ISO-8859-8");
		encodings.add("Cp1255");
		encodings.add("ISO-8859-9");
		encodings.add("Cp1254");
		encodings.add("MS874");
		encodings.add("Cp1258");
		
		// The adapter holds only the labels, so the click position is the sole link back to the
		// charset list.
		this.setListAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice,
				encodingStrings.toArray(new String[0])));
		final ListView listView = this.getListView();
		listView.setItemsCanFocus(false);
		// Single-choice mode is what lets setItemChecked below draw a selected radio row.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// Position indexes straight into the charset list, so a label without a matching
				// charset at the same index would return the wrong name or throw.
				intent.putExtra("encoding", encodings.get(position));
				setResult(RESULT_OK, intent);
				// Finishing hands the result to the caller; the activity stays open until an item
				// is tapped.
				EncodingList.this.finish();
			}
		});
		// Pre-check the entry matching the reader's current encoding
		for( int i = 0; i < encodings.size(); ++i ) {
			String encoding = encodings.get(i);
			// The test is a substring match and the first hit wins, e.g. a current encoding of
			// "Cp1252" checks row 2; if no entry matches, no row is checked.
			if( encoding.contains(TxtBookReader.getInstance().getEncoding()) ) {
				listView.setItemChecked(i, true);
				break;
			}
		}
		
	}
}
