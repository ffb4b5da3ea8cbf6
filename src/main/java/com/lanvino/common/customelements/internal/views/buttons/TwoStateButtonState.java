package com.lanvino.common.customelements.internal.views.buttons;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * Save state for a two-state button. Can save state of being active (pressed) or not active (idle-state).
 *
 * @see TwoStateButton
 */
public class TwoStateButtonState extends View.BaseSavedState {

	/**
	 * Parcelable requires a static field named CREATOR to rebuild this state from a parcel.
	 */
	public static final Parcelable.Creator<TwoStateButtonState> CREATOR = new Parcelable.Creator<TwoStateButtonState>() {

		@Override
		public TwoStateButtonState[] newArray(int size) {
			return new TwoStateButtonState[size];
		}

		@Override
		public TwoStateButtonState createFromParcel(Parcel in) {
			return new TwoStateButtonState(in);
		}
	};

	// private variables

	private boolean mIsActive;

	// //////////////////////////////////////////////
	// constructors
	// //////////////////////////////////////////////

	public TwoStateButtonState(Parcelable superState) {
		super(superState);
	}

	// constructor called by CREATOR
	private TwoStateButtonState(Parcel source) {
		super(source);
		// Must read in the same order writeToParcel writes: the parent state first, then one byte.
		setIsActive(source.readByte() == 1);
	}

	// //////////////////////////////////////////////
	// getters & setters
	// //////////////////////////////////////////////

	public boolean isActive() {
		return mIsActive;
	}

	public void setIsActive(boolean mIsActive) {
		this.mIsActive = mIsActive;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// One byte per flag, 1 for active and 0 for idle. On reading, only 1 counts as active.
		out.writeByte(mIsActive ? (byte) 0x01 : (byte) 0x00);
	}

}
