package com.lanvino.voip.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.good.gd.R;

/**
 * A slider made of a handle and a content strip, such as the answer and decline sliders of the
 * incoming call screen. Closed, only the handle shows at the panel's side (android:layout_gravity
 * left or right); dragging the handle toward the middle pulls the content out. Released past half
 * of the content it opens, else it slides back closed; the listener hears each move and the end.
 */
public class Panel extends LinearLayout {

	public static final int LEFT = 2;
	public static final int RIGHT = 3;

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	private static final int SLIDE_DURATION = 150;

	public interface OnPanelListener {
		public void onPanelOpened(Panel panel);

		public void onPanelClosed(Panel panel);

		/**
		 * @param offsetX the content's offset from its open place: toward -width for a left panel,
		 *            toward +width for a right one, 0 when fully open
		 */
		public void onPanelMoved(Panel panel, float offsetX, float offsetY);

		public void onPanelFling(Panel panel, float velocity);
	}

	private final int mPosition;
	private final ImageView mHandle;
	private final ImageView mContent;
	private OnPanelListener mListener;
	private boolean mCanFling = true;
	private boolean mOpen;
	private float mDownRawX;
	private float mDownOffset;
	private VelocityTracker mVelocityTracker;

	public Panel(Context context) {
		this(context, null);
	}

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		int gravity = attrs == null ? Gravity.LEFT : attrs.getAttributeIntValue(ANDROID_NS, "layout_gravity", Gravity.LEFT);
		mPosition = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? RIGHT : LEFT;

		mHandle = new ImageView(context);
		mHandle.setImageResource(mPosition == LEFT ? R.drawable.slider_answer_start : R.drawable.slider_decline_start);
		mContent = new ImageView(context);
		mContent.setScaleType(ImageView.ScaleType.FIT_XY);
		mContent.setImageResource(R.drawable.slider_content);
		// The content lies on the side away from the handle's resting place.
		if (mPosition == LEFT) {
			addView(mContent);
			addView(mHandle);
		} else {
			addView(mHandle);
			addView(mContent);
		}
		mHandle.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onHandleTouch(event);
			}
		});
	}

	public int getPosition() {
		return mPosition;
	}

	public int getContentWidth() {
		return mContent.getWidth() > 0 ? mContent.getWidth() : mContent.getMeasuredWidth();
	}

	public void setOnPanelListener(OnPanelListener listener) {
		mListener = listener;
	}

	public void setCanFling(boolean canFling) {
		mCanFling = canFling;
	}

	public void setHandle(int drawableResId) {
		mHandle.setImageResource(drawableResId);
	}

	public void setContent(int drawableResId) {
		mContent.setImageResource(drawableResId);
	}

	/**
	 * Opens or closes the panel; the listener hears of it only when the state changes.
	 */
	public void setOpen(boolean open, boolean animate) {
		boolean changed = open != mOpen;
		slideTo(open, animate, changed);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The closed offset depends on the content's width, known only now.
		if (!mOpen && mVelocityTracker == null) {
			setTranslationX(closedOffset());
		}
	}

	private float closedOffset() {
		return mPosition == LEFT ? -getContentWidth() : getContentWidth();
	}

	private float clamp(float offset) {
		float closed = closedOffset();
		return mPosition == LEFT ? Math.max(closed, Math.min(0, offset)) : Math.min(closed, Math.max(0, offset));
	}

	private boolean onHandleTouch(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				animate().cancel();
				mDownRawX = event.getRawX();
				mDownOffset = getTranslationX();
				mVelocityTracker = VelocityTracker.obtain();
				mVelocityTracker.addMovement(event);
				return true;
			case MotionEvent.ACTION_MOVE:
				if (mVelocityTracker == null) {
					return false;
				}
				mVelocityTracker.addMovement(event);
				float offset = clamp(mDownOffset + event.getRawX() - mDownRawX);
				setTranslationX(offset);
				if (mListener != null) {
					mListener.onPanelMoved(this, offset, 0);
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mVelocityTracker == null) {
					return false;
				}
				mVelocityTracker.addMovement(event);
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocity = mVelocityTracker.getXVelocity();
				mVelocityTracker.recycle();
				mVelocityTracker = null;

				boolean open;
				int minFling = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
				if (mCanFling && Math.abs(velocity) > minFling) {
					// A fling toward the middle opens, away from it closes.
					open = mPosition == LEFT ? velocity > 0 : velocity < 0;
					if (mListener != null) {
						mListener.onPanelFling(this, velocity);
					}
				} else {
					open = event.getActionMasked() == MotionEvent.ACTION_UP
							&& Math.abs(getTranslationX()) < getContentWidth() / 2f;
				}
				slideTo(open, true, true);
				return true;
			default:
				return false;
		}
	}

	private void slideTo(final boolean open, boolean animate, final boolean notify) {
		mOpen = open;
		float target = open ? 0 : closedOffset();
		Runnable done = new Runnable() {
			@Override
			public void run() {
				if (notify && mListener != null) {
					if (open) {
						mListener.onPanelOpened(Panel.this);
					} else {
						mListener.onPanelClosed(Panel.this);
					}
				}
			}
		};
		if (animate) {
			animate().translationX(target).setDuration(SLIDE_DURATION).withEndAction(done);
		} else {
			animate().cancel();
			setTranslationX(target);
			done.run();
		}
	}
}
