package com.lanvino.voip.ui.im.chips;

/** Runs after a recipient picked from the suggestions has become a chip. */
public interface OnSelectChipRunnable extends Runnable {
}
