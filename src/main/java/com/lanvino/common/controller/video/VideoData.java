package com.lanvino.common.controller.video;

/**
 * Video state of one call: whether video is set up, sent and received, the camera in use and the
 * audio routing the video call asked for.
 */
public class VideoData {

	public enum EVideoState { Inited, Started, Paused, Stopped }

	/** Device orientation, as the orientation manager reports it, with its angle in degrees. */
	public enum EOrientation {
		Portariat(0), LandscapeRight(90), PortariatRreverse(180), LandscapeLeft(270);

		private final int mDegrees;

		EOrientation(int aDegrees) {
			mDegrees = aDegrees;
		}

		/** The clockwise angle of the device from its portrait position, as the orientation sensor reports it. */
		public int getDegrees() {
			return mDegrees;
		}
	}

	public enum ECameraFacing { Front, Back }

	private final int mCallId;
	private EVideoState mState;
	private ECameraFacing mCameraFacing = ECameraFacing.Front;
	private boolean mSendLocalVideo;
	private boolean mVideoRejected;
	private boolean mSpeakerPhone;
	private long mBytesReceived;
	private boolean mReceivingVideo;
	private boolean mRealReceivingVideo;

	public VideoData(int aCallId) {
		mCallId = aCallId;
	}

	public int getCallId() {
		return mCallId;
	}

	public EVideoState getState() {
		return mState;
	}

	public void setState(EVideoState aState) {
		mState = aState;
	}

	public ECameraFacing getCameraFacing() {
		return mCameraFacing;
	}

	public void setCameraFacing(ECameraFacing aFacing) {
		mCameraFacing = aFacing;
	}

	public boolean getSendLocalVideo() {
		return mSendLocalVideo;
	}

	public void setSendLocalVideo(boolean aSend) {
		mSendLocalVideo = aSend;
	}

	public boolean getVideoRejected() {
		return mVideoRejected;
	}

	public void setVideoRejected(boolean aRejected) {
		mVideoRejected = aRejected;
	}

	public boolean isSpeakerPhone() {
		return mSpeakerPhone;
	}

	public void setSpeakerPhone(boolean aOn) {
		mSpeakerPhone = aOn;
	}

	/** Whether remote video has arrived at all during the call. */
	public boolean getReceivingVideo() {
		return mReceivingVideo;
	}

	/** Whether remote video arrived since the statistics before the last. */
	public boolean getRealReceivingVideo() {
		return mRealReceivingVideo;
	}

	/**
	 * Takes the count of video bytes received so far from the call statistics. Returns true when
	 * that changes whether video is received.
	 */
	public boolean updateVideoRxData(long aBytesReceived) {
		boolean receiving = aBytesReceived > mBytesReceived;
		mBytesReceived = aBytesReceived;
		boolean changed = receiving != mRealReceivingVideo || (receiving && !mReceivingVideo);
		mRealReceivingVideo = receiving;
		mReceivingVideo |= receiving;
		return changed;
	}
}
