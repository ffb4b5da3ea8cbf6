package com.lanvino.common.controller.phone;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.Toast;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.commlog.CommLog;
import com.lanvino.common.controller.commlog.ICommLog.ECallStatus;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.local.ContactsController;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.tapi.ITAPISessionObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

public class PhoneController extends RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents>
        implements INetworkCtrlObserver, IPhoneCtrlCallStat, IPhoneCtrlEvents,
        ISettingsObserver, IVideoCtrlObserver,
        ICallStateObserver, ILogObserver,
        ICallManagerObserver, ITAPISessionObserver {


    private final String LOG_TAG = PhoneController.class.getSimpleName();
    private Context mContext;
    private ISettingsCtrlActions mSettings;
    private IController mController;
    private IAccountsCtrlActions mAccounts;
    private IContactsCtrlEvents mContactsCtrl;



    private String mNumberForCallLog;
    private String mPrevNumberForCallLog;


    /**
     * Decides whether an incoming VoIP call for account aNicname may be offered on the current
     * connection. A null connection type gives false. A type that is neither Wi-Fi nor cell gives
     * true.
     */
    @Override
    public boolean isIncomingVoIPAvailable(String aNicname) {
        Log.i(LOG_TAG, "isIncomingVoIPAvailable - " + aNicname);

        EConnType conType = getConnectionStatus();
        if (conType != null) {
            if (conType.equals(EConnType.Wifi)) {
                Log.d(LOG_TAG, "Incoming VoIP allowed - con_type is WiFi");
                if (mSettings.genbandEnabled()) {
                    IAccountsCtrlActions accountsCtrlEvents = (IAccountsCtrlActions)mController.getAccountsCtrl().getEvents();
                    if (accountsCtrlEvents != null && !TextUtils.isEmpty(aNicname)) {
                        Account account = accountsCtrlEvents.getAccount(aNicname);
                        if (account != null) {
                            if (account.getBool(EAccSetting.GenbandAccEnableWifiCM)){
                                int mode = account.getInt(EAccSetting.GenbandAccWifiCallingMode);
                                if (account.getBool(EAccSetting.GenbandAccCCCDEnable)) {
                                    // With CCCD enabled, only calling modes 1 and 200 keep the
                                    // Answer button. Any other mode returns false.
                                    if(mode != 1) {
                                        if (mode != 200) {
                                            Log.d(LOG_TAG, "Incoming VoIP allowed - but shouldn't present Answer button");
                                            return false;
                                        }
                                    }
                                } else if(!account.getBool(EAccSetting.GenbandAccPresentAllInCalls)) {
                                    if (mode != 1) {
                                        if (mode != 200) {
                                            Log.d(LOG_TAG, "Incoming VoIP allowed - but shouldn't present Answer button");
                                            return false;
                                        }
                                    }
                                }


                            }
                        }
                    }
                }
            }
            else if (conType.equals(EConnType.CellHighSpeed) || conType.equals(EConnType.CellLowSpeed)) {
                // This global switch is checked before any account lookup, so it blocks VoIP over
                // cell data for all accounts.
                if (!mSettings.getBool(ESetting.AllowVoipCalls)) {
                    Log.i(LOG_TAG, "VoIP calls over Cell Data network are disabled for all accounts");
                    return false;
                }

                IAccountsCtrlActions accountsCtrlEvents = (IAccountsCtrlActions)mController.getAccountsCtrl().getEvents();
                if (accountsCtrlEvents != null) {
                    if (!TextUtils.isEmpty(aNicname)) {
                        Account account = accountsCtrlEvents.getAccount(aNicname);
                        if (account != null) {
                            // The per-account cell-data and VoIP permissions are both required, in
                            // that order.
                            if (!account.getAllow3gCallAcc()) {
                                Log.i(LOG_TAG, "VoIP calls not allowed: Using Cell Data network is not allowed for this account");
                                return false;
                            }
                            if (!account.getAllowVoipCallAcc()) {
                                Log.i(LOG_TAG, "VoIP calls over Cell Data network are disabled for this account");
                                return false;
                            }

                            if (mSettings.genbandEnabled()) {
                                // On cell data the mobile-data calling mode is read, not the Wi-Fi
                                // one.
                                int mode = account.getInt(EAccSetting.GenbandMobileDataCallingMode);
                                // With CCCD enabled and mode 1 or 200 nothing returns here, and
                                // control reaches the final return true.
                                if (account.getBool(EAccSetting.GenbandAccCCCDEnable)) {
                                    if(mode != 1) {
                                        if (mode != 200) {
                                            Log.d(LOG_TAG, "Incoming VoIP allowed - but shouldn't present Answer button");
                                            return false;
                                        }
                                    }
                                }else {
                                    if(!account.getBool(EAccSetting.GenbandAccPresentAllInCalls)) {
                                        if (mode != 1) {
                                            if (mode != 200) {
                                                // 101 - Genband Click to Call
                                                if (getGenbandSpecificCallCode() == 101) {
                                                    Log.i(LOG_TAG, "Incoming VoIP allowed - Genband Click to Call");
                                                    return true;
                                                } else {
                                                    Log.i(LOG_TAG, "VoIP calls not allowed: Genband calling mode is not set to allow VoIP calls!");
                                                    return false;
                                                }
                                            }
                                        }
                                    }
                                    // Reached when PresentAllInCalls is on, or when the mode is 1
                                    // or 200.
                                    Log.d(LOG_TAG, "Incoming VoIP allowed - callingMode is VoIP");
                                    return true;
                                }

                            }
                        } else {
                            Log.e(LOG_TAG, "VoIP calls not allowed: Cannot find account for nickname: " + aNicname);
                        }
                    } else {
                        Log.e(LOG_TAG, "VoIP calls not allowed: Invalid parameter aNicname");
                    }
                } else {
                    Log.e(LOG_TAG, "VoIP calls not allowed: Failed to get reference to AccountsCtrl");
                }
            }
            else { //if con_type is not determined, return true
                // conType is non-null here but neither Wi-Fi nor cell.
                Log.i(LOG_TAG, "Incoming VoIP allowed, since connection type is not determined!");
                Log.i(LOG_TAG, "Invalid connection type: " + conType.getName());
            }
        }
        else {
            Log.i(LOG_TAG, "VoIP calls not allowed: con_type is null ");
            return false;
        }

        return true;
    }

    @Override
    public void dispositionPushToMobile(final int callId) {
        // Only a failed disposition is reported to the user, as a short toast. Success shows
        // nothing.
        if (!disposeIncomingCall(callId, ECallDispositionMode.pushCell, true)) {
            Log.e(LOG_TAG, "Failed to proceed Push to Mobile");
            int failedPushToMobile = Utils.getResourceStringId("tFailedPushToMobile");
            Toast.makeText(mContext,failedPushToMobile, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void dispositionSendToVoicemail(final int callId) {
        if (!disposeIncomingCall(callId, ECallDispositionMode.sendVM, true)) {
            Log.e(LOG_TAG, "Failed to proceed Send to Voicemail");

            int failedSendToVM = Utils.getResourceStringId("tFailedSendToVoicemail");
            Toast.makeText(mContext,failedSendToVM,Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Returns null when the network controller is not available. isIncomingVoIPAvailable treats
     * null as VoIP not allowed.
     */
    private EConnType getConnectionStatus() {
        INetworkCtrlEvents networkCtrlEvents;
        EConnType conType;
        IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> ctrl = mController.getNetworkCtrl();
        if (ctrl == null) {
            Log.e(LOG_TAG, "NetworkController not available!");
            conType = null;
        } else {
            networkCtrlEvents = ctrl.getEvents();
            conType = networkCtrlEvents.getConnectionStatus();
        }
        return conType;
    }


    /**
     * @param remoteNumber - remote party's phone number/user name + account domain
     * @param callData - call information
     */
    private void updateCallDataFromContacts(String remoteNumber, CallData callData) {
        updateCallDataFromContacts(remoteNumber, callData, null);
    }

    /**
     * Updates parts of callData from the matching contact, like the display name and the contact's picture.
     *
     * @param remoteNumber - remote party's phone number/user name + account domain
     * @param callData - call information
     * @param remoteName - remote party's name
     */
    private void updateCallDataFromContacts(String remoteNumber, CallData callData, String remoteName) {
        ContactData contact = null;
        ContactFullInfo localBriaContact = null;
        GenbandContactDataObject contactDataObj = null;
        XmppBuddy buddy = null;

        // Null inputs become empty strings, so the contains, concatenation and replaceAll calls
        // below never see null.
        if (remoteNumber == null) {
            remoteNumber = "";
        }
        if (remoteName == null) {
            remoteName = "";
        }

        Log.d(LOG_TAG, "updateCallDataFromContacts called");
        String user;
        String remoteNumWithDomain;
        // For "1001@d" the user part is "1001" and the full address is unchanged. For "1001" with
        // remote domain "d" the full address becomes "1001@d".
        if(remoteNumber.contains("@"))
        {
            user = remoteNumber.substring(0, remoteNumber.indexOf("@"));
            remoteNumWithDomain = remoteNumber;
        }
        else
        {
            remoteNumWithDomain = remoteNumber + "@" + callData.getRemoteDomain();
            user = remoteNumber;
        }
        // The lookup tries the bare user part first and then the full address. The name is added
        // to the lookup only when one is known.
        if (!TextUtils.isEmpty(remoteName)) {
            contact = mContactsCtrl.getContactByNumberAndName(user, remoteName);
        } else {
            contact = mContactsCtrl.getContactByNumber(user);
        }
        if (contact == null) {
            if (!TextUtils.isEmpty(remoteName)) {
                contact = mContactsCtrl.getContactByNumberAndName(remoteNumWithDomain, remoteName);
            } else {
                contact = mContactsCtrl.getContactByNumber(remoteNumWithDomain);
            }
        }

        if(contact != null) {
            localBriaContact = new ContactFullInfo(contact);
        }
        else {
            // The Genband directory is searched only when no local contact matched.
            if(mSettings.genbandEnabled()){
                IGenbandContactCtrlEvents contactCtrl = (IGenbandContactCtrlEvents)mController.getGenbandContactCtrl().getEvents();

              List<GenbandContactDataObject> contactDataObjs = contactCtrl.getContactByAddressAndPhone(remoteNumWithDomain, callData.getAccountNickname());

              // The full address is tried first and the bare user part second. Only the first
              // match is kept.
              if ( contactDataObjs == null || contactDataObjs.isEmpty() )
                  contactDataObjs = contactCtrl.getContactByAddressAndPhone(user,callData.getAccountNickname());

              if ((contactDataObjs != null) && (contactDataObjs.isEmpty() == false))
                  contactDataObj = contactDataObjs.get(0);
              else
                  contactDataObj = null;
            }
            else {
              // Without Genband, remoteName fills the display name only if none is set yet.
              if(TextUtils.isEmpty(callData.getContactDisplayName())) {
                  if(!TextUtils.isEmpty(remoteName)) {
                      callData.setContactDisplayName(remoteName);
                  }
              }
            }
        }

        // The buddy is looked up by remoteNumber as given, with its domain if it had one, not by
        // the bare user part.
        buddy = ((IBuddyCtrlEvents) mController.getBuddyCtrl().getEvents()).getXmppBuddyByPhoneNumber(remoteNumber);
        if(localBriaContact != null) {
            boolean methodFound = false;
            if(localBriaContact.getPhones() != null && !localBriaContact.getPhones().isEmpty()) {
                for(PhoneNumber phone : localBriaContact.getPhones()) {
                    // Whitespace is stripped before comparing, so "555 1234" matches "5551234".
                    // remoteNumber stays stripped for the later vCard and voicemail comparisons.
                    remoteNumber = remoteNumber.replaceAll("\\s","");
                    if(remoteNumber.equals(phone.getNumber())) {
                        callData.setContactMethod(phone.getSubTypeString());
                        methodFound = true;
                        break;
                    }
                }
            }
            // softphones are searched when no regular phone number matched
            if(!methodFound && localBriaContact.getSoftphones() != null && !localBriaContact.getSoftphones().isEmpty()) {
                for(PhoneNumber phone : localBriaContact.getSoftphones()) {
                    remoteNumber = remoteNumber.replaceAll("\\s","");
                    if(remoteNumber.equals(phone.getNumber())) {
                        callData.setContactMethod(phone.getSubTypeString());
                        break;
                    }
                }
            }
        }
        // A found XMPP buddy takes precedence over a local contact for the display name and photo.
        // Its vCard match also overwrites any contact method set from the local phones. The vCard
        // loop does not break, so the last matching entry wins.
        if(buddy != null) {
            callData.setContactDisplayName(buddy.getDisplayName());
            if(buddy.getPresence() != null) {
                callData.setPhoto(buddy.getPresence().getImage());
            }
            if(buddy.getVCard() != null && buddy.getVCard().getPhoneList() != null) {
                for(VCard.PhoneNumberType phone : buddy.getVCard().getPhoneList()){
                    remoteNumber = remoteNumber.replaceAll("\\s","");
                    if(remoteNumber.equals(phone.number)) {
                        if(phone.phoneType != null) {
                            callData.setContactMethod(phone.phoneType.toString());
                        }
                    }
                }
                // The vCard avatar is used only when presence supplied no image.
                if(callData.getPhoto() == null) {
                    callData.setPhoto(buddy.getVCard().getAvatar());
                }
            }
        }
        else if(contact != null) {
            callData.setContactDisplayName(contact.getDisplayName());
            Bitmap photo = ContactsController.loadLargePictureForContactId(contact.getId());
            if(photo != null) {
                callData.setPhoto(photo);
                //We set a dummy non empty remote photo id to mark that there is already a photo
                callData.setRemotePhotoId("dummy");
            }
        }
        else {
            if (localBriaContact != null && mSettings.genbandEnabled()) {
                callData.setContactDisplayName(localBriaContact.getDisplayName());
                //We set the local Bria contact photo
                callData.setPhoto(localBriaContact.getPhoto());
                //We set a dummy non empty remote photo id to mark that there is already a photo
                callData.setRemotePhotoId("dummy");
            }
            else if(contactDataObj != null) {
                callData.setContactDisplayName(contactDataObj.getDisplayName());
                Bitmap bitmap = contactDataObj.getPhotoBitmap(null);
                if(bitmap != null) {
                    callData.setPhoto(bitmap);
                    //We set a dummy non empty remote photo id to mark that there is already a photo
                    callData.setRemotePhotoId("dummy");
                }
            }
            else{
                // When no contact or buddy matched and the number equals the account's voicemail
                // number, the localized voicemail label is shown and the remote photo id is
                // cleared.
                String voiceMail = getVoiceMailNumber(callData.getAccountNickname());
                if (!TextUtils.isEmpty(remoteNumber) && remoteNumber.equals(voiceMail)) {
                    callData.setContactDisplayName(Utils.getResourceString("tVoiceMail"));
                    callData.setRemotePhotoId(null);
                }
            }
        }
    }




    /**
     * @return - true, if the remoteAddress is the MeetMe conference URI of the primary account followed by "QS"
     */
    private boolean isGenbandMeetMeConference(String remoteAddress) {
        if ( remoteAddress == null ) {
            Log.d(LOG_TAG, " isGenbandMeetMeConference, input parameter remoteAddress is null!");
            return false;
        }

        if (!mSettings.genbandEnabled()) {
            return false;
        }

        Account account = mAccounts.getPrimaryAccount();
        boolean isMeetMeEnabled = false;

        if( (account != null) && account.isRegistered() ) {
            isMeetMeEnabled = account.getBool(EAccSetting.GenbandAccEnableMeetMeConference);
        } else {
            Log.w(LOG_TAG, "Primary account is null or not registered!");
        }

        if(!isMeetMeEnabled) {
            return false;
        }

        String mmUri = null;
        if (account != null)
            mmUri = account.getStr(EAccSetting.GenbandAccMeetMeConferenceSipUri);

        if(mmUri == null) {
            return false;
        }
        int length = mmUri.length();

        // The strict length check means an address equal to the URI alone never matches.
        if(remoteAddress.length() > length && remoteAddress.startsWith(mmUri)) {
            String remoteNoPrefix = remoteAddress.substring(length);
            if(remoteNoPrefix.equals("QS")) { //"QS" - quick start
                return true;
            }
        }
        return false;
    }


    /**
     * Returns null when no entry should be written: for null data, a suppressed log, the
     * QuickStart feature or a server conference. Callers must handle null.
     */
    private CommLog generateCallLog(final CallData callData) {

        if(callData == null) {
            Log.e(LOG_TAG, "No CallLog data");
            return null;
        }


        if (callData.isSuppressLog()) {
            Log.d(LOG_TAG, "Call Log suppressed");
            return null;
        } else if (genbandQSfeature(callData.getRemoteUser())) {
            Log.d(LOG_TAG, "Genband QuickStart menu feature won't be logged!");
            return null;
        } else if (callData.getInServerConference()) {
            Log.d(LOG_TAG,"Conference call won't be logged");
            return null;
        }

        CommLog commLog = new CommLog();


        // Duration is in whole seconds, taken from millisecond timestamps, and is counted only
        // when the call was answered and ended after the answer. For example, answer 10000 and
        // disconnect 73500 give 63 s, because integer division drops the remainder.
        long callDuration = 0;
        if ((callData.getCallAnswerTimestamp() > 0) && (callData.getCallDisconnectTimestamp() > callData.getCallAnswerTimestamp())) {
            callDuration = (callData.getCallDisconnectTimestamp() - callData.getCallAnswerTimestamp()) / 1000;
        }
        commLog.setCallDuration(callDuration);

        int dir = callData.getDirection();
        commLog.setEnterpriseCall(callData.isEnterpriseCall());

        ECallStatus status = ECallStatus.CALL_STATUS_ANSWERED;
        int statusCode = callData.getStatusCode();


        // direction 1 - incoming call
        if(callDuration == 0 && dir == 1 && !callData.getCallRedirected()) {
            status = ECallStatus.CALL_STATUS_MISSED;
        }


        switch (statusCode) {
            case 486: // busy
                // Busy changes the status only for an incoming call that was flagged cancelled.
                // Otherwise the status set above stands.
                if (dir == 1 && callData.getCallCancelled()) {
                    status = ECallStatus.CALL_STATUS_CANCELLED;
                }
                break;
            case 487: // cancelled call
                if(callDuration > 0) {
                    status = ECallStatus.CALL_STATUS_ANSWERED; // call was cancelled while talking
                } else if(dir == 1) {
                    status = ECallStatus.CALL_STATUS_MISSED; // call missed
                } else {
                    status = ECallStatus.CALL_STATUS_CANCELLED;
                }
                break;
            case 302: // call Forwarded
                if (callDuration > 0) {
                    status = ECallStatus.CALL_STATUS_ANSWERED; // answered after forwarding
                } else {
                    status = ECallStatus.CALL_STATUS_MISSED;
                }
                break;
            default:
                Log.d(LOG_TAG, "writeCallLog():statusCode = " + statusCode);
        }

        // After the switch, any unanswered incoming call that is neither cancelled nor redirected
        // is forced to missed. A redirected unanswered incoming call keeps whatever status it has
        // at this point, which is answered unless the switch changed it.
        if (callDuration <= 0 && dir == 1) {
            if (status != ECallStatus.CALL_STATUS_CANCELLED
            		&& !callData.getCallRedirected()) {
                status = ECallStatus.CALL_STATUS_MISSED; // missed call
            }
        }

        // When missed calls are suppressed, the call is logged as cancelled instead. That also
        // stops writeCallLog from firing the missed-call event.
        if (ECallStatus.CALL_STATUS_MISSED == status) {
            if (callData.isSuppressMissedCall()) {
                status = ECallStatus.CALL_STATUS_CANCELLED;
            }
        }
        
        commLog.setCallStatus(status);
        commLog.setDirection(dir);



        if (dir == 1) {
            if (mSettings.genbandEnabled()
                    && mSettings.getBool(ESetting.ShowUriDomain)) {
                commLog.setRemoteExtension(callData.getRemoteUserWithDomain());
            } else if (callData.getRemoteUri().contains("@")) {
                // The first token, everything before "@", is discarded. For a URI ending in
                // "1001@d>", the domain becomes "d" once the trailing ">" is trimmed.
                StringTokenizer st = new StringTokenizer(callData.getRemoteUri(), "@");
                st.nextToken();
                String remoteDomain = st.nextToken();
                if (remoteDomain.endsWith(">")) {
                    remoteDomain = remoteDomain.substring(0, remoteDomain.length() - 1);
                }

                // With no primary account, or a domain exactly equal to the primary account's
                // domain (compareTo is case-sensitive), only the bare user is logged. Otherwise
                // the domain is appended unless Utils.isPhytter() is true.
                Account primaryAccount = mAccounts.getPrimaryAccount();
                if (primaryAccount == null
                        || primaryAccount.getStr(EAccSetting.Domain).compareTo(remoteDomain) == 0) {
                    commLog.setRemoteExtension(callData.getRemoteUser());
                } else {
                    if (!Utils.isPhytter()) {
                        commLog.setRemoteExtension(callData.getRemoteUser() + "@" + remoteDomain);
                    } else {
                        commLog.setRemoteExtension(callData.getRemoteUser());
                    }
                }

            } else {
                commLog.setRemoteExtension(callData.getRemoteUser());
            }
        } else {
            //If the genband server client display, need to show the @domain part
            if (mSettings.genbandEnabled()
                    && mSettings.getBool(ESetting.ShowUriDomain)) {
                commLog.setRemoteExtension(callData.getRemoteUserWithDomain());
            }
            else if(callData.isCallForwarded() && !TextUtils.isEmpty(mNumberForCallLog)) {
                commLog.setRemoteExtension(mNumberForCallLog);
            }
            else {
                commLog.setRemoteExtension(callData.getRemoteUserNoDialPlanApplied());
            }
        }

        commLog.setDisplayName(callData.getRemoteDisplayName());
        //update contact ID if user exist in the local contact lists
        ContactData contact = mContactsCtrl.getContactByNumberAndName(callData.getRemoteUser(), callData.getRemoteDisplayName());
        // -1 marks that no local contact matched the remote user and display name.
        final long contactID = (contact == null) ? -1 : contact.getId();
        commLog.setContactID(contactID);
        commLog.setStatus(0);
        commLog.setTime(new Date(callData.getCallStartTimestamp()));
        commLog.setAccountNickname(callData.getAccountNickname());
        commLog.setOrigCallId(callData.getCallId());
        commLog.setRecordingFile("");

        commLog.setRemoteName(callData.getRemoteSipDisplayName());
        // forwardTo and the account fields are stored as empty strings rather than null.
        if(!TextUtils.isEmpty(callData.getForwardTo())) {
            commLog.setForwardTo(callData.getForwardTo());
        }
        else {
            commLog.setForwardTo("");
        }
        Account acc = mAccounts.getAccount(callData.getAccountNickname());

        if(acc != null) {
            commLog.setAccountDomain(acc.getStr(EAccSetting.Domain));
            commLog.setAccountUsername(acc.getStr(EAccSetting.UserName));
        } else {
            Log.e(LOG_TAG, "cannot find account with the nickname: " + callData.getAccountNickname());
            commLog.setAccountDomain("");
            commLog.setAccountUsername("");
        }
        final LocalCallLogController.ECallLogFilterType logFilterType = getMappedCallLogFilterType(commLog);
        commLog.setCallFilterType(logFilterType);

        commLog.setRemoteDomain(callData.getRemoteDomain());

        return commLog;
    }


    /**
     * When the call is not to be logged, mNumberForCallLog is rolled back to its previous value
     * and nothing is fired. Otherwise the new-log event fires first, and the missed-call event
     * follows only for a missed status.
     */
    private void writeCallLog(final CallData callData) {
        Log.d(LOG_TAG, "writeCallLog() - " + callData.getToWriteLog() + " " + mPrevNumberForCallLog+" " + mNumberForCallLog);
        if (!callData.getToWriteLog()) {
            mNumberForCallLog = mPrevNumberForCallLog;
            return;
        }
        CommLog commLog = generateCallLog(callData);

        if(commLog != null) {
            fireOnNewCommLog(commLog);
            if(commLog.getCallStatus() == ECallStatus.CALL_STATUS_MISSED)
            {
                fireOnMissedCall();
            }
        }
    }
}
