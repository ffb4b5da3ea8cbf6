// Stands in for the SDK's pb.Phone messages: plain Java, no protobuf toolchain.

package com.rendator.sdk.pb;

/**
 * Phone error, licensing-error and log event holders built as mutable objects with chaining
 * setters; unset text reads as empty and the level as zero.
 */
public final class Phone {
    private Phone() {}
    public static final class PhoneEvents {
        private PhoneEvents() {}
        public static class PhoneErrorEvent {
            private String sourceModule = "";
            private String errorText = "";
            public String getSourceModule() { return this.sourceModule; }
            public PhoneErrorEvent setSourceModule(String value) { this.sourceModule = value; return this; }
            public String getErrorText() { return this.errorText; }
            public PhoneErrorEvent setErrorText(String value) { this.errorText = value; return this; }
        }
        public static class PhoneLicensingErrorEvent {
            private String errorText = "";
            public String getErrorText() { return this.errorText; }
            public PhoneLicensingErrorEvent setErrorText(String value) { this.errorText = value; return this; }
        }
        public static class PhoneLogEvent {
            private int level = 0;
            private String subsystem = "";
            private String logMessage = "";
            public int getLevel() { return this.level; }
            public PhoneLogEvent setLevel(int value) { this.level = value; return this; }
            public String getSubsystem() { return this.subsystem; }
            public PhoneLogEvent setSubsystem(String value) { this.subsystem = value; return this; }
            public String getLogMessage() { return this.logMessage; }
            public PhoneLogEvent setLogMessage(String value) { this.logMessage = value; return this; }
        }
    }
}
