package com.lanvino.common.util;

/**
 * An error to show to the user: its kind, a code and the (localized) description.
 */
public class BriaError {

    public enum EErrorType {
        EERROR_GENERIC
    }

    private final EErrorType mType;
    private final int mCode;
    private final String mDescription;

    public BriaError(EErrorType type, int code, String description) {
        mType = type;
        mCode = code;
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }
}
