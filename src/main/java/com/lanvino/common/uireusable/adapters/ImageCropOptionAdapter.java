/*
 * ArrayAdapter that shows each CropOption as a crop_selector row with its icon and title. Rows are
 * reused when the list passes in an existing view.
 */
package com.lanvino.common.uireusable.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.util.CropOption;
import com.good.gd.R;

import java.util.ArrayList;

public class ImageCropOptionAdapter extends ArrayAdapter<CropOption> {

	private ArrayList<CropOption> mOptions;
	private LayoutInflater mInflater;

	public ImageCropOptionAdapter(	Context context,
									ArrayList<CropOption> options ) {

		super(context, R.layout.crop_selector, options);
		mOptions = options;
		mInflater = LayoutInflater.from(context);

	}

	public View getView(final int position, View view, ViewGroup parent) {

		// Inflates a new row only when there is no recycled view to fill.
		if( null == view ) {
			view = mInflater.inflate(R.layout.crop_selector, null);
		}

		// mOptions is the same list object given to the superclass, so both read the same entries.
		final CropOption item = mOptions.get(position);
		
		if ( null != item ) {
			// Set icon
			((ImageView) view.findViewById(R.id.crop_selector_iv_icon)).
			setImageDrawable(item.icon);
			// Set text
			((TextView) view.findViewById(R.id.crop_selector_tv_name)).
			setText(item.title);
		} else {
			// A null entry yields a null row instead of a filled view.
			view = null;
		}

		return view;

	}

}
