package com.lanvino.common.uiframework.internal;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's main activities. Each runs its stop and destroy work once: as soon as the
 * activity pauses while finishing (Android may call onStop and onDestroy much later), or else in
 * onStop and onDestroy. A stop after a restart runs the stop work again.
 */
public abstract class AbstractLifecycleActivity extends AppCompatActivity {

	/** True once the stop work has run since the last start. */
	protected boolean stopInvoked;
	/** True once the destroy work has run. */
	protected boolean destroyInvoked;

	/** Work to do when the activity stops. */
	public abstract void doOnStopOperation();

	/** Work to do when the activity is destroyed. */
	public abstract void doOnDestroyOperation();

	@Override
	protected void onStart() {
		super.onStart();
		stopInvoked = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isFinishing()) {
			invokeStop();
			invokeDestroy();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		invokeStop();
	}

	@Override
	protected void onDestroy() {
		invokeDestroy();
		super.onDestroy();
	}

	private void invokeStop() {
		if (!stopInvoked) {
			stopInvoked = true;
			doOnStopOperation();
		}
	}

	private void invokeDestroy() {
		if (!destroyInvoked) {
			destroyInvoked = true;
			doOnDestroyOperation();
		}
	}
}
