/*
 * Builds one row per callable address of the shown contact and acts on taps. assignData fills
 * mNumbers and calls redraw, which inflates the rows and tags each row and its video and SMS
 * buttons with the entry's index in mNumbers; refreshState then shows or hides those buttons from
 * current settings. A tap reads the index back from the tag: SMS buttons go to sendSms, anything
 * else goes to call. call either starts the call at once or stores the number and video flag and
 * asks for an account, finishing in startCall once the user picks one.
 */
package com.lanvino.voip.ui.contacts.wrappers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreen;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.good.gd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The numbers of the contact details screen, one row each (layout contact_phone_item): a tap on
 * the row calls the number, the video button makes a video call, the SMS button opens an SMS
 * session. With more than one active SIP account the call asks which account to use.
 */
public class ContactPhoneAdapter implements View.OnClickListener, DialogInterface.OnClickListener {

	private static final String TAG = ContactPhoneAdapter.class.getSimpleName();

	private final MainActivity mMainActivity;
	private final LinearLayout mContainer;
	private final ContactDetailsScreen mScreen;
	private final ISettingsUiCtrlActions mSettingsUICtrl;

	/**
	 * Child i of mContainer shows mNumbers.get(i), because redraw rebuilds every row from this
	 * list.
	 */
	private final ArrayList<PhoneNumber> mNumbers = new ArrayList<PhoneNumber>();
	private String mDisplayName;
	private ContactFullInfo mContact;

	/**
	 * mNumberToCall and mVideoCall outlive the dialog, so a pick or a refresh can finish the call
	 * that opened it.
	 */
	private AlertDialog mAccountChooser;
	private List<Account> mChooserAccounts;
	private String mNumberToCall;
	private boolean mVideoCall;

	public ContactPhoneAdapter(MainActivity activity, LinearLayout container, ContactDetailsScreen screen) {
		mMainActivity = activity;
		mContainer = container;
		mScreen = screen;
		mSettingsUICtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
	}

	/**
	 * The SIP address, when there is one, is listed before the numbers.
	 */
	public void assignData(ArrayList<PhoneNumber> numbers, String softphoneNumber, String displayName, ContactFullInfo contact) {
		mNumbers.clear();
		if (!TextUtils.isEmpty(softphoneNumber)) {
			PhoneNumber sip = new PhoneNumber();
			sip.setMainType(PhoneNumber.EPhoneNumberType.eSipAddress);
			sip.setNumber(softphoneNumber);
			mNumbers.add(sip);
		}
		// Example: a softphone number plus two numbers gives three entries, with the SIP address
		// at index 0 and the numbers at 1 and 2; with an empty softphone number only the two
		// numbers remain, at 0 and 1.
		mNumbers.addAll(numbers);
		mDisplayName = displayName;
		mContact = contact;
		redraw();
	}

	public void redraw() {
		// All old rows are removed first, so the tags stay equal to the list indexes.
		mContainer.removeAllViews();
		boolean showDomain = mSettingsUICtrl.getBool(ESetting.ShowUriDomain);
		for (int i = 0; i < mNumbers.size(); i++) {
			PhoneNumber number = mNumbers.get(i);
			View row = View.inflate(mMainActivity, R.layout.contact_phone_item, null);
			((TextView) row.findViewById(R.id.contact_phone_item_type)).setText(number.getSubTypeString());
			((TextView) row.findViewById(R.id.contact_phone_item_number)).setText(number.getNumber(showDomain));
			row.setTag(i);
			row.setOnClickListener(this);
			row.findViewById(R.id.contact_phone_item_video).setTag(i);
			row.findViewById(R.id.contact_phone_item_video).setOnClickListener(this);
			row.findViewById(R.id.contact_phone_item_sms).setTag(i);
			row.findViewById(R.id.contact_phone_item_sms).setOnClickListener(this);
			mContainer.addView(row);
		}
		// Button visibility is set in one place, so a settings change can call refreshState
		// without rebuilding the rows.
		refreshState();
	}

	/**
	 * Video calls need video on; SMS needs SMS on and applies to phone numbers only.
	 */
	public void refreshState() {
		boolean video = mSettingsUICtrl.getBool(ESetting.VideoEnabled) && mSettingsUICtrl.checkAppFeature(ESetting.FeatureVideo);
		boolean sms = mSettingsUICtrl.getBool(ESetting.Sms);
		// Relies on redraw having matched the container's children one to one with mNumbers.
		for (int i = 0; i < mContainer.getChildCount(); i++) {
			View row = mContainer.getChildAt(i);
			PhoneNumber number = mNumbers.get(i);
			row.findViewById(R.id.contact_phone_item_video).setVisibility(video ? View.VISIBLE : View.GONE);
			// The SIP entry added by assignData has type eSipAddress, so it never gets an SMS
			// button; neither does a number of the softphone subtype.
			row.findViewById(R.id.contact_phone_item_sms).setVisibility(sms && number.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber
					&& number.getSubType() != PhoneNumber.SUBTYPE_SOFTPHONE ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * An open account chooser is shown again with the accounts active now.
	 */
	public void refreshAccountChooserDialog() {
		if (mAccountChooser != null && mAccountChooser.isShowing()) {
			mAccountChooser.dismiss();
			// call fetches the active SIP accounts again; if only one or none remain, it places
			// the call directly instead of reopening the dialog.
			call(mNumberToCall, mVideoCall);
		}
	}

	public void dismiss() {
		if (mAccountChooser != null && mAccountChooser.isShowing())
			mAccountChooser.dismiss();
		mAccountChooser = null;
	}

	@Override
	public void onClick(View v) {
		// A row and both of its buttons carry the same index tag, so the view's id alone tells
		// which action was meant. The number is read without the showDomain flag used for display.
		PhoneNumber number = mNumbers.get((Integer) v.getTag());
		if (v.getId() == R.id.contact_phone_item_sms)
			sendSms(number.getNumber());
		else
			call(number.getNumber(), v.getId() == R.id.contact_phone_item_video);
	}

	/** A pick in the account chooser. */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which indexes the same list the dialog's names were built from, in the same order.
		Account account = mChooserAccounts.get(which);
		dialog.dismiss();
		mAccountChooser = null;
		startCall(mNumberToCall, account.getStr(EAccSetting.Nickname), mVideoCall);
	}

	private void call(String number, boolean video) {
		mNumberToCall = number;
		mVideoCall = video;
		mChooserAccounts = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getActiveAccounts(EAccountType.Sip);
		// Only more than one account needs a choice; with one or none, the call starts with an
		// empty account name.
		if (mChooserAccounts.size() > 1) {
			CharSequence[] names = new CharSequence[mChooserAccounts.size()];
			for (int i = 0; i < names.length; i++)
				names[i] = mChooserAccounts.get(i).getStr(EAccSetting.Nickname);
			mAccountChooser = new AlertDialog.Builder(mMainActivity).setTitle(R.string.tAccount).setItems(names, this).create();
			mAccountChooser.show();
		} else {
			startCall(number, "", video);
		}
	}

	private void startCall(String number, String accountName, boolean video) {
		Log.d(TAG, "call " + number + " from '" + accountName + "' video " + video);
		boolean started = video ? mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().callVideo(number, accountName, mDisplayName)
				: mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().call(number, accountName, mDisplayName);
		// A false result from the phone controller means the call did not start, and the user is
		// told with a long toast.
		if (!started)
			CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tPhoneTabCallFailed), Toast.LENGTH_LONG).show();
	}

	/** SMS goes through the primary account, which must be registered. */
	private void sendSms(String number) {
		Account account = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
		// With no primary account, or one that is not registered, sendSms stops here with a short
		// toast and opens no session.
		if (account == null || !account.isRegistered()) {
			CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tNoBuddiesToastAccountsSMS), Toast.LENGTH_SHORT).show();
			return;
		}
		ImSession session = mMainActivity.getUIController().getImUICBase().getUICtrlEvents().startImSession(account.getStr(EAccSetting.Nickname), number, ImSession.ESessionType.eSMS);
		// A null session starts nothing; otherwise the session is labelled with the contact and
		// handed to the screen. mContact is expected to have been set by assignData first.
		if (session != null) {
			session.setNickname(mDisplayName);
			session.setContactId(mContact.getId());
			mScreen.onSendSmsClicked(session);
		}
	}
}
