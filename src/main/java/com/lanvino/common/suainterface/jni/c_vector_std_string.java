package com.lanvino.common.suainterface.jni;

import java.util.ArrayList;

/**
 * A growable vector of strings, as the native search library hands them across.
 */
public class c_vector_std_string {
	private final ArrayList<String> mItems = new ArrayList<String>();

	public void add(String value) {
		mItems.add(value);
	}

	public String get(int i) {
		return mItems.get(i);
	}

	public long size() {
		return mItems.size();
	}
}
