package com.lanvino.common.uireusable;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.lanvino.common.util.Log;

/**
 * A vertical linear layout manager that survives a data set which changes under the layout pass:
 * the list providers are refreshed from other threads, so RecyclerView can find an item count
 * that no longer matches and throw. The pass is then dropped and the next one lays the rows out.
 */
public class PatchedLinearLayoutManager extends LinearLayoutManager {

	private static final String TAG = PatchedLinearLayoutManager.class.getSimpleName();

	public PatchedLinearLayoutManager(Context context) {
		super(context);
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		try {
			super.onLayoutChildren(recycler, state);
		} catch (IndexOutOfBoundsException e) {
			Log.w(TAG, "Inconsistent data set during layout", e);
		}
	}

	@Override
	public boolean supportsPredictiveItemAnimations() {
		return false;
	}
}
