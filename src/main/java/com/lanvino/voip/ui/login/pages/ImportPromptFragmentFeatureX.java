/*
 * A login page with decline and accept buttons. A decline click starts MainActivity with a
 * settings action string, and showProgressDialog can put up a modal dialog using the shutting-down
 * layout.
 */
package com.lanvino.voip.ui.login.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.Button;

import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uireusable.featurex.ILoginFlow;
import com.lanvino.common.uireusable.featurex.PageFragmentFeatureX;
import com.lanvino.voip.ui.MainActivity;
import com.good.gd.R;

@Layout(R.layout.fragment_import_featurex)
public class ImportPromptFragmentFeatureX extends PageFragmentFeatureX {

	@Inject(id = R.id.featurex_import_decline, col = false)
	@Clickable
	private Button mDecline;
	@Inject(id = R.id.featurex_import_accept, col = false)
	@Clickable
	private Button mAccept;

	private AppCompatDialog mDialog;

	/**
	 * The empty constructor lets the system recreate the fragment; the (Context, ILoginFlow) one
	 * matches the signature LoginActivity uses to build pages.
	 */
	public ImportPromptFragmentFeatureX(){}

	@SuppressLint("ValidFragment")
	public ImportPromptFragmentFeatureX(Context context,	ILoginFlow activity)
	{
		super(context,activity);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		// The superclass sees every click first; only the decline id is handled here.
		super.onClick(v);

		switch (v.getId())
		{
			case R.id.featurex_import_decline:
				goToSettingsScreen();
				break;

		}

	}

	private void goToSettingsScreen()
	{
		// The target is named explicitly as MainActivity, so the action string does not select the
		// target and serves only as data for that activity.
		Intent settingsIntent = new Intent();
		settingsIntent.setClass(getContext(), MainActivity.class);
		settingsIntent.setAction("ACTION_WIDGET_SMP_SETTINGS");
		startActivity(settingsIntent);
	}

	private void showProgressDialog()
	{
		mDialog = new AppCompatDialog(getActivity());
		mDialog.setOwnerActivity(getActivity());
		mDialog.setContentView(R.layout.dialog_shutting_down);
		// Neither back nor an outside touch closes the dialog; it stays until mDialog is dismissed
		// in code.
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setCancelable(false);
		mDialog.show();
	}
}
