/*
 * Keeps a set of call heads in step with the phone controller's calls and tells observers and
 * CallHeadService about the changes. On start it attaches itself as a phone observer. Each
 * phone-state change, call data update, show or hide then rebuilds the heads in updateHeads, which
 * diffs the current calls against mHeads into new, removed and unchanged heads and starts an image
 * loader for each. Heads are marked visible only while in a call and after showCallHeads, and
 * nothing updates without overlay permission and the UseCallHeads setting. On destroy it detaches,
 * clears pending handler work, sends the service a last update and stops it.
 */
package com.lanvino.common.controller.callhead;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.internal.SetUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CallHeadController extends RCtrlBase<ICallHeadCtrlObserver,ICallHeadCtrlActions> implements ICallHeadCtrlActions, IPhoneCtrlObserver
{
    private static final String TAG = CallHeadController.class.getSimpleName();
    
    private IController mController;
    private IPhoneCtrlEvents mPhoneC;
    private IVideoCtrlEvents mVideoC;
    /**
     * Current heads, created in onStartCtrl; membership is by the hash of remote URI and call id
     * that CallHeadData uses for equality.
     */
    private Set<CallHeadData> mHeads;
    /**
     * Last state from onPhoneStateChanged, starting as idle; heads are only marked visible while
     * it is eInCall.
     */
    private IPhoneCtrlEvents.EPhoneState mPhoneState;
    /**
     * Set by showCallHeads and hideCallHeads; it starts false, so heads stay hidden until
     * showCallHeads is called.
     */
    private boolean mShowHeads;
    private boolean mShowingPermissionScreen;
    /**
     * Handed to every image loader and cleared of all callbacks and messages in onDestroyCtrl.
     */
    private final Handler mHandler = new Handler();
    
    @Override
    public void onStartCtrl(IController controller, Context context)
    {
        mController = controller;
        // These event interfaces are cached for updateHeads, getCallHeadState and
        // notifyCallHeadClick, so onStartCtrl must run before any of them.
        mPhoneC = (IPhoneCtrlEvents)controller.getPhoneCtrl().getEvents();
        mVideoC = (IVideoCtrlEvents)controller.getVideoCtrl().getEvents();
        
        controller.getPhoneCtrl().getObservable().attachObserver(this);
        mHeads = new HashSet<CallHeadData>();
        mPhoneState = IPhoneCtrlEvents.EPhoneState.eIdle;
        Log.d(TAG, "Created CallHead controller");
    }
    
    @Override
    public void onReadyCtrl()
    {
        // The service is started by intent here, but onDestroyCtrl reaches it through
        // CallHeadService.get() to send the last update and kill it.
        mController.getContext().startService(new Intent(mController.getContext(), CallHeadService.class));
    }
    
    @Override
    public void onDestroyCtrl()
    {
        // Detaching first stops phone callbacks from starting updateHeads during teardown, and
        // clearing the handler drops anything still posted to it.
        mController.getPhoneCtrl().getObservable().detachObserver(this);
        mHandler.removeCallbacksAndMessages(null);
        if(mPhoneC != null && mPhoneC.getCallCount() > 0)
        {
            // Create a set of heads for the ongoing calls
            Set<CallHeadData> ongoingHeads = new HashSet<CallHeadData>();
            
            // Fill it with a CallHeadData for each call
            for(CallData cd : mPhoneC.getCallListCopy())
            {
                try
                {
                    // A call whose head cannot be built is printed and skipped, so the final
                    // update may hold fewer heads than there are calls.
                    ongoingHeads.add(new CallHeadData(cd));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            
            // create a callheadupdateInfo so we can update one final time
            if(CallHeadService.get() != null)
                CallHeadService.get().update(this, new CallHeadsUpdateInfo(null, ongoingHeads, null, false));
        }
        // The final update above passes the ongoing heads in the removed-heads position with
        // visibility false, matching the argument order used in updateHeads, before the service is
        // killed.
        if(CallHeadService.get() != null)
            CallHeadService.get().killService();
    }

    @Override
    public void showCallHeads()
    {
        Log.d(TAG, "showCallHeads()");
        mShowHeads = true;
        updateHeads();
    }
    
    @Override
    public void hideCallHeads()
    {
        Log.d(TAG, "hideCallHeads()");
        mShowHeads = false;
        updateHeads();
    }

    @Override
    public CallHeadData getHeadData(int hash)
    {
        // Linear search by hashCode, so a value from a head's hashCode finds that head; it returns
        // null when none matches.
        for(CallHeadData head : mHeads)
            if(head.hashCode() == hash)
                return head;
        return null;
    }
    
    // Returns -1 if unknown, 0 for an active call, 1 if on hold, 2 if video is on
    @Override
    public int getCallHeadState(CallHeadData headData)
    {
        // Example: a call on remote hold gives 1, an active call with video Started gives 2, an
        // active call with no video gives 0, and a head whose call id the phone controller no
        // longer knows gives -1.
        int state = 0;
        
        if(headData == null)
            return -1;
        
        // The state comes from the phone controller's current call with the same id, not from the
        // CallData stored in the head.
        CallData cd = mPhoneC.getCall(headData.getCallData().getCallId());
        if(cd == null)
            return -1;
        if(mVideoC == null)
            return -1;
        
        else if(cd.getOnHold() || cd.getRemoteHold())
            state = 1;
        else
        {
            // we're in an active call, check if video is on
            boolean vInited = mVideoC.getVideoData(cd.getCallId()).getState() == VideoData.EVideoState.Inited;
            // Only the Inited and Started video states count as video on; any other state leaves
            // an active call at 0.
            boolean vStarted = mVideoC.getVideoData(cd.getCallId()).getState() == VideoData.EVideoState.Started;
            
            if(vInited || vStarted)
                state = 2;
            
        }
        
        return state;
    }
    
    @Override
    public void notifyCallHeadClick(CallHeadData headData)
    {
        // Swaps only when there are several heads, the clicked head's stored call is on hold and
        // it is not a conference head; otherwise the click is just passed to observers.
        if(mHeads.size() > 1 && headData.getCallData().getOnHold() && !headData.isConferenceHead())
            mPhoneC.swap();
        
        fireOnHeadClicked(headData);
    }

    @Override
    public void setShowingPermissionScreen(boolean enabled)
    {
        Log.d(TAG, (enabled ? "Showing" : "Not showing") + " permission screen");
        mShowingPermissionScreen = enabled;
        
        // Accounts are disabled while the permission screen shows and enabled again when it is
        // gone.
        if(mShowingPermissionScreen)
            ((IAccountsCtrlActions)mController.getAccountsCtrl().getEvents()).disableAllAccounts();
        else
            ((IAccountsCtrlActions)mController.getAccountsCtrl().getEvents()).enableAllAccounts();
    }

    @Override
    public boolean isShowingPermissionScreen()
    {
        return mShowingPermissionScreen;
    }
    
    @Override
    public ICallHeadCtrlActions getEvents()
    {
        return this;
    }
    
    private void fireOnHeadCreated(final CallHeadData head)
    {
        notifyObserver(new INotificationAction<ICallHeadCtrlObserver>(){
            @Override
            public void execute(ICallHeadCtrlObserver observer)
            {
                observer.onHeadCreated(head);
            }
        });
    }
    
    private void fireOnHeadClicked(final CallHeadData head)
    {
        notifyObserver(new INotificationAction<ICallHeadCtrlObserver>(){
            @Override
            public void execute(ICallHeadCtrlObserver observer)
            {
                observer.onHeadClicked(head);
            }
        });
    }
    
    private void updateHeads()
    {
        Log.d(TAG, "updateHeads()");
        // Without the overlay permission the setting is forced off and mHeads is left as it is, so
        // nothing is created, removed or sent.
        if(!checkCallHeadsPermission())
        {
            // Ensure the pref is set to false while the permission is missing
            ((ISettingsCtrlActions)mController.getSettingsCtrl().getEvents()).set(ESetting.UseCallHeads, false);
            return;
        }
        
        // With UseCallHeads off nothing happens, not even for heads already in mHeads.
        if(((ISettingsCtrlActions)mController.getSettingsCtrl().getEvents()).getBool(ESetting.UseCallHeads))
        {
            // Visibility needs both the in-call state and mShowHeads; calling showCallHeads while
            // idle still sends the heads marked hidden.
            boolean inCall = mPhoneState == IPhoneCtrlEvents.EPhoneState.eInCall;
            
            // Create set for removed, new and same heads
            Set<CallHeadData> removedHeads = new HashSet<CallHeadData>();
            Set<CallHeadData> newHeads = new HashSet<CallHeadData>();
            Set<CallHeadData> sameHeads = new HashSet<CallHeadData>();
            
            // fill a set with new data based on the call data list from phone controller
            Set<CallHeadData> nextHeads = createHeadsSetFromCallData(mPhoneC.getCallListCopy());
            
            // Split actual heads into different sets compared to the new heads
            removedHeads.addAll(SetUtils.difference(mHeads, nextHeads));
            // Example: mHeads {A,B} and calls now {B,C} give removed {A}, new {C}, same {B}, and
            // mHeads becomes {B,C}.
            newHeads.addAll(SetUtils.difference(nextHeads, mHeads));
            sameHeads.addAll(SetUtils.intersection(mHeads, nextHeads));
            
            // update mHeads to match the new content
            mHeads.removeAll(removedHeads);
            mHeads.addAll(newHeads);
            // remove same heads and re-add them
            mHeads.removeAll(sameHeads);
            // HashSet.addAll keeps an existing equal element, so the same heads are removed first
            // to make mHeads hold the instances from sameHeads.
            mHeads.addAll(sameHeads);
            
            // Notify observers about newly created heads
            for(CallHeadData head : newHeads)
                fireOnHeadCreated(head);
            
            // One update info, covering all three groups and the visibility flag, is shared by
            // every loader started below, including those for removed heads.
            CallHeadsUpdateInfo updateInfo = new CallHeadsUpdateInfo(newHeads, removedHeads, sameHeads, mShowHeads && inCall);
            
            // Run tasks to load the images for the heads in the set
            for(CallHeadData head : mHeads)
                new CallHeadImageLoader(head, updateInfo, mController, mHandler).execute();
            
            // Run tasks for the heads to be removed as well
            for(CallHeadData head : removedHeads)
                new CallHeadImageLoader(head, updateInfo, mController, mHandler).execute();
        }
    }
    
    private Set<CallHeadData> createHeadsSetFromCallData(List<CallData> list)
    {
        // A null call list gives an empty set, which makes updateHeads treat every current head as
        // removed.
        if(list == null)
            return new HashSet<CallHeadData>();
        
        Set<CallHeadData> result = new HashSet<CallHeadData>();
        for(CallData cd : list)
        {
            try
            {
                result.add(new CallHeadData(cd));
            }
            catch (Exception e)
            {
                Log.w(TAG, "Error while creating a CallHeadData ", e);
            }
        }
        return result;
    }
    
    private boolean checkCallHeadsPermission()
    {
        // Below API 23 no runtime grant is needed, so the check always passes; from 23 on it asks
        // whether this app may draw overlays.
        if(Build.VERSION.SDK_INT >= 23)
            return Settings.canDrawOverlays(mController.getContext());
        else
            return true;
    }
    
    // Keep track of phone state
    @Override
    public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState phoneState)
    {
        // The state is stored before updateHeads so that its in-call test sees the new value.
        mPhoneState = phoneState;
        updateHeads();
    }
    
    // Update the heads if calls are changed in some way
    @Override
    public void OnCallDataUpdated(CallData callData)
    {
        // Any call data change leads to a full re-diff; the changed CallData itself is not read.
        updateHeads();
    }
    
    // Ignore all other methods of IPhoneCtrlObserver
    @Override
    public void OnDisplayMessage(String msg)
    {
    }
    
    @Override
    public void OnPktLossInfo(int loss)
    {
    }
    
    @Override
    public void OnNewCommLog(ICommLog entry)
    {
    }
    
    @Override
    public void OnMissedCall()
    {
    }
    
    @Override
    public void OnGoodQualityProven()
    {
    }
    
    @Override
    public void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType type)
    {
    }
    
    @Override
    public void OnPowerManagerActivate()
    {
    }
    
    @Override
    public void OnPowerManagerDeactivate()
    {
    }
    
    @Override
    public void OnKeyguardEnable()
    {
    }
    
    @Override
    public void OnKeyguardDisable()
    {
    }
    
    @Override
    public void onIncomingCallUiNeeded()
    {
    }
    
    @Override
    public void OnManualHandoff(boolean failoverDone)
    {
    }
    
    @Override
    public void OnWiredHeadsetStateChanged(boolean isEnabled)
    {
    }
    
    @Override
    public void OnBluetoothStateChanged(boolean isEnabled)
    {
    }
    
    @Override
    public void onPoorNetworkQuality(boolean poorQuality)
    {
    }
    
    @Override
    public void onCallQualityChanged(int callQuality)
    {
    }
    
    @Override
    public void OnNativeCallTerminated()
    {
    }
    
    @Override
    public void OnVQmonServerPostFinished(boolean result, Exception exception)
    {
    }
    
    @Override
    public void onMicrophoneMuteChanged()
    {
    }
    
    @Override
    public void onForceCallUi()
    {
    }
    
    @Override
    public void OnUIEventCallback(int event, Object[] params)
    {
    }
}
