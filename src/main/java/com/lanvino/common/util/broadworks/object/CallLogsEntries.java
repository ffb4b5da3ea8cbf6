package com.lanvino.common.util.broadworks.object;

import java.util.ArrayList;
import java.util.List;

/**
 * One list of call log entries, in document order.
 */
public class CallLogsEntries {
    private final List<CallLogsEntry> mCallLogsEntries = new ArrayList<CallLogsEntry>();

    public void addCallLogsEntry(CallLogsEntry callLogsEntry) {
        mCallLogsEntries.add(callLogsEntry);
    }

    public List<CallLogsEntry> getCallLogsEntries() {
        return mCallLogsEntries;
    }
}
