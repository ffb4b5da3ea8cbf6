/*
 * Collects SimRingLocation objects in add order, in a list that starts empty and is never
 * replaced.
 */
package com.lanvino.common.util.broadworks.object;

import java.util.ArrayList;
import java.util.List;

/**
 * The simultaneous ring locations, in document order.
 */
public class SimRingLocations {
    private final List<SimRingLocation> mSimRingLocations = new ArrayList<SimRingLocation>();

    public void addSimRingLocation(SimRingLocation simRingLocation) {
        mSimRingLocations.add(simRingLocation);
    }

    /**
     * Hands out the live list, so edits made through it change this object too.
     */
    public List<SimRingLocation> getSimRingLocations() {
        return mSimRingLocations;
    }
}
