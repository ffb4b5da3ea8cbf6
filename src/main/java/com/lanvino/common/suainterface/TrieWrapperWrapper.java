package com.lanvino.common.suainterface;

import com.lanvino.common.suainterface.jni.c_vector_int;
import com.lanvino.common.suainterface.jni.c_vector_long;
import com.lanvino.common.suainterface.jni.c_vector_pair_long_string;
import com.lanvino.common.suainterface.jni.c_vector_std_string;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The search index of the contacts: texts (names, numbers in several forms), each stored under a
 * data id and a type bit. Texts are found whole (lookup) or by their beginning (prefix), and a
 * data id's texts are read back (get); a type mask (bits OR-ed, -1 for all) picks the types that
 * count. Results list each data id once, prefix results in the order of their texts.
 */
public class TrieWrapperWrapper {

	private static class Entry {
		final long dataId;
		final String value;
		final int type;

		Entry(long dataId, String value, int type) {
			this.dataId = dataId;
			this.value = value;
			this.type = type;
		}
	}

	private final TreeMap<String, List<Entry>> mByValue = new TreeMap<String, List<Entry>>();
	private final Map<Long, List<Entry>> mByDataId = new HashMap<Long, List<Entry>>();

	/** Replaces the index with the texts values[i], stored under dataIds[i] with types[i]. */
	public synchronized void set(c_vector_long dataIds, c_vector_std_string values, c_vector_int types) {
		mByValue.clear();
		mByDataId.clear();
		for (int i = 0; i < dataIds.size(); i++) {
			String value = values.get(i);
			if (value == null)
				continue;
			Entry entry = new Entry(dataIds.get(i), value, types.get(i));
			add(mByValue, value, entry);
			add(mByDataId, entry.dataId, entry);
		}
	}

	private static <K> void add(Map<K, List<Entry>> map, K key, Entry entry) {
		List<Entry> list = map.get(key);
		if (list == null) {
			list = new ArrayList<Entry>(1);
			map.put(key, list);
		}
		list.add(entry);
	}

	/** The data ids under which the whole text value is stored with a type of the mask. */
	public synchronized c_vector_long lookup(String value, int typeMask) {
		Set<Long> ids = new LinkedHashSet<Long>();
		List<Entry> entries = value == null ? null : mByValue.get(value);
		if (entries != null)
			for (Entry entry : entries)
				if ((entry.type & typeMask) != 0)
					ids.add(entry.dataId);
		c_vector_long result = new c_vector_long();
		for (Long id : ids)
			result.add(id);
		return result;
	}

	/** The texts stored under dataId with a type of the mask, in the order they were stored. */
	public synchronized c_vector_std_string get(long dataId, int typeMask) {
		c_vector_std_string result = new c_vector_std_string();
		List<Entry> entries = mByDataId.get(dataId);
		if (entries != null)
			for (Entry entry : entries)
				if ((entry.type & typeMask) != 0)
					result.add(entry.value);
		return result;
	}

	/** The data ids of the texts that begin with prefix, at most maxResults of them (all if negative). */
	public synchronized c_vector_long prefix(String prefix, int typeMask, int maxResults) {
		c_vector_long result = new c_vector_long();
		for (Entry entry : findPrefix(prefix, typeMask, maxResults))
			result.add(entry.dataId);
		return result;
	}

	/** As prefix, with the text each data id was found by. */
	public synchronized c_vector_pair_long_string prefixWithValue(String prefix, int typeMask, int maxResults) {
		c_vector_pair_long_string result = new c_vector_pair_long_string();
		for (Entry entry : findPrefix(prefix, typeMask, maxResults))
			result.add(new c_vector_pair_long_string.pair_long_string(entry.dataId, entry.value));
		return result;
	}

	private List<Entry> findPrefix(String prefix, int typeMask, int maxResults) {
		List<Entry> found = new ArrayList<Entry>();
		Set<Long> ids = new LinkedHashSet<Long>();
		if (prefix == null)
			return found;
		for (Map.Entry<String, List<Entry>> e : mByValue.tailMap(prefix, true).entrySet()) {
			if (!e.getKey().startsWith(prefix) || (maxResults >= 0 && found.size() >= maxResults))
				break;
			for (Entry entry : e.getValue()) {
				if ((entry.type & typeMask) != 0 && ids.add(entry.dataId)) {
					found.add(entry);
					if (maxResults >= 0 && found.size() >= maxResults)
						break;
				}
			}
		}
		return found;
	}
}
