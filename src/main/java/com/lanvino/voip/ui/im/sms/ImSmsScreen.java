/*
 * Composes and sends SMS messages for the session the IM UI controller last used. onCreate looks
 * up that session's contact, either by contact id or by address in a second contact directory when
 * that directory is enabled. It then fills either a "Send From" chooser with the contact's numbers
 * or a free recipient chip field. Text watchers keep the message field, send button, character
 * counter and recipient limit in step with the user's typing. checkMessageAndSend collects and
 * sanitizes recipients, checks the account, starts one SMS session per recipient and opens the
 * conversation screen. Saving and restoring screen state, canned messages, voice input and a
 * permission-gated contact view all work through the same view wrapper and session field.
 */
package com.lanvino.voip.ui.im.sms;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.ex.chips.RecipientEntry;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactDataPhoneNumberPair;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.EmoticonUtils;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.all.ContactsAddToExisting;
import com.lanvino.voip.ui.contacts.base.interfaces.IContactsAddToExistingCallback;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.im.canned.CannedIM;
import com.lanvino.voip.ui.im.canned.ICannedIMChooseCallback;
import com.lanvino.voip.ui.im.canned.ImCannedMessageListAdapter;
import com.lanvino.voip.ui.im.chips.ChipsRecipientAdapter;
import com.lanvino.voip.ui.im.chips.OnClearRunnable;
import com.lanvino.voip.ui.im.chips.OnSelectChipRunnable;
import com.lanvino.voip.ui.im.chips.OnShowContactRunnable;
import com.lanvino.voip.ui.im.conversation.ImMessageScreenOptionsWrapper;
import com.lanvino.voip.ui.im.misc.IMBaseScreen;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.good.gd.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class ImSmsScreen extends IMBaseScreen 
                          implements View.OnClickListener,
                                     View.OnKeyListener,
                                     IPermissionCallback,
                                     IContactsAddToExistingCallback,
                                     ICannedIMChooseCallback,
                                     OnShowContactRunnable,
                                     IPhoneUIObserver{
	private static final String LOG_TAG = ImSmsScreen.class.getSimpleName();
	
	/**
	 * Which input had focus when state was saved; stored under "ImSmsScreenFocus" and read back in
	 * onRestoreScreenState to choose where the keyboard opens.
	 */
	public enum EImSmsScreenFocus {ENone, EMessageTo, EMessageText};
	
	/**
	 * View wrapper over the inflated layout; every method reaches the recipient field, message
	 * text, buttons and counter through it.
	 */
	private ImSmsScreenWrapper mScreen;
	
	/**
	 * Created anew in each displayCannedIM call; onClick reads its label view, and both ways of
	 * choosing a message dismiss it.
	 */
	private Dialog mCannedMsgsDialog;
	private ImCannedMessageListAdapter mCannedAdapter;
	/**
	 * Session being composed for; onCreate takes it from the controller's last session, and each
	 * session checkMessageAndSend starts replaces it, so back handling and later sends act on the
	 * newest one.
	 */
	private ImSession mImSession;
	private ContactsAddToExisting mContAdd2ExistingDlg;

	/**
	 * Entries are stored as number + "#" + subtype, e.g. "5550100#2", and read back by splitting
	 * at the first "#".
	 */
	private List<String> mContactPhones = new ArrayList<String>();	 //needed for to resolve which phone has been choosen from "Send From" button
	private List<String> mContactLabels = new ArrayList<String>();   // displayed in "Send From" button for various selections, is in format like Mobile: 123345765
	/**
	 * Index of the number chosen in the Send From chooser, used on mContactLabels for display and
	 * on mContactPhones for sending; onCreate resets it to 0.
	 */
	private int mSelectedItemPosition;
	/**
	 * Set by checkForTooManyRecipients when the chip count exceeds MaxSmsRecipients;
	 * checkMessageAndSend refuses to send while it is true.
	 */
	private boolean mTooManyRecipients = false;
	/**
	 * Kept so an incoming VoIP call can dismiss an open error dialog; the dialog's OK button
	 * clears it again.
	 */
	private Dialog mErrorDialog;
	/**
	 * Copy of the ShowUriDomain setting read in onCreate; when false, shown and stored numbers
	 * lose everything from "@" on.
	 */
	private boolean showUriDomain = false;
	private Dialog mMoreOptionsDialog;
	/**
	 * Cleared of all callbacks and messages in onStop.
	 */
	private Handler mHandler = new Handler();
	/**
	 * These flags mark onRestoreScreenState and onCreate as running; while either is set,
	 * updateAbilityToAddRecipients and its input filter do nothing, so filling the fields from
	 * code never shows the limit toast.
	 */
	boolean mIsScreenStateRestoring = false;
	boolean mIsScreenStateCreating = false;
	/**
	 * Contact id and address handed to run(long, String); -1 means no stored contact, which makes
	 * handleOnShowContactRunnable open an edit screen for a new contact instead of the contact
	 * view.
	 */
	private long mContactId = -1;
	private String mSelectedText = "";
	
	/**
	 * Wires listeners once per screen instance; onCreate later fills the fields for the current
	 * session.
	 */
	public ImSmsScreen(MainActivity aMainActivity) {
		super(aMainActivity);
		mScreen = new ImSmsScreenWrapper(getScreenLayout());
		
		
		mScreen.getMessageText().setOnKeyListener(this);
		mScreen.getBtnSendFrom().setOnClickListener(this);
		mScreen.getSendBtn().setOnClickListener(this);
		mScreen.getMessageToBtn().setOnClickListener(this);
		// The chips adapter gets the contacts, settings and phone controller events so it can
		// suggest recipients while the user types.
		mScreen.getMessageTo().setAdapter(new ChipsRecipientAdapter(getMainActivity(), getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents(), getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents(),  getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents(), mScreen.getMessageTo()));
		mScreen.getMessageTo().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            //Move focus to the message text on softwarekeyboard action "Done" or "Next" when recipients are entered: 
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            	boolean bSentMessage = false;
            	
            	// Only a DONE or NEXT action that arrives without a key event, or on key down,
            	// moves focus, and only when the recipient field holds non-blank text; returning
            	// false otherwise leaves the action to the default handling.
            	if( (actionId == EditorInfo.IME_ACTION_DONE ||
            			actionId == EditorInfo.IME_ACTION_NEXT) &&
                    	(event == null ||
                    	 event.getAction() == KeyEvent.ACTION_DOWN) && TextUtils.isEmpty(mScreen.getMessageTo().getText().toString().trim()) == false ){
        		    mScreen.getMessageText().requestFocus();
        		    bSentMessage = true;
                }
                return bSentMessage;
            }
        });
		mScreen.getMessageTo().setOnSelectChipRunnable(new OnSelectChipRunnable() {
			@Override
			public void run() {
				// Focus is moved only after the first chip, and not while the input method runs
				// fullscreen.
				if(mScreen.getMessageTo().getRecipientsCount() == 1) {
					InputMethodManager imm = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					if(imm ==null || !imm.isFullscreenMode()){
	            		mScreen.getMessageText().requestFocus(); //Workaround: The chip gains the focus after being entered, so we loose focus on MesageText. Restore focus by hand.
					}
				}
			}
		});
		mScreen.getMessageTo().setOnShowContactRunnable(this);
		// Clearing the recipient field also wipes the message body, including any text the input
		// method is still composing.
		mScreen.getMessageTo().setOnClearRunnable(new OnClearRunnable() {
			@Override
			public void run() {
				mScreen.getMessageText().clearComposingText();
				mScreen.getMessageText().setText("");
			}
		});
		mScreen.getMessageTo().setControllerReferences(getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents(), getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents());
		mScreen.getMessageText().setText("");
		
		((TextView)mToolbar.findViewById(R.id.screen_toolbar_title)).setText(R.string.tSmsStatusBarTickerText);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.im_sms_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.ImSmsScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Im;
	}
	
	@Override
	protected void onCreate() {
		// Set first and cleared as the last step, so recipient-limit checks that fire while the
		// fields are being filled are skipped.
		mIsScreenStateCreating = true;
		super.onCreate();
		
        // Restart the conversation cycle on the ImSession Object
        mImSession = mImUICtrl.getLastIMSession();
        
        // If the screen has been shifted back to sms session from the ImConversationScreen
        // than we should replace the title with proper attributes. 
        // Doesn't work for file transfer
        String anAddress = mImSession.getRemoteAddress();
		// Stays null when neither lookup finds a match, which leads to the free recipient field
		// below (Case 4).
		ContactFullInfo mContactFullData = null;
		
		// A positive contact id on the session takes priority; the address lookup runs only
		// otherwise, and never for addresses carrying the "#SMS_SESSION#" marker.
		if(mImSession.getContactId() > 0) {
			mContactFullData = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().getFullContactData(mImSession.getContactId()); 
        }
		// For Genband search the remote address in all the genband contacts. 
        else if (mSettingsUICtrl.genbandEnabled() && anAddress != null && !anAddress.contains("#SMS_SESSION#")) {
        	IGenbandContactUICtrlEvents genbandContUICtrlEvents = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents();
        	List<GenbandContactDataObject> genbandContList = genbandContUICtrlEvents.getContactByAddress(anAddress, mImSession.getAccountId());
        	
        	// When the full address finds nothing, the part before "@" is retried as a number,
        	// e.g. "5550100@host" is retried as "5550100".
        	if(genbandContList == null || genbandContList.isEmpty()){
        		int indexOf = anAddress.indexOf("@");
        		if(indexOf != -1){
        			String anAddress2 = anAddress.substring(0, indexOf);
        			genbandContList = genbandContUICtrlEvents.getContactByNumber(anAddress2, mImSession.getAccountId());
        		}
        	}
        	// Only the first match is used.
        	GenbandContactDataObject genbandContactData =
        			genbandContList != null && !genbandContList.isEmpty() ? genbandContList.get(0) : null;
        	mContactFullData = genbandContactData != null ? GenbandContactDataConversion.getFriendsContactFullInfo(genbandContactData) : null;
        }	
        
        String title = null;
        // A contact name becomes the title only for sessions without a MUC room; room sessions
        // show participant names.
        if (mImSession.getMUCRoom() == null && mContactFullData != null) {
        	title = mContactFullData.getDisplayName();
        }
        else {
         	title = mImSession.getParticipantNames();
        }
        
        // A blank title, or the "no participants" text, falls back to the generic SMS title.
        if (title == null || title.trim().isEmpty()|| title.equals(getMainActivity().getString(R.string.tNoParticipants))){
            String noParticipantString = getMainActivity().getString(R.string.tSmsStatusBarTickerText);
            title = noParticipantString;
        }
        
    	((TextView)mToolbar.findViewById(R.id.screen_toolbar_title)).setText(title);

    	// Watchers and filters are dropped before the fields are filled from code, so those
    	// setText calls do not run the watcher logic; both watchers are attached again near the
    	// end of this method.
    	mScreen.getMessageText().removeTextChangedListener(mMessageTextWatcher);
        mScreen.getMessageTo().removeTextChangedListener(mMessageToWatcher);
        mScreen.getMessageTo().setFilters(new InputFilter[0]);
        
        // With SMS disabled, the screen removes its container and returns before attaching the
        // phone observer.
        if( mSettingsUICtrl.getBool(ESetting.Sms) == false ) {
        	
        	getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
        	return;
        }
        else {
        	// Attached here and detached in onDestroy; it delivers onPhoneStatusChanged.
        	getMainActivity().getUIController().getPhoneUICBase().getObservable().attachObserver(this);
        }
        
        Log.d(LOG_TAG, "onCreate() called");
      
        // Make sure that we are using the default selected item
        mSelectedItemPosition = 0;
        
        // Case 1 - Check for the Limit SMS Composition preference. 
		if(mSettingsUICtrl.getBool(ESetting.FeatureLimitSMSCompositionLength)){
			setMessageLimit();
		}
        
        // Init the recipient list
        initRecipientList();
        
        showUriDomain = mSettingsUICtrl.getBool(ESetting.ShowUriDomain);
        
        if (null != mContactFullData) {
            mScreen.getMessageTo().setText("");
            mContactPhones.clear();
            mContactLabels.clear();
      
        	// When another address fails (session filed with same address:30) and user resends from ImMessageScreen to this screen,
        	// we need to preselect that addres in "send from" button - recognise this situation by prefix #SMS_SESSION#
            String anAddress2set = null;
        	// For an address with the "#SMS_SESSION#" marker, the text after the marker is used
        	// without its "@" part, e.g. "x#SMS_SESSION#5550100@host" gives "5550100". If that
        	// text starts with "@", nothing is preselected. If split returns one piece, as when
        	// the marker ends the string and String.split drops the trailing empty part, the whole
        	// address is kept.
        	if(mImSession.getRemoteAddress().contains("#SMS_SESSION#")){
        		String[] splitCarret = mImSession.getRemoteAddress().split("#SMS_SESSION#");
        		if(splitCarret.length > 1){
        			String sessionAddress = splitCarret[1];
        			if(!sessionAddress.startsWith("@")){
        				int indexOf = sessionAddress.indexOf("@");
        				anAddress2set = indexOf != -1 ? sessionAddress.substring(0, indexOf) : sessionAddress;
        			}
        		}
        		else{
        			anAddress2set = mImSession.getRemoteAddress();
        		}
        	}
        	else{
        		anAddress2set = mImSession.getRemoteAddress();
        	}
        	
            mScreen.getMessageToLayout().setVisibility(View.GONE);
            mScreen.getBtnSendFrom().setVisibility(View.VISIBLE);

            // Read the original source of the session and display the accordingly
            // Case NUM_2 - In case if multiple mobile numbers are there. 
            if (null != mContactFullData.getPhones() && !mContactFullData.getPhones().isEmpty()) {
                // Only phones with a non-empty number are added, each to both lists, with a label
                // such as "Mobile: 5550100" built from the subtype text.
                for (PhoneNumber p : mContactFullData.getPhones()) {
                    if (!TextUtils.isEmpty(p.getNumber())) {
                        addContactPhone(p);
                        mContactLabels.add(p.getSubTypeString() + ": " + p.getNumber());
                    }
                }
            }

            
            // The SIP address gets subtype -888, which checkMessageAndSend uses to keep it as
            // entered instead of reducing it to digits.
            if (Utils.isCompatible(Build.VERSION_CODES.GINGERBREAD) && !TextUtils.isEmpty(mContactFullData.getSipAddress()) ) {  
                addContactPhone(mContactFullData.getSipAddress(), -888);
                mContactLabels.add(LocalString.getStr(R.string.ce_contact_sip_address_label) + ": " + mContactFullData.getSipAddress());
            }
            
            // Softphone labels use getNumber(showUriDomain) rather than the plain number.
            if (mContactFullData.getSoftphones() != null && !mContactFullData.getSoftphones().isEmpty()){
            	
            	for (PhoneNumber p : mContactFullData.getSoftphones()){
            		addContactPhone(p);
            		mContactLabels.add(LocalString.getStr(R.string.tPhoneTypeSoftphone) + ": " + p.getNumber(showUriDomain));
            	}
            }

            if (mContactLabels.size() > 0) {
            	// Case 1 - Single Mobile Number in a contact details
                mScreen.getMessageToLayout().setVisibility(View.GONE);
                mScreen.getBtnSendFrom().setVisibility(View.VISIBLE);
                mScreen.getBtnSendFrom().setText(mContactLabels.get(mSelectedItemPosition));
                // The preselected address is compared with the text after the first ":" of each
                // label, with both cut at "@"; e.g. the label "Mobile: 5550100" yields "5550100".
                // With no match, the first label stays selected.
                if (anAddress2set != null){
                	if(anAddress2set.contains("@")){
                		int indexOf = anAddress2set.indexOf("@");
                		anAddress2set = anAddress2set.substring(0, indexOf);
                	}
                	for (String contactLabelString : mContactLabels) {
                        String[] splitDoubleDot = contactLabelString.split(":");
                        if(splitDoubleDot.length > 1){
                            String splitItem = splitDoubleDot[1].trim();
                            if(splitItem.contains("@")){
                            	int indexOf = splitItem.indexOf("@");
                            	splitItem = splitItem.substring(0, indexOf);
                            }
                            
                			if(anAddress2set.equals(splitItem)){
                				mScreen.getBtnSendFrom().setText(contactLabelString);
                				mSelectedItemPosition  = mContactLabels.indexOf(contactLabelString);
                				break;
                			}
                        }
                	}
                }
                else{
                	// Case 2 - Pick out the mobile number from the list if present or else use the first one. 
	                for (String contactLabelString : mContactLabels) {
	                	String[] splitDoubleDot = contactLabelString.split(":");
	                	// Matches when the text before the first ":" equals the localized mobile
	                	// type name.
	                	if(splitDoubleDot[0].equals(LocalString.getStr(R.string.tPhoneTypeMobile))){
	                		mScreen.getBtnSendFrom().setText(contactLabelString);
	                		mSelectedItemPosition  = mContactLabels.indexOf(contactLabelString);
	                		break;
	                	}
	                }
                }
            }
            else {
            	// Case 3 - Contact doesn't have any number or for some reason I cannot parse it. 
                mScreen.getBtnSendFrom().setVisibility(View.GONE);

                mScreen.getMessageToLayout().setVisibility(View.VISIBLE);
                // Shows the remote address as a plain recipient, cut at "@" unless domains are
                // shown.
                String number = mImSession.getRemoteAddress();
                if (!showUriDomain && number.contains("@")) {
    	            number = Utils.getPartBeforeAtSign(number);
                }      	          	
                mScreen.getMessageTo().setText(number);
            }
 
        } 
        else {
        	// Case 4 - No contact data found for the session
            mScreen.getBtnSendFrom().setVisibility(View.GONE);
            mScreen.getMessageToLayout().setVisibility(View.VISIBLE);
            
            if (mImSession.getRemoteAddress() != null) {
            	// Don't populate the To field with the Session Id if it is Sms Session Share
            	if (mImSession.getUser() != null && !mImSession.getUser().equals("#SMS_SESSION#")) { 
            		String number = mImSession.getRemoteAddress();
            		if (!showUriDomain && number.contains("@")) {
            			number = Utils.getPartBeforeAtSign(number);
            		}
            		mScreen.getMessageTo().setText(number);
            	}
            }
        }
             
        // Attached again only after the fields hold their initial content.
        mScreen.getMessageText().addTextChangedListener(mMessageTextWatcher);
        mScreen.getMessageTo().addTextChangedListener(mMessageToWatcher);

 		// Show Keyboard when entering the screen unless the screen state is being restored.
        if(mImUICtrl.isRestoreSmsScreen() == false){
        	EditText showSoftKeyboardView = mScreen.getMessageTo();
        	// The keyboard goes to the message body when a recipient is already known (text, chips
        	// or Send From choices), and to the recipient field otherwise.
        	if(TextUtils.isEmpty(mScreen.getMessageTo().getText()) == false || mScreen.getMessageTo().getRecipientsCount() > 0 ||
        			mContactLabels.size() > 0){
        		showSoftKeyboardView =  mScreen.getMessageText(); //default

        	}
        	showSoftKeyboard(showSoftKeyboardView);
        }
        
        // The add-recipient button stays enabled while the chip count is below MaxSmsRecipients;
        // e.g. with a limit of 10 it is disabled at 10 chips.
        boolean maxRecipEnabled = mScreen.getMessageTo().getRecipientsCount() < mSettingsUICtrl.getInt(ESetting.MaxSmsRecipients);
		mScreen.getMessageToBtn().setEnabled(maxRecipEnabled);
 
        mIsScreenStateCreating = false;
	}

	/**
	 * Adds one chip for the contact using the paired number, formatted by the phone controller; a
	 * missing number shows a toast and adds nothing.
	 */
	private void addContact(ContactDataPhoneNumberPair contactDataPhoneNumber) {
		String displayName = contactDataPhoneNumber.contactData.getDisplayNameForAutocomplete();
		int displayNameSource = contactDataPhoneNumber.contactData.getDisplayNameForAutocompleteSource();
		PhoneNumber phoneNumber = contactDataPhoneNumber.phoneNumber;
		
		if( phoneNumber != null ) {
			
			final String address = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().getFormattedNumber(phoneNumber.getNumber(), false);
			String data1 = phoneNumber.getSubTypeString();
			// A null data id is passed to the chip as 0.
			long dataId = phoneNumber.getDataId() == null ? 0 : phoneNumber.getDataId();
			RecipientEntry entry = RecipientEntry.constructTopLevelEntry(displayName, displayNameSource, 
					address, 0, data1, contactDataPhoneNumber.contactData.getId(), null, dataId, contactDataPhoneNumber.contactData.getPhotoURI().toString(), true, null);

			mScreen.getMessageTo().createChip(address, entry);
		}
		else {
			CustomToast.makeCustText(getMainActivity(), R.string.tNoDefaultNumberDefined, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the attachObserver call in onCreate.
		getMainActivity().getUIController().getPhoneUICBase().getObservable().detachObserver(this);
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		setupVoiceInputButton(mScreen.getVoiceInput(), mScreen.getMessageText(), true);
		// Recomputes enabled states from whatever the fields hold now.
		updateMessageTextState();
		// Resize mode and free rotation are set here, and onStop sets unspecified input mode and
		// portrait, so the two methods must stay paired.
		getMainActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		// Let the user rotate the screen while composing.
		getMainActivity().setRequestedOrientation((ActivityInfo.SCREEN_ORIENTATION_USER));
		((NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		
		// Picks up any pending voice input before the counter is computed, so the appended text is
		// counted.
		processVoiceInput();
		// If reading the text throws, the counter shows the values for length 0.
		int length = 0;
		try{
			length = mScreen.getMessageText().getText().toString().length();
		}catch(Exception e){
			Log.w(LOG_TAG, "Failed to load initial text length");
		}
		setSMSCounters(length);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Undoes what onStart set for input mode and orientation, and brings back the navigation
		// screen.
		getMainActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
		getMainActivity().setRequestedOrientation((ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
		((NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();

        // Pending handler work and chip popups must not outlive the visible screen.
        mHandler.removeCallbacksAndMessages(null);
        mScreen.getMessageTo().clearPopups();
        
        // Each of these dialogs is created anew when shown, so dismissing here leaves nothing open
        // after the screen stops.
        dismissDialog(mContAdd2ExistingDlg);
        dismissDialog(mCannedMsgsDialog);
        dismissDialog(mMoreOptionsDialog);
	}
	
	/**
	 * Saves focus, message text and chips; the keys "ImSmsScreenFocus" and "MessageText" must
	 * match the ones read in onRestoreScreenState.
	 */
	@Override
	protected void onSaveScreenState(com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenState aState) {
    	EImSmsScreenFocus whatIsFocused = EImSmsScreenFocus.ENone;
    	if( mScreen.getMessageTo().hasFocus() ) {
    		whatIsFocused = EImSmsScreenFocus.EMessageTo;
    	}
    	else if( mScreen.getMessageText().hasFocus() ) {
    		whatIsFocused = EImSmsScreenFocus.EMessageText;
    	}
    	aState.setData("ImSmsScreenFocus", whatIsFocused);
    	
    	aState.setData("MessageText", mScreen.getMessageText().getText().toString());
    	
    	mScreen.getMessageTo().onSaveScreenState(aState);
    	
    	//Set the flag to recognize that we are coming from Comm log
    	mImUICtrl.setRestoreSmsScreen(true);
	}

	@Override
	protected void onRestoreScreenState(com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenState aState) {
    	// Restores only when the controller flag set by onSaveScreenState is on; the same flag
    	// makes onCreate skip its own keyboard choice.
    	if( aState != null && mImUICtrl.isRestoreSmsScreen()) {
    		
    		mIsScreenStateRestoring = true;
    		
    		Object data = aState.getData("MessageText");
    		if( data instanceof String ) {
    			mScreen.getMessageText().setText((String)data);
    		}
    		
    		mScreen.getMessageTo().onRestoreScreenState(aState);
    		
    		// The saved focus decides where the keyboard opens; without a saved recipient focus,
    		// the same rule as onCreate applies.
    		EImSmsScreenFocus whatWasInFocus = (EImSmsScreenFocus)aState.getData("ImSmsScreenFocus");
    		
    		if(EImSmsScreenFocus.EMessageTo == whatWasInFocus) {
    			showSoftKeyboard(mScreen.getMessageTo());
    		}
    		else if (TextUtils.isEmpty(mScreen.getMessageTo().getText()) == false || mScreen.getMessageTo().getRecipientsCount() > 0 ||
	mContactLabels.size() > 0){
	    	showSoftKeyboard(mScreen.getMessageText()); //default
    		}
    		else{
    			showSoftKeyboard(mScreen.getMessageTo());
    		}
    		
    		mIsScreenStateRestoring = false;
    	}       
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bResult = false;
		// The session type is stored before ImSessionScreen is opened, so that screen shows the
		// same type; returning true consumes the key.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			mImUICtrl.setSessionType(mImSession.getSessionType());	// Remember last session type
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSessionScreen, false);
			bResult = true;
		}
		else{
			bResult = super.onKeyDown(keyCode, event);
		}
		return bResult;
	}

	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();
		addColorViewMapping(R.id.im_sms_screen_btnMessageTo, null, ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.im_sms_screen_ibSend, null, ESetting.ColorBrandDefault);
	}
	
	// ------------------------------------------------------------------------
	//  View.OnKeyListener implementation
	// ------------------------------------------------------------------------
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Key listener on the message text field only. A first back press (repeat count 0) deletes
		// the session if it has no messages, clears both fields and closes the details screen; if
		// no screen was removed, ImSessionScreen opens instead.
		boolean bResult = false;
		
		Log.d(LOG_TAG, "onKey code " + keyCode + " event " + event);		
		
		if(event.getAction() == KeyEvent.ACTION_DOWN)
		{
			if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
			{	
				Log.d(LOG_TAG, "SMS Abandoned - delete session");
				
				if(mImSession == null) {
					Log.d(LOG_TAG, "mImSession is null");
				}
				
				// Sessions that already hold messages are kept.
				boolean bDeleteSession = mImSession.getNumberOfTotalMessages() == 0 ? true : false;
				
				if (bDeleteSession){
					mImUICtrl.deleteImSession(mImSession);
				}

				mScreen.getMessageText().clearComposingText();
				mScreen.getMessageText().setText("");
				mScreen.getMessageTo().clear();

				// if no details screen was removed, open the im session screen
				if(getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false) == null){
					mImUICtrl.setSessionType(mImSession.getSessionType());	// Remember last session type
					getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSessionScreen, false);  
				}
				bResult = true;
			}
		}
		return bResult;
	}
	
	// ------------------------------------------------------------------------
	//  Callbacks for control (clicks etc)
	// ------------------------------------------------------------------------
	@Override
	protected boolean onPrepareOptionsMenu(Menu aMenu) {
		super.onPrepareOptionsMenu(aMenu);
				
		// The canned-messages entry is added on every prepare and always goes to the overflow
		// menu.
		aMenu.add(0, R.id.miCannedMessages, 0, R.string.tCannedIM).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				
		return true;
	}

	@Override
	protected boolean onOptionsItemSelected(MenuItem aMenuItem) {
		boolean bResult = true;
		if(aMenuItem.getItemId() == R.id.miCannedMessages) {
				// The message text is enabled only once a recipient exists (see
				// updateMessageTextState), so this check stands for "recipient present".
				if( mScreen.getMessageText().isEnabled() ) {
					displayCannedIM();
				}
				else {
					CustomToast.makeCustText(getMainActivity(), R.string.tNoRecipientsMessage, Toast.LENGTH_LONG).show();
				}
		}else if(aMenuItem.getItemId() == R.id.miSmsMoreOptions) {
			displayMoreOptionsDialog();
		}
		else {
			bResult = super.onOptionsItemSelected(aMenuItem);
		}
		return bResult;
	}

	@Override
	public void onClick(View v) {
		// The Send From chooser lists every label with the current index checked; picking one
		// updates mSelectedItemPosition, which checkMessageAndSend uses later.
		if(v.getId() == mScreen.getBtnSendFrom().getId()){
			CharSequence[] items = new CharSequence[mContactLabels.size()];
			
			for (int i=0; i<mContactLabels.size(); i++) {
				items[i] = mContactLabels.get(i);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
			builder.setSingleChoiceItems(
					items, mSelectedItemPosition,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							mSelectedItemPosition = item;
							mScreen.getBtnSendFrom().setText(mContactLabels.get(mSelectedItemPosition));
							dismissDialog((Dialog)dialog);
						}
					});
			AlertDialog alert = builder.create();
			mDialogUICtrl.show(alert);
		}else if (v.getId() == mScreen.getSendBtn().getId()){

			checkMessageAndSend();
			
		}else if (v.getId() == mScreen.getMessageToBtn().getId()){
			
			// Same limit rule as updateAbilityToAddRecipients: at or above MaxSmsRecipients, a
			// toast with the limit replaces the contact picker and focus moves to the message
			// body.
			int maxRecip = mSettingsUICtrl.getInt(ESetting.MaxSmsRecipients);
			boolean enableAddRecipient = mScreen.getMessageTo().getRecipientsCount() < maxRecip;
			if(!enableAddRecipient){
				String str = getMainActivity().getString(R.string.tMaxSmsRecipientsCountReached);
				str = String.format(str, maxRecip);
				CustomToast.makeCustText(getMainActivity(), str, Toast.LENGTH_LONG).show();
				showSoftKeyboard(mScreen.getMessageText());
			}
			else{
				try {
					// API level 10 and below get a custom dialog style; 0 keeps the default theme.
					int themeId = Utils.getApiLevel() <= 10 ? R.style.CustomDialog_v10 : 0;
					mContAdd2ExistingDlg = new ContactsAddToExisting(getMainActivity(), this, null, themeId);
					mContAdd2ExistingDlg.setTitle(R.string.tChooseBuddyRecipient);
					getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mContAdd2ExistingDlg, true);

			    }
			    catch(Exception e){
			    	// Any failure while creating or showing the picker is logged and rethrown
			    	// unchecked.
			    	Log.e(LOG_TAG, "caught exception #01");
			        throw new RuntimeException(e);
			    }
			}
				
		}else if(v.getId() == R.id.canned_im_actions_llCannedIM_newLine){
			
			// The canned "new line" row carries the text to append in the tag of its label view.
			View cannedLabelRegion = mCannedMsgsDialog.findViewById(R.id.canned_im_actions_tvCannedIM_newLine);
			String message = cannedLabelRegion.getTag().toString();
			mScreen.getMessageText().append(message);
			dismissDialog(mCannedMsgsDialog);
			showSoftKeyboard(mScreen.getMessageText());
			
		} else if (v.getId() == R.id.im_msgscr_opt_layoutCannedMsg) {
			// Row of the more-options dialog; the same recipient check as the menu entry applies,
			// and the options dialog closes either way.
			if (mScreen.getMessageText().isEnabled()) {
				displayCannedIM();
			} else {
				CustomToast.makeCustText(getMainActivity(), R.string.tNoRecipientsMessage, Toast.LENGTH_LONG).show();
			}
			dismissDialog(mMoreOptionsDialog);
		}
	}
	
	public void processVoiceInput(){
		String result = mImUICtrl.getVoiceInputResult(true);
		String currentText = mScreen.getMessageText().getText().toString();
		// A non-empty voice result is added to existing text with one space, e.g. "Hi" plus
		// "there" gives "Hi there"; a blank field is simply replaced.
		if(!TextUtils.isEmpty(result)){
			if(currentText == null || currentText.trim().isEmpty()){
				mScreen.getMessageText().setText(result);
			}
			else{
				mScreen.getMessageText().setText(currentText+" "+result);
			}
			mScreen.getMessageText().requestFocus();
		}
	}
	
	// ------------------------------------------------------------------------
	//  Canned IM logic
	// ------------------------------------------------------------------------	
	private void displayCannedIM() {
		
		// Nothing is shown for a MUC session whose room is not active.
		if( mImSession != null && mImSession.getMUCRoom() != null && mImSession.getMUCRoomActive() == false ) { 
			return;
		}
		
		if(Utils.getApiLevel() <= 10){
			mCannedMsgsDialog = new Dialog(getMainActivity(), R.style.CustomDialog_v10);
		} 
		else {
			mCannedMsgsDialog = new Dialog(getMainActivity());
		}
		mCannedMsgsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mCannedMsgsDialog.setContentView(R.layout.canned_im_actions);
		View cannedLabelRegion = mCannedMsgsDialog.findViewById(R.id.canned_im_actions_llCannedIM_newLine);
		cannedLabelRegion.setOnClickListener(this);
		LinearLayout lvCannedMsgsList = (LinearLayout) mCannedMsgsDialog.findViewById(R.id.canned_im_actions_lvMessages);
		// The adapter fills the dialog's list layout and reports choices to onCannedIMChosen.
		mCannedAdapter = new ImCannedMessageListAdapter(getMainActivity(), lvCannedMsgsList, this);
		fillCannedIM();
		ViewGroup bgGroup = (ViewGroup) mCannedMsgsDialog.findViewById(android.R.id.content);
		List<ColoringData> cdList = new ArrayList<ColoringData>();
		cdList.add(new ColoringData(R.id.canned_im_actions_llCannedIM_newLine, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
		ColoringHelper.colorViews(bgGroup, cdList);
		getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mCannedMsgsDialog);

	}
	
	/**
	 * Reads the string resources tCannedIM1 through tCannedIM10 by name and skips empty ones, so
	 * only defined messages appear.
	 */
	private void fillCannedIM() {
		ArrayList<CannedIM> msgList = new ArrayList<CannedIM>();
		for (int i=1; i<11; i++) {
			CannedIM cim = new CannedIM();
			String message = Utils.getResourceString("tCannedIM" + i);
			if( TextUtils.isEmpty(message) == false ) {
				cim.setMessage(message);
				msgList.add(cim);
			}
		}
		mCannedAdapter.assignData(msgList);
	}
	
	@Override
	public void onCannedIMChosen(String aMsg) {
		
		// A newline separates the canned text from any non-blank existing text.
		if( mScreen.getMessageText().getText().toString().trim().length() > 0 ) {
			mScreen.getMessageText().append("\n");
		}
		mScreen.getMessageText().append(aMsg);
		
		dismissDialog(mCannedMsgsDialog);
		showSoftKeyboard(mScreen.getMessageText());
	}
	
	// ------------------------------------------------------------------------
	//  Contact chooser
	// ------------------------------------------------------------------------	
	@Override
	public void onExistingContactSelected(ContactFullInfo aContactData, String aUserSelectedName) {
		// The contact's default phone number becomes the chip; updateMessageTextState then enables
		// the body if this was the first recipient.
		if( aContactData != null ) {
			addContact( new ContactDataPhoneNumberPair(aContactData, getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().getDefaultPhoneNumberForContact(aContactData)) );
			updateMessageTextState();
		}
	}
	
	// ------------------------------------------------------------------------
	//  Phone Controller EventBus Views
	// ------------------------------------------------------------------------	
	@Override
	public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState aNewState, Object[] aParams) {
		// An incoming VoIP call takes focus off the recipient field and closes any
		// invalid-recipient dialog.
		if(aNewState == IPhoneUIEvents.EPhoneUIState.eIncomingVoipCall) {
				mScreen.getMessageTo().clearFocus();
			if(mErrorDialog != null && mErrorDialog.isShowing()){
				mErrorDialog.dismiss();
			}
		}
	}
	
	
	@Override
	public void onUIEventCallback(int aEventType, Object[] aParams) {}

	@Override
	public void onPhoneUIShutdown() {}

	@Override
	public void onNewCommLog(ICommLog aCL) {}

	@Override
	public void onGoodQualityProven() {}

	@Override
	public void onPktLossInfo(int aLossRatio) {}

	@Override
	public void onNoAudioFix(CallData aCallData, INetworkCtrlObserver.EConnType aConnType) {}

	@Override
	public void onSetPhoneNumber(String aTrimedNumber) {}
	
	@Override
	public void onSetAddCallPhoneNumber(String aToNumberWithSessionNumber) {}

	@Override
	public void onPoorNetworkQuality(boolean aPoorQuality) {}

	@Override
	public void onCallQualityChanged(int aCallQuality) {}

	@Override
	public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType aConnType) {}

	@Override
	public void onWiredHeadsetStateChanged(boolean aStateIndicator) {}

	@Override
	public void onMicrophoneMuteStateChanged() {}

	@Override
	public void onMissedCall() {}

	@Override
	public void OnCallDataUpdated(CallData aCallData) {}
	
	@Override
	public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState aNewServiceState){}

	@Override
	public void onNativeCallTerminated() {}

	@Override
	public void onForceCallUi() {}
	
	@Override
	public void onBlueToothStateChanged(boolean connected) {}

	// ------------------------------------------------------------------------
	//  Message handling
	// ------------------------------------------------------------------------
	
	TextWatcher mMessageTextWatcher = new TextWatcher() {
		// Captured in onTextChanged so that afterTextChanged can update the counter with the new
		// length.
		private String newText;
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			newText = s.toString();
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
		@Override
		public void afterTextChanged(Editable s) {
			
			updateMessageTextState();
			setSMSCounters(newText.length());
		}
    };
    
    TextWatcher mMessageToWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
		@Override
		public void afterTextChanged(Editable s) {
			// The order matters: enabled states first, then the too-many flag, then the input
			// filter that reacts to reaching the limit.
			updateMessageTextState();
			checkForTooManyRecipients();
			updateAbilityToAddRecipients();
		}
    };
    
    private void updateMessageTextState() {
		
		// With no recipient (an empty To field and no Send From choice), the body, voice input and
		// send button are disabled; otherwise the body is enabled and send is enabled only for
		// non-empty text.
		if( TextUtils.isEmpty(mScreen.getMessageTo().getText().toString().trim()) == true && mScreen.getBtnSendFrom().getVisibility() == View.GONE ) {
			mScreen.getMessageText().setEnabled(false);
			mScreen.getVoiceInput().setVisibility(View.GONE);
			mScreen.getSendBtn().setEnabled(false);
		}
		else {
			mScreen.getMessageText().setEnabled(true);
			setupVoiceInputButton(mScreen.getVoiceInput(), mScreen.getMessageText(), true);
			
			if(mScreen.getMessageText().getText().toString().length() < 1){
				mScreen.getSendBtn().setEnabled(false);
			}
			else{
				mScreen.getSendBtn().setEnabled(true);
			}
		}		
    }
    
	/**
	 * Runs only for user edits in the focused recipient field. At or above the limit it installs a
	 * filter that drops new text inserted after the start of the field, shows the toast and moves
	 * focus to the body; below the limit, all filters are removed.
	 */
	private void updateAbilityToAddRecipients(){
		if(mIsScreenStateRestoring == false && mIsScreenStateCreating == false && mScreen.getMessageTo().isFocused()){
			int maxRecip= mSettingsUICtrl.getInt(ESetting.MaxSmsRecipients);
			boolean enableAddRecipient = mScreen.getMessageTo().getRecipientsCount() < maxRecip;
			if(!enableAddRecipient){
				String str = getMainActivity().getString(R.string.tMaxSmsRecipientsCountReached);
				str = String.format(str, maxRecip);
				final CustomToast toast = CustomToast.makeCustText(getMainActivity(), str, Toast.LENGTH_LONG);
				// Rejects further input into the recipients field once the limit is reached
				InputFilter inputFilter = new InputFilter(){

					@Override
					public CharSequence filter(CharSequence source,
							int start, int end, Spanned dest, int dstart,
							int dend) {
						// Deletions pass because their source is empty; an insertion at position 0
						// also passes.
						if(mIsScreenStateRestoring == false && mIsScreenStateCreating == false && source.length() > 0 && dstart > 0){
							toast.show();
							showSoftKeyboard(mScreen.getMessageText());
							source = "";
						}
						return source;
					}
					
				};
				showSoftKeyboard(mScreen.getMessageText());
				mScreen.getMessageTo().setFilters(new InputFilter[]{inputFilter});
			}
			else{
				mScreen.getMessageTo().setFilters(new InputFilter[0]);	
			}
		}	
	}
	
    /**
     * Returns true only when messages were handed to the IM controller. Recipients come from the
     * chip field when it is visible, and otherwise from the Send From choice; any invalid
     * recipient shows an error dialog and nothing is sent.
     */
    private boolean checkMessageAndSend()
    {
    	boolean bResult = false;
    	List<String> phones2Send2 = new ArrayList<String>();
    	List<String> invalidPhones = new ArrayList<String>();
    	
		// Over the limit, nothing is sent and focus goes back to the recipient field.
		if(mTooManyRecipients){
		    String errMsg = String.format(getMainActivity().getString(R.string.tExceededRecipientLimit), mSettingsUICtrl.getInt(ESetting.MaxSmsRecipients));
		    CustomToast.makeCustText(getMainActivity(), errMsg, Toast.LENGTH_LONG).show();
		    mScreen.getMessageTo().requestFocus();
		}
		else{
	    	if(mScreen.getMessageToLayout().getVisibility() == View.VISIBLE)
	    	{		
	    		// Duplicates are dropped through a LinkedHashSet, which keeps first-seen order,
	    		// e.g. [A, A, B] becomes [A, B].
	    		List<String> rawPhonesList = mScreen.getMessageTo().getNumbers();
	    		
	    		// Sometimes the user may end up by pressing same contact multiple times. 
	    		rawPhonesList = new ArrayList<String>(new LinkedHashSet<String>(rawPhonesList));
	    		
	    		// Need to parse all the Recipients 
	    		if(mScreen.getMessageText().getText().toString().length() > 0)
	    		{
	    			int listSize = rawPhonesList.size();
	    			
	    			if(listSize == 0) {
	    				displayErrorDialog(R.string.tInvalidRecipientsDialogTitle, R.string.tInvalidRecipientsDialogMessage);
	    				return bResult;
	    	    	}
	    			
	    			// Each non-null record passes through Utils.getPartBeforeAtSign and
	    			// getSanitizedSmsNumber; an empty result marks it invalid, and one invalid
	    			// record blocks the whole send.
	    			for(int index = 0; index < listSize; index++) {
	    				String record = rawPhonesList.get(index);
	    				if(record != null) {
						    String mobile = getSanitizedSmsNumber(Utils.getPartBeforeAtSign(record)); 
					    	if(!TextUtils.isEmpty(mobile)) {
					       		phones2Send2.add(mobile);
					       	} 
					    	else {
							    invalidPhones.add(rawPhonesList.get(index));
							}
					    }
	    			}
	    			
	    			if(phones2Send2.size() < 1 || invalidPhones.size() > 0) {
	    				displayErrorDialog(R.string.tInvalidRecipientsDialogTitle, R.string.tInvalidRecipientsDialogMessage);
	    				return bResult;
	    			}
	    		}
	    		else
	    		{
	    			return bResult;
	    		}
	    	}
	    	else
	    	{
	    		// Do a proper sanitization on the number.
	    		String number2Send = getSelectedPhoneNumber(mSelectedItemPosition);
	    		// The selected Send From number must pass PhoneNumberUtils.isWellFormedSmsAddress
	    		// before it is used.
	    		if(!PhoneNumberUtils.isWellFormedSmsAddress(number2Send)){
	    			displayErrorDialog(R.string.tInvalidRecipientsDialogTitle, R.string.tInvalidRecipientsDialogMessage);
	    			return bResult;
	    		}
	    		else{
	    			int selectedPhoneNumberType = getSelectedPhoneNumberType(mSelectedItemPosition);
	    			// Keep only the digits of the number, except for the -888 and -999 types
	    			if( selectedPhoneNumberType != -888 && selectedPhoneNumberType != -999) {
			    		// E.g. "+1 (555) 010-2030" becomes "15550102030"; the plus sign is dropped
			    		// on this path.
			    		final StringBuilder sb = new StringBuilder(number2Send.length());
			    		for (int i = 0; i < number2Send.length(); i++){
		    	            if(Character.isDigit(number2Send.charAt(i))){
		    	                sb.append(number2Send.charAt(i));
		    	            }
		    			}
			    		phones2Send2.add(sb.toString());
	    			}
	    			else {
	    				phones2Send2.add(number2Send);
	    			}
	    			
	    			
	    		}
		    	
	    	}
		    
		    if(phones2Send2.size() < 1){
		    	displayErrorDialog(R.string.tInvalidRecipientsDialogTitle, R.string.tInvalidRecipientsDialogMessage);
		    }else{
		    	// Get the Sms body
			    String msg2Send = mScreen.getMessageText().getText().toString();
			    if(msg2Send.length() > 0)
			    {
		    		
		    		String suffix = "";
			    	// If in case some ill behaved user tries to manually enter a phone number only in the 
			    	// To field and then perform a send. Look for the match of that account with SMS enabled. 
			    	Account account = mAccountsUICtrl.getAccount(mImSession.getAccountId());
		    		// When the session's account is found, its Domain setting becomes the address
		    		// suffix, and the account must have SMS enabled and be Registered or
		    		// RegisteredOutboundOnly. With no account, the suffix stays empty and no check
		    		// is made.
		    		if(account != null){
		    			
		    			suffix =  account.getStr(EAccSetting.Domain);
		    			EAccountStatus accountStatus = account.getAccountStatus();
		    			boolean isSMSEnabled = account.getBool(EAccSetting.IsSMS);
		    			if(!isSMSEnabled
		    					|| !(EAccountStatus.Registered == accountStatus 
		    					|| EAccountStatus.RegisteredOutboundOnly == accountStatus)){
		    				CustomToast.makeCustText(getMainActivity(), R.string.tNoBuddiesToastAccountsSMS, Toast.LENGTH_SHORT).show();
		    				return bResult;
		    			}
		    		}
		    		
		    		// User has typed a message to send
			    	mScreen.getMessageText().setText("");
			    	mScreen.getMessageTo().setText("");
			    	hideSoftKeyboard();
				    // Each recipient gets its own SMS session, and a number without "@" gets "@"
				    // plus the domain, e.g. "5550100" with domain "host" becomes "5550100@host".
				    // The new session replaces mImSession, so the next recipient is started on
				    // that session's account id.
				    for(int i = 0; i < phones2Send2.size(); i++)
				    {
				    	String message = phones2Send2.get(i);
				    	if(!message.contains("@")){
				    		message = String.format("%s@%s",phones2Send2.get(i),suffix);
				    	}
						// Create an ImSession
				    	mImSession = mImUICtrl.startImSession(mImSession.getAccountId(), message, ImSession.ESessionType.eSMS);
						
						// Apply emoticons if enabled
						if(Controllers.get().settings.getBool(ESetting.FeatureInsertUnicodeEmoticons)){
							msg2Send = EmoticonUtils.injectEmoticons(msg2Send);
						}
						
						// Send the SMS
						mImUICtrl.sendMessage(new InstantMessage(mImSession, InstantMessage.EInstantMessageType.Outgoing, msg2Send));
						// Each new session is recorded as the controller's last session; after the
						// loop, the conversation screen is shown.
						mImUICtrl.setLastIMSession(mImSession);
				    }
				    
					getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen, false);
				    
				    CustomToast.makeCustText(getMainActivity(), R.string.tMessageSent, Toast.LENGTH_SHORT).show();
				    
				    bResult = true;
			    }
			    // Otherwise (there was only a recipient specified and an empty message) wait and 
			    // hope that the user will think about a proper message to send
		    }
		}
			 		    
		return bResult;
    }
    
    /**
     * Keeps digits, '@', and a '+' only when nothing has been kept yet; everything else is
     * dropped, e.g. "+1 555-0100" gives "+15550100", " +1" gives "+1" and "5+5" gives "55".
     */
    private String getSanitizedSmsNumber(String number2Sanitize) {
    	
    	int length = number2Sanitize.length();
    	StringBuilder numberBuilder = new StringBuilder(length);
    	char c;
    	for (int index = 0; index < length; index++) {

    		c = number2Sanitize.charAt(index);
    		if (c == '+' && numberBuilder.length() == 0) {
    			numberBuilder.append(c);
    		}
    		if (Character.isDigit(c)) {
    			numberBuilder.append(c);
    		}
    		// Common to all cases.
    		if (c == '@') {
    			numberBuilder.append(c);
    		}
   	  	}
    	return numberBuilder.toString();
    }
   
    /**
     * Kept in mErrorDialog so onPhoneStatusChanged can dismiss it; OK closes it, refocuses the
     * recipient field and clears the field.
     */
    private void displayErrorDialog(int titleResId, int messageResId){
        mErrorDialog = new AlertDialog.Builder(getMainActivity())
        .setTitle(titleResId)
        .setMessage(messageResId)
        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
          	 	mScreen.getMessageTo().requestFocus();
          	 	mErrorDialog = null;
            }
        })
        .create();
        mErrorDialog.show();
    }
    
    // ------------------------------------------------------------------------
	//  SMS Counter
	// ------------------------------------------------------------------------
    private void setSMSCounters(int count) {
    	
		// A negative count means the length is read from the field. The counter shows the
		// characters left in the current 160-character part, plus the part count when there is
		// more than one: 0 gives "160", 160 gives "0", and 161 gives (160/160)+1 = 2 parts with
		// 160 - (161 - 160) = 159 left, shown as "159 / 2".
		String message;
		
		if(count < 0){
			// The length of the message has not been provided
			count = mScreen.getMessageText().getText().length();
		}
		
		// Compute the number of messages by taking into account the length
		int numberOfMessages = (count-1)/160 + 1;
		
		int numberOfCharactersLeft = 160 - (count-(numberOfMessages - 1) * 160);
		
		message = "" + numberOfCharactersLeft;
		
		if(numberOfMessages > 1 ) {
			message += " / " + numberOfMessages;
		}
		
		mScreen.getCounter().setText(message);
    }
    
    protected void checkForTooManyRecipients() {
		// Strictly greater than the limit: with a maximum of 10, 10 chips are allowed and an
		// eleventh sets the flag.
		mTooManyRecipients = mScreen.getMessageTo().getRecipientsCount() > mSettingsUICtrl.getInt(ESetting.MaxSmsRecipients) ? true : false;
	}
    // ------------------------------------------------------------------------
	//  Recipient List Check
	// ------------------------------------------------------------------------
    
    private void initRecipientList(){
		// Above the limit the field gets InputType.TYPE_NULL, so no text input; otherwise it gets
		// multi-line text with the visible-password variation.
		if(mScreen.getMessageTo().getRecipientsCount() > mSettingsUICtrl.getInt(ESetting.MaxSmsRecipients)){
			mScreen.getMessageTo().setInputType(InputType.TYPE_NULL);
		}else{
			mScreen.getMessageTo().setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
	}
    
    private void setMessageLimit(){
   	 // Without the session's account, the filters are left as they are. With SplitSMS the body has
   	 // no length filter; otherwise a LengthFilter caps it at 160 characters.
   	 Account aAccount = null;
   	 if(mImSession != null){
			aAccount = mAccountsUICtrl.getAccount(mImSession.getAccountId());
   	 }
		if(aAccount != null){
	   	 if(aAccount.getBool(EAccSetting.SplitSMS)){
	   		 mScreen.getMessageText().setFilters(new InputFilter[0]);
	   	 }else{
	 		InputFilter[] filterArray = new InputFilter[1];
	 		filterArray[0] = new InputFilter.LengthFilter(160);
	 		mScreen.getMessageText().setFilters(filterArray);
	 	}
		}
   }
    
    // ------------------------------------------------------------------------
 	//  Common Phone Number Management Methods
 	// ------------------------------------------------------------------------
   
   	private void addContactPhone(PhoneNumber aPhone){
   		// Null phones are ignored.
   		if(aPhone != null){
   			addContactPhone(aPhone.getNumber(), aPhone.getSubType());
   		}
   	}
        	
   	/**
   	 * Stores "number#subtype"; an empty number adds nothing, and the "@" part is cut unless
   	 * domains are shown, e.g. "alice@host" with subtype -888 becomes "alice#-888".
   	 */
   	private void addContactPhone(String aNumber, int aPhoneSubType){
   		String number = "";
   		if(!TextUtils.isEmpty(aNumber)){
   			number = aNumber;
   			if(!showUriDomain && number.contains("@")){
   				number = number.substring(0, number.indexOf("@"));
           	}
   			mContactPhones.add(number + "#" + aPhoneSubType);
   		}
   	}
   	
   	/**
   	 * Returns the text before the first "#" of the entry at the given index, or "" when the list
   	 * is empty.
   	 */
   	private String getSelectedPhoneNumber(int mSelectedItemPosition) {
	    if(mContactPhones != null && !mContactPhones.isEmpty()){
		   	String numberWithType = mContactPhones.get(mSelectedItemPosition);
		   	if(numberWithType != null){
		   		return numberWithType.substring(0, numberWithType.indexOf("#"));
		   	}
		}
		Log.e(LOG_TAG, "Unexpected case, getSelectedPhoneNumber() " + "index=" + mSelectedItemPosition );
	    return "";
	}
	
	/**
	 * Parses the text after the first "#" as an int, e.g. "5550100#2" gives 2; a missing "#" or a
	 * non-numeric type gives -1.
	 */
	private int getSelectedPhoneNumberType(int selectedItemPosition) {
		    
		    // get phone number type - it is after # 
		    String numberWithType = ""; 
			if(mContactPhones != null){
				numberWithType = mContactPhones.get(selectedItemPosition);
		    	if(numberWithType != null && numberWithType.contains("#")){
		    		try{
			    		String typeStr = numberWithType.substring(numberWithType.indexOf("#")+1, numberWithType.length());
			    		return Integer.parseInt(typeStr);
		    		}
		    		catch(Exception e){
	    			   // malformed type, reported below
		    		}
		    	}
		    }
		    Log.e(LOG_TAG, "Unexpected case - getSelectedPhoneNumberType() phone = "+numberWithType + " index=" + selectedItemPosition );
		    return -1;
	}
	
//------------------------------------------------------------------------
//  More Options Dialog Implementation
//------------------------------------------------------------------------
      private void displayMoreOptionsDialog() {  
    	  // Reuses the message options layout with only the canned-message row shown; a click on
    	  // that row is routed to onClick.
    	  mMoreOptionsDialog = new Dialog(getMainActivity());
  		  mMoreOptionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
  		  mMoreOptionsDialog.setContentView(R.layout.im_message_screen_options);
  		
  		  ImMessageScreenOptionsWrapper screenWrapper = new ImMessageScreenOptionsWrapper(mMoreOptionsDialog);
  		  
  		  screenWrapper.getContactInfoLayout().setVisibility(View.GONE);
  		  screenWrapper.getFileShareLayout().setVisibility(View.GONE);
  		  screenWrapper.getCannedMsgLayout().setVisibility(View.VISIBLE);
  		  
  		  screenWrapper.getTitleText().setText(R.string.tMore);
  		  screenWrapper.getCannedMsgLayout().setOnClickListener(this);
  		 
  		  List<ColoringData> cDataList = new ArrayList<ColoringData>();
  	      cDataList.add(new ColoringData(screenWrapper.getTitleLayout().getId(), null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Simple, false));
  	      cDataList.add(new ColoringData(screenWrapper.getTitleText().getId(), null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse, false));
  	      cDataList.add(new ColoringData(screenWrapper.getCannedMsgLayout().getId(), null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
  	      cDataList.add(new ColoringData(screenWrapper.getCannedMsgImage().getId(), ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
  	      ViewGroup bgGroup = (ViewGroup) mMoreOptionsDialog.findViewById(android.R.id.content);
  	      ColoringHelper.colorViews(bgGroup, cDataList);
  	      
  	      screenWrapper.getCallDivider().setVisibility(View.GONE);
  	      screenWrapper.getContactInfoDivider().setVisibility(View.GONE);
  	      screenWrapper.getFileShareDivider().setVisibility(View.GONE);
  	      
  	      mDialogUICtrl.show(mMoreOptionsDialog);
      }
  
	@Override
	public void run(long contactId, String address) {
		mContactId = contactId;
		mSelectedText = address;
		run();
	}
	
	@Override
	public void run() {
		// Request code 116 ties the permission request to onRequestPermissionsResult, which goes
		// on only if the first result is granted.
		if(PermissionHandler.checkPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS)) {
			handleOnShowContactRunnable();
		} else {
			PermissionHandler.requestPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS,
					116, getMainActivity().getString(R.string.tPermissionContacts),this);
		}
	}
	private void handleOnShowContactRunnable(){
		IContactsUICtrlEvents contactsUICtrlEvents = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
		// With no contact id, a new contact holding only the address as a phone number opens in
		// the edit screen; otherwise the stored contact is loaded and shown.
		if(mContactId == -1) {
			PhoneNumber p = new PhoneNumber();
			p.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
			p.setSubType(2); // Mobile
			p.setNumber(mSelectedText);
			ContactFullInfo contactInfo = new ContactFullInfo();
			contactInfo.setDisplayName("");
			contactInfo.addPhone(p);
			contactsUICtrlEvents.setContactForScreens(contactInfo);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ContactEditScreen);
		}
		else {
			// The id is narrowed to int for getFullContactData.
			contactsUICtrlEvents.setContactForScreens(contactsUICtrlEvents.getFullContactData((int)mContactId));
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ViewContacts);
		}
	}

	@Override
	public void onExplanationDialogResult(int requestCode,
			boolean explanationCancelled) {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// Any other request code is ignored.
		switch(requestCode) {
		case 116:	
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				handleOnShowContactRunnable();
			}
			break;
		}		
	}
}
