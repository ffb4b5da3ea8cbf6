// Stands in for the SDK's pb.nano.Conversation messages: plain Java, no protobuf toolchain.

package com.rendator.sdk.pb.nano;

public final class Conversation {
    private Conversation() {}
    public static class ConversationStatistics {
        public int callQuality = 0;
        public static class AudioStatistics {
            public int averageJitterMs = 0;
            public int discardedPackets = 0;
        }
        public static class RemoteAudioStatistics {
        }
    }
}
