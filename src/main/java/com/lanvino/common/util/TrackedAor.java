package com.lanvino.common.util;

/**
 * An address of record followed by the licence tracking system (LicenseTracking).
 */
public class TrackedAor {
}
