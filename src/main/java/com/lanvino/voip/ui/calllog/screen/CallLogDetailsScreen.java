/*
 * Shows one call log entry, found by the list position carried as the screen instance id, and
 * calls it back from one button. onStart resolves the entry each time the screen starts and fills
 * the views. If the position is missing or out of range, it disables the button and, on a later
 * main-thread pass, replaces itself in the details container with the call log list. onClick dials
 * the stored entry, then either opens the call UI or posts the call error to the status bar.
 */
package com.lanvino.voip.ui.calllog.screen;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.calllog.AbstractCallLogScreen;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.good.gd.R;

import java.util.ArrayList;

/**
 * Details of one call log entry, opened from the list with the entry's position as the screen
 * instance id: who, which direction, when, how long, on which account; and a button that calls
 * the entry back.
 */
public class CallLogDetailsScreen extends AbstractCallLogScreen implements View.OnClickListener {

	private static final String LOG_TAG = CallLogDetailsScreen.class.getSimpleName();

	@Inject(col=false, id=R.id.call_log_details_name)
	private TextView mName;
	@Inject(col=false, id=R.id.call_log_details_number)
	private TextView mNumber;
	@Inject(col=false, id=R.id.call_log_details_call_info)
	private TextView mCallInfo;
	@Inject(col=false, id=R.id.call_log_details_account)
	private TextView mAccount;
	@Inject(col=false, id=R.id.call_log_details_call)
	private Button mCall;

	/**
	 * The entry shown; null when onStart found none, which onClick checks.
	 */
	private CallLogDataObject mLog;

	public CallLogDetailsScreen(MainActivity activity) {
		super(activity);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.call_log_details_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.CallLogDetailScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.CallLog;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		((TextView) mToolbar.findViewById(R.id.screen_toolbar_title)).setText(R.string.tCallLogDetails);
		mCall.setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ArrayList<Object> ids = getScreenKey().getScreenInstanceId();
		// Only a single Integer id counts. For example, ids [3] with 5 entries give entry 3, while
		// [3] with 2 entries, or a non-Integer id, give no entry.
		int position = ids.size() == 1 && ids.get(0) instanceof Integer ? (Integer) ids.get(0) : -1;
		mLog = position >= 0 && position < getCallLogUiCtrl().getListSize() ? getCallLogUiCtrl().getCallLogItem(position) : null;
		if (mLog == null) {
			// shown by its class alone, as a tab shows its group's last screen, it has no entry:
			// the list takes its place
			Log.w(LOG_TAG, "No call log entry at " + position);
			mCall.setEnabled(false);
			// The swap is deferred rather than done inside onStart, and happens only while this
			// screen is still the one in the details container, so a screen shown in the meantime
			// is not replaced.
			Threading.executeOnMainThread(new Runnable() {
				@Override
				public void run() {
					if (getMainActivity().getScreenManager().getScreen(EScreenContainer.DetailsScreen) == CallLogDetailsScreen.this)
						getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.CallLogMainScreen, false);
				}
			});
			return;
		}
		// The number text follows the domain setting, while the call button always dials with the
		// domain.
		boolean showDomain = Controllers.get().settings.getBool(ESetting.ShowUriDomain);
		String number = showDomain ? getCallLogUiCtrl().getNumberWithDomain(mLog) : getCallLogUiCtrl().getNumberWithoutDomain(mLog);
		// Uses the same name fallback as the list rows: stored name, then remote name, then the
		// number.
		String name = !TextUtils.isEmpty(mLog.getName()) ? mLog.getName() : mLog.getRemoteName();
		mName.setText(TextUtils.isEmpty(name) ? number : name);
		mNumber.setText(number);
		int direction = mLog.getCallStatus() == 0 ? R.string.tPhoneTabIncoming
				: mLog.getCallStatus() == 1 ? R.string.tCallLogOutgoing : R.string.tPhoneTabMissedCall;
		// Unlike the list rows, the date here includes the year.
		String when = DateUtils.formatDateTime(getMainActivity(), mLog.getTime(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR);
		// formatElapsedTime takes seconds; for example, 125 gives 02:05.
		mCallInfo.setText(getMainActivity().getString(direction) + "  " + when + "\n"
				+ getMainActivity().getString(R.string.tPhoneTabDuration) + " " + DateUtils.formatElapsedTime(mLog.getDuration()));
		// A null account shows as an empty value after the label.
		mAccount.setText(getMainActivity().getString(R.string.tAccount) + ": " + (mLog.getAccount() == null ? "" : mLog.getAccount()));
		boolean anonymous = mLog.isAnonymous() || mLog.getNumber().equalsIgnoreCase("anonymous");
		// Anonymous entries, by flag or by number text, leave the button disabled.
		mCall.setEnabled(!anonymous);
	}

	@Override
	public void onClick(View v) {
		// Guards the path where no entry was found; the button is disabled on that path too.
		if (mLog == null) {
			return;
		}
		IPhoneUIEvents phone = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents();
		if (phone.call(getCallLogUiCtrl().getNumberWithDomain(mLog), mLog.getAccount(), mLog.getName())) {
			BriaVoipService.Instance().showCallUi("CALL_ACT_ORIGIN_DIALER_CALL", null);
		} else {
			getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents()
					.sendNewMsg(new StatusMessage(phone.getLastError(), StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
		}
	}

	/**
	 * No state is kept, because onStart rebuilds everything from the screen instance id.
	 */
	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) {
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aAccum) {
	}
}
