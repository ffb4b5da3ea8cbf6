package com.lanvino.common.suainterface.jni;

import java.util.ArrayList;

/**
 * A growable vector of ints, as the native search library takes them.
 */
public class c_vector_int {
	private final ArrayList<Integer> mItems = new ArrayList<Integer>();

	public void add(int value) {
		mItems.add(value);
	}

	public int get(int i) {
		return mItems.get(i);
	}

	public long size() {
		return mItems.size();
	}
}
