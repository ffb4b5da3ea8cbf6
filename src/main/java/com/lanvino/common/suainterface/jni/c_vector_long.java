package com.lanvino.common.suainterface.jni;

import java.util.ArrayList;

/**
 * A growable vector of longs, as the native search library hands them across.
 */
public class c_vector_long {
	private final ArrayList<Long> mItems = new ArrayList<Long>();

	public void add(long value) {
		mItems.add(value);
	}

	public long get(int i) {
		return mItems.get(i);
	}

	public long size() {
		return mItems.size();
	}

	/** Copies the elements into out, which holds at least size() of them. */
	public void getArray(long[] out) {
		for (int i = 0; i < mItems.size(); i++)
			out[i] = mItems.get(i);
	}
}
