/*
 * Shows the 604 Quran page images in a pager, lets a developer tap an ayah to highlight it, and
 * adjusts the stored ayah marker rectangles on the current page. Each pager position maps to page
 * number 604 - position - 1, so the order is reversed, and every page view is kept in the static
 * sViews map under its page number. Every edit (stepping markers, nudging by INC pixels, moving a
 * marker to a neighbouring page, toggling a bookmark) changes the shared QuranHandler data or the
 * static selection fields and then calls loadQuranPage to redraw. A missing page image shows a
 * placeholder while a service fetches it; a broadcast received between onResume and onPause
 * triggers the redraw. Saving is handed to QuranHandler on a worker thread.
 */
package com.ralmeto.holy.quran.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralmeto.holy.quran.R;
import com.ralmeto.holy.quran.handler.QuranAyah;
import com.ralmeto.holy.quran.handler.QuranAyahDetails;
import com.ralmeto.holy.quran.handler.QuranBookmark;
import com.ralmeto.holy.quran.handler.QuranHandler;
import com.ralmeto.holy.quran.imageloader.ImageFetcherTaskHandler;
import com.ralmeto.holy.quran.ui.controls.TouchImageView;
import com.ralmeto.holy.quran.utils.Constants;
import com.ralmeto.holy.quran.utils.Log;
import com.ralmeto.holy.quran.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Implements OnClickListener so that the single onClick method handles every button registered in
 * onCreate.
 */
public class DeveloperQuranViewerActivity extends BaseActivity implements View.OnClickListener
{
    /** The m adapter. */
    private QuranAdapter mAdapter;

    /** The m pager. */
    private ViewPager mPager;

    /** The m page number. */
    private int m_PageNumber = -1;

    /** The m action mode. */
    private static ActionMode m_ActionMode;

    /** The m selected ayah. */
    private static QuranAyah m_SelectedAyah;

    /** The m selected ayah details. */
    private static QuranAyahDetails m_SelectedAyahDetails;

    /** The m receiver. */
    private BroadcastReceiver m_Receiver;

    /** The current select surah. */
    private static int m_CurrentSelectSurah = -1;

    /** The current select ayah. */
    private static int m_CurrentSelectAyah = -1;

    /**
     * Fragment root views keyed by page number, not pager position; filled in
     * QuranPageFragment.onCreateView, removed in QuranAdapter.destroyItem and cleared in
     * onDestroy. Any page not present here is skipped by the redraw calls.
     */
    static SparseArray<View> sViews = new SparseArray<View>();

    /**
     * Step that INC returns to whenever a held nudge button is released.
     */
    private static final int DEFAULT_INC = 5;
    /**
     * Current nudge step in pixels, shared by all four x/y buttons; each repeat tick of a held
     * button adds one, so holding moves 5, 6, 7 and so on per tick.
     */
    private static int INC = 5;

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	// The selection fields are static, so they carry over from any earlier instance until
	// release() runs in onDestroy.
	super.onCreate(savedInstanceState);
	setContentView(R.layout.developer_quran_viewer);

	// The action bar is hidden for a full-screen view; the later calls still use it, because
	// getActionBar() returns it even while it is hidden.
	getActionBar().hide();

	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

	// A finishing activity stops here, before the pager is built and before any page is loaded.
	if (isFinishing())
	{
	    return;
	}

	getActionBar().setDisplayHomeAsUpEnabled(true);

	// FragmentPagerAdapter detaches pages rather than removing them, so a page's fragment survives
	// and its view is rebuilt through onCreateView when it scrolls back into range.
	mAdapter = new QuranAdapter(getSupportFragmentManager());

	mPager = (ViewPager) findViewById(R.id.pager);
	mPager.setAdapter(mAdapter);

	// The page number is 0-based, matching the index into QuranHandler.mQuranPageList; -1 means no
	// page was requested.
	int startPageNumber = getIntent().getIntExtra("com.ralmeto.holy.quran.EXTRA_PAGE",
		-1);

	// The requested surah and ayah stay pending until the first loadQuranPage that finds a
	// matching marker on its page, which highlights it and then resets both values to -1.
	m_CurrentSelectSurah = getIntent().getIntExtra("com.ralmeto.holy.quran.EXTRA_SURAH",
		-1);
	m_CurrentSelectAyah = getIntent().getIntExtra("com.ralmeto.holy.quran.EXTRA_AYAH", -1);

	if (startPageNumber == -1)
	{
	    // 604 is past the last index, and ViewPager clamps it to 603, which is page number 0.
	    mPager.setCurrentItem(604);
	}
	else
	{
	    // Reverses the page number into a position: page 10 gives 604 - 10 - 1 = 593.
	    mPager.setCurrentItem(604 - startPageNumber - 1);
	}

	// The four nudge buttons also get touch listeners in initRepeatingClicks; the remaining
	// buttons are only clicked.
	Button nextPage = (Button) findViewById(R.id.next_page_button);
	nextPage.setOnClickListener(this);
	Button prevPage = (Button) findViewById(R.id.prev_page_button);
	prevPage.setOnClickListener(this);

	Button nextButton = (Button) findViewById(R.id.next_button);
	nextButton.setOnClickListener(this);
	Button prevButton = (Button) findViewById(R.id.previous_button);
	prevButton.setOnClickListener(this);

	Button save = (Button) findViewById(R.id.save_button);
	save.setOnClickListener(this);
	
	ImageButton xPlus = (ImageButton) findViewById(R.id.x_plus_button);
	xPlus.setOnClickListener(this);
	ImageButton xMinus = (ImageButton) findViewById(R.id.x_minus_button);
	xMinus.setOnClickListener(this);
	
	ImageButton yPlus = (ImageButton) findViewById(R.id.y_plus_button);
	yPlus.setOnClickListener(this);
	ImageButton yMinus = (ImageButton) findViewById(R.id.y_minus_button);
	yMinus.setOnClickListener(this);
	
	// Adds auto-repeat to the x/y buttons on top of their plain click handling.
	initRepeatingClicks();
    }

    /**
     * Each of the four buttons gets its own anonymous listener holding its own Handler and
     * Runnable, so a hold on one button does not touch another button's repeat, although all four
     * share INC.
     */
    private void initRepeatingClicks(){
	ImageButton xPlus = (ImageButton) findViewById(R.id.x_plus_button);
	xPlus.setOnTouchListener(new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// getAction() carries no pointer index bits here because these buttons are only
			// watched for single-finger presses.
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN: {
				// A second ACTION_DOWN while a repeat is already scheduled is consumed, so only
				// one repeat loop runs.
				if (mHandler != null)
					return true;
				mHandler = new Handler();
				// The first repeat comes 200 ms after the press; a quick tap is handled by onClick
				// alone.
				mHandler.postDelayed(mAction, 200);
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {
				// An UP or CANCEL with no active repeat is consumed without any change.
				if (mHandler == null)
					return true;
				mHandler.removeCallbacks(mAction);
				mHandler = null;
				// Resetting here means the next press starts again from a step of 5.
				INC = DEFAULT_INC;
				break;
			}
			}

			// Returning false leaves the event to the button's own handling, so the click listener
			// still runs when the finger is released.
			return false;
		}

		// Non-null exactly while a repeat is scheduled; the DOWN and UP branches use it as the
		// running flag.
		private Handler mHandler;
		Runnable mAction = new Runnable() {
			@Override
			public void run() {
				// Reschedules itself before moving the marker, giving one move every 200 ms until
				// UP or CANCEL removes the callback.
				mHandler.postDelayed(this, 200);
				xPlusButtonClick();
				INC++;
			}
		};
	});
	
	ImageButton xMinus = (ImageButton) findViewById(R.id.x_minus_button);
	// Same repeat logic as the x-plus button, moving the marker left.
	xMinus.setOnTouchListener(new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN: {
				if (mHandler != null)
					return true;
				mHandler = new Handler();
				mHandler.postDelayed(mAction, 200);
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {
				if (mHandler == null)
					return true;
				mHandler.removeCallbacks(mAction);
				mHandler = null;
				INC = DEFAULT_INC;
				break;
			}
			}

			return false;
		}

		private Handler mHandler;
		Runnable mAction = new Runnable() {
			@Override
			public void run() {
				mHandler.postDelayed(this, 200);
				xMinusButtonClick();
				INC++;
			}
		};
	});
	
	ImageButton yPlus = (ImageButton) findViewById(R.id.y_plus_button);
	// Same repeat logic as the x-plus button, moving the marker down the page by increasing the y
	// coordinates.
	yPlus.setOnTouchListener(new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN: {
				if (mHandler != null)
					return true;
				mHandler = new Handler();
				mHandler.postDelayed(mAction, 200);
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {
				if (mHandler == null)
					return true;
				mHandler.removeCallbacks(mAction);
				mHandler = null;
				INC = DEFAULT_INC;
				break;
			}
			}

			return false;
		}

		private Handler mHandler;
		Runnable mAction = new Runnable() {
			@Override
			public void run() {
				mHandler.postDelayed(this, 200);
				yPlusButtonClick();
				INC++;
			}
		};
	});
	
	ImageButton yMinus = (ImageButton) findViewById(R.id.y_minus_button);
	// Same repeat logic as the x-plus button, moving the marker up the page.
	yMinus.setOnTouchListener(new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN: {
				if (mHandler != null)
					return true;
				mHandler = new Handler();
				mHandler.postDelayed(mAction, 200);
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {
				if (mHandler == null)
					return true;
				mHandler.removeCallbacks(mAction);
				mHandler = null;
				INC = DEFAULT_INC;
				break;
			}
			}

			return false;
		}

		private Handler mHandler;
		Runnable mAction = new Runnable() {
			@Override
			public void run() {
				mHandler.postDelayed(this, 200);
				yMinusButtonClick();
				INC++;
			}
		};
	});
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.FragmentActivity#onResume()
     */
    @Override
    protected void onResume()
    {
	super.onResume();

	IntentFilter intentFilter = new IntentFilter(
		"com.ralmeto.holy.quran.ACTION_BROADCAST_TASK_FINISHED");
	// Created afresh on every resume and unregistered in onPause, so registration and
	// unregistration stay paired.
	m_Receiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context,
		    Intent intent)
	    {
		int receivedPageNumber = intent.getIntExtra(
			"com.ralmeto.holy.quran.imageloader.EXTRA_PAGE_NUMBER", -1);

		// Reloads only when the fetched page sits at the current position or one of its two
		// neighbours, which are the pages the pager keeps built; for example, at position 593
		// (page 10), pages 9, 10 and 11 qualify.
		if (mPager.getCurrentItem() == (604 - receivedPageNumber - 1)
			|| (mPager.getCurrentItem() + 1) == 604
				- receivedPageNumber - 1
			|| (mPager.getCurrentItem() - 1) == 604
				- receivedPageNumber - 1)
		{

		    // The page's view can already be destroyed even though its position is in range, in
		    // which case nothing is redrawn.
		    View v = sViews.get(receivedPageNumber);
		    if (v != null)
		    {
			TouchImageView touchImageView = (TouchImageView) v
				.findViewById(R.id.quran_image);
			loadQuranPage(DeveloperQuranViewerActivity.this,
				touchImageView, receivedPageNumber);
		    }
		}

		Log.i("test", "fetched page number: " + receivedPageNumber);
	    }
	};
	registerReceiver(m_Receiver, intentFilter);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.FragmentActivity#onPause()
     */
    @Override
    protected void onPause()
    {
	super.onPause();
	// Registered in onResume, so fetch broadcasts that arrive while paused are missed, and those
	// pages are loaded again when their views are rebuilt.
	unregisterReceiver(m_Receiver);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy()
    {
	super.onDestroy();
	// release image views from memory
	BitmapDrawable bw;
	TouchImageView quranPage;
	View view;
	// Recycles the bitmap of every view still registered, because sViews is static and would
	// otherwise keep those pixels after the activity is gone.
	for (int i = 0; i < sViews.size(); i++)
	{
	    view = sViews.valueAt(i);
	    quranPage = (TouchImageView) view.findViewById(R.id.quran_image);
	    // Assumes every registered page shows a BitmapDrawable, either the composed page or the
	    // placeholder.
	    bw = (BitmapDrawable) quranPage.getDrawable();
	    bw.getBitmap().recycle();
	}
	// Clearing the map prevents a later instance from seeing views that belong to this one.
	sViews.clear();
	// Resets the static selection so that a new instance starts without a highlighted ayah.
	release();
	Log.e("test", "destoryed");
    }

    /**
     * Release.
     */
    private void release()
    {
	// Clears both the tapped marker and its details; with the pending surah and ayah also at -1,
	// loadQuranPage draws no highlight.
	m_SelectedAyahDetails = null;
	m_SelectedAyah = null;

	m_CurrentSelectAyah = -1;
	m_CurrentSelectSurah = -1;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onConfigurationChanged(android.content.res.
     * Configuration )
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
	// Only runs for changes that the activity is declared to handle itself; it does not reload or
	// redraw anything.
	super.onConfigurationChanged(newConfig);
	Log.e("test", "changing orientation");
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.support.v4.app.FragmentActivity#onOptionsItemSelected(android
     * .view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	switch (item.getItemId())
	{
	// The up arrow simply finishes the activity; the call still falls through to the superclass.
	case android.R.id.home:
	    finish();
	    break;
	}
	return super.onOptionsItemSelected(item);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view)
    {
	// Taps on the four nudge buttons arrive here as well as through their touch listeners, which
	// supply only the held repeats.
	switch (view.getId())
	{
	case R.id.next_page_button:
	    moveAyahNextPageButtonClick();
	    break;
	case R.id.prev_page_button:
	    moveAyahPrevPageButtonClick();
	    break;
	case R.id.next_button:
	    nextButtonClick();
	    break;
	case R.id.previous_button:
	    prevButtonClick();
	    break;
	case R.id.save_button:
	    saveAyahLocation();
	    break;
	case R.id.x_plus_button:
	    xPlusButtonClick();
	    break;
	case R.id.x_minus_button:
	    xMinusButtonClick();
	    break;
	case R.id.y_plus_button:
	    yPlusButtonClick();
	    break;
	case R.id.y_minus_button:
	    yMinusButtonClick();
	    break;
	}
    }

    /**
     * Selects the next ayah marker on the current page, or the first one when nothing is selected
     * there yet.
     */
    private void nextButtonClick()
    {
	// Position to page number: position 593 gives page 10.
	int pageNumber = 604 - mPager.getCurrentItem() - 1;
	int count = QuranHandler.mQuranPageList.get(pageNumber).mQuranAyahList
		.size();

	// A page with no markers leaves the selection unchanged.
	if (count == 0)
	{
	    return;
	}

	QuranAyah ayah;
	// Steps only when the selected marker belongs to this page; m_PageNumber records the page it
	// was picked on.
	if (m_SelectedAyah != null && m_PageNumber == pageNumber)
	{
	    for (int i = 0; i < count; i++)
	    {
		ayah = QuranHandler.mQuranPageList.get(pageNumber).mQuranAyahList
			.get(i);
		if (m_SelectedAyah.equals(ayah))
		{
		    // On the last marker no step is made and the loop runs to the end, so the selection
		    // stays on the last one.
		    if (i < count - 1)
		    {
			m_SelectedAyah = QuranHandler.mQuranPageList
				.get(pageNumber).mQuranAyahList.get(i + 1);
			break;
		    }
		}
	    }
	}
	else
	{
	    // Stores the list element itself, so later nudges change the entry held in
	    // QuranHandler.mQuranPageList.
	    m_SelectedAyah = QuranHandler.mQuranPageList.get(pageNumber).mQuranAyahList
		    .get(0);
	    m_PageNumber = pageNumber;
	}

	// The redraw needs the page's registered view; if it has been destroyed, only the selection
	// changes.
	View v = sViews.get(pageNumber);
	if (v != null)
	{
	    TouchImageView page = (TouchImageView) v
		    .findViewById(R.id.quran_image);
	    loadQuranPage(this, page, pageNumber);
	}
    }

    /**
     * Prev button click.
     */
    private void prevButtonClick()
    {
	// Mirror of nextButtonClick: steps to the previous marker and stays on the first one when
	// there is nowhere earlier to go.
	int pageNumber = 604 - mPager.getCurrentItem() - 1;
	int count = QuranHandler.mQuranPageList.get(pageNumber).mQuranAyahList
		.size();

	if (count == 0)
	{
	    return;
	}

	QuranAyah ayah;
	if (m_SelectedAyah != null && m_PageNumber == pageNumber)
	{
	    for (int i = 0; i < count; i++)
	    {
		ayah = QuranHandler.mQuranPageList.get(pageNumber).mQuranAyahList
			.get(i);
		if (m_SelectedAyah.equals(ayah))
		{
		    // At index 0 nothing changes, so the selection stays on the first marker.
		    if (i > 0)
		    {
			m_SelectedAyah = QuranHandler.mQuranPageList
				.get(pageNumber).mQuranAyahList.get(i - 1);
			break;
		    }
		}
	    }
	}
	else
	{
	    m_SelectedAyah = QuranHandler.mQuranPageList.get(pageNumber).mQuranAyahList
		    .get(0);
	    m_PageNumber = pageNumber;
	}

	View v = sViews.get(pageNumber);
	if (v != null)
	{
	    TouchImageView page = (TouchImageView) v
		    .findViewById(R.id.quran_image);
	    loadQuranPage(this, page, pageNumber);
	}
    }

    /**
     * Hands the selected marker to QuranHandler.changeAyahPage with the current page and the one
     * before it, then redraws the current page.
     */
    private void moveAyahPrevPageButtonClick()
    {
	if (m_SelectedAyah != null)
	{
	    int pageNumber = 604 - mPager.getCurrentItem() - 1;
	    // No range check is made here, so on page 0 the target passed is -1.
	    QuranHandler.changeAyahPage(m_SelectedAyah, pageNumber, pageNumber
		    - 1);
	    View v = sViews.get(pageNumber);
	    if (v != null)
	    {
		TouchImageView page = (TouchImageView) v
			.findViewById(R.id.quran_image);
		loadQuranPage(this, page, pageNumber);
	    }
	}
    }

    /**
     * Move the selected ayah to the next page.
     */
    private void moveAyahNextPageButtonClick()
    {
	// Mirror of the previous method, passing the following page (current + 1) as the target.
	if (m_SelectedAyah != null)
	{
	    int pageNumber = 604 - mPager.getCurrentItem() - 1;
	    QuranHandler.changeAyahPage(m_SelectedAyah, pageNumber, pageNumber
		    + 1);
	    View v = sViews.get(pageNumber);
	    if (v != null)
	    {
		TouchImageView page = (TouchImageView) v
			.findViewById(R.id.quran_image);
		loadQuranPage(this, page, pageNumber);
	    }
	}
    }

    private void saveAyahLocation()
    {
	// Created on the UI thread, so the posted toast runs on the main looper.
	final Handler handler = new Handler();
	// Saving runs off the UI thread; the toast is posted back through the handler because widgets
	// may only be touched on the main thread.
	new Thread(new Runnable() {
	    @Override
	    public void run()
	    {
		try {
		    // The saved data includes the marker coordinates changed in place by the nudge and
		    // move buttons.
		    QuranHandler.saveAyahLocation(DeveloperQuranViewerActivity.this);
		    handler.post(new Runnable() {
			@Override
			public void run()
			{
			    Toast.makeText(DeveloperQuranViewerActivity.this,
				   "Finsihed saving ayah location", Toast.LENGTH_SHORT).show();
			}
		    });
		}
		catch (FileNotFoundException e)
		{
		    // Failures are only printed, and no toast is shown then.
		    e.printStackTrace();
		}
		catch (JSONException e)
		{
		    e.printStackTrace();
		}
	    }
	}).start();
    }

    /**
     * Shifts both horizontal edges by the same amount so the marker keeps its width: left 100 and
     * right 140 become 105 and 145 with INC at 5.
     */
    private void xPlusButtonClick()
    {
	int pageNumber = 604 - mPager.getCurrentItem() - 1;

	if (m_SelectedAyah != null)
	{
	    m_SelectedAyah.mLeft += INC;
	    m_SelectedAyah.mRight += INC;

	    View v = sViews.get(pageNumber);
	    if (v != null)
	    {
		TouchImageView page = (TouchImageView) v
			.findViewById(R.id.quran_image);
		loadQuranPage(this, page, pageNumber);
	    }
	}
    }

    /**
     * Horizontal mirror of xPlusButtonClick, subtracting INC from both edges.
     */
    private void xMinusButtonClick()
    {
	int pageNumber = 604 - mPager.getCurrentItem() - 1;

	if (m_SelectedAyah != null)
	{
	    m_SelectedAyah.mLeft -= INC;
	    m_SelectedAyah.mRight -= INC;

	    View v = sViews.get(pageNumber);
	    if (v != null)
	    {
		TouchImageView page = (TouchImageView) v
			.findViewById(R.id.quran_image);
		loadQuranPage(this, page, pageNumber);
	    }
	}
    }
    
    /**
     * Shifts top and bottom together by INC, keeping the marker's height.
     */
    private void yPlusButtonClick()
    {
	int pageNumber = 604 - mPager.getCurrentItem() - 1;

	if (m_SelectedAyah != null)
	{
	    m_SelectedAyah.mTop += INC;
	    m_SelectedAyah.mBottom += INC;

	    View v = sViews.get(pageNumber);
	    if (v != null)
	    {
		TouchImageView page = (TouchImageView) v
			.findViewById(R.id.quran_image);
		loadQuranPage(this, page, pageNumber);
	    }
	}
    }

    /**
     * Vertical mirror of yPlusButtonClick, subtracting INC from top and bottom.
     */
    private void yMinusButtonClick()
    {
	int pageNumber = 604 - mPager.getCurrentItem() - 1;

	if (m_SelectedAyah != null)
	{
	    m_SelectedAyah.mTop -= INC;
	    m_SelectedAyah.mBottom -= INC;

	    View v = sViews.get(pageNumber);
	    if (v != null)
	    {
		TouchImageView page = (TouchImageView) v
			.findViewById(R.id.quran_image);
		loadQuranPage(this, page, pageNumber);
	    }
	}
    }

    /**
     * Initialize the quran page.
     * 
     * @param activity
     *            the activity
     * @param img
     *            the page image view
     * @param pageNumber
     *            the page number
     */
    private static void initialize(final FragmentActivity activity,
	    final TouchImageView img, final int pageNumber)
    {
	// Draws the page before the tap listener is attached, so the first image (or placeholder)
	// appears at once.
	loadQuranPage(activity, img, pageNumber);

	img.setOnSingleTapListener(new TouchImageView.OnSingleTapListener() {

	    @Override
	    public void onSingleTap(MotionEvent event)
	    {
		// Tapping both selects and redraws; pageNumber is captured from the fragment that owns
		// this view.
		selectAyah(activity, event, img, pageNumber);

		// m_ActionMode is static, so any open action mode is finished after a tap, whichever page
		// opened it.
		if (m_ActionMode != null)
		{
		    m_ActionMode.finish();
		}
	    }

	});

    }

    /**
     * Select ayah and put it's details in m_SelectedAyahDetails.
     * 
     * @param activity
     *            the activity
     * @param event
     *            the touch event
     * @param img
     *            the page image view
     * @param pageNumber
     *            the page number
     * @return true, if successful
     */
    private static boolean selectAyah(final FragmentActivity activity,
	    MotionEvent event, TouchImageView img, int pageNumber)
    {

	// The view's image matrix holds the current zoom and pan, so inverting it maps a touch from
	// view pixels back to bitmap pixels.
	Matrix inverse = new Matrix();
	img.getImageMatrix().invert(inverse);
	float[] touchPoint = new float[] { event.getX(), event.getY() };
	// mapPoints overwrites touchPoint in place with the bitmap coordinates.
	inverse.mapPoints(touchPoint);
	
	// Builds a search box centred on the touch, extending by the half width and half height
	// configured for the selected page type on each side.
	QuranAyah touchLocation = new QuranAyah(
		touchPoint[0] - Constants.HALF_WIDTH_TYPE[Utils
			.getSelectedPagesType(activity)], touchPoint[1]
			- Constants.HALF_HEIGHT_TYPE[Utils
				.getSelectedPagesType(activity)], touchPoint[0]
			+ Constants.HALF_WIDTH_TYPE[Utils
				.getSelectedPagesType(activity)], touchPoint[1]
			+ Constants.HALF_HEIGHT_TYPE[Utils
				.getSelectedPagesType(activity)], 0, 0);
	
	// The bitmap currently shown; its width is passed to QuranHandler.selectAyah before
	// loadQuranPage replaces and recycles it.
	BitmapDrawable bw = (BitmapDrawable) img.getDrawable();
	Bitmap b = bw.getBitmap();

	ArrayList<QuranAyah> selectedAyahMarkers = new ArrayList<QuranAyah>();

	// get selected ayah details and location
	m_SelectedAyahDetails = QuranHandler.selectAyah(activity, touchLocation,
		pageNumber, b.getWidth(), selectedAyahMarkers);

	// Redraws with the new m_SelectedAyahDetails so the highlight follows the tap.
	loadQuranPage(activity, img, pageNumber);

	// delete old automatic bookmark and creates a new one
	deleteAndCreateAutoBookmark(m_SelectedAyahDetails.mSurahNumber,
		m_SelectedAyahDetails.mAyahNumberInSurah);

	// Releases the bitmap that was on screen before the redraw.
	b.recycle();

	// True when QuranHandler.selectAyah filled selectedAyahMarkers with at least one entry.
	return (selectedAyahMarkers.size() > 0);
    }

    /**
     * Load quran page.
     * 
     * @param activity
     *            the activity
     * @param page
     *            the page
     * @param pageNumber
     *            the page number
     */
    private static void loadQuranPage(FragmentActivity activity,
	    final TouchImageView page, int pageNumber)
    {

	// Frees the previous bitmap first, because the view gets either a placeholder or a newly
	// composed bitmap below.
	BitmapDrawable bw = (BitmapDrawable) page.getDrawable();
	if (bw != null)
	{
	    Bitmap b = bw.getBitmap();
	    b.recycle();
	}

	// load selected page
	String pagePath = Constants.PAGES_TYPE_DIR[Utils
		.getSelectedPagesType(activity)] + (pageNumber + 1) + ".img";

	// File names are 1-based: page number 0 reads file 1.img from the directory for the selected
	// page type.
	Bitmap pageBitmap = BitmapFactory.decodeFile(pagePath);

	// if image not exist display the default page image and fetch it
	if (pageBitmap == null)
	{
	    try
	    {
		InputStream placeholder;
		// Parity picks the placeholder: page number 1 is file 2, which is even, so it gets the
		// left-page image.
		if ((pageNumber + 1) % 2 == 0)
		{
		    placeholder = activity.getAssets().open(
			    "default_left_page.png");
		}
		else
		{
		    placeholder = activity.getAssets().open(
			    "default_right_page.png");
		}
		// createFromStream reads the asset fully here, which is why the stream can be closed right
		// after.
		page.setImageDrawable(Drawable.createFromStream(placeholder, null));
		placeholder.close();

		// show loading
		View v = sViews.get(pageNumber);
		// The progress bar is shown only when the page's view is registered in sViews.
		if (v != null)
		{
		    ProgressBar progressBar = (ProgressBar) v
			    .findViewById(R.id.progress_bar);
		    progressBar.setVisibility(View.VISIBLE);
		}
	    }
	    catch (IOException e)
	    {
	    }

	    // create intent to fetch the page
	    Intent intent = new Intent(activity, ImageFetcherTaskHandler.class);
	    // The fetch request carries the source address, the local path checked above and the page
	    // number, which the broadcast receiver reads under the same extra key to decide what to
	    // redraw.
	    intent.setAction("com.ralmeto.holy.quran.imageloader.ACTION_ADD_TASK");
	    // A random domain is prefixed to the relative path for the selected page type, and the
	    // file name uses the same 1-based number as the local path.
	    intent.putExtra("com.ralmeto.holy.quran.imageloader.EXTRA_IMAGE_URL",
		    Utils.getRandomDomain()
			    + Constants.QURAN_PAGES_TYPE_URL[Utils
				    .getSelectedPagesType(activity)]
			    + (pageNumber + 1) + ".img");
	    intent.putExtra("com.ralmeto.holy.quran.imageloader.EXTRA_IMAGE_PATH",
		    Constants.PAGES_TYPE_DIR[Utils
			    .getSelectedPagesType(activity)] + (pageNumber + 1)
			    + ".img");
	    intent.putExtra("com.ralmeto.holy.quran.imageloader.EXTRA_PAGE_NUMBER", pageNumber);

	    activity.startService(intent);
	    // No highlighting happens without the real page image; it is drawn once the fetched file
	    // is loaded on a later call.
	    return;
	}

	// hide loading
	View v = sViews.get(pageNumber);
	// Reaching here means the image decoded, so any progress bar left by an earlier placeholder
	// load is hidden.
	if (v != null)
	{
	    ProgressBar progressBar = (ProgressBar) v
		    .findViewById(R.id.progress_bar);
	    progressBar.setVisibility(View.GONE);
	}

	// highlight selecting ayah
	QuranAyah selectedAyah;
	
	Paint rectMarkerPaint = new Paint();
	// A new mutable bitmap is needed because BitmapFactory returns an immutable one, and a Canvas
	// can only draw on a mutable bitmap.
	Bitmap bitmap = Bitmap.createBitmap(pageBitmap.getWidth(),
		pageBitmap.getHeight(), Bitmap.Config.ARGB_8888);

	Canvas canvas = new Canvas(bitmap);
	// Copies the page at full size, since the source and destination rectangles are the same.
	canvas.drawBitmap(
		pageBitmap,
		null,
		new Rect(0, 0, pageBitmap.getWidth(), pageBitmap.getHeight()),
		null);

	// Checks every marker on the page against the current selection and against the pending surah
	// and ayah; at most these two sources produce a highlight.
	for (int i = 0; i < QuranHandler.mQuranPageList.get(pageNumber).mQuranAyahList
		.size(); i++)
	{
	    // get the selected ayah marker and the ayah that come before it
	    selectedAyah = QuranHandler.mQuranPageList.get(pageNumber).mQuranAyahList
		    .get(i);

	    // The page's first marker has no marker before it to draw from, so it is never drawn as
	    // selected.
	    if (i > 0 && m_SelectedAyahDetails != null
		    && selectedAyah.mAyahNumberInSurah == m_SelectedAyahDetails.mAyahNumberInSurah
		    && selectedAyah.mSurahNumber == m_SelectedAyahDetails.mSurahNumber)
	    {
		// Both the selected marker and the one before it are passed, so the highlight can span
		// from the end of the previous ayah to this one, across lines when they are not on the
		// same line.
		QuranAyah ayahBeforeSelectedAyah = QuranHandler.mQuranPageList
			.get(pageNumber).mQuranAyahList.get(i - 1);

		// if ayah already selected get the location and represent it
		ArrayList<QuranAyah> selectedAyahMarkers = new ArrayList<QuranAyah>();

		boolean areOnSameLine = QuranHandler.isOnSameLine(selectedAyah,
			ayahBeforeSelectedAyah);
		QuranHandler.returnSelectedAyahMarkers(activity, selectedAyah,
			ayahBeforeSelectedAyah, bitmap.getWidth(),
			areOnSameLine, selectedAyahMarkers);

		// The alpha byte 0x33 makes the fill translucent, so the text underneath stays readable.
		rectMarkerPaint.setColor(0x3387BAE9);
		for (int j = 0; j < selectedAyahMarkers.size(); j++)
		{
		    canvas.drawRect(selectedAyahMarkers.get(j).mLeft,
			    selectedAyahMarkers.get(j).mTop,
			    selectedAyahMarkers.get(j).mRight,
			    selectedAyahMarkers.get(j).mBottom, rectMarkerPaint);
		}
		// Clears any pending request once a real selection has been drawn, so the second branch
		// cannot highlight a second ayah.
		m_CurrentSelectAyah = -1;
		m_CurrentSelectSurah = -1;
	    }

	    // Runs only while nothing is selected and a surah and ayah are pending, either from the
	    // launching intent or left by a bookmark toggle.
	    if (i > 0 && m_SelectedAyahDetails == null && selectedAyah.mAyahNumberInSurah == m_CurrentSelectAyah && selectedAyah.mSurahNumber == m_CurrentSelectSurah)
	    {
		// recreate ayah marker
		QuranAyah ayahBeforeSelectedAyah = QuranHandler.mQuranPageList
			.get(pageNumber).mQuranAyahList.get(i - 1);

		// if ayah already selected get the location and represent it
		ArrayList<QuranAyah> selectedAyahMarkers = new ArrayList<QuranAyah>();
		// Same marker drawing as the branch above.
		boolean areOnSameLine = QuranHandler.isOnSameLine(selectedAyah,
			ayahBeforeSelectedAyah);
		QuranHandler.returnSelectedAyahMarkers(activity, selectedAyah,
			ayahBeforeSelectedAyah, bitmap.getWidth(),
			areOnSameLine, selectedAyahMarkers);

		rectMarkerPaint.setColor(0x3387BAE9);
		for (int j = 0; j < selectedAyahMarkers.size(); j++)
		{
		    canvas.drawRect(selectedAyahMarkers.get(j).mLeft,
			    selectedAyahMarkers.get(j).mTop,
			    selectedAyahMarkers.get(j).mRight,
			    selectedAyahMarkers.get(j).mBottom, rectMarkerPaint);
		}

		// Clearing the pending values makes this branch fire at most once per request.
		m_CurrentSelectAyah = -1;
		m_CurrentSelectSurah = -1;

		// get selected ayah details and location
		m_SelectedAyahDetails = new QuranAyahDetails(
			selectedAyah.mAyahNumberInSurah,
			selectedAyah.mSurahNumber,
			QuranHandler.mQuranSurahHash.get(selectedAyah).mQuranSurahNumberOfAyah,
			pageNumber,
			QuranHandler.mQuranSurahHash.get(selectedAyah).mQuranSurahName,
			QuranHandler.mQuranSurahHash.get(selectedAyah).mQuranSurahEnglishName,
			QuranHandler.mQuranSurahHash.get(selectedAyah).mQuranSurahPlaceOfDescend);

		// always force auto bookmark on the selected ayah
		deleteAndCreateAutoBookmark(selectedAyah.mSurahNumber,
			selectedAyah.mAyahNumberInSurah);
	    }

	}

	// Setting the title is optional; any exception, such as having no action bar, is ignored so
	// the page is still shown.
	try
	{
	    if (m_SelectedAyahDetails != null)
	    {
		activity.getActionBar().setTitle(m_SelectedAyahDetails.mSurahName);
	    }
	}
	catch (Exception e)
	{
	}

	// The view now owns the composed copy, so the decoded source is no longer needed and is
	// recycled.
	page.setImageBitmap(bitmap);
	pageBitmap.recycle();
    }

    /**
     * Delete and create auto bookmark.
     * 
     * @param surahNumber
     *            the surah number
     * @param ayahNumber
     *            the ayah number
     */
    private static void deleteAndCreateAutoBookmark(int surahNumber,
	    int ayahNumber)
    {
	// delete auto bookmark
	FilenameFilter filter = new FilenameFilter() {
	    // Matches every auto-bookmark file by suffix, whatever surah and ayah it names.
	    public boolean accept(File dir, String name)
	    {
		return name.endsWith(".dev_auto_bookmark");
	    }
	};
	File bookmarkFile = new File(Constants.APP_DIR);
	// listFiles returns null when the directory is missing or unreadable, which is why the loop is
	// guarded.
	File[] children = bookmarkFile.listFiles(filter);
	if (children != null)
	{
	    for (File f : children)
	    {
		f.delete();
	    }
	}

	// create a new one
	try
	{
	    // Creates an empty marker file whose name carries the position, e.g. surah 2, ayah 255
	    // gives 2-255.dev_auto_bookmark; a failure is ignored and leaves no auto bookmark.
	    new File(Constants.APP_DIR + surahNumber + "-" + ayahNumber
		    + ".dev_auto_bookmark").createNewFile();
	}
	catch (IOException e)
	{
	}
    }

    /**
     * Toggle ayah bookmark.
     */
    private void toogleAyahBookmark()
    {
	// Flips whether the selected ayah is bookmarked, keeping QuranHandler.mQuranBookmarkList and
	// the files in BOOKMARK_DIR in step, then redraws the page.
	QuranBookmark quranBookmark;
	// Requires a selection; the action mode that calls this is built from m_SelectedAyahDetails
	// too.
	quranBookmark = new QuranBookmark(m_SelectedAyahDetails.mSurahNumber,
		m_SelectedAyahDetails.mAyahNumberInSurah);
	// contains and remove compare QuranBookmark objects rather than list positions, so a new
	// instance with the same surah and ayah finds the stored one.
	if (QuranHandler.mQuranBookmarkList.contains(quranBookmark))
	{
	    QuranHandler.mQuranBookmarkList.remove(quranBookmark);
	    // The file name pattern is surah-ayah.bookmark, matching the one created in the else
	    // branch.
	    File f = new File(Constants.BOOKMARK_DIR
		    + quranBookmark.mSurahNumber + "-" + quranBookmark.mAyahNumber
		    + ".bookmark");

	    f.delete();
	    // Records the unbookmarked ayah as pending, which loadQuranPage acts on only while
	    // m_SelectedAyahDetails is null.
	    m_CurrentSelectAyah = quranBookmark.mAyahNumber;
	    m_CurrentSelectSurah = quranBookmark.mSurahNumber;
	}
	else
	{
	    QuranHandler.mQuranBookmarkList.add(quranBookmark);
	    try
	    {
		File f = new File(Constants.BOOKMARK_DIR
			+ quranBookmark.mSurahNumber + "-"
			+ quranBookmark.mAyahNumber + ".bookmark");
		// Creates an empty file; only its name records the bookmark, and a failure is ignored
		// while the list entry stays added.
		f.createNewFile();
	    }
	    catch (IOException e)
	    {
	    }
	}
	
	// Looks up the view by the page the selection was made on, which may not be the page currently
	// shown.
	TouchImageView page = (TouchImageView) sViews.get(m_SelectedAyahDetails.mPageNumber).findViewById(R.id.quran_image);
	loadQuranPage(this, page, m_SelectedAyahDetails.mPageNumber);
    }

    /**
     * Action mode for the selected ayah, offering bookmark toggling.
     */
    private final class QuranActionMode implements ActionMode.Callback
    {
	/**
	 * Builds the menu once, with the bookmark icon chosen by whether the selected ayah is already
	 * in the bookmark list.
	 */
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
	    getMenuInflater().inflate(R.menu.quran_viewer_action_menu, menu);
	    // Uses the same equality check as toogleAyahBookmark, so the icon matches what a click
	    // would do.
	    if (QuranHandler.mQuranBookmarkList.contains(new QuranBookmark(
		    m_SelectedAyahDetails.mSurahNumber,
		    m_SelectedAyahDetails.mAyahNumberInSurah)))
	    {
		menu.findItem(R.id.menu_bookmark).setIcon(
			R.drawable.ic_bookmark_checked);
	    }
	    else
	    {
		menu.findItem(R.id.menu_bookmark).setIcon(
			R.drawable.ic_bookmark_normal);
	    }
	    return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
	    // Other menu items only close the mode.
	    if (item.getItemId() == R.id.menu_bookmark)
	    {
		toogleAyahBookmark();
	    }
	    // Finishing after every click means the icon never has to be updated while the mode is
	    // open.
	    mode.finish();
	    return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode)
	{
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{
	    // Returning false reports that the menu was not changed when the mode is refreshed.
	    return false;
	}
    }

    /**
     * A fragment that displays a single quran page.
     */
    public static class QuranPageFragment extends Fragment
    {

	/**
	 * Instantiates a new quran page fragment.
	 */
	static QuranPageFragment newInstance(int pageNumber)
	{
	    // Creates one fragment per pager position.
	    QuranPageFragment f = new QuranPageFragment();

	    // Supply index input as an argument.
	    Bundle args = new Bundle();
	    // Stores the pager position; onCreate turns it into a page number.
	    args.putInt("pageNumber", pageNumber);
	    f.setArguments(args);

	    return f;
	}

	/**
	 * The 0-based page number, not the pager position, after onCreate runs.
	 */
	int mPageNumber;

	/**
	 * On create.
	 * 
	 * @param savedInstanceState
	 *            the saved instance state
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    // Without arguments it falls back to position 1, which becomes page 602.
	    mPageNumber = getArguments() != null ? getArguments().getInt(
		    "pageNumber") : 1;

	    // Same reversal as the activity: position 593 gives page 10.
	    mPageNumber = 604 - mPageNumber - 1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater
	 * , android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState)
	{

	    View rootView = inflater.inflate(
		    R.layout.developer_quran_viewer_fragment, container, false);

	    // When QuranHandler has no data loaded, the page is left blank and is not registered, so
	    // redraws and destroyItem skip it.
	    if(QuranHandler.isHandlerNull()){
		return rootView;
	    }
	    
	    // Registration must come before initialize, because loadQuranPage looks up this view to
	    // show or hide its progress bar.
	    sViews.put(mPageNumber, rootView);
	    
	    TouchImageView touchImageView = (TouchImageView) rootView
		    .findViewById(R.id.quran_image);

	    // Uses the host activity for assets, the selected page type and starting the fetch
	    // service.
	    initialize(getActivity(), touchImageView, mPageNumber);

	    return rootView;
	}
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public static class QuranAdapter extends FragmentPagerAdapter
    {

	/**
	 * Instantiates a new quran adapter.
	 * 
	 * @param fm
	 *            the fm
	 */
	public QuranAdapter(FragmentManager fm)
	{
	    super(fm);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.FragmentPagerAdapter#getItem(int)
	 */
	@Override
	public Fragment getItem(int position)
	{
	    // The position is passed through unchanged; the fragment reverses it itself.
	    return QuranPageFragment.newInstance(position);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.view.PagerAdapter#destroyItem(android.view.ViewGroup
	 * , int, java.lang.Object)
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
	    // The superclass detaches the fragment; the code after it frees the page bitmap, which the
	    // view would otherwise keep.
	    super.destroyItem(container, position, object);

	    TouchImageView quranPage;
	    BitmapDrawable bw;
	    // Same mapping as everywhere else: position 0 is page 603.
	    int pageNumber = 604 - position - 1;
	    // A page created before the data was loaded was never registered in sViews.
	    if (sViews.get(pageNumber) == null)
		return;
	    quranPage = (TouchImageView) sViews.get(pageNumber).findViewById(
		    R.id.quran_image);
	    bw = (BitmapDrawable) quranPage.getDrawable();
	    // The registered view always has a drawable by now, because initialize ran loadQuranPage
	    // when it was registered.
	    bw.getBitmap().recycle();
	    // Removing the entry makes the receiver and the buttons skip this page until its view is
	    // built again.
	    sViews.remove(pageNumber);
	    Log.e("test", "destroyed view");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.view.PagerAdapter#getCount()
	 */
	@Override
	public int getCount()
	{
	    // One pager position for each page, 0 to 603.
	    return 604;
	}
    }
}
