/*
 * Holds one address that simultaneous ring alerts and whether that leg needs answer confirmation,
 * with a clone for editing a copy apart from the original.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * One location that the simultaneous ring service rings.
 */
public class SimRingLocation {
    private String mAddress;
    private boolean mAnswerConfirmationRequired;

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public boolean isAnswerConfirmationRequired() {
        return mAnswerConfirmationRequired;
    }

    public void setAnswerConfirmationRequired(boolean answerConfirmationRequired) {
        mAnswerConfirmationRequired = answerConfirmationRequired;
    }

    /**
     * @return a copy with the same values
     */
    @Override
    public SimRingLocation clone() {
        // Built with new because super.clone() would throw without Cloneable; the address string
        // is immutable, so the copy is fully independent.
        SimRingLocation copy = new SimRingLocation();
        copy.mAddress = mAddress;
        copy.mAnswerConfirmationRequired = mAnswerConfirmationRequired;
        return copy;
    }
}
