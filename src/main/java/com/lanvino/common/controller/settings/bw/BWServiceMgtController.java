/*
 * Runs BroadWorks XSI requests with the credentials of the settings' BroadWorks account and the
 * configured XSI server. It records when an enterprise call request last succeeded, which
 * isEnterpriseCallTimePeriod compares with the monotonic clock. onStartCtrl must run first,
 * because every request reads the account and server through mSettings. loadService and
 * setServiceActive block the calling thread. callEnterpriseNumber runs its request on a thread of
 * its own but also waits for it.
 */
package com.lanvino.common.controller.settings.bw;

import android.content.Context;
import android.os.SystemClock;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.xml.XsiNames;

/**
 * BroadWorks service management. An enterprise call is placed by the XSI server (click to dial): it
 * first rings this client, so an incoming call within ENTERPRISE_CALL_TIME_PERIOD of a successful
 * request is taken as that enterprise call.
 */
public class BWServiceMgtController extends RCtrlBase<IBWServiceMgtCtrlObserver, IBWServiceMgtCtrlActions> implements IBWServiceMgtCtrlActions {

	private static final String TAG = "BWServiceMgtController";
	/**
	 * The window, in milliseconds of SystemClock.elapsedRealtime, during which an incoming call
	 * counts as the requested enterprise call.
	 */
	private static final long ENTERPRISE_CALL_TIME_PERIOD = 30000;

	private ISettingsCtrlActions mSettings;
	/**
	 * -1 means no request has succeeded yet. It is otherwise the elapsedRealtime value at the last
	 * successful callEnterpriseNumber.
	 */
	private long mEnterpriseCallRequestTime = -1;

	@Override
	public void onStartCtrl(IController controller, Context context) {
		// The settings actions are fetched once here and kept for every later request.
		mSettings = (ISettingsCtrlActions) controller.getSettingsCtrl().getEvents();
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
	}

	@Override
	public IBWServiceMgtCtrlActions getEvents() {
		return this;
	}

	@Override
	public boolean isEnterpriseCallTimePeriod() {
		// elapsedRealtime keeps counting through sleep and ignores wall-clock changes. For
		// example, a request at 100000 and a check at 125000 give 25000 < 30000, which is true; a
		// check at 130000 is false.
		return mEnterpriseCallRequestTime >= 0
				&& SystemClock.elapsedRealtime() - mEnterpriseCallRequestTime < ENTERPRISE_CALL_TIME_PERIOD;
	}

	@Override
	public void callEnterpriseNumber(final String aExtension) throws BroadWorksException {
		final Account account = mSettings.getBroadWorksAccount();
		final String server = mSettings.getStr(ESetting.BroadWorksXsiServer);
		// A one-element array lets the worker thread hand a BroadWorksException back to this
		// thread. The array is read only after join, so the write is visible.
		final BroadWorksException[] error = new BroadWorksException[1];
		// the request is network I/O: it runs on its own thread while the caller waits for its result
		Thread request = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BroadWorksConnectionManager.callNumber(account.getStr(EAccSetting.BwUserName),
							account.getStr(EAccSetting.Domain), account.getStr(EAccSetting.BwPassword), server, aExtension);
				} catch (BroadWorksException e) {
					error[0] = e;
				}
			}
		});
		request.start();
		try {
			request.join();
		} catch (InterruptedException e) {
			// The request thread keeps running after the interrupt, and the request time is left
			// unchanged.
			throw new BroadWorksException("Interrupted");
		}
		if (error[0] != null) {
			Log.w(TAG, "Enterprise call to " + aExtension + " failed: " + error[0].getMessage());
			throw error[0];
		}
		// The time is set only after a request that threw nothing, so a failed call never opens
		// the window.
		mEnterpriseCallRequestTime = SystemClock.elapsedRealtime();
	}

	@Override
	public String loadService(String aService) throws BroadWorksException {
		Account account = mSettings.getBroadWorksAccount();
		return BroadWorksConnectionManager.loadService(account.getStr(EAccSetting.BwUserName), account.getStr(EAccSetting.Domain),
				account.getStr(EAccSetting.BwPassword), mSettings.getStr(ESetting.BroadWorksXsiServer), aService);
	}

	@Override
	public void setServiceActive(String aService, boolean aActive) throws BroadWorksException {
		Account account = mSettings.getBroadWorksAccount();
		// The body is a root element named aService in the XSI namespace. It holds one
		// XsiNames.ACTIVE element whose text is "true" or "false".
		BroadWorksConnectionManager.saveService(account.getStr(EAccSetting.BwUserName), account.getStr(EAccSetting.Domain),
				account.getStr(EAccSetting.BwPassword), mSettings.getStr(ESetting.BroadWorksXsiServer), aService,
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + aService + " xmlns=\"" + XsiNames.XML_NAMESPACE_VALUE + "\"><"
						+ XsiNames.ACTIVE + ">" + aActive + "</" + XsiNames.ACTIVE + "></" + aService + ">");
	}
}
