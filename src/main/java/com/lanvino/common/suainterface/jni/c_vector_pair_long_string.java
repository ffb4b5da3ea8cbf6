package com.lanvino.common.suainterface.jni;

import java.util.ArrayList;

/**
 * A growable vector of (id, text) pairs, as the native search library hands them across.
 */
public class c_vector_pair_long_string {

	/** One (id, text) pair. */
	public static class pair_long_string {
		private final long mFirst;
		private final String mSecond;

		public pair_long_string(long first, String second) {
			mFirst = first;
			mSecond = second;
		}

		public long getFirst() {
			return mFirst;
		}

		public String getSecond() {
			return mSecond;
		}
	}

	private final ArrayList<pair_long_string> mItems = new ArrayList<pair_long_string>();

	public void add(pair_long_string value) {
		mItems.add(value);
	}

	public pair_long_string get(int i) {
		return mItems.get(i);
	}

	public long size() {
		return mItems.size();
	}
}
