/*
 * onStart fills the form from either the existing account or a fresh template. save writes the
 * form back and then either changes the account or creates a new one. Fields and switches that the
 * account or template marks as forced are shown but disabled, and they are never written. The
 * outbound proxy, the voicemail number and the IM/presence and SMS switches are shown only for SIP
 * accounts, and the switches are stored only for them. A successful save shows the account list.
 */
package com.lanvino.voip.ui.settings.preferences;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.settings.core.AbstractSettingsScreen;
import com.good.gd.R;

import java.util.List;

/**
 * Edits the account that the screen key names (its nickname), or, with none, a new account made
 * from the template of the accounts UI controller's action. Save creates or changes the account
 * and goes back to the account list.
 */
public class AccountDetailsScreen extends AbstractSettingsScreen implements View.OnClickListener {

	private static final String LOG_TAG = AccountDetailsScreen.class.getSimpleName();

	/**
	 * FIELDS and FIELD_IDS are parallel arrays: the setting at index i is shown in, and read from,
	 * the view at the same index. Both must keep the same length and order.
	 */
	private static final EAccSetting[] FIELDS = { EAccSetting.AccountName, EAccSetting.UserName, EAccSetting.Password,
			EAccSetting.Domain, EAccSetting.DisplayName, EAccSetting.OutProxy, EAccSetting.VMNumber };
	private static final int[] FIELD_IDS = { R.id.account_details_account_name, R.id.account_details_user_name, R.id.account_details_password,
			R.id.account_details_domain, R.id.account_details_display_name, R.id.account_details_out_proxy, R.id.account_details_vm_number };

	/** The switches of a SIP account. */
	private static final EAccSetting[] SIP_SWITCHES = { EAccSetting.IsIMPresence, EAccSetting.IsSMS };
	/**
	 * Parallel to SIP_SWITCHES by index, in the same way as FIELD_IDS.
	 */
	private static final int[] SIP_SWITCH_IDS = { R.id.account_details_im_presence, R.id.account_details_sms };

	/**
	 * Set when an existing account is edited. It is null when a new account is created, and then
	 * mTemplate holds the new account's values.
	 */
	private Account mAccount;
	private AccTemplate mTemplate;

	public AccountDetailsScreen(MainActivity activity) {
		super(activity);
		((Button) getScreenLayout().findViewById(R.id.account_details_save)).setOnClickListener(this);
		((TextView) mToolbar.findViewById(R.id.screen_toolbar_title)).setText(R.string.tAccount);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.account_details_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.AccountDetailsScreen;
	}

	@Override
	protected void onStart() {
		super.onStart();
		List<Object> ids = getScreenKey().getScreenInstanceId();
		// The first screen instance id is taken as the account's key. No id, or an id with no
		// account, means a new account.
		mAccount = ids.isEmpty() ? null : getAccountsUICtrl().getAccount((String) ids.get(0));
		// Cleared so that a template from an earlier start does not carry over into the edit of an
		// existing account.
		mTemplate = null;
		AccTemplate shown = mAccount;
		if (mAccount == null && getAccountsUICtrl().getAccountAction() != null) {
			// A new AccTemplate is built from the action's template, and save writes the form's
			// values into it.
			mTemplate = new AccTemplate(getAccountsUICtrl().getAccountAction().getAccTemplate());
			shown = mTemplate;
		}
		if (shown == null) {
			// The form keeps whatever it showed before. save then does nothing, because both
			// mAccount and mTemplate are null.
			Log.e(LOG_TAG, "onStart: no account and no template to edit");
			return;
		}
		for (int i = 0; i < FIELDS.length; i++) {
			EditText field = (EditText) getScreenLayout().findViewById(FIELD_IDS[i]);
			field.setText(shown.getStr(FIELDS[i]));
			// Forced settings are locked so the user cannot change them, and save skips them as
			// well.
			field.setEnabled(!shown.getForcedSettings().contains(FIELDS[i]));
		}
		getScreenLayout().findViewById(R.id.account_details_out_proxy).setVisibility(
				shown.getAccountType() == EAccountType.Sip ? View.VISIBLE : View.GONE);
		getScreenLayout().findViewById(R.id.account_details_vm_number).setVisibility(
				shown.getAccountType() == EAccountType.Sip ? View.VISIBLE : View.GONE);
		for (int i = 0; i < SIP_SWITCHES.length; i++) {
			CheckBox box = (CheckBox) getScreenLayout().findViewById(SIP_SWITCH_IDS[i]);
			box.setChecked(shown.getBool(SIP_SWITCHES[i]));
			box.setEnabled(!shown.getForcedSettings().contains(SIP_SWITCHES[i]));
			box.setVisibility(shown.getAccountType() == EAccountType.Sip ? View.VISIBLE : View.GONE);
		}
		((CheckBox) getScreenLayout().findViewById(R.id.account_details_enabled)).setChecked(shown.getBool(EAccSetting.Enabled));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.account_details_save) {
			save();
		}
	}

	private void save() {
		AccTemplate target = mAccount != null ? mAccount : mTemplate;
		if (target == null) {
			return;
		}
		String userName = getField(R.id.account_details_user_name);
		String domain = getField(R.id.account_details_domain);
		// Both values are trimmed, so blank input counts as empty and nothing is written.
		if (userName.isEmpty() || domain.isEmpty()) {
			CustomToast.makeCustText(getMainActivity(), R.string.tAccountUserDomainRequired, Toast.LENGTH_SHORT).show();
			return;
		}
		for (int i = 0; i < FIELDS.length; i++) {
			if (!target.getForcedSettings().contains(FIELDS[i])) {
				target.set(FIELDS[i], getField(FIELD_IDS[i]));
			}
		}
		for (int i = 0; i < SIP_SWITCHES.length; i++) {
			if (target.getAccountType() == EAccountType.Sip && !target.getForcedSettings().contains(SIP_SWITCHES[i])) {
				target.set(SIP_SWITCHES[i], ((CheckBox) getScreenLayout().findViewById(SIP_SWITCH_IDS[i])).isChecked());
			}
		}
		// An empty account name is filled in from the form: user name "user" and domain "example"
		// give "user@example".
		if (target.getStr(EAccSetting.AccountName).isEmpty()) {
			target.set(EAccSetting.AccountName, userName + "@" + domain);
		}
		boolean enabled = ((CheckBox) getScreenLayout().findViewById(R.id.account_details_enabled)).isChecked();

		if (mAccount != null) {
			// Read before changeAccount, so the enabled transition below compares against the
			// account's state before this save.
			boolean wasEnabled = mAccount.isEnabled();
			Controllers.get().accounts.changeAccount(mAccount, true);
			// Enable or disable is called only when the checkbox differs from the earlier state;
			// an unchanged state is left alone.
			if (enabled && !wasEnabled) {
				getAccountsUICtrl().enableAccount(mAccount);
			} else if (!enabled && wasEnabled) {
				Controllers.get().accounts.disableAccount(mAccount, true);
			}
		} else {
			// For a new account the enabled state is written into the template before creation,
			// rather than through enable or disable calls.
			mTemplate.set(EAccSetting.Enabled, enabled);
			if (getAccountsUICtrl().createAccount(mTemplate) != EAccountResult.Success) {
				// Any result other than Success is shown as the limit-reached message, and the
				// screen stays open with the form unchanged.
				CustomToast.makeCustText(getMainActivity(), LocalString.getStr(R.string.tLimitReached), Toast.LENGTH_SHORT).show();
				return;
			}
		}
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AccountListScreen, false);
	}

	private String getField(int id) {
		// Values are trimmed, so leading and trailing spaces never reach the stored setting.
		return ((EditText) getScreenLayout().findViewById(id)).getText().toString().trim();
	}
}
