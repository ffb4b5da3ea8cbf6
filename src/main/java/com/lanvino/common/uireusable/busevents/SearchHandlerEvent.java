/*
 * Bus event whose only payload is an integer type, read through getEventType.
 */
package com.lanvino.common.uireusable.busevents;

public class SearchHandlerEvent {

    private int mEventType;

    public SearchHandlerEvent(int type) {
        this.mEventType = type;
    }

    public int getEventType() {
        return mEventType;
    }
}
