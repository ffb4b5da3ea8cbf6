/*
 * Builds and posts the status-bar notice shown after a call ends. The single static method reads
 * the phone UI's last call and picks a headline from its SIP release code and direction. It then
 * appends an error description, the remote name and number, the talk time and the account name.
 * Finally it either reports a failed call-grabber switch, with a speakerphone toggle, or posts the
 * headline plus details, except when the headline is the plain "Call Ended" or "Call Cancelled"
 * text. With no last call it only puts the phone UI into idle.
 */
package com.lanvino.voip.ui.phone.core;

import android.text.TextUtils;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.BriaSipError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.good.gd.R;

public class CallEndHandler {

    /**
     * The activity must expose phone, settings, accounts and status-bar UI controllers. The method
     * returns nothing; its effects are the idle call, at most one status message, and the
     * speakerphone toggle.
     */
    public static void sHandleCallEnd(MainActivity activity){
        final String TAG = CallEndHandler.class.getSimpleName();
        Log.i( TAG, "sHandleCallEnd() called." );
        IPhoneUIEvents iPhone = activity.getUIController().getPhoneUICBase().getUICtrlEvents();
        CallData lastCall = iPhone.getLastCall();
        // Stays 0 only on the empty path; every later use of releaseCode is in the else branch,
        // after it is overwritten from the call.
        Integer releaseCode = Integer.valueOf(0);

        if( lastCall == null ) {
            Log.e( TAG, "Call list is empty" );
            // With no last call nothing else runs and no status message is posted.
            iPhone.idle( -1 );
        } else {
            releaseCode = lastCall.getStatusCode();
            String releaseText = lastCall.getStatusText();  //is not same as next releaseText local variable
            String message = new String("");
            // releaseText2 is the headline. The final step compares it against the localized "Call
            // Ended" and "Call Cancelled" strings to decide whether anything is posted, so it must
            // stay exactly one of these to stay silent.
            String releaseText2 = LocalString.getStr( R.string.tPhoneTabCallEnded );
            // suppressErrorCode blocks the SIP error description, suppressAllMsgs blocks it unless
            // branded SIP errors are on, and suppressCallEndMsg skips the whole final posting
            // step.
            boolean suppressErrorCode = false;
            boolean suppressAllMsgs = false;
            boolean suppressCallEndMsg = false;
            Log.i( TAG, "releaseCode: " + releaseCode );

            if( releaseCode == 410 ) { // transfer completed
                releaseText2 = LocalString.getStr( R.string.tPhoneTabTransferComplete );
                suppressAllMsgs = true;
            } else if( releaseCode == 486 && lastCall.getDirection() == 1 ) {            //if incoming call and CallCancel
                if( lastCall.getCallCancelled() ) {
                    // Only these incoming cancelled or missed paths can set suppressCallEndMsg.
                    suppressCallEndMsg = lastCall.isSuppressLog();  // no status message if the call log is suppressed
                    releaseText2 = LocalString.getStr( R.string.tPhoneTabCallCancelled );
                    suppressAllMsgs = true;
                }
            } else if( releaseCode == 487 ) {
                // Direction 1 is handled as incoming here too, so an unanswered incoming 487
                // becomes "Missed call".
                if( lastCall.getDirection() == 1 ) {

                    suppressCallEndMsg = lastCall.isSuppressLog();  // no status message if the call log is suppressed
                    releaseText2 = LocalString.getStr( R.string.tPhoneTabMissedCall );
                } else {
                    releaseText2 = LocalString.getStr( R.string.tPhoneTabCallCancelled );
                    if (Utils.isGenbandAny()) {
                        // On Genband builds the headline equals "Call Ended", so an outgoing 487
                        // posts nothing there.
                        releaseText2 = LocalString.getStr(R.string.tPhoneTabCallEnded);     // "Call Ended" instead of "Call Cancelled"
                    }
                }
                suppressAllMsgs = true;

            } else if( releaseCode == 600 ) {   //CallDisposition

                // A 600 keeps "Call Ended", and so posts nothing, unless it is incoming and
                // flagged as a voicemail disposition.
                if( lastCall.getDirection() == 1 && lastCall.isCallDispositionVM() ) {
                    releaseText2 = LocalString.getStr( R.string.tPhoneTabIncoming ) + " " + LocalString.getStr( R.string.tPhoneTabCallDisposition );
                }
                suppressAllMsgs = true;

            } else if( releaseCode == 603 ) {
                releaseText2 = LocalString.getStr( R.string.tPhoneTabIncoming ) + " " + LocalString.getStr( R.string.tPhoneTabCallFailed );
                suppressAllMsgs = true;

            } else if( releaseCode != 200 ) {

                // Any other non-200 code lands here, including 0 and codes such as 302 or 4xx not
                // matched above.
                boolean callRedirected = (lastCall.getDirection() == 1) && lastCall.getCallRedirected();

                // incoming call redirected with 302: no message
                if ( releaseCode == 302 && callRedirected ) {
                    // Returns before any message is built, so a redirected incoming call gives no
                    // status message at all.
                    return;
                }

                // Code 0 keeps "Call Ended", so the call is only reported later if it matches the
                // call grabber.
                if( releaseCode != 0 )      // code 0 keeps the default release message
                    releaseText2 = LocalString.getStr( R.string.tPhoneTabCallFailed );

                // Only when the SDK gave no status text and a registration manager exists. A
                // negative connectivity result adds, for example, "503 - <lost connection text>".
                if( (releaseText == null || releaseText.equals( "" )) && SipStackManager.getInstance().getRegistrationManager() != null ) {         //auto gen string if empty
                    // no net
                    if( SipStackManager.getInstance().getRegistrationManager().checkNetworkConnectivity() < 0 ) {
                        message += releaseCode + " - " + LocalString.getStr( R.string.sbDataConnectionLost ) + '\n';
                        // Setting this flag stops a second error line for the same code from being
                        // added below.
                        suppressErrorCode = true;
                    }
                }

            }

            boolean isCheckBoxActive = activity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(
                        ESetting.FeatureBrandedSipErrors );

            // append sip error, unless it is a success code, the error code is suppressed,
            // or all messages are suppressed and branded sip errors are off
            if( !suppressErrorCode  &&  releaseCode != 200  &&  (!suppressAllMsgs || isCheckBoxActive) ) {

                {
                    // isCheckBoxActive both gates this block and chooses the branded text. For
                    // example, a 487 with branded errors off adds no line, while with them on the
                    // branded description is added.
                    String errDescr = new BriaSipError( releaseCode, releaseText ).getUserMsg( isCheckBoxActive );
                    // On Genband builds, descriptions starting with "tSipErr_" are left out.
                    if (!(errDescr.startsWith("tSipErr_") && Utils.isGenbandAny())) {
                        message += errDescr + '\n';
                    }
                }
            }

            // s keeps the display name. When it is empty, the remote user starts a new line;
            // otherwise it is joined to the name with two spaces.
            String s = new String( "" );
            if( lastCall.getRemoteDisplayName().length() > 0 ) {
                s = lastCall.getRemoteDisplayName();
                message = message + '\n' + s;
            }

            if( lastCall.getRemoteUser().length() > 0 ) {
                String rUser = lastCall.getRemoteUser();

                // The Metaswitch and Phytter builds always show the user. Other builds format it
                // through the phone controller and omit it when the activity reports it as a
                // call-grabber address.
                if( Utils.isMetaswitch() ) {
                    if( Validator.isNumeric( rUser ) ) {
                        rUser = Validator.getMetaswitchFormattedNumber( rUser );
                    }
                    message += s.isEmpty() ? '\n' + rUser : "  " + rUser;
                } else if( Utils.isPhytter() ) {
                    message += s.isEmpty() ? '\n' + rUser : "  " + rUser;
                } else if( !activity.isCallGrabber( rUser ) ) {
                    rUser = activity.getUIController().getPhoneUICBase().getUICtrlEvents().getFormattedNumber( rUser, true );
                    message += s.isEmpty() ? '\n' + rUser : "  " + rUser;
                }
            }

            Log.d( TAG, "start " + lastCall.getCallStartTimestamp() + " answer " + lastCall.getCallAnswerTimestamp() + " disconnect " + lastCall.getCallDisconnectTimestamp() );

            long durationSec = 0;

            // Rounds to the nearest second. For example, answer 10000 ms and disconnect 12499 ms
            // gives (2499+500)/1000 = 2, while 12500 gives 3.
            if( lastCall.getCallAnswerTimestamp() > 0 ) {	//if call not connected, duration stays 0
                long time = lastCall.getCallDisconnectTimestamp() - lastCall.getCallAnswerTimestamp();
                durationSec = (time + 500) / 1000;
            }

            String temp = "";
            // For example, 125 s gives 2 minutes 5 seconds. 3725 s takes the hour format:
            // 3725/3600 = 1, (3725/60)%60 = 2, 3725%60 = 5.
            if( durationSec < 3600 )    //less than 1hr
                temp = LocalString.getStr( R.string.minutesAndSeconds, durationSec / 60, durationSec % 60 );
            else
                temp = LocalString.getStr( R.string.hoursMinutesAndSeconds, (durationSec / 3600), ((durationSec / 60) % 60), durationSec % 60 );

            message += LocalString.getStr( R.string.tPhoneTabDuration ) + " " + temp;

            Account account = null;
            // The account is looked up only when the call has a nickname; without one, no account
            // line is added and the Genband grabber check below stays off.
            if( !TextUtils.isEmpty(lastCall.getAccountNickname())) {
                account = activity.getUIController().getAccountsUICBase().getUICtrlEvents().getAccount( lastCall.getAccountNickname() );
            }
            if( account != null ) {
                message += "\n" + LocalString.getStr( R.string.tAccount ) + ": " + account.getStr( EAccSetting.AccountName );
            }

            if( !suppressCallEndMsg ) {
                boolean isCallGrabberEnabled = false;
                ISettingsUiCtrlActions settingController = activity.getUIController().getSettingsUICBase().getUICtrlEvents();
                // On Genband the grabber counts as enabled only for a registered account with its
                // per-account flag set. Without an account it stays false.
                if( settingController.genbandEnabled() ) {
                    if( account != null ) {
                        if( account.getAccountStatus().equals(EAccountStatus.Registered) )
                            isCallGrabberEnabled = account.getBool( EAccSetting.GenbandAccGrabCallEnabled );
                        else
                            isCallGrabberEnabled = false;
                    }
                } else {
                    isCallGrabberEnabled = settingController.getBool( ESetting.GrabCallEnabled );
                }

                // The grabber failure path needs both the grabber setting and this override
                // setting, and the call must have ended with a code of 400 or more.
                boolean isDialedSipUriCallGrabber = settingController.getBool( ESetting.GrabCallFailedToastMessageOverride );
                Boolean isCallGrabberFail = false;
                if( isCallGrabberEnabled && isDialedSipUriCallGrabber && releaseCode >= 400 ) {  // call grabber enabled and the call failed with 4xx or higher
                    String grabberSipUri = null;
                    if( settingController.genbandEnabled() && account != null ) {
                        grabberSipUri = account.getStr( EAccSetting.GenbandAccGrabCallSipUri );
                    } else {
                        grabberSipUri = settingController.getStr( ESetting.GrabCallSipUri );
                    }
                    // The display name is trimmed and compared to the grabber URI without case;
                    // otherwise the formatted remote user is tried. A null URI never matches,
                    // because equalsIgnoreCase(null) is false.
                    if( s.length() > 0 && s.trim().equalsIgnoreCase( grabberSipUri ) )  // last remote name is the call grabber sip uri, then show fail msg
                        isCallGrabberFail = true;
                    else if( lastCall.getRemoteUser().length() > 0 ) {
                        String remote = activity.getUIController().getPhoneUICBase().getUICtrlEvents().getFormattedNumber( lastCall.getRemoteUser(), true );
                        if( remote.equalsIgnoreCase( grabberSipUri ) )
                            isCallGrabberFail = true;
                    }
                }

                if( isCallGrabberFail ) {
                    String pickupFailedString = LocalString.getStr( R.string.tPhoneTabSwitchCallFailed );
                    activity.getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewStatusMsg( pickupFailedString, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY );
                    // The two calls switch the speakerphone to the opposite state and straight
                    // back, so it ends where it started.
                    boolean speakerphoneOn = SipStackManager.getInstance().getSoundMgr().isSpeakerphoneOn();
                    SipStackManager.getInstance().getSoundMgr().changeSpkPhState( false, !speakerphoneOn );    //toggle to the reverse state, switch immediately
                    SipStackManager.getInstance().getSoundMgr().changeSpkPhState( false, speakerphoneOn );   //toggle back to unchanged state

                } else if( !releaseText2.equals( LocalString.getStr( R.string.tPhoneTabCallEnded ) ) && !releaseText2.equals( LocalString.getStr( R.string.tPhoneTabCallCancelled ) ) ) {     // skip the common "Call Ended" / "Call Cancelled" messages
                    // The posted text is the headline, a newline, then the details built above.
                    activity.getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewStatusMsg( releaseText2 + '\n' + message, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY );
                }
            }
        }

    }
}
