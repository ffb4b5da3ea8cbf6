package com.lanvino.common.customelements.internal.views.indexer;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lanvino.common.R;
import com.lanvino.common.uiframework.helpers.BiMap;
import com.lanvino.common.uireusable.IFilterableSimpleDataProvider;
import com.lanvino.common.util.Log;

import java.util.Locale;

/**
 * Visual representation of the filtering of the scrollable views. It provides ability to jump to fast scroll to given letter.
 */
public class IndexLettersView extends View {
	private static final String TAG = IndexLettersView.class.getSimpleName();

	/**
	 * Maps each index letter to the position of its first item. It stays null until an indexing
	 * run completes, and each run replaces the whole map from the indexing thread.
	 */
	private volatile BiMap<Character, Integer> mIndexLetterSections;

	private String mAlphabet = "#" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private int mTextColor = Color.BLACK;

	private int mWidth;
	private Paint mPaint;
	private PointF mLetterDimens;
	private int mPadding;

	private int mHeight;
	private int mStartY;
	private float mTextHeight;

	private DragListener mDragListener;
	private Handler mHandler;
	private Thread mIndexingThread;
	private SectioningFinishedListener mIndexingListener;

	public IndexLettersView(Context context) {
		super(context);
		init(context, null, 0, 0);
	}

	public IndexLettersView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0, 0);
	}

	public IndexLettersView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle, 0);
	}

	@TargetApi(21)
	public IndexLettersView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs, defStyleAttr, defStyleRes);
	}

	private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		// Created on the constructing thread, so the finished-listener is called back on that
		// thread's looper.
		mHandler = new Handler();

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IndexLettersView, defStyleAttr, defStyleRes);
		// Indexes 0 and 1 follow the attribute order of the IndexLettersView styleable. The
		// alphabet always starts with "#", whether it comes from the attribute or the default.
		mAlphabet = a.getString(0);
		if (mAlphabet == null || mAlphabet.trim().isEmpty()) {
			mAlphabet = "#" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		} else {
			mAlphabet = "#" + mAlphabet.trim().toUpperCase(Locale.getDefault());
		}

		mTextColor = a.getColor(1, mTextColor);

		a.recycle();

		mPadding = getResources().getDimensionPixelSize(com.good.gd.R.dimen.spacing_normal);
		mLetterDimens = new PointF(0, 0);

		mPaint = new Paint();
		mPaint.setColor(mTextColor);
		mPaint.setAntiAlias(true);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setLinearText(true);
	}

    @Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int mPrefWidth = getContext().getResources().getDimensionPixelSize(com.good.gd.R.dimen.scroll_bar_width);
		final int mPrefHeight = getContext().getResources().getDimensionPixelSize(com.good.gd.R.dimen.scroll_bar_min_height);

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		if (widthMode == MeasureSpec.EXACTLY) {
			mWidth = widthSize;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			mWidth = Math.min(mPrefWidth, widthSize);
		} else {
			mWidth = mPrefWidth;
		}

		if (heightMode == MeasureSpec.EXACTLY) {
			mHeight = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			mHeight = Math.min(mPrefHeight, heightSize);
		} else {
			mHeight = mPrefHeight;
		}

		setMeasuredDimension(mWidth, mHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		calculateSizes();
		invalidate();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		super.onTouchEvent(event);

        // On API 21+ a down event moves the background hotspot and pulses the pressed state, so
        // the ripple shows where the finger touched.
        if (Build.VERSION.SDK_INT >= 21 && event.getAction() == MotionEvent.ACTION_DOWN) {
			if (null != getBackground()) {
				getBackground().setHotspot(event.getX(), event.getY());
			}
			setPressed(true);
			setPressed(false);
		}

		if (mDragListener != null) {
			// Finger position as a fraction of the view height, clamped to 0..1 because a drag can
			// continue outside the view.
			float finger = event.getY();
			float position = finger / (float) mHeight;

			if (position < 0f) {
				position = 0f;
			}
			if (position > 1) {
				position = 1f;
			}

            mDragListener.onFingerDrag(position);
		}

		// Always consumes the event so the view keeps receiving the rest of the gesture.
		return true;
	}

	public void setDragListener(DragListener dragListener) {
		mDragListener = dragListener;
	}

	/**
	 * Get the first item position for the matching letter for given fraction within the complete alphabet.
	 *
	 * @param offsetFraction fraction within the complete alphabet. Basically, index of the letter in alphabet divided by size of the alphabet.
	 * @return first item position for given fraction within the alphabet.
	 */
	public int getPositionForHeight(final float offsetFraction) {
		// With the default 27 characters, 0.5 gives floor(13.5) = 13, the letter 'M'. A fraction
		// of 1.0 gives 27, which is clamped to the last index 26.
		int position = (int) Math.floor(mAlphabet.length() * offsetFraction);
		if (position >= mAlphabet.length()) {
			position = mAlphabet.length() - 1;
		}

		final char letter = mAlphabet.charAt(position);
		final int colPosition = getPositionForLetter(letter);

        Log.d("LOG_TAG", "Touched letter: " + letter + " At position: " + colPosition);

		return colPosition;
	}

	/**
	 * Get the index of the first row for given letter. If the letter is not indexed, the first row of the closest
	 * preceding indexed letter in the alphabet is returned, or 0 if there is none.
	 *
	 * @param letter letter for which the row index is asked for.
	 * @return Index of the first row for the {@code letter} if it is indexed letter or first row for previous indexed letter.
	 */
	public int getPositionForLetter(final char letter) {
		// Requires mIndexLetterSections to be set. Walks back from the letter to the nearest
		// indexed one. A letter outside the alphabet gives -1, so only that letter itself is
		// looked up.
		int properIndexOfSelected = mAlphabet.indexOf(letter);
		char currentLetter = letter;
		while (mIndexLetterSections.get(currentLetter) == null && properIndexOfSelected >= 0) {
			properIndexOfSelected--;
			if (properIndexOfSelected >= 0) {
				currentLetter = mAlphabet.charAt(properIndexOfSelected);
			}
		}

		return mIndexLetterSections.get(currentLetter) != null ? mIndexLetterSections.get(currentLetter).mItem2 : 0;
	}

	private void calculateSizes() {
		// we have to recalculate max possible letter size within the rectangle
		final int calculatedWidth = mHeight - mPadding * 2;

		mStartY = mPadding * 2;
		// Each letter gets a slot of calculatedWidth / length, and the glyph targets 75% of it.
		// For example, height 600 and padding 16 give 568 / 27 ≈ 21.0, so the text height is ≈
		// 15.8.
		mTextHeight = ((float) calculatedWidth / (float) mAlphabet.length()) * 0.75f;

		// we are looking for the maximum possible text size here
		char c = 'M';
		// All letters are sized from this one wide capital.
		final float textSize = determineMaxTextSizePx(new char[] { c }, mTextHeight);

		mPaint.setTextSize(textSize);
	}

	private float determineMaxTextSizePx(final char[] text, final float desiredHeight) {
		// Grows the size in 0.5 px steps from 1 until the sample reaches the desired height or 90%
		// of the view width. The body runs at least once, and the returned size is one step past
		// the last one measured.
		float currentSize = 1f;

		do {
			mPaint.setTextSize(currentSize);
			calculateTextSize(text, mLetterDimens);
			currentSize += 0.5f;
		} while (mLetterDimens.y < desiredHeight && mLetterDimens.x < (0.9f * mWidth));

		return currentSize;
	}

	private void calculateTextSize(final char[] text, final PointF result) {
		// Only the first character is measured; callers pass single-letter arrays.
		final float textWidth = mPaint.measureText(text, 0, 1);
		final Rect bounds = new Rect();
		mPaint.getTextBounds(text, 0, 1, bounds);
		final float textHeight = bounds.height();

		result.x = textWidth;
		result.y = textHeight;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		for (int i = 0; i < mAlphabet.length(); i++) {
			final char textChar = mAlphabet.charAt(i);

			final char[] context = { textChar };
			final float charX = (float) mWidth / 2;
			// 1.3333334 undoes the 0.75 factor, so consecutive baselines are one full slot apart,
			// starting at twice the padding.
			final float charY = mStartY + i * mTextHeight * 1.3333334f;

			canvas.drawText(context, 0, 1, charX, charY, mPaint);
		}
	}

	public String getAlphabet() {
		return mAlphabet;
	}

	public void setAlphabet(final String alphabet) {
		// Unlike the attribute value, this one is not trimmed or upper-cased; only "#" is
		// prepended. Sizes are recalculated because the letter count sets the slot height.
		this.mAlphabet = "#" + alphabet;
		calculateSizes();
		invalidate();
	}

	public int getTextColor() {
		return mTextColor;
	}

	public void setTextColor(final int textColor) {
		this.mTextColor = textColor;
		mPaint.setColor(mTextColor);
		invalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Interrupts any running indexing when the view leaves the window.
		stopIndexing();
	}

	/**
	 * Sets the listener that listens to indexing finished event.
	 *
	 * @param indexingFinishedListener the listener, that will be notified when indexing of the sections and section titles is finished.
	 */
	public void setFinishedListener(SectioningFinishedListener indexingFinishedListener) {
		this.mIndexingListener = indexingFinishedListener;
	}

	/**
	 * Schedules indexing the items in given list. This method has to be called when the list contents changes.
	 *
	 * @param list the list to be indexed according to the names of the given items.
	 */
	public void scheduleIndexing(IFilterableSimpleDataProvider<? extends IndexedItem> list) {
		// Any earlier run is interrupted and dropped first. As a daemon, the new thread does not
		// keep the process alive.
		stopIndexing();
		mIndexingThread = new Thread(new IndexingOperation(list), "SectionIndexerThread");
		mIndexingThread.setDaemon(true);
		mIndexingThread.start();
	}

	/**
	 * Stops indexing and forces to run the garbage collector.
	 */
	public void stopIndexing() {
		// Only a live thread is interrupted; the reference is cleared either way.
		if (null != mIndexingThread && mIndexingThread.isAlive()) {
			try {
				mIndexingThread.interrupt();
			} catch (Exception e) {
				Log.w(TAG, "Cannot interrupt thread!", e);
			}
		}
		mIndexingThread = null;
		System.gc();
	}

	/**
	 * Builds the letter-to-first-position map off the main thread. It publishes the map to the
	 * view directly and to the listener through the handler.
	 */
	private class IndexingOperation implements Runnable {
		private IFilterableSimpleDataProvider<? extends IndexedItem> mList;

		public IndexingOperation(IFilterableSimpleDataProvider<? extends IndexedItem> list) {
			mList = list;
		}

        @Override
		public void run() {
			Log.i(TAG, "Starting section indexing...");
			final BiMap<Character, Integer> sections = new BiMap<Character, Integer>();

            // A failing count is treated as an empty list, which publishes an empty map.
            int count = 0;
            try {
                count = mList.getItemsCount();
            } catch (Exception ignored) {
            }

            for (int i = 0; i < count; ++i) {
                if (Thread.currentThread().isInterrupted())
                    return;
                IndexedItem item = mList.getItemAt(i);
                // A null item ends the run without publishing, leaving the previous sections in
                // place.
                if (item == null)
                    return;

                Character firstLetter = item.getIndexLetter();
				// Only the first position of each letter is kept, so items are expected to be
				// grouped by letter.
				if (!sections.contains(firstLetter)) {
					sections.put(firstLetter, i);
				}
			}

			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			mIndexLetterSections = sections;
			Log.i(TAG, "Section indexing finished.");

			if (null != mIndexingListener) {
				mHandler.post(new Runnable() {
                    @Override
					public void run() {
						// Checked again because the listener may be cleared before the posted
						// runnable runs.
						if (null != mIndexingListener) {
							mIndexingListener.onSectionsReady(sections);
						}
					}
				});
			}
		}
	}
}
