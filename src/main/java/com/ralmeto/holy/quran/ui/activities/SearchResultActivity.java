/*
 * Lists the ayahs found by a search, grouped by surah in an expandable list, and opens the Quran
 * viewer at the page of a tapped ayah. Results are read from a static list on the application
 * object, so it must be filled before this activity starts; the keyword comes from the intent. One
 * pass over the results builds a map from surah name to its ayahs and a list of surah headers in
 * order of first appearance. Both are handed to the adapter.
 */
package com.ralmeto.holy.quran.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ralmeto.holy.quran.QuranApplication;
import com.ralmeto.holy.quran.R;
import com.ralmeto.holy.quran.handler.QuranHandler;
import com.ralmeto.holy.quran.ui.controls.SearchResultAdapter;
import com.ralmeto.holy.quran.utils.DatabaseAyah;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchResultActivity extends BaseActivity implements
        ExpandableListView.OnChildClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.quran_search_result);

        if (isFinishing()) {
            return;
        }

        // enabling the back button
        setTitle(R.string.app_name);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // the ayahs found by the search
        final ArrayList<DatabaseAyah> ayahList = QuranApplication.mAyahList;

        // setting the display intro string
        TextView searchResultText = (TextView) findViewById(R.id.search_result_text);
        // Formats the result count into search_title and appends the keyword in parentheses. For
        // example, a keyword k gives the formatted count text followed by "(k)".
        searchResultText.setText(String.format(getString(R.string.search_title),
                ayahList.size() + "") + "("
                + getIntent().getStringExtra("keyword") + ")");

        ArrayList<SearchSurahDetails> surahList = new ArrayList<SearchSurahDetails>();
        // The HashMap keeps no order, so surahList records surahs in the order they first appear
        // in the results, and that order sets the group order.
        HashMap<String, ArrayList<DatabaseAyah>> allAyahsPerSurah = new HashMap<String, ArrayList<DatabaseAyah>>();

        for (int i = 0; i < ayahList.size(); i++) {
            ArrayList<DatabaseAyah> ayahsPerSurah = allAyahsPerSurah
                    .get(ayahList.get(i).mSurahName);
            // The first ayah of each surah creates its bucket, and its header is built from that
            // ayah's names and number.
            if (ayahsPerSurah == null) {
                ayahsPerSurah = new ArrayList<DatabaseAyah>();
                allAyahsPerSurah.put(ayahList.get(i).mSurahName, ayahsPerSurah);

                SearchSurahDetails surahDetails = new SearchSurahDetails();
                surahDetails.mSurahName = ayahList.get(i).mSurahName;
                surahDetails.mSurahEnglishName = ayahList.get(i).mSurahEnglishName;
                surahDetails.mSurahNumber = ayahList.get(i).mSurahNumber;
                surahList.add(surahDetails);
            }

            ayahsPerSurah.add(ayahList.get(i));
        }

        // getting the list view results
        ExpandableListView expandableListView = (ExpandableListView) findViewById(R.id.search_result_list);
        SearchResultAdapter searchResultAdapter = new SearchResultAdapter(this, surahList, allAyahsPerSurah);
        expandableListView.setAdapter(searchResultAdapter);
        expandableListView.setOnChildClickListener(this);

        // Shows the empty-list view only when the search returned no ayahs.
        if (ayahList != null && ayahList.size() == 0) {
            findViewById(R.id.empty_list).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.empty_list).setVisibility(View.GONE);
        }
        
        int groupCount = searchResultAdapter.getGroupCount();
        
        // Expands every group: i runs from 1 to groupCount, so indexes 0 to groupCount - 1 are
        // expanded.
        for (int i =1; i<= groupCount; i++)
        	expandableListView.expandGroup(i - 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        }

        return super.onOptionsItemSelected(item);
    }
    
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Handles clicks only from a SearchResultAdapter, whose child rows are DatabaseAyah items.
		if(parent.getExpandableListAdapter() instanceof SearchResultAdapter) {
        	SearchResultAdapter adapter = (SearchResultAdapter) parent.getExpandableListAdapter();
        	DatabaseAyah ayah = (DatabaseAyah) adapter.getChild(groupPosition, childPosition);
            
        	// the quran page holding the ayah
        	int pageNumber = QuranHandler.getQuranPageNumber(ayah.mSurahNumber, ayah.mAyahNumber);
            // Opens QuranViewerActivity with the page number from QuranHandler and the ayah's
            // surah and ayah numbers as extras.
            Intent intent = new Intent(getApplicationContext(),
                    QuranViewerActivity.class);
            intent.putExtra("com.ralmeto.holy.quran.EXTRA_PAGE", pageNumber);
            intent.putExtra("com.ralmeto.holy.quran.EXTRA_AYAH", ayah.mAyahNumber);
            intent.putExtra("com.ralmeto.holy.quran.EXTRA_SURAH", ayah.mSurahNumber);
            startActivity(intent);
        }
		
		return false;
	}

    /**
     * Header data for one group in the expandable list.
     */
    public class SearchSurahDetails {
    	public String mSurahName;
    	public String mSurahEnglishName;
    	public int mSurahNumber;
    }
}
