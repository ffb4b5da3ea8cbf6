package com.lanvino.common.uiframework.lists.recycler;

import android.view.View;

/**
 * Told when a row of an {@link AbstractRecyclerAdapter} is clicked.
 */
public interface OnRecyclerItemClickListener {

	void onItemClick(View view, int position);
}
