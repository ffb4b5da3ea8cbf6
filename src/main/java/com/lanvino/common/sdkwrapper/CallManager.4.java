package com.lanvino.common.sdkwrapper;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Message;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.ENativeCallInterruption;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.features.SplitFeature;
import com.lanvino.common.sdkwrapper.telephony.features.TransferFeature;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;
import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.CpRecording;
import com.rendator.sdk.CpRecordingApi;
import com.rendator.sdk.MediaManager;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.handler.SipAudioHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Drives per-call features: transfer, conference split, DTMF, hold audio and call recording. The
 * CallRecordings instance is shared by every recording.
 */
public class CallManager implements
                        ISettingsObserver, 
                        IRegistrationManagerObserver,
                        IObservable<ICallManagerObserver>,
                        SipAudioHandler
{
    private final static String                 LOG_TAG                              = CallManager.class.getSimpleName(); 
    private       static IController            mController                          = null; 

    private static boolean gFeatureMusicOnHold = true;
    private static boolean gFeatureNativeCallInterruption = true;
    private static boolean gFeatureSendMusicOnHold = true;

    private ISettingsCtrlActions settings;
    
     /**
      * used to save information on the call recording. The same instance is used for all calls recording.
      */
    CallRecordings mCallRecordings = new CallRecordings();
    
	private final ManagerHandler managerHandler;     

    private  SyncObservableDelegate<ICallStateObserver> observers = new SyncObservableDelegate<ICallStateObserver>();

    private ArrayList<CallData> mCalls;
    
    public void transferWithReplaces(final int aCallId1, final int aCallId2, final CallFeatureListener listener) {
		Log.d(LOG_TAG, "Transfer callid " + aCallId1 + " to callid " + aCallId2);
		final SipConversation convFrom = getConversation(aCallId1);
		final SipConversation convTo = getConversation(aCallId2);
		// If either call is missing, the method returns without notifying the listener or the
		// observers.
		if (convFrom == null || convTo == null) {
			Log.d(LOG_TAG, "Unable to find two calls to transfer");
			return;
		}
		TransferFeature transferFeature = new TransferFeature(this, convFrom,
				convTo);

		// If the feature cannot execute, nothing is queued and the listener is never called.
		if (transferFeature.canExecute()) {
			transferFeature.addListener(new TelephonyFeatureListener() {

				@Override
				public void executionSuccess(TelephonyFeatureEvent event) {
					Log.i(LOG_TAG, "Transferred Successfully");
					// Both terminal outcomes call signalFeatureComplete before anything else.
					// Progress events do not call it.
					signalFeatureComplete();
					observers
							.notifyObserver(new INotificationAction<ICallStateObserver>() {
								@Override
								public void execute(ICallStateObserver observer) {
									observer.OnCallStateChange(aCallId2);
									observer.OnCallStateChange(aCallId1);
								}
							});
					listener.featureCompleted(null);

					String message = Utils
							.getResourceString("tPhoneTabTransferComplete")
							+ "\n";
					message += Utils.getResourceString("tPhoneTabCallSuccess");

					Bundle bundle = new Bundle();
					bundle.putString("message", message);
					// Success and failure both post message 101 with the user-facing text stored
					// under the "message" key.
					Message msg = managerHandler.obtainMessage(
							101, 0, 0);
					msg.setData(bundle);
					managerHandler.sendMessage(msg);
				}

				@Override
				public void executionFailure(final TelephonyFeatureEvent event) {
					Log.i(LOG_TAG, "Transfer failed");
					signalFeatureComplete();
					String message = Utils
							.getResourceString("tPhoneTabTransferComplete")
							+ "\n";
					if (Utils.isTabletApp()) {
						message += Utils
								.getResourceString("tPhoneTransferNotPossible");
					} else {
						message += Utils
								.getResourceString("tPhoneTabTransferNotPossible");
					}
					// The failure text ends with the feature's status code, separated by a space.
					message += " " + event.getStatusCode();

					Bundle bundle = new Bundle();
					bundle.putString("message", message);
					Message msg = managerHandler.obtainMessage(
							101, 0, 0);
					msg.setData(bundle);
					managerHandler.sendMessage(msg);
					listener.featureCompleted(null);

					observers
							.notifyObserver(new INotificationAction<ICallStateObserver>() {
								@Override
								public void execute(ICallStateObserver observer) {
									observer.OnTransferStatus(event.getCall()
											.getCallId(), event.getStatusCode());
									observer.OnCallStateChange(aCallId1);
									observer.OnCallStateChange(aCallId2);
								}
							});
				}

				@Override
				public void executionProgress(final TelephonyFeatureEvent event) {
					Log.i(LOG_TAG,
							"Transfer in progress " + event.getStatusCode());
					observers
							.notifyObserver(new INotificationAction<ICallStateObserver>() {
								@Override
								public void execute(ICallStateObserver observer) {
									observer.OnTransferStatus(event.getCall()
											.getCallId(), event.getStatusCode());
								}
							});
				}
			});
			addToQueue(transferFeature);
		}
	}
    
    public void splitConference(final CallFeatureListener listener) {
    	// With fewer than two calls, the split is not attempted and the listener is not called.
    	if(mCalls.size() < 2) {
    		Log.d(LOG_TAG, "Need atleast two calls to split");
    		return;
    	}
    	SplitFeature splitFeature = new SplitFeature(this);
		if(splitFeature.canExecute()) {
			splitFeature.addListener(new TelephonyFeatureListener() {
				
				@Override
				public void executionSuccess(TelephonyFeatureEvent event) {
					Log.i(LOG_TAG, "Calls split successfully");
					signalFeatureComplete();
					observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
						@Override
						public void execute(ICallStateObserver observer) {
							for(CallData call : mCalls) {
								observer.OnCallStateChange(call.getCallId());
							}
						}
					});
					listener.featureCompleted(null);
				}
				
				@Override
				public void executionFailure(TelephonyFeatureEvent event) {
					// On failure, only signalFeatureComplete runs. The listener and the observers
					// are not notified.
					signalFeatureComplete();
	
				}
				
				@Override
				public void executionProgress(final TelephonyFeatureEvent event) {
					observers.notifyObserver(new INotificationAction<ICallStateObserver>() {
						@Override
						public void execute(ICallStateObserver observer) {
							observer.OnCallStateChange(event.getCall().getCallId());
						}
					});
					
				}
			});
			addToQueue(splitFeature);
		} 
    }
    
    /**
     * aDigits and aType must be non-null, since both are dereferenced. A call id without a
     * conversation sends nothing.
     */
    public void sendDtmf(int aCallId, String aDigits, EDtmfType aType ){

        Log.d(LOG_TAG, "SendDtmf for callid " + aCallId
                + " DTMF string = " + aDigits
                + " DTMF type = " + aType.toString() );

        SipConversation convPtr = getConversation(aCallId);
    
        if( convPtr != null ){
            char[] digits = aDigits.toCharArray();
            // The allowed characters map to tone codes '0'..'9' -> 0..9, '*' -> 10 and '#' -> 11.
            // Other characters are skipped silently, so "1*#a" sends 1, 10, 11.
            for (char big : digits) {
            	int digit = -1;
                if( big >= '0' && big <= '9'){
                    digit = big - '0';
                } else if ( big == '*' ){
                    digit = 10;
                }
                else if ( big == '#' ) {
                    digit = 11;
                } else {
                    continue;
                }
                Log.d(LOG_TAG, "sendDtmf digit = " + digit);
                convPtr.startDtmfTone(digit, false);
            }

        }


    }
    
    private void setMusicOnHoldResource() {
        if (!gFeatureMusicOnHold)
            Log.i(LOG_TAG, "MusicOnHoldResource feature disabled");
        else {
            CopyMoHFile("hold.wav", "hold.wav");

            // copy file with notification
            String lang = Locale.getDefault().getLanguage();
            // The interrupt file is chosen by the default locale's language, for example "de"
            // gives interrupt_de.wav. Either way it is saved as interrupt.wav.
            String interruptFileName = "interrupt_" + lang + ".wav";
            boolean result = CopyMoHFile(interruptFileName, "interrupt.wav");
            // If no file exists for that language, the English one is copied instead. If that also
            // fails, interrupt.wav is left as it was.
            if(!result) //use overriden language - en. 
                if(CopyMoHFile("interrupt_en.wav", "interrupt.wav")) //if failed again then do nothing.
                    Log.i(LOG_TAG, "MusicOnHoldResource absent language = " + lang+", en will be used as default");
        }
    }

    /**
     * Copies an asset into the app's files directory under sDstName, replacing any existing file.
     * Returns false if opening, copying or closing throws IOException.
     */
    boolean CopyMoHFile(String sFileName, String sDstName) {
        Log.i(LOG_TAG, "setMusicOnHoldResource " + sFileName);

        AssetManager assetManager = Utils.getResources().getAssets();
        InputStream in = null;
        OutputStream out = null;
        boolean result = true;

        try {
            in = assetManager.open(sFileName);
            String extStorageDirectory = Utils.getContext().getFilesDir().getAbsolutePath();
            final File file = Factories.getIOFactory().newFile(extStorageDirectory + File.separator + sDstName);
            out = Factories.getIOFactory().newFileOutputStream(file);

            copyFile(in, out);
            in.close();
            out.flush();
            out.close();
        } catch (IOException e) {
            Log.e("tag", "Failed to copy asset file: " + e);
            result = false;
        }
        return result;
    }

    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            // Only the bytes actually read are written, since the last chunk is usually short. A
            // 2500-byte file is written as 1024, 1024 and 452 bytes.
            out.write(buffer, 0, read);
        }
    }

    private boolean isNativeInterruption()
    {
        IPhoneCtrlEvents events = (IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents();
        return events.isNativeCallInProgress();
    }

    

    public void advisePlayerOnHoldPrepStart() {
        // if moh or native call interruption sound or both set it to true otherwise false
        boolean moh = ((ISettingsCtrlActions) mController.getSettingsCtrl()
                .getEvents()).getBool(ESetting.PlayMusicOnHold);
        
        int nci = ((ISettingsCtrlActions) mController.getSettingsCtrl()
                .getEvents()).getEnum(ESetting.NativeCallInterruption,
                ENativeCallInterruption.class) != ENativeCallInterruption.Silence ? 1
                : 0;

        // The media manager's hold player is enabled when either music on hold is on or the
        // interruption setting is anything other than Silence.
        if (!moh && nci == 0) {
            MediaManager media = MediaManager.get(PhoneHolder.get());
            media.setMoHEnabled(false);
        } else {
            MediaManager media = MediaManager.get(PhoneHolder.get());
            media.setMoHEnabled(true);
        }
    }
    
    private void restoreStateOfPlayerOnHold() {
        boolean moh = ((ISettingsCtrlActions) mController.getSettingsCtrl()
                .getEvents()).getBool(ESetting.PlayMusicOnHold);
        // The player is disabled only when PlayMusicOnHold is set. With music on hold off and a
        // non-Silence interruption setting, it stays enabled.
        if (moh == true) {
            MediaManager media = MediaManager.get(PhoneHolder.get());
            media.setMoHEnabled(false);
        }
        
    }
    
    public void advisePlayerOnHoldStart(SipConversation  aConv)
    {
		// this is all manual moh. Still using stop and start sound functionality

	        Log.i(LOG_TAG, "advisePlayerOnHoldStart ");
    	    if (gFeatureNativeCallInterruption == false && gFeatureSendMusicOnHold == false) {
    	        //do not play Native call interruption sound, do not play moh
    	    } else {

                boolean bNativeInterruption = isNativeInterruption();
                ENativeCallInterruption m_eNativeCallInterruption = (ENativeCallInterruption) settings
                    .getEnum(ESetting.NativeCallInterruption, ENativeCallInterruption.class);
                boolean bPlayMusicOnHold = settings.getBool(ESetting.PlayMusicOnHold);
                // Native-call interruption takes precedence over music on hold. The interruption
                // setting decides the sound, and PlayMusicOnHold is not consulted in this branch.
                if (gFeatureNativeCallInterruption && bNativeInterruption) {
                    switch (m_eNativeCallInterruption) {
                        case Silence:
                            Log.i(LOG_TAG,
                                    "advisePlayerOnHoldStart: --> native interruption, play silence");
                            aConv.playSound("silence:", false);
                            break;
                        case Tones:
                            Log.i(LOG_TAG,
                                    "advisePlayerOnHoldStart: --> native interruption, play Tones");
                            aConv.playSound(
                                    "seq:silence=1000;tone=850,850,200;silence=200;tone=850,850,200;silence=200;", true);
                            break;
                        case Announcement:
                            Log.i(LOG_TAG,
                                    "advisePlayerOnHoldStart: --> native interruption, play Announcement");
                            // The same announcement file is placed twice in the sequence, with a
                            // silence between the two plays and a longer one after the second.
                            String anno = "anno=" + Utils.getMoHFilePath(true) + ",length=4200;";
                            aConv.playSound("seq:silence=1000;" + anno + "silence=5000;" + anno
                                    + "silence=30000;", true);
                            break;
                        default:
                        	Log.w(LOG_TAG,
                            "advisePlayerOnHoldStart: --> native interruption, invalid NativeCallInterruption setting");
                    }
                } else {

                    // The call is dereferenced without a null check, so aConv must resolve to a
                    // non-null CallData.
                    CallData call = getCall(aConv);

                    // While a blind transfer is in progress, silence is played even when music on
                    // hold is on.
                    if (bPlayMusicOnHold && !call.isBlindTransferInited()) {
                        Log.i(LOG_TAG,	"advisePlayerOnHoldStart: --> moh on, play file on hold");
                        aConv.playSound("file:" + Utils.getMoHFilePath(false), true);
                    } else {
                        if (call.isBlindTransferInited()) {
                            Log.i(LOG_TAG, "advisePlayerOnHoldStart: --> started blind transfer, play silence");    
                        } else {
                            Log.i(LOG_TAG, "advisePlayerOnHoldStart: --> moh off, play silence");
                        }
                        aConv.playSound("silence:", false);
                    }
                
                
                }
    	    }
    }
    
    public void advisePlayerOnHoldStop(SipConversation  aConv)
    {
        Log.i(LOG_TAG, "advisePlayerOnHoldStop ");
	    // This uses the same feature check as advisePlayerOnHoldStart, so stop is only issued when
	    // start could have played something.
	    if (gFeatureNativeCallInterruption == false && gFeatureSendMusicOnHold == false) {
	        //no file was played before
	    } else {
            Log.i(LOG_TAG, "advisePlayerOnHoldStop: --> stop playing file");
            aConv.stopPlaySound();
	    }
    }
   
   /**
    * Initializes the storage to put temporary files with call recordings. Storage is external: for example on SD card.
    * 
    * @return True if it is possible to record call
    */
   private boolean initializeCallRecordingStorage() {
   	   // Returns false when external storage is unavailable or when the recording folder cannot be
   	   // created. Callers then show an error and skip starting the recording.
   	   boolean bCallRecordingEnabled = false;
   	   if (RecordingUtils.isStorageAvailable()){   		   
   		   bCallRecordingEnabled = RecordingUtils.createRecordingFolder();
   	   } else {
   		   Log.e(LOG_TAG, "External storage is not available, call recording is disabled");   		   
   	   }
   	   return bCallRecordingEnabled;
   }
   
   /**
    * The function is designed to simplify the logic for called code. 
    * The fact that call is a part of call recording is independent of whether call recording is activated. 
    *     
    * @param aCallId for check
    * @return true if call with specified aCallId is a part of recording
    */
   public boolean isPartOfActiveCallRecording( int aCallId){
       return mCallRecordings.isPartOfActiveCallRecording( aCallId);
   }
   
   /**
    * Returns whether call recording is active for specified call(s).
    */
   public boolean isCallRecordingActive( int[] aCallIds) {
       return mCallRecordings.isCallRecordingActive( aCallIds);
   }

   public boolean isCallRecordingPaused( int[] aCallIds) {
       return mCallRecordings.isCallRecordingPaused( aCallIds);
   }

   public void startOrResumeCallRecording(int[] aCallIds,  boolean abResumedAutomatically) {
       // aCallIds must hold at least one element, because index 0 is read before any length check.
       // -1 marks an unused slot.
       if( aCallIds[0] == -1 ){
           Log.e(LOG_TAG, "callRec: startOrResumeCallRecording() #1 unexpected case: aCallIds[0] is invalid");
           return;
       }
       
       boolean bStarted = false;
       
       CallRecordingDescr callRecDescr = mCallRecordings.getCallRecDescr( aCallIds);
       // The request counts as a single-call recording when the array has one element or its
       // second entry is -1, for example {5} or {5, -1}.
       if( aCallIds.length <= 1 || aCallIds[1] == -1 ){
           if( callRecDescr == null ){
               if( false == this.initializeCallRecordingStorage() ){
                   Log.d(LOG_TAG, "callRec: #2 call recording storage could not be initalized, command for start call recording ignored");
                   RecordingUtils.showErrorOfStartingRecord( Utils.getContext() );
                   return;
               }
               String strFilePath = RecordingUtils.getTempFileAbsolutePath( aCallIds[0]);
               CpRecording rec = CpRecordingApi.get( PhoneHolder.get()).newRecording(strFilePath);
               rec.recorderAddConversation( aCallIds[0]);
               rec.recorderStart();

               // The single recording is stored under an array holding only the first call id,
               // whatever else aCallIds held.
               mCallRecordings.put( new int[]{ aCallIds[0]}, rec.handle());
               bStarted = true;

               Log.d(LOG_TAG, "callRec: startOrResumeCallRecording(): new single call recording created and started, callIds=" + getCallRecLogStr( aCallIds));
           }
       } else if( callRecDescr == null ){
           CpRecordingApi api = CpRecordingApi.get( PhoneHolder.get());
           //if the first call is already recorded alone then add the second conversation there
           CallRecordingDescr crDescr = mCallRecordings.getCallRecDescr( new int[]{ aCallIds[0]});
           // The first call is already recorded alone, so the second conversation joins that
           // recording and its descriptor gains callId2. No second recording is created.
           if( crDescr != null ){
               final CpRecording rec = api.getRecording( crDescr.getCallRecordingHandle());
               rec.recorderAddConversation( aCallIds[1]);
               crDescr.setCallId2( aCallIds[1]);
               Log.d(LOG_TAG, "callRec: startOrResumeCallRecording(): new audio stream added to existing call recording, aCallId=" + aCallIds[1] + " new callRecDescr=" + crDescr.dumpCallIds());
           } else {
               if( false == this.initializeCallRecordingStorage() ){
                   Log.d(LOG_TAG, "callRec: #1 call recording storage could not be initalized, command for start call recording ignored");
                   RecordingUtils.showErrorOfStartingRecord( Utils.getContext() );
                   return;
               }
               final CpRecording rec = api.newRecording( RecordingUtils.getTempFileAbsolutePath( aCallIds[0]));
               rec.recorderAddConversation( aCallIds[0]);
               rec.recorderAddConversation( aCallIds[1]);
               rec.recorderStart();
               mCallRecordings.put( aCallIds, rec.handle());
               bStarted = true;
               
               Log.d(LOG_TAG, "callRec: startOrResumeCallRecording(): new double (InConference) call recording created and started, callIds=" + getCallRecLogStr( aCallIds));
           }
           // After a new double recording is created, crDescr is null but bStarted is true, so the
           // resume step below is skipped. After a stream is added to an existing single
           // recording, bStarted stays false and that recording goes through the resume path.
           callRecDescr = crDescr;
       }
       
       if( !bStarted ){
           if( callRecDescr == null ){
               Log.e(LOG_TAG, "callRec: startOrResumeCallRecording(): call recording is not started and there is no call recording to resume: aCallIds=" + getCallRecLogStr( aCallIds));
           } else {
               this._resumeCallRecording(callRecDescr, abResumedAutomatically);
           }
       }
   }
   /**
    * A paused recording is resumed only when the request matches how it was paused: an automatic
    * resume restarts an automatic pause and a manual resume restarts an explicit pause. An
    * automatic request on an explicitly paused recording does nothing, and a manual request on an
    * automatically paused one only logs.
    */
   private void _resumeCallRecording(CallRecordingDescr callRecDescr, boolean abResumedAutomatically) {
       if( callRecDescr.isCallRecordingPaused() == true ){
           boolean bAutoResumeIsPossible = callRecDescr.isAutomaticResumePossible();
           if( bAutoResumeIsPossible == abResumedAutomatically ){
               //resume the call recording
               final CpRecording rec = CpRecordingApi.get( PhoneHolder.get()).getRecording( callRecDescr.getCallRecordingHandle());
               rec.recorderStart();
               callRecDescr.setCallRecordingPaused( false, false /*doesn't matter*/);
               
               Log.d(LOG_TAG, "callRec: _resumeCallRecording(): callRecording resumed, callIds=" + callRecDescr.dumpCallIds()+" resumedAutomatically="+abResumedAutomatically);
           } else if( bAutoResumeIsPossible && !abResumedAutomatically ){
               Log.e(LOG_TAG, "callRec: unexpected case: call recording is automatically paused, and resumed not-automatically: bAutoResumeIsPossible=" + bAutoResumeIsPossible+" abResumedAutomatically="+abResumedAutomatically);
           }
       } else {
           Log.e(LOG_TAG, "callRec: _resumeCallRecording2(): Unexpected case - recording is already resumed; callIds=" + callRecDescr.dumpCallIds());
       }
   }

   public void resumeCallRecording(int[] aCallIds, boolean abResumedAutomatically) {
       CallRecordingDescr callRecDescr = mCallRecordings.getCallRecDescr( aCallIds);
       if( callRecDescr == null ){
           Log.e(LOG_TAG, "callRec: called resumeCallRecording() when recording is not active: callIds=" + getCallRecLogStr( aCallIds));
       } else {
           this._resumeCallRecording( callRecDescr, abResumedAutomatically);
       }
   }

   /**
    * This is the exact complement of isTurnOffRecordingPossible: turning on is possible when there
    * is no recording or when it is paused.
    */
   public boolean isTurnOnRecordingPossible( int[] aCallIds) {
       CallRecordingDescr callRecDescr = mCallRecordings.getCallRecDescr( aCallIds);
       return (callRecDescr == null || callRecDescr.isCallRecordingPaused() == true);
   }
   
   public boolean isTurnOffRecordingPossible(int[] aCallIds) {
       CallRecordingDescr callRecDescr = mCallRecordings.getCallRecDescr( aCallIds);
       return (callRecDescr != null && callRecDescr.isCallRecordingPaused() == false);
   }
   
   public void pauseCallRecording(int[] aCallIds, boolean abAutoResume) {
       CallRecordingDescr callRecDescr = mCallRecordings.getCallRecDescr( aCallIds);
       if( callRecDescr == null ){
           Log.e(LOG_TAG, "callRec: called pauseCallRecording() when recording is not active: aCallIds=" + getCallRecLogStr( aCallIds));
       } else {
           if( true == callRecDescr.isCallRecordingPaused() ){
               // An explicit pause on a recording that was paused automatically clears its
               // auto-resume flag, so a later automatic resume leaves it paused. Any other
               // repeated pause is ignored.
               if( !abAutoResume && callRecDescr.isAutomaticResumePossible() ){
                   //mark existing callRecording as explicitly paused, so it is not resumed automatically
                   callRecDescr.setCallRecordingPaused( true, false);
                   Log.d(LOG_TAG, "callRec: existing callRecording is already paused, only its 'autoResume' flag is changed to 'false'; callIds=" + callRecDescr.dumpCallIds());
               } else {
                   Log.d(LOG_TAG, "callRec: called pauseCallRecording() for call(s) whose callRecording is already paused. This call is ignored. callIds=" + callRecDescr.dumpCallIds());
               }
           } else {
               final CpRecording rec = CpRecordingApi.get( PhoneHolder.get()).getRecording( callRecDescr.getCallRecordingHandle());
               rec.recorderPause();
               callRecDescr.setCallRecordingPaused( true, abAutoResume);
               
               Log.d(LOG_TAG, "callRec: pauseCallRecording(): callRecording paused; callIds="+getCallRecLogStr( aCallIds) + " autoResume="+abAutoResume);
           }
       }
   }
   
   /**
    * Its possible that the call belongs to two call recordings: double InConference recording and a single-call recording.
    *
    * @param aCallId used to identify the call recording: two call ids are known: callId of each audio stream
    * @return true if a call recording was destroyed
    */
   public boolean stopCallRecording( int aCallId) {
       // If call recording is not active for the aCallId specified - it is not a problem.
       boolean bRecordingIsActiveForSpecifiedCall = false;
       // - multiple InConference call recordings can not share one audio stream
       //   so at most a first found call recording is returned  
       CallRecordingDescr crForConF = mCallRecordings.getCallRecDescrWithTwoAudioStreams( aCallId);
       if( crForConF != null ){
           // Removing the first stream destroys the whole double recording together with both
           // audio streams.
           if( crForConF.getCallId1() == aCallId ){
               //stop call recording and destroy all audio streams
               bRecordingIsActiveForSpecifiedCall = true;
               final CpRecording rec = CpRecordingApi.get( PhoneHolder.get()).getRecording( crForConF.getCallRecordingHandle());
               rec.recorderDestroy();
               mCallRecordings.remove( crForConF);
               Log.d(LOG_TAG, "callRec: stopCallRecording(): aCallId="+aCallId+"; double callRecording destroyed; callIds="+crForConF.dumpCallIds());
           } else {
              //only the stream for aCallId to be destroyed. The call recording 
              //   can not be deleted because it contains another audio stream
              final CpRecording rec = CpRecordingApi.get( PhoneHolder.get()).getRecording( crForConF.getCallRecordingHandle());
              // Removing the second stream keeps the recording alive for the first stream. The
              // recording is then paused with auto-resume off, so only a manual resume restarts
              // it.
              rec.recorderRemoveConversation( aCallId);
              crForConF.setCallId2( -1);
              rec.recorderPause();
              crForConF.setCallRecordingPaused( true, false /*doesn't matter*/);
              Log.d(LOG_TAG, "callRec: stopCallRecording(): aCallId="+aCallId + "; audio stream for specified call is removed from double call recording, and recording is paused so auto resume is NOT possible");
           }
       }
       
       //if there is a call recording for the specified call itself, it's also be destroyed
       CallRecordingDescr crSingle = null;
       {
           int[] callIds = new int[]{ aCallId};
           crSingle = mCallRecordings.getCallRecDescr( callIds);
           if( crSingle != null ){
               // Only destroying a recording sets the result to true. Removing the second stream
               // from a double recording above does not.
               bRecordingIsActiveForSpecifiedCall = true;
               final CpRecording rec = CpRecordingApi.get( PhoneHolder.get()).getRecording( crSingle.getCallRecordingHandle());
               rec.recorderDestroy();
               mCallRecordings.remove( crSingle);
               Log.d(LOG_TAG, "callRec: stopCallRecording(): single callRecording destroyed; aCallId="+aCallId);
           }
       }

       // Reaching this with neither descriptor found only logs. The method then returns false.
       if( crForConF == null && crSingle == null ){
           Log.e(LOG_TAG, "callRec: called stopCallRecording() for callId whose call recording is not active: callId="+aCallId);
       }
   
       return bRecordingIsActiveForSpecifiedCall;
   }

    
}
