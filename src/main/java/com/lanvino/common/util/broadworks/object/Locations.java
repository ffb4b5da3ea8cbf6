/*
 * Collects Location objects in the order they are added, in a list that starts empty and is never
 * null.
 */
package com.lanvino.common.util.broadworks.object;

import java.util.ArrayList;
import java.util.List;

/**
 * The BroadWorks Anywhere locations, in document order.
 */
public class Locations {
    private final List<Location> mLocations = new ArrayList<Location>();

    public void addLocation(Location location) {
        mLocations.add(location);
    }

    /**
     * Returns the list itself, not a copy, so callers that change it change this object.
     */
    public List<Location> getLocations() {
        return mLocations;
    }
}
