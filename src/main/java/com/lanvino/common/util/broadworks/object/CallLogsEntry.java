/*
 * Holds one call log record as plain strings and an int, filled field by field through setters,
 * with clone giving a separate object that carries the same values.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * One call of the BroadWorks call logs; the time is kept as the server wrote it.
 */
public class CallLogsEntry {
    private String mCallLogId;
    /**
     * Stays 0 until set, so 0 also stands for a record whose country code was never filled in.
     */
    private int mCountryCode;
    private String mName;
    private String mPhoneNumber;
    private String mTime;

    public String getCallLogId() {
        return mCallLogId;
    }

    public void setCallLogId(String callLogId) {
        mCallLogId = callLogId;
    }

    public int getCountryCode() {
        return mCountryCode;
    }

    public void setCountryCode(int countryCode) {
        mCountryCode = countryCode;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    public String getTime() {
        return mTime;
    }

    public void setTime(String time) {
        mTime = time;
    }

    /**
     * @return a copy with the same values
     */
    @Override
    public CallLogsEntry clone() {
        // Built with new rather than super.clone(), which would throw CloneNotSupportedException
        // because the class does not implement Cloneable; the strings are immutable, so sharing
        // them keeps the copy independent of the original.
        CallLogsEntry copy = new CallLogsEntry();
        copy.mCallLogId = mCallLogId;
        copy.mCountryCode = mCountryCode;
        copy.mName = mName;
        copy.mPhoneNumber = mPhoneNumber;
        copy.mTime = mTime;
        return copy;
    }
}
