package com.lanvino.common.customelements.internal.views.indexer;

/**
 * Follows a finger dragged along an {@link IndexLettersView}.
 */
public interface DragListener {

	/**
	 * @param yPercent the finger's height within the view, from 0 (top) to 1 (bottom)
	 */
	void onFingerDrag(float yPercent);
}
