package com.lanvino.common.customelements.internal.views.undo;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The undo bar: a message about an action just done and an undo button. An
 * {@link UndoActionHandler} shows and hides it.
 */
public class UndoAction extends LinearLayout {

	/**
	 * Told how an offered undo ends.
	 */
	public interface UndoActionListener {

		/** The bar went away without undo: the action stays done. */
		void onUndoHidden();

		/** The user asked to undo the action. */
		void onUndoClicked();
	}

	private static final String UNDO_LABEL = "UNDO";

	final TextView mMessage;
	final TextView mUndoButton;

	public UndoAction(Context context) {
		this(context, null);
	}

	public UndoAction(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		setPadding(padding, padding, padding, padding);

		mMessage = new TextView(context);
		addView(mMessage, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

		mUndoButton = new TextView(context);
		mUndoButton.setText(UNDO_LABEL);
		mUndoButton.setTypeface(Typeface.DEFAULT_BOLD);
		mUndoButton.setPadding(padding, 0, 0, 0);
		addView(mUndoButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}
}
