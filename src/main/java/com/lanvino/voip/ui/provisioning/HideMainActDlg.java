package com.lanvino.voip.ui.provisioning;

import android.app.Dialog;
import android.view.View;

import com.lanvino.voip.ui.MainActivity;
import com.good.gd.R;

/**
 * A plain full-screen dialog that hides the main activity while logged out or logging in.
 */
public class HideMainActDlg extends Dialog {

	public HideMainActDlg(MainActivity mainActivity) {
		super(mainActivity, R.style.ThemeBorderLessDialog);
		setCancelable(false);
		View view = new View(mainActivity);
		view.setBackgroundColor(mainActivity.getResources().getColor(android.R.color.background_light));
		view.setMinimumWidth(mainActivity.getResources().getDisplayMetrics().widthPixels);
		view.setMinimumHeight(mainActivity.getResources().getDisplayMetrics().heightPixels);
		setContentView(view);
	}
}
