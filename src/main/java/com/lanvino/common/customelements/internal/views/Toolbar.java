package com.lanvino.common.customelements.internal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

/**
 * The screens' toolbar, which can also carry a spinner of choices (such as the buddy filters).
 */
public class Toolbar extends android.support.v7.widget.Toolbar {

	private Spinner mSpinner;

	public Toolbar(Context context) {
		super(context);
	}

	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Shows a spinner of the items, replacing the items of an earlier one.
	 */
	public void setSpinner(Context context, List<String> items, AdapterView.OnItemSelectedListener listener) {
		if (mSpinner == null) {
			mSpinner = new Spinner(context);
			addView(mSpinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(adapter);
		mSpinner.setOnItemSelectedListener(listener);
		showSpinner();
	}

	/**
	 * @return the spinner, or null when none was set
	 */
	public Spinner getSpinner() {
		return mSpinner;
	}

	public void showSpinner() {
		if (mSpinner != null) {
			mSpinner.setVisibility(View.VISIBLE);
		}
	}

	public void hideSpinner() {
		if (mSpinner != null) {
			mSpinner.setVisibility(View.GONE);
		}
	}
}
