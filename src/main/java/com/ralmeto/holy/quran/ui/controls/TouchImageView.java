/*
 * Keeps one matrix for the page. fit builds the base scale and centring from the view's measured
 * size and the drawable's intrinsic size, and gestures then post scales and translations onto it.
 * A fit runs on a new drawable size, on a size change and on the first measure after the flag is
 * cleared. Each gesture step ends in keepInside, which clamps the page and applies the matrix.
 * Outside zoom mode, only taps and long presses act.
 */
package com.ralmeto.holy.quran.ui.controls;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Page image drawn through its own matrix, so getImageMatrix maps the page to the screen. It fits
 * the whole page; in zoom mode it fits the page's width, zooms with two fingers and pans.
 * Taps go to the single and long tap listeners with their MotionEvent.
 */
public class TouchImageView extends ImageView {

	public interface OnSingleTapListener {
		public void onSingleTap(MotionEvent event);
	}

	public interface OnLongTapListener {
		public void onLongTap(MotionEvent event);
	}

	private static final float MAX_ZOOM = 4f;
	private final Matrix mMatrix = new Matrix();
	private boolean mZoomMode = false;
	/**
	 * Cleared when the view must fit the page again at its next measure.
	 */
	private boolean mOnMeasureCalled = false;
	private float mFitScale = 1f;
	private int mDrawableWidth, mDrawableHeight;
	private OnSingleTapListener mOnSingleTapListener;
	private OnLongTapListener mOnLongTapListener;
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleDetector;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down lets the detector see the rest of the gesture, so taps,
				// long presses and scrolls are reported.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (mOnSingleTapListener != null)
					mOnSingleTapListener.onSingleTap(e);
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (mOnLongTapListener != null)
					mOnLongTapListener.onLongTap(e);
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Outside zoom mode, drags are left alone and the page stays fitted.
				if (!mZoomMode)
					return false;
				mMatrix.postTranslate(-distanceX, -distanceY);
				keepInside();
				return true;
			}
		});
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = currentScale();
				// The target scale is clamped between the fit scale and four times it, then turned
				// into a factor: fit 2, now 7, pinch 1.5 gives 10.5, clamped to 8, so the factor
				// is 8/7.
				float factor = Math.max(mFitScale, Math.min(mFitScale * MAX_ZOOM, scale * detector.getScaleFactor())) / scale;
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepInside();
				return true;
			}
		});
	}

	public void setOnSingleTapListener(OnSingleTapListener listener) {
		mOnSingleTapListener = listener;
	}

	public void setOnLongTapListener(OnLongTapListener listener) {
		mOnLongTapListener = listener;
	}

	public void setZoomMode(boolean zoomMode) {
		if (mZoomMode != zoomMode) {
			mZoomMode = zoomMode;
			// The mode changes which scale fits, so the next measure must fit again.
			mOnMeasureCalled = false;
			requestLayout();
		}
	}

	/**
	 * Makes the next measure fit the page again, after the view's size changed.
	 */
	public void resetOnMeasureCalledFalg() {
		mOnMeasureCalled = false;
		requestLayout();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Only a new intrinsic size refits, so a page of the same size keeps the current zoom and
		// pan.
		if (drawable != null && (drawable.getIntrinsicWidth() != mDrawableWidth
				|| drawable.getIntrinsicHeight() != mDrawableHeight)) {
			mDrawableWidth = drawable.getIntrinsicWidth();
			mDrawableHeight = drawable.getIntrinsicHeight();
			fit();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (!mOnMeasureCalled) {
			mOnMeasureCalled = true;
			fit();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	private void fit() {
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		// mMatrix is null when ImageView's constructor calls setImageDrawable before this class's
		// fields are set.
		if (mMatrix == null || width == 0 || height == 0 || mDrawableWidth <= 0 || mDrawableHeight <= 0)
			return;
		float scaleX = (float) width / mDrawableWidth;
		float scaleY = (float) height / mDrawableHeight;
		// A 480×776 page in a 1920×1080 view gives scales 4 and about 1.39. Normal mode takes 1.39
		// and centres the page at x 626. Zoom mode takes 4, and the page, being taller than the
		// view, starts at the top.
		mFitScale = mZoomMode ? scaleX : Math.min(scaleX, scaleY);
		mMatrix.setScale(mFitScale, mFitScale);
		mMatrix.postTranslate(Math.max(0, (width - mDrawableWidth * mFitScale) / 2),
				Math.max(0, (height - mDrawableHeight * mFitScale) / 2));
		setImageMatrix(mMatrix);
	}

	private float currentScale() {
		float[] values = new float[9];
		mMatrix.getValues(values);
		// Every scale applied is uniform, so the x scale alone gives the zoom.
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Keeps the page from leaving the view: centred when smaller, edges at the view's otherwise.
	 */
	private void keepInside() {
		float[] values = new float[9];
		mMatrix.getValues(values);
		float scale = values[Matrix.MSCALE_X];
		mMatrix.postTranslate(limit(values[Matrix.MTRANS_X], getWidth(), mDrawableWidth * scale),
				limit(values[Matrix.MTRANS_Y], getHeight(), mDrawableHeight * scale));
		setImageMatrix(mMatrix);
	}

	/**
	 * Returns the shift to apply, not a position. With view 1000 and content 1500, a translation
	 * of 100 yields -100, so the left edge meets the view's; -700 yields 200, so it stops at -500.
	 */
	private static float limit(float translation, float viewSize, float contentSize) {
		if (contentSize <= viewSize)
			return (viewSize - contentSize) / 2 - translation;
		if (translation > 0)
			return -translation;
		if (translation < viewSize - contentSize)
			return viewSize - contentSize - translation;
		return 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mZoomMode) {
			mScaleDetector.onTouchEvent(event);
			// a zoomed page keeps its drags from the pager
			getParent().requestDisallowInterceptTouchEvent(currentScale() > mFitScale);
		}
		// Gestures are still fed outside zoom mode so that taps work, and every event is consumed.
		mGestureDetector.onTouchEvent(event);
		return true;
	}
}
