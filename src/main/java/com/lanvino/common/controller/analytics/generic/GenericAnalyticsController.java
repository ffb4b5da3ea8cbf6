/*
 * Collects call, message, registration, provisioning and crash analytics into a local database
 * through the database helper, and periodically uploads them as a report built by the template
 * manager. Provisioning login drives the lifecycle. On LoggedIn it loads the user name, seeds the
 * stored counters in the background, reads the analytics settings and schedules the auto-send
 * timer; on LoggedOut it stops the timer and disables collection. Account observer callbacks keep
 * the per-user account rows in step. Each timer tick, or each finished call when sending after
 * calls is enabled, starts a background task that builds the report, posts it over HTTP and clears
 * the stored data on success. mAnalyticsEnabled gates most collection, and mSendReportLock keeps
 * uploads from overlapping.
 */
package com.lanvino.common.controller.analytics.generic;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.connectivity.IConnectivityEvents;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.analytics.AnalyticsData;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlActions;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDO;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDatabaseHelper;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.timer.ITimerTask;
import com.lanvino.common.util.timer.TimeoutTask;
import com.rendator.sdk.pb.Conversation;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Implements ITimerTask so it can be passed to TimeoutTask for the repeating upload, and is
 * attached as an accounts and provisioning observer in the constructor.
 */
public class GenericAnalyticsController implements IAccountsCtrlObserver, IAnalyticsCtrlActions, IProvisioningCtrlObserver, ITimerTask {
	private final IController mController;
	private final ISettingsCtrlActions mSettingsCtrl;
	private final IAccountsCtrlActions mAccountsCtrl;
	private final AnalyticsDatabaseHelper mDbHelper;
	private final AnalyticsTemplateManager mTemplateMngr;
	/**
	 * Recreated by initializeTimer and nulled by stopTimer, because a cancelled java.util.Timer
	 * cannot accept new tasks.
	 */
	private Timer mAutoSendTimer;
	/**
	 * A TimerTask instance can be scheduled only once, so a new one is built together with every
	 * new Timer.
	 */
	private TimeoutTask mAutoSendTask;
	/**
	 * Set only from the FeatureAnalytics setting in scheduleAutoSendReport and cleared on logout;
	 * until then, only crash and failed-provisioning counts are recorded.
	 */
	private boolean mAnalyticsEnabled = false;
	private boolean mSendAfterCall = false;
	/**
	 * Upload interval in seconds; 1 is only the logged-out default, since scheduling raises
	 * anything under 21600.
	 */
	private int mReportingFreq = 1;
	/**
	 * Created on the constructing thread, so that thread must have a Looper; destroyCtrl clears
	 * any callbacks queued on it.
	 */
	private Handler mHandler;
	/**
	 * Shared by all report tasks, so two uploads never build and post a report at the same time.
	 */
	private final ReentrantLock mSendReportLock = new ReentrantLock();
	/**
	 * Provisioning user name that keys the per-user account and call rows; null while logged out.
	 */
	private String mUserName;

	/**
	 * Attaches as an observer before the database helper and template manager are obtained.
	 */
	public GenericAnalyticsController(IController controller) {
		mController = controller;
		mSettingsCtrl = (ISettingsCtrlActions) mController.getSettingsCtrl().getEvents();
		mAccountsCtrl = (IAccountsCtrlActions) mController.getAccountsCtrl().getEvents();
		mController.getAccountsCtrl().getObservable().attachObserver(this);
		mController.getProvisioningCtrl().getObservable().attachObserver(this);

		mDbHelper = AnalyticsDatabaseHelper.getInstance(mController);
		mTemplateMngr = AnalyticsTemplateManager.getInstance(mController, mDbHelper);

		// This first timer is never scheduled; scheduleAutoSendReport replaces it through
		// initializeTimer on login.
		mAutoSendTimer = new Timer();
		mAutoSendTask = new TimeoutTask(this);
		mHandler = new Handler();
	}

	@Override
	public void destroyCtrl() {
		// Detaches from both observables first so no further callbacks arrive, then drops the
		// shared database helper instance, cancels the timer and removes pending Handler work.
		mController.getAccountsCtrl().getObservable().detachObserver(this);
		mController.getProvisioningCtrl().getObservable().detachObserver(this);
		AnalyticsDatabaseHelper.destroyInstance();
		stopTimer();
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Formats a date as whole seconds since the epoch and uses the current time when the date is
	 * null; for example, a Date at 12,345 ms gives "12".
	 */
	public static String getDateString(Date date) {
		long dateMs = date != null ? date.getTime() : (new Date()).getTime();
		return getDateString(dateMs);
	}

	private static String getDateString(long dateMs) {
		// Integer division truncates the milliseconds, so 1999 ms becomes "1".
		return String.valueOf(dateMs / 1000);
	}

	@Override
	public void collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents analyticsEvent) {
		// Crash and failed-provisioning events are counted even while analytics is disabled, so
		// they are recorded before login enables collection.
		if (analyticsEvent != null) {
			if (analyticsEvent == AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_Application_Crash) {
				mDbHelper.incMiscDataValue("numCrashes");
				return;
			} else if (analyticsEvent == AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_ProvisionAttempt_Failed) {
				mDbHelper.incMiscDataValue("failedProvisionAttempts");
				return;
			}
		}

		// Every other event, including null, is wrapped and passed on only when enabled; a null
		// event is then logged and rejected by the other overload.
		if (mAnalyticsEnabled) {
			collectAnalyticsData(new AnalyticsData(analyticsEvent));
		}
	}

	@Override
	public synchronized void collectAnalyticsData(AnalyticsData eventData) {
		if (!mAnalyticsEnabled) {
			return;
		}

		if (eventData == null || (eventData != null && eventData.getAnalyticsEvent() == null)) {
			AndroidLog.e("GenericAnalyticsCtrl", "collectAnalyticsData error, analytics data or event is null");
			return;
		}

		AnalyticsControllerConstants.EAnalyticsEvents analyticsEvent = eventData.getAnalyticsEvent();
		AndroidLog.d("GenericAnalyticsCtrl", "collectAnalyticsData Analytics event: " + analyticsEvent.name());
		// Each case writes counters or a call row through the database helper; events without a
		// case are ignored.
		switch (analyticsEvent) {
			case EAnalyticsEvent_NewIM: {
				// Any failure here, such as a missing or wrongly typed instantMessage param, is
				// only logged, so it cannot throw back to the caller.
				try {
					InstantMessage im = (InstantMessage) eventData.getParam("instantMessage");
					String accountNick = im.getImSession().getAccountId();

					// Messages that are neither Incoming nor Outgoing are not counted.
					if (im.getMessageType() == InstantMessage.EInstantMessageType.Incoming) {
						mDbHelper.incAccountIncomingIMs(accountNick, mUserName);
					} else if (im.getMessageType() == InstantMessage.EInstantMessageType.Outgoing) {
						mDbHelper.incAccountOutgoingIMs(accountNick, mUserName);
					}
				} catch (Exception e) {
					AndroidLog.e("GenericAnalyticsCtrl", "collectAnalyticsData error: " + e.getMessage());
				}
				break;
			}

			case EAnalyticsEvent_CallEnd: {
				// The call row is built only when a CallData param is present; otherwise the event
				// is logged as invalid.
				if (eventData.containsParam("callData") &&
						eventData.getParam("callData") instanceof CallData) {
					CallData callData = (CallData) eventData.getParam("callData");
					AnalyticsDO callAnalyticsDO = new AnalyticsDO();
					callAnalyticsDO.setValue("userName", mUserName);
					callAnalyticsDO.setValue("accountId", callData.getAccountNickname());
					callAnalyticsDO.setValue("callStart", getDateString(callData.getCallStartTimestamp()));
					long callDuration = 0;
					// An answer timestamp of 0 means the call was never answered, so the duration
					// stays 0; otherwise milliseconds are truncated to seconds. For example,
					// answered at 10000 and disconnected at 75500 gives 65.
					if (callData.getCallAnswerTimestamp() > 0) {
						callDuration = (callData.getCallDisconnectTimestamp() - callData.getCallAnswerTimestamp()) / 1000;
					}
					callAnalyticsDO.setValue("callDuration", String.valueOf(callDuration));
					// direction 1 = incoming, 0 = outgoing
					callAnalyticsDO.setValue("incoming", callData.getDirection() == 1);
					// A call counts as successful on status 200, or on status 0 when it lasted at
					// least one whole second.
					callAnalyticsDO.setValue("callSuccessful",
							callData.getStatusCode() == 200 || (callData.getStatusCode() == 0 && callDuration > 0));
					// Only status codes of 300 and above are stored as a failure reason; lower
					// codes store an empty string, which the skip check further down relies on.
					callAnalyticsDO.setValue("failedDialedCallReason", callData.getStatusCode() >= 300 ? Integer.valueOf(callData.getStatusCode()) : "");
					String dialedURI = callData.getRemoteUser();
					int numDigits = 0;
					// Digits are counted only for outgoing calls; for example, "sip:12ab34" gives
					// 4, while incoming calls keep 0.
					if (callData.getDirection() == 0) {
						for (int i = 0, l = dialedURI.length(); i < l; i++) {
							if (Character.isDigit(dialedURI.charAt(i))) {
								numDigits++;
							}
						}
					}

					// The single audio codec and the single video codec are each stored for both
					// the in and out direction.
					String audioCodec = callData.getAnalyticsData().getAudioCodec();
					String videoCodec = callData.getAnalyticsData().getVideoCodec();

					callAnalyticsDO.setValue("numDigitsDialed", numDigits);
					callAnalyticsDO.setValue("callTransfer", callData.getTransferStatus() != 0);
					callAnalyticsDO.setValue("localConference", callData.getAnalyticsData().wasInConference());
					// A conference is recorded as having 3 participants; otherwise the value is 0.
					callAnalyticsDO.setValue("maxConferenceParticipants", callData.getAnalyticsData().wasInConference() ? "3" : "0");
                    callAnalyticsDO.setValue("videoConference", "false");

					callAnalyticsDO.setValue("audioInCodec", audioCodec);
					callAnalyticsDO.setValue("audioOutCodec", audioCodec);
					callAnalyticsDO.setValue("mediaEncryption", callData.getIsAudioEncrypted().booleanValue() ? "SRTP" : "None");
					callAnalyticsDO.setValue("recordedCall", callData.isCallRecorded());

					// Only a Bluetooth audio output adds a bluetoothDevice value; other outputs
					// leave it unset.
					switch (((IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents()).getPhoneAudioOutput()) {
						case eBluetooth:
							callAnalyticsDO.setValue("bluetoothDevice", "headset");
							break;
						default:
							break;
					}

                    VideoData videoData = (VideoData) eventData.getParam("videoData");
					Conversation.ConversationStatistics lNanoStats = (Conversation.ConversationStatistics) eventData.getParam("conversationStatistics");
					// When statistics are absent, no video fields and no poor-quality flag are
					// written.
					if (lNanoStats != null) {
						// Video details need both VideoData and at least one video channel, and
						// only the first channel is read.
						if (videoData != null && lNanoStats.getVideoChannelsCount() > 0) {
							callAnalyticsDO.setValue("videoOutDevice", videoData.getCameraFacing() == VideoData.ECameraFacing.Front ? "front camera" : "rear camera");

							callAnalyticsDO.setValue("videoOutCodec", videoCodec);
							callAnalyticsDO.setValue("videoInCodec", videoCodec);

							Conversation.ConversationStatistics.VideoStatistics videoStats = lNanoStats.getVideoChannels(0);

							int outWidth = videoStats.getEncoder().getWidth();
							int outHeight = videoStats.getEncoder().getHeight();
							callAnalyticsDO.setValue("videoOutWidth", outWidth);
							callAnalyticsDO.setValue("videoOutHeight", outHeight);
							// Equal sides count as portrait, for example 640x640.
							callAnalyticsDO.setValue("videoOutLayout", outWidth > outHeight ? "landscape" : "portrait");

							int inWidth = videoStats.getDecoder().getWidth();
							int inHeight = videoStats.getDecoder().getHeight();
							callAnalyticsDO.setValue("videoInWidth", inWidth);
							callAnalyticsDO.setValue("videoInHeight", inHeight);
							callAnalyticsDO.setValue("videoInLayout", inWidth > inHeight ? "landscape" : "portrait");
						}

						// 3 = poor call quality
						callAnalyticsDO.setValue("poorNetworkQualityIndicated", lNanoStats.getNano().callQuality == 3);
					}
					callAnalyticsDO.setValue("oneWayAudio", callData.getAnalyticsData().isOneWayAudio());

					// The connection type in effect now is preferred; if it is null, the type
					// recorded during the call is used, and failing that eNone.
					IConnectivityCtrlObserver.EDataConType dataConnType = ((INetworkCtrlEvents)mController.getNetworkCtrl().getEvents()).getConnectivityCtrl().getConnectionType();
					if (dataConnType == null) {
						dataConnType = callData.getAnalyticsData().getDataConnType() != null ? callData.getAnalyticsData().getDataConnType() : IConnectivityCtrlObserver.EDataConType.eNone;
					}
					switch (dataConnType) {
						case eWiFi:
							AndroidLog.i("GenericAnalyticsCtrl","collectAnalyticsData cell network type: wifi ");
							callAnalyticsDO.setValue("dataNetworkType", "WIFI");
							break;
						case eVPN:
							AndroidLog.i("GenericAnalyticsCtrl", "collectAnalyticsData cell network type: wifi ");
							callAnalyticsDO.setValue("dataNetworkType", "VPN");
							break;
						case eCell:
							IConnectivityEvents.ECellType cellDataType = ((INetworkCtrlEvents)mController.getNetworkCtrl().getEvents()).getConnectivityCtrl().getCellModeType();
							AndroidLog.i("GenericAnalyticsCtrl", "collectAnalyticsData cell network type: " + cellDataType);
							callAnalyticsDO.setValue("dataNetworkType", "3G");
							// Every cell subtype other than e4G is reported as 3G.
							switch (cellDataType) {
								case e4G:
									callAnalyticsDO.setValue("dataNetworkType", "4G");
									break;
								case eEvDo0:
								case eEvDoA:
								case e3G:
								case e3_5G:
								case e3_75G:
									callAnalyticsDO.setValue("dataNetworkType", "3G");
									break;
								default:
									callAnalyticsDO.setValue("dataNetworkType", "3G");
									break;
							}
							break;
						case eNone:
						default:
							AndroidLog.e("GenericAnalyticsCtrl", "collectAnalyticsData cell unknown network type");
							callAnalyticsDO.setValue("dataNetworkType", "NONE");
							break;
					}
					callAnalyticsDO.setValue("networkIpChange", callData.getAnalyticsData().isNetworkAddressChanged());

					String vqmReport = callData.getAnalyticsData().getVQmonReport();
					// A report that is empty after trimming is left out.
					if (!TextUtils.isEmpty(vqmReport.trim())) {
						callAnalyticsDO.setValue("vqmReport", vqmReport);
					}
					// A call with no audio codec, zero duration and no failure reason is neither
					// saved nor sent; the break leaves this case.
					if (TextUtils.isEmpty(callAnalyticsDO.getValue("audioInCodec")) &&
							TextUtils.equals(callAnalyticsDO.getValue("callDuration"), "0") &&
							TextUtils.isEmpty(callAnalyticsDO.getValue("failedDialedCallReason"))) {
						AndroidLog.d("GenericAnalyticsCtrl", "collectAnalyticsData - no audioCodec data, callDuration is 0 and no failedDialedCallReason, skip save/send report");
						break;
					}

					// With send-after-call on, the row goes to sendReport, which inserts it on its
					// background thread before building the report. Otherwise it waits in the
					// database for the next timer upload.
					if (mSendAfterCall) {
						sendReport(callAnalyticsDO);
					} else {
						mDbHelper.insertCall(callAnalyticsDO);
					}
				} else {
					AndroidLog.e("GenericAnalyticsCtrl", "collectAnalyticsData error invalid callData set for analytics event: " + analyticsEvent.name());
				}
				break;
			}

			case EAnalyticsEvent_ProvisionAttempt_Successful: {
                mDbHelper.incMiscDataValue("successfulProvisionAttempts");
				break;
			}

			case EAnalyticsEvent_ProvisionAttempt_Failed: {
				mDbHelper.incMiscDataValue("failedProvisionAttempts");
				break;
			}

			case EAnalyticsEvent_Application_Crash: {
				mDbHelper.incMiscDataValue("numCrashes");
				break;
			}

			case EAnalyticsEvent_AccountRegistation_Failed: {
				// The accountId must be a String, as supplied by onAccountStatusChanged from the
				// account nickname.
				if (eventData.containsParam("accountId") &&
						eventData.getParam("accountId") instanceof String) {
					String accountId = (String) eventData.getParam("accountId");
					mDbHelper.incAccountFailedRegs(accountId, mUserName);
				} else {
					AndroidLog.e("GenericAnalyticsCtrl", "collectAnalyticsData error invalid accountId set for analytics event: " + analyticsEvent.name());
				}
				break;
			}

			default:
				break;
		}
	}

	/**
	 * Reads the analytics settings and (re)starts the repeating upload; when FeatureAnalytics is
	 * off, it leaves collection disabled and schedules nothing.
	 */
	private void scheduleAutoSendReport() {
		mAnalyticsEnabled = mSettingsCtrl.getBool(ESetting.FeatureAnalytics);
		if (!mAnalyticsEnabled) {
			return;
		}

		mSendAfterCall = mSettingsCtrl.getBool(ESetting.AnalyticsSendAfterCallEnabled);
		mReportingFreq = mSettingsCtrl.getInt(ESetting.AnalyticsReportingFrequency);

		// the reporting frequency is in seconds and is at least 6 hours
		if (mReportingFreq < 21600) { // 6*60*60
			mReportingFreq = 21600;
		}

		initializeTimer();
		// The 1000L factor keeps the multiplication in long arithmetic; with the 21600 floor, the
		// delay is 21,600,000 ms.
		long delay = mReportingFreq * 1000L;
		long firstDelay = delay;

		// startTime holds the seconds value of the last successful upload or of its first seeding.
		// If the background seeding task has not written it yet, the full delay is used.
		String lastUploadedTimeString = mDbHelper.getMiscDataValue("startTime");
		long startTimeMs = 0;

		// if a report is overdue, send the first one shortly
		if (!TextUtils.isEmpty(lastUploadedTimeString) && TextUtils.isDigitsOnly(lastUploadedTimeString)) {
			startTimeMs = Long.parseLong(lastUploadedTimeString) * 1000;
			// For example, with a 6 hour delay and a startTime 7 hours old, the first upload runs
			// after 30000 ms and later ones every 6 hours.
			if ((new Date().getTime() - startTimeMs) > delay) {
				firstDelay = 30000;
			}
		}

		// Fixed-rate scheduling keeps later runs aligned to the first one rather than to when each
		// upload finished.
		mAutoSendTimer.scheduleAtFixedRate(mAutoSendTask, firstDelay, delay);
	}

	/**
	 * Leaves both fields null, so scheduling again has to go through initializeTimer.
	 */
	private void stopTimer() {
		if (mAutoSendTimer != null) {
			mAutoSendTimer.cancel();
		}

		mAutoSendTimer = null;
		mAutoSendTask = null;
	}

	/**
	 * Cancels any previous timer so only one repeating upload exists; a fresh Timer and task are
	 * needed because cancelled timers and already scheduled tasks cannot be reused.
	 */
	private void initializeTimer() {
		if (mAutoSendTimer != null) {
			mAutoSendTimer.cancel();
		}

		mAutoSendTimer = new Timer();
		mAutoSendTask = new TimeoutTask(this);
	}

	/**
	 * Runs on an AsyncTask background thread and only when FeatureAnalytics is on; it reads
	 * mUserName, so callers set the user name first.
	 */
	private void checkForInitialMiscData() {
		AsyncTask<Void, Void, Boolean> checkDataTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// The launch time is overwritten on every run, while the keys below are only
				// seeded when missing, so existing counts survive restarts.
				String currentDate = getDateString(new Date());

				// update last client launch time
				mDbHelper.setMiscDataValue("clientLaunchTime", currentDate);

				// if there's no key for installation date, set it
				if (TextUtils.isEmpty(mDbHelper.getMiscDataValue("installationDate"))) {
					mDbHelper.setMiscDataValue("installationDate", currentDate);
				}

				// if there's no key for last uploaded time, set it
				if (TextUtils.isEmpty(mDbHelper.getMiscDataValue("startTime"))) {
					mDbHelper.setMiscDataValue("startTime", currentDate);
				}

				// if there's no key for successful provision attempts, set it to 0
				if (TextUtils.isEmpty(mDbHelper.getMiscDataValue("successfulProvisionAttempts"))) {
					mDbHelper.setMiscDataValue("successfulProvisionAttempts", "0");
				}

				// if there's no key for failed provision attempts, set it to 0
				if (TextUtils.isEmpty(mDbHelper.getMiscDataValue("failedProvisionAttempts"))) {
					mDbHelper.setMiscDataValue("failedProvisionAttempts", "0");
				}

				// if there's no key for number of app crashes, set it to 0
				if (TextUtils.isEmpty(mDbHelper.getMiscDataValue("numCrashes"))) {
					mDbHelper.setMiscDataValue("numCrashes", "0");
				}

				// Removes stored accounts for this user that the accounts controller no longer
				// returns.
				for (String nick : mDbHelper.getAllAccountsNicks4User(mUserName)) {
					if (mAccountsCtrl.getAccount(nick) == null) {
						mDbHelper.deleteUserAccount(nick, mUserName);
					}
				}
				return null;
			}
		};

		if (mSettingsCtrl.getBool(ESetting.FeatureAnalytics)) {
			checkDataTask.execute();
		}
	}

	private void sendReport() {
		sendReport(null);
	}

	/**
	 * Starts a background upload; a non-null callLog is inserted inside the task while the lock is
	 * held, so it is part of the report built next.
	 */
	private void sendReport(AnalyticsDO callLog) {

		AsyncTask<AnalyticsDO, Void, Boolean> sendReportTask = new AsyncTask<AnalyticsDO, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(AnalyticsDO... params) {
				int statusCode = -1;
				boolean success = false;
				boolean tryAgain = false;
				try {
					AndroidLog.d("GenericAnalyticsCtrl", "sendReport - acquiring sendReport lock");
					// Tries the lock at once, then waits up to 30 seconds for a running upload to
					// finish; if both fail, this upload is abandoned and the stored data stays for
					// the next one.
					if (mSendReportLock.tryLock() || mSendReportLock.tryLock(30, TimeUnit.SECONDS)) {
						AndroidLog.d("GenericAnalyticsCtrl", "sendReport - sendReport lock acquired");
					} else {
						AndroidLog.d("GenericAnalyticsCtrl", "sendReport - sendReport lock failed, abort report sending");
						return false;
					}

					if (params != null && params.length > 0 && params[0] != null) {
						// insert last call analytic data
						mDbHelper.insertCall(params[0]);
					}

					AndroidLog.d("GenericAnalyticsCtrl", "sendReport - parse template");
					String report = mTemplateMngr.parseTemplate(100);
					// An empty report ends the task before any HTTP request is made.
					if (TextUtils.isEmpty(report)) {
						AndroidLog.e("GenericAnalyticsCtrl", "sendReport error - unexpected case: analytics report is null/empty");
						return false;
					}

					// Up to four posts are made. 401, 403 and 503 retry, so 503 on attempts 1 to 4
					// ends at attempt 5 without success. 200 resets all stored data, and 400, 413
					// and 500 delete this user's calls. Any other code, including -1 from a failed
					// post, stops without changes.
					int attempt = 1;
					do {
						AndroidLog.d("GenericAnalyticsCtrl", "sendReport - send report to server" + ((attempt > 1) ? ", attempt No " + attempt : ""));
						statusCode = postToServer(report);
						switch (statusCode) {
							case 200:
								AndroidLog.d("GenericAnalyticsCtrl", "sendReport - success, reset all analytics data");
								success = true;
								tryAgain = false;
								resetAnalyticsData();
								break;
							case 401:
							case 403:
							case 503:
								AndroidLog.w("GenericAnalyticsCtrl", "sendReport error - code: " + statusCode + ((attempt < 3) ? " trying again" : ""));
								success = false;
								tryAgain = true;
								break;
							case 500:
							case 400:
							case 413:
								AndroidLog.w("GenericAnalyticsCtrl", "sendReport error - code: " + statusCode + " flushing all call data");
								success = false;
								tryAgain = false;
								mDbHelper.deleteAllUserCalls(mUserName);
								break;
							default:
								AndroidLog.w("GenericAnalyticsCtrl", "sendReport error - code: " + statusCode + " unexpected case, unknown error code");
								success = false;
								tryAgain = false;
								break;
						}
						attempt++;
					} while (tryAgain && attempt <= 4);
				} catch (InterruptedException ex) {
					AndroidLog.d("GenericAnalyticsCtrl", "sendReport - InterruptedException", ex);
				} finally {
					// Unlocks only when this thread holds the lock, since the lock-failure path
					// also reaches this block.
					if (mSendReportLock.isHeldByCurrentThread()) {
						AndroidLog.d("GenericAnalyticsCtrl", "sendReport - releasing sendReport lock");
						mSendReportLock.unlock();
						AndroidLog.d("GenericAnalyticsCtrl", "sendReport - sendReport lock released");
					}
				}

				return success;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
			}
		};

		sendReportTask.execute(callLog);
	}

	/**
	 * Returns the HTTP status, or -1 when the report is empty, any step throws, or the response
	 * has no entity.
	 */
	private int postToServer(String report) {
		int statusCode = -1;

		if (TextUtils.isEmpty(report)) {
			AndroidLog.e("GenericAnalyticsCtrl", "postToServer error - unexpected case, analytics report is null/empty");
		} else {
			try {
				String feedbackSubmitUrl = mSettingsCtrl.getStr(ESetting.VQmonFeedbackPostUrl);
				String authUsername = mSettingsCtrl.getStr(ESetting.VQmonFeedbackUsername);
				String authPassword = mSettingsCtrl.getStr(ESetting.VQmonFeedbackPassword);

				URL feedbackUrl = new URL(feedbackSubmitUrl);
				// URL.getPort gives -1 when no port is written, which HttpHost reads as the scheme
				// default and AuthScope as any port.
				HttpHost targetHost = new HttpHost(feedbackUrl.getHost(), feedbackUrl.getPort(), feedbackUrl.getProtocol());

				HttpClient client = Factories.getHttpClientFactory().newHttpClient();

				AuthScope authScope = new AuthScope(targetHost.getHostName(), targetHost.getPort());
				// The cast below requires the factory to return a DefaultHttpClient; any other
				// type throws and is caught as a failure.
				UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(authUsername, authPassword);
				((DefaultHttpClient) client).getCredentialsProvider().setCredentials(authScope, credentials);

				// The application name and user are URL-encoded as UTF-8 before being appended;
				// the device id is appended as returned.
				String application = URLEncoder.encode(Utils.getApplicationName(), "utf-8");
				String user = URLEncoder.encode(mSettingsCtrl.getStr(ESetting.ProvisioningUsername), "utf-8");
				String token = Utils.makeRandomHex(8).toUpperCase(Locale.getDefault());
				String device = Utils.getDeviceId();

				String url = Utils.getEncodedUrlString(feedbackUrl.toExternalForm() + "?app=" + application + "&user=" + user + "&token=" + token + "&device=" + device);
				HttpPost httpPost = new HttpPost(url);

				BasicHttpParams params = new BasicHttpParams();
				// Only the connection timeout is set, at 5000 ms.
				HttpConnectionParams.setConnectionTimeout(params, 5000);
				httpPost.setParams(params);
				httpPost.setEntity(new StringEntity(report, "utf-8"));
				httpPost.addHeader("User-Agent", LocalString.getBrandedString(mSettingsCtrl.getStr(ESetting.HttpUserAgent)));
				httpPost.addHeader("Accept", "text/plain");
				httpPost.addHeader("Cache-Control", "no-cache");
				httpPost.addHeader("Content-Type", "application/xml");

				httpPost.getParams().setParameter("http.protocol.expect-continue", Boolean.TRUE);
				HttpResponse execute = client.execute(targetHost, httpPost);
				HttpEntity entity = execute.getEntity();

				if (entity != null) {
					// The entity is read fully for the log before the status is taken.
					String result = EntityUtils.toString(entity);
					statusCode = execute.getStatusLine().getStatusCode();
					AndroidLog.d("GenericAnalyticsCtrl", "postToServer - response status is " + statusCode + "; " + result);
				}
			} catch (Exception e) {
				AndroidLog.e("GenericAnalyticsCtrl", "postToServer error: " + e.getMessage(), e);
			}
		}

		return statusCode;
	}

	private void resetAnalyticsData() {
		// Called after a 200 response. It clears this user's account counters and calls, zeroes
		// the misc counters and moves startTime to now, which the overdue check in
		// scheduleAutoSendReport compares against. installationDate and clientLaunchTime are kept.
		mDbHelper.resetUserAccData(mUserName);
		mDbHelper.deleteAllUserCalls(mUserName);
		mDbHelper.setMiscDataValue("successfulProvisionAttempts", "0");
		mDbHelper.setMiscDataValue("failedProvisionAttempts", "0");
		mDbHelper.setMiscDataValue("numCrashes", "0");
		mDbHelper.setMiscDataValue("startTime", getDateString(new Date()));
	}

	@Override
	public void onAccountStatusChanged(Account account) {
		// Only a failure with a positive error code while the account is RegistrationFailed or
		// Deregistered is counted, keyed by the account nickname.
		if (account.getRegistrationErrorCode() > 0 && (account.getAccountStatus() == EAccountStatus.RegistrationFailed ||
				account.getAccountStatus() == EAccountStatus.Deregistered)) {
			AnalyticsData accountRegFailed = new AnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccountRegistation_Failed);
			accountRegFailed.setParam("accountId", account.getStr(EAccSetting.Nickname));
			collectAnalyticsData(accountRegFailed);
		}
	}

	@Override
	public void onPrimaryAccountChanged(Account account) {
	}

	@Override
	public void onAccountsChanged(AccountsChangeInfo accChange) {
		// Fills the user name when account changes arrive before login has set it.
		if (TextUtils.isEmpty(mUserName)) {
			mUserName = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
		}
		// delete removed accounts
		for (Account removedAcc : accChange.getRemovedAccounts()) {
			mDbHelper.deleteUserAccount(removedAcc.getStr(EAccSetting.Nickname), mUserName);
		}

		// add new accounts
		for (Account addedAcc : accChange.getAddedAccounts()) {
			mDbHelper.insertUserAccountIfNotExist(addedAcc.getStr(EAccSetting.Nickname), mUserName);
		}

		// if an account has been changed and it isn't in database, add it
		for (Account changedAcc : accChange.getChangedAccounts()) {
			mDbHelper.insertUserAccountIfNotExist(changedAcc.getStr(EAccSetting.Nickname), mUserName);
		}
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail) {
	}

	@Override
	public void onTimeout() {
		// Starts an upload with no call row each time the auto-send task fires.
		AndroidLog.d("GenericAnalyticsCtrl", "onTimeout - timer task ends, send analytics report.");
		sendReport();
	}

	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState state) {
		// LoggedIn sets the user name before the seeding task and the scheduler read it. LoggedOut
		// clears the user, cancels the timer and restores the field defaults, so collection stops
		// until the next login. Other states change nothing.
		if (state == EProvisioningLoginState.LoggedIn) {
			mUserName = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
			mTemplateMngr.setUserName(mUserName);
			checkForInitialMiscData();
			scheduleAutoSendReport();
		} else if (state == EProvisioningLoginState.LoggedOut) {
			mUserName = null;
			mTemplateMngr.setUserName(null);
			stopTimer();
			mAnalyticsEnabled = false;
			mSendAfterCall = false;
			mReportingFreq = 1;
		}
	}

	@Override
	public void onProvisioningError(ProvisioningError error) {
	}
}
