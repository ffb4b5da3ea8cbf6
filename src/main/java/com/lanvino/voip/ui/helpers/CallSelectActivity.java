package com.lanvino.voip.ui.helpers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.util.Log;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIController;
import com.good.gd.R;

/**
 * Asks the user, for a native outgoing call that the call intercept setting "Ask" held back,
 * whether to place it with this app or with the phone's dialler (action CALL_ASK, extra "number").
 */
public class CallSelectActivity extends Activity implements View.OnClickListener {

	private static final String LOG_TAG = CallSelectActivity.class.getSimpleName();

	private String mNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_select_activity);

		mNumber = getIntent().getStringExtra("number");
		Log.d(LOG_TAG, "onCreate: action=" + getIntent().getAction() + " number=" + mNumber);

		((TextView) findViewById(R.id.call_select_number)).setText(getString(R.string.tCallSelectTitle, mNumber));
		findViewById(R.id.call_select_app).setOnClickListener(this);
		findViewById(R.id.call_select_native).setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (BriaVoipService.Instance() != null && BriaVoipService.Instance().getUiController() != null)
			BriaVoipService.Instance().getUiController().setStartedActivity(IUIController.EBriaActivity.CALL_SELECT, getIntent().getAction());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.call_select_app) {
			// as the "Always" intercept: the service places the call
			Intent intent = new Intent(this, BriaVoipService.class);
			intent.setAction("com.lanvino.voip.action.CALL_INTERCEPT");
			intent.putExtra("number", mNumber);
			intent.putExtra("EXTRA_INTENT_SOURCE", LOG_TAG);
			intent.putExtra(CallInterceptBroadcastReceiver.BRIA_FIRED, true);
			startService(intent);
		} else {
			// the intercept receiver lets this one dial through
			CallInterceptBroadcastReceiver.mIgnoreNumber = mNumber;
			PhoneController.directCallToNativeDialer(this, mNumber);
		}
		finish();
	}
}
