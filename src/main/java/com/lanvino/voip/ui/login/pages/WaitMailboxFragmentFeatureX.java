/*
 * Declares a login flow page that only supplies its layout through the Layout annotation; the
 * constructors pass the context and flow controller to the base class, and onStart adds nothing
 * beyond it.
 */
package com.lanvino.voip.ui.login.pages;

import android.annotation.SuppressLint;
import android.content.Context;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uireusable.featurex.ILoginFlow;
import com.lanvino.common.uireusable.featurex.PageFragmentFeatureX;
import com.good.gd.R;

@Layout(R.layout.fragment_wait_email_featurex)
public class WaitMailboxFragmentFeatureX extends PageFragmentFeatureX {

    public WaitMailboxFragmentFeatureX() {
    }

    @SuppressLint("ValidFragment")
    public WaitMailboxFragmentFeatureX(Context context, ILoginFlow controller) {
        super(context, controller);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
