package com.lanvino.voip.ui.im.chips;

/** Shows the contact behind a chip: its contact id (-1 when it has none) and its address. */
public interface OnShowContactRunnable extends Runnable {
	void run(long contactId, String address);
}
