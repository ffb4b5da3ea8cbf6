/*
 * Runs the phone dial pad screen: key presses from onClick and onLongClick edit the number box and
 * play DTMF tones, and the dial button hands the text to processDial, processAddCall or
 * processTransfer, chosen by getDialerMode and the current call count. Phone and account observers
 * are attached in onStart and detached in onStop, and every event they deliver ends in onRefresh,
 * which redraws the dial icon, the account row and the voicemail button. The voicemail button's
 * action depends on mQSMenu, which updateVMButtonStatus and the start of onClick both set. The
 * typed number survives through the screen-state storage and through the phone controller's saved
 * dialer number, which onStart reads back and the dial paths clear.
 */
package com.lanvino.voip.ui.phone.dialer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants.EAnalyticsEvents;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents.EPhoneState;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.mdm.gd.appkinetics.AppKineticsHandler;
import com.lanvino.common.mdm.gd.exceptions.NoGoodServiceAppFoundException;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallData.ECallType;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.phone.PhoneNumberUtils;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.dialogs.accountselect.AccountSelectDialog;
import com.lanvino.voip.ui.dialogs.accountselect.IAccountSelectDialogObserver;
import com.lanvino.voip.ui.navigation.screen.ENavigation;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.ui.phone.dialer.quickstart.QuickStartPhoneScreen;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiControllerObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage.EStatusMsgCategory;
import com.lanvino.voip.util.DeveloperUtils;
import com.good.gd.R;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * One instance is the click and long-click listener for its own keypad views and also observes
 * accounts, phone state and status-bar messages through five interfaces; most phone callbacks are
 * empty.
 */
public class DialerScreen extends BaseScreen implements OnClickListener, OnLongClickListener, IAccountsCtrlObserver, IPhoneCtrlObserver,
		INotificationsUiControllerObserver {

	private static final String	TAG					= DialerScreen.class.getSimpleName();
	/**
	 * Both typing paths (tagged keys in onClick and the long-press '+' on zero) compare the
	 * current length with this cap, so the box never grows past it from the keypad.
	 */
	private static final int	EDIT_BOX_MAX_SIZE	= 63;

	/**
	 * Set by the help-logo path, either as the browser chooser or as the not-found error dialog;
	 * onStop dismisses it through the dialog controller.
	 */
	private Dialog			mGoodAppKineticsDialog;
	/**
	 * Wait dialog shown after a successful dial when genbandEnabled() is true and the call code is
	 * 100 or 101; it is cleared by its own OK button, replaced on the next such dial, and closed
	 * by onNewStatusMessage.
	 */
	private AlertDialog		mGBAlertDialog;
	/**
	 * Account chooser shared by the dial-button long press and the account icon; onStop dismisses
	 * it if it is still showing.
	 */
	private AccountSelectDialog	mAccountSelectDialog;
	/**
	 * Key under which onSaveScreenState stores the box text and onRestoreScreenState reads it
	 * back.
	 */
	private static final String	EDIT_BOX_STATE_KEY	= "PhoneEditTextContent";
	/**
	 * Overflow popup; onStop dismisses it, detaches its item listener and drops the reference.
	 */
	private PopupMenu					mPopupOptionsMenu;
	/**
	 * When true, a voicemail-button press takes the quick-start branch in onClick instead of the
	 * popup or voicemail paths; updateVMButtonStatus and the pull-call check at the top of onClick
	 * set it.
	 */
	private boolean mQSMenu;
    /**
     * Static, so it is shared by every dialer instance; onClick's quick-start branch reads it to
     * decide between opening the call UI and switching to the quick-start state, and onDestroy
     * resets it to false.
     */
    public static boolean invokedFromAddCall = false;
	/**
	 * Holds the layout's views; every method reaches the keypad, number box and account row
	 * through it.
	 */
	private DialerScreenWrapper mDialer;
	
    public  DialerScreen(MainActivity activity) {
		super(activity);
		// Built right after the base constructor so that getScreenLayout already holds the
		// inflated dialer layout.
		mDialer = new DialerScreenWrapper(getScreenLayout());
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.dialer_screen_p;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.DialerScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Phone;
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState storage) {
		// Saves the live text of the box so onRestoreScreenState can put it back.
		storage.setData(EDIT_BOX_STATE_KEY, mDialer.edit.getText());
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState storage) {
		// Any exception while reading or applying the saved entry, for example a missing entry, is
		// only logged and the box keeps its current text.
		try {
			String str = storage.getData(EDIT_BOX_STATE_KEY).toString();
			mDialer.edit.setSelection(0);
			// The box is emptied before the saved text is applied, so the restored number replaces
			// the old content instead of being added to it.
			mDialer.edit.setText("");
			mDialer.edit.setText(str);
			// Puts the cursor after the last character, e.g. a restored "5551234" leaves it at
			// index 7.
			mDialer.edit.setSelection(str.length());
		} catch (Exception e) {
			Log.w(TAG, "Something went wrong with state restoring.. ignoring the issue..");
		}
	}

	@Override
	@SuppressLint("NewApi") 
	protected void onCreate() {
		super.onCreate();

		// With the native keyboard disabled, the box still needs focus and a cursor so that
		// dialpad key events can edit it.
		if(Controllers.get().settings.getBool(ESetting.DisableNativeKeyboardOnDialpad))	{
			// From API 11 the text class input type is set raw, which leaves the keyboard type
			// unchanged for the IME, and the text stays selectable.
			if(Build.VERSION.SDK_INT >= 11  )	{
				mDialer.edit.setRawInputType(InputType.TYPE_CLASS_TEXT);
				mDialer.edit.setTextIsSelectable(true);			
			}
			else	{
				// Older devices get TYPE_NULL, which asks for no keyboard at all, while focus
				// keeps the box editable by key events.
				mDialer.edit.setRawInputType(InputType.TYPE_NULL);
				mDialer.edit.setFocusable(true);
			}
		}
		else	{
			// With the native keyboard allowed, the box uses the email-address text variation, so
			// letters and '@' can be typed for SIP URIs.
			mDialer.edit.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}
	
		// This watcher resizes the text, toggles the clear button and feeds DeveloperUtils; it is
		// registered before the optional formatting watcher below.
		mDialer.edit.addTextChangedListener(mPhoneNumberTextWatcher);

		mDialer.edit.setFocusable(true);
		mDialer.edit.setFocusableInTouchMode(true);
		// A long-click listener that returns true consumes the press, so no text-selection or edit
		// menu appears.
		if (Controllers.get().settings.getBool(ESetting.DisableEditMenuOnDialpad)) {
			mDialer.edit.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
		}
		// This overrides the input type chosen above with the phone class and adds the platform's
		// formatting watcher, which inserts separators as digits are typed.
		if (Controllers.get().settings.getBool(ESetting.FeaturePhoneNumberFormatting)) {
			mDialer.edit.setInputType(InputType.TYPE_CLASS_PHONE);
			mDialer.edit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		}
	

		// The voicemail button must be configured before listeners are assigned, since
		// assignClickListeners reads nothing from it but updateVMButtonStatus decides whether it
		// is enabled.
		updateVMButtonStatus();
		assignClickListeners();

		// The status-bar observer lives for the whole screen and is detached only in onDestroy,
		// unlike the phone and account observers that follow onStart and onStop.
		getMainActivity().getUIController().getStatusBarUICBase().getObservable().attachObserver(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// If any framework piece is missing, onStart logs the state and returns before attaching
		// observers, so this screen then receives no phone or account events until the next start.
		if (getMainActivity() == null || getMainActivity().getUIController() == null || getMainActivity().getScreenManager() == null) {
			String uicInfo = getMainActivity() == null ? null : String.valueOf(getMainActivity().getUIController());
			String sMgrInfo = getMainActivity() == null ? null : String.valueOf(getMainActivity().getScreenManager());
			String exceptionMsg = String.format("MainActivity=%s,UiCtrl=%s,ScreenManager=%s", getMainActivity(), uicInfo, sMgrInfo);
			Log.e(TAG, exceptionMsg, new Exception("Missing framework components on DialerScreen#onStart()"));
			return;
		}
		updateVMButtonStatus();
		// ADJUST_NOTHING keeps the keypad layout fixed when a soft keyboard shows; onStop puts the
		// window back to SOFT_INPUT_STATE_UNSPECIFIED.
		getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        sendAnalyticsReport(EAnalyticsEvents.EAnalyticsEvent_DialpadOpen);
		mDialer.recolor(getScreenLayout());
		// The cursor starts hidden; a tap on the box shows it only when the box already has text.
		if (Controllers.get().settings.getBool(ESetting.HideInitialCursorOnDialpad)) {
			mDialer.edit.setCursorVisible(false);

			mDialer.edit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialer.edit.setCursorVisible(mDialer.edit.getText().length() > 0);
				}
			});
		}
		// When the branding configuration hides the "Accounts" GUI key, the account icon is
		// disabled, although refreshAccountIcon may still make it visible.
		IGuiKey guiKeyDialer = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("Accounts");
		if (ClientConfig.get().getGuiVisibility(guiKeyDialer) == EGuiVisibility.Hidden) {
			getScreenLayout().findViewById(R.id.dialer_account_icon).setEnabled(false);
		}
		// The dialer needs the navigation bar visible, so it is shown again if another screen hid
		// it.
		NavigationScreen ns = (NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
		Log.assertNotNull(ns, TAG, NavigationScreen.class.getSimpleName() + " is null");
		if (ns != null && ns.isNavigationScreenHidden()) {
			ns.showNavigationScreen();
		}
		// A number saved earlier in the phone controller, for example before switching to quick
		// start, is restored into the box; null means nothing was saved.
		String lastSavedPhoneNumber = Controllers.get().phone.getSavedDialerNumber();
		if (lastSavedPhoneNumber != null) {
			mDialer.edit.setText(lastSavedPhoneNumber);
		}

		// Observers are attached last, after the views are ready, because their callbacks call
		// onRefresh.
		Observables.get().phone.attachObserver(this);
		Observables.get().accounts.attachObserver(this);
	}

	@Override
	protected void onRefresh() {
		// Order matters only for recoloring: updateDialIcon recolors the layout, and
		// updateVMButtonStatus recolors again when the voicemail button is visible.
		super.onRefresh();
		updateDialIcon();
		refreshAccountIcon();
		refreshAccountStatus();
		updateAccountName();
		updateVMButtonStatus();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Detaching is wrapped in a try because onStart may have returned early without attaching,
		// and any failure here is ignored.
		try {
			Observables.get().phone.detachObserver(this);
			Observables.get().accounts.detachObserver(this);
		} catch (Exception e) {}
		// Leaving the dialer ends any pending add-call state in the phone controller.
		Controllers.get().phone.setAboutToAddCall(false);
		// Restores the soft-input mode that onStart replaced with ADJUST_NOTHING.
		getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
		if (mAccountSelectDialog != null && mAccountSelectDialog.isShowing())	{

			mAccountSelectDialog.dismiss();
		}
		// The popup is dismissed and its listener removed so the activity is no longer called for
		// menu items from a stale popup.
		if (mPopupOptionsMenu != null) {
			mPopupOptionsMenu.dismiss();
			mPopupOptionsMenu.setOnMenuItemClickListener( null );
			mPopupOptionsMenu = null;
		}
		// Closed through the dialog controller, since it was also shown through it.
		if (mGoodAppKineticsDialog != null) {
			getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mGoodAppKineticsDialog);
		}
	}
	@SuppressLint("NewApi") 
	@Override
	protected void onDestroy() {
		// Clears the shared static flag so a later dialer instance starts outside the add-call
		// path.
		invokedFromAddCall = false;
		getMainActivity().getUIController().getStatusBarUICBase().getObservable().detachObserver(this);
	}
	
    private void refreshAccountIcon()	{
    	// Starts visible only with more than one account, then requires at least two enabled SIP
    	// accounts, e.g. three accounts with one enabled SIP account hide the icon.
    	boolean visible = Controllers.get().accounts.getAccountsSize() > 1;
    	
    	if( visible )	{
    		
    		int count =  0;
    		
        	for( Account a : Controllers.get().accounts.getAccounts() )
        		if( a.isEnabled() && a.getType() == EAccountType.Sip )
        			++count;
        	
        	if( count <= 1 )
        		visible = false;
    	}
    		
    	// Clickability follows visibility, so a hidden icon cannot open the account chooser.
    	mDialer.accountIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    	mDialer.accountIcon.setClickable( visible );
    }

	private void refreshAccountStatus() {
		// Fallback icon; each switch case below replaces it before it is applied.
		int resId = R.drawable.account_status_disabled;
		Account account = Controllers.get().accounts.getPrimaryAccount();
		// Without a primary account, the status text tells "no accounts at all" apart from
		// "accounts exist but none is primary", and the icon shows disabled.
		if (account == null) {
			mDialer.accountName.setText("");
			if (Controllers.get().accounts.getAccountsSize() == 0) {
				mDialer.accountStatus.setText(R.string.tNoActiveAccount);
			} else {
				mDialer.accountStatus.setText(R.string.tPrimaryAccountDisabled);
			}
			mDialer.accountIcon.setImageResource(R.drawable.account_status_disabled);
		} else {
			mDialer.accountName.setText(account.getStr(EAccSetting.AccountName));
			switch (account.getAccountStatus()) {
				// An outbound-only primary is reported as registered when any active SIP account
				// is fully registered, but it keeps the outgoing icon either way.
				case RegisteredOutboundOnly:
					boolean found = false;
					for (Account ac : Controllers.get().accounts.getActiveAccounts(EAccountType.Sip)) {
						if (ac.getAccountStatus() == EAccountStatus.Registered) {
							found = true;
							break;
						}
					}
					if(found){
						mDialer.accountStatus.setText(R.string.tPrimaryAccountRegistered);
						resId = R.drawable.account_status_registred_outgoing;
						break;
					}
					mDialer.accountStatus.setText(R.string.tPrimaryAccountRegisteredOutbound);
					resId = R.drawable.account_status_registred_outgoing;
					break;
				case Registered:
					resId = R.drawable.account_status_registred;
					mDialer.accountStatus.setText(R.string.tPrimaryAccountRegistered);
					break;
				case TryingToRegister:
					resId = R.drawable.account_status_trying_to_register;
					mDialer.accountStatus.setText(R.string.tPrimaryAccountTryingToRegister);
					break;
				case Disabled:
					resId = R.drawable.account_status_disabled;
					mDialer.accountStatus.setText(R.string.tPrimaryAccountDisabled);
					break;
                case Unregistered:
                    resId =R.drawable.account_status_registration_failed;
                    mDialer.accountStatus.setText(R.string.tPrimaryAccountUnRegistered);
                    break;
					// Any status not listed above, such as a failed registration, falls here with
					// the failure icon and text.
					default:
					resId = R.drawable.account_status_registration_failed;
					mDialer.accountStatus.setText(R.string.tPrimaryAccountRegistrationFailed);
					break;
			}
			mDialer.accountIcon.setImageResource(resId);
		}
		// Each of the three views is invalidated so the new text and icon are redrawn.
		mDialer.accountName.invalidate();
		mDialer.accountStatus.invalidate();
		mDialer.accountIcon.invalidate();
	}

	/**
	 * Account Name
	 */
	private void updateAccountName(){
		// An absent primary account shows an empty name; the view is made focusable in both modes.
		Account primary = Controllers.get().accounts.getPrimaryAccount();
		String accountName = primary != null ? primary.getStr(EAccSetting.AccountName) : "";
		mDialer.accountName.setText(accountName);
		mDialer.accountName.setFocusable(true);
		mDialer.accountName.setFocusableInTouchMode(true);
	}

	/**
	 * VoiceMail status
	 */
	private void updateVMButtonStatus() {
		// Both grab-call settings are read through the settings UI controller and must both be
		// true for the grab-call branch below.
		boolean grabCallshow = ((ISettingsUiCtrlActions)getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents()).getBool(ESetting.GrabCallShowOnDialpad);
		boolean grabCallEnabled = ((ISettingsUiCtrlActions)getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents()).getBool(ESetting.GrabCallEnabled);
		boolean isGenband = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().genbandEnabled();
		
		boolean grabCall = grabCallEnabled && grabCallshow;
		
		// Hiding sets INVISIBLE, so the button keeps its place in the layout; the enablement check
		// at the end then disables it.
		if (Controllers.get().settings.getBool(ESetting.FeatureHideVoiceMailButton))
			mDialer.btnVoicemailIcon.setVisibility(View.INVISIBLE);

		// Callback or prefix calling sets the flag; otherwise pull call sets it only when the
		// primary account enables it and has a non-empty hand-off number.
		if (Controllers.get().settings.isCallbackEnabled() || Controllers.get().settings.isPrefixCallingEnabled())
		{
			mQSMenu = true;
		} else if (Controllers.get().settings.isPullCallEnabled()) {
			Account acc = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
			if (acc != null && acc.getBool(EAccSetting.PullCallEnabled) && acc.getHandOffNumber() != null && !acc.getHandOffNumber().equals("")) {
				mQSMenu = true;
			}
		}

		// When genbandEnabled() is true and the brand name is not "GENBAND-V", the quick menu icon
		// is used only when the quick start screen builds more than one data list, and the flag
		// follows that choice.
		if (isGenband == true && !Utils.getBrandName().equals("GENBAND-V")) {
			if(new QuickStartPhoneScreen(getMainActivity()).createDataLists() > 1)
			{
				mDialer.btnVoicemailIcon.setImageResource(R.drawable.btn_dialer_quick_menu);
				mQSMenu = true;
			}
			else
			{
				mDialer.btnVoicemailIcon.setImageResource(R.drawable.btn_dialpad_voice_mail);
				mQSMenu = false;
			}
		}
		//Callback 
		else if (Controllers.get().settings.isCallbackEnabled())
			mDialer.btnVoicemailIcon.setImageResource(R.drawable.btn_dialpad_more_oprions);
		//Quick start menu
		else if (mQSMenu) {
			// Quick-menu branch: the icon is shown, then the flag is cleared, so in onClick only
			// the pull-call check sets it again before the button is handled.
			mDialer.btnVoicemailIcon.setVisibility(View.VISIBLE);
			mDialer.btnVoicemailIcon.setImageResource(R.drawable.btn_dialer_quick_menu);
			mQSMenu = false;
		}
		//grab call
		else if (grabCall)
		{
			// Grab call uses the same quick-menu icon and also clears the flag; a press then
			// reaches the GrabCallShowOnDialpad branch of onClick.
			mDialer.btnVoicemailIcon.setVisibility(View.VISIBLE);
			mDialer.btnVoicemailIcon.setImageResource(R.drawable.btn_dialer_quick_menu);
			mQSMenu = false;
			

		}
		else
			mDialer.btnVoicemailIcon.setImageResource(R.drawable.btn_dialpad_voice_mail);

		// The button's enabled and clickable state mirror its icon's visibility, so an INVISIBLE
		// icon leaves a dead area in the layout.
		if (mDialer.btnVoicemailIcon.getVisibility() == View.VISIBLE) {
			mDialer.btnVoicemail.setEnabled(true);
			mDialer.btnVoicemail.setClickable(true);
			mDialer.recolor(getScreenLayout());
		} else {
			mDialer.btnVoicemail.setEnabled(false);
			mDialer.btnVoicemail.setClickable(false);
		}
	}

	/**
	 * We assign different tags to buttons to know which characters to feed to
	 * the edit box
	 */
	protected void assignClickListeners() {
		// Every view listed shares this listener; tags are cleared first, so only the digit keys
		// tagged below carry a key code and onClick tells the other views apart by id.
		for (View view : new View[] { mDialer.btnDial, mDialer.btnVoicemail, mDialer.btn1, mDialer.btn2, mDialer.btn3, mDialer.btn4, mDialer.btn5,
				mDialer.btn6, mDialer.btn7, mDialer.btn8, mDialer.btn9, mDialer.btn0, mDialer.btnAsterisk, mDialer.btnHash, mDialer.btnBackspace,
				mDialer.editClear, mDialer.accountIcon, mDialer.companyLogo, mDialer.overflowIcon }) {
			view.setOnClickListener(this);
			view.setTag(null);
			// Platform click sounds are disabled because playPressedButtonSound plays the DTMF
			// tone for each key itself.
			view.setSoundEffectsEnabled(false);
		}
		// Long presses are handled only on these views; onLongClick returns false and logs for any
		// other id.
		View[] longKeys = new View[] { mDialer.btnDial, mDialer.btn0, mDialer.btnBackspace, mDialer.companyLogo };
		// When long-pressing 1 dials voicemail, key 1 joins the long-press list and its label is
		// swapped for the image.
		if (Controllers.get().settings.getBool(ESetting.LongPressOneForVoicemail)) {
			longKeys = new View[] { mDialer.btnDial, mDialer.btn0, mDialer.btnBackspace, mDialer.btn1, mDialer.companyLogo };
			mDialer.btn1text.setVisibility(View.GONE);
			mDialer.btn1image.setVisibility(View.VISIBLE);			
		}
		for (View view : longKeys) {
			view.setLongClickable(true);
			view.setOnLongClickListener(this);
		}
		// Each tag is the key code that onClick dispatches to the box and passes to
		// playPressedButtonSound.
		mDialer.btn1.setTag(KeyEvent.KEYCODE_1);
		mDialer.btn2.setTag(KeyEvent.KEYCODE_2);
		mDialer.btn3.setTag(KeyEvent.KEYCODE_3);
		mDialer.btn4.setTag(KeyEvent.KEYCODE_4);
		mDialer.btn5.setTag(KeyEvent.KEYCODE_5);
		mDialer.btn6.setTag(KeyEvent.KEYCODE_6);
		mDialer.btn7.setTag(KeyEvent.KEYCODE_7);
		mDialer.btn8.setTag(KeyEvent.KEYCODE_8);
		mDialer.btn9.setTag(KeyEvent.KEYCODE_9);
		mDialer.btn0.setTag(KeyEvent.KEYCODE_0);
		mDialer.btnAsterisk.setTag(KeyEvent.KEYCODE_STAR);
		mDialer.btnHash.setTag(KeyEvent.KEYCODE_POUND);
		mDialer.btnBackspace.setTag(KeyEvent.KEYCODE_DEL);
	}

	@Deprecated
	private INotificationsUiController getStatusBarC() {
		// Status bar controller used by the dial, add-call and transfer paths to post warnings and
		// errors.
		return getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents();
	}

	private void redial() {
		// The last called number is preferred; the remote user of the active call is used only
		// when nothing was called before.
		String num = Controllers.get().phone.getLastCalled();
		CallData data = Controllers.get().phone.getActiveCall();
		if (TextUtils.isEmpty(num) && data != null)
			num = data.getRemoteUser();
			
		if(!TextUtils.isEmpty(num))
		{
			if (num.startsWith("sip:"))	{
				num = num.substring(4, num.length());
			}
			
			int index = num.indexOf( ";" );
			if( index > 0 )	{
				num = (String) num.subSequence(0, index);
			}
			
			if (!Controllers.get().settings.getBool(ESetting.ShowUriDomain) && num.indexOf('@') != -1) {
				if (Controllers.get().accounts != null) {
					Account a = Controllers.get().accounts.getPrimaryAccount();
					if (a != null) {
						String domain = a.getStr(EAccSetting.Domain);
						String callDomain = num.split("@")[1];
						if (callDomain.equals(domain))
							num = num.split("@")[0];
						else if (callDomain.contains(":") && callDomain.split(":")[0].equals(domain))
							num = num.split("@")[0];
					}
				}
			}

			// Redial only fills the box and puts the cursor at the end; the user presses dial
			// again to place the call.
			mDialer.edit.setText(num);
			mDialer.edit.setSelection(mDialer.edit.getText().length());
		}
	}

	/**
	 * @param val
	 *            Value to dial
	 */
	private int processDial(CharSequence val, String nickname, boolean usePrefRedial) {
		// Zero means no call was started; both call paths and the genband branch can leave it at
		// zero.
		int callId = 0;

		// An empty box turns the dial press into a redial fill-in and returns 0.
		if (TextUtils.isEmpty(val)) {
			// Call to the last person called if phone_dial field is empty
			redial();
		} else {
			// The text is normalized first, with formatting and dash stripping following the
			// settings, and the result must pass either the user-name or the phone-number check.
			String number = PhoneNumberUtils.getCompletelyGoodPhoneNumber(val.toString(), Controllers.get().settings.getBool(ESetting.FeaturePhoneNumberFormatting), Controllers.get().settings.getBool(ESetting.StripDash));
			// Invalid input posts an urgent warning and leaves the box unchanged so the user can
			// correct it.
			if (!Validator.isValidUserName(number) && !Validator.isValidPhoneNumber(number)) {
				StatusMessage status = new StatusMessage();
				status.Type = StatusMessage.EStatusMsgType.MSG_TYPE_URGENT;
				status.Title = LocalString.getStr(R.string.tWarning);
				status.Message = Html.fromHtml(LocalString.getStr(R.string.tDialNumberIncorrect1)).toString();
				getStatusBarC().sendNewMsg(status);
			} else {	
				// The prefix path is used only by prefixCall; the other paths place a generic call
				// with no named account unless a nickname is given.
				if (usePrefRedial) {
					callId = Controllers.get().phone.prefixCall(number, nickname, null);
				} else {
					callId = Controllers.get().phone.call(number, nickname, "", ECallType.Generic);
				}
				// A zero id posts the phone controller's last error to the status bar.
				if (callId == 0) {
					BriaError e = Controllers.get().phone.getLastError();
					StatusMessage statusMsg = new StatusMessage(e, EStatusMsgCategory.PHONE_CATEGORY);
					getStatusBarC().sendNewMsg(statusMsg);
					callId = 0;
				} else {
					// The box is cleared only after the call has started, so a failed attempt
					// keeps the typed number.
					mDialer.edit.setText("");
					// When genbandEnabled() is true, codes 100 and 101 show the wait dialog, and
					// the returned id is forced to 0 for every code, so callers never open the
					// call UI in this mode.
					if (Controllers.get().settings.genbandEnabled()) {
						int code = Controllers.get().phone.getGenbandSpecificCallCode();
						switch (code) {
							case 100:
							case 101:
								AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
								builder.setMessage(R.string.tCallInProgressWait).setCancelable(true).setPositiveButton(LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
										mGBAlertDialog = null;
									}
								});
								// An older wait dialog still showing is dismissed before the new
								// one replaces the field.
								if (mGBAlertDialog != null && mGBAlertDialog.isShowing()) {
									getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mGBAlertDialog);
								}
								mGBAlertDialog = builder.create();
								getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mGBAlertDialog);
								break;
						}
						callId = 0;
					}
				}
			}
		}
		
		return callId;
	}

	private int processAddCall(CharSequence val, String nickname) {
		// Same validation as processDial, but the box is cleared before the call is placed, so a
		// failed add call loses the typed number.
		int callId = 0;

		if (TextUtils.isEmpty(val)) {
			// Call to the last person called if phone_dial field is empty
			redial();
		} else {
			String number = PhoneNumberUtils.getCompletelyGoodPhoneNumber(val.toString(), Controllers.get().settings.getBool(ESetting.FeaturePhoneNumberFormatting), Controllers.get().settings.getBool(ESetting.StripDash));
		
			if (!Validator.isValidUserName(number) && !Validator.isValidPhoneNumber(number)) {
				StatusMessage status = new StatusMessage();
				status.Type = StatusMessage.EStatusMsgType.MSG_TYPE_URGENT;
				status.Title = LocalString.getStr(R.string.tWarning);
				status.Message = Html.fromHtml(LocalString.getStr(R.string.tDialNumberIncorrect1)).toString();
				getStatusBarC().sendNewMsg(status);
			} else {
				mDialer.edit.setText("");
				callId = Controllers.get().phone.call(number, nickname, "", ECallType.Generic); //add call
				// A failed add call posts a fixed message instead of the controller's last error.
				if (callId == 0) { //Add call failed
					String msg = LocalString.getStr(R.string.msgAddCallErrorBasic);
					getStatusBarC().sendNewStatusMsg(msg, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
				}
			}
		}
		
		return callId;
	}

	private boolean processTransfer(CharSequence val, String nickname) {
		// Without an active call nothing can be transferred and the caller keeps the transfer
		// state.
		CallData call = Controllers.get().phone.getActiveCall();
		if (call == null) {
			return false;
		}

		// With a single call and an empty box there is no target, so an error is posted and the
		// held call is resumed.
		if (Controllers.get().phone.getCallCount() <= 1 && TextUtils.isEmpty(val)) {
			// Can't transfer null to a call.. show error message and resume
			getStatusBarC().sendNewStatusMsg(LocalString.getStr(R.string.msgTransferError), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
			Controllers.get().phone.resume(call.getCallId());
			return false;
		} else {
			// Reached also with several calls and an empty box; the normalized value must pass the
			// same user-name or phone-number check.
			String number = PhoneNumberUtils.getCompletelyGoodPhoneNumber(val.toString(), Controllers.get().settings.getBool(ESetting.FeaturePhoneNumberFormatting), Controllers.get().settings.getBool(ESetting.StripDash));

			if (!Validator.isValidUserName(number) && !Validator.isValidPhoneNumber(number)) {
				StatusMessage status = new StatusMessage();
				status.Type = StatusMessage.EStatusMsgType.MSG_TYPE_URGENT;
				status.Title = LocalString.getStr(R.string.tWarning);
				status.Message = Html.fromHtml(LocalString.getStr(R.string.tDialNumberIncorrect1)).toString();
				getStatusBarC().sendNewMsg(status);
				return false;
			} else {
				// A transfer is started only when the call reports it possible; the box is cleared
				// and true tells onClick to end the transfer mode.
				if (call.isTransferPossible()) {
					Controllers.get().phone.transfer(call.getCallId(), number, nickname, false);
					getStatusBarC().sendNewStatusMsg(LocalString.getStr(R.string.tPhoneTabTransferringTo) + " " + number,	StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
					mDialer.edit.setText("");
					return true;
				} else {
					getStatusBarC().sendNewMsg(
							new StatusMessage(LocalString.getStr(R.string.tPhoneTabTransferNotPossible), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY));
				}
			}
		}
		// Every path that did not start a transfer returns false, so onClick leaves the
		// controller's transfer flag set.
		return false;
	}

	/**
	 * Enumeration for possible dialer modes
	 */
	public enum EDialerMode {
		/**
		 * Stored as the screen instance id and read by getDialerMode; Transfer swaps the dial icon
		 * and makes the dial button transfer the active call.
		 */
		Dial, Transfer
	}

	/**
	 * Replaces the box text without moving the cursor; null input is ignored.
	 */
	public void setPhoneNumber(String phoneNumber) {
		if(mDialer != null && phoneNumber != null )
			mDialer.edit.setText(phoneNumber);
	}

	@SuppressLint("SetTextI18n") 
	private void showCustomOptionsPopup(){
		// The popup opens when any of prefix, callback or pull calling is on, or when the
		// voicemail button is not hidden; otherwise nothing happens.
		if (Controllers.get().settings.isPrefixCallingEnabled() || Controllers.get().settings.isCallbackEnabled() || Controllers.get().settings.isPullCallEnabled() || !Controllers.get().settings.getBool(ESetting.FeatureHideVoiceMailButton)) {
			final Dialog dialog = new Dialog(getMainActivity());
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.phone_idle_actions);
			View llDialer = dialog.findViewById(R.id.phone_idle_accounts_llTitle);
			llDialer.setVisibility(View.VISIBLE);
			// The window attributes are changed in place before show, which pins the dialog to the
			// bottom at full width.
			ViewGroup.LayoutParams lp = dialog.getWindow().getAttributes();
			((WindowManager.LayoutParams) lp).gravity = Gravity.BOTTOM;
			((WindowManager.LayoutParams) lp).width = WindowManager.LayoutParams.MATCH_PARENT;
			dialog.show();

			// Each row is revealed only when its feature is active, and each row's click runs its
			// action and then dismisses the dialog through the dialog controller.
			if (Controllers.get().settings.isCallbackEnabled()){
				View llCallBack = dialog.findViewById(R.id.phone_idle_accounts_llCallBack);
				llCallBack.setVisibility(View.VISIBLE);
				TextView tvCallBack = (TextView) dialog.findViewById(R.id.phone_idle_accounts_tvCallBackNumber);
				tvCallBack.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callBack();
						if (dialog.isShowing()) {
							getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(dialog);
						}
					}
				});
			}

			// The pull-call row needs the same primary-account conditions as the flag in
			// updateVMButtonStatus: pull call enabled and a non-empty hand-off number.
			if (Controllers.get().settings.isPullCallEnabled()) {
				final Account acc = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
				if (acc != null && acc.getBool(EAccSetting.PullCallEnabled) && acc.getHandOffNumber() != null && !acc.getHandOffNumber().equals("")) {
					View llMVDivider = dialog.findViewById(R.id.phone_idle_accounts_llPullCall_div);
					llMVDivider.setVisibility(View.VISIBLE);
					View llPullCall = dialog.findViewById(R.id.phone_idle_accounts_llPullCall);
					llPullCall.setVisibility(View.VISIBLE);
					TextView tvPullCall = (TextView) dialog.findViewById(R.id.phone_idle_accounts_tvPullCallNumber);
					tvPullCall.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String handOffNumber = TextUtils.isEmpty(acc.getHandOffNumber()) ? null : acc.getHandOffNumber();
							int callId = Controllers.get().phone.call(handOffNumber, acc.getStr(EAccSetting.Nickname), "", ECallType.PullCall);
							if (callId == 0) {
								String errorMsg = getMainActivity().getResources().getString(R.string.tPullCallFailed);
								String title = getMainActivity().getResources().getString(R.string.tPullCall);
								getStatusBarC().sendNewErrorMsg(title, errorMsg, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
							}
							if (dialog.isShowing()) {
								getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(dialog);
							}
						}
					});
				}
			}

			if (Controllers.get().settings.isPrefixCallingEnabled()){
				View llPrDivider = dialog.findViewById(R.id.phone_idle_accounts_llPrefixCall_div);
				llPrDivider.setVisibility(View.VISIBLE);
				View llPrefixCall = dialog.findViewById(R.id.phone_idle_accounts_llPrefixCall);
				llPrefixCall.setVisibility(View.VISIBLE);
				TextView tvPrefixCall = (TextView) dialog.findViewById(R.id.phone_idle_accounts_tvPrefixCallNumber);
				// The label includes the number currently in the box, e.g. "1001" gives the
				// prefix-call text followed by " 1001".
				tvPrefixCall.setText(getMainActivity().getResources().getString(R.string.tPrefixCall) + " " + mDialer.edit.getEditableText().toString());
				tvPrefixCall.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						prefixCall();
						if (dialog.isShowing()) {
							getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(dialog);
						}
					}
				});
			}

			if(!Controllers.get().settings.getBool(ESetting.FeatureHideVoiceMailButton))
			{
				View llMVDivider = dialog.findViewById(R.id.phone_idle_accounts_llVoiceMail_div);
				llMVDivider.setVisibility(View.VISIBLE);
				View llVM = dialog.findViewById(R.id.phone_idle_accounts_llVoiceMail);
				llVM.setVisibility(View.VISIBLE);
				TextView tvVM = (TextView) dialog.findViewById(R.id.phone_idle_accounts_tvVoiceMail);
				tvVM.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callVoiceMail();
						if (dialog.isShowing()) {
							getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(dialog);
						}
					}
				});
			}
		} 
	}

	public void prefixCall()  {
		// Dials the box text through the prefix path, then clears the saved dialer number.
		String s = mDialer.edit.getEditableText().toString();
		Log.d(TAG, "Got prefix phone_dial " + s);
		if(processDial(s,"",true)==1)
		{
			//Show CallUI
			BriaVoipService.Instance().showCallUi("CALL_ACT_ORIGIN_DIALER_PREFIX", null);
		}
		// Cleared whether or not the call started, so onStart does not restore this number.
		Controllers.get().phone.setSavedDialerNumber(null);
	}

	public void callBack() {
		// Passes the raw box text, without the normalization or validation that processDial uses.
		String s = mDialer.edit.getEditableText().toString();
		Controllers.get().phone.callBack(s);
	}

	private void callVoiceMail() {
		// The Editable is changed in place and then set back on the box, so the voicemail number
		// replaces the typed text.
		Editable text = mDialer.edit.getText();
		Account primaryAccount = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
		String iMail = "";
		if (primaryAccount != null)
			iMail = Controllers.get().phone.getVoiceMailNumber(primaryAccount.getStr(EAccSetting.Nickname));

		// A missing primary account or an empty voicemail number posts an error and leaves the box
		// unchanged.
		if (primaryAccount == null || iMail == null || iMail.length() == 0) {
			String errorMsg = getMainActivity().getResources().getString(R.string.msgVMNumberNotPresent); 
			String title = getMainActivity().getResources().getString(R.string.msgVMNumberNotPresentTitle);			
			getStatusBarC().sendNewErrorMsg(title, errorMsg, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
		} else {
			text.clear();
			text.insert(0, iMail);
			mDialer.edit.setText(text);
			mDialer.edit.setSelection(text.length());
			getMainActivity().getUIController().playDTMF(24);
		}
	}

	public EDialerMode getDialerMode() {
		
		// A pending transfer in the phone controller always wins; otherwise the mode comes from
		// the screen key.
		EDialerMode mode = EDialerMode.Dial;

		// Check with Phone Manager for the next available dialer mode
		if (Controllers.get().phone.isAboutToTransfer())
			mode = EDialerMode.Transfer;
		else {
			if (Controllers.get().phone.isAboutToAddCall())
				Log.i(TAG,"Add Call scenario starting..");
			/* Check the next Dialing Mode set with the Back stack and show it
			 * If it's not found go with the defaults
			 */
			ArrayList<Object> ids = getScreenKey().getScreenInstanceId();
			// Only a key holding exactly one EDialerMode selects a mode; any other key falls back
			// to Dial.
			if (ids.size() == 1 && ids.get(0) instanceof EDialerMode) {
				mode = (EDialerMode) ids.get(0);
			} else {
				mode = EDialerMode.Dial;
			}
		}

		return mode;
	}

	private void updateDialIcon() {
		// Dial shows the call icon, Transfer the transfer icon; the layout is recolored after each
		// change.
		switch (getDialerMode()) {
			case Dial:
				mDialer.btnDialIcon.setImageResource(R.drawable.btn_dialpad_call_normal);
				break;
			case Transfer:
				mDialer.btnDialIcon.setImageResource(R.drawable.btn_transfer_add_call);
				break;
			default:
				Log.e(TAG, "updateDialerMode: Invalid dialer mode!");
		}
		mDialer.recolor(getScreenLayout());
	}

	private void clearNumberField() {
		// Clears the box, hides the soft keyboard and, from API 21, plays a ripple on the box.
		mDialer.edit.setText("");
		getMainActivity().forceHideKeyboard();
		if (Build.VERSION.SDK_INT >= 21) {
			Drawable background = mDialer.edit.getBackground();
			if (background instanceof RippleDrawable) {
				// The hotspot sits at the clear button's horizontal center on the bottom edge,
				// e.g. a 600 px box with an 80 px clear button gives x = 560.
				background.setHotspot(mDialer.edit.getWidth() - (mDialer.editClear.getWidth() / 2), mDialer.edit.getHeight());
			}
			// A press immediately followed by a release starts the ripple animation without a real
			// touch.
			mDialer.edit.setPressed(true);
			mDialer.edit.setPressed(false);
		}
		// The saved number is dropped too, so onStart does not bring back what was just cleared.
		Controllers.get().phone.setSavedDialerNumber(null);
		mDialer.edit.clearFocus();
	}

	@Override
	public boolean onLongClick(View view) {

		// Long-pressing dial picks the account for this call only; the primary account is not
		// changed.
		if (view.getId() == mDialer.btnDial.getId()) {
			final CharSequence phone_dial = mDialer.edit.getText();
			Log.d(TAG, "Got long phone_dial " + phone_dial);
			// An empty box consumes the long press and does nothing.
			if (phone_dial.length() <= 0) {
				return true;
			} else if (Controllers.get().accounts.getNumberActiveAccounts(EAccountType.Sip) <= 1) {
				Log.e(TAG, "There are less than two active accounts, no need to show chooser");
				return false;
			} else {
				mAccountSelectDialog = new AccountSelectDialog(getMainActivity(), Controllers.get().accounts.getAccountsProvider(), IAccountsFilter.ENABLED_SIP,
						Controllers.get().accounts.getPrimaryAccount(), new IAccountSelectDialogObserver() {

							@Override
							public void onAccountSelected(AccountSelectDialog dialog, Account account) {
								dialog.dismiss();
								Log.d(TAG, "onAccountSelected " + account.getStr(EAccSetting.AccountName));
								// phone_dial is the box's live Editable, so the number dialed is
								// whatever the box holds when the account is picked.
								if (processDial(phone_dial, account.getStr(EAccSetting.Nickname),false)==1)
								{
									//Show CallUI
									BriaVoipService.Instance().showCallUi("CALL_ACT_ORIGIN_DIALER_PREFIX", null);
								}
							}
						});
				mAccountSelectDialog.show();
				return true;
			}
		} else if (view.getId() == mDialer.btn0.getId()) {
			// Long-pressing zero types '+' when the box is under the cap and plays its tone.
			if (mDialer.edit.getText().length() < EDIT_BOX_MAX_SIZE) {
				mDialer.edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PLUS));
				playPressedButtonSound(KeyEvent.KEYCODE_PLUS);
			}
			return true;
		} else if (view.getId() == mDialer.btnBackspace.getId()) {
			// Long-pressing backspace clears the whole number instead of one character.
			clearNumberField();
			return true;
		} else if (view.getId() == mDialer.btn1.getId()) {
			// Only reachable when LongPressOneForVoicemail added key 1 to the long-press list;
			// without a primary account nothing is dialed.
			Account acc = Controllers.get().accounts.getPrimaryAccount();
			if (acc != null) {
				Controllers.get().phone.callVoiceMail(acc.getStr(EAccSetting.Nickname));
			}
			return true;
		} else if (view.getId() == mDialer.companyLogo.getId()) {
			// In debug mode, long-pressing the logo opens the call UI with a fake-call origin.
			if (ClientConfig.get().isDebugMode()) {
				BriaVoipService.Instance().showCallUi("CALL_ACT_ORIGIN_FAKE_CALL", null);
			}
			return true;
		} else {
			Log.e(TAG, "Unexpected id: v.getId() = " + view.getId());
		}
		return false;
	}

	@SuppressLint("NewApi") 
	@Override
	public void onClick(View v) {
		// Before handling the view, the quick-menu flag is raised when pull call is fully
		// configured on the primary account; it is only ever set here, never cleared.
		Account primaryAccount = Controllers.get().accounts.getPrimaryAccount();
		if (primaryAccount != null && (mQSMenu == false))
		{
			boolean pullCallAvailable = Controllers.get().settings.getBool(ESetting.FeaturePullCall)
					&& primaryAccount.getBool(EAccSetting.PullCallEnabled)
					&& primaryAccount.getHandOffNumber() != null
					&& !primaryAccount.getHandOffNumber().equals("");
			if (pullCallAvailable)
			{
				mQSMenu = true;}
		}
		if (v.getId() == mDialer.btnDial.getId()) {
			final Editable text = mDialer.edit.getText();
			Log.d(TAG, "Got phone_dial " + text);

			Log.d(TAG,"Is about to transfer = " + Controllers.get().phone.isAboutToTransfer());

			// In Dial mode an existing call turns the press into an add call, otherwise into a new
			// call; Transfer mode hands the text to processTransfer.
			switch (getDialerMode()) {
				case Dial:
					if (Controllers.get().phone.getCallCount() > 0)	{
						if(processAddCall(text, "") == 1)
						{
							//Show CallUI
							BriaVoipService.Instance().showCallUi("CALL_ACT_ORIGIN_DIALER_ADD", null);
						}
					}
					else	{
						if(processDial(text, "",false)==1)
						{
						//Show CallUI
						BriaVoipService.Instance().showCallUi("CALL_ACT_ORIGIN_DIALER_CALL", null);
						}
					}
					break;
				case Transfer:
					// The controller leaves transfer mode only after a transfer has actually
					// started.
					if (processTransfer(text, ""))	{
						Controllers.get().phone.setAboutToTransfer(false);
					}
					break;
				default:
					Log.e(TAG, "onClick: Invalid dialer mode!");
			}
			// clear the saved number after call has been initiated
			Controllers.get().phone.setSavedDialerNumber(null);
		} else if (v.getId() == mDialer.btnVoicemail.getId()) {
			sendAnalyticsReport(EAnalyticsEvents.EAnalyticsEvent_AccessVoicemail);
			// When Utils.isPhytter() is true, the button only fills the box with the voicemail
			// number and places no call.
			if (Utils.isPhytter()) {
				Account account = Controllers.get().accounts.getPrimaryAccount();
				String vm = account == null ? null : Controllers.get().phone.getVoiceMailNumber(account.getStr(EAccSetting.Nickname));
				if (!TextUtils.isEmpty(vm)) {
					mDialer.edit.setText(vm);
					mDialer.edit.setSelection(vm.length());
				}
			} else {
				// VM button pressed
				// Show custom options if for callback/quicktart/callfromphone

				if (mQSMenu)
				{

					// Recomputed here because the flag at the top of onClick only sets mQSMenu and
					// keeps no pull-call result.
					boolean pullcall = false;
					if(primaryAccount != null) {
						pullcall = Controllers.get().settings.getBool(ESetting.FeaturePullCall)
								&& primaryAccount.getBool(EAccSetting.PullCallEnabled)
								&& primaryAccount.getHandOffNumber() != null
								&& !primaryAccount.getHandOffNumber().equals("");
					}
					// Quick start needs either an available call mode or a configured pull call;
					// otherwise a network error is posted.
					if (Controllers.get().phone.isCallModeAvailable() || pullcall) {
						// Reached from an add call, the button returns to the call UI instead of
						// opening quick start.
						if (invokedFromAddCall)	{
							//Show CallUI
							BriaVoipService.Instance().showCallUi("CALL_ACT_ORIGIN_QUICK_START", null);
						}
						else	{
							Log.e(TAG, "show eQuickStart screen!");
							// the quick start's callback and prefix call take the number typed here
							Controllers.get().phone.setSavedDialerNumber(mDialer.edit.getText().toString());
							getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().switchToState(IPhoneUIEvents.EPhoneUIState.eQuickStart);
						}
					} else {
						String title = LocalString.getStr(R.string.tQuickStartDisabled);
						String msg = LocalString.getStr(R.string.tNoWlanInternetAccess);
						getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewErrorMsg(title, msg, StatusMessage.EStatusMsgCategory.NETWORK_CATEGORY);
					}

				} else if (Controllers.get().settings.getBool(ESetting.GrabCallShowOnDialpad)) {
					// Grab call moves the call to the primary account over VoIP; without a primary
					// account nothing happens.
					if (primaryAccount != null)
						Controllers.get().phone.pushToVoip(primaryAccount.getStr(EAccSetting.Nickname));
				} else if (Controllers.get().settings.isCallbackEnabled() || Controllers.get().settings.isPrefixCallingEnabled()) {
					showCustomOptionsPopup();
				} else {
					callVoiceMail();
				}
			}
		} else if (v.getId() == mDialer.editClear.getId()) {
			clearNumberField();
		} else if (v.getId() == mDialer.accountIcon.getId()) {
			// Unlike the dial-button long press, picking an account here makes it the primary
			// account.
			mAccountSelectDialog = new AccountSelectDialog(getMainActivity(), Controllers.get().accounts.getAccountsProvider(), IAccountsFilter.ENABLED_SIP,
					Controllers.get().accounts.getPrimaryAccount(), new IAccountSelectDialogObserver() {

						@Override
						public void onAccountSelected(AccountSelectDialog dialog, Account account) {
							dialog.dismiss();
							if (Controllers.get().accounts != null) {
								Controllers.get().accounts.setPrimaryAccount(account);
							}
						}
					});
			mAccountSelectDialog.show();
		} else if (v.getId() == mDialer.overflowIcon.getId()) {
			if (getMainActivity() != null) {
				// The popup is anchored to a separate anchor view and filled by the activity's own
				// options-menu preparation, so it shows the same items as the activity menu.
				mPopupOptionsMenu = new PopupMenu(getMainActivity(), mDialer.overflowAnchor);
				getMainActivity().onPrepareOptionsMenu(mPopupOptionsMenu.getMenu());
				mPopupOptionsMenu.show();
				// Menu item clicks go to the activity; onStop removes this listener again.
				mPopupOptionsMenu.setOnMenuItemClickListener(getMainActivity());
			}
		} else if (v.getId() == mDialer.companyLogo.getId()) {
			sendAnalyticsReport(EAnalyticsEvents.EAnalyticsEvent_AccessHelpSettings);
			// The help URL is used only when web help is enabled and the URL setting is not empty.
			String sResourceUrl = Controllers.get().settings.getStr(ESetting.HelpServerUrl);
			if (Controllers.get().settings.getBool(ESetting.FeatureWebHelp) && !TextUtils.isEmpty(sResourceUrl)) {
				// The "${langCode}" placeholder becomes the locale's language code, e.g. "en" on
				// an English device.
				sResourceUrl = sResourceUrl.replace("${langCode}", getMainActivity().getResources().getConfiguration().locale.getLanguage());
				sResourceUrl = sResourceUrl.toString();
				sResourceUrl = LocalString.getBrandedString(sResourceUrl);
				// When isGoodDynamicsBuild() is true, the URL goes to a dialog from
				// AppKineticsHandler, and an error dialog replaces it if no handler app is found.
				if (Utils.isGoodDynamicsBuild()) {
					try {
						mGoodAppKineticsDialog = AppKineticsHandler.createDialogForBrowserHandler(getMainActivity(), sResourceUrl);
						getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mGoodAppKineticsDialog);
					} catch (NoGoodServiceAppFoundException e) {
						mGoodAppKineticsDialog = AppKineticsHandler.createNotFoundErrorDialog(getMainActivity());
						getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mGoodAppKineticsDialog);
					}
				} else {
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					// The whole URL is lower-cased before parsing and opened as text/html in a
					// browsable activity.
					intent.setDataAndType(Uri.parse(sResourceUrl.toLowerCase()), "text/html");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					
					// With no activity able to open the URL, the error is only logged.
					try {
						getMainActivity().startActivity(intent);
					} 	catch (ActivityNotFoundException e)	{
						Log.e(TAG, "Open help url error: " + e);
					}
				}
			}
		} else {
			// Input stops at EDIT_BOX_MAX_SIZE. With 63 characters in the box, further presses
			// other than backspace neither type nor play a tone.
			if (v.getTag() != null && v.getTag() instanceof Integer && (mDialer.edit.getText().length() < EDIT_BOX_MAX_SIZE || (Integer) v.getTag() == KeyEvent.KEYCODE_DEL)) {
				// The key event goes to the box's own key handling, which inserts the digit or
				// symbol at the cursor or, for KEYCODE_DEL, deletes one character.
				mDialer.edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, (Integer) v.getTag()));
				// assignClickListeners disabled platform sounds, so this warning flags a key that
				// would play a second sound next to the DTMF tone.
				if (v.isSoundEffectsEnabled()) {
					Log.w(TAG, "!!!! Sound Effect Enabled for " + v.getTag());
				}
				playPressedButtonSound((Integer) v.getTag());
			}
		}
		// After every click the email-address input type is applied again, unless the native
		// keyboard is disabled on the dial pad.
		if(!Controllers.get().settings.getBool(ESetting.DisableNativeKeyboardOnDialpad))	{
			mDialer.edit.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);  
		}
	}

	@Override
	public void onAccountStatusChanged(Account a) {
		// Any account status change redraws the whole screen through onRefresh.
		onRefresh();

	}

	@Override
	public void onPrimaryAccountChanged(Account account) {
		onRefresh();
	}

	@Override
	public void onAccountsChanged(AccountsChangeInfo res) {}

	@Override
	public void onAccountVMNumberChanged(VoiceMail vm) {}

	public void onVpnConnectionFailed(int resId, String error) {}

	public void onSetPhoneNumber(String num) {
		getMainActivity().setSelectedTab(ENavigation.Phone);
		
		if (!Controllers.get().settings.getBool(ESetting.ShowUriDomain) && num.contains("@")) {
			java.util.StringTokenizer st = new StringTokenizer(num, "@");
			mDialer.edit.setText(st.nextToken());
		} else {
			mDialer.edit.setText(num);
		}
	}

	public void onDataConnectionStatusChanged(EConnType networkType) {
		Log.i(TAG, "onDataConnectionStatusChanged() - "+networkType);
		// Losing all data connectivity while calls exist shows a long toast and plays a tone; the
		// screen refreshes in every case.
		if (networkType ==  EConnType.None) {
			if(Controllers.get().phone.getCallListCopy().size() > 0){
				String msg = LocalString.getStr(R.string.sbDataConnectionLost);
				CustomToast.makeCustText(getMainActivity(), msg, Toast.LENGTH_LONG).show();
				// Play tone to notify the user
				getMainActivity().getUIController().playDTMF(24);
			}
		}
		onRefresh();
	}

	@Override
	public void OnDisplayMessage(String arg0) {}

	@Override
	public void onPhoneStateChanged(EPhoneState phoneState) {
		// Only a call ending or the phone going idle triggers a refresh; all other phone states
		// are ignored.
		boolean pressed = false;
		if ((phoneState == IPhoneCtrlEvents.EPhoneState.eCallEnded || phoneState == IPhoneCtrlEvents.EPhoneState.eIdle)) {
			pressed = true;
		}
		if (pressed) {
			onRefresh();
		}
	}

	@Override
	public void OnUIEventCallback(int arg0, Object[] arg1) {}

	@Override
	public void OnPktLossInfo(int arg0) {}

	@Override
	public void OnNewCommLog(ICommLog arg0) {}

	@Override
	public void OnMissedCall() {}

	@Override
	public void OnGoodQualityProven() {}

	@Override
	public void onNoAudioFix(CallData call, EConnType networkType) {}

	@Override
	public void OnPowerManagerActivate() {}

	@Override
	public void OnPowerManagerDeactivate() {}

	@Override
	public void OnKeyguardEnable() {}

	@Override
	public void OnKeyguardDisable() {}

	@Override
	public void onIncomingCallUiNeeded() {}

	@Override
	public void OnManualHandoff(boolean manualHandoff) {}

	@Override
	public void OnWiredHeadsetStateChanged(boolean isConnected) {}

	@Override
	public void OnBluetoothStateChanged(boolean isConnected) {}

	@Override
	public void onPoorNetworkQuality(boolean warning) {}

	@Override
	public void onCallQualityChanged(int callQuality) {}

	@Override
	public void OnCallDataUpdated(CallData call) {}

	@Override
	public void OnNativeCallTerminated() {}

	public void OnVQmonAlert(int code, int priority, int value, String message) {}

	@Override
	public void OnVQmonServerPostFinished(boolean success, Exception lastException) {}
	
	@Override
	public void onMicrophoneMuteChanged() {
		
	}
	
	@Override
	public void onForceCallUi() {}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handled keys return true so they are not passed on.
		boolean result = true;
		// Search and a menu key's first repeat are swallowed so neither opens anything from the
		// dialer.
		if (keyCode == KeyEvent.KEYCODE_SEARCH || (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 1)) {
			// consumed without further handling
		} else {
			// A first press of the hardware call key passes the box text straight to phone.call;
			// an empty box does nothing.
			if (keyCode == KeyEvent.KEYCODE_CALL && event.getRepeatCount() == 0) {
				CharSequence number = mDialer.edit.getText();
				if (!TextUtils.isEmpty(number)) {
					Controllers.get().phone.call(number.toString(), "", "", ECallType.Generic);
				}
			} else {
				// Every other key, including call-key repeats, goes to the base screen.
				result = super.onKeyDown(keyCode, event);
			}
		}
		return result;
	}

	public void setDialerField(String val) {
		// Unlike setPhoneNumber, this also moves the cursor to the end of the new text.
		if(mDialer != null && mDialer.edit != null && val != null)	{
			mDialer.edit.setText(val);
			mDialer.edit.setSelection(val.length()); 
		}
	}

	/**
	 * Plays the DTMF tone matching the pressed dialpad key.
	 */
	private void playPressedButtonSound(int keyCode) {
		// Digits map to tones 0 to 9, star to 10 and pound to 11; backspace and any unlisted key
		// code get tone 24.
		int tone = -1;
		switch(keyCode){
		case KeyEvent.KEYCODE_DEL: tone = 24; break;
		case KeyEvent.KEYCODE_0: tone = 0; break;
		case KeyEvent.KEYCODE_1: tone = 1; break;
		case KeyEvent.KEYCODE_2: tone = 2; break;
		case KeyEvent.KEYCODE_3: tone = 3; break;
		case KeyEvent.KEYCODE_4: tone = 4; break;
		case KeyEvent.KEYCODE_5: tone = 5; break;
		case KeyEvent.KEYCODE_6: tone = 6; break;
		case KeyEvent.KEYCODE_7: tone = 7; break;
		case KeyEvent.KEYCODE_8: tone = 8; break;
		case KeyEvent.KEYCODE_9: tone = 9; break;
		case KeyEvent.KEYCODE_STAR: tone = 10; break;
		case KeyEvent.KEYCODE_POUND: tone = 11; break;
		default: tone = 24;
		}

		// The tone is skipped when the screen has no activity.
		if (getMainActivity() != null) {
			getMainActivity().getController().playDTMF(tone);
		}		

	}

	public void onBarStatusMessageChanged(String m) {}

	public void onBarStatusIconChanged(int r) {}

	public void onBarStatusPresenceChanged(String p) {}

	@Override
	public void onNewStatusMessage(StatusMessage m) {
		try{
			// Any new status message closes a showing wait dialog, and errors while closing it are
			// ignored.
			if(mGBAlertDialog!=null && mGBAlertDialog.isShowing()){
				getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mGBAlertDialog);
				mGBAlertDialog=null;
			}	 
		}
		catch(Exception e){}
	}

	protected TextWatcher mPhoneNumberTextWatcher = new TextWatcher()	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void afterTextChanged(Editable s) {
			if (getMainActivity() != null) {
				// The clear button is shown whenever the box holds any character, spaces included.
				if (s.toString().length() > 0) {
					mDialer.editClear.setVisibility(View.VISIBLE);
				} else {
					mDialer.editClear.setVisibility(View.GONE);
				}
				// Size is chosen from the trimmed length: 0 to 7 characters use the default size,
				// 8 to 13 the smaller one and 14 or more the smallest, e.g. "+1 555 0100" (11
				// characters) gets the smaller size.
				int l = s.toString().trim().length();
				int defaultsize = getMainActivity().getResources().getInteger(R.integer.textSizePhoneBox);
				int smaller = getMainActivity().getResources().getInteger(R.integer.textSizePhoneBoxSmaller);
				int smallest = getMainActivity().getResources().getInteger(R.integer.textSizePhoneBoxSmallest);
				if (8 <= l && l < 14) {
					mDialer.edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, smaller);
				} else if (14 <= l) {
					mDialer.edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallest);
				} else {
					mDialer.edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, defaultsize);
				}

				// When DeveloperUtils.react accepts the text, its message is shown and the box is
				// cleared, which runs this watcher again with empty text and hides the clear
				// button.
				if (DeveloperUtils.react(mDialer.edit.getText().toString(), getMainActivity())) {
					CustomToast.makeCustText(getMainActivity(), DeveloperUtils.lastMessage, Toast.LENGTH_SHORT).show();
					mDialer.edit.setText("");
				}
			}
		}
	};
}
