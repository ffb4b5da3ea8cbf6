package com.lanvino.voip.ui.im.misc;

import android.app.Dialog;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;

/**
 * Base of the IM and SMS screens: holds the UI controllers they use, hears of account changes
 * once a screen attaches itself to the accounts UI controller, and offers voice input for a message
 * field.
 */
public abstract class IMBaseScreen extends BaseScreen implements IAccountsUiCtrlObserver {
	private static final String LOG_TAG = IMBaseScreen.class.getSimpleName();

	protected IImUICtrlEvents mImUICtrl;
	protected IBuddyUICtrlEvents mBuddyUICtrl;
	protected IAccountsUiCtrlActions mAccountsUICtrl;
	protected ISettingsUiCtrlActions mSettingsUICtrl;
	/** Null when the build has no Genband contacts. */
	protected IGenbandContactUICtrlEvents mGenbandUiCtrl;
	protected IDialogUiCtrlActions mDialogUICtrl;
	protected INotificationsUiController mAlertsUiCtrl;
	protected boolean mFeatureRcs;

	public IMBaseScreen(MainActivity activity) {
		super(activity);
		IUIController uiController = activity.getUIController();
		mImUICtrl = uiController.getImUICBase().getUICtrlEvents();
		mBuddyUICtrl = uiController.getBuddyUICBase().getUICtrlEvents();
		mAccountsUICtrl = uiController.getAccountsUICBase().getUICtrlEvents();
		mSettingsUICtrl = uiController.getSettingsUICBase().getUICtrlEvents();
		if (uiController.getGenbandContactUICBase() != null) {
			mGenbandUiCtrl = uiController.getGenbandContactUICBase().getUICtrlEvents();
		}
		mDialogUICtrl = uiController.getDialogUICBase().getUICtrlEvents();
		mAlertsUiCtrl = uiController.getStatusBarUICBase().getUICtrlEvents();
		mFeatureRcs = mSettingsUICtrl.getBool(ESetting.FeatureRCS);
	}

	/** Dismisses the dialog when there is one. */
	protected void dismissDialog(Dialog dialog) {
		if (dialog != null) {
			mDialogUICtrl.dismiss(dialog);
		}
	}

	/**
	 * Shows the button while voice input is a feature and the device has a speech recogniser. A
	 * tap asks for speech; MainActivity hands the result to the IM UI controller, and the screen's
	 * processVoiceInput puts it into the field.
	 */
	protected void setupVoiceInputButton(View button, final EditText messageText, final boolean sms) {
		if (button == null) {
			return;
		}
		if (!mSettingsUICtrl.getBool(ESetting.FeatureVoiceInput) || !Utils.isVoiceInputEnabled(getMainActivity())) {
			button.setVisibility(View.GONE);
			return;
		}
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(LOG_TAG, "voice input for " + (sms ? "SMS" : "IM"));
				messageText.requestFocus();
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				// MainActivity.onActivityResult takes 523 for the SMS screen, 524 for a conversation.
				getMainActivity().startActivityForResult(intent, sms ? 523 : 524);
			}
		});
	}

	@Override
	public void onAccountStatusChanged(Account account) {}

	@Override
	public void onPrimaryAccountChanged(Account account) {}

	@Override
	public void onAccountsChanged(AccountsChangeInfo changeInfo) {}

	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail) {}
}
