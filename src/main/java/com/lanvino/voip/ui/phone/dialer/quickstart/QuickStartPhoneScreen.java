package com.lanvino.voip.ui.phone.dialer.quickstart;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.sdkwrapper.CallData.ECallType;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.util.Log;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.phone.dialer.DialerScreen;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.good.gd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialer's quick start menu: the calls that the primary account offers besides a dialled
 * number (voicemail, meet-me conference, call grabber, pull call), and the callback or prefix call
 * of the number that the dialer holds. A choice places the call and shows the call screen; a
 * callback or prefix call goes back to the dialer, whose own prefix call checks the number.
 */
public class QuickStartPhoneScreen extends BaseScreen implements AdapterView.OnItemClickListener {

	private static final String TAG = QuickStartPhoneScreen.class.getSimpleName();

	@Inject(col=false, id=R.id.quick_start_list)
	private ListView mList;

	/** The string id of each item, in list order. */
	private final List<Integer> mItems = new ArrayList<Integer>();

	public QuickStartPhoneScreen(MainActivity activity) {
		super(activity);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.quick_start_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.eQuickStart;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Phone;
	}

	/**
	 * Fills the item list from the settings and the primary account.
	 *
	 * @return the number of items
	 */
	public int createDataLists() {
		mItems.clear();
		Account account = Controllers.get().accounts.getPrimaryAccount();
		if (!Controllers.get().settings.getBool(ESetting.FeatureHideVoiceMailButton)) {
			mItems.add(R.string.tVoiceMail);
		}
		if (Controllers.get().settings.isCallbackEnabled()) {
			mItems.add(R.string.tCallBack);
		}
		if (Controllers.get().settings.isPrefixCallingEnabled()) {
			mItems.add(R.string.tPrefixCall);
		}
		if (account != null) {
			if (account.getBool(EAccSetting.GenbandAccEnableMeetMeConference)) {
				mItems.add(R.string.tMeetMeConference);
			}
			if (account.getBool(EAccSetting.GenbandAccEnableCallGrabber)) {
				mItems.add(R.string.tCallGrabberItem);
			}
			if (Controllers.get().settings.getBool(ESetting.FeaturePullCall) && account.getBool(EAccSetting.PullCallEnabled)
					&& account.getHandOffNumber() != null && !account.getHandOffNumber().equals("")) {
				mItems.add(R.string.tPullCall);
			}
		}
		return mItems.size();
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		((TextView) mToolbar.findViewById(R.id.screen_toolbar_title)).setText(R.string.tQuickStart);
		mList.setOnItemClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		createDataLists();
		List<String> names = new ArrayList<String>();
		for (Integer item : mItems) {
			names.add(getMainActivity().getString(item));
		}
		mList.setAdapter(new ArrayAdapter<String>(getMainActivity(), android.R.layout.simple_list_item_1, names));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Account account = Controllers.get().accounts.getPrimaryAccount();
		if (account == null || position >= mItems.size()) {
			return;
		}
		String nickname = account.getStr(EAccSetting.Nickname);
		IPhoneUIEvents phone = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents();
		int item = mItems.get(position);
		// Each call returns null when placed, else the error to show.
		String error;
		String number = Controllers.get().phone.getSavedDialerNumber();
		if (item == R.string.tCallBack) {
			Controllers.get().phone.callBack(number);
			getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
			return;
		} else if (item == R.string.tPrefixCall) {
			// back on the dialer, which takes the saved number into its box, its own prefix call checks it
			((DialerScreen) getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false)).prefixCall();
			return;
		} else if (item == R.string.tMeetMeConference) {
			error = phone.meetMeConference(nickname);
		} else if (item == R.string.tCallGrabberItem) {
			error = phone.callGrabber(nickname, true);
		} else if (item == R.string.tPullCall) {
			int callId = Controllers.get().phone.call(account.getHandOffNumber(), nickname, "", ECallType.PullCall);
			error = callId == 0 ? getMainActivity().getString(R.string.tPullCallFailed) : null;
		} else {
			error = Controllers.get().phone.callVoiceMail(nickname);
		}
		Log.d(TAG, "Quick start " + getMainActivity().getString(item) + ": " + (error == null ? "placed" : error));
		if (error == null) {
			BriaVoipService.Instance().showCallUi("CALL_ACT_ORIGIN_QUICK_START", null);
		} else {
			getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents()
					.sendNewErrorMsg(getMainActivity().getString(item), error, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
		}
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) {
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aAccum) {
	}
}
