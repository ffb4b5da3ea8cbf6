/*
 * Builds the advanced settings screen from an XML preference resource and connects its checkboxes
 * and edit fields to the settings controller. Visibility is decided per GUI key from features, CPU
 * speed, SIM presence and branding. onConnected then disables unlicensed codecs, drops audio
 * codecs the sound manager does not report, and sets dependent enable states. Most edits reach the
 * settings through a transaction that onStop opens, fills with codec orders from the sortable
 * lists, and commits. Click handlers act at once on logs, statistics, STUN, QoS and DNS.
 */
package com.lanvino.voip.ui.settings.preferences;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EGuiKeyType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.controller.settings.branding.VisibilitiesHelper;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.sdkwrapper.SoundManager;
import com.lanvino.common.sdkwrapper.TypeMapping;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.phone.core.CallStatisticsDialog;
import com.lanvino.voip.ui.settings.core.SettingsFragmentBase;
import com.lanvino.voip.ui.settings.preferences.core.CustomEditTextPreference;
import com.lanvino.voip.ui.settings.preferences.core.SortableCheckBoxPref;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.util.BriaSendLog;
import com.rendator.sdk.pb.Audio;
import com.good.gd.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdvancedSettingsPrefFragment extends SettingsFragmentBase
	implements Preference.OnPreferenceChangeListener
{

    /**
     * Log tag; it is the simple class name.
     */
    private final static String		TAG	= AdvancedSettingsPrefFragment.class.getSimpleName();
    
    /**
     * Checked state of mVerifyTLS, captured in onConnected after the codec query is started.
     */
    private boolean 				bInitialVerifyTLS = false; 
    /**
     * Forward-to number that reveals the max-logging checkbox in onConnected, but only while
     * ForwardCalls is also on.
     */
    private static final String MAX_LOG_HACK = "4848484848";
    
    private CheckBoxPreference mG729Preference;
    private CheckBoxPreference mAMRWBPreference;
    private CheckBoxPreference mG729WifiPreference;
    private CheckBoxPreference mAMRWBWifiPreference;
    private CheckBoxPreference mVerifyTLS;
    private CheckBoxPreference		mEchoCancelationEnabled;
    private CheckBoxPreference		mNoiseReductionEnabled;
	private CheckBoxPreference		mForceSoftwareAEC;
	private CheckBoxPreference		mForceSoftwareNS;
	private CheckBoxPreference		mForceAudioApi;
	private CheckBoxPreference      mMaxLogPreference;
	/**
	 * Created in onStop; setStringValue and setBoolValue write into it, so calling either before
	 * onStop has run would dereference null.
	 */
	SettingsCtrl.SettingsUpdateTransaction		mTransaction;

	@Override
    protected int getPreferencesXmlResId()
    {
		// The base class inflates the preference tree from this resource.
		return R.xml.advanced_settings;
    }

	/**
	 * Returns the controller's visibility map with extra rules applied, or null when the
	 * controller is not yet available.
	 */
	@Override
	protected Map<IGuiKey, EGuiVisibility> getPreferenceVisibilities() {
		
		if (mSettingsUiCtrl == null) {
			Log.w(TAG, "mSettingsUiCtrl is null");
			return null;
		}
		
		IGuiKeyMap keyMap = mSettingsUiCtrl.getGuiKeyMap();
		Map<IGuiKey, EGuiVisibility> visibilities = mSettingsUiCtrl.getGuiVisibilities();

		// The video codec screen is hidden when the video feature is off, or on one specific
		// device model matched by exact string equality.
		if(!mSettingsUiCtrl.checkAppFeature(ESetting.FeatureVideo) || Utils.getDeviceModel().equals("GT-S7560M")) {
			visibilities.put(keyMap.getGuiKey(R.string.VideoCodecsScreen_PrefKey), EGuiVisibility.Hidden);
		}
		
		if(!mSettingsUiCtrl.getBool(ESetting.FeatureTsmTunnel)) {
			visibilities.put(keyMap.getGuiKey(R.string.TsmCateg_PrefKey), EGuiVisibility.Hidden);
		}

		// Runs after the video and TSM hides so that groups emptied by them collapse too; the CPU
		// and SIM rules below come later and are not fed into this group check.
		VisibilitiesHelper.hideEmptyGroups(keyMap , keyMap.getGlobalRoots() , visibilities );

		// On CPUs not rated very fast, OPUS FB and both SILK codecs are hidden for both cellular
		// and Wi-Fi lists.
		if(!Utils.isVeryFastCPU()) {
			visibilities.put(keyMap.getGuiKey(R.string.OPUSFB_PrefKey), EGuiVisibility.Hidden);
			visibilities.put(keyMap.getGuiKey(R.string.OPUSFB_Wifi_PrefKey), EGuiVisibility.Hidden);
			visibilities.put(keyMap.getGuiKey(R.string.SILKHD_PrefKey) , EGuiVisibility.Hidden);
			visibilities.put(keyMap.getGuiKey(R.string.SILKHD_Wifi_PrefKey) , EGuiVisibility.Hidden);
			visibilities.put(keyMap.getGuiKey(R.string.SILKWB_PrefKey) , EGuiVisibility.Hidden);
			visibilities.put(keyMap.getGuiKey(R.string.SILKWB_Wifi_PrefKey) , EGuiVisibility.Hidden);			
		}
		
		// The cellular codec screen is written in both branches, so a SIM present forces it to
		// Enabled even if an earlier rule hid it.
		if(Utils.isSIMcardAvailable()){
			visibilities.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.CellCodecsScreen_PrefKey)), EGuiVisibility.Enabled);		
		} else {
			visibilities.put(keyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.CellCodecsScreen_PrefKey)), EGuiVisibility.Hidden);
		}		
		return visibilities;
	}
	
	/**
	 * Reads a string setting; the settings object must be an ESetting, and null is rejected with
	 * the linkID in the message.
	 */
	@Override
	protected String getStringValue(Object settingsObject, String linkID) {
		ESetting setting = (ESetting)settingsObject;
		if (setting == null) {
			throw new RuntimeException("Invalid setting object: " + linkID);
		}
		return mSettingsUiCtrl.getStr(setting);
	}

    @Override
	protected boolean getBoolValue(Object settingsObject, String linkID) {
		ESetting setting = (ESetting)settingsObject;
		if (setting == null) {
			throw new RuntimeException("Invalid setting object: " + linkID);
		}
		return mSettingsUiCtrl.getBool(setting);
    }

	@Override
	protected void setStringValue(Object settingsObject, String linkID, String value) {
		ESetting setting = (ESetting)settingsObject;
		
		// This check runs before the null test, so a null setting passes it and is rejected just
		// below.
		if(setting == ESetting.DnsServer1 || setting == ESetting.DnsServer2) {
			//DNS servers are set when the DNS Server list is queried from the system,
			//so user changes to these values are ignored. They're read-only.
			return; 
		}
		
		if (setting == null) {
			throw new RuntimeException("Invalid setting object: " + linkID);
		}
		mTransaction.set(setting, value);
	}

	@Override
	protected void setBoolValue(Object settingsObject, String linkID, boolean value) {
		ESetting setting = (ESetting)settingsObject;
		if (setting == null) {
			throw new RuntimeException("Invalid setting object: " + linkID);
		}
		mTransaction.set(setting, value);
	}

	@Override
	protected void init() {
		Log.i(TAG, "-> AdvancedSettingsFragment::init()");

		mG729Preference = (CheckBoxPreference) findPreference(getText(R.string.G729_PrefKey));		
		mG729WifiPreference = (CheckBoxPreference) findPreference(getText(R.string.G729_Wifi_PrefKey));
		
		mAMRWBPreference = (CheckBoxPreference) findPreference(getText(R.string.AMRWB_PrefKey));
		mAMRWBWifiPreference = (CheckBoxPreference) findPreference(getText(R.string.AMRWB_Wifi_PrefKey));
		
		// Each edit field gets a validation method matching its content: STUN server, port
		// interval, DSCP value or DNS server.
		CustomEditTextPreference stunSrv = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.StunSrv_PrefKey));
		stunSrv.setPreferenceValidatonMethod(CustomEditTextPreference.EPreferenceValidationMethod.eStunServer);
		
		CustomEditTextPreference rtpRange = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.RTPPortStart_PrefKey));
		rtpRange.setPreferenceValidatonMethod(CustomEditTextPreference.EPreferenceValidationMethod.eRtpPortInterval);
		
		CustomEditTextPreference SIPPortRangeStart = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.SIPPortStart_PrefKey));
		SIPPortRangeStart.setPreferenceValidatonMethod(CustomEditTextPreference.EPreferenceValidationMethod.eSIPPortInterval);
		
		CustomEditTextPreference SIPPortRangeEnd = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.SIPPortEnd_PrefKey));
		SIPPortRangeEnd.setPreferenceValidatonMethod(CustomEditTextPreference.EPreferenceValidationMethod.eSIPPortInterval);
		
		CustomEditTextPreference RTPPortAudioRangeStart = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.RTPPortAudioStart_PrefKey));
		RTPPortAudioRangeStart.setPreferenceValidatonMethod(CustomEditTextPreference.EPreferenceValidationMethod.eRtpPortInterval);
		
		CustomEditTextPreference RTPPortAudioRangeEnd = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.RTPPortAudioEnd_PrefKey));
		RTPPortAudioRangeEnd.setPreferenceValidatonMethod(CustomEditTextPreference.EPreferenceValidationMethod.eRtpPortInterval);
		
		CustomEditTextPreference RTPPortVideoRangeStart = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.RTPPortVideoStart_PrefKey));
		RTPPortVideoRangeStart.setPreferenceValidatonMethod(CustomEditTextPreference.EPreferenceValidationMethod.eRtpPortInterval);
		
		CustomEditTextPreference RTPPortVideoRangeEnd = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.RTPPortVideoEnd_PrefKey));
		RTPPortVideoRangeEnd.setPreferenceValidatonMethod(CustomEditTextPreference.EPreferenceValidationMethod.eRtpPortInterval);
		
		CustomEditTextPreference QosSipDscpValue = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.QosSipDscpValue_PrefKey));
		QosSipDscpValue.setPreferenceValidatonMethod(CustomEditTextPreference.EPreferenceValidationMethod.eQosSipDscpValue);
		
		CustomEditTextPreference QosRtpDscpValue = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.QosRtpDscpValue_PrefKey));
		QosRtpDscpValue.setPreferenceValidatonMethod(CustomEditTextPreference.EPreferenceValidationMethod.eQosRtpDscpValue);

		CustomEditTextPreference dnsServer3 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DnsServer3_PrefKey));
		dnsServer3.setPreferenceValidatonMethod(CustomEditTextPreference.EPreferenceValidationMethod.eDnsServer);

		CustomEditTextPreference dnsServer4 = (CustomEditTextPreference) findPreference(LocalString.getStr(R.string.DnsServer4_PrefKey));
		dnsServer4.setPreferenceValidatonMethod(CustomEditTextPreference.EPreferenceValidationMethod.eDnsServer);

		
		// Registers these keys so their clicks reach onPreferenceClick below.
		setClickablePreferences( new int[] {
				R.string.SendLog_PrefKey, 
				R.string.VerboseLogging_PrefKey,
				R.string.MaxLogging_PrefKey,
				R.string.DeleteLog_PrefKey, 
				R.string.CallStatistics_PrefKey, 
				R.string.Stun3G_PrefKey,
				R.string.Stun_PrefKey,
				R.string.Qos_PrefKey,
				R.string.DnsSrv_PrefKey,
				R.string.DnsServers_PrefKey
		});
		
		mVerifyTLS = (CheckBoxPreference) findPreference(getText(R.string.VerifyTLSCert_PrefKey));
		
		mEchoCancelationEnabled = (CheckBoxPreference)findPreference(getText( R.string.EchoCancellation_PrefKey));
		// Only echo cancellation and noise reduction route changes to onPreferenceChange, which
		// keeps their dependent force-software checkboxes in step.
		mEchoCancelationEnabled.setOnPreferenceChangeListener(this);
		
		mNoiseReductionEnabled = (CheckBoxPreference)findPreference(getText( R.string.NoiseReduction_PrefKey));
		mNoiseReductionEnabled.setOnPreferenceChangeListener(this);
		
		mForceSoftwareAEC = (CheckBoxPreference) findPreference( getText( R.string.ForceSoftwareAEC_PrefKey ) );
   		mForceSoftwareNS = (CheckBoxPreference) findPreference( getText( R.string.ForceSoftwareNS_PrefKey ) );
		mForceAudioApi = (CheckBoxPreference) findPreference( getText( R.string.ForceAudioTrackApi_PrefKey ) );

		mMaxLogPreference = (CheckBoxPreference) findPreference(getText(R.string.MaxLogging_PrefKey));
		
	}
	
	@Override
	protected void onConnected(IUIController controller) 
	{
		Log.d(TAG, "-> AdvancedSettingsFragment::onConnected()");
		
		// Runs first; the steps below use mUiController and mSettingsUiCtrl.
		super.onConnected(controller);
		
		// G.729 checkboxes
		{
			// Without a G.729 licence both G.729 checkboxes are forced unchecked and disabled,
			// whatever the stored setting says.
			if (!mUiController.getLicenseUICBase().getUICtrlEvents().isLicensed(ELicenseType.eG729License)) {
				Log.assertNotNull(mG729Preference,TAG, "mG729Preference is null");
				if (mG729Preference != null) {
					mG729Preference.setChecked(false);
					mG729Preference.setEnabled(false);
				}
				Log.assertNotNull(mG729WifiPreference,TAG, "mG729WifiPreference is null");
				if (mG729WifiPreference != null) {
					mG729WifiPreference.setChecked(false);
					mG729WifiPreference.setEnabled(false);
				}
			}
		}
		// AMRWB checkboxes
		{
			// AMR-WB is gated on an app feature instead of a licence but handled the same way.
			if (!mSettingsUiCtrl.checkAppFeature(ESetting.FeatureAmrwb))
			{
				if (mAMRWBPreference != null) {
					mAMRWBPreference.setChecked(false);
					mAMRWBPreference.setEnabled(false);
				}
				if (mAMRWBWifiPreference != null) {
					mAMRWBWifiPreference.setChecked(false);
					mAMRWBWifiPreference.setEnabled(false);
				}
			}
		}
		// Max logging is shown only while calls are forwarded to the special number
		{
	    	// Example: ForwardCalls on and ForwardToNumber equal to MAX_LOG_HACK shows the
	    	// checkbox with the stored MaxLogging value; any other number, or forwarding off,
	    	// hides it.
	    	String fwdNumber = mSettingsUiCtrl.getStr(ESetting.ForwardToNumber);
	    	
			if(mSettingsUiCtrl.getBool(ESetting.ForwardCalls) && !TextUtils.isEmpty(fwdNumber) && MAX_LOG_HACK.equals(fwdNumber)) {
				if (mMaxLogPreference != null) {
					mMaxLogPreference.setChecked(mSettingsUiCtrl.getBool(ESetting.MaxLogging));
					mMaxLogPreference.setEnabled(true);
					EnablePreference(mMaxLogPreference);
				}
			} else {
				if(mMaxLogPreference != null)
					hidePreference(mMaxLogPreference);
			}
		}

		// Codecs priorities
		{			
			// Asks the sound manager for the audio codecs it supports and prunes the checkboxes of
			// unsupported ones in the callback.
			SipStackManager.getInstance().getSoundManager().getCodecs(new SoundManager.AudioCodecCallback() {
	
				@Override
				public void onCodecsLoaded(List<Audio.AudioCodecInfo> codecsList) {
					IGuiKeyMap keyMap = mSettingsUiCtrl.getGuiKeyMap();
					Map<ESetting, IGuiKey> codecs = new HashMap<ESetting, IGuiKey>();
					IGuiKey[] keys = keyMap.getGuiKeysByType(EGuiKeyType.GlobalPrefKey);
					
					// Collects, for every audio codec setting, the global GUI key whose tag is
					// that setting; settings without such a key are left out.
					for(ESetting setting : ESetting.values()) {
						if(ECodecType.isCodecSetting(setting) && ECodecType.isAudio(setting)) {
							for (IGuiKey guiKey : keys) {
								if(guiKey.getTag() == setting) {
									codecs.put(setting, guiKey);
								}
							}
						}
					}
					
					List<ECodecType> codecTypes = new ArrayList<ECodecType>();
					// Codecs the type mapping does not recognise are skipped, so they cannot keep
					// any checkbox alive.
					for (Audio.AudioCodecInfo codecInfo : codecsList) {
						ECodecType codecType = TypeMapping.mapCodecType(codecInfo);
						if (codecType == null)
							continue;
						codecTypes.add(codecType);
					}
					
					// A codec checkbox is removed from its parent group when its codec type is
					// absent from the reported list; missing preferences or groups are ignored.
					for (ESetting codecSetting : codecs.keySet()) {
						ECodecType codecType = ECodecType.getCodecType(codecSetting);
						IGuiKey guiKey = codecs.get(codecSetting);
						if (!codecTypes.contains(codecType)) {
							PreferenceGroup group = (PreferenceGroup) findPreference(guiKey.getGroup().getPrefName());
							CheckBoxPreference pref = (CheckBoxPreference) findPreference(guiKey.getPrefName());
							if (pref != null && group != null) {
								group.removePreference(pref);
							}
						}
					}
				}
	        });
						

			// Maintain place of initial State of VerifyTLS option
			bInitialVerifyTLS = mVerifyTLS.isChecked();
        }

		// Prepare sortable codec pref's
		SortableCheckBoxPref.sPrepareSortableCheckBoxPrefs(getPreferenceScreen(), mSettingsUiCtrl);
		
		// The force-software AEC and NS boxes are usable only while the feature they override is
		// checked.
		mForceSoftwareAEC.setEnabled(mEchoCancelationEnabled.isChecked());
		mForceSoftwareNS.setEnabled(mNoiseReductionEnabled.isChecked());
		
            IPhoneUIEvents.EPhoneUIState phoneState = mUiController.getPhoneUICBase().getUICtrlEvents().getPhoneUIState();

	    // Forcing the audio API can be changed only while the phone is idle, judged by the phone
	    // state read once at connect time.
	    mForceAudioApi.setEnabled(phoneState == IPhoneUIEvents.EPhoneUIState.eIdle);
		
		updateStunSrvVisibility();
		updateQosDscpValuesVisibility();
	}

    /**
     * Enables the STUN server field when either STUN checkbox (3G or the other) is checked;
     * missing checkboxes count as unchecked.
     */
    private void updateStunSrvVisibility()
    {
        CheckBoxPreference stun3GPref = (CheckBoxPreference)findPreference( getText( R.string.Stun3G_PrefKey ) );
        CheckBoxPreference stunPref = (CheckBoxPreference)findPreference(  getText( R.string.Stun_PrefKey ) );
        EditTextPreference stunSrvPref = (EditTextPreference)findPreference( getText( R.string.StunSrv_PrefKey ));

        boolean enableStun = false;
        if (stun3GPref != null && stun3GPref.isChecked())
            enableStun = true;
        if (stunPref != null && stunPref.isChecked())
            enableStun = true;

        if (stunSrvPref != null)
            stunSrvPref.setEnabled(enableStun);
    }

    /**
     * Recomputes QoS enable states: the QoS checkbox is usable only when idle, and the two DSCP
     * fields only when QoS is both enabled and checked.
     */
    private void updateQosDscpValuesVisibility()
    {
        boolean enableDscp = false;

        CheckBoxPreference qosPref = (CheckBoxPreference)findPreference( getText( R.string.Qos_PrefKey ) );
        EditTextPreference qosSipDscpValuePref = (EditTextPreference)findPreference( getText( R.string.QosSipDscpValue_PrefKey ) );
        EditTextPreference qosRtpDscpValuePref = (EditTextPreference)findPreference( getText( R.string.QosRtpDscpValue_PrefKey ) );

        IPhoneUIEvents.EPhoneUIState phoneState = mUiController.getPhoneUICBase().getUICtrlEvents().getPhoneUIState();

        // Fields that branding does not mark Enabled are left untouched, so branded disabled or
        // hidden states are never overridden here.
        if (qosPref != null && canChangePreference(LocalString.getStr(R.string.Qos_PrefKey))) {
            if (phoneState != IPhoneUIEvents.EPhoneUIState.eIdle) {
                qosPref.setEnabled(false);
            } else {
                qosPref.setEnabled(true);
            }
            // A checked QoS box still disables the DSCP fields during a call, because it was just
            // disabled above.
            if (qosPref.isEnabled() && qosPref.isChecked()) {
                enableDscp = true;
            }
        }
        if (qosSipDscpValuePref != null && canChangePreference(LocalString.getStr(R.string.QosSipDscpValue_PrefKey))) {
        	qosSipDscpValuePref.setEnabled(enableDscp);
        }
        if (qosRtpDscpValuePref != null && canChangePreference(LocalString.getStr(R.string.QosRtpDscpValue_PrefKey))) {
        	qosRtpDscpValuePref.setEnabled(enableDscp);
        }
    }

    /**
     * True only when the branding visibility for the key is exactly Enabled; Hidden, other values
     * or no entry all give false.
     */
    private boolean canChangePreference(String prefKey) {
        IGuiKeyMap keyMap = ClientConfig.get().getGuiKeyMap();
        IGuiKey guiKey = keyMap.getGuiKeyByPrefName(prefKey);
        EGuiVisibility visibility = ClientConfig.get().getGuiVisibility(guiKey);
        return (visibility != null && visibility == EGuiVisibility.Enabled);
    }

    /**
     * Writes the on-screen order of a sortable codec group into the given priority setting,
     * leaving it unchanged when the group is not present.
     */
    private void updateCodecPriorities( int screenPrefKeyId, ESetting codecPriSetting, ISettings<ESetting> settings )
    {
        PreferenceGroup group = (PreferenceGroup) findPreference( LocalString.getStr(screenPrefKeyId ) );
        
        if (group == null) {
        	Log.w(TAG, "codec screen with prefKey=="+LocalString.getStr(screenPrefKeyId)+" is hidden");
        	return;
        }
		// Starts from the stored map, so codecs not shown in the group keep their previous
		// priority.
		Map<ECodecType, Integer> newCodecPris = mSettingsUiCtrl.getMap(codecPriSetting, ECodecType.class, Integer.class);
		int count = group.getPreferenceCount();
		for (int codecIdx = 0; codecIdx < count; codecIdx++) {
			Preference pref = group.getPreference(codecIdx);
			// Only sortable checkboxes carry codec order; other preferences in the group are
			// skipped.
			if (!(pref instanceof SortableCheckBoxPref))
				continue;
			IGuiKeyMap keyMap = mSettingsUiCtrl.getGuiKeyMap();
			IGuiKey	guiKey = keyMap.getGuiKeyByPrefName( pref.getKey() ) ;
			ESetting key = (ESetting)guiKey.getTag();
			ECodecType codecType = ECodecType.getCodecType(key);
			// Priority is the negated display order, so earlier rows rank higher: orders 0, 1, 2
			// become priorities 0, -1, -2.
			newCodecPris.put(codecType, -pref.getOrder());
			
		}
		settings.set(codecPriSetting, newCodecPris);
    }
    
    @Override
    public void onStop()
    {
    	// The transaction is opened before super.onStop so that any setStringValue or setBoolValue
    	// calls made while it runs land in the same transaction as the codec priorities.
    	mTransaction = mSettingsUiCtrl.startUpdateTransaction();
    	updateCodecPriorities( R.string.CellCodecsScreen_PrefKey, ESetting.CodecPrioritiesCell, mTransaction );
    	updateCodecPriorities( R.string.WiFiCodecsScreen_PrefKey, ESetting.CodecPrioritiesWifi, mTransaction );
    	updateCodecPriorities( R.string.VideoCodecsScreen_PrefKey, ESetting.VideoCodecPriorities, mTransaction );
    	super.onStop();
    	// The toast appears only when commitUpdates reports true.
    	if (mTransaction.commitUpdates()) {
    		CustomToast.makeCustText(getActivity(), getResources().getString(R.string.tSettingsUpdated), Toast.LENGTH_SHORT).show();
    	}
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Shortcut to the status bar controller used for log messages and the log sender.
     */
    private INotificationsUiController getStBarUICtrlEvents()
    {
        return mUiController.getStatusBarUICBase().getUICtrlEvents();
    }

    @Override
    public boolean onPreferenceClick( Preference preference )
    {
        boolean consumed = false;
        super.onPreferenceClick( preference );
        String prefKey = preference.getKey();
        
        Log.d(TAG, "OnPreferenceClick() preference = "+prefKey);
        
        if( prefKey.equals( LocalString.getStr( R.string.SendLog_PrefKey ) ))
        {
        	boolean verboseLogging = mSettingsUiCtrl.getBool(ESetting.VerboseLogging);
        	// The checkbox state wins over the stored VerboseLogging value when the checkbox
        	// exists, since it shows the user's current choice.
        	CheckBoxPreference cb = (CheckBoxPreference) findPreference(LocalString.getStr(R.string.VerboseLogging_PrefKey));
        	if (cb != null) 
        		verboseLogging = cb.isChecked();
        	
        	INotificationsUiController statusBarCtrl = getStBarUICtrlEvents();
        	// Starts the log upload and hands the sender to the base class.
        	BriaSendLog sendLog = new BriaSendLog(getActivity(), mUiController, statusBarCtrl, verboseLogging);
        	sendLog.uploadFile();
        	setBriaSendLog(sendLog);
        	
            consumed = true;
        }
        else if( prefKey.equals( LocalString.getStr( R.string.DeleteLog_PrefKey ) ))
        {
            // Reports success or failure of deleting the log file through the status bar.
            if( Log.deleteFile() )
            {
                getStBarUICtrlEvents().sendNewStatusMsg( LocalString.getStr( R.string.tStatusBarMessageLogDeleted ),StatusMessage.EStatusMsgCategory.OTHER_CATEGORY );
            }
            else
            {
                getStBarUICtrlEvents().sendNewErrorMsg( LocalString.getStr( R.string.tStatusBarMessageCantDeleteLog ),StatusMessage.EStatusMsgCategory.OTHER_CATEGORY );
            }
            consumed = true;
        }
        else if( prefKey.equals( LocalString.getStr( R.string.CallStatistics_PrefKey ) ))
        {
        	CallStatisticsDialog d = new CallStatisticsDialog(getActivity());
        	mUiController.getDialogUICBase().getUICtrlEvents().show( d );
        	consumed = true;
        }
        else if (prefKey.equals(LocalString.getStr(R.string.Stun3G_PrefKey)) ||
        		prefKey.equals(LocalString.getStr(R.string.Stun_PrefKey))) {
        	updateStunSrvVisibility();
        	consumed = true;
        }
        else if (prefKey.equals(LocalString.getStr(R.string.Qos_PrefKey))) {
            updateQosDscpValuesVisibility();
            consumed = true;
        }
        else if (prefKey.equals( LocalString.getStr( R.string.DnsSrv_PrefKey )))
        {
   			// Enables the DNS servers screen only while the DNS SRV checkbox exists and is
   			// checked.
   			CheckBoxPreference dnsPref = (CheckBoxPreference)findPreference( getText( R.string.DnsSrv_PrefKey ) );
			PreferenceScreen dnsSrvScreen = (PreferenceScreen) findPreference(getText(R.string.DnsServers_PrefKey));
			boolean enable = dnsPref != null && dnsPref.isChecked();
			if (dnsSrvScreen != null)
				dnsSrvScreen.setEnabled(enable);
        }
        else if (prefKey.equals( LocalString.getStr( R.string.DnsServers_PrefKey ) )) {
        	// Opening the DNS servers screen first refreshes DnsServer1 and DnsServer2 from the
        	// system.
        	updateSystemDnsServers();
        }
        else if ( prefKey.equals( getString( R.string.VerboseLogging_PrefKey ) ) ) {
        	CheckBoxPreference cb = (CheckBoxPreference) findPreference( getText( R.string.VerboseLogging_PrefKey ) );
        	boolean enabled = cb != null && cb.isChecked();
        	Log.d(TAG, "Verbose Logging : " + (enabled ? "enabled" : "disabled") );
        	// Verbose and max logging are written directly to the controller, so they take effect
        	// at once instead of waiting for onStop's commit.
        	mSettingsUiCtrl.set( ESetting.VerboseLogging, enabled );
        	consumed = true;
        }
        else if ( prefKey.equals( getString( R.string.MaxLogging_PrefKey ) ) ) {
            CheckBoxPreference cb = (CheckBoxPreference) findPreference( getText( R.string.MaxLogging_PrefKey ) );
            boolean enabled = cb != null && cb.isChecked();
            mSettingsUiCtrl.set( ESetting.MaxLogging, enabled );
            Log.d(TAG, "MAX Logging : " + (enabled ? "enabled" : "disabled") );
            consumed = true;
        }

        return consumed;
    }
    /**
     * Reads up to four system DNS properties through reflection on the hidden SystemProperties
     * class, then stores the first two distinct non-empty values as DnsServer1 and DnsServer2.
     */
    private void updateSystemDnsServers()
    {
    	// Fallback values used when the system reports nothing.
    	String dns1 = "8.8.8.8";
    	String dns2 = "8.8.4.4";
    	ArrayList<String> dnsServers = new ArrayList<String>();
    	
		try {
			Class<?> SystemProperties = Class.forName("android.os.SystemProperties");

		    Method method = SystemProperties.getMethod("get", new Class[] { String.class });
		    
		    final String[] DNS_PROPS = new String[]{ "net.dns1", "net.dns2", "net.dns3", "net.dns4"};
		    
		    for (String propName : DNS_PROPS)
		    {
		    	String value = (String) method.invoke(null, propName);
		    	// Empty and duplicate values are dropped, so net.dns1=A, net.dns2=A, net.dns3=B
		    	// yields the list [A, B].
		    	if(value != null && !value.equals("") && !dnsServers.contains(value))
		    		dnsServers.add(value);
		    }
		    
		} catch (ClassNotFoundException e) {
			// Any reflection failure is printed and leaves the list as gathered so far, possibly
			// empty, so the fallbacks still apply.
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
    	
    	// With one entry only DnsServer1 comes from the system, and DnsServer2 keeps its fallback.
    	if(!dnsServers.isEmpty()) {
    		dns1 = dnsServers.get(0);
    		
    		if(dnsServers.size() > 1)
    			dns2 = dnsServers.get(1);
    	}
    	
    	// Writes only on change, avoiding needless setting updates.
    	if(!mSettingsUiCtrl.getStr(ESetting.DnsServer1).equals(dns1))
    		mSettingsUiCtrl.set(ESetting.DnsServer1, dns1);

    	if(!mSettingsUiCtrl.getStr(ESetting.DnsServer2).equals(dns2))
    		mSettingsUiCtrl.set(ESetting.DnsServer2, dns2);
	}
    
    @Override
    public boolean onPreferenceChange( Preference preference, Object newValue )
    {
        String key = preference.getKey();
        boolean success = true;

        if( key.equals( LocalString.getStr( R.string.EchoCancellation_PrefKey ) ))
        {
        	mForceSoftwareAEC.setEnabled(!mEchoCancelationEnabled.isChecked());
        }
        else if( key.equals( LocalString.getStr( R.string.NoiseReduction_PrefKey ) ))
        {
        	mForceSoftwareNS.setEnabled(!mNoiseReductionEnabled.isChecked());
        }
        else
        {
            // Any other key reports the change as rejected.
            success = false;
        }
        return success;
    }
    
    /** This method should reset every user settings back to default.
     *  To do this we use reset functionality of SettingsUIController
     */
    
    public void resetToDefaults() {
    	// Keeps only ESetting entries from the fragment's bound settings, then adds the three
    	// codec priority settings so their order is reset too.
    	Set<Object> settings = getAllSettings();
    	List<ESetting> eSettings = new ArrayList<ESetting>();
    	for(Object setting: settings) {
    		if(setting instanceof ESetting) {
    			eSettings.add((ESetting)setting);
    		}
    	}
    	eSettings.add(ESetting.CodecPrioritiesCell);
    	eSettings.add(ESetting.CodecPrioritiesWifi);
    	eSettings.add(ESetting.VideoCodecPriorities);
    	mSettingsUiCtrl.resetToDefaults(eSettings);
    	// Refreshes the displayed values from the reset settings, then rebuilds the sortable codec
    	// lists so their order matches the reset priorities.
    	updateValues();
		// Prepare sortable codec pref's
		SortableCheckBoxPref.sPrepareSortableCheckBoxPrefs(getPreferenceScreen(), mSettingsUiCtrl);
    }

 
}
