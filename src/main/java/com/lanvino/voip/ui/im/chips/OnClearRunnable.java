package com.lanvino.voip.ui.im.chips;

/** Runs when the recipients field is cleared. */
public interface OnClearRunnable extends Runnable {
}
