/*
 * Holds the BroadWorks Anywhere settings as plain mutable fields, with no checks; a new object has
 * alerting off and no locations until the setters are called.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * The BroadWorks Anywhere service settings: whether click-to-dial alerts every location, and the locations.
 */
public class BroadWorksAnywhere {
    private boolean mAlertAllLocationsForClickToDialCalls;
    /**
     * Null until setLocations is called.
     */
    private Locations mLocations;

    public boolean isAlertAllLocationsForClickToDialCalls() {
        return mAlertAllLocationsForClickToDialCalls;
    }

    public void setAlertAllLocationsForClickToDialCalls(boolean alertAllLocationsForClickToDialCalls) {
        mAlertAllLocationsForClickToDialCalls = alertAllLocationsForClickToDialCalls;
    }

    public Locations getLocations() {
        return mLocations;
    }

    public void setLocations(Locations locations) {
        mLocations = locations;
    }
}
