package com.lanvino.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class supports the license tracking system
 *
 */
public class LicenseTracking
{ 	
	public enum ELtsStatus
	{
		None,
		InProgress,
		Success,
		Failure
	}
	
	/**
	 * Wrapped so single add/remove calls are serialized across threads; iterating still needs a
	 * lock on the list itself.
	 */
	static List<TrackedAor> mTrackedAors = Collections.synchronizedList(new ArrayList<TrackedAor>());
	
	static ELtsStatus mLtsStatus = ELtsStatus.None;
	

	/**
	 * Gets the lts status
	 */
	public static ELtsStatus getLtsStatus()
	{
		return mLtsStatus;
	}
	
}
