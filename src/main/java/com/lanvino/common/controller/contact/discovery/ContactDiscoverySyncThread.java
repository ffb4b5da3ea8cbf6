package com.lanvino.common.controller.contact.discovery;

/**
 * Contact discovery synchronisation. Only the number it discovers is here yet, which the
 * contact discovery interface names; the synchronisation is written with the discovery controller.
 */
public class ContactDiscoverySyncThread {

	/** A discovered softphone number of a contact: the short number and its SIP address of record. */
	public static class Number {
		public final String num;
		public final String aor;

		public Number(String aNum, String aAor) {
			num = aNum;
			aor = aAor;
		}
	}
}
