package com.lanvino.voip.ui.im.canned;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.good.gd.R;

import java.util.List;

/**
 * Fills the canned messages dialog's list with one row per message; a tap on a row hands its
 * message to the callback.
 */
public class ImCannedMessageListAdapter {
	private Context mContext;
	private LinearLayout mList;
	private ICannedIMChooseCallback mCallback;

	public ImCannedMessageListAdapter(Context context, LinearLayout list, ICannedIMChooseCallback callback) {
		mContext = context;
		mList = list;
		mCallback = callback;
	}

	/** Replaces the rows with one for each message. */
	public void assignData(List<CannedIM> messages) {
		mList.removeAllViews();
		for (final CannedIM cannedIM : messages) {
			TextView row = (TextView) View.inflate(mContext, R.layout.dialog_list_item, null);
			row.setText(cannedIM.getMessage());
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mCallback.onCannedIMChosen(cannedIM.getMessage());
				}
			});
			mList.addView(row);
		}
	}
}
