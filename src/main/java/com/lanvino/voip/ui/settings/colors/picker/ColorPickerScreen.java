/*
 * Lists the settings of the colour group, each with its name and a sample drawn in its stored
 * colour, and lets the user type a new value in a dialog. setColor() accepts a value only if
 * Color.parseColor can read it. It then stores the typed text, redraws the list and recolours the
 * injected views. onStart() reloads the settings, so the list follows the group as it is at each
 * start.
 */
package com.lanvino.voip.ui.settings.colors.picker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.settings.core.AbstractSettingsScreen;
import com.good.gd.R;

/**
 * Lists the colour settings with a sample of each; the one picked takes a new colour, typed as
 * "#RRGGBB" or "#AARRGGBB", and the screens are coloured with it.
 */
public class ColorPickerScreen extends AbstractSettingsScreen implements AdapterView.OnItemClickListener {

	/**
	 * Empty until onStart(), so the list has no rows before the screen starts.
	 */
	private ESetting[] mColors = new ESetting[0];
	private final BaseAdapter mAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return mColors.length;
		}

		@Override
		public Object getItem(int position) {
			return mColors[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView : View.inflate(getMainActivity(), R.layout.color_picker_item, null);
			String value = getSettingsUICtrl().getStr(mColors[position]);
			((TextView) view.findViewById(R.id.color_picker_item_name)).setText(mColors[position].name());
			TextView sample = (TextView) view.findViewById(R.id.color_picker_item_sample);
			// The stored text is decoded for the sample background, and the text on it takes the
			// contrasting colour so the value stays readable.
			int color = Coloring.get().decodeColor(value);
			sample.setBackgroundColor(color);
			sample.setTextColor(Coloring.get().getContrastColor(color));
			sample.setText(value);
			return view;
		}
	};

	public ColorPickerScreen(MainActivity activity) {
		super(activity);
		ListView list = (ListView) getScreenLayout().findViewById(R.id.color_picker_list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
		((TextView) mToolbar.findViewById(R.id.screen_toolbar_title)).setText(R.string.tColors);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.color_picker_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.ColorPickerScreen;
	}

	@Override
	protected void onStart() {
		super.onStart();
		mColors = getSettingsUICtrl().getSettingsByGroup(ESettingGroup.ColorSettings);
		// Needed because the adapter reads mColors directly, and the list doesn't see the array
		// being replaced.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final ESetting setting = mColors[position];
		final EditText input = new EditText(getMainActivity());
		// Prefilled with the stored value so the user edits the current colour.
		input.setText(getSettingsUICtrl().getStr(setting));
		new AlertDialog.Builder(getMainActivity())
				.setTitle(setting.name())
				.setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Trimmed, so " #FF0000 " is stored as "#FF0000".
						setColor(setting, input.getText().toString().trim());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Stores a valid colour and colours the screen with it; anything else is refused.
	 */
	public boolean setColor(ESetting setting, String value) {
		try {
			// Used only to validate, and the result is discarded; the typed text is what gets
			// stored. Empty input fails when its first character is read, hence the
			// IndexOutOfBoundsException catch.
			Color.parseColor(value);
		} catch (IllegalArgumentException | IndexOutOfBoundsException e) {
			CustomToast.makeCustText(getMainActivity(), R.string.tInvalidValue, Toast.LENGTH_SHORT).show();
			// Nothing is stored, and the dialog has already closed, so the user must pick the row
			// again.
			return false;
		}
		// The value is stored before the redraw and the recolour so that both read the new value.
		getSettingsUICtrl().set(setting, value);
		mAdapter.notifyDataSetChanged();
		recolorAllInjected();
		return true;
	}
}
