/*
 * The page shown while a login is in progress: it tints an indeterminate progress bar with the
 * brand colour and, only while started, listens to the featureX controller for the login result. A
 * result of 1 leaves for MainActivity, 2 keeps waiting, and any other value stores an error
 * message and sends the flow back to page 0.
 */
package com.lanvino.voip.ui.login.pages;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.featurex.IFeatureXCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.uireusable.featurex.ILoginFlow;
import com.lanvino.common.uireusable.featurex.PageFragmentFeatureX;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.ui.MainActivity;
import com.good.gd.R;

@Layout(R.layout.fragment_login_in)
public class LoggingInFragment extends PageFragmentFeatureX implements IFeatureXCtrlObserver{

	@Inject(id = R.id.fragmet_login_in_tv_waitServerResp, fore = ESetting.ColorAboutText)
	private TextView mTvWaitServer;

	private ProgressDialog progressDialog;

	@Inject(R.id.fragment_progress_login_progress_bar)
	private ProgressBar mProgressBar;

	public LoggingInFragment(){}

	@SuppressLint("ValidFragment")
	public LoggingInFragment(Context context,	ILoginFlow activity)
	{
		super(context,activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Attached here and detached in onStop, so login results only arrive while the page is
		// started.
		Observables.get().featureX.attachObserver(this);
		int color = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandDefault));
		mProgressBar.setIndeterminate(true);
		// SRC_IN replaces the spinner's own colour with the decoded brand colour.
		mProgressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	@Override
	public void onStop() {
		super.onStop();
		if(!Observables.isDestroyed())
			Observables.get().featureX.detachObserver(this);
	
	}
	
	public void goToMainActivity ()
	{
		// The callback can arrive after the fragment has left its activity, and then nothing
		// happens.
		if (getActivity() != null)
		{
			getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
			getActivity().finish();
		}
	}

	@Override
	public void onLoginResponse(int loginResponse) {
		if (loginResponse == 1) {
			goToMainActivity();
			// UiStorage is cleared only after navigation to MainActivity has started.
			UiStorage.get().clearAll();
		} else if(loginResponse != 2) {
			UiStorage.get().save("errorMessage", LocalString.getStr(R.string.tProvVerifyUserOrPassword));
			// Page 0 is shown without a push, leaving LoginActivity's page stack as it was.
			getLoginFlow().changeState(0, false);
		}
	}
}
