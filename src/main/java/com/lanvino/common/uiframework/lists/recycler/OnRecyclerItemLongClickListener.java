package com.lanvino.common.uiframework.lists.recycler;

import android.view.View;

/**
 * Told when a row of an {@link AbstractRecyclerAdapter} is long clicked.
 */
public interface OnRecyclerItemLongClickListener {

	void onItemLongClick(View view, int position);
}
