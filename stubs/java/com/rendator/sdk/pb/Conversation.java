// Stands in for the SDK's pb.Conversation messages: plain Java, no protobuf toolchain.

package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable holders for call settings, media descriptions, conversation events and call statistics.
 * Fields start as zero, false, an empty string or a new nested holder, and setters change the
 * object in place and return it for chaining. Setters store whatever they are given, null
 * included, and list accessors return the live ArrayList, whose index getters throw past the
 * count. ConversationStatistics and AudioStatistics keep callQuality, averageJitterMs and
 * discardedPackets only in a final nano object created with the holder, so writes through
 * getNano() and through those setters see each other. RemoteAudioStatistics also holds such an
 * object but reads nothing from it.
 */
public final class Conversation {
    private Conversation() {}
    public static class AudioCodec {
        private String plname = "";
        private int plfreq = 0;
        public String getPlname() { return this.plname; }
        public AudioCodec setPlname(String value) { this.plname = value; return this; }
        public int getPlfreq() { return this.plfreq; }
        public AudioCodec setPlfreq(int value) { this.plfreq = value; return this; }
    }
    public static class VideoCodec {
        private String plname = "";
        private int width = 0;
        private int height = 0;
        private float maxFramerate = 0;
        private boolean hadwareAccelerated = false;
        public String getPlname() { return this.plname; }
        public VideoCodec setPlname(String value) { this.plname = value; return this; }
        public int getWidth() { return this.width; }
        public VideoCodec setWidth(int value) { this.width = value; return this; }
        public int getHeight() { return this.height; }
        public VideoCodec setHeight(int value) { this.height = value; return this; }
        public float getMaxFramerate() { return this.maxFramerate; }
        public VideoCodec setMaxFramerate(float value) { this.maxFramerate = value; return this; }
        public boolean getHadwareAccelerated() { return this.hadwareAccelerated; }
        public VideoCodec setHadwareAccelerated(boolean value) { this.hadwareAccelerated = value; return this; }
    }
    public static class MediaEncryptionOptions {
        private int mediaEncryptionMode = 0;
        private boolean secureMediaRequired = false;
        public int getMediaEncryptionMode() { return this.mediaEncryptionMode; }
        public MediaEncryptionOptions setMediaEncryptionMode(int value) { this.mediaEncryptionMode = value; return this; }
        public boolean getSecureMediaRequired() { return this.secureMediaRequired; }
        public MediaEncryptionOptions setSecureMediaRequired(boolean value) { this.secureMediaRequired = value; return this; }
    }
    public static class MediaInfo {
        private int mediaType = 0;
        private int mediaDirection = 0;
        private MediaEncryptionOptions mediaEncryptionOptions = new MediaEncryptionOptions();
        private AudioCodec audioCodec = new AudioCodec();
        private VideoCodec videoCodec = new VideoCodec();
        public int getMediaType() { return this.mediaType; }
        public MediaInfo setMediaType(int value) { this.mediaType = value; return this; }
        public int getMediaDirection() { return this.mediaDirection; }
        public MediaInfo setMediaDirection(int value) { this.mediaDirection = value; return this; }
        public MediaEncryptionOptions getMediaEncryptionOptions() { return this.mediaEncryptionOptions; }
        public MediaInfo setMediaEncryptionOptions(MediaEncryptionOptions value) { this.mediaEncryptionOptions = value; return this; }
        public AudioCodec getAudioCodec() { return this.audioCodec; }
        public MediaInfo setAudioCodec(AudioCodec value) { this.audioCodec = value; return this; }
        public VideoCodec getVideoCodec() { return this.videoCodec; }
        public MediaInfo setVideoCodec(VideoCodec value) { this.videoCodec = value; return this; }
    }
    public static class ConversationSettings {
        private String sessionName = "";
        private int natTraversalMode = 0;
        private String natTraversalServer = "";
        private int natTraversalServerSource = 0;
        private String turnUsername = "";
        private String turnPassword = "";
        private int prackMode = 0;
        private int minRtpPortAudio = 0;
        private int maxRtpPortAudio = 0;
        private int minRtpPortVideo = 0;
        private int maxRtpPortVideo = 0;
        private boolean includePPreferredIdentity = false;
        private boolean includePAssertedIdentity = false;
        public String getSessionName() { return this.sessionName; }
        public ConversationSettings setSessionName(String value) { this.sessionName = value; return this; }
        public int getNatTraversalMode() { return this.natTraversalMode; }
        public ConversationSettings setNatTraversalMode(int value) { this.natTraversalMode = value; return this; }
        public String getNatTraversalServer() { return this.natTraversalServer; }
        public ConversationSettings setNatTraversalServer(String value) { this.natTraversalServer = value; return this; }
        public int getNatTraversalServerSource() { return this.natTraversalServerSource; }
        public ConversationSettings setNatTraversalServerSource(int value) { this.natTraversalServerSource = value; return this; }
        public String getTurnUsername() { return this.turnUsername; }
        public ConversationSettings setTurnUsername(String value) { this.turnUsername = value; return this; }
        public String getTurnPassword() { return this.turnPassword; }
        public ConversationSettings setTurnPassword(String value) { this.turnPassword = value; return this; }
        public int getPrackMode() { return this.prackMode; }
        public ConversationSettings setPrackMode(int value) { this.prackMode = value; return this; }
        public int getMinRtpPortAudio() { return this.minRtpPortAudio; }
        public ConversationSettings setMinRtpPortAudio(int value) { this.minRtpPortAudio = value; return this; }
        public int getMaxRtpPortAudio() { return this.maxRtpPortAudio; }
        public ConversationSettings setMaxRtpPortAudio(int value) { this.maxRtpPortAudio = value; return this; }
        public int getMinRtpPortVideo() { return this.minRtpPortVideo; }
        public ConversationSettings setMinRtpPortVideo(int value) { this.minRtpPortVideo = value; return this; }
        public int getMaxRtpPortVideo() { return this.maxRtpPortVideo; }
        public ConversationSettings setMaxRtpPortVideo(int value) { this.maxRtpPortVideo = value; return this; }
        public boolean getIncludePPreferredIdentity() { return this.includePPreferredIdentity; }
        public ConversationSettings setIncludePPreferredIdentity(boolean value) { this.includePPreferredIdentity = value; return this; }
        public boolean getIncludePAssertedIdentity() { return this.includePAssertedIdentity; }
        public ConversationSettings setIncludePAssertedIdentity(boolean value) { this.includePAssertedIdentity = value; return this; }
    }
    public static class ConversationState {
        private int conversationState = 0;
        public int getConversationState() { return this.conversationState; }
        public ConversationState setConversationState(int value) { this.conversationState = value; return this; }
    }
    public static final class ConversationEvents {
        private ConversationEvents() {}
        public static class NewConversationEvent {
            private int conversationType = 0;
            private int conversationToReplace = 0;
            private String localAddress = "";
            private String remoteAddress = "";
            private String remoteDisplayName = "";
            private String alertInfoHeader = "";
            private boolean autoAnswer = false;
            private boolean isCodecsMismatched = false;
            private final List<MediaInfo> remoteMediaInfo = new ArrayList<MediaInfo>();
            public int getConversationType() { return this.conversationType; }
            public NewConversationEvent setConversationType(int value) { this.conversationType = value; return this; }
            public int getConversationToReplace() { return this.conversationToReplace; }
            public NewConversationEvent setConversationToReplace(int value) { this.conversationToReplace = value; return this; }
            public String getLocalAddress() { return this.localAddress; }
            public NewConversationEvent setLocalAddress(String value) { this.localAddress = value; return this; }
            public String getRemoteAddress() { return this.remoteAddress; }
            public NewConversationEvent setRemoteAddress(String value) { this.remoteAddress = value; return this; }
            public String getRemoteDisplayName() { return this.remoteDisplayName; }
            public NewConversationEvent setRemoteDisplayName(String value) { this.remoteDisplayName = value; return this; }
            public String getAlertInfoHeader() { return this.alertInfoHeader; }
            public NewConversationEvent setAlertInfoHeader(String value) { this.alertInfoHeader = value; return this; }
            public boolean getAutoAnswer() { return this.autoAnswer; }
            public NewConversationEvent setAutoAnswer(boolean value) { this.autoAnswer = value; return this; }
            public boolean getIsCodecsMismatched() { return this.isCodecsMismatched; }
            public NewConversationEvent setIsCodecsMismatched(boolean value) { this.isCodecsMismatched = value; return this; }
            public List<MediaInfo> getRemoteMediaInfoList() { return this.remoteMediaInfo; }
            public int getRemoteMediaInfoCount() { return this.remoteMediaInfo.size(); }
            public MediaInfo getRemoteMediaInfo(int index) { return this.remoteMediaInfo.get(index); }
            public NewConversationEvent addRemoteMediaInfo(MediaInfo value) { this.remoteMediaInfo.add(value); return this; }
            public NewConversationEvent clearRemoteMediaInfo() { this.remoteMediaInfo.clear(); return this; }
        }
        public static class ConversationEndedEvent {
            private int endReason = 0;
            private int sipResponseCode = 0;
            private String signallingEndReason = "";
            private String callQualityReport = "";
            public int getEndReason() { return this.endReason; }
            public ConversationEndedEvent setEndReason(int value) { this.endReason = value; return this; }
            public int getSipResponseCode() { return this.sipResponseCode; }
            public ConversationEndedEvent setSipResponseCode(int value) { this.sipResponseCode = value; return this; }
            public String getSignallingEndReason() { return this.signallingEndReason; }
            public ConversationEndedEvent setSignallingEndReason(String value) { this.signallingEndReason = value; return this; }
            public String getCallQualityReport() { return this.callQualityReport; }
            public ConversationEndedEvent setCallQualityReport(String value) { this.callQualityReport = value; return this; }
        }
        public static class ConversationStateChangedEvent {
            private int conversationState = 0;
            private String remoteAddress = "";
            private String remoteDisplayName = "";
            private String alertInfoHeader = "";
            public int getConversationState() { return this.conversationState; }
            public ConversationStateChangedEvent setConversationState(int value) { this.conversationState = value; return this; }
            public String getRemoteAddress() { return this.remoteAddress; }
            public ConversationStateChangedEvent setRemoteAddress(String value) { this.remoteAddress = value; return this; }
            public String getRemoteDisplayName() { return this.remoteDisplayName; }
            public ConversationStateChangedEvent setRemoteDisplayName(String value) { this.remoteDisplayName = value; return this; }
            public String getAlertInfoHeader() { return this.alertInfoHeader; }
            public ConversationStateChangedEvent setAlertInfoHeader(String value) { this.alertInfoHeader = value; return this; }
        }
        public static class ConversationStateChangeRequestEvent {
        }
        public static class ConversationMediaChangeRequestEvent {
            private final List<MediaInfo> remoteMediaInfo = new ArrayList<MediaInfo>();
            public List<MediaInfo> getRemoteMediaInfoList() { return this.remoteMediaInfo; }
            public int getRemoteMediaInfoCount() { return this.remoteMediaInfo.size(); }
            public MediaInfo getRemoteMediaInfo(int index) { return this.remoteMediaInfo.get(index); }
            public ConversationMediaChangeRequestEvent addRemoteMediaInfo(MediaInfo value) { this.remoteMediaInfo.add(value); return this; }
            public ConversationMediaChangeRequestEvent clearRemoteMediaInfo() { this.remoteMediaInfo.clear(); return this; }
        }
        public static class ConversationMediaChangedEvent {
            private boolean localHold = false;
            private boolean remoteHold = false;
            private final List<MediaInfo> localMediaInfo = new ArrayList<MediaInfo>();
            private final List<MediaInfo> remoteMediaInfo = new ArrayList<MediaInfo>();
            public boolean getLocalHold() { return this.localHold; }
            public ConversationMediaChangedEvent setLocalHold(boolean value) { this.localHold = value; return this; }
            public boolean getRemoteHold() { return this.remoteHold; }
            public ConversationMediaChangedEvent setRemoteHold(boolean value) { this.remoteHold = value; return this; }
            public List<MediaInfo> getLocalMediaInfoList() { return this.localMediaInfo; }
            public int getLocalMediaInfoCount() { return this.localMediaInfo.size(); }
            public MediaInfo getLocalMediaInfo(int index) { return this.localMediaInfo.get(index); }
            public ConversationMediaChangedEvent addLocalMediaInfo(MediaInfo value) { this.localMediaInfo.add(value); return this; }
            public ConversationMediaChangedEvent clearLocalMediaInfo() { this.localMediaInfo.clear(); return this; }
            public List<MediaInfo> getRemoteMediaInfoList() { return this.remoteMediaInfo; }
            public int getRemoteMediaInfoCount() { return this.remoteMediaInfo.size(); }
            public MediaInfo getRemoteMediaInfo(int index) { return this.remoteMediaInfo.get(index); }
            public ConversationMediaChangedEvent addRemoteMediaInfo(MediaInfo value) { this.remoteMediaInfo.add(value); return this; }
            public ConversationMediaChangedEvent clearRemoteMediaInfo() { this.remoteMediaInfo.clear(); return this; }
        }
        public static class ConversationStatisticsUpdatedEvent {
            private ConversationStatistics conversationStatistics = new ConversationStatistics();
            private JitterBufferStatistics jitterBufferStatistics = new JitterBufferStatistics();
            public ConversationStatistics getConversationStatistics() { return this.conversationStatistics; }
            public ConversationStatisticsUpdatedEvent setConversationStatistics(ConversationStatistics value) { this.conversationStatistics = value; return this; }
            public JitterBufferStatistics getJitterBufferStatistics() { return this.jitterBufferStatistics; }
            public ConversationStatisticsUpdatedEvent setJitterBufferStatistics(JitterBufferStatistics value) { this.jitterBufferStatistics = value; return this; }
        }
        public static class RedirectRequestEvent {
        }
        public static class TransferProgressEvent {
            private int progressEventType = 0;
            private int sipResponseCode = 0;
            public int getProgressEventType() { return this.progressEventType; }
            public TransferProgressEvent setProgressEventType(int value) { this.progressEventType = value; return this; }
            public int getSipResponseCode() { return this.sipResponseCode; }
            public TransferProgressEvent setSipResponseCode(int value) { this.sipResponseCode = value; return this; }
        }
        public static class TransferRequestEvent {
            private String transferTargetAddress = "";
            private String transferTargetDisplayName = "";
            private int transferTargetConversation = 0;
            public String getTransferTargetAddress() { return this.transferTargetAddress; }
            public TransferRequestEvent setTransferTargetAddress(String value) { this.transferTargetAddress = value; return this; }
            public String getTransferTargetDisplayName() { return this.transferTargetDisplayName; }
            public TransferRequestEvent setTransferTargetDisplayName(String value) { this.transferTargetDisplayName = value; return this; }
            public int getTransferTargetConversation() { return this.transferTargetConversation; }
            public TransferRequestEvent setTransferTargetConversation(int value) { this.transferTargetConversation = value; return this; }
        }
    }
    public static class ConversationStatistics {
        private final com.rendator.sdk.pb.nano.Conversation.ConversationStatistics nano = new com.rendator.sdk.pb.nano.Conversation.ConversationStatistics();
        private final List<ConversationStatistics.AudioStatistics> audioChannels = new ArrayList<ConversationStatistics.AudioStatistics>();
        private final List<ConversationStatistics.RemoteAudioStatistics> remoteAudioChannels = new ArrayList<ConversationStatistics.RemoteAudioStatistics>();
        private final List<ConversationStatistics.VideoStatistics> videoChannels = new ArrayList<ConversationStatistics.VideoStatistics>();
        private final List<ConversationStatistics.RemoteVideoStatistics> remoteVideoChannels = new ArrayList<ConversationStatistics.RemoteVideoStatistics>();
        public com.rendator.sdk.pb.nano.Conversation.ConversationStatistics getNano() { return nano; }
        public int getCallQuality() { return nano.callQuality; }
        public ConversationStatistics setCallQuality(int value) { nano.callQuality = value; return this; }
        public List<ConversationStatistics.AudioStatistics> getAudioChannelsList() { return this.audioChannels; }
        public int getAudioChannelsCount() { return this.audioChannels.size(); }
        public ConversationStatistics.AudioStatistics getAudioChannels(int index) { return this.audioChannels.get(index); }
        public ConversationStatistics addAudioChannels(ConversationStatistics.AudioStatistics value) { this.audioChannels.add(value); return this; }
        public ConversationStatistics clearAudioChannels() { this.audioChannels.clear(); return this; }
        public List<ConversationStatistics.RemoteAudioStatistics> getRemoteAudioChannelsList() { return this.remoteAudioChannels; }
        public int getRemoteAudioChannelsCount() { return this.remoteAudioChannels.size(); }
        public ConversationStatistics.RemoteAudioStatistics getRemoteAudioChannels(int index) { return this.remoteAudioChannels.get(index); }
        public ConversationStatistics addRemoteAudioChannels(ConversationStatistics.RemoteAudioStatistics value) { this.remoteAudioChannels.add(value); return this; }
        public ConversationStatistics clearRemoteAudioChannels() { this.remoteAudioChannels.clear(); return this; }
        public List<ConversationStatistics.VideoStatistics> getVideoChannelsList() { return this.videoChannels; }
        public int getVideoChannelsCount() { return this.videoChannels.size(); }
        public ConversationStatistics.VideoStatistics getVideoChannels(int index) { return this.videoChannels.get(index); }
        public ConversationStatistics addVideoChannels(ConversationStatistics.VideoStatistics value) { this.videoChannels.add(value); return this; }
        public ConversationStatistics clearVideoChannels() { this.videoChannels.clear(); return this; }
        public List<ConversationStatistics.RemoteVideoStatistics> getRemoteVideoChannelsList() { return this.remoteVideoChannels; }
        public int getRemoteVideoChannelsCount() { return this.remoteVideoChannels.size(); }
        public ConversationStatistics.RemoteVideoStatistics getRemoteVideoChannels(int index) { return this.remoteVideoChannels.get(index); }
        public ConversationStatistics addRemoteVideoChannels(ConversationStatistics.RemoteVideoStatistics value) { this.remoteVideoChannels.add(value); return this; }
        public ConversationStatistics clearRemoteVideoChannels() { this.remoteVideoChannels.clear(); return this; }
        public static class AudioStatistics {
            private final com.rendator.sdk.pb.nano.Conversation.ConversationStatistics.AudioStatistics nano = new com.rendator.sdk.pb.nano.Conversation.ConversationStatistics.AudioStatistics();
            private AudioCodec encoder = new AudioCodec();
            private AudioCodec decoder = new AudioCodec();
            private ConversationStatistics.StreamStatistics streamStatistics = new ConversationStatistics.StreamStatistics();
            private ConversationStatistics.StreamDataCounters streamDataCounters = new ConversationStatistics.StreamDataCounters();
            private ConversationStatistics.XRVoipMetrics xRvoipMetrics = new ConversationStatistics.XRVoipMetrics();
            public com.rendator.sdk.pb.nano.Conversation.ConversationStatistics.AudioStatistics getNano() { return nano; }
            public int getAverageJitterMs() { return nano.averageJitterMs; }
            public AudioStatistics setAverageJitterMs(int value) { nano.averageJitterMs = value; return this; }
            public int getDiscardedPackets() { return nano.discardedPackets; }
            public AudioStatistics setDiscardedPackets(int value) { nano.discardedPackets = value; return this; }
            public AudioCodec getEncoder() { return this.encoder; }
            public AudioStatistics setEncoder(AudioCodec value) { this.encoder = value; return this; }
            public AudioCodec getDecoder() { return this.decoder; }
            public AudioStatistics setDecoder(AudioCodec value) { this.decoder = value; return this; }
            public ConversationStatistics.StreamStatistics getStreamStatistics() { return this.streamStatistics; }
            public AudioStatistics setStreamStatistics(ConversationStatistics.StreamStatistics value) { this.streamStatistics = value; return this; }
            public ConversationStatistics.StreamDataCounters getStreamDataCounters() { return this.streamDataCounters; }
            public AudioStatistics setStreamDataCounters(ConversationStatistics.StreamDataCounters value) { this.streamDataCounters = value; return this; }
            public ConversationStatistics.XRVoipMetrics getXRvoipMetrics() { return this.xRvoipMetrics; }
            public AudioStatistics setXRvoipMetrics(ConversationStatistics.XRVoipMetrics value) { this.xRvoipMetrics = value; return this; }
        }
        public static class RemoteAudioStatistics {
            private final com.rendator.sdk.pb.nano.Conversation.ConversationStatistics.RemoteAudioStatistics nano = new com.rendator.sdk.pb.nano.Conversation.ConversationStatistics.RemoteAudioStatistics();
            private ConversationStatistics.Endpoint endpoint = new ConversationStatistics.Endpoint();
            private ConversationStatistics.StreamStatistics streamStatistics = new ConversationStatistics.StreamStatistics();
            private ConversationStatistics.XRVoipMetrics xRvoipMetrics = new ConversationStatistics.XRVoipMetrics();
            private ConversationStatistics.XRStatisticsSummary xRstatisticsSummary = new ConversationStatistics.XRStatisticsSummary();
            public com.rendator.sdk.pb.nano.Conversation.ConversationStatistics.RemoteAudioStatistics getNano() { return nano; }
            public ConversationStatistics.Endpoint getEndpoint() { return this.endpoint; }
            public RemoteAudioStatistics setEndpoint(ConversationStatistics.Endpoint value) { this.endpoint = value; return this; }
            public ConversationStatistics.StreamStatistics getStreamStatistics() { return this.streamStatistics; }
            public RemoteAudioStatistics setStreamStatistics(ConversationStatistics.StreamStatistics value) { this.streamStatistics = value; return this; }
            public ConversationStatistics.XRVoipMetrics getXRvoipMetrics() { return this.xRvoipMetrics; }
            public RemoteAudioStatistics setXRvoipMetrics(ConversationStatistics.XRVoipMetrics value) { this.xRvoipMetrics = value; return this; }
            public ConversationStatistics.XRStatisticsSummary getXRstatisticsSummary() { return this.xRstatisticsSummary; }
            public RemoteAudioStatistics setXRstatisticsSummary(ConversationStatistics.XRStatisticsSummary value) { this.xRstatisticsSummary = value; return this; }
        }
        public static class VideoStatistics {
            private VideoCodec encoder = new VideoCodec();
            private VideoCodec decoder = new VideoCodec();
            private ConversationStatistics.StreamStatistics streamStatistics = new ConversationStatistics.StreamStatistics();
            private ConversationStatistics.StreamDataCounters streamDataCounters = new ConversationStatistics.StreamDataCounters();
            public VideoCodec getEncoder() { return this.encoder; }
            public VideoStatistics setEncoder(VideoCodec value) { this.encoder = value; return this; }
            public VideoCodec getDecoder() { return this.decoder; }
            public VideoStatistics setDecoder(VideoCodec value) { this.decoder = value; return this; }
            public ConversationStatistics.StreamStatistics getStreamStatistics() { return this.streamStatistics; }
            public VideoStatistics setStreamStatistics(ConversationStatistics.StreamStatistics value) { this.streamStatistics = value; return this; }
            public ConversationStatistics.StreamDataCounters getStreamDataCounters() { return this.streamDataCounters; }
            public VideoStatistics setStreamDataCounters(ConversationStatistics.StreamDataCounters value) { this.streamDataCounters = value; return this; }
        }
        public static class RemoteVideoStatistics {
            private ConversationStatistics.Endpoint endpoint = new ConversationStatistics.Endpoint();
            private ConversationStatistics.StreamStatistics streamStatistics = new ConversationStatistics.StreamStatistics();
            public ConversationStatistics.Endpoint getEndpoint() { return this.endpoint; }
            public RemoteVideoStatistics setEndpoint(ConversationStatistics.Endpoint value) { this.endpoint = value; return this; }
            public ConversationStatistics.StreamStatistics getStreamStatistics() { return this.streamStatistics; }
            public RemoteVideoStatistics setStreamStatistics(ConversationStatistics.StreamStatistics value) { this.streamStatistics = value; return this; }
        }
        public static class Endpoint {
            private String ipAddress = "";
            private int port = 0;
            public String getIpAddress() { return this.ipAddress; }
            public Endpoint setIpAddress(String value) { this.ipAddress = value; return this; }
            public int getPort() { return this.port; }
            public Endpoint setPort(int value) { this.port = value; return this; }
        }
        public static class StreamDataCounters {
            private int bytesSent = 0;
            private int packetsSent = 0;
            private int bytesReceived = 0;
            private int packetsReceived = 0;
            public int getBytesSent() { return this.bytesSent; }
            public StreamDataCounters setBytesSent(int value) { this.bytesSent = value; return this; }
            public int getPacketsSent() { return this.packetsSent; }
            public StreamDataCounters setPacketsSent(int value) { this.packetsSent = value; return this; }
            public int getBytesReceived() { return this.bytesReceived; }
            public StreamDataCounters setBytesReceived(int value) { this.bytesReceived = value; return this; }
            public int getPacketsReceived() { return this.packetsReceived; }
            public StreamDataCounters setPacketsReceived(int value) { this.packetsReceived = value; return this; }
        }
        public static class StreamStatistics {
            private int cumulativeLost = 0;
            private int jitterSamples = 0;
            private int rttMs = 0;
            public int getCumulativeLost() { return this.cumulativeLost; }
            public StreamStatistics setCumulativeLost(int value) { this.cumulativeLost = value; return this; }
            public int getJitterSamples() { return this.jitterSamples; }
            public StreamStatistics setJitterSamples(int value) { this.jitterSamples = value; return this; }
            public int getRttMs() { return this.rttMs; }
            public StreamStatistics setRttMs(int value) { this.rttMs = value; return this; }
        }
        public static class XRVoipMetrics {
            private int mOSLQ = 0;
            private int mOSCQ = 0;
            private int rfactor = 0;
            public int getMOSLQ() { return this.mOSLQ; }
            public XRVoipMetrics setMOSLQ(int value) { this.mOSLQ = value; return this; }
            public int getMOSCQ() { return this.mOSCQ; }
            public XRVoipMetrics setMOSCQ(int value) { this.mOSCQ = value; return this; }
            public int getRfactor() { return this.rfactor; }
            public XRVoipMetrics setRfactor(int value) { this.rfactor = value; return this; }
        }
        public static class XRStatisticsSummary {
            private int meanJitter = 0;
            public int getMeanJitter() { return this.meanJitter; }
            public XRStatisticsSummary setMeanJitter(int value) { this.meanJitter = value; return this; }
        }
    }
    public static class JitterBufferStatistics {
        private final List<JitterBufferStatistics.AudioJitterBufferStatistics> audioChannels = new ArrayList<JitterBufferStatistics.AudioJitterBufferStatistics>();
        public List<JitterBufferStatistics.AudioJitterBufferStatistics> getAudioChannelsList() { return this.audioChannels; }
        public int getAudioChannelsCount() { return this.audioChannels.size(); }
        public JitterBufferStatistics.AudioJitterBufferStatistics getAudioChannels(int index) { return this.audioChannels.get(index); }
        public JitterBufferStatistics addAudioChannels(JitterBufferStatistics.AudioJitterBufferStatistics value) { this.audioChannels.add(value); return this; }
        public JitterBufferStatistics clearAudioChannels() { this.audioChannels.clear(); return this; }
        public static class AudioJitterBufferStatistics {
            private int currentBufferSizeMs = 0;
            public int getCurrentBufferSizeMs() { return this.currentBufferSizeMs; }
            public AudioJitterBufferStatistics setCurrentBufferSizeMs(int value) { this.currentBufferSizeMs = value; return this; }
        }
    }
}
