/*
 * Stand-in for com.android.ex.chips.IAlternatesAdapter, an interface of the chips library that the
 * served android-chips (1.0.2 to 1.3.2) lacks: an adapter of a chip's alternate addresses that
 * gives the recipient entry of a row. Only what ChipsAlternatesAdapter implements.
 */
package com.android.ex.chips;

public interface IAlternatesAdapter {

	/** @return the entry of the row at the position, or null when there is none */
	RecipientEntry getRecipientEntry(int position);
}
