package com.lanvino.common.uiframework.helpers;

import java.util.HashMap;
import java.util.Map;

/**
 * A one-to-one map: each key has one value and each value one key. Putting a pair drops any
 * earlier pair that shares its key or its value, so both directions stay unique.
 */
public class BiMap<K, V> {

	/**
	 * One key-value pair of the map.
	 */
	public static class Pair<A, B> {
		public final A mItem1;
		public final B mItem2;

		public Pair(A item1, B item2) {
			mItem1 = item1;
			mItem2 = item2;
		}
	}

	private final Map<K, Pair<K, V>> mByKey = new HashMap<K, Pair<K, V>>();
	private final Map<V, Pair<K, V>> mByValue = new HashMap<V, Pair<K, V>>();

	public synchronized void put(K key, V value) {
		Pair<K, V> old = mByKey.remove(key);
		if (old != null) {
			mByValue.remove(old.mItem2);
		}
		old = mByValue.remove(value);
		if (old != null) {
			mByKey.remove(old.mItem1);
		}
		Pair<K, V> pair = new Pair<K, V>(key, value);
		mByKey.put(key, pair);
		mByValue.put(value, pair);
	}

	public synchronized boolean contains(K key) {
		return mByKey.containsKey(key);
	}

	/**
	 * @return the pair of the key, or null when the key is not mapped
	 */
	public synchronized Pair<K, V> get(K key) {
		return mByKey.get(key);
	}
}
