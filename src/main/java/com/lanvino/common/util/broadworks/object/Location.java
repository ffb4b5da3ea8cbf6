/*
 * Holds one Anywhere location's URI, phone number, description and on/off flag, set field by
 * field, with clone giving an independent object with the same values.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * One BroadWorks Anywhere location.
 */
public class Location {
    private String mLocationUri;
    private String mPhoneNumber;
    private boolean mActive;
    private String mDescription;

    public String getLocationUri() {
        return mLocationUri;
    }

    public void setLocationUri(String locationUri) {
        mLocationUri = locationUri;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return a copy with the same values
     */
    @Override
    public Location clone() {
        // Uses new rather than super.clone(), which would throw without Cloneable; the copied
        // strings are immutable and the flag is a primitive, so editing the copy leaves the
        // original unchanged.
        Location copy = new Location();
        copy.mLocationUri = mLocationUri;
        copy.mPhoneNumber = mPhoneNumber;
        copy.mActive = mActive;
        copy.mDescription = mDescription;
        return copy;
    }
}
