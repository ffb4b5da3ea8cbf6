package com.lanvino.voip.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A notification dialog with an OK button; with a choice it also offers Cancel. Either button
 * closes it.
 */
public class BriaAlertDialog extends AlertDialog {

	private static final DialogInterface.OnClickListener DISMISS = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	public BriaAlertDialog(Context context, boolean allowChoice) {
		super(context);
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), DISMISS);
		if (allowChoice) {
			setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), DISMISS);
		}
	}
}
