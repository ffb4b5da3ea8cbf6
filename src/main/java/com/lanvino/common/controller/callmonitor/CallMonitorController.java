/*
 * Tracks remote lines watched through busy lamp field (BLF) and shared call appearance (SCA)
 * monitoring, and gives the UI one place to act on them. The BLF and SCA sub-controllers push
 * phone boxes into this class through observer callbacks; it keeps them in a URI-keyed map and
 * re-broadcasts every event to its own observers. User actions on a box go to the BLF or SCA
 * sub-controller according to the box type; plain call hang-ups go to the phone controller.
 * Favorites are persisted through a database helper and merged with the live map when read.
 * onStartCtrl must run before any action method, and it wires the sub-controllers only when the
 * feature settings allow.
 */
package com.lanvino.common.controller.callmonitor;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.callmonitor.blf.IBusyLampFieldCtrlActions;
import com.lanvino.common.controller.callmonitor.blf.IBusyLampFieldCtrlObserver;
import com.lanvino.common.controller.callmonitor.data.CallMonitorGroup;
import com.lanvino.common.controller.callmonitor.data.PhoneBox;
import com.lanvino.common.controller.callmonitor.data.PhoneBoxCall;
import com.lanvino.common.controller.callmonitor.db.CallMonitorFavoritesDBHelper;
import com.lanvino.common.controller.callmonitor.sca.ISharedCallAppearanceCtrlActions;
import com.lanvino.common.controller.callmonitor.sca.ISharedCallAppearanceCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.INotificationAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as its own actions object and as observer of both monitoring sub-controllers, so a single
 * instance sits between them and the UI.
 */
public class CallMonitorController extends RCtrlBase<ICallMonitorObserver, ICallMonitorActions> implements
        ICallMonitorActions, IBusyLampFieldCtrlObserver, ISharedCallAppearanceCtrlObserver
{
    private static final String LOG_TAG = CallMonitorController.class.getSimpleName();
    private IController mCtrl;
    /**
     * Keyed by the URI passed in the sub-controller callbacks; only those callbacks and
     * clearAllMonitoringData change it.
     */
    private Map<String, PhoneBox> mPhoneBoxMap; //blf + sca monitoring
    /**
     * This and the next three fields stay null unless checkFeature passed in onStartCtrl.
     */
    private IBusyLampFieldCtrlActions mBlfCtrl;
    private ISharedCallAppearanceCtrlActions mScaCtrl;
    private IPhoneCtrlEvents mPhoneCtrl;
    private CallMonitorFavoritesDBHelper mDbHelper;
    /**
     * Null until the first makeCall; returned as is by getLastDialedNumber.
     */
    private String mLastDialed;

    public CallMonitorController() {
        // The map is created here rather than in onStartCtrl, so clearAllMonitoringData and the
        // list getters work even when the features are off.
        mPhoneBoxMap = new HashMap<String, PhoneBox>();
    }

    @Override
    public void onStartCtrl(IController aController, Context aContext) {
        // Must be set before checkFeature, which reads the settings controller through mCtrl.
        this.mCtrl = aController;

        if (checkFeature()) {
            this.mBlfCtrl = (IBusyLampFieldCtrlActions)aController.getBusyLampFieldCtrl().getEvents();
            this.mScaCtrl = (ISharedCallAppearanceCtrlActions)aController.getSharedCallAppearenceCtrl().getEvents();
            // From here on, BLF and SCA box events reach the onPhoneBox* callbacks below.
            aController.getBusyLampFieldCtrl().getObservable().attachObserver(this);
            aController.getSharedCallAppearenceCtrl().getObservable().attachObserver(this);

            this.mPhoneCtrl = (IPhoneCtrlEvents)aController.getPhoneCtrl().getEvents();
            mDbHelper = CallMonitorFavoritesDBHelper.getInstance(mCtrl);
        }
    }

    @Override
    public void onReadyCtrl() {
    }

    @Override
    public void onDestroyCtrl() {
    	// Clears the map and notifies observers before the sub-controller observers are detached.
    	clearAllMonitoringData();
        if (mDbHelper != null) {
            // This mirrors the attach in onStartCtrl and runs only when that attach happened.
            CallMonitorFavoritesDBHelper.destroyInstance();
            mCtrl.getBusyLampFieldCtrl().getObservable().detachObserver(this);
            mCtrl.getSharedCallAppearenceCtrl().getObservable().detachObserver(this);
        }
    }

    @Override
    public ICallMonitorActions getEvents() {
        return this;
    }

    private boolean checkFeature() {
    	ISettingsCtrlActions settingsCtrl = (ISettingsCtrlActions)mCtrl.getSettingsCtrl().getEvents();
    	// Because && binds tighter than ||, this means CallMonitor and (BLF or SCA). With
    	// CallMonitor on, BLF off and SCA on, the second pair is true, so wiring happens; with
    	// CallMonitor off, both pairs are false.
    	return  settingsCtrl.getBool(ESetting.FeatureBusyLampField) && settingsCtrl.getBool(ESetting.FeatureCallMonitor)  ||
                settingsCtrl.getBool(ESetting.FeatureSharedCallAppearance) && settingsCtrl.getBool(ESetting .FeatureCallMonitor);
    }

    @Override
    public void answerCall(PhoneBox phoneBox) {
        // Dispatch on box type; a box with another type only logs an error.
        if (phoneBox.getType() == PhoneBox.EPhoneBoxType.BLF) {
            mBlfCtrl.answerCall(phoneBox);
        }
        else if (phoneBox.getType() == PhoneBox.EPhoneBoxType.SCA) {
            mScaCtrl.answerCall(phoneBox);
        }
        else {
            AndroidLog.e(LOG_TAG, "phoneBox type not specified");
        }
    }

    /**
     * @param phoneBox - box with focused call
     * @param callId - local call id
     * @param localLineId - local line id
     */
    @Override
    public void bargeIn(PhoneBox phoneBox, int callId, int localLineId) {
        PhoneBoxCall focusedCall = phoneBox.getFocusedCall();
        if (phoneBox.getType() == PhoneBox.EPhoneBoxType.BLF) {
            // BLF joins by the focused call's local line URI and dialog id plus the local line and
            // call ids; the SCA branch ignores callId and localLineId and bridges in by handle and
            // appearance instead.
            mBlfCtrl.joinCall(phoneBox.getFocusedCall().getLocalLineUri(), focusedCall.getDialogId(), localLineId, callId);
        }
        else if (phoneBox.getType() == PhoneBox.EPhoneBoxType.SCA) {
            mScaCtrl.scapBridgeIn(phoneBox.getCallMonitorHandle(), focusedCall.getAppearance());
        }
        else {
            AndroidLog.e(LOG_TAG, "phoneBox type not specified");
        }
    }

    @Override
    public void park(PhoneBox phoneBox, int holdProperty) {
        if (phoneBox.getType() == PhoneBox.EPhoneBoxType.BLF) {
            // BLF has no park; hang up the local calls to the monitored line instead
            for (CallData c : mPhoneCtrl.getCallListCopy()) {
                // Matching is an exact string comparison of the call's remote URI with the box
                // handle.
                if (c.getRemoteUri().equals(phoneBox.getCallMonitorHandle())) {
                    mPhoneCtrl.hangup(c.getCallId());
                }
            }
        }
        else if (phoneBox.getType() == PhoneBox.EPhoneBoxType.SCA) {
            // holdProperty is used only on this SCA path.
            mScaCtrl.scapHold(phoneBox.getCallMonitorHandle(), holdProperty);
        }
        else {
            AndroidLog.e(LOG_TAG, "phoneBox type not specified");
        }
    }

    @Override
    public void pickUp(PhoneBox phoneBox) {
    	AndroidLog.d(LOG_TAG, "pickUp");
        PhoneBoxCall focusedCall = phoneBox.getFocusedCall();
        // Unlike the other dispatchers, a box of another type is ignored here without a log.
        if (phoneBox.getType() == PhoneBox.EPhoneBoxType.SCA) {
            mScaCtrl.scapJoin(phoneBox.getCallMonitorHandle(), focusedCall.getAppearance());
        }

        //notice that BLF also calls "answer" to pick up
        else if (phoneBox.getType() == PhoneBox.EPhoneBoxType.BLF) {
        	AndroidLog.d(LOG_TAG, "pickUp - mBlfCtrl.answerCall");
            mBlfCtrl.answerCall(phoneBox);
        }
    }

    /**
     * Lock / Unlock the call monitor's call
     * @param phoneBox
     * @param lock
     */
    @Override
    public void makeExclusive(PhoneBox phoneBox, boolean lock) {
        PhoneBoxCall focusedCall = phoneBox.getFocusedCall();
        // Always sent to the SCA controller, whatever the box type.
        mScaCtrl.makeExclusive(phoneBox.getCallMonitorHandle(), focusedCall.getAppearance(), lock);
    }
    
    @Override
    public void makeCall(String aSipAccountUri, String aNumber) {
    	mScaCtrl.makeCall(aSipAccountUri, aNumber);
    	// Stored after dispatch and regardless of outcome, since makeCall returns nothing.
    	mLastDialed = aNumber;
    }
    
    @Override
    public void makeConferenceCall(String aSipAccountUri, int aCallId, int aType) {
    	mScaCtrl.makeConferenceCall(aSipAccountUri, aCallId, aType);
    }

    @Override
    public void addToFavorites(PhoneBox phoneBox) {
        // Favorites are keyed by the box's call monitor handle, which removeFromFavorites expects
        // as phoneBoxId.
        mDbHelper.addRemoteLine(phoneBox.getCallMonitorHandle());
    }

    @Override
    public void moveFavorite(PhoneBox phoneBox, int newPosition) {
        mDbHelper.updateRemoteLine(phoneBox.getCallMonitorHandle(), newPosition);
    }

    @Override
    public void removeFromFavorites(String phoneBoxId) {
        mDbHelper.deleteRemoteLine(phoneBoxId);
    }

    @Override
    public List<PhoneBox> getAllIncomingCalls() {
        // The incoming, active and subscribed getters all return every box in the map, unfiltered,
        // as a new list.
        return convertMapToList();
    }

    @Override
    public List<PhoneBox> getAllActiveCalls() {
        return convertMapToList();
    }

    /**
     * Only favorites with a box currently in mPhoneBoxMap are returned, ordered by the stored
     * Integer position per line.
     */
    @Override
    public List<PhoneBox> getAllFavorites() {
        // Trace: stored positions {a=2, b=0, c=1} with only a and b in mPhoneBoxMap sort to b, c,
        // a; c is skipped, giving [box b, box a].
        HashMap<String, Integer> map =  mDbHelper.getAllRemoteLines();
        // LinkedHashMap keeps insertion order, so the sorted order survives convertMapToList.
        HashMap<String, PhoneBox> newPhoneBoxHashMap = new LinkedHashMap<String, PhoneBox>();
        List<Map.Entry<String, Integer>> entries = new ArrayList<Map.Entry<String, Integer>>(map.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
                return a.getValue().compareTo(b.getValue());
            }
        });

        for (Map.Entry<String, Integer> entrySet : entries) {
            String key = entrySet.getKey();
            if (mPhoneBoxMap.containsKey(entrySet.getKey())) {
                newPhoneBoxHashMap.put(key, mPhoneBoxMap.get(key));
            }
        }
        return convertMapToList(newPhoneBoxHashMap);
    }
    
    @Override
    public void clearAllMonitoringData() {
    	mPhoneBoxMap.clear();
    	// Observers are notified even when the map was already empty.
    	fireOnClearAllMonitoringData();
    }

    @Override
    public List<PhoneBox> getAllSubscribed() {
        return convertMapToList();
    }

    @Override
    public List<CallMonitorGroup> getGroupsData() {
        //TODO need to implement
        return null;
    }
    
    /**
     * The SCA monitored-line methods below only delegate to the SCA controller.
     */
    @Override
    public List<MonitoredLine> getAllScaMonitoredLines() {
    	return mScaCtrl.getAllMonitoredLines();
    }
    
    @Override
    public String getSelectedScaMonitoredLine() {
    	return mScaCtrl.getSelectedMonitoredLine();
    }
    
	@Override
	public MonitoredLine getScaMonitoredLine(String aMonitoredLineUri) {
		return mScaCtrl.getMonitoredLine(aMonitoredLineUri);
	}
    
    @Override
    public void setSelectedScaMonitoredLine(String aMonitoredLineUri) {
    	mScaCtrl.setSelectedMonitoredLine(aMonitoredLineUri);
    }

    private List<PhoneBox> convertMapToList() {
        // A fresh ArrayList, so callers can reorder or clear it without touching the map; the
        // boxes themselves are shared. HashMap gives no defined order.
        return new ArrayList<PhoneBox>(mPhoneBoxMap.values());
    }
    
    private List<PhoneBox> convertMapToList(Map<String, PhoneBox> map) {
        return new ArrayList<PhoneBox>(map.values());
    }

    /**
     * The existing entry is removed before the put so the removal runs first.
     */
    private void updateHashMap(PhoneBox phoneBox, String uri) {
        //TODO check if this is the only way to update value in Hash Map?
        if (mPhoneBoxMap.containsKey(uri)) {
            // removeFromHashMap is only called for a present key here, so its error log never
            // fires on this path.
            removeFromHashMap(uri);
        }
        mPhoneBoxMap.put(uri, phoneBox);
    }
    
    private void removeFromHashMap(String uri) {
        // Removal happens only when the exact-case key exists. The scan then removes that exact
        // key, and stops.
        if (mPhoneBoxMap.containsKey(uri)) {
            // HashMap keys are unique, so at most one entry can match.
            Iterator<Map.Entry<String, PhoneBox>> iterator = mPhoneBoxMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, PhoneBox> entry = iterator.next();
                if (entry.getKey() != null && entry.getKey().equals(uri)) {
                    iterator.remove();
                    return;
                }
            }
        }
        else {
            // Callers still go on to notify observers after this log.
            AndroidLog.e(LOG_TAG, "phone box not added to list, so it cannot be deleted");
        }
    }

    /**
     * creates a new phone box for each call, or returns single phone box if only one call exists
     * @return
     */
    @Override
    public List<PhoneBox> getPhoneBoxListPerCall() {
        List<PhoneBox> phoneBoxes = convertMapToList(mPhoneBoxMap);
        // Dedupes boxes stored under more than one key, by PhoneBox equality; the resulting order
        // is unspecified.
        HashSet<PhoneBox> set = new HashSet<PhoneBox>(phoneBoxes);
        phoneBoxes.clear();
        phoneBoxes.addAll(set);
        List<PhoneBox> phoneBoxListPerCall = new ArrayList<PhoneBox>();
        for (int i = 0; i < phoneBoxes.size(); i++) {
            PhoneBox phoneBox = phoneBoxes.get(i);
            // Only SCA boxes with two or more calls are split. An SCA box with 3 calls yields 3
            // new boxes of one call each; a BLF box with 2 calls, or an SCA box with 0 or 1 call,
            // is added as the same instance.
            if (phoneBox.getCalls().size() > 1 && phoneBox.getType() == PhoneBox.EPhoneBoxType.SCA) {
                for (int j = 0; j < phoneBox.getCalls().size(); j++) {
                    PhoneBoxCall call = phoneBox.getCalls().get(j);
                    // Copies handle, group, display name, type and finalized flag so each
                    // single-call box looks like its parent.
                    PhoneBox specificCallPhoneBox = new PhoneBox(phoneBox.getCallMonitorHandle(), phoneBox.getGroup(), phoneBox.getDisplayName(), phoneBox.getType());
                    specificCallPhoneBox.setFinalized(phoneBox.isFinalized());
                    specificCallPhoneBox.setType(phoneBox.getType());
                    specificCallPhoneBox.addOrUpdateCall(call);
                    phoneBoxListPerCall.add(specificCallPhoneBox);
                }
            } else {
                phoneBoxListPerCall.add(phoneBox);
            }
        }
        return phoneBoxListPerCall;
    }
    
    @Override
    public String getLastDialedNumber() {
    	return mLastDialed;
    }

	@Override
	public void hangup(PhoneBox phoneBox,int callId) {
		// If the first hangup reports false and an active call exists, the same callId is tried
		// once more and that result is ignored; phoneBox is unused.
		if (!mPhoneCtrl.hangup(callId)){
        	if (mPhoneCtrl.getActiveCall()!=null){
		mPhoneCtrl.hangup(callId);
        	}
		}
	}

    //************************************************************************//
    //*************************Fire to observers******************************//
    //************************************************************************//

    
    void fireOnClearAllMonitoringData(){
        // Each fire method wraps one observer callback in an INotificationAction and passes it to
        // notifyObserver; captured parameters are final so the anonymous class can use them.
        notifyObserver(new INotificationAction<ICallMonitorObserver>() {
            @Override
            public void execute(ICallMonitorObserver aObserver) {
                aObserver.onClearAllMonitoringData();
            }
        });
    }
    
    void fireOnPhoneBoxAdded(final PhoneBox phoneBox) {
        notifyObserver(new INotificationAction<ICallMonitorObserver>() {
            @Override
            public void execute(ICallMonitorObserver aObserver) {
                aObserver.onPhoneBoxAdded(phoneBox);
            }
        });
    }
    
    void fireOnPhoneBoxUpdated(final PhoneBox phoneBox) {
        notifyObserver(new INotificationAction<ICallMonitorObserver>() {
            @Override
            public void execute(ICallMonitorObserver aObserver) {
                aObserver.onPhoneBoxUpdated(phoneBox);
            }
        });
    }
    
    void fireOnPhoneBoxRemoved(final String phoneBoxId) {
        notifyObserver(new INotificationAction<ICallMonitorObserver>() {
            @Override
            public void execute(ICallMonitorObserver aObserver) {
                aObserver.onPhoneBoxRemoved(phoneBoxId);
            }
        });
    }
    
    void fireOnPhoneBoxCallAdded(final String phoneBoxId, final PhoneBoxCall call) {
        notifyObserver(new INotificationAction<ICallMonitorObserver>() {
            @Override
            public void execute(ICallMonitorObserver aObserver) {
                aObserver.onPhoneBoxCallAdded(phoneBoxId, call);
            }
        });
    }
    
    void fireOnPhoneCallUpdated(final String phoneBoxId, final PhoneBoxCall call) {
        notifyObserver(new INotificationAction<ICallMonitorObserver>() {
            @Override
            public void execute(ICallMonitorObserver aObserver) {
                aObserver.onPhoneBoxCallUpdated(phoneBoxId, call);
            }
        });
    }
    
    void fireOnPhoneBoxCallRemoved(final String phoneBoxId, final String call) {
        notifyObserver(new INotificationAction<ICallMonitorObserver>() {
            @Override
            public void execute(ICallMonitorObserver aObserver) {
                aObserver.onPhoneBoxCallRemoved(phoneBoxId, call);
            }
        });
    }
    
    private void fireOnSelectedMonitoredLineChanged(final String aSipAccountUri)
    {
        notifyObserver(new INotificationAction<ICallMonitorObserver>() {

            @Override
            public void execute(ICallMonitorObserver aObserver) {
                aObserver.onSelectedMonitoredLineChanged(aSipAccountUri);
            }
        });
    }
    
    private void fireOnScaMakeExclusiveFailure(final String sipAccountUri, final PhoneBox phoneBox) {
		notifyObserver(new INotificationAction<ICallMonitorObserver>() {
			@Override
			public void execute(ICallMonitorObserver aObserver) {
				aObserver.onScaMakeExclusiveFailure(sipAccountUri, phoneBox);
			}
		});
    }
    
    private void fireOnScaMakeExclusiveSuccess(final String sipAccountUri, final PhoneBox phoneBox) {
		notifyObserver(new INotificationAction<ICallMonitorObserver>() {
			@Override
			public void execute(ICallMonitorObserver aObserver) {
				aObserver.onScaMakeExclusiveSuccess(sipAccountUri, phoneBox);
			}
		});
    }
    //************************************************************************//
    //*************************Listen from observers**************************//
    //************************************************************************//

	@Override
	public void onPhoneBoxAdded(String phoneBoxuri,
			PhoneBox phoneBox) {
		// A plain put replaces any box already under this URI. The map is updated before observers
		// are told, so an observer that reads the lists during the callback already sees the box.
		mPhoneBoxMap.put(phoneBoxuri, phoneBox);
		fireOnPhoneBoxAdded(phoneBox);
	}

	@Override
	public void onPhoneBoxUpdated(String phoneBoxuri,
			PhoneBox phoneBox) {
		// Same map-first order as onPhoneBoxAdded, so listeners read the new box.
		updateHashMap(phoneBox, phoneBoxuri);
		fireOnPhoneBoxUpdated(phoneBox);
	}

	@Override
	public void onPhoneBoxRemoved(String phoneBoxId) {
		// Observers are notified even when the box was not in the map.
		removeFromHashMap(phoneBoxId);
		fireOnPhoneBoxRemoved(phoneBoxId);
	}

	@Override
	public void onPhoneBoxCallAdded(String phoneBoxId,
			PhoneBoxCall call) {
		//no handling needed here
		//updated through phone box
		fireOnPhoneBoxCallAdded(phoneBoxId, call);
	}

	@Override
	public void onPhoneBoxCallUpdated(String phoneBoxId,
			PhoneBoxCall call) {
		// Only relayed; the stored box is not modified here.
		fireOnPhoneCallUpdated(phoneBoxId, call);
	}

	@Override
	public void onPhoneBoxCallRemoved(String phoneBoxId,
			String phoneBoxUri) {
		//no handling needed here
		//updated through phone box
		fireOnPhoneBoxCallRemoved(phoneBoxId, phoneBoxUri);
	}
	
	@Override
    public void onSelectedMonitoredLineChanged(String aMonitoredLineUri) {
        // Relayed unchanged; the selection itself is held by the SCA controller.
        fireOnSelectedMonitoredLineChanged(aMonitoredLineUri);
    }

	@Override
	public void onScaMakeExclusiveFailure(String aPhoneBoxId, PhoneBox aPhoneBox) {
		// Both exclusive-result callbacks pass their arguments through unchanged, the first as the
		// observer's sipAccountUri.
		fireOnScaMakeExclusiveFailure(aPhoneBoxId, aPhoneBox);
	}

	@Override
	public void onScaMakeExclusiveSuccess(String aPhoneBoxId, PhoneBox aPhoneBox) {
		fireOnScaMakeExclusiveSuccess(aPhoneBoxId, aPhoneBox);
	}

}
