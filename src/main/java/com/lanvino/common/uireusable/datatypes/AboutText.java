package com.lanvino.common.uireusable.datatypes;

import android.text.Spanned;

/**
 * One row of the about list: plain text, or styled text such as a link.
 */
public class AboutText {

	public final String text;
	public final Spanned spanned;

	public AboutText(String text) {
		this.text = text;
		this.spanned = null;
	}

	public AboutText(Spanned spanned) {
		this.text = spanned.toString();
		this.spanned = spanned;
	}

	public Spanned getSpanned() {
		return spanned;
	}
}
