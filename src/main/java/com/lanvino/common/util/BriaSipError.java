package com.lanvino.common.util;

/**
 * A SIP response code with its reason text, as the stack reports a failed call or message.
 */
public class BriaSipError {

    private final int mCode;
    private final String mText;

    public BriaSipError(int code, String text) {
        mCode = code;
        mText = text;
    }

    /**
     * @param branded true for the branded (resource) message of the error, looked up from the
     *                reason text or else from the code; false for "code - text" as received.
     */
    public String getUserMsg(boolean branded) {
        String label = mCode + " - " + (mText == null ? "" : mText);
        return branded ? Utils.getResourceStringForSDK(mCode, label) : label;
    }
}
