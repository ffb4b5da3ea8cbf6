package com.lanvino.common.controller.callhead;

import java.util.Set;

/**
 * One update of the call heads on screen: the heads added, removed and kept, and whether heads are
 * shown at all. A null set holds no heads.
 */
public class CallHeadsUpdateInfo {
	public final Set<CallHeadData> added;
	public final Set<CallHeadData> deleted;
	public final Set<CallHeadData> same;
	public final boolean showHeads;

	public CallHeadsUpdateInfo(Set<CallHeadData> aAdded, Set<CallHeadData> aDeleted, Set<CallHeadData> aSame, boolean aShowHeads) {
		added = aAdded;
		deleted = aDeleted;
		same = aSame;
		showHeads = aShowHeads;
	}
}
