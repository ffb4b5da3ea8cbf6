package com.lanvino.voip.ui.dialogs;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog that shows the content view its caller sets under a title, closed by back or a tap
 * outside.
 */
public class CustomNotificDlg extends Dialog {

	public CustomNotificDlg(Context context) {
		super(context);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}
}
