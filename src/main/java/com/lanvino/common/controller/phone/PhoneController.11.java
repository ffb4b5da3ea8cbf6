package com.lanvino.common.controller.phone;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ILogObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.sdkwrapper.SoundManager;
import com.lanvino.common.tapi.ITAPISessionObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.device.Device;
import java.util.List;

/**
 * Receives network, settings, video, call-state, log, call-manager and TAPI events and fans phone
 * events out to IPhoneCtrlObserver through notifyObserver.
 */
public class PhoneController extends RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> implements INetworkCtrlObserver, IPhoneCtrlCallStat, IPhoneCtrlEvents, ISettingsObserver, IVideoCtrlObserver, ICallStateObserver, ILogObserver, ICallManagerObserver, ITAPISessionObserver {
    private final String LOG_TAG = PhoneController.class.getSimpleName();
    private Context mContext;
    private IController mController;
    private ISettingsCtrlActions mSettings;
    private IAccountsCtrlActions mAccounts;
    private IContactsCtrlEvents mContactsCtrl;

    private ToneGenerator mToneGeneratorDtmf;
    private ToneGenerator mToneGeneratorCallWaiting;
    /**
     * Volume the DTMF generator was last built with. It is static, so it is shared by every
     * instance of this class.
     */
    private static int mCurVol = -1;
    private Vibrator mVibrator;
    private Thread mVibratorThread;
    private Ringtone mRingtone;
    private Thread mRingerThread;
    private boolean mIsVibrating;
    private List<CallData> mCalls;
    private EPhoneAudioOutput mPhoneAudioOutput;
    private boolean mLowNetworkQualityFired;
    private int mBluetoothRingyoneHandle;
    private SoundManager mSoundManager;
    private Presence preCallsPresence;
    private boolean mIsAboutToTransfer;

    /**
     * Reuses the DTMF generator only while the relative volume is unchanged. Otherwise it releases
     * the old one, pauses 100 ms and builds a new one at the current volume. If building fails,
     * the generator stays null and no tone plays until a later call rebuilds it.
     */
    private synchronized void playToneRelativeVolume(final int tone) {
        if(mToneGeneratorDtmf != null &&  mCurVol == getRelativeToneVolume()){
            try {
                if(mToneGeneratorDtmf != null) {
                    mToneGeneratorDtmf.stopTone();
                }
            }catch(Exception e) {
                Log.e(LOG_TAG, "playToneRelativeVolume: Unable to stop tone generator " + e.toString());
            }
        }else {
            try {
                if(mToneGeneratorDtmf != null) {
                    mToneGeneratorDtmf.stopTone();
                    mToneGeneratorDtmf.release();
                    mToneGeneratorDtmf = null;
                }
                System.gc();
                Thread.sleep(100);
                mCurVol = getRelativeToneVolume();
                mToneGeneratorDtmf = new ToneGenerator(AudioManager.STREAM_SYSTEM, mCurVol);
            } catch (Exception e) {
                Log.e(LOG_TAG, "playToneRelativeVolume: Unable to release tone generator " + e.toString());
            }
        }
        try {
            if(mToneGeneratorDtmf != null) {
                // Each key tone lasts 200 ms.
                mToneGeneratorDtmf.startTone(tone, 200);
            }
        }catch(Exception e) {
            Log.e(LOG_TAG, "playToneRelativeVolume: Unable to start tone generator " + e.toString());
        }
    }


    private void playRingtone(String user) {
        int activeCount = 0;
        // Vibration needs the setting on, fewer than two tracked calls, no vibrator thread already
        // running, and a ringer mode other than silent.
        boolean vibrateEnable = mSettings.getBool(ESetting.Vibrate) && mCalls.size() < 2 && !mIsVibrating
                && mSoundManager.getAudioManager().getRingerMode() != AudioManager.RINGER_MODE_SILENT;

        // On MC40N0 devices the system "vibrate_when_ringing" value must also be 1. A missing
        // value reads as 0 and disables vibration.
        if(Utils.getDeviceModel().equals("MC40N0") && mContext != null) {
            vibrateEnable &= Settings.System.getInt(mContext.getContentResolver(), "vibrate_when_ringing",0 ) == 1;
        }

        Log.d(LOG_TAG, "playRingtone, vibrateEnabled: " + vibrateEnable);
        if (vibrateEnable){
            vibrate();
        }

        // Counts every call not yet disconnected. With more than one, the call-waiting tone
        // replaces the ringtone so the ongoing call isn't drowned out.
        synchronized (mCalls) {
            for (CallData callData : mCalls) {
                activeCount = (ECallStates.STATE_DISCONNECTED != callData.getCallState()) ? activeCount + 1 : activeCount;
            }
        }

        if(activeCount > 1) {
            try {
                if(mToneGeneratorCallWaiting == null) {
                    // Built once on the voice-call stream at volume 100 and kept for reuse.
                    // stopRingtone stops the tone but does not release the generator.
                    mToneGeneratorCallWaiting = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
                }
                mToneGeneratorCallWaiting.startTone(ToneGenerator.TONE_SUP_CALL_WAITING);
                Log.d(LOG_TAG, "playRingtone: started");

            } catch (Exception e) {
                Log.e(LOG_TAG, "playRingtone: Unable to start tone generator " + e.toString());
            }
        } else if(mSettings.getBool(ESetting.PlayRingtone)) {
            // Interrupts and joins any earlier ringer thread before replacing it. Without the
            // join, two threads could drive mRingtone at once and the old one's finally block
            // could stop the new ringtone.
            if(mRingerThread != null) {
                try {
                    mRingerThread.interrupt();
                    mRingerThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mRingerThread = null;
            }
            if(mRingtone != null) {
                if(mRingtone.isPlaying()) {
                    mRingtone.stop();
                }

                mRingtone = null;
            }
            // The per-contact ringtone wins, then the ringtone from settings. If neither resolves,
            // the method returns below without starting a ringer thread, and only vibration (if
            // enabled) signals the call.
            String ringtone = mContactsCtrl.getRingTone(user);
            if(ringtone != null)
                mRingtone = RingtoneManager.getRingtone(mContext, Uri.parse(ringtone));
            else {
                Log.d(LOG_TAG, "showUI() called, using default ringtone no ringtone found for user = " + user);
            }
            String usrRingtone = mSettings.getStr(ESetting.Ringtone);
            if(mRingtone == null && !TextUtils.isEmpty(usrRingtone)) {
                mRingtone = RingtoneManager.getRingtone(mContext, Uri.parse(usrRingtone));
            }
            try{
                if(mRingtone == null) {
                    Log.d(LOG_TAG, "Default ringtone is null !");
                    return;
                }
                if(!mRingtone.isPlaying()) {
                    Log.d(LOG_TAG, "playing ringtone is started ! " + mRingtone.getStreamType());
                    if(mSettings.getBool(ESetting.UseBluetooth) && isBluetoothConnected() && getPhoneAudioOutput() == EPhoneAudioOutput.eBluetooth) {
                        // 6 is the Bluetooth SCO stream
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            mRingtone.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(6).build());
                        } else {
                            mRingtone.setStreamType(6);
                        }
                        // The handle is kept so stopRingtone can stop this sound later.
                        mBluetoothRingyoneHandle = mSoundManager.playSound(EPhoneAudioOutput.eBluetooth,"tone:23" , true);
                    } else if(Utils.getDevice().getManufacturer() == Device.EManufacturer.ZTE) {
                        Log.d(LOG_TAG, "Special case: ZTE" + mRingtone.getStreamType());
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            mRingtone.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_SYSTEM).build());
                        } else {
                            mRingtone.setStreamType(AudioManager.STREAM_SYSTEM);
                        }
                    } else {
                        mRingtone.play();
                    }
                }

            }catch(Exception e){
                Log.e(LOG_TAG, "ringer error " + e);
            }

            // Restarts the ringtone every 500 ms whenever it has stopped, so a short tone keeps
            // ringing until stopRingtone interrupts this thread. While Bluetooth is connected and
            // is the output, the first five ticks are skipped, so the phone ringtone only joins
            // the Bluetooth tone after about 2.5 s (5 × 500 ms).
            mRingerThread = new Thread("RingerThread"){
                @Override
                public void run(){
                    try{
                        int sleepCycles = 0;
                        synchronized(this){
                            while(! isInterrupted()){
                                wait(500);
                                // sleepCycles only counts ticks where the Bluetooth condition
                                // holds. If Bluetooth drops or the output changes, playback
                                // resumes on the next tick.
                                if(!(sleepCycles < 5  && isBluetoothConnected() && getPhoneAudioOutput() == EPhoneAudioOutput.eBluetooth)) {
                                    if(!mRingtone.isPlaying()) {
                                        mRingtone.play();
                                    }
                                } else {
                                    sleepCycles++;
                                }
                            }
                        }
                    }catch(InterruptedException e){
                        Log.d(LOG_TAG, "ringer thread interrupted");
                    }catch(Exception e){
                        Log.e(LOG_TAG, "ringer error " + e);
                    }
                    finally{
                        // Runs both on interrupt and on any error, so the ringtone always stops
                        // once the thread ends.
                        if(mRingtone != null){
                            mRingtone.stop();
                        }
                    }
                    mRingtone = null;
                }
            };
            mRingerThread.start();
        }
    }

    private void vibrate(){
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (mVibrator != null){
            // Loop cycle: wait 500 ms, start a 500 ms buzz, then wait 500 ms while it runs. The
            // result is 500 ms on and 500 ms off until interrupted.
            mVibratorThread = new Thread(){
                @Override
                public void run(){
                    synchronized(this){
                        try{
                            while(! isInterrupted()){
                                wait(500);
                                mVibrator.vibrate(500);
                                wait(500);
                            }
                        }catch(InterruptedException e){
                            Log.d(LOG_TAG, "vibrate() thread interruped, stop vibrating");
                        }catch(Exception e){
                            Log.e(LOG_TAG, "vibrate() called, error: unable to vibrate !");
                        }
                        if(mVibrator != null){
                            mVibrator.cancel();
                            mVibrator = null;
                        }
                        // Cleared only when the thread ends, so playRingtone cannot start a second
                        // vibrator thread while this one runs.
                        mIsVibrating = false;
                    }
                }
            };
            // Set before start so a quick second playRingtone already sees vibration in progress.
            mIsVibrating = true;
            mVibratorThread.start();
        }else{
            Log.e(LOG_TAG, "vibrate() called, error: Unable to obtain vibrator !");
        }
    }

    @Override
    public boolean isVibrating(){
        return mIsVibrating;
    }

    /**
     * Interrupts without joining, so the ringtone and vibration stop slightly later, in their
     * threads' own cleanup. The Bluetooth sound handle is stopped every time, even if this ring
     * never started one.
     */
    private void stopRingtone(){
        Log.d(LOG_TAG, "stopRingtone()");
        if(mRingerThread != null) {
            mRingerThread.interrupt();
            mRingerThread =null;
        }
        if(mVibratorThread != null){
            mVibratorThread.interrupt();
            mVibratorThread = null;
        }
        mSoundManager.stopSound(mBluetoothRingyoneHandle);
        try{
            if(mToneGeneratorCallWaiting != null) {
                mToneGeneratorCallWaiting.stopTone();
            }
        }catch(Exception e){
            Log.e(LOG_TAG, "stopRingtone: Unable to stop tone generator " + e.toString());
        }
    }

    private void setPreCallPresence(final Presence aData) {
        // A status of "on the phone" is never stored as the pre-call presence. It and null both
        // clear the saved value.
        if (aData != null && aData.getStatus() != Presence.EPresenceStatus.eOnThePhone)
            this.preCallsPresence = aData;
        else
            this.preCallsPresence = null;
    }

    // Notify observer's functions
    private void fireOnDisplayMessage(final String aMessage) {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnDisplayMessage(aMessage);
            }
        });
    }

    private void fireOnPhoneStateChanged(final EPhoneState state) {

        // The transfer flag is cleared before observers are notified, so they already see it reset
        // on idle.
        if(state == EPhoneState.eIdle) {
            mIsAboutToTransfer = false;
        }

        Log.i(LOG_TAG, "fireOnPhoneStateChanged - New phone state: " + state.name());

        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.onPhoneStateChanged(state);
            }
        });
    }

    private void fireEventBackToUI(final int type, final Object[] params) {
        Log.i(LOG_TAG, "fireBackToUI type: " + type);
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            @Override
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnUIEventCallback(type, params);
            }
        });
    }

    private void firePktLossInfo(final int aLossRatio) {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnPktLossInfo(aLossRatio);
            }
        });
    }


    /**
     * Edge-triggered: observers hear only transitions. Repeated poor reports fire once, and the
     * good-quality event fires only after a poor one.
     */
    private void fireNetworkLowQuality(final boolean aPoor) {
        if(!mLowNetworkQualityFired && aPoor) {
            reallyFireNetworkLowQuality(true);
            mLowNetworkQualityFired = true;
        } else if(mLowNetworkQualityFired && !aPoor) {
            reallyFireNetworkLowQuality(false);
            mLowNetworkQualityFired = false;
        }

    }

    private void reallyFireNetworkLowQuality(final boolean aPoor) {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.onPoorNetworkQuality(aPoor);
            }
        });
    }

    private void fireOnCallQualityChanged(final int quality) {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.onCallQualityChanged(quality);
            }
        });
    }

    private void fireOnNewCommLog(final ICommLog aCommLog) {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnNewCommLog(aCommLog);
            }
        });
    }

    private void fireOnMissedCall() {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnMissedCall();
            }
        });
    }

    private void fireOnGoodQualityProven() {
        Log.i(LOG_TAG, "fireOnGoodQualityProven");

        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnGoodQualityProven();
            }
        });
    }


    private void fireOnNoAudioFix(final CallData callData, final EConnType ntkType) {
        Log.i(LOG_TAG, "fireOnoAudioFix");

        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.onNoAudioFix(callData, ntkType);
            }
        });
    }

    private void fireOnPowerManagerActivate() {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnPowerManagerActivate();
            }
        });
    }

    private void fireOnPowerManagerDeactivate() {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnPowerManagerDeactivate();
            }
        });
    }

    private void fireOnKeyguardEnable() {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnKeyguardEnable();
            }
        });
    }

    private void fireOnKeyguardDisable() {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnKeyguardDisable();
            }
        });
    }

    private void fireOnIncomingCallUiNeeded() {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.onIncomingCallUiNeeded();
            }
        });
    }

    private void fireOnManualHandoff(final boolean cellMode) {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnManualHandoff(cellMode);
            }
        });
    }

    private void fireOnWiredHeadsetStateChanged(final boolean newState) {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnWiredHeadsetStateChanged(newState);
            }
        });
    }

    private void fireOnBluetoohStateChanged(final boolean newState) {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnBluetoothStateChanged(newState);
            }
        });
    }

    private void fireOnCallDataUpdated(final CallData callData) {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnCallDataUpdated(callData);
            }
        });
    }


    private void fireOnNativeCallTerminated() {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnNativeCallTerminated();
            }
        });
    }
    private void fireOnVQmonServerPostFinished(final boolean aIsOk, final Exception aError) {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.OnVQmonServerPostFinished(aIsOk, aError);
            }
        });
    }

    private void fireOnMicrophoneMuteChanged() {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(IPhoneCtrlObserver aObserver) {
                aObserver.onMicrophoneMuteChanged();
            }
        });
    }

    private void fireOnForceCallUi() {
        notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
            public void execute(final IPhoneCtrlObserver aObserver) {
                aObserver.onForceCallUi();
            }
        });
    }

    @Override
    public void onCaptureDevicesListUpdated() {

    }

    @Override
    public void onVideoStateChanged(VideoData.EVideoState newState, VideoData videoData) {
        // Conference calls never switch audio output here.
        if(isConferenceCall()) return;//Switching to speakerphone is not done in a conference call

        // Reset on every state change. It is set back to true only when auto-speaker applies to a
        // starting video.
        mSoundManager.setIsVideoCall(false);
        CallData callData = getCall(videoData.getCallId());
        boolean videoStarting = callData != null
                && mController.getVideoCtrl() != null
                && (newState == VideoData.EVideoState.Started
                || newState == VideoData.EVideoState.Inited);
        boolean resuming = callData != null
                && callData.getPrevCallState() == ECallStates.STATE_ON_HOLD;
        boolean pausing = newState == VideoData.EVideoState.Paused;

        // Remember the speakerphone state when video is paused
        if (pausing){
            videoData.setSpeakerPhone(isSpeakerphoneOn());
        }

        // Only a call coming back from hold into video restores the saved speaker state. Every
        // other case goes through the per-call and auto-speaker rules below.
        if(resuming && videoStarting){
            // Restore with video - so use speaker.
            if (videoData.isSpeakerPhone()){
                setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
            }
        }else{ // video paused, or stopped, or not resuming into video call

            if (getCallCount() > 0 && callData != null){
                if (callData.getSpeakerphoneMode()){
                    setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
                }else{

                    Account activeAccount = mAccounts.getAccount(callData.getAccountNickname());

                    boolean autoSpeakerOn = activeAccount != null
                            && activeAccount.getBool(EAccSetting.AutoSpeakerOn)
                            && videoStarting;

                    if (autoSpeakerOn){
                        mSoundManager.setIsVideoCall(true);
                        if (videoData.isSpeakerPhone()){
                            // switch from the earpiece to speakerphone for the video call
                            if (mPhoneAudioOutput == EPhoneAudioOutput.eHandsetEarpiece){
                                callData.setVideoForcingSpeakerphone(true);
                                setPhoneAudioOutput(EPhoneAudioOutput.eSpeakerPhone);
                            }
                        }
                    }
                }

                // Records the resulting output on the call so later state changes start from it.
                callData.setSpeakerphoneMode(isSpeakerphoneOn());
            }

            // Return audio to the earpiece when the video that forced speakerphone stops.
            if (newState == VideoData.EVideoState.Stopped
                    && getActiveCall() != null
                    && getActiveCall().getCallId() == videoData.getCallId()){
            if (callData != null
                    && callData.getVideoForcingSpeakerphone())
                if (videoData.isSpeakerPhone()){
                    callData.setVideoForcingSpeakerphone(false);
                    setPhoneAudioOutput(EPhoneAudioOutput.eHandsetEarpiece);
                }
            }

        }

    }

    @Override
    public void onDeviceOrientationChanged(VideoData.EOrientation orientation) {

    }

    @Override
    public boolean isThisVersionRated() {
        // False when no rated version is stored, since equals on null returns false.
        return Utils.getFullVersion().equals(mSettings.getStr(ESetting.AppVersionRated));
    }

    @Override
    public boolean showingPacketLossInfo() {
        return mSettings.getBool(ESetting.ShowPacketLoss);
    }
}
