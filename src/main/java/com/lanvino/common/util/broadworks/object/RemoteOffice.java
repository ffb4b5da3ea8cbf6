/*
 * Holds the remote office service's on/off flag, false until set, and its number, null until set;
 * neither value is checked against the other.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * The remote office service.
 */
public class RemoteOffice {
    private boolean mActive;
    private String mRemoteOfficeNumber;

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    public String getRemoteOfficeNumber() {
        return mRemoteOfficeNumber;
    }

    public void setRemoteOfficeNumber(String remoteOfficeNumber) {
        mRemoteOfficeNumber = remoteOfficeNumber;
    }
}
