/*
 * Lists one row per billing item, in the enum's order, built from the item's name and whether the
 * billing controller reports it as purchased. A tap on a row that is not purchased starts a
 * purchase through the billing implementation, or shows a toast when there is none. The screen
 * observes the billing UI controller only between onStart and onStop, and it rebuilds the whole
 * list on each change of purchase state.
 */
package com.lanvino.voip.ui.settings.other;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingImpl;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.settings.core.AbstractSettingsScreen;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlObserver;
import com.good.gd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the premium features with their purchase state; one not bought yet is bought through the
 * store's billing, and the list follows the purchase events.
 */
public class InAppBillingPremiumFeaturesMoreScreen extends AbstractSettingsScreen implements AdapterView.OnItemClickListener, IBillingUiCtrlObserver {

	/** The features' names, in the order of EBillingItem. */
	private static final int[] NAMES = { R.string.tPremiumFeatureG729, R.string.tPremiumFeatureImps, R.string.tPremiumFeatureBroadWorks };

	private final ListView mListView;

	public InAppBillingPremiumFeaturesMoreScreen(MainActivity activity) {
		super(activity);
		((TextView) mToolbar.findViewById(R.id.screen_toolbar_title)).setText(R.string.tPremiumFeatures);
		mListView = (ListView) getScreenLayout().findViewById(R.id.premium_features_list);
		// Row positions equal item ordinals, because refresh adds its rows in
		// EBillingItem.values() order. onItemClick relies on this to map a position back to an
		// item.
		mListView.setOnItemClickListener(this);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.premium_features_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.InAppBillingPremiumFeaturesMoreScreen;
	}

	@Override
	protected void onStart() {
		super.onStart();
		getMainActivity().getUIController().getBillingUICBase().getObservable().attachObserver(this);
		// The list is rebuilt on every start, so purchases made while the screen was stopped are
		// shown even though no event reached it.
		refresh();
	}

	@Override
	protected void onStop() {
		super.onStop();
		getMainActivity().getUIController().getBillingUICBase().getObservable().detachObserver(this);
	}

	private void refresh() {
		List<String> rows = new ArrayList<String>();
		for (EBillingItem item : EBillingItem.values()) {
			// Each row fills the feature-state format with the name at the item's ordinal in NAMES
			// and with the purchased or not-purchased label.
			rows.add(LocalString.getStr(R.string.tPremiumFeatureState, LocalString.getStr(NAMES[item.ordinal()]),
					LocalString.getStr(Controllers.get().billing.isPurchased(item) ? R.string.tPurchased : R.string.tNotPurchased)));
		}
		// Every refresh replaces the adapter with a new one rather than updating rows in place.
		mListView.setAdapter(new ArrayAdapter<String>(getMainActivity(), android.R.layout.simple_list_item_1, rows));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		EBillingItem item = EBillingItem.values()[position];
		// An item already bought is not bought again, so the tap is ignored.
		if (Controllers.get().billing.isPurchased(item)) {
			return;
		}
		IBillingImpl billing = ((BillingCtrl) getMainActivity().getController().getBillingCtrl()).getBillingImpl();
		if (billing == null) {
			CustomToast.makeCustText(getMainActivity(), R.string.tBillingNotAvailable, Toast.LENGTH_SHORT).show();
			return;
		}
		// The outcome is not handled here; it comes back through onItemPurchasedStateChange.
		billing.purchase(item, getMainActivity());
	}

	@Override
	public void onItemPurchasedStateChange(EBillingItem itemId, boolean purchased) {
		// The item and its state are not used; every row is rebuilt from the billing controller.
		refresh();
	}

	@Override
	public void onBillingNotificationPending() {
	}
}
