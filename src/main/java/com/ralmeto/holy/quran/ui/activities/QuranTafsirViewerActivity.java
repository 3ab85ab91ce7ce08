/*
 * Shows 604 Quran pages in a pager, each with a page image and the tafsir text for that page's
 * ayahs, and lets the user pick a tafsir database from an action-bar list. Pager positions run in
 * reverse, so position p shows page index 603 - p, and the adapter, fragments and view cache all
 * follow this mapping. Each page's view is kept in a static cache keyed by page index, which is
 * used to recycle bitmaps and to resize text on zoom. Text is built on a worker thread from the
 * tafsir and Quran databases and posted back through a Handler. Picking a tafsir whose file is
 * absent blanks the pages and offers a download, which reloads the pager when it ends.
 */
package com.ralmeto.holy.quran.ui.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.ralmeto.holy.quran.R;
import com.ralmeto.holy.quran.handler.QuranAyah;
import com.ralmeto.holy.quran.handler.QuranHandler;
import com.ralmeto.holy.quran.utils.Constants;
import com.ralmeto.holy.quran.utils.DatabaseAyah;
import com.ralmeto.holy.quran.utils.Log;
import com.ralmeto.holy.quran.utils.OnFinishedDownloadListener;
import com.ralmeto.holy.quran.utils.QuranDatabaseHandler;
import com.ralmeto.holy.quran.utils.TafsirDatabaseAyah;
import com.ralmeto.holy.quran.utils.TafsirDatabaseHandler;
import com.ralmeto.holy.quran.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Acts as its own action-bar list navigation listener, so picking a tafsir in the spinner calls
 * onNavigationItemSelected.
 */
public class QuranTafsirViewerActivity extends BaseActivity implements
        ActionBar.OnNavigationListener {
    private ViewPager mPager;
    private QuranAdapter mAdapter;

    /**
     * File name of the tafsir database in use. It is static so the static page loaders and their
     * worker threads can read it.
     */
    private static String sTafsirSelectedDatabaseName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.quran_tafsir_viewer);

        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (isFinishing()) {
            return;
        }

        // enabling the back button
        setTitle(R.string.app_name);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        String[] tafsirNames = getResources().getStringArray(R.array.tafsir);
        // Reuses convertView when it is given; the cast below needs the root of spinner_item to be
        // a TextView.
        ArrayAdapter<CharSequence> tafsirAdapter = new ArrayAdapter<CharSequence>(this, R.layout.spinner_item, tafsirNames) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View spinnerItem = convertView;

                if (spinnerItem == null) {
                    spinnerItem = LayoutInflater.from(getContext())
                            .inflate(R.layout.spinner_item, null);
                }

                // tafsir name text
                TextView textView = (TextView) spinnerItem;
                textView.setText(getItem(position));

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                spinnerItem.setLayoutParams(params);
                return spinnerItem;
            }
        };
        
        // getting the last chosen option
        int index = Integer.parseInt(Utils.getSelectedTafsir(this));
        
    	// The saved preference holds the index as a string, and parseInt throws if it is not
    	// numeric. The tafsir, tafsir_value and tafsir_url_value arrays are read as parallel
    	// lists, so one index gives the display name, the database file name and the download
    	// path.
    	sTafsirSelectedDatabaseName = getResources().getStringArray(R.array.tafsir_value)[index];
        // adding the navigation listener for the actionbar
        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        getActionBar().setListNavigationCallbacks(tafsirAdapter, this);
        getActionBar().setSelectedNavigationItem(index);
        
        mAdapter = new QuranAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        
        // Example: EXTRA_PAGE 0 gives position 603, which the fragment maps back to page index 604
        // - 603 - 1 = 0. Without the extra, position 604 is past the last index 603, and ViewPager
        // clamps it to 603, so the first page is shown.
        int pageNumber = getIntent().getIntExtra("com.ralmeto.holy.quran.EXTRA_PAGE", -1);
        if (pageNumber == -1) {
            mPager.setCurrentItem(QURAN_PAGE_COUNT);
        } else {
            mPager.setCurrentItem(QURAN_PAGE_COUNT - pageNumber - 1);
        }
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseResources();
		sTafsirSelectedDatabaseName = null;
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.quran_tafsir_viewer_menu, menu);
        return super.onCreateOptionsMenu(menu);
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
	
	/**
	 * Inflated page views keyed by page index, not pager position. Views are added in onCreateView
	 * and removed when the adapter destroys a page or when releaseResources runs.
	 */
	static SparseArray<View> sViews = new SparseArray<View>();
    
    /**
     * Text size offset in steps of 2sp, kept between -4 and 4 by the zoom buttons. It is static,
     * so pages built later, and later instances of the activity, start at the same zoom.
     */
    private static int sCurrentZoomLevel = 0;
	private static final int QURAN_PAGE_COUNT = 604;
    
    /**
     * Recycles the bitmap of every cached page and then empties the cache. Each cached view must
     * still hold a BitmapDrawable, because the cast and recycle call assume one.
     */
    private void releaseResources() {
        for (int i = 0; i < sViews.size(); i++) {
            View view = sViews.valueAt(i);
            ImageView imageView = (ImageView) view.findViewById(R.id.quran_image);
    
            BitmapDrawable image = (BitmapDrawable) imageView.getDrawable();
            image.getBitmap().recycle();
        }
    
        sViews.clear();
    }

	/**
	 * Fills one page view: it swaps in the background image, applies night or day colours, and
	 * then starts loading the tafsir text. The old bitmap is recycled first, so its memory is
	 * released before the new image is decoded.
	 */
	private static void loadQuranTafsirPage(final FragmentActivity activity, View view, int pageNumber ) {
		ImageView quranImage  = (ImageView) view.findViewById(R.id.quran_image);
		final TextView quranTafsir = (TextView) view.findViewById(R.id.tafsir_text);
		final TextView tafsirPageNumberText = (TextView) view.findViewById(R.id.tafsir_page_title);
		
		BitmapDrawable image = (BitmapDrawable) quranImage.getDrawable();
		if (image != null) {
			image.getBitmap().recycle();
		}
		
		try {
			AssetManager am = activity.getAssets();
			InputStream is = null;
			
			// odd page indexes use the left page image, even ones the right page image
			if ( ( (pageNumber + 1) % 2 )== 0 ) {
				is = am.open("tafsir_left_page.png");
			} else {
				is = am.open("tafsir_right_page.png");
			}
			
			// setting the bitmap to the view
			Drawable d = Drawable.createFromStream(is, null);
			is.close();
            quranImage.setImageDrawable(d);
            
            // The matrix maps each colour channel c to 255 - c and keeps alpha. A white pixel
            // (255) becomes black (0) and black becomes white, and the text colours are flipped to
            // match.
            if (Utils.getNightModeEnabled(activity)) {
            	final float[] negativeMatrix = {
					    -1.0f,     0,     0,    0, 255, // red
					        0, -1.0f,     0,    0, 255, // green
					        0,     0, -1.0f,    0, 255, // blue
					        0,     0,     0, 1.0f,   0  // alpha
					};

				ColorFilter colorFilter = new ColorMatrixColorFilter(negativeMatrix);
				quranImage.setColorFilter(colorFilter);
				quranTafsir.setTextColor(Color.WHITE);
				tafsirPageNumberText.setTextColor(Color.WHITE);
			} else {
				quranTafsir.setTextColor(Color.BLACK);
				tafsirPageNumberText.setTextColor(Color.BLACK);
			}
            
            // This runs inside the try, so if the asset cannot be opened or decoded, the tafsir
            // load is never started for this page.
            loadTafsirInthread(activity, view, pageNumber);
            
		} catch (Exception e) {
		}
	}
	/**
	 * Builds the tafsir HTML for one page on a new thread and posts the result to a Handler
	 * created here, which uses the calling thread's looper. The caller is onCreateView, so the
	 * text views are updated on the UI thread. The method also rebinds the activity's zoom buttons
	 * to this page's text view.
	 */
	@SuppressLint("NewApi")
	private static void loadTafsirInthread(final FragmentActivity activity, View view,
			final int pageNumber) {
		// These buffers are filled on the worker thread and read in the posted Runnable.
		final StringBuffer tafsirPageTitle = new StringBuffer();
		final StringBuffer tafsir = new StringBuffer();
		
		final TextView tafsirText = (TextView) view.findViewById(R.id.tafsir_text);
		final TextView tafsirPageSuraTitle = (TextView) view.findViewById(R.id.tafsir_page_title);
		final TextView noTafsirContentText = (TextView) view.findViewById(R.id.no_content);
		final ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);
		
		progress.setVisibility(View.VISIBLE);
		noTafsirContentText.setVisibility(View.GONE);
		
		final Handler handler = new Handler();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// only load the tafsir if its database has already been downloaded
				if (new File(Constants.FILES_DIR + sTafsirSelectedDatabaseName).exists()) {
					try {
						
						// Holds the page's ayahs grouped per surah in a SparseArray. Each group
						// adds one heading plus its ayahs, each followed by its tafsir.
						SparseArray<ArrayList<QuranAyah>> surahAyahs = QuranHandler.mQuranPageList.get(pageNumber).mQuranSurahToAyahsList;
						for (int j = 0; j < surahAyahs.size(); j++) {
							ArrayList<QuranAyah> surahAyahInfo = surahAyahs.get(surahAyahs.keyAt(j));

							Log.v("database", "=============Calling the database init=============");
							// A handler is opened per surah, and the finally block closes it even
							// when the query throws.
							TafsirDatabaseHandler tafasirDatabase = new TafsirDatabaseHandler(activity, sTafsirSelectedDatabaseName);
							Log.v("database", "inited the database handler");
							ArrayList<TafsirDatabaseAyah> tafsirAyahs;
							try {
								// The range takes the surah number from the first entry and ayah
								// numbers from the second and last entries. A group with fewer
								// than two entries therefore throws, and the outer catch ends the
								// loop.
								tafsirAyahs = tafasirDatabase.getTafsirAyahsInRange(
									surahAyahInfo.get(0).mSurahNumber, 
									surahAyahInfo.get(1).mAyahNumberInSurah, 
									surahAyahInfo.get(surahAyahInfo.size() - 1).mAyahNumberInSurah);
							} finally {
								tafasirDatabase.close();
							}
							Log.v("database", "finished the getTafsirAyahsInRange with result size " + tafsirAyahs.size());
							
							Log.v("database", "=============Closing the database init=============");
							
							QuranDatabaseHandler quranDatabase = new QuranDatabaseHandler(activity);
							// Fetches the Quran text over the same range, so each tafsir entry can
							// be shown under its ayah.
							ArrayList<DatabaseAyah> quranAyahs = quranDatabase.getAyahsInRange(
									surahAyahInfo.get(0).mSurahNumber, 
									surahAyahInfo.get(1).mAyahNumberInSurah, 
									surahAyahInfo.get(surahAyahInfo.size() - 1).mAyahNumberInSurah);
							quranDatabase.close();
							
							// Sections after the first are separated by a rule in the body and by
							// " - " in the title. For example, two surahs A and B give the title
							// "A - B".
							if(j != 0) {
								tafsir.append("<br><br><hr>");
								tafsirPageTitle.append(" - ");
							}
							
							// Headings and the title use the Arabic surah name when the app
							// language is ar; otherwise they use the English name.
							if(Utils.getLanguage(activity).equals("ar")) {
								tafsirPageTitle.append(QuranHandler.mQuranSurahList.get(surahAyahInfo.get(0).mSurahNumber).mQuranSurahName);
								tafsir.append("<h5><b>" + QuranHandler.mQuranSurahList.get(surahAyahInfo.get(0).mSurahNumber).mQuranSurahName + "</b></h5>");
							} else {
								tafsirPageTitle.append(QuranHandler.mQuranSurahList.get(surahAyahInfo.get(0).mSurahNumber).mQuranSurahEnglishName);
								tafsir.append("<h5><b>" + QuranHandler.mQuranSurahList.get(surahAyahInfo.get(0).mSurahNumber).mQuranSurahEnglishName + "</b></h5>");
							}
							
							// Pairs the two lists by position, so tafsir entry i is shown with
							// Quran entry i. The Quran list needs at least as many entries as the
							// tafsir list.
							for(int i = 0; i< tafsirAyahs.size(); i++) {
								tafsir.append("<b>(" + tafsirAyahs.get(i).mAyahNumber + ") - " + quranAyahs.get(i).mAyahText + "</b><br>");
								tafsir.append(tafsirAyahs.get(i).mTafsirText + "<br>");
							}
						}
					} catch(Exception e) {
						// Any failure ends the loop, but text appended before it is still shown.
						Log.e("database", "Error in retrieving the data from the database with error: " + e.getMessage());
					}
				}
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						progress.setVisibility(View.GONE);
						// An empty buffer means the database file was missing, the page had no
						// ayah groups, or an error came before anything was appended. In those
						// cases the page shows the no-content message.
						if ("".equals(tafsir.toString())) {
                            tafsirText.setText("");
                            tafsirPageSuraTitle.setText("");
                            noTafsirContentText.setVisibility(View.VISIBLE);
                        } else {
                            tafsirText.setText(Html.fromHtml(tafsir.toString()));
                            if(Utils.getLanguage(activity).equals("ar")) {
                            	// Appends the 1-based page number, so index 0 is shown as page 1.
                            	tafsirPageTitle.append(String.format("\t\t(صفحة %s)", "" + (pageNumber + 1)));
                            } else {
                            	tafsirPageTitle.append(String.format("\t\t(page %s)", "" + (pageNumber + 1)));
                            }
                            tafsirPageSuraTitle.setText(tafsirPageTitle.toString());
                            
                            // Starts from the layout's text size and adds 2sp per zoom level. For
                            // example, 16sp at level 2 becomes 20sp, so a new page matches the
                            // current zoom.
                            float fontsize = Utils.pixelsToSp(activity, tafsirText.getTextSize());
                        	tafsirText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontsize + (sCurrentZoomLevel * 2));
                        }
					}
				});
			}
		}).start();
		
		// The zoom buttons belong to the activity layout. Each page load replaces their listeners,
		// so they read the size of the most recently loaded page's text.
		ZoomControls zoomControls = (ZoomControls) activity.findViewById(R.id.zoom);

		zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps are allowed while the level is at most 3, so it tops out at 4. Every
				// cached page is then set to this text view's size plus 2sp.
				if(sCurrentZoomLevel <= 3) {
					sCurrentZoomLevel++;
				
					float fontsize = Utils.pixelsToSp(activity, tafsirText.getTextSize());
					for(int j = 0; j< sViews.size(); j++) {
						TextView tt = ((TextView)sViews.valueAt(j).findViewById(R.id.tafsir_text));
						tt.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontsize + 2);
					}
				}
			}
		});
	
		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirrors zoom in: the level stops at -4, and every cached page is set to the read
				// size minus 2sp.
				if(sCurrentZoomLevel >= -3) {	
					sCurrentZoomLevel--;
					
					float fontsize = Utils.pixelsToSp(activity, tafsirText.getTextSize());
					for(int j = 0; j< sViews.size(); j++) {
						TextView tt = ((TextView)sViews.valueAt(j).findViewById(R.id.tafsir_text));
						tt.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontsize - 2);
					}
				}
			}
		});
	}
	
    /**
     * Quran viewer adapter
     */
	public static class QuranAdapter extends FragmentPagerAdapter {
	    public QuranAdapter(FragmentManager fm) {
	        super(fm);
	    }
	
	    /**
	     * Passes the position on unchanged; the fragment converts it to a page index.
	     */
	    @Override
	    public Fragment getItem(int position) {
	        return QuranPageFragment.newInstance(position);
	    }
	
	    @Override
	    public int getCount() {
	        return QURAN_PAGE_COUNT;
	    }
	
	    /**
	     * Besides removing the fragment, this recycles the page's bitmap and drops its cached
	     * view. The position is converted to the page-index key the fragment used, so position 603
	     * removes key 0.
	     */
	    @Override
	    public void destroyItem(ViewGroup container, int position,
	            Object object) {
	        super.destroyItem(container, position, object);
	        View view = sViews.get(QURAN_PAGE_COUNT - position - 1);
	        if (view != null) {
	            ImageView imageView = (ImageView) view
	                    .findViewById(R.id.quran_image);
	
	            BitmapDrawable image = (BitmapDrawable) imageView
	                    .getDrawable();
	            image.getBitmap().recycle();
	            sViews.remove(QURAN_PAGE_COUNT - position - 1);
	        }
	
	        Log.e("test", "destroyed view");
	    }
	}

    /**
     * QuranPageFragment representing the quran page
     */
	public static class QuranPageFragment extends Fragment {
	    /**
	     * Page index after the reversal, where 0 is the first Quran page.
	     */
	    int mPageNumber;
	
	    /**
	     * Creates a page of quran
	     */
	    static QuranPageFragment newInstance(int pageNumber) {
	        QuranPageFragment f = new QuranPageFragment();
	
	        // Supply the page number as an argument.
	        Bundle args = new Bundle();
	        args.putInt("pageNumber", pageNumber);
	        f.setArguments(args);
	
	        return f;
	    }
	
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // Without arguments, it falls back to position 1, which the next line turns into page
	        // index 602.
	        mPageNumber = getArguments() != null ? getArguments().getInt("pageNumber")
	                : 1;
	        // Reverses the pager position into a page index, so position 0 is the last page.
	        mPageNumber = QURAN_PAGE_COUNT - mPageNumber - 1;
	    }
	
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	        View view = inflater.inflate(R.layout.quran_tafsir_viewer_fragment, container, false);
	        // The page is cached and filled only when the Quran data is loaded; otherwise the
	        // empty layout is returned.
	        if (!QuranHandler.isHandlerNull()) {
	            sViews.put(mPageNumber, view);
	        	QuranTafsirViewerActivity.loadQuranTafsirPage(getActivity(), view, mPageNumber);
	        }
	
	        return view;
	    }
	}
	
	/**
	 * Saves the choice first. If the database file exists and differs from the one in use, the
	 * pager is rebuilt. If the file is absent, the pages are rebuilt to show no content and a
	 * dialog offers to download it.
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		Utils.setSelectedTafsir(this, itemPosition + "");

    	final String[] tafsirNames = getResources().getStringArray(R.array.tafsir);
    	final String[] tafsirDatabaseList = getResources().getStringArray(R.array.tafsir_value);
    	final String[] tafsirDatabaseUrlList = getResources().getStringArray(R.array.tafsir_url_value);
    	
		String selectedTafsir = tafsirDatabaseList[itemPosition];
		
		// checking if the tafsir already downloaded to the device
		if(new File(Constants.FILES_DIR + selectedTafsir).exists()) {
			// Picking the tafsir already in use leaves the pager as it is.
			if(!selectedTafsir.equals(sTafsirSelectedDatabaseName)) {
				sTafsirSelectedDatabaseName = tafsirDatabaseList[itemPosition];
				reloadTafsir();
			}
				
		} else {
			sTafsirSelectedDatabaseName = selectedTafsir; 
			// not exists, suggesting to download
			reloadTafsir(); // reloading the tafsir to show no data 
			
			// Both the download URL and the target path use the tafsir_url_value entry.
			final String url = Utils.getRandomDomain() + "/tafsir/" + tafsirDatabaseUrlList[itemPosition];
			final String contentPath = Constants.FILES_DIR + tafsirDatabaseUrlList[itemPosition];
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.download_tafsir_message) + " " + tafsirNames[itemPosition])
					   .setCancelable(false)
					   .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				           @SuppressLint("NewApi")
						public void onClick(DialogInterface dialog, int id) {
				        	   if (Utils.isConnected(QuranTafsirViewerActivity.this)) {
									// From HONEYCOMB on, AsyncTask.execute runs tasks one after
									// another, so the thread pool executor lets this download run
									// alongside other tasks. Older versions use execute.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						                new DownloadMBInBackground(QuranTafsirViewerActivity.this, url, contentPath, true, new OnFinishedDownloadListener() {
											@Override
											public void onFinishedDownload(boolean completed) {
												// Reloads whether or not the download completed, so
												// each page then shows either its text or the
												// no-content message.
												reloadTafsir();
											}
										}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						            } else {
						                new DownloadMBInBackground(QuranTafsirViewerActivity.this, url, contentPath, true, new OnFinishedDownloadListener() {
											@Override
											public void onFinishedDownload(boolean completed) {
												reloadTafsir();
											}
										}).execute();
						            }
								} else {
									// Without a connection, no download is started and only a
									// short message is shown.
									Toast.makeText(QuranTafsirViewerActivity.this, R.string.connectivity_message, Toast.LENGTH_SHORT).show();
								}
				           }
				       })
				       .setNegativeButton(R.string.no, null);
				
			AlertDialog alert = builder.create();
			alert.setTitle(R.string.download_tafsir_title);
			alert.show();
		}
		
		return false;
	}

	/**
	 * Recycles cached bitmaps, then clears the adapter and sets a new one so the pager
	 * instantiates its pages again. The pages then load with the current database, and the
	 * previous position is restored.
	 */
	private void reloadTafsir() {
		releaseResources();
	
		int currentItem = mPager.getCurrentItem();
		mPager.setAdapter(null);
		mAdapter = new QuranAdapter(getSupportFragmentManager());
		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(currentItem);
	}
}
