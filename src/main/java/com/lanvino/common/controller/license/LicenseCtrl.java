package com.lanvino.common.controller.license;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Licence state. A trial build holds the base licence for ESetting.TrialDays from its build date.
 * Any other licence (a store build's base licence, the G.729 licence) needs a key verified by the
 * licence server, which this build cannot reach: it is not held.
 */
public class LicenseCtrl extends RCtrlBase<ILicenseCtrlObserver, ILicenseCtrlActions> implements ILicenseCtrlActions {

	private static final String TAG = LicenseCtrl.class.getSimpleName();

	private ISettingsCtrlActions mSettingsCtrl;

	@Override
	public ILicenseCtrlActions getEvents() {
		return this;
	}

	@Override
	public void onStartCtrl(IController aController, Context aContext) {
		mSettingsCtrl = (ISettingsCtrlActions) aController.getSettingsCtrl().getEvents();
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
	}

	@Override
	public boolean isLicensed(ELicenseType aType) {
		return aType == ELicenseType.eBaseLicense && LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial
				&& !isTrialExpired();
	}

	/**
	 * No licence server is reachable from this build: every key is refused.
	 */
	@Override
	public void verifyLicenseKey(final ELicenseType aType, String aKey) {
		Log.w(TAG, "verifyLicenseKey: no licence server, key refused for " + aType);
		notifyObserver(new INotificationAction<ILicenseCtrlObserver>() {
			@Override
			public void execute(ILicenseCtrlObserver aObserver) {
				aObserver.onRequestedLicenseVerified1(aType, false, "", ELicenseVerificationError.eNoLicenseServer);
			}
		});
	}

	/** Expired when today is past the build date (yyyy-MM-dd) plus the trial days, or the date is unreadable. */
	private boolean isTrialExpired() {
		try {
			String buildDate = Utils.getBuildDate();
			GregorianCalendar end = new GregorianCalendar(Integer.parseInt(buildDate.substring(0, 4)),
					Integer.parseInt(buildDate.substring(5, 7)) - 1, Integer.parseInt(buildDate.substring(8, 10)));
			end.add(Calendar.DATE, Integer.parseInt(mSettingsCtrl.getStr(ESetting.TrialDays)));
			return new GregorianCalendar().after(end);
		} catch (RuntimeException e) {
			Log.e(TAG, "Unreadable build date or trial days", e);
			return true;
		}
	}
}
