/*
 * Keeps the calls on one monitored phone box, along with which call is focused and the local user
 * of the most recent or focused call. Incoming calls replace an existing entry: SCA boxes match on
 * appearance and other types match on dialog id. Focus starts on the first call, shifts with
 * removals and can be cycled. Adding, removing and cycling lock on the call list, while getters
 * and setFocusedIndex read it without the lock. A box whose last call is removed one at a time
 * becomes finalized.
 */
package com.lanvino.common.controller.callmonitor.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class PhoneBox implements Cloneable {
	public enum EPhoneBoxType
	{
		SCA, BLF
	}

	private String mCallMonitorHandle;
	private String mGroup;
	private String mDisplayName;
	private EPhoneBoxType mType;
	private List<PhoneBoxCall> mCalls;
	/**
	 * Index into mCalls of the focused call, or -1 when no call is focused.
	 */
	private int mFocusedCallIndex;
	private int mMaxNumberOfAppearances;
	/**
	 * Starts as the display name and keeps its last value after all calls are gone.
	 */
	private String mLastLocalUser;
	/**
	 * Set when removeCall empties the list; removeAllCalls leaves it unchanged.
	 */
	private boolean mIsFinalized;
	
	public PhoneBox(String callMonitorHandle, String group, String displayName, EPhoneBoxType type) {
		mCallMonitorHandle = callMonitorHandle;
		mGroup = group;
		mDisplayName = displayName;
		mLastLocalUser = displayName;
		mType = type;
		mFocusedCallIndex = -1;
		mCalls = new ArrayList<PhoneBoxCall>();
	}
	
	public String getCallMonitorHandle() {
		return mCallMonitorHandle;
	}
	
	public void setCallMonitorHandle(String handle) {
		mCallMonitorHandle = handle;
	}
	
	public String getGroup() {
		return mGroup;
	}
	
	public void setGroup(String group) {
		mGroup = group;
	}
	
	public String getDisplayName() {
		return mDisplayName;
	}
	
	public void setDisplayName(String name) {
		mDisplayName = name;
	}
	
	public EPhoneBoxType getType() {
		return mType;
	}
	
	public void setType(EPhoneBoxType type) {
		mType = type;
	}
	
	public List<PhoneBoxCall> getCalls() {
		return mCalls;
	}
	
	public boolean hasCalls()
	{
	    return mCalls.size() > 0;
	}
	
	public int getFocusedIndex() {
		return mFocusedCallIndex;
	}
	
	/**
	 * Linear search that returns the first call with this dialog id, or null if none has it.
	 */
	public PhoneBoxCall getCall(String dialogId) {
		for(PhoneBoxCall call : mCalls) {
			if(call.getDialogId().equals(dialogId))
				return call;
		}
		return null;
	}	
	
	public PhoneBoxCall getCall(int appearance) {
		for(PhoneBoxCall call : mCalls) {
			if(call.getAppearance() == appearance)
				return call;
		}
		return null;
	}
	
	/**
	 * Callers must pass -1 or an index below the call count, because getFocusedCall reads the list
	 * at this index without a bounds check.
	 */
	public void setFocusedIndex(int index) {
		mFocusedCallIndex = index;
		if(getFocusedCall() != null)
			mLastLocalUser = getFocusedCall().getLocalUser();
	}
	
	public PhoneBoxCall getFocusedCall() {
		// Returns null when the list is empty or focus is -1, even if the index is stale.
		return (mCalls.size() > 0 && mFocusedCallIndex > -1) ? mCalls.get(mFocusedCallIndex) : null;
	}
	
	public String getLastLocalUser() {
		return mLastLocalUser;
	}
	
	public boolean isFinalized() {
		return mIsFinalized;
	}
	
	public void setFinalized(boolean isFinalized) {
		mIsFinalized = isFinalized;
	}
	
	public void addOrUpdateCall(PhoneBoxCall call) {
		int replaceIndex = -1;
		
		synchronized (mCalls) {
			
			if(call != null)
			{
				for(int i = 0; i < mCalls.size(); ++i)
				{
					// SCA boxes keep one call per appearance, so a call on a known appearance
					// replaces the old one.
					if(mType == EPhoneBoxType.SCA)
					{
						if(mCalls.get(i).getAppearance() == call.getAppearance())
						{
							replaceIndex = i;
							break;
						}
					} 
					else
					{
						// match by dialog id
						if(!TextUtils.isEmpty(call.getDialogId()) && mCalls.get(i).getDialogId().equals(call.getDialogId()))
						{
							replaceIndex = i;
							break;
						}
					}
				}
				if(replaceIndex == -1)
					mCalls.add(call);
				else
					mCalls.set(replaceIndex, call);
				
				// Only the first call into an empty list takes focus; later calls leave the focus
				// where it is.
				if(mCalls.size() == 1)
					mFocusedCallIndex = 0;
				
				// Records the incoming call's user even when that call is not the focused one.
				mLastLocalUser = call.getLocalUser();
			}
		}
	}
		
	public void removeCall(PhoneBoxCall call) {
		synchronized (mCalls) {
			if(call != null && mCalls.contains(call))
			{
				// The index is read before removal. Take calls [A, B, C] with C focused at 2:
				// removing A gives 1, still C. Removing C leaves 2, which is past the new size, so
				// focus falls back to 0. Removing a focused B keeps 1, which now points at C.
				int removedIndex = mCalls.indexOf(call);
				mCalls.remove(call);
				
				// A call removed before the focused call shifts the focused index down by one.
				if(removedIndex < mFocusedCallIndex)
				{
					--mFocusedCallIndex;
					mLastLocalUser = getFocusedCall().getLocalUser();
				}
				
				//set new focused call index if needed
				if(mFocusedCallIndex < 0 || mFocusedCallIndex >= mCalls.size())
				{
					if(mCalls.size() > 0)
					{
						mFocusedCallIndex = 0;
						mLastLocalUser = getFocusedCall().getLocalUser();
					}
					else
					{
						mFocusedCallIndex = -1;
						// Emptying the list by removal is what marks the box finalized.
						mIsFinalized = true;
					}
				}
			}
		}
	}

	public void removeAllCalls() {
    	synchronized (mCalls) {
    		mCalls.clear();
    		mFocusedCallIndex = -1;
    	}
	}
	
	public void removeCall(String dialogId) {
		// Removal succeeds only if PhoneBoxCall equality treats this placeholder as equal to the
		// stored call.
		removeCall(new PhoneBoxCall(-1, EPhoneBoxCallState.UNAVAILABLE, dialogId, "", "", "", ""));
	}
	
	public void focusNextCall() {
		synchronized (mCalls) {
			
			if(mCalls.size() == 0)
			{
				mFocusedCallIndex = -1;
				return;
			}
			
			// Wraps around, so with three calls focus 2 moves to 0.
			if(mFocusedCallIndex + 1 > mCalls.size() - 1)
			{
				mFocusedCallIndex = 0;
				mLastLocalUser = getFocusedCall().getLocalUser();
			}
			else
			{
				++mFocusedCallIndex;
				mLastLocalUser = getFocusedCall().getLocalUser();
			}
		}
	}
	
	public void setMaxNumberOfAppearances(int maxNumberOfAppearances) {
		mMaxNumberOfAppearances = maxNumberOfAppearances;
	}
	
	public int getMaxNumberOfAppearances() {
		return mMaxNumberOfAppearances;
	}
	
	@Override
	public String toString() {
		return PhoneBox.class.getSimpleName() + "[" + mCallMonitorHandle + "]";
	}

	@Override
	public int hashCode() {
		// Derived from the handle through toString, matching equals, which compares handles.
		return toString().hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof PhoneBox)) {
			return false;
		}
		PhoneBox other = (PhoneBox) o;
		return other.getCallMonitorHandle().equals(getCallMonitorHandle());
	}
	
	@Override
	public PhoneBox clone() {
	    PhoneBox phoneBox = new PhoneBox(mCallMonitorHandle, mGroup, mDisplayName, mType);
	    phoneBox.setFinalized(mIsFinalized);
	    phoneBox.setMaxNumberOfAppearances(mMaxNumberOfAppearances);
	    // With no calls this copied value stands; otherwise the addOrUpdateCall and
	    // setFocusedIndex calls below overwrite it.
	    phoneBox.mLastLocalUser = this.mLastLocalUser;
	    for (int i = 0; i < mCalls.size(); i++) {
	        // Each add may move the focus to 0 and changes the last local user, so focus is
	        // restored after the loop.
	        phoneBox.addOrUpdateCall(mCalls.get(i).clone());
        }
	    phoneBox.setFocusedIndex(mFocusedCallIndex);
	    return phoneBox;
	}
}
