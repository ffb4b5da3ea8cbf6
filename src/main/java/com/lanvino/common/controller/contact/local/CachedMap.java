package com.lanvino.common.controller.contact.local;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of at most a fixed number of entries that drops the least recently used one when full.
 * Safe to use from several threads.
 */
public class CachedMap<K, V> {
	private final LinkedHashMap<K, V> mMap;

	public CachedMap(final int maxSize) {
		mMap = new LinkedHashMap<K, V>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > maxSize;
			}
		};
	}

	public synchronized V get(K key) {
		return mMap.get(key);
	}

	public synchronized V put(K key, V value) {
		return mMap.put(key, value);
	}

	public synchronized V remove(K key) {
		return mMap.remove(key);
	}
}
