/*
 * Forwards every analytics call to a GenericAnalyticsController that onStartCtrl builds from the
 * root controller. Collect and destroy calls therefore need onStartCtrl to have run first.
 */
package com.lanvino.common.controller.analytics;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.analytics.generic.GenericAnalyticsController;
import com.lanvino.common.uicf.RCtrlBase;

/**
 * The analytics controller as the root controller holds it: it hands its actions to the generic
 * analytics controller, built when the controllers start.
 */
public class AnalyticsCtrl extends RCtrlBase<IAnalyticsCtrlObserver, IAnalyticsCtrlActions> implements IAnalyticsCtrlActions {

	/**
	 * Set only in onStartCtrl; every forwarding method below reads it.
	 */
	private GenericAnalyticsController mAnalyticsCtrl;

	@Override
	public IAnalyticsCtrlActions getEvents() {
		return this;
	}

	@Override
	public void onStartCtrl(IController aController, Context aContext) {
		mAnalyticsCtrl = new GenericAnalyticsController(aController);
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
		// Shutdown goes through destroyCtrl, so tearing down the controller and an explicit
		// destroy call reach the generic controller the same way.
		destroyCtrl();
	}

	@Override
	public void collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents aEvent) {
		mAnalyticsCtrl.collectAnalyticsData(aEvent);
	}

	@Override
	public void collectAnalyticsData(AnalyticsData aEventData) {
		mAnalyticsCtrl.collectAnalyticsData(aEventData);
	}

	@Override
	public void destroyCtrl() {
		mAnalyticsCtrl.destroyCtrl();
	}
}
