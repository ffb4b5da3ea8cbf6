/*
 * Tracks the available call audio routes as two parallel lists of names, one for playout and one
 * for recording, and drives the platform audio mode, audio focus, speakerphone and Bluetooth SCO
 * for a call. Broadcast receivers for wired headset plugs, phone state and Bluetooth events either
 * patch slot 0 of the lists directly or call updateDevices. updateDevices either publishes a base
 * list of two entries or asks the Bluetooth headset profile proxy, whose callback rebuilds the
 * lists with each connected headset appended. Registered Runnable observers are posted through
 * Async whenever the list contents change. setCommunicationMode enters or leaves communication
 * mode and defers to an active native phone call; once that call ends, restoreAudioAfterNative
 * takes the mode back and applies the selected route through activateAudioDevice.
 */
package com.rendator.sdk.android;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.rendator.sdk.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The same object is passed to requestAudioFocus and abandonAudioFocus, so focus requested here is
 * released by the same listener identity.
 */
class AudioDeviceState implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Passed as the focus duration hint to requestAudioFocus. Its default of 0 equals
     * DISABLE_AUDIO_FOCUS_REQUEST, so setCommunicationMode and restoreAudioAfterNative neither
     * request focus nor solo the stream until a caller sets another value.
     */
    public static int audioFocusMode = 0;
    // Audio focus mode value that disables requesting audio focus
    public final static int DISABLE_AUDIO_FOCUS_REQUEST = 0;
    /**
     * A Bluetooth entry is this prefix followed by the device name, so a headset named X appears
     * as "Bluetooth: X" in both lists.
     */
    public final static String BLUETOOTH = "Bluetooth: ";
    /**
     * Slot 0 of the playout list holds WIRED_HEADSET or EARPIECE and slot 1 holds SPEAKERPHONE.
     * Bluetooth entries start at slot 2.
     */
    public final static String EARPIECE = "Earpiece";
    public final static String WIRED_HEADSET = "Wired Headset";
    public final static String SPEAKERPHONE = "SpeakerPhone";

    /**
     * The list is static, so it is shared by every instance. It is copy-on-write, so observers can
     * be added or removed while a change is being posted. Callbacks take no arguments, so an
     * observer must read the lists again to learn what changed.
     */
    private static CopyOnWriteArrayList<Runnable> mAudioDevicesChanged = new CopyOnWriteArrayList<Runnable>();

    /**
     * Membership is checked with equals, so registering the same Runnable twice still gets it
     * posted only once per change.
     */
    public static void addAudioDeviceChangedCallback(Runnable callback) {
        if (!mAudioDevicesChanged.contains(callback)) {
            mAudioDevicesChanged.add(callback);
        }
    }

    /**
     * Removing a callback that was never registered does nothing.
     */
    public static void removeAudioDeviceChangedCallback(Runnable callback) {
        if (mAudioDevicesChanged.contains(callback)) {
            mAudioDevicesChanged.remove(callback);
        }
    }

    private static AudioDeviceState mInstance = null;

    /**
     * Creates the single instance on the first call and keeps the Context from that call. Contexts
     * passed on later calls are ignored.
     */
    public static AudioDeviceState Instance(Context context){
        if (mInstance == null){
            mInstance = new AudioDeviceState(context);
        }
        return mInstance;
    }

    /**
     * The AudioManager must be fetched first, because the headset state, the receivers and the
     * startup update all read it.
     */
    private AudioDeviceState(Context context) {
        mContext = context;
        mAudioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));

        // Looks up a public no-argument startBluetoothScoVirtualCall on AudioManager by
        // reflection. Any failure is swallowed and leaves the field null, and acquireBluetooth
        // then falls back to startBluetoothSco.
        try {
            startBluetoothScoVirtualCall = AudioManager.class.getMethod("startBluetoothScoVirtualCall");
        }
        catch (Exception e){}

        // Seeds the plugged flag so the first device list reflects a headset that is already
        // plugged in. mWiredHeadsetHasMic stays false until a plug broadcast reports a microphone.
        mWiredHeadsetIsPlugged = mAudioManager.isWiredHeadsetOn();
        mWiredHeadsetIsPlugged = mAudioManager.isWiredHeadsetOn();

        mWiredHeadsetReceiver = new WiredHeadsetReceiver();
        mWiredHeadsetReceiver.init(context);

        // The phone-state receiver is registered even without the permission. onPermissionGranted
        // registers it again once READ_PHONE_STATE is granted.
        if (!WebRtcAudioUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)){
            SipPhoneAndroid.mPermissionsCallback.requestPermissions(PackageManager.PERMISSION_GRANTED,
                    new String[]{Manifest.permission.READ_PHONE_STATE});
            Log.w(LOG_TAG, "READ_PHONE_STATE permission is missing");
        }

        mNativeCallReceiver = new NativeCallReceiver();
        mNativeCallReceiver.init(context);

        // Without these permissions bluetoothAdapter stays null and no Bluetooth receiver is
        // registered. updateDevices then never queries the headset profile, and the lists hold
        // only the two base entries.
        if (hasBluetoothPermissions()) {
            // BluetoothManager exists from API 18 onward. Older releases get the adapter from the
            // static default.
            if (Build.VERSION.SDK_INT >= 18) {
                BluetoothManager bluetoothManager =
                        (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();
            } else {
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
            new BluetoothBroadcastReceiver().init(context);
        }

        // Fills the lists before any caller reads them. With no connected headset the base list is
        // published at once. If getProfileProxy accepts the request, publishing waits for its
        // callback or for the 5 s timeout.
        updateDevices(UpdateReason.Startup);
    }

    private static final String LOG_TAG = "CPCAPI2 Audio Device";

    private Context mContext = null;
    private AudioManager mAudioManager;
    /**
     * The stream passed to requestAudioFocus and setStreamSolo. It is set only through
     * setStreamType and defaults to 0.
     */
    private int streamType;
    
    private Method startBluetoothScoVirtualCall = null;
    /**
     * Set on the first ACTION_SCO_AUDIO_STATE_UPDATED broadcast. From then on
     * ACTION_SCO_AUDIO_STATE_CHANGED broadcasts are ignored, so only one of the two sources drives
     * bluetoothSCOAudioConnected.
     */
    private boolean hasActionSCOAudioStateUpdated = false;

    private void setStreamType(int streamType){
    	this.streamType = streamType;
    }

    /**
     * Looks up the current Build.MODEL in a per-model table and returns -1 when the model is not
     * listed.
     */
    private int getDefaultAudioSource() {
        if( WebRtcAudioUtils.DEFAULT_AUDIO_SOURCE.containsKey(android.os.Build.MODEL) ) {
            return WebRtcAudioUtils.DEFAULT_AUDIO_SOURCE.get(android.os.Build.MODEL);
        } else {
            return -1;
        }
    }

    /**
     * Same per-model lookup as getDefaultAudioSource, but for the playback stream; it returns -1
     * when the model is absent.
     */
    private int getDefaultPlaybackStream() {
        if( WebRtcAudioUtils.DEFAULT_PLABACK_STREAM.containsKey(android.os.Build.MODEL) ) {
            return WebRtcAudioUtils.DEFAULT_PLABACK_STREAM.get(android.os.Build.MODEL);
        } else {
            return -1;
        }
    }

    private WiredHeadsetReceiver mWiredHeadsetReceiver;
    private NativeCallReceiver mNativeCallReceiver;
    /**
     * Slot 0 of the playout list follows the plugged flag. Slot 0 of the recording list needs both
     * the plugged and the microphone flags.
     */
    private boolean mWiredHeadsetIsPlugged = false;
    private boolean mWiredHeadsetHasMic = false;

    /**
     * Set by setCommunicationMode. restoreAudioAfterNative and onAudioFocusChange read it to give
     * focus back when no call of ours is active.
     */
    private boolean isInCall = false;
    /**
     * True once this class has changed the mode or requested focus. Only then does
     * setCommunicationMode(false) undo them.
     */
    private boolean audioModeNeedsRestore = false;
    /**
     * The mode read just before switching to MODE_IN_COMMUNICATION. It is restored when
     * communication mode is left.
     */
    private int savedAudioMode = AudioManager.MODE_NORMAL;
    /**
     * Set from phone-state broadcasts. While it is true, setCommunicationMode changes no audio
     * settings and releaseAudioDevice does nothing.
     */
    private boolean nativeCallActive = false;

    /**
     * requestId is ignored. Calling init again unregisters the phone-state receiver and registers
     * it anew, now that the permission is held.
     */
    public void onPermissionGranted(int requestId, String permission) {
    	if (Manifest.permission.READ_PHONE_STATE.equals(permission)){
            mNativeCallReceiver.init(mContext);
    	}
    }

    /**
     * BLUETOOTH is always required, and BROADCAST_STICKY is also required on API 14 and 16. For
     * example, API 16 with only BLUETOOTH yields false, while API 19 with BLUETOOTH yields true.
     */
    private boolean hasBluetoothPermissions(){
        return ((mContext.getPackageManager().checkPermission(Manifest.permission.BLUETOOTH,
                mContext.getPackageName())
                == PackageManager.PERMISSION_GRANTED)
                && (!(Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 16) ||
                (mContext.getPackageManager().checkPermission(Manifest.permission.BROADCAST_STICKY,
                        mContext.getPackageName())
                        == PackageManager.PERMISSION_GRANTED)));
    }

    /**
     * on=true enters communication mode and on=false leaves it. The requested state is recorded
     * first, so a native call that ends later can still act on it.
     */
    public void setCommunicationMode(boolean on) {
    	Log.d(LOG_TAG, "setCommunicationMode " + on);
        isInCall = on;

        // No mode or focus change is made during a native call. When the phone goes idle,
        // NativeCallReceiver posts restoreAudioAfterNative, which applies whatever isInCall then
        // says.
        if( nativeCallActive ){
            Log.d(LOG_TAG, "setCommunicationMode: Native call in progress.");
        }
        else if( on ) {
            // If the mode is already MODE_IN_COMMUNICATION, nothing is changed and
            // audioModeNeedsRestore keeps its current value.
            if (mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                // Already in MODE_IN_COMMUNICATION
            } else if (mAudioManager.getMode() == AudioManager.MODE_IN_CALL && !WebRtcAudioUtils.isModeInCommunicationBlacklisted()) {
                // MODE_IN_CALL here means the native phone still holds audio. The mode is reset to
                // MODE_NORMAL, any queued restore is cancelled, and restoreAudioAfterNative runs
                // directly; it takes focus and the mode itself, or retries every 100 ms while the
                // mode still reads MODE_IN_CALL.
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                Async.removeCallbacks(restoreAudioAfterNativeHandler);
                restoreAudioAfterNative();
            } else {
                // Failing to get focus is only logged, and the call setup continues. setStreamSolo
                // is used only on API 22 and below.
                Log.v(LOG_TAG, "Requesting audio focus - mode " + audioFocusMode);
                if( audioFocusMode != DISABLE_AUDIO_FOCUS_REQUEST ) {
                    if(mAudioManager.requestAudioFocus( this, streamType, audioFocusMode) == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                        Log.w(LOG_TAG, "Was not granted audio focus");
                    }
                    if (Build.VERSION.SDK_INT <= 22) {
                        mAudioManager.setStreamSolo(streamType, true);
                    }
                }
                // On devices where isModeInCommunicationBlacklisted returns true, the mode is not
                // touched and savedAudioMode keeps its older value.
                if (!WebRtcAudioUtils.isModeInCommunicationBlacklisted()) {
                    savedAudioMode = mAudioManager.getMode();
                    mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    Log.d(LOG_TAG, "Setting audio mode " + mAudioManager.getMode());
                } else {
                    Log.d(LOG_TAG, "Device is blacklisted from using MODE_IN_COMMUNICATION");
                }

                // Set even on blacklisted devices, so leaving still unsolos the stream and
                // abandons focus.
                audioModeNeedsRestore = true;
            }
        } else {
            // Restores only what entry changed, and only while
            // WebRtcAudioRecord.GetHoldDeviceOpen() returns false.
            if (audioModeNeedsRestore && !WebRtcAudioRecord.GetHoldDeviceOpen()) {
                if (!WebRtcAudioUtils.isModeInCommunicationBlacklisted()) {
                    // A saved call mode is never put back. For example, a saved MODE_NORMAL is
                    // restored as is, while a saved MODE_IN_CALL or MODE_IN_COMMUNICATION becomes
                    // MODE_NORMAL.
                    if (AudioManager.MODE_IN_CALL != savedAudioMode &&
                            AudioManager.MODE_IN_COMMUNICATION != savedAudioMode) {
                        mAudioManager.setMode(savedAudioMode);
                    } else {
                        mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    }
                }
                // Cleared here, so a second setCommunicationMode(false) finds nothing to restore.
                audioModeNeedsRestore = false;
                if (Build.VERSION.SDK_INT <= 22 && audioFocusMode != DISABLE_AUDIO_FOCUS_REQUEST) {
                    mAudioManager.setStreamSolo(streamType, false);
                }
                mAudioManager.abandonAudioFocus(this);
                Log.d(LOG_TAG, "Restoring audio mode to: " + mAudioManager.getMode());
            }
            else if( WebRtcAudioRecord.GetHoldDeviceOpen() ){
                Log.d(LOG_TAG, "Audio device left open. Not restoring audio mode.");
            }
        }
    }

    /**
     * Counts 100 ms retries while the native phone keeps MODE_IN_CALL. After 50 retries, about 5
     * s, the restore goes ahead anyway.
     */
    private int waitForNativeCounter = 0;

    /**
     * Runs from NativeCallReceiver when the phone goes idle, and from setCommunicationMode. It has
     * three outcomes: release audio if our call is over, retry later, or take focus and the mode
     * and reapply the selected route.
     */
    private void restoreAudioAfterNative(){
        if( !isInCall ){
            // If our call has already ended then there is nothing to do here.
            Log.d(LOG_TAG, "Not restoring audio since there is no active call.");
            // Release audio focus in case it is still held.
            mAudioManager.abandonAudioFocus(this);
            if (Build.VERSION.SDK_INT <= 22 && audioFocusMode != DISABLE_AUDIO_FOCUS_REQUEST) {
                mAudioManager.setStreamSolo(streamType, false);
            }
            return;
        }
        else if( AudioManager.MODE_IN_CALL == mAudioManager.getMode() && waitForNativeCounter < 50 ){
            // The native phone still holds the audio device in MODE_IN_CALL; retry shortly.
            Log.d(LOG_TAG, "Waiting for native phone to clean up audio device after call ended.");
            waitForNativeCounter++;
            // The same Runnable is reposted, so Async.removeCallbacks elsewhere cancels a pending
            // retry.
            Async.postDelayed(restoreAudioAfterNativeHandler, 100);
        }
        else {
            Log.d(LOG_TAG, "Restoring audio device after native call ended.");
            // Reset so the next native call gets the full budget of 50 retries.
            waitForNativeCounter = 0;
            Log.v(LOG_TAG, "Requesting audio focus - mode " + audioFocusMode);
            if( audioFocusMode != DISABLE_AUDIO_FOCUS_REQUEST ) {
                if(mAudioManager.requestAudioFocus( this, streamType, audioFocusMode) == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                    Log.w(LOG_TAG, "Was not granted audio focus");
                }
                if (Build.VERSION.SDK_INT <= 22) {
                    mAudioManager.setStreamSolo(streamType, true);
                }
            }

            // Mirrors the entry path of setCommunicationMode, including saving the current mode
            // for a later restore.
            if (!WebRtcAudioUtils.isModeInCommunicationBlacklisted()) {
                savedAudioMode = mAudioManager.getMode();
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                Log.d(LOG_TAG, "Restoring audio mode to: " + mAudioManager.getMode());
            } else {
                Log.d(LOG_TAG, "Device is blacklisted from using MODE_IN_COMMUNICATION");
            }

            audioModeNeedsRestore = true;

            // Reapplies the route chosen through setPlayoutDevice: speakerphone, Bluetooth SCO, or
            // earpiece/wired headset.
            activateAudioDevice();
        }
    }

    /**
     * Outside a call, focus is handed back on any change. In a call, a permanent AUDIOFOCUS_LOSS
     * triggers an immediate new request. Every other value, including gains, is only logged.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
    	Log.w(LOG_TAG, "onAudioFocusChange " + focusChange);

        if( !isInCall )
        {
            mAudioManager.abandonAudioFocus(this);
        }
        else {
            if(focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                if( mAudioManager.requestAudioFocus( this, streamType, audioFocusMode) == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                    Log.i(LOG_TAG, "Lost audio focus");
                }
                else {
                    Log.v(LOG_TAG, "Was able to regain audio focus");
                }
            }
            else{
                Log.v(LOG_TAG, "Transient loss of audio focus");
            }
        }
    }

    /**
     * Tracks wired headset plugs and updates slot 0 of both lists in place, without querying
     * Bluetooth.
     */
    private class WiredHeadsetReceiver
            extends BroadcastReceiver {

        public void init(Context context) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            context.registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if( action.equals(Intent.ACTION_HEADSET_PLUG) ||
                    intent.getAction().equals(Intent.ACTION_HEADSET_PLUG) ){
                // Both flags are reset first, so a broadcast without extras counts as unplugged
                // with no microphone.
                mWiredHeadsetIsPlugged = false;
                mWiredHeadsetHasMic = false;
                Log.d(LOG_TAG, "Received ACTION_HEADSET_PLUG");

                // The code reads "state" as 0 for unplugged, above 0 for plugged, and exactly 2
                // for a microphone. For example, state 2 gives plugged with a microphone, and
                // state 1 gives plugged without one.
                if( intent.hasExtra("state") ){
                    int state = intent.getIntExtra("state", 0);
                    mWiredHeadsetIsPlugged = state > 0;
                    mWiredHeadsetHasMic = state == 2;
                    Log.d(LOG_TAG, "Headset state " + state);
                }
                // When present, "microphone" overrides the microphone flag from "state". For
                // example, state 1 with microphone 1 gives plugged with a microphone.
                if( intent.hasExtra("microphone") ){
                    mWiredHeadsetHasMic = intent.getIntExtra("microphone", 0) > 0;
                    Log.d(LOG_TAG, "Headset microphone " + intent.getIntExtra("microphone", 0));
                }

                // Patching slot 0 in place keeps any Bluetooth entries from slot 2 onward. For
                // example, [EARPIECE, SPEAKERPHONE, Bluetooth: X] with a headset and microphone
                // plugged in becomes [WIRED_HEADSET, SPEAKERPHONE, Bluetooth: X] in both lists,
                // and observers are notified. Every access to either list locks the
                // mPlayoutDevices monitor.
                boolean devicesChanged = false;
                synchronized (mPlayoutDevices) {
                    if( mPlayoutDevices.size() > 0 ) {
                        devicesChanged |= !mPlayoutDevices.get(0).equals(mWiredHeadsetIsPlugged?WIRED_HEADSET:EARPIECE);
                        mPlayoutDevices.set(0, mWiredHeadsetIsPlugged ? WIRED_HEADSET : EARPIECE);
                        if( mPlayoutDevices.size() > 0 ) {
                            devicesChanged |= !mRecordingDevices.get(0).equals((mWiredHeadsetIsPlugged && mWiredHeadsetHasMic)?WIRED_HEADSET:EARPIECE);
                            mRecordingDevices.set(0, (mWiredHeadsetIsPlugged&&mWiredHeadsetHasMic) ? WIRED_HEADSET : EARPIECE);
                        }
                        else{
                            updateDevices(UpdateReason.WiredHeadset);
                            return;
                        }
                    }
                    else{
                        // If the lists have never been populated, there is no slot 0 to patch. A
                        // full update runs instead and does its own notifying, hence the early
                        // return.
                        updateDevices(UpdateReason.WiredHeadset);
                        return;
                    }
                }

                // Observers are posted only after the lock is released.
                if( devicesChanged ){
                    for (Runnable callback : mAudioDevicesChanged) {
                        Async.post(callback);
                    }
                }
            }
        }
    }

    /**
     * Follows the native phone state. init may be called again: once a filter exists, it
     * unregisters first so the receiver is not registered twice.
     */
    private class NativeCallReceiver
            extends BroadcastReceiver {

        IntentFilter mFilter = null;
        public void init(Context context) {
            if( mFilter != null ){
                context.unregisterReceiver(this);
            }
            mFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            context.registerReceiver(this, mFilter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the IDLE state ends a native call. Any other state, including a missing
            // EXTRA_STATE, marks a native call as active.
            if( action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED) ){
                if (TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
                    Log.d(LOG_TAG, "Native call has ended.");
                    nativeCallActive = false;
                    // Cancels any queued restore and posts one fresh one, so repeated IDLE
                    // broadcasts lead to a single pending restore.
                    Async.removeCallbacks(restoreAudioAfterNativeHandler);
                    Async.post(restoreAudioAfterNativeHandler);
                }
                else {
                    Log.d(LOG_TAG, "Native call in progress.");
                    nativeCallActive = true;
                }
            }
        }
    };

    /**
     * Each reason has its own bit. updateDevices ORs them into mReasons, so pending reasons
     * survive across polls and profile queries until a publish clears them.
     */
    private enum UpdateReason {
        Startup(1),
        BluetoothDeviceConnected(2),
        BluetoothDeviceDisconnected(4),
        BluetoothDeviceStateChanged(8),
        BluetoothAdapterOff(16),
        BluetoothAdapterOn(32),
        WiredHeadset(64),
        AudioDeviceNoisy(128),
        TimeoutCallback(256),
        QueryCallback(512);

        public int bit;

        UpdateReason( int bit )
        {
            this.bit = bit;
        }

    }

    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * True while a profile-proxy request is outstanding. It blocks new requests unless
     * buggyBluetoothQuerying has been set by the timeout.
     */
    private boolean queryingBluetoothDevices  = false;
    /**
     * True while updateDevices polls every second for a device to appear after an adapter-on or
     * connect event. Meanwhile other reasons do not publish the base list.
     */
    private boolean waitingForBluetoothDevices = false;
    /**
     * Set and cleared only by SCO audio broadcasts. acquireBluetooth and releaseBluetooth retry
     * until it matches what they asked for.
     */
    private boolean bluetoothSCOAudioConnected = false;
    /**
     * Set by activateAudioDevice when a Bluetooth slot is selected, and cleared by
     * releaseBluetooth. acquireBluetooth only acts while it is set.
     */
    private boolean bluetoothSCOAudioRequested = false;
    /**
     * Set by the 5 s timeout when the profile callback never came. It lets the next update request
     * again and publish the base list.
     */
    private boolean buggyBluetoothQuerying = false;

    /**
     * Index i names the same route in both lists, but slot 0 can differ: playout shows
     * WIRED_HEADSET while recording shows EARPIECE for a headset with no microphone.
     */
    private ArrayList<String> mPlayoutDevices = new ArrayList<String>();
    private ArrayList<String> mRecordingDevices = new ArrayList<String>();
    private ArrayList<String> mPreviousPlayoutDevices = new ArrayList<String>();
    private ArrayList<String> mPreviousRecordingDevices = new ArrayList<String>();

    /**
     * The selected slot, shared by playout and recording. activateAudioDevice reads 0 as earpiece
     * or wired, 1 as speakerphone, and above 1 as Bluetooth.
     */
    private int activeDeviceIndex = 0;

    /**
     * These Runnables are held in fields so the same instances can later be removed from Async.
     */
    private Runnable acquireBluetoothRunnable = new Runnable() {
        @Override
        public void run() {
            acquireBluetooth();
        }
    };

    private Runnable releaseBluetoothRunnable = new Runnable() {
        @Override
        public void run() {
            releaseBluetooth();
        }
    };

    private Runnable restoreAudioAfterNativeHandler = new Runnable() {
        @Override
        public void run() {
            restoreAudioAfterNative();
        }
    };

    /**
     * Counts the 1-second polls that run while waiting for Bluetooth devices. After more than 9
     * polls, updateDevices stops waiting and publishes the base list.
     */
    private byte mQueryBluetoothLoopCounter = 0;
    private Runnable queryBluetoothRunnable = new Runnable() {
        @Override
        public void run() {
            mQueryBluetoothLoopCounter++;
            updateDevices(UpdateReason.QueryCallback);
        }
    };

    /**
     * Fires 5 s after a profile request with no callback. The TimeoutCallback reason skips a new
     * request and publishes the base list without Bluetooth entries.
     */
    private Runnable queryBluetoothTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            buggyBluetoothQuerying = true;
            updateDevices(UpdateReason.TimeoutCallback);
        }
    };

    /**
     * Records the reason, then takes one of three paths: request the headset profile proxy and let
     * its callback rebuild the lists, poll again in 1 s, or publish the base two-entry list.
     */
    private void updateDevices( UpdateReason reason ) {
    	Log.d(LOG_TAG, "Called updateDevices with reason " + reason);

        // Opposite reasons cancel each other. For example, mReasons 16 (adapter off) followed by
        // adapter on becomes 16 & ~16 = 0, then 0 | 32 = 32.
        if( UpdateReason.BluetoothAdapterOn == reason ){
            mReasons &= ~UpdateReason.BluetoothAdapterOff.bit;
        }
        else if( UpdateReason.BluetoothAdapterOff == reason ){
            mReasons &= ~UpdateReason.BluetoothAdapterOn.bit;
        }
        else if( UpdateReason.BluetoothDeviceConnected == reason ){
            mReasons &= ~UpdateReason.BluetoothDeviceDisconnected.bit;
        }
        else if( UpdateReason.BluetoothDeviceDisconnected == reason ){
            mReasons &= ~UpdateReason.BluetoothDeviceConnected.bit;
        }

        mReasons |= reason.bit;

        // A new listener is built on each call. Its callback reads the shared fields and mReasons
        // at the time it fires, not at the time it was created.
        BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceDisconnected(int profile) {
            }

            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // An answer arrived, so the pending timeout is cancelled and the query is no
                // longer treated as stuck.
                Async.removeCallbacks(queryBluetoothTimeoutRunnable);
                buggyBluetoothQuerying = false;
                waitingForBluetoothDevices = false;
   				Log.d(LOG_TAG, "Entering Bluetooth service callback");

   				boolean devicesChanged = false;
				synchronized (mPlayoutDevices) {
					// Starts as changed when the lists hold fewer than two entries or slot 0 no
					// longer matches the current headset state.
					devicesChanged |= !(mPlayoutDevices.size() >= 2 &&
	         		            		mPlayoutDevices.get(0) == (mWiredHeadsetIsPlugged?WIRED_HEADSET:EARPIECE) &&
	         		            		mRecordingDevices.get(0) == ((mWiredHeadsetIsPlugged&&mWiredHeadsetHasMic)?WIRED_HEADSET:EARPIECE));

					// Snapshots taken before the lists are cleared, so the rebuilt lists can be
					// compared with them.
					ArrayList<String> prevPlayList = new ArrayList<String>(mPlayoutDevices);
					ArrayList<String> prevRecList = new ArrayList<String>(mRecordingDevices);
	         		mPlayoutDevices.clear();
	         		mRecordingDevices.clear();
	         		mPlayoutDevices.add(mWiredHeadsetIsPlugged?WIRED_HEADSET:EARPIECE);
	         		mRecordingDevices.add((mWiredHeadsetIsPlugged && mWiredHeadsetHasMic)?WIRED_HEADSET:EARPIECE);
	         		mPlayoutDevices.add(SPEAKERPHONE);
	         		mRecordingDevices.add(SPEAKERPHONE);

	         		if (proxy != null) {
						if (BluetoothProfile.HEADSET == profile) {
							List<BluetoothDevice> devices = ((BluetoothHeadset)proxy).getConnectedDevices();
						    for(BluetoothDevice device : devices ){
								if (device != null) {
									Log.d(LOG_TAG, "Adding Bluetooth device " + device.getName());
									mPlayoutDevices.add(BLUETOOTH + device.getName());
									mRecordingDevices.add(BLUETOOTH + device.getName());
									// Compares each appended device with the previous entry at the
									// same index. For example, previous [EARPIECE, SPEAKERPHONE,
									// Bluetooth: A] with A still connected gives no change, while
									// B in its place counts as a change.
									devicesChanged |= !(prevPlayList.size() >= mPlayoutDevices.size() &&
														prevPlayList.get(mPlayoutDevices.size() - 1).equals(BLUETOOTH + device.getName()));
								}
                            }
						}
					}
					// The proxy is closed on every callback, so the next update has to request a
					// new one.
					bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy);
					// Catches devices that were removed. For example, 3 previous entries and 2 now
					// counts as a change.
					devicesChanged |= !(prevPlayList.size() == mPlayoutDevices.size());
                }

                mQueryBluetoothLoopCounter = 0;

                // After the adapter turned off, Bluetooth entries may still be listed. In that
                // case nothing is published; queryBluetoothRunnable is scheduled in 1 s, and
                // mReasons and queryingBluetoothDevices are left as they are.
                if( (UpdateReason.BluetoothAdapterOff.bit & mReasons) > 0 &&
                    mPlayoutDevices.size() > 2 &&
                    (UpdateReason.BluetoothAdapterOn.bit & mReasons) == 0
                    ){
                    Async.removeCallbacks(queryBluetoothRunnable);
                    Async.postDelayed(queryBluetoothRunnable, 1000);
                    Log.d(LOG_TAG, "Waiting for Bluetooth adapter to turn off...");
                }
                else if (devicesChanged) {
                    // Inform observers.
                    mReasons = 0;
					queryingBluetoothDevices = false;
                    for (Runnable callback : mAudioDevicesChanged) {
                        Async.post(callback);
                    }
                }
                else if( (UpdateReason.BluetoothDeviceConnected.bit & mReasons) > 0 ||
                         (UpdateReason.BluetoothDeviceDisconnected.bit & mReasons) > 0 ||
                         (UpdateReason.BluetoothAdapterOn.bit & mReasons) > 0){
                    // A Bluetooth device just connected or disconnected but the devices list remained the same,
                    // so requery in 2 seconds.
                    queryingBluetoothDevices = false;
                    Async.removeCallbacks(queryBluetoothRunnable);
                    Async.postDelayed(queryBluetoothRunnable, 2000);
                    Log.d(LOG_TAG, "No change in Bluetooth devices detected when we expected a change.");
                }
                else{
                    // Nothing changed and no Bluetooth change was expected, so the pending reasons
                    // are dropped and the next query is allowed.
                    mReasons = 0;
					queryingBluetoothDevices = false;
                }
            }
        };

        // False only while a request is outstanding and has not been marked stuck by the timeout.
        boolean canQueryBluetooth = !(queryingBluetoothDevices && !buggyBluetoothQuerying);
      	boolean populateDevices;

        // Short-circuit order matters. getProfileProxy is called only when the reason is not the
        // timeout, querying is allowed, an adapter exists and the headset profile reports
        // STATE_CONNECTED. If it returns false, the request was not accepted and this branch is
        // taken.
        if( UpdateReason.TimeoutCallback != reason && canQueryBluetooth &&
            ( bluetoothAdapter == null ||
              BluetoothProfile.STATE_CONNECTED != bluetoothAdapter.getProfileConnectionState( BluetoothProfile.HEADSET ) ||
              !bluetoothAdapter.getProfileProxy(mContext, listener, BluetoothProfile.HEADSET) ) ){
            // No Bluetooth headset query was started.
            if( ((UpdateReason.BluetoothAdapterOn.bit | UpdateReason.BluetoothDeviceConnected.bit) & mReasons) > 0 ){
                // Only the poll itself keeps the counter. A fresh connect or adapter-on event
                // restarts the budget of 10 polls.
                if( UpdateReason.QueryCallback != reason ){
                    mQueryBluetoothLoopCounter = 0;
                }
                if( mQueryBluetoothLoopCounter > 9 ){
                    // Stop waiting after repeated queries.
                    waitingForBluetoothDevices = false;
                    populateDevices = true;
                }
                else{
                    // The pending poll is cancelled before posting again, so at most one poll is
                    // queued.
                    Async.removeCallbacks(queryBluetoothRunnable);
                    Async.postDelayed(queryBluetoothRunnable, 1000);
                    Log.d(LOG_TAG, "Waiting for Bluetooth adapter to turn on or a Bluetooth device to connect...");
                    waitingForBluetoothDevices = true;
                    populateDevices = false;
                }
            }
            else{
                // Other reasons publish the base list unless a poll loop is pending. For example,
                // a WiredHeadset reason during polling publishes nothing.
                populateDevices = !waitingForBluetoothDevices;
            }
    	}
    	else{
			// Reached on the timeout, while a query is outstanding, or once getProfileProxy
			// accepted the request. The base list is published here only when the previous query
			// timed out; a fresh 5 s timeout is armed except on the timeout itself.
			Async.removeCallbacks(queryBluetoothTimeoutRunnable);
            populateDevices= buggyBluetoothQuerying;
            buggyBluetoothQuerying = false;
            if( UpdateReason.TimeoutCallback == reason ){
                queryingBluetoothDevices = false;
            }
            else {
                // Each call that lands here while a request is outstanding cancels and rearms the
                // 5 s timeout, so a steady stream of events keeps postponing it.
                queryingBluetoothDevices = true;
                // Set a timeout in case this callback never comes.
                Async.postDelayed(queryBluetoothTimeoutRunnable, 5000);
            }
            Log.d(LOG_TAG, "Waiting for Bluetooth device information...");
    	}

        // The published base list drops any Bluetooth entries. For example, [EARPIECE,
        // SPEAKERPHONE, Bluetooth: A] becomes [EARPIECE, SPEAKERPHONE], which counts as a change
        // because the size was not 2.
        if ( populateDevices ) {
            Log.d(LOG_TAG, "Populating device list.");
	        boolean devicesChanged = false;
        	synchronized (mPlayoutDevices) {
        		devicesChanged |= !(mPlayoutDevices.size() == 2 &&
 		            		        mRecordingDevices.size() == 2 &&
 		            		        mPlayoutDevices.get(0) == (mWiredHeadsetIsPlugged?WIRED_HEADSET:EARPIECE) &&
 		            		        mRecordingDevices.get(0) == ((mWiredHeadsetIsPlugged&&mWiredHeadsetHasMic)?WIRED_HEADSET:EARPIECE));
	        	mPlayoutDevices.clear();
	        	mRecordingDevices.clear();
	
	            mPlayoutDevices.add(mWiredHeadsetIsPlugged?WIRED_HEADSET:EARPIECE);
	            mRecordingDevices.add((mWiredHeadsetIsPlugged&&mWiredHeadsetHasMic)?WIRED_HEADSET:EARPIECE);
        		mPlayoutDevices.add(SPEAKERPHONE);
        		mRecordingDevices.add(SPEAKERPHONE);
        	}
    		// Publishing ends any polling and clears every pending reason.
    		mQueryBluetoothLoopCounter = 0;
    		waitingForBluetoothDevices = false;
    		mReasons = 0;
	        if (devicesChanged) {
	            // Inform observers.
	            for (Runnable callback : mAudioDevicesChanged) {
	                Async.post(callback);
	            }
	        }
    	}
    }

    /**
     * The getters lock the mPlayoutDevices monitor even for the recording list, because that
     * single monitor guards both lists.
     */
    private int getPlayoutDeviceCount(){
    	synchronized (mPlayoutDevices) {
    		return mPlayoutDevices.size();
    	}
    }

    private int getRecordDeviceCount(){
    	synchronized (mPlayoutDevices) {
    		return mRecordingDevices.size();
    	}
    }

    /**
     * An index out of range returns "Invalid" instead of throwing. For example, index 5 with 3
     * entries, or index -1.
     */
    private String getPlayoutDeviceName(int index){
    	synchronized (mPlayoutDevices) {
    		return index > -1 && index < mPlayoutDevices.size() ? mPlayoutDevices.get(index) : "Invalid";
    	}
    }

    private String getRecordDeviceName(int index){
    	synchronized (mPlayoutDevices) {
    		return index > -1 && index < mRecordingDevices.size() ? mRecordingDevices.get(index) : "Invalid";
    	}
    }

    /**
     * Only records the index. The route is applied on the next activateAudioDevice call, which
     * runs from restoreAudioAfterNative.
     */
    private void setPlayoutDevice(int device){
    	activeDeviceIndex = device;
    }

    /**
     * Recording shares the playout index, so selecting a recording device also selects the same
     * playout slot.
     */
    private void setRecordDevice(int device){
    	setPlayoutDevice(device);
    }

    /**
     * Index above 1 with Bluetooth entries listed turns speakerphone off and requests SCO. Index 1
     * releases Bluetooth and turns speakerphone on. Anything else releases Bluetooth with
     * speakerphone off. For example, index 2 with only [EARPIECE, SPEAKERPHONE] takes the last
     * branch.
     */
    private void activateAudioDevice() {
    	if( 1 < activeDeviceIndex && mPlayoutDevices.size() > 2){
    		mAudioManager.setSpeakerphoneOn(false);
    		bluetoothSCOAudioRequested = true;
    		acquireBluetooth();
    	}
    	else if( 1 == activeDeviceIndex ){
    		releaseBluetooth();
    		mAudioManager.setSpeakerphoneOn(true);
    		Log.d(LOG_TAG, "Activated speakerphone. Speakerphone is on: " + mAudioManager.isSpeakerphoneOn());
    	}
    	else{
    		releaseBluetooth();
    		mAudioManager.setSpeakerphoneOn(false);
    		Log.d(LOG_TAG, "Disabled speakerphone. Speakerphone is on: " + mAudioManager.isSpeakerphoneOn());
    	}
    }

    /**
     * Does nothing during a native call, so the phone app's routing is left alone.
     */
    private void releaseAudioDevice() {
        if( !nativeCallActive ) {
            mAudioManager.setSpeakerphoneOn(false);
            releaseBluetooth();
        }
    }

    /**
     * Acts only while Bluetooth is requested. It cancels pending retries, turns SCO on, then tries
     * the reflected virtual call, falling back to startBluetoothSco if that is missing or throws.
     */
    private void acquireBluetooth() {
        Log.d(LOG_TAG, "Attempt to start Bluetooth.");
        if (!bluetoothSCOAudioRequested) {
            Log.d(LOG_TAG, "Bluetooth is connected " + bluetoothSCOAudioConnected + " Bluetooth requested " + bluetoothSCOAudioRequested);
        } else {
            Async.removeCallbacks(releaseBluetoothRunnable);
            Async.removeCallbacks(acquireBluetoothRunnable);

            mAudioManager.setBluetoothScoOn(true);
            if (startBluetoothScoVirtualCall != null) {
                try {
                    Log.d(LOG_TAG, "Platform has startBluetoothScoVirtualCall.");
                    startBluetoothScoVirtualCall.invoke(mAudioManager);
                } catch (Exception e) {
                    Log.d(LOG_TAG, "Error invoking startBluetoothScoVirtualCall. Falling back to startBluetoothSco.");
                    mAudioManager.startBluetoothSco();
                }
            } else {
                Log.d(LOG_TAG, "Platform does not have startBluetoothScoVirtualCall. Using startBluetoothSco.");
                mAudioManager.startBluetoothSco();
            }

            // Retries every second until a SCO broadcast sets bluetoothSCOAudioConnected or
            // releaseBluetooth clears the request.
            if (!bluetoothSCOAudioConnected) {
                Async.postDelayed(acquireBluetoothRunnable, 1000);
            }
        }
    }

    private void releaseBluetooth(){
        Log.d(LOG_TAG, "Attempt to release Bluetooth.");
    	// The request is cleared first, so an acquire retry that is already queued does nothing.
    	bluetoothSCOAudioRequested = false;
    	Async.removeCallbacks(releaseBluetoothRunnable);
    	Async.removeCallbacks(acquireBluetoothRunnable);
    	mAudioManager.setBluetoothScoOn(false);
    	mAudioManager.stopBluetoothSco();
    	// Keeps stopping SCO every second while the broadcasts still report it connected.
    	if( bluetoothSCOAudioConnected ){
    		Async.postDelayed(releaseBluetoothRunnable, 1000);
    	}
    }

    /**
     * Maps Bluetooth and audio broadcasts onto update reasons, and tracks the SCO audio state for
     * acquireBluetooth and releaseBluetooth.
     */
    private class BluetoothBroadcastReceiver extends BroadcastReceiver {

		public void init(Context context) {
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
            filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			context.registerReceiver(this, filter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if( action.equals(BluetoothDevice.ACTION_ACL_CONNECTED) ){
				Log.d(LOG_TAG, "Received ACTION_ACL_CONNECTED");
                updateDevices(UpdateReason.BluetoothDeviceConnected);
			}
			else if( action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED) ){
				Log.d(LOG_TAG, "Received ACTION_ACL_DISCONNECTED");
				updateDevices(UpdateReason.BluetoothDeviceDisconnected);
			}
			else if( action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY) ) {
				Log.d(LOG_TAG, "Received ACTION_AUDIO_BECOMING_NOISY");
				updateDevices(UpdateReason.AudioDeviceNoisy);
			}
            else if ( intent.getAction().equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED) ){
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
                int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, -1);
				Log.d(LOG_TAG, "Received BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED with state " + state + " previous state " + prevState);

                // Reaching CONNECTED from connecting, disconnecting or disconnected counts as a
                // connect, and reaching DISCONNECTED from any of those three counts as a
                // disconnect. Everything else, such as a missing extra (-1) or an intermediate
                // state, becomes BluetoothDeviceStateChanged.
                if( BluetoothAdapter.STATE_CONNECTED == state &&
                    ((BluetoothAdapter.STATE_CONNECTING == prevState || BluetoothAdapter.STATE_DISCONNECTING == prevState) ||
                      BluetoothAdapter.STATE_DISCONNECTED == prevState)  ){
                    updateDevices(UpdateReason.BluetoothDeviceConnected);
                }
                else if( BluetoothAdapter.STATE_DISCONNECTED == state &&
                         (BluetoothAdapter.STATE_DISCONNECTING == prevState ||
                          BluetoothAdapter.STATE_CONNECTING == prevState  ||
                          BluetoothAdapter.STATE_CONNECTED == prevState)  ){
                        updateDevices(UpdateReason.BluetoothDeviceDisconnected);
                }
				else {
					updateDevices(UpdateReason.BluetoothDeviceStateChanged);
				}
			}
            else if ( intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED) ){
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                Log.d(LOG_TAG, "Received BluetoothAdapter.ACTION_STATE_CHANGED with state " + state +
                               " previous state " + prevState);

                // Only real transitions count. A broadcast that goes from OFF to OFF or from ON to
                // ON triggers nothing.
                if( BluetoothAdapter.STATE_OFF == state && BluetoothAdapter.STATE_OFF != prevState ){
                    // Clean up our Bluetooth device list now that Bluetooth has been turned off.
                    updateDevices(UpdateReason.BluetoothAdapterOff);
                }
                else if( BluetoothAdapter.STATE_ON == state && BluetoothAdapter.STATE_ON != prevState ){
                    // Query for Bluetooth devices now that Bluetooth has been turned on.
                    updateDevices(UpdateReason.BluetoothAdapterOn);
                }
            }
            else if (!hasActionSCOAudioStateUpdated && action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED) ||
                    action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED) ) {
                // The && binds tighter than the ||, so UPDATED broadcasts always enter, while
                // CHANGED broadcasts enter only until the first UPDATED one is seen.
                if (!hasActionSCOAudioStateUpdated && action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                    hasActionSCOAudioStateUpdated = true;
                }

                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                if (intent.hasExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE)) {
                    Log.d(LOG_TAG, "Received " + action + " with state " + state + " and previous state " +
                            intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1));
                }
                else {
                    Log.d(LOG_TAG, "Received " + action + " with state " + state);
                }
                // Other states, such as connecting or a missing extra, leave the connected flag
                // unchanged.
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    bluetoothSCOAudioConnected = true;
                }
                else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    bluetoothSCOAudioConnected = false;
                }
            }
		}
    };

    /**
     * Bitmask of the UpdateReason bits gathered since the last publish. The Bluetooth profile
     * callback reads it to decide whether to publish, poll again or wait.
     */
    private int mReasons = 0;
}
