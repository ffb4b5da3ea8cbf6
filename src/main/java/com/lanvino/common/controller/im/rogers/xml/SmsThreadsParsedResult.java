package com.lanvino.common.controller.im.rogers.xml;

import com.lanvino.common.controller.im.rogers.SmsMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The SMS threads the sync server returned: how many there are, the server's API version and the
 * threads themselves, each with the remote number and its messages.
 */
public class SmsThreadsParsedResult {

	/** One conversation with a remote number. */
	public static class SmsThread {
		public final String remoteNumber;
		public final List<SmsMessage> messages = new ArrayList<SmsMessage>();

		public SmsThread(String aRemoteNumber) {
			remoteNumber = aRemoteNumber;
		}
	}

	public int count;
	public int apiVersion;
	private final List<SmsThread> mThreads = new ArrayList<SmsThread>();

	public List<SmsThread> getThreads() {
		return mThreads;
	}

	/** The server lists the newest thread first; this turns the list to oldest first. */
	public void reverseThreads() {
		Collections.reverse(mThreads);
	}
}
