/*
 * Implements a FrameLayout toggle button that switches between idle and active looks. init reads
 * icons, overlay position, text position and color indices from styled attributes, then resolves
 * the colors through AllowedColors and the settings controller. It builds contrast-aware
 * drawables, creates the icon, overlay and text child views and applies the first state. A click
 * flips the state before the outside listener runs. update swaps the main icon and text colors,
 * and updateOverlay animates the overlay icon up to the padded button size when active and down to
 * zero when idle. The active flag is saved and restored through TwoStateButtonState.
 */
package com.lanvino.common.customelements.internal.views.buttons;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

import java.util.Arrays;

/**
 * This class is able to create either image-only or image with text "TwoStateButton".
 */
public class TwoStateButton extends FrameLayout {
	
	private static final String TAG = TwoStateButton.class.getSimpleName();
	
	private TextView mTextView;
	private ImageView mMainIconView;
	private ImageView mOverlayIconView;

	/**
	 * Single source of truth for the look: update, updateOverlay and getContentDescription all
	 * branch on it.
	 */
	@ViewDebug.ExportedProperty(category = "drawing")
	private boolean mIsActive;

	/**
	 * Holds a value from 0 to 4, checked in readTextLocationConstant. The value 4 means the text
	 * view is never added.
	 */
	private int mTextLocation;

	private ColorStateList mTextColorStatesActive;
	private ColorStateList mTextColorStatesIdle;

	private Drawable mMainIconActive;
	private Drawable mMainIconIdle;
	private Drawable mOverlayIcon;

	private int mTextColor;
	private int mIconColorActive;
	private int mIconColorIdle;
	private int mBackgroundColor;

	private BoundsAnimation mAnimation;
	/**
	 * A deferred updateOverlay retry, posted while the button has no size yet. cancelAllAnimations
	 * removes it.
	 */
	private Runnable mShowOverlayRunnable;

	// constants
	private final FrameLayout.LayoutParams PARAMS_MAIN_ICON = new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER);
	/**
	 * These are per-instance rather than static because init and addViews change their gravity for
	 * each button.
	 */
	private final FrameLayout.LayoutParams PARAMS_OVERLAY_ICON = new FrameLayout.LayoutParams(-1, -1, Gravity.BOTTOM
			| Gravity.START);
	private final FrameLayout.LayoutParams PARAMS_TEXT = new FrameLayout.LayoutParams(-1, -1, Gravity.BOTTOM);

	private OnClickListener mClickListener;
	/**
	 * Registered as the real click listener in init. Because of this ordering, the outside
	 * listener from setOnClickListener already sees the toggled state when it runs.
	 */
	private OnClickListener mClickDelegate = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setActive(!isActive());
			if (mClickListener != null) {
				mClickListener.onClick(TwoStateButton.this);
			}
		}
	};

	@Deprecated
	private TwoStateButton(Context context) {
		super(context);
		init(context, null, 0, 0);
	}

	public TwoStateButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0, 0);
	}

	public TwoStateButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle, 0);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public TwoStateButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Order matters here: colors must be read before setupDrawables tints with them, drawables
	 * must exist before update shows them, and the child views must be created before addViews and
	 * update touch them.
	 */
	private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		// read parameters and styleables
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TwoStateButton, defStyleAttr, defStyleRes);

		mTextLocation = readTextLocationConstant(a);

		// attribute indices: 0 idle icon, 1 active icon, 2 overlay icon
		mMainIconIdle = a.getDrawable(0);
		mMainIconActive = a.getDrawable(1);
		mOverlayIcon = a.getDrawable(2);

		// Set before addViews so the overlay child is added with the configured corner.
		PARAMS_OVERLAY_ICON.gravity = readGravity(a);

		// sanity check: user must give all main images
		if (mMainIconIdle == null || mMainIconActive == null) {
			throw new RuntimeException("Cannot use null-values for main icon states!");
		} else if (mOverlayIcon == null) {
			Log.i(TAG, "Not using overlay for this button.");
		}

		// read colors
		if (isInEditMode()) {
			mTextColor = Color.BLUE;
			mIconColorIdle = Color.GREEN;
			mIconColorActive = Color.RED;
			mBackgroundColor = Color.YELLOW;
		} else {
			// attribute indices: 5 text color, 6 idle icon color, 7 active icon color
			ESetting textColorSetting = readSettingsColor(a, 5, ESetting.ColorBrandDefault);
			mTextColor = Coloring.get().decodeColor(Controllers.get().settings.getStr(textColorSetting));
			ESetting idleColorSetting = readSettingsColor(a, 6, ESetting.ColorWhite);
			mIconColorIdle = Coloring.get().decodeColor(Controllers.get().settings.getStr(idleColorSetting));
			ESetting activeColorSetting = readSettingsColor(a, 7, ESetting.ColorSelection);
			mIconColorActive = Coloring.get().decodeColor(Controllers.get().settings.getStr(activeColorSetting));

			// The background always follows the brand default color and has no attribute of its
			// own.
			mBackgroundColor = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandDefault));
		}

		// everything read, release resources
		a.recycle();

		// this sets up view drawables, and adapts them as needed
		setupDrawables();

		// this create subviews
		setupViews(context, attrs, defStyleAttr, defStyleRes);

		// put them in right order
		addViews();

		// initial update
		update(true, false);
		
		// get click events
		this.setClickable(true);
		// Goes to super because this class overrides setOnClickListener only to store the outside
		// listener.
		super.setOnClickListener(mClickDelegate);
		
		if (!isInEditMode() && ClientConfig.get().isDebugMode()) {
			Log.d(TAG, "Finished button initialization");
		}
	}

	/**
	 * Maps attribute 3 to a corner for the overlay. Both the default 1 and any unknown value, such
	 * as 7, give bottom-start.
	 */
	private int readGravity(TypedArray a) {
		int result;
		// attribute index 3: overlay location
		int constant = a.getInteger(3, 1);
		switch (constant) {
		case 0: // top start
			result = Gravity.TOP | Gravity.START;
			break;
		case 2: // top end
			result = Gravity.TOP | Gravity.END;
			break;
		case 3: // bottom end
			result = Gravity.BOTTOM | Gravity.END;
			break;
		case 1:
		default: // bottom start by default
			result = Gravity.BOTTOM | Gravity.START;
		}
		return result;
	}

	/**
	 * Attribute 4 defaults to 4, meaning no text. A value outside 0 to 4, for example 5, stops
	 * construction with an exception.
	 */
	private int readTextLocationConstant(TypedArray a) {
		// attribute index 4: text location
		Integer position = a.getInteger(4, 4);
		if (!Arrays.asList(0, 1, 2, 3, 4).contains(position)) {
			throw new RuntimeException("Text location value must be one of the @TextLocation constants!");
		}
		return position;
	}

	/**
	 * The attribute holds an index into AllowedColors.SETTINGS. When it is absent, the default
	 * setting's own index is used, so ColorWhite falls back to 26. An index such as 29 or -1, or a
	 * failure while reading, reaches the throw.
	 */
	private ESetting readSettingsColor(TypedArray a, int resourceId, ESetting defaultSetting) {
		try {
			// color index from array
			Integer index = a.getInteger(resourceId, Arrays.asList(AllowedColors.SETTINGS).indexOf(defaultSetting));
			if (index >= 0 && index < AllowedColors.SETTINGS.length) {
				return AllowedColors.SETTINGS[index];
			}
		} catch (Exception e) { }
		throw new RuntimeException("Color name must be a valid color index from AllowedColors array!");
	}

	/**
	 * Starts with simple edit-mode values: single-color text lists and a dimmed flat background.
	 * Outside edit mode it replaces all of them with Coloring's state-aware versions built against
	 * the background color. The active text color reuses the active icon color.
	 */
	private void setupDrawables() {
		mTextColorStatesIdle = ColorStateList.valueOf(mTextColor);
		mTextColorStatesActive = ColorStateList.valueOf(mIconColorActive);

		Drawable backgroundDrawable = new ColorDrawable(dimColor(mBackgroundColor));
		if (!isInEditMode()) {
			backgroundDrawable = Coloring.get().createBackgroundDrawable(Color.TRANSPARENT, mBackgroundColor,
					Color.TRANSPARENT, true);
			mTextColorStatesIdle = Coloring.get().createContrastStateColors(mTextColor, mBackgroundColor);
			mTextColorStatesActive = Coloring.get().createContrastStateColors(mIconColorActive, mBackgroundColor);
			mMainIconIdle = Coloring.get().createContrastStateDrawable(mIconColorIdle, mBackgroundColor, true,
					mMainIconIdle);
			mMainIconActive = Coloring.get().createContrastStateDrawable(mIconColorActive, mBackgroundColor, true,
					mMainIconActive);
			if (mOverlayIcon != null) {
				int color = Coloring.get().getContrastColor(mBackgroundColor);
				Drawable emptyDrawable = Coloring.get().colorDrawable(mOverlayIcon, color);
				mOverlayIcon = Coloring.get().createMultiStateDrawable(mOverlayIcon, emptyDrawable, mOverlayIcon, true);
			}
		}

		// apply drawable
		if (Build.VERSION.SDK_INT >= 16) {
			this.setBackground(backgroundDrawable);
		} else {
			this.setBackgroundDrawable(backgroundDrawable);
		}
	}

	/**
	 * The children are built from the button's own attributes and style, so attributes written on
	 * the button also reach them. Their ids are cleared so they do not take the button's
	 * android:id as well.
	 */
	private void setupViews(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mMainIconView = new ImageView(context, attrs, defStyleAttr, defStyleRes);
		} else {
			mMainIconView = new ImageView(context, attrs, defStyleAttr);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mOverlayIconView = new ImageView(context, attrs, defStyleAttr, defStyleRes);
		} else {
			mOverlayIconView = new ImageView(context, attrs, defStyleAttr);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mTextView = new TextView(context, attrs, defStyleAttr, defStyleRes);
		} else {
			mTextView = new TextView(context, attrs, defStyleAttr);
		}
		mMainIconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mOverlayIconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mMainIconView.setId(View.NO_ID);
		mOverlayIconView.setId(View.NO_ID);
		mTextView.setId(View.NO_ID);
	}

	/**
	 * Children are added only when the layout has none yet. bringToFront then fixes the stacking
	 * order from back to front as text, main icon, overlay.
	 */
	private void addViews() {
		// just in case the user adds content in the layoutEditor
		if (getChildCount() == 0) {
			// text location 4 means no text
			if (mTextLocation != 4) {
				PARAMS_TEXT.gravity = getTextGravity();
				addView(mTextView, PARAMS_TEXT);
			}
			addView(mMainIconView, PARAMS_MAIN_ICON);
			addView(mOverlayIconView, PARAMS_OVERLAY_ICON);
		}

		// bring constant view order
		mTextView.bringToFront();
		mMainIconView.bringToFront();
		mOverlayIconView.bringToFront();

		// size starts at 0
		mOverlayIconView.getLayoutParams().width = 0;
		mOverlayIconView.getLayoutParams().height = 0;
	}

	/**
	 * invalidate asks for a redraw. animate only affects how the overlay resize is timed.
	 */
	private void update(boolean invalidate, boolean animate) {
		// update main icon
		if (mIsActive) {
			mMainIconView.setImageDrawable(mMainIconActive);
			mTextView.setTextColor(mTextColorStatesActive);
		} else {
			mMainIconView.setImageDrawable(mMainIconIdle);
			mTextView.setTextColor(mTextColorStatesIdle);
		}

		// update overlay
		if (mOverlayIcon != null) {
			mOverlayIconView.setImageDrawable(mOverlayIcon);
			updateOverlay(animate);
		}

		if (invalidate) {
			postInvalidate();
		}
	}

	/**
	 * Walks up through every ancestor that is a View and returns false at the first one that is
	 * not VISIBLE. With no parent at all, the loop does not run and the result is true.
	 */
	private boolean isAnyParentVisible() {
		View p = null;
		for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
			p = (View) parent;
			if (p.getVisibility() != VISIBLE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Cancels any running resize or pending retry first, so two calls never fight over the overlay
	 * size.
	 */
	private void updateOverlay(final boolean animate) {
		cancelAllAnimations();

		// if size is 0, try again later after layouting
		if (!isInEditMode() && getWidth() == 0 && getHeight() == 0) {
			// register
			mShowOverlayRunnable = new Runnable() {
				@Override
				public void run() {
					updateOverlay(animate);
				}
			};

			// waiting only if any parent visible - if button new and not even added to layout yet, isAnyParentVisible
			// will be false, so the runnable will never be called
			if (getVisibility() == VISIBLE && isAnyParentVisible()) {
				post(mShowOverlayRunnable);
			}
			return;
		}

		// choose overlay size depending on current state
		int paddingH = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) ? (getPaddingStart() + getPaddingEnd())
				: (getPaddingLeft() + getPaddingRight());
		int paddingV = getPaddingTop() + getPaddingBottom();
		Point startingSize;
		Point finalSize;
		// Example: a 120x80 button with 8 px padding on every side gives an active target of
		// 104x64 and an idle target of 0x0. Both start from the overlay's current size.
		if (mIsActive) {
			startingSize = new Point(mOverlayIconView.getWidth(), mOverlayIconView.getHeight());
			finalSize = new Point(getWidth() - paddingH, getHeight() - paddingV);
		} else {
			startingSize = new Point(mOverlayIconView.getWidth(), mOverlayIconView.getHeight());
			finalSize = new Point(0, 0);
		}
		// start size animation
		if (animate) {
			mAnimation = new BoundsAnimation(mOverlayIconView, startingSize, finalSize, 300);
			mAnimation.start();
		} else {
			// Without animation, the duration is 1000/60 = 16 ms in integer math, so the resize
			// still runs through BoundsAnimation but completes within about one frame.
			mAnimation = new BoundsAnimation(mOverlayIconView, startingSize, finalSize, 1000/60/*60fps*/);
			mAnimation.start();
		}
		postInvalidate();
	}

	/**
	 * Stopping ends the animators at their targets, so a cancelled resize leaves the overlay at
	 * that target rather than halfway.
	 */
	private void cancelAllAnimations() {
		removeCallbacks(mShowOverlayRunnable);
		if (mAnimation != null) {
			mAnimation.stop();
		}
		mAnimation = null;
	}

	/**
	 * addViews only calls this when the location is not 4, so the center case works only as the
	 * fallback.
	 */
	private int getTextGravity() {
		int textGravity;
		switch (mTextLocation) {
		case 0: // top
			textGravity = Gravity.TOP;
			break;
		case 1: // bottom
			textGravity = Gravity.BOTTOM;
			break;
		case 2: // left
			textGravity = Gravity.START;
			break;
		case 3: // right
			textGravity = Gravity.END;
			break;
		case 4: // center
		default:
			textGravity = Gravity.CENTER;
			break;
		}
		return textGravity;
	}

	/**
	 * Keeps the RGB parts and sets alpha to 144 of 255. For example, 0xFF336699 becomes
	 * 0x90336699.
	 */
	public int dimColor(int color) {
		return Color.argb(144, Color.red(color), Color.green(color), Color.blue(color));
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		mClickListener = l;
	}
	
	@Override
	public CharSequence getContentDescription() {
		// An unset description stays unset.
		CharSequence desc = super.getContentDescription();
		if (desc == null) {
			return null;
		}
		// An active button reports "Mute" as "Mute:on", so accessibility services hear the state.
		String ret = String.valueOf(desc);
		ret += (mIsActive) ? ":on" : "";
		return ret;
	}

	/**
	 * Returns whether the button is currently in the active state.
	 */
	@ViewDebug.ExportedProperty(category = "drawing")
	public boolean isActive() {
		return mIsActive;
	}

	public void setActive(boolean active) {
		// A state set from outside is animated by default.
		setActive(active, true);
	}
	
	public void setActive(boolean active, boolean animate) {
		mIsActive = active;
		update(true, animate);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();

		TwoStateButtonState state = new TwoStateButtonState(superState);
		state.setIsActive(isActive());
		if (ClientConfig.get().isDebugMode()) {
			Log.d(TAG, "Saving button state, " + state);
		}
		return state;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (ClientConfig.get().isDebugMode()) {
			Log.d(TAG, "Restoring button state from " + state);
		}
		// A state that this class did not save is passed whole to the parent and leaves the active
		// flag alone.
		if (!(state instanceof TwoStateButtonState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		TwoStateButtonState restoreState = (TwoStateButtonState) state;
		super.onRestoreInstanceState(restoreState.getSuperState());

		// The restored state is applied through setActive, which also animates the overlay to
		// match.
		setActive(restoreState.isActive());
		postInvalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drops a pending retry and ends any running resize, so nothing keeps changing a detached
		// view's layout.
		cancelAllAnimations();
	}
}
