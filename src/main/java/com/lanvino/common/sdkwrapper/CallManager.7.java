package com.lanvino.common.sdkwrapper;
import android.os.Message;
import android.text.TextUtils;
import com.lanvino.common.controller.callmonitor.ActiveRichConversation;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.telephony.event.CallFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;
import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Conversation;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Bridges SDK conversation events to the app's call state. Call data and rich conversations are
 * looked up by conversation handle, and observers are told of changes by call id.
 */
public class CallManager implements ISettingsObserver, IRegistrationManagerObserver, IObservable<ICallManagerObserver>, SipAudioHandler {
	private static final String LOG_TAG = CallManager.class.getSimpleName();

	private ISettingsCtrlActions settings;
	private SyncObservableDelegate<ICallStateObserver> observers = new SyncObservableDelegate<ICallStateObserver>();
	/**
	 * Keyed by conversation handle. An entry replaces any earlier one for the same handle.
	 */
	private HashMap<Integer, ActiveRichConversation> mARCMap = new HashMap<Integer, ActiveRichConversation>();
	private Conversation.ConversationStatistics currentConversationStats;
	
	private final ManagerHandler managerHandler;
	
	/**
	 * These handles are matched against the handle of each new conversation to tag it as an SCA or
	 * BLF call.
	 */
	private int mScaCallHandle;
	private String mScaCallMonitorLine;
	private int mScaJoinHandle;
	private int mScaBridgeInHandle;
	
	private int mBlfCallHandle;
	private String mBlfDialogId;

    /**
     * Reports the outcome of an incoming transfer request. If the original call was held, the
     * replacing call is put on hold before observers hear of it.
     */
    public class IncomingTransferRequestFeatureListenerImpl implements
            TelephonyFeatureListener {

        private final SyncObservableDelegate<ICallStateObserver> observers;
        private boolean holdCall;
        CallData call;

        public IncomingTransferRequestFeatureListenerImpl(
                SyncObservableDelegate<ICallStateObserver> observers,
                CallData call,
                boolean holdCall) {

            this.observers = observers;
            this.holdCall = holdCall;
            this.call = call;
        }
        @Override
        public void executionSuccess(final TelephonyFeatureEvent event) {

            Log.i(LOG_TAG, "IncomingTransferRequest success");
            // Completion is signalled before any messages or notifications, on both the success
            // and failure paths.
            signalFeatureComplete();

            if (event.getCall() != null) {

                Message msg = managerHandler.obtainMessage(105,  event.getCall().getCallId(), 0);
                managerHandler.sendMessage(msg);

                if (holdCall) {

                    Log.i(LOG_TAG, "IncomingTransferRequest success, original call was held, putting the replaced call on hold");
                    CallFeatureListener listener = new CallFeatureListener() {

                        @Override
                        public void featureCompleted(CallFeatureEvent featureEvent) {
                            Log.d(LOG_TAG, "Hold feature completed");
                            observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
                                @Override
                                public void execute(ICallStateObserver observer) {
                                    observer.OnCallStateChange(call.getCallId());
                                    observer.OnCallStateChange(event.getCall().getCallId());
                                }
                            });
                            fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Audio);
                            fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Video);
                        }
                    };

                    // Observers and media listeners are only notified from the hold callback, so
                    // they see the replacing call after the hold completes.
                    hold(event.getCall().getCallId(), listener);
                }
                else {

                    observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
                        @Override
                        public void execute(ICallStateObserver observer) {
                            observer.OnCallStateChange(event.getCall().getCallId());
                            observer.OnCallStateChange(call.getCallId());
                        }});
                    fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Audio);
                    fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Video);
                }
            }

        }

        @Override
        public void executionFailure(final TelephonyFeatureEvent event) {

            Log.i(LOG_TAG, "Transfer replaced call failure");
            signalFeatureComplete();

            Message msg = managerHandler.obtainMessage(105,  event.getCall().getCallId(), 0);
            managerHandler.sendMessage(msg);

            observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
                @Override
                public void execute(ICallStateObserver observer) {
                    observer.OnCallStateChange(call.getCallId());
                    observer.OnCallStateChange(event.getCall().getCallId());
                }});
        }

        @Override
        public void executionProgress(final TelephonyFeatureEvent event) {

            observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
                @Override
                public void execute(ICallStateObserver observer) {
                observer.OnCallStateChange(event.getCall().getCallId());
            }});
        }

    }

    /**
     * Only posts manager messages, clears statistics and updates codec info. Every other callback
     * here is a no-op.
     */
    private class GlobalCallConversationHandler extends
            SipConversationHandler.SipConversationHandlerAdapter {
        @Override
        public void onConversationStateChangeRequestEvent(
                SipConversation conversation,
                Conversation.ConversationEvents.ConversationStateChangeRequestEvent evt) {
        }
        @Override
        public void onConversationMediaChangedEvent(SipConversation conversation,
                Conversation.ConversationEvents.ConversationMediaChangedEvent evt) {
            Log.d(LOG_TAG,
                    "GlobalCallConversationHandler::onConversationMediaChangedEvent");
            CallData data = getCall(conversation);
            if (data == null) {
                Log.e(LOG_TAG,
                        "GlobalCallConversationHandler::onConversationMediaChangedEvent: absent call data at this conversation");
                return;
            }
            updateCodecInfo(data, evt.getLocalMediaInfoList());
        }

        @Override
        public void onConversationStateChangedEvent(
                SipConversation conversation,
                Conversation.ConversationEvents.ConversationStateChangedEvent evt) {
            Log.d(LOG_TAG,
                    "GlobalCallConversationHandler::onConversationStateChangedEvent");
			if (evt.getConversationState() == 1040) {
					Message msg = managerHandler.obtainMessage(105,  conversation.handle(), 0);
					managerHandler.sendMessage(msg);
			}
			else if (evt.getConversationState() == 1020) {
                CallData data = getCall(conversation);
                // This call data is built locally only so its audio status can be read below.
                if(data == null) { // to handle case ringing took place before onNewConversation event
                    data = new CallData(conversation.handle(), evt.getRemoteAddress(), evt.getRemoteDisplayName());
                    data.setCallState(ICallStateObserver.ECallStates.STATE_EARLY);
                }
                // Message 104 is posted only while audio is not yet active, so an established call
                // does not get it again.
                if (data.getAudioMediaStatus() != ICallStateObserver.EMediaStatus.ACTIVE) {
                    Message msg = managerHandler.obtainMessage(104,  data.getCallId(), 0);
                    managerHandler.sendMessage(msg);
				}
			}
        }
        
        @Override
        public void onConversationEndedEvent(SipConversation conversation,
        		Conversation.ConversationEvents.ConversationEndedEvent evt) {
        	Log.d(LOG_TAG,
        	"GlobalCallConversationHandler::onConversationEndedEvent");
        	// Statistics are dropped before the manager message is posted, so nothing reads the
        	// ended call's numbers.
        	currentConversationStats = null;
        	Message msg = managerHandler.obtainMessage(105,
        	 conversation.handle(), 0);
        	 managerHandler.sendMessage(msg);
        }

        @Override
        public void onTransferRequestEvent(SipConversation conversation,
                Conversation.ConversationEvents.TransferRequestEvent evt) {
        }

        @Override
        public void onRedirectRequestEvent(SipConversation conversation,
                Conversation.ConversationEvents.RedirectRequestEvent evt) {
        }

        @Override
        public void onConversationMediaChangeRequestEvent(
                SipConversation conversation,
                Conversation.ConversationEvents.ConversationMediaChangeRequestEvent evt) {
        }
    }
    /**
     * One handler per account. The account supplies the nickname stamped on SCA and BLF call data.
     */
    private class DefaultCallConversationHandler extends
                SipConversationHandler.SipConversationHandlerAdapter {
    	
    	private com.lanvino.common.controller.accounts.Account account;
    	
    	DefaultCallConversationHandler(com.lanvino.common.controller.accounts.Account account){
			this.account = account;
		}
    	
        @Override
		public void onNewConversationEvent(SipConversation conversation, Conversation.ConversationEvents.NewConversationEvent evt) {
					Log.d(LOG_TAG, "DefaultCallConversationHandler::onNewConversationEvent, conversationType : " + evt.getConversationType());
					//
					// Code for SCA
					//
					CallData data = getCall(conversation);
					// An SCA offer with an "appearance" alert header becomes only a rich
					// conversation and returns early. It gets no call data and never reaches
					// onIncomingCall.
					if (data == null && settings.getBool(ESetting.FeatureSharedCallAppearance)) {
						String alertInfoHeader = evt.getAlertInfoHeader();
						if(!TextUtils.isEmpty(alertInfoHeader) && alertInfoHeader.contains("appearance")){
							ActiveRichConversation arc = new ActiveRichConversation(conversation, evt, evt.getLocalAddress());
							mARCMap.put(conversation.handle(), arc);
							fireOnActiveRichConverastionChanged(arc);
							return;
						}
					}
					
					// The three SCA checks run whether or not call data already exists. They
					// differ only in the monitor box id: the stored monitor line, the remote
					// address, or none.
					if(mScaCallHandle == conversation.handle()){
						data = new CallData(conversation.handle(), evt.getRemoteAddress());
						data.setCallType(CallData.ECallType.Sca);
						data.setCallState(ICallStateObserver.ECallStates.STATE_EARLY);
						data.setPrevCallState(ICallStateObserver.ECallStates.STATE_NULL);
						data.setDirection(0);
						data.setCallId(conversation.handle());
						data.setAccountNickname(account.getStr(EAccSetting.Nickname));
						data.setCallMonitorBoxId(mScaCallMonitorLine);
						addCall(data, conversation);
					}
					
					if (mScaJoinHandle == conversation.handle()){
						data = new CallData(conversation.handle(), evt.getRemoteAddress());
						data.setCallType(CallData.ECallType.Sca);
						data.setCallState(ICallStateObserver.ECallStates.STATE_EARLY);
						data.setPrevCallState(ICallStateObserver.ECallStates.STATE_NULL);
						data.setDirection(0);
						data.setCallId(conversation.handle());
						data.setAccountNickname(account.getStr(EAccSetting.Nickname));
						data.setCallMonitorBoxId(evt.getRemoteAddress());
						addCall(data, conversation);
					}
					if (mScaBridgeInHandle == conversation.handle()){
						data = new CallData(conversation.handle(), evt.getRemoteAddress());
						data.setCallType(CallData.ECallType.Sca);
						data.setCallState(ICallStateObserver.ECallStates.STATE_EARLY);
						data.setPrevCallState(ICallStateObserver.ECallStates.STATE_NULL);
						data.setDirection(0);
						data.setCallId(conversation.handle());
						data.setAccountNickname(account.getStr(EAccSetting.Nickname));
						addCall(data, conversation);
					}
					
					// BLF data is created only if nothing above produced call data. A handle that
					// matches both an SCA handle and the BLF handle therefore ends up as SCA.
					if (data == null && (mBlfCallHandle == conversation.handle())) {
						Log.d(LOG_TAG, "DefaultCallConversationHandler::onNewConversationEvent call data is NULL, creating new one");
						Log.d(LOG_TAG, "DefaultCallConversationHandler::onNewConversationEvent, conversation.handle(): " + conversation.handle() + ", evt.getRemoteAddress(): " + evt.getRemoteAddress());
						
						data = new CallData(conversation.handle(), evt.getRemoteAddress());
						data.setCallType(CallData.ECallType.Blf);
						data.setCallState(ICallStateObserver.ECallStates.STATE_EARLY);
						data.setPrevCallState(ICallStateObserver.ECallStates.STATE_NULL);
						data.setDirection(0);
						data.setCallId(conversation.handle());
						data.setAccountNickname(account.getStr(EAccSetting.Nickname));
						data.setCallMonitorBoxId(evt.getRemoteAddress());
						data.setDialogId(mBlfDialogId);
						addCall(data, conversation);
					}
					
					// Only these two conversation types are treated as incoming calls. SCA and BLF
					// calls of other types just get their call data.
					if (evt.getConversationType() == 1200 || 
							evt.getConversationType() == 1230) {
						onIncomingCall(account, conversation, evt);
					}
        }
    
		@Override
		public void onConversationMediaChangeRequestEvent(final SipConversation conversation, Conversation.ConversationEvents.ConversationMediaChangeRequestEvent evt) {
			
			Log.d(LOG_TAG, "DefaultCallConversationHandler::onConversationMediaChangeRequestEvent");
			
			final CallData callData = getCall(conversation);
			
			if (callData == null) {
				
				Log.e(LOG_TAG, "onConversationMediaChangeRequestEvent: no call data available for conversation handle : " + conversation.handle());
				return;
			}
			
			final List<Conversation.MediaInfo> remoteMediaInfoList = evt.getRemoteMediaInfoList();
			Iterator<Conversation.MediaInfo> it = remoteMediaInfoList.iterator();
			Conversation.MediaInfo remoteMediaInfo;
			
			// Video enablement is set before accept so the accepted media reflects the current
			// video setting.
			conversation.setMediaEnabled(2, isVideoEnabled(conversation));
			conversation.accept();
			
			boolean videoFound = false;
			boolean audioFound = false;
	
            // media type 2 is video, 1 is audio
            while (it.hasNext()) {
              remoteMediaInfo = it.next();
              
              // Only the first video entry and the first audio entry count. Later entries of the
              // same type are ignored.
              if (videoFound == false && remoteMediaInfo.getMediaType() == 2) {
              	videoFound = true;
    			updateMediaStatus(callData, remoteMediaInfo.getMediaType(), remoteMediaInfo.getMediaDirection());
              	
              } else if (audioFound == false && remoteMediaInfo.getMediaType() == 1) {
            	audioFound = true;
            	
	            // The call state is saved before updateMediaStatus and written back as the
	            // previous state afterwards. The previous state then always reflects the moment
	            // before this media change.
	            ICallStateObserver.ECallStates prevCallState = callData.getCallState();
    			updateMediaStatus(callData, remoteMediaInfo.getMediaType(), remoteMediaInfo.getMediaDirection());
    			
            	// Remote direction 2 or 4 sets remote hold and 1 or 3 clears it. Any other
            	// direction leaves the flag unchanged.
            	if (remoteMediaInfo.getMediaDirection() == 2 ||
            	  remoteMediaInfo.getMediaDirection() == 4) {
            		callData.setRemoteHold(true);		
            	} else if (remoteMediaInfo.getMediaDirection() == 3 ||
                    remoteMediaInfo.getMediaDirection() == 1) {
                    callData.setRemoteHold(false);
                }
               	callData.setPrevCallState(prevCallState);
              }
            }
            
			// If the request carries no video or audio entry, only an ACTIVE status is downgraded
			// to INACTIVE. Other statuses are kept.
			if (videoFound == false && callData.getVideoMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE) {
			  	callData.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
	        }
	  
			if (audioFound == false && callData.getAudioMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE) {
			  	callData.setAudioMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
	        }
			
			fireOnMediaStatusUpdated(callData.getCallId(), ICallManagerObserver.EMediaType.Audio);
			fireOnMediaStatusUpdated(callData.getCallId(), ICallManagerObserver.EMediaType.Video);
			
			observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
				public void execute(ICallStateObserver observer) {
					observer.OnCallStateChange(callData.getCallId());
				}
			});	
		}
		
		@Override
		public void onConversationMediaChangedEvent(final SipConversation conversation, Conversation.ConversationEvents.ConversationMediaChangedEvent evt) {
			
			Log.d(LOG_TAG, "DefaultCallConversationHandler::onConversationMediaChangedEvent");
			final CallData callData = getCall(conversation);
			
			
			if (callData == null) {
				
				Log.e(LOG_TAG, "onConversationMediaChangedEvent: no call data available for conversation handle : " + conversation.handle());
				return;
			}
			
			updateCodecInfo(callData, evt.getLocalMediaInfoList());
			
			final List<Conversation.MediaInfo> localMediaInfoList = evt.getLocalMediaInfoList();
			Iterator<Conversation.MediaInfo> it = localMediaInfoList.iterator();
			Conversation.MediaInfo localMediaInfo;
	
			boolean videoFound = false;
			boolean audioFound = false;
			boolean audioEncrypted = false;             
			boolean videoEncrypted = false;           
			
            // media type 2 is video, 1 is audio; encryption mode 1 means unencrypted
            while (it.hasNext()) {
            	localMediaInfo = it.next();
            	
            	if (videoFound == false && localMediaInfo.getMediaType() == 2) {
               		videoFound = true;
    				updateMediaStatus(callData, localMediaInfo.getMediaType(), localMediaInfo.getMediaDirection());
    				if (localMediaInfo.getMediaEncryptionOptions().getMediaEncryptionMode() != 1) {
    					videoEncrypted = true;
    					videoFound = true;
    				}
               	
            	} else if (audioFound == false && localMediaInfo.getMediaType() == 1) {
            		
            		audioFound = true;
                  
            		// The audio status is read before updateMediaStatus changes it, so the
            		// local-hold check sees the status from before this event.
            		ICallStateObserver.EMediaStatus audioStatus = callData.getAudioMediaStatus();
                    ICallStateObserver.ECallStates prevCallState = callData.getCallState();
            		updateMediaStatus(callData, localMediaInfo.getMediaType(), localMediaInfo.getMediaDirection());
            		
                    // The direction check below runs after this one and can override it. For
                    // example, with status ACTIVE, local hold set and direction 3, the call ends
                    // up CONFIRMED and not on hold.
                    if ((ICallStateObserver.EMediaStatus.ACTIVE == audioStatus || ICallStateObserver.EMediaStatus.ACTIVE_HOLD == audioStatus) && evt.getLocalHold()){
                        callData.setCallState(ICallStateObserver.ECallStates.STATE_ON_HOLD);
                        callData.setOnHold(true);
                    }

                    // Derive the local hold state from the audio media direction.
                    if (localMediaInfo.getMediaDirection() == 4 ||
                        localMediaInfo.getMediaDirection() == 2) {
                        callData.setCallState(ICallStateObserver.ECallStates.STATE_ON_HOLD);
                        callData.setOnHold(true);
                    }
                    else if (localMediaInfo.getMediaDirection() == 1 ||
                             localMediaInfo.getMediaDirection() == 3) {
                        callData.setCallState(ICallStateObserver.ECallStates.STATE_CONFIRMED);
                        callData.setOnHold(false);
                    }

                   	callData.setPrevCallState(prevCallState);
					
               	
                	if (localMediaInfo.getMediaEncryptionOptions().getMediaEncryptionMode() != 1) {
	    				audioEncrypted = true;
    					Log.i(LOG_TAG, "onConversationMediaChangedEvent local ENCRYPTED ");
	        		}
	        		
           
               }
            }
            
            // Remote entries can only clear the encryption flags, never set them. Video is cleared
            // only when its remote direction is 1 and its mode is 1; audio is cleared whenever its
            // mode is 1. For example, local audio mode 2 with remote audio mode 1 gives
            // audioEncrypted false. Each flag is stored only if that media type was found locally,
            // otherwise the old value stays.
            final List<Conversation.MediaInfo> remoteMediaInfoList = evt.getRemoteMediaInfoList();
			Iterator<Conversation.MediaInfo> it2 = remoteMediaInfoList.iterator();
			Conversation.MediaInfo enc;
			
            while (it2.hasNext()) {
              enc = it2.next();
              if (enc.getMediaType() == 2) {
    				if (enc.getMediaDirection() == 1)
    				{
        				if (enc.getMediaEncryptionOptions().getMediaEncryptionMode() != 1){ //comfirmed
    						Log.i(LOG_TAG, "remote video ENCRYPTED - comfirmed ");
        				}
    					else					
    					{
    						videoEncrypted = false;
    						Log.i(LOG_TAG, "remote video NONE ENCRYPTED ");
    					}
    				}
              }
              else  if (enc.getMediaType() == 1){
            	  if (enc.getMediaEncryptionOptions().getMediaEncryptionMode() != 1){ //comfirmed
      					Log.i(LOG_TAG, "remote audio ENCRYPTED - comfirmed" );
          				}
  					else					
  					{
  						audioEncrypted = false;
  						Log.i(LOG_TAG, "remote audio NONE ENCRYPTED" );
  					}
              }
            }
		

			if (videoFound == false && callData.getVideoMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE) {
			  	callData.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
	        }
	  
			if (audioFound == false && callData.getAudioMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE) {
			  	callData.setAudioMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
	        }
			
			//Encryption info
			if (audioFound == true)
				callData.setIsAudioEncrypted(audioEncrypted);
			

			//Encryption info
			if (videoFound == true)
				callData.setIsVideoEncrypted(videoEncrypted);

			// Remote hold is taken straight from the event flag here, replacing anything derived
			// from directions.
			callData.setRemoteHold(evt.getRemoteHold());
			
			fireOnMediaStatusUpdated(callData.getCallId(), ICallManagerObserver.EMediaType.Audio);
			fireOnMediaStatusUpdated(callData.getCallId(), ICallManagerObserver.EMediaType.Video);
			
			observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
				public void execute(ICallStateObserver observer) {
					observer.OnCallStateChange(callData.getCallId());
				}
			});				
		}
			
			@Override
			public void onConversationStateChangedEvent(final SipConversation conversation, Conversation.ConversationEvents.ConversationStateChangedEvent evt) {
				
				Log.d(LOG_TAG, "DefaultCallConversationHandler::onConversationStateChangedEvent");
				
				final Conversation.ConversationEvents.ConversationStateChangedEvent conversationStateChangedEvent = evt;
				// The lookup and state update run inside the notification action, so they are
				// repeated every time the action executes.
				observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
					public void execute(ICallStateObserver observer) {
						CallData callData = getCall(conversation);
						
						if (callData == null) {
							
							Log.e(LOG_TAG, "onConversationStateChangedEvent: no call data available for conversation handle : " + conversation.handle());
							return;
						}
						
						// For SCA calls the alert header is refreshed on every state change. A
						// rich conversation is rebuilt only for the monitored SCA call handle.
						if(callData.getCallType() == CallData.ECallType.Sca){
							callData.setAlertInfoHeader(conversationStateChangedEvent.getAlertInfoHeader());
							
							if(conversation.handle() == mScaCallHandle){
								ActiveRichConversation arc = new ActiveRichConversation(conversation);
								arc.setConversationStateChangedEvent(conversationStateChangedEvent);
								arc.setMonitoredLineHandle(mScaCallMonitorLine);
								mARCMap.put(conversation.handle(), arc);
								fireOnActiveRichConverastionChanged(arc);
							}
						}
						// These status codes are set before the mapped state, so observers see
						// them together in a single notification.
						if (conversationStateChangedEvent.getConversationState() == 1040) {
							// set positive response code to report success
							callData.setStatusCode(200);
							//REFRESH call statistics after established 
							conversation.refreshConversationStatistics(true, true, true);
						}
						else if (conversationStateChangedEvent.getConversationState() == 1020) {
							callData.setStatusCode(180);
						}
						ICallStateObserver.ECallStates callState = TypeMapping.mapCallState(conversationStateChangedEvent.getConversationState());
						
						// The previous state is recorded only on a real change. Repeated runs or
						// duplicate events then cannot make the previous state equal the current
						// one.
						if (callData.getCallState() != callState) {
							
							callData.setPrevCallState(callData.getCallState());
						}
						
						callData.setCallState(callState);
						
						observer.OnCallStateChange(callData.getCallId());	
					}
				});
				
			}
			
		}

}//end of class
