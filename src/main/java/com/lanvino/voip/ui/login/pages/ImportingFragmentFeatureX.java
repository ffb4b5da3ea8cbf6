/*
 * A test page whose only behaviour is a short toast reading TESTING plus its class name each time
 * it starts; its constructors follow the empty and (Context, ILoginFlow) forms of the other login
 * pages.
 */
package com.lanvino.voip.ui.login.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Toast;

import com.lanvino.common.uireusable.featurex.ILoginFlow;
import com.lanvino.common.uireusable.featurex.PageFragmentFeatureX;
import com.lanvino.voip.ui.custom.CustomToast;

/**
 * TEST FOR NEW FEATUREX STRUCTURE
 */
public class ImportingFragmentFeatureX extends PageFragmentFeatureX {



	public ImportingFragmentFeatureX(){}

	@SuppressLint("ValidFragment")
	public ImportingFragmentFeatureX(Context context,	ILoginFlow activity)
	{
		super(context,activity);
	}


	@Override
	public void onStart() {
		super.onStart();
		CustomToast.makeCustText(getView().getContext(), "TESTING " + getClass().getSimpleName(), Toast.LENGTH_SHORT).show();
	}
}
