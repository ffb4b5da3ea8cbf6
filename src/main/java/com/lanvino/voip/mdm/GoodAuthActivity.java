/*
 * Activity that hands start-up authentication to the Good Dynamics library: after the base
 * Activity is created it starts the library's fragment, passing itself, and then replaces the
 * default branding with the app's brand_logo drawable.
 */
package com.lanvino.voip.mdm;

import android.app.Activity;
import android.os.Bundle;

import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.mdm.gd.GoodLibraryWrapper;
import com.lanvino.common.mdm.gd.wrapper_interfaces.IGoodStateListenerWrapper;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.Utils;
import com.good.gd.R;

public class GoodAuthActivity extends Activity implements IGoodStateListenerWrapper {

	private static final String LOG_TAG = GoodAuthActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		AndroidLog.d(LOG_TAG, "GDAuthActivity.onCreate() called.");

		super.onCreate(savedInstanceState);

		// Runs after super.onCreate so the fragment is started on an already initialized Activity;
		// branding is applied only once the fragment has been started.
		GoodLibraryWrapper.startGdFragment(this);

		// Use customized Good Dynamics branding instead standard one
		MdmUtils.applyGoodBranding(this, Utils.getResources().getDrawable(R.drawable.brand_logo));
	}
}
