package com.lanvino.common.sdkwrapper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.features.DummyFeature;
import com.lanvino.common.sdkwrapper.telephony.features.IncomingTransferRequestFeature;
import com.lanvino.common.sdkwrapper.telephony.features.TelephonyFeature;
import com.lanvino.common.sdkwrapper.telephony.features.TransferFeature;
import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipConversationApi;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Conversation;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Tracks the calls reported by the SIP conversation handler and runs telephony features strictly
 * one at a time. A consumer thread takes features from a bounded queue and posts each to the
 * handler, which executes it.
 */
public class CallManager implements ISettingsObserver, IRegistrationManagerObserver,
		IObservable<ICallManagerObserver>, SipAudioHandler
{

    private static final String LOG_TAG = CallManager.class.getSimpleName();

    private final RegistrationManager    		 registrationManager;
    private ArrayList<CallData>                  mCalls;

	private Conversation.ConversationStatistics currentConversationStats;

	private TelephonyFeature featureInProgress;

	/**
	 * At most five features can be pending, including the one the consumer is about to take.
	 */
	BlockingQueue<TelephonyFeature> featureQueue = new LinkedBlockingQueue<TelephonyFeature>(5);
	/**
	 * Guards the hand-off between the consumer thread and feature completion; the consumer waits
	 * on featureRunning while a feature is in progress.
	 */
	final Lock lock = new ReentrantLock();
	final Condition featureRunning = lock.newCondition();


	Timer featureMonitorTimer;
	FeatureMonitorTimerTask featureMonitorTimerTask;
	/**
	 * A one-shot delay of 16 s, not a repeating period: each executed feature gets a single check.
	 */
	private static final long FEATURE_MONITOR_INTERVAL = 16*1000; // milliseconds

	private ISettingsCtrlActions settings;

	private SyncObservableDelegate<ICallStateObserver> observers = new SyncObservableDelegate<ICallStateObserver>();

	private Conversation.ConversationStatistics conversationStatistics 		= new Conversation.ConversationStatistics();
	private Conversation.JitterBufferStatistics jitterBufferStatistics 		= new Conversation.JitterBufferStatistics();

	private final ManagerHandler managerHandler;

	static class ManagerHandler extends Handler {
		/**
		 * A weak reference, so pending messages do not keep the manager alive.
		 */
		private final WeakReference<CallManager> manager;

		public ManagerHandler(CallManager manager) {
			this.manager = new WeakReference<CallManager>(manager);
		}

		@Override
		public void handleMessage(Message msg) {
			final CallManager manager = this.manager.get();
			// 101 shows a message from the "message" bundle key, 102 executes featureInProgress,
			// 103 terminates it, and 104/105 start or stop ringback with arg1.
			switch (msg.what) {

				case 101: {

					Bundle b = msg.getData();
					String message = null;
					if (b != null) {
						message = b.getString("message");
					}

					manager.fireDisplayMessage(message);

					break;
				}
				case 102:
					try {
						// Runs on the handler's thread, so feature execution and termination never
						// run on the consumer or timer threads.
						if (manager.featureInProgress.canExecute()){
							Log.d(LOG_TAG, "Executing feature " + manager.featureInProgress + " from the queue");
							manager.featureInProgress.execute();
							// Start feature execution monitoring
							manager.featureMonitorTimer = new Timer();
							manager.featureMonitorTimerTask = manager.createFeatureMonitorTask();
							manager.featureMonitorTimer.schedule(manager.featureMonitorTimerTask, FEATURE_MONITOR_INTERVAL);

						} else {
							Log.d(LOG_TAG, "Cannot execute feature " + manager.featureInProgress + " from the queue");
							// Completion must still be signalled, or the consumer would keep
							// waiting on featureRunning and the queue would stall.
							manager.signalFeatureComplete();
						}
					} catch (IllegalStateException x) {
						// Timer.schedule throws IllegalStateException if the timer or task was
						// already cancelled.
						Log.d(LOG_TAG, "Timer cancelled");
					} catch (Exception ex){
						Log.e(LOG_TAG, "handleMessage Feature execute exception - " + ex.toString());
						manager.signalFeatureComplete();

					}
					break;

				case 103:
					try {
						if (manager.featureInProgress !=null) {
							manager.featureInProgress.terminate();
						}

					} catch (Exception x){
						Log.e(LOG_TAG, "handleMessage MSG_FEATURE_TERMINATE_MESSAGE - " + x.toString());
						x.printStackTrace();
					}
					break;

				case 104:
					manager.startRingback(msg.arg1);
					break;

				case 105:
					manager.stopRingback(msg.arg1);
					break;

				default:
					Log.e(LOG_TAG, "Unknown message type");
					break;
			}

		}
	}

	// State of the ringback tone
	private enum RingbackStatus {
		NONE, STARTED,  STOPPED
	};

	// Timer task monitoring a feature invocation and terminating it if no response was received
	class FeatureMonitorTimerTask extends TimerTask {
		@Override
		public void run() {
			Log.d(LOG_TAG, " FeatureMonitorTask triggered");

			if (featureInProgress != null){

				if (featureInProgress.responseReceived()){
					Log.d(LOG_TAG, "FeatureMonitorTask, response received, monitoring stopped");

				} else {

					//
					// If no response is received after the timeout period,
					// consider the feature execution terminated.
					//
					Log.d(LOG_TAG, "FeatureMonitorTask, no response received, terminating the feature " + featureInProgress);

					// Termination is posted to the handler so it runs on the same thread as
					// execution, not on the timer thread.
					Message msg = managerHandler.obtainMessage(103, 0, 0);
					managerHandler.sendMessage(msg);

				}
			}

			Log.d(LOG_TAG, " FeatureMonitorTask exiting");

		}
	}

	// Thread waiting for features in the queue and executing them one at a time,
	// waiting until the currently executed feature is complete
	class FeatureConsumer extends Thread {

		boolean stop = false;

		public FeatureConsumer (){
			super("FeatureConsumer");
		}

		/**
		 *  Stop the feature consumer thread
		 */
		public void end(){

			Log.i(LOG_TAG, "end");

			// Set before signalling, so the consumer sees it as soon as it wakes from await.
			stop = true;
			try {
				lock.lock();
				if (featureInProgress == null){
					featureRunning.signal();
				}
			} finally {
				lock.unlock();
			}

			//
			// If feature queue is empty, add a dummy feature,
			// so the thread will not pause when taking a queue entry
			//
			if (featureQueue.isEmpty()){
				TelephonyFeature feature = new DummyFeature(CallManager.this);
				feature.addListener(new TelephonyFeatureListener() {

					@Override
					public void executionSuccess(TelephonyFeatureEvent event) {
						signalFeatureComplete();

					}

					@Override
					public void executionProgress(TelephonyFeatureEvent event) {


					}

					@Override
					public void executionFailure(TelephonyFeatureEvent event) {


					}
				});

				addToQueue(feature);
			}
			interrupt();
		}

		@Override
		public void run() {
			Log.i(LOG_TAG, "FeatureConsumer thread started");
			while(!stop){
				//
				// Wait for the signal that feature execution is complete
				//
				boolean hasLock = false;
				try {
					lock.lock();
					hasLock = true;
					// await releases the lock while waiting and reacquires it before returning, so
					// the unlock below stays balanced.
					if (featureInProgress != null){
						featureRunning.await();
					}
					lock.unlock();
					hasLock = false;
					// Checked after waking, so end() can stop the loop before another feature is
					// taken.
					if (stop) {
						break;
					}
					//
					// Get the next feature from the queue
					//
					featureInProgress = featureQueue.take();

					//
					// execute feature in the message loop
					//
					Message msg = managerHandler.obtainMessage(102, 0, 0);
					managerHandler.sendMessage(msg);


				} catch (InterruptedException e) {
					Log.e(LOG_TAG, e.toString());
				} finally {
					if (hasLock) {
						lock.unlock();
					}
				}
			}

			Log.i(LOG_TAG, "FeatureConsumer thread stopped");

		}
	};



	private class DefaultCallConversationHandler extends SipConversationHandler.SipConversationHandlerAdapter {

    	@Override
    	public void onConversationStateChangeRequestEvent(SipConversation conference, Conversation.ConversationEvents.ConversationStateChangeRequestEvent event) {
    		Log.d(LOG_TAG, "DefaultCallConversationHandler::onConversationStateChangeRequestEvent");
			SdkLog.logArgs(event);

			CallData callData = getCall(conference);
			boolean settingEnabled = settings.checkAppFeature(ESetting.FeatureVideo) && settings.getBool(ESetting.VideoEnabled);

			// Video is offered only if the app feature, the global video setting and the account
			// setting all allow it, and never for a call in a conference.
			if(settingEnabled && !callData.getInConference()) {
				// media type 2 is the video channel
				conference.setMediaEnabled(2, registrationManager.getAccount(conference.getApi().getAccount()).getBool(EAccSetting.VideoEnabled));
			}
			else {
				conference.setMediaEnabled(2, false);
			}

    		conference.accept();

    	}

        @Override
        public void onConversationEndedEvent(final SipConversation conversation, final Conversation.ConversationEvents.ConversationEndedEvent msg) {
			Log.d(LOG_TAG, "DefaultCallConversationHandler::onConversationEndedEvent");
			CallData call = getCall(conversation);
			if (call != null) {
				call.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
				fireOnMediaStatusUpdated(call.getCallId(), ICallManagerObserver.EMediaType.Video);
			}

			// Cleared so the next call's statistics do not inherit this call's video channels; see
			// the merge in onConversationStatisticsUpdatedEvent.
			currentConversationStats = null;
			observers.notifyObserver(new INotificationAction<ICallStateObserver>() {

                public void execute(ICallStateObserver anObserver) {
                    CallData callData = getCall(conversation);
                    if (callData != null) {
						// A non-zero SIP response code always wins. Otherwise the end reason is
						// mapped: 1120 gives 487 if the call was incoming or early and 200 if not,
						// 1110 gives 488 or 486 and likewise 200 if not, 1150 gives 302, and 1160
						// only suppresses the log.
						if (msg.getSipResponseCode() != 0) {
							callData.setStatusCode(msg.getSipResponseCode());
						}
						else if (msg.getEndReason() == 1120) {
							if (callData.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING ||
							    callData.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY) {
								callData.setStatusCode(487); // SIP 487 Request Terminated
							}
							else {
								callData.setStatusCode(200); // locally-cancelled call -> fake 200OK
							}
						}
                        else if (msg.getEndReason() == 1110) {
                        	if (callData.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING ||
							    callData.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY) {
                        		callData.setStatusCode(msg.getSipResponseCode() == 488 ? 488 : 486); // if no code specified yet - user-declined -> fake "SIP 486 Busy Here"
                        	}
                        	else {
                        		callData.setStatusCode(200); // locally-declined call (Hangup during RINGING) -> fake 200OK
                        	}
                        }
                        else if (msg.getEndReason() == 1150) {
                        	callData.setStatusCode(302); // fake client-side redirection
                        }
                        else if (msg.getEndReason() == 1160) {
                        	callData.setSuppressLog(true);
                        }


                        if (msg.getEndReason() == 1160) {
							callData.setSuppressLog(true);
                        }

						if (callData.isCallBeingReplaced()){
							callData.setInConference(false);
							callData.setCallBeingReplaced(false);
						}

						// When one conference member ends, every call is taken out of the
						// conference.
						if (callData.getInConference()){
							Iterator<CallData> it = mCalls.iterator();
							while ( it.hasNext() ) {
								CallData cd = it.next();
								cd.setInConference(false);

							}
						}
						
						callData.setStatusText(msg.getSignallingEndReason());
						// The previous state is recorded before the switch to DISCONNECTED, so
						// observers can tell what state the call ended from.
						callData.setPrevCallState(callData.getCallState());
						callData.setCallState(ICallStateObserver.ECallStates.STATE_DISCONNECTED);
						if (msg.getCallQualityReport() != null) {
							Log.i(LOG_TAG, "DefaultCallConversationHandler::onConversationEndedEvent has quality report");
							callData.getAnalyticsData().setVQmonReport(msg.getCallQualityReport());
						}
						anObserver.OnCallStateChange(callData.getCallId());
                    }
                    
                    // Removal comes after the observer has been told, so the observer can still
                    // look the call up by its id.
                    removeCall(conversation.handle());
                }
            });

        }

		@Override
		public void onTransferRequestEvent(SipConversation conversation, final Conversation.ConversationEvents.TransferRequestEvent event) {

			com.lanvino.common.controller.accounts.Account mAccount = registrationManager.getAccount(conversation.getApi().getAccount());
			CallData oldCallData = getCall(conversation);

			if (oldCallData == null){
				Log.e(LOG_TAG, "onTransferRequestEvent: no call data available for conversation handle : " + conversation.handle());
			} else {
				SipConversation newConversation = SipConversationApi.get(conversation.getApi().getAccount()).getConversation(event.getTransferTargetConversation());

				// Only one transfer can run at a time; an incoming transfer request is rejected
				// while a TransferFeature is in progress.
				if(featureInProgress !=null && featureInProgress instanceof TransferFeature){
					Log.d(LOG_TAG, "There is a transfer currently in progress, rejecting Transfer request");
					newConversation.rejectIncomingTransferRequest();
				}
				else {
					String nickname = mAccount.getStr(EAccSetting.Nickname);
					final EEncryptAudio encryptValue = (EEncryptAudio) mAccount.getEnum(EAccSetting.EncryptAudio, EEncryptAudio.class);

					CallData newCall = new CallData(event.getTransferTargetConversation(), event.getTransferTargetAddress(),
							event.getTransferTargetDisplayName());
					newCall.setAccountNickname(nickname);

					if(event.getTransferTargetDisplayName() != null) {
						newCall.setContactDisplayName(event.getTransferTargetDisplayName());
					}

					// Must be computed before addCall. A single existing call means only the call
					// being replaced is present; after adding, the size would be 2.
					boolean blindTransfer = getCalls().size() == 1;
					addCall(newCall, newConversation);

					Log.i(LOG_TAG, "onTransferRequestEvent: Call " + oldCallData.getCallId() + " being replaced by call " + newCall.getCallId());

					final IncomingTransferRequestFeature incomingTransferRequestFeature = new IncomingTransferRequestFeature(CallManager.this, oldCallData.getCallId(), newConversation, encryptValue, newCall);
					incomingTransferRequestFeature.setBlindTransfer(blindTransfer);

					if (!incomingTransferRequestFeature.canExecute()) {

						Log.e(LOG_TAG, "Cannot transfer, feature in progress = " + getFeatureInProgress());
					} else {

						// The old call's hold state is captured now, before the transfer changes
						// it.
						incomingTransferRequestFeature.addListener(new IncomingTransferRequestFeatureListenerImpl(observers, oldCallData, oldCallData.getOnHold()));

						try {
							addToQueue(incomingTransferRequestFeature);

						} catch (Exception x) {
							Log.e(LOG_TAG, "Unable to transfer, " + x.toString());
						}

					}
				}

			}
		}

		@Override
		public void onTransferProgressEvent(final SipConversation conversation, final Conversation.ConversationEvents.TransferProgressEvent evt) {

			CallData cd = getCall(conversation.handle());

			// do not show any notification for SCA
			if(cd.getCallType() != CallData.ECallType.Sca) {

				observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
					@Override
					public void execute(ICallStateObserver aObserver) {
						aObserver.OnTransferStatus(conversation.handle(), evt.getSipResponseCode());
					}
				});

				// 1320 hangs up the original call; 1330 and 1340 show "transfer complete" and
				// "call failed" with the SIP code, posted through the handler.
				if (evt.getProgressEventType() == 1320){
					hangupCall(conversation.handle());
				} else if (evt.getProgressEventType() == 1340 ||
						evt.getProgressEventType() == 1330) {
					StringBuilder messageBuilder = new StringBuilder();
					messageBuilder.append(Utils.getResourceString("tPhoneTabTransferComplete"));
					messageBuilder.append("\n");
					messageBuilder.append(Utils.getResourceString("tPhoneTabCallFailed"));
					messageBuilder.append(" ");
					messageBuilder.append(evt.getSipResponseCode());

					Bundle bundle = new Bundle();
					bundle.putString("message", messageBuilder.toString());
					Message msg = managerHandler.obtainMessage(101, 0, 0);
					msg.setData(bundle);
					managerHandler.sendMessage(msg);
				}

			}
		}


		@Override
        public void onConversationStatisticsUpdatedEvent(
				SipConversation conversation,
				Conversation.ConversationEvents.ConversationStatisticsUpdatedEvent event) {

			// video info may be missing in an update,
			// so reuse whatever we already have
			if(null != currentConversationStats && 0 < currentConversationStats.getVideoChannelsCount()) {
				if(0 == event.getConversationStatistics().getVideoChannelsCount()) {
					// append whatever we have already, if any
					for(Conversation.ConversationStatistics.VideoStatistics videoStat : currentConversationStats.getVideoChannelsList()) {
						event.getConversationStatistics().addVideoChannels(videoStat);
					}
				}

				// some info is missing, fill in
				else {
					// only the first channel's decoder size is filled in
					Conversation.ConversationStatistics.VideoStatistics videoStat = event.getConversationStatistics().getVideoChannels(0);
					if(0 == videoStat.getDecoder().getWidth() || 0 == videoStat.getDecoder().getHeight()) {
						videoStat.getDecoder().setWidth(currentConversationStats.getVideoChannels(0).getDecoder().getWidth());
						videoStat.getDecoder().setHeight(currentConversationStats.getVideoChannels(0).getDecoder().getHeight());
					}
				}
			}

			// Both fields point at the same, possibly patched, statistics object.
			conversationStatistics = currentConversationStats = event.getConversationStatistics();
            jitterBufferStatistics = event.getJitterBufferStatistics();
            fireOnCallStatisticsUpdated(conversation.handle(), event.getConversationStatistics());
        }
    }

}
