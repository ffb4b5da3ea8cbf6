/*
 * Holds one directory user's identity, names, group and two dialable values as strings, set one by
 * one, plus a clone that copies every field into a new object.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * One user of the enterprise directory.
 */
public class DirectoryDetails {
    private String mUserId;
    private String mFirstName;
    private String mLastName;
    private String mGroupId;
    /**
     * Number and extension are kept apart, and either stays null if its setter is never called, so
     * code choosing what to dial checks both.
     */
    private String mNumber;
    private String mExtension;

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public String getGroupId() {
        return mGroupId;
    }

    public void setGroupId(String groupId) {
        mGroupId = groupId;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public String getExtension() {
        return mExtension;
    }

    public void setExtension(String extension) {
        mExtension = extension;
    }

    /**
     * @return a copy with the same values
     */
    @Override
    public DirectoryDetails clone() {
        // Field-by-field copy made with new, since super.clone() would throw here without
        // Cloneable; every field is an immutable string, so the copy shares no changeable state.
        DirectoryDetails copy = new DirectoryDetails();
        copy.mUserId = mUserId;
        copy.mFirstName = mFirstName;
        copy.mLastName = mLastName;
        copy.mGroupId = mGroupId;
        copy.mNumber = mNumber;
        copy.mExtension = mExtension;
        return copy;
    }
}
