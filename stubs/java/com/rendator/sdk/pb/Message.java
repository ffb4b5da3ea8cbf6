// Stands in for the SDK's pb.Message envelope: one request field per module, the result, the event batch.

package com.rendator.sdk.pb;

import com.rendator.sdk.pb.nano.Account;
import com.rendator.sdk.pb.nano.Vccsconference;

public final class Message {
    private Message() {}

    public static class Api {
        public Account.AccountApi account;
        public Vccsconference.VccsConferenceApi vccsConference;
    }

    public static class Result {
        public int handle;
    }

    public static class Events {
        public Vccsconference.VccsConferenceEvents vccsConference;
    }
}
