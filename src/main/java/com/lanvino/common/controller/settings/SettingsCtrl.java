/*
 * Holds the current value of every ESetting in memory and keeps it in step with the settings
 * persister, the branding defaults and the upgrade manager. Loading happens in two stages. The
 * constructor fills every setting from stored data, revision numbers, branding or hardcoded
 * defaults. initializeGuiKeys, which needs onStartCtrl to have created the AppFeaturesManager
 * first, then completes GUI visibilities, account upgrades and dependent feature values. Writes go
 * either through the direct set overloads or through a SettingsUpdateTransaction that buffers
 * values and commits them together. Both paths persist only changed values, mirror two settings to
 * the app-wide store, and call fireOnSettingsChanged, which reconciles traversal settings,
 * triggers or defers a SIP stack reinit, and notifies observers on the main thread.
 */
package com.lanvino.common.controller.settings;

import android.content.Context;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.Branding;
import com.lanvino.common.controller.settings.branding.BrandingManager;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.ETravStrategy;
import com.lanvino.common.controller.settings.branding.ETravStrategyElem;
import com.lanvino.common.controller.settings.branding.IAccountTemplatesObserver;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.controller.settings.bw.BWServiceMgtController;
import com.lanvino.common.controller.settings.itsp.EItspResult;
import com.lanvino.common.controller.settings.itsp.IItspObserver;
import com.lanvino.common.controller.settings.itsp.ItspManager;
import com.lanvino.common.controller.settings.persister.SettingsPersister;
import com.lanvino.common.controller.settings.persister.SharedPreferencesSettingsPersister;
import com.lanvino.common.controller.settings.types.SettingBoolean;
import com.lanvino.common.controller.settings.types.SettingType;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.controller.settings.upgrade.SettingsUpgradeManager;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Stopwatch;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.device.Device;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements IPhoneCtrlObserver only so it can attach itself to the phone controller while a SIP
 * stack reinit is pending and learn when the last call ends. The account-template and ITSP
 * observer roles exist to re-broadcast those events to observers attached here.
 */
public class SettingsCtrl extends RCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions> implements
		IPhoneCtrlObserver,
		ISettingsCtrlActions,
		IAccountTemplatesObserver,
		IItspObserver {

	private static final String TAG = "SettingsCtrl";

	/**
	 * Created in initializeGuiKeys, so isItspRefreshed, scheduleItspRefresh and refreshItsp must
	 * not be called before that.
	 */
	private ItspManager mItspManager;
	/**
	 * Null until onStartCtrl. The public set methods, commitUpdates() and loadSettingsPart2 all
	 * call into it, so only commitUpdates(false) is usable before onStartCtrl.
	 */
	private AppFeaturesManager mAppFeaturesManager;

	/**
	 * Live value of each setting. loadSettings puts an entry for every ESetting or throws, so the
	 * getters below assume get() never returns null after construction.
	 */
	private EnumMap<ESetting, SettingValue> mSettings = new EnumMap<ESetting, SettingValue>(ESetting.class);
	/**
	 * Index from group to its settings, built once in initialize in ESetting declaration order; a
	 * group with no settings has no key here.
	 */
	private EnumMap<ESettingGroup, ArrayList<ESetting>> mSettingGroups = new EnumMap<ESettingGroup, ArrayList<ESetting>>(ESettingGroup.class);
	/**
	 * True while a reinit has been deferred because calls were active; onPhoneStateChanged runs
	 * the reinit and clears it once the call count reaches zero.
	 */
	private boolean mSipStackReInitScheduled = false;
	/**
	 * Null until onStartCtrl. fireOnSettingsChanged checks for null, but the BroadWorks methods
	 * and onPhoneStateChanged dereference it directly.
	 */
	private IController mController;
	private Context mContext;
	/**
	 * Settings whose change makes fireOnSettingsChanged reinitialise the SIP stack through the
	 * accounts controller; filled once by initializeSettingsRequiringRestart.
	 */
	private EnumSet<ESetting> mSettingsThatRequireSipStackReInit;
	private BWServiceMgtController broadWorksServiceManagement = null;
	/**
	 * Settings that, when changed while a named user is active, are also written to the app-wide
	 * persister (user ""). setUser copies them back into each user's store so they follow the
	 * device rather than the user.
	 */
	private Set<ESetting> mGlobalyPersistedSettings = EnumSet.of(
			ESetting.AutoStartOnBoot, ESetting.ProvisioningAutoLogin);
	/**
	 * Replaced on every load and reload, so getSettingsUpgradeManager returns the one from the
	 * most recent load.
	 */
	private SettingsUpgradeManager mSettingsUpgradeManager;


	private BrandingManager mBrandingManager;

	/**
	 * Unlike the other two adapters, this one receives the set of changed settings with each
	 * notification and accepts a group order when attaching, as passed through by
	 * notifySettingsObserver and attachObserver(observer, order).
	 */
	private SettingsObservableDelegate<ISettingsObserver> m_settingsObservableAdapter = new SettingsObservableDelegate<ISettingsObserver>();
	private SyncObservableDelegate<IAccountTemplatesObserver> m_accTemplatesObservableAdapter = new SyncObservableDelegate<IAccountTemplatesObserver>();
	private SyncObservableDelegate<IItspObserver> m_itspObservableAdapter = new SyncObservableDelegate<IItspObserver>();

	/**
	 * Order matters here. Branding must exist before the upgrade manager and the load read it. The
	 * reinit set must exist before initialize, because the initial commit can call
	 * fireOnSettingsChanged, which iterates that set. mController is still null, so no reinit is
	 * attempted during construction.
	 */
	public SettingsCtrl(Context context) {
		mContext = context;
		mBrandingManager = new BrandingManager(this);
		mSettingsUpgradeManager = new SettingsUpgradeManager(mContext, mBrandingManager.getBranding());
		initializeSettingsRequiringRestart();
		initialize();
	}

	/**
	 * Replaces the context given to the constructor and creates the AppFeaturesManager. Must run
	 * before initializeGuiKeys and before any set call, since both use that manager.
	 */
	@Override
	public void onStartCtrl(IController controller, Context context) {
		Stopwatch sw = new Stopwatch();
		mController = controller;
		mContext = context;
		mAppFeaturesManager = new AppFeaturesManager(mController, this);
		sw.stop("SettingsCtrl constructor");
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
	}

	/**
	 * Second loading stage. Branding GUI keys are initialised first, because loadSettingsPart2
	 * iterates branding.getGuiKeys() and the ItspManager is built from the same key map.
	 */
	@Override
	public void initializeGuiKeys(IGuiKeyMap guiKeyMap) {
		mBrandingManager.initGuiKeys(guiKeyMap, this, mSettingsUpgradeManager);
		mItspManager = new ItspManager(this, guiKeyMap, this, mBrandingManager);
		loadSettingsPart2();
	}

	/**
	 * Builds the group index before loading. Loading itself does not need the index, but
	 * fireOnSettingsChanged reads it through getSettingsByGroup.
	 */
	private void initialize() {
		for(ESetting setting : ESetting.values()) {
			if(!mSettingGroups.containsKey(setting.getGroup()))
				mSettingGroups.put(setting.getGroup(), new ArrayList<ESetting>());

			mSettingGroups.get(setting.getGroup()).add(setting);
		}
		loadSettings();
	}

	/**
	 * Commits with postprocess false because this runs from the constructor, when
	 * mAppFeaturesManager is still null and the dependency validation inside the commit would
	 * fail.
	 */
	private void loadSettings() {
		mSettingsUpgradeManager = new SettingsUpgradeManager(mContext,mBrandingManager.getBranding());
		SettingsUpdateTransaction updates = new SettingsUpdateTransaction();
		loadSettings(updates);
		updates.commitUpdates(false);
	}

	/**
	 * Picks each setting's value by precedence: stored data for persisted mutable settings, then
	 * the upgrade manager's old revision numbers for the two revision settings, then a cloned
	 * branding value, then the hardcoded default. Missing all of these is fatal. Values go
	 * straight into mSettings, so the upgrade steps after the loop can read every setting through
	 * the transaction's fallback, and only their adjustments remain pending in updates.
	 */
	private void loadSettings(SettingsUpdateTransaction updates) {

		mSettingsUpgradeManager = new SettingsUpgradeManager(mContext, mBrandingManager.getBranding());
		Branding branding = mBrandingManager.getBranding();

		// Cleared first so no value from an earlier load survives for a setting that this pass
		// fills differently.
		mSettings.clear();
		for(ESetting setting : ESetting.values()) {
			SettingValue settingValue;

			// Immutable settings are never taken from storage, so their branding or default value
			// wins on every load and is written out again.
			if (SettingsPersister.isPersisted(setting) && !setting.isImmutable()) {
				settingValue = setting.getType().getInstance();
				ArrayList<String> data = SettingsPersister.readRaw(setting);

				try {
					// The upgrade manager receives the raw strings before deserialisation. When it
					// returns true, the strings as they stand after that call are written back, so
					// the stored form is brought up to date.
					boolean upgradeReadData = mSettingsUpgradeManager.upgradeSettingOnRead(setting, data);

					String[] rawData = new String[data.size()];
					data.toArray(rawData);
					settingValue.deserialize(rawData);

					if(upgradeReadData)
						SettingsPersister.writeRaw(setting, rawData);
				}
				catch(RuntimeException e) {
					Log.e(TAG, "Error deserializing setting: " + setting.getName());
					throw e;
				}

				// Values read from the persister are not written back
				mSettings.put(setting, settingValue);
				continue;
			} else if (setting == ESetting.SettingsRevision) {
				settingValue = setting.getType().getInstance();
				settingValue.assign(mSettingsUpgradeManager.getOldSettingsRevision());
			} else if (setting == ESetting.AccSettingsRevision) {
				settingValue = setting.getType().getInstance();
				settingValue.assign(mSettingsUpgradeManager.getOldAccSettingsRevision());
			} else if (branding.containsSetting(setting)) {
				// Cloned because the private set assigns into the stored instance in place;
				// without the clone a later change would also alter the branding's own default.
				settingValue = branding.getSettingValue(setting).clone();
			} else if (setting.hasHardcodedDefaultValue()) {
				settingValue = setting.getType().getInstance();

				Object defaultValue = setting.getHardcodedDefaultValue();

				// A hardcoded default that is itself an ESetting means "use that other setting's
				// branding value", converted with a null type list before being assigned to this
				// setting's type.
				if (defaultValue instanceof ESetting) {
					settingValue.assign(branding.getSettingValue((ESetting) defaultValue).convert(null, (Type[]) null));
				} else {
					settingValue.assign(defaultValue);
				}
			} else {
				String errMsg = "Default value not defined for setting: " + setting.getName();
				Log.e(TAG, errMsg);
				throw new RuntimeException(errMsg);
			}

			mSettings.put(setting, settingValue);
			// Values not taken from storage are written to the persister here. The single flush
			// happens after the loop rather than once per setting.
			SettingsPersister.writeSettingValue(setting, settingValue);
		}

		SettingsPersister.flush();

		// Runs only after every setting is present in mSettings, because these steps read through
		// the transaction, whose getters fall back to mSettings.
		mSettingsUpgradeManager.upgradeSettings(updates);
		mSettingsUpgradeManager.applyForcedSettingValuesFromBranding(updates);
		mSettingsUpgradeManager.addMissingAccSettingDefaultValuesFromBranding(updates);

		// Clamps the two license values after the upgrades, reading through updates so upgraded
		// values are seen. For example, a threshold of 20 becomes 12 and an interval of 9000
		// becomes 7200, while 12 and 7200 are left alone.
		int marketLicenseFailuresTreshold = updates.getInt(ESetting.MarketLicenseFailuresTreshold);
		int marketLicenseFailuresRecheckInterval = updates.getInt(ESetting.MarketLicenseFailuresRecheckInterval);

		if (marketLicenseFailuresTreshold > 12)
			updates.set(ESetting.MarketLicenseFailuresTreshold, 12);

		if (marketLicenseFailuresRecheckInterval > 7200)
			updates.set(ESetting.MarketLicenseFailuresRecheckInterval, 7200);
	}

	/**
	 * Same precedence as loadSettings, but mSettings is neither cleared nor written. Every value
	 * goes into updates, so the final commit compares against the previous user's values and
	 * reports only the settings that really differ.
	 */
	private void reloadSettings(SettingsUpdateTransaction updates) {

		mSettingsUpgradeManager = new SettingsUpgradeManager(mContext, mBrandingManager.getBranding());
		Branding branding = mBrandingManager.getBranding();

		for(ESetting setting : ESetting.values()) {
			SettingValue settingValue;

			if (SettingsPersister.isPersisted(setting) && !setting.isImmutable()) {
				settingValue = setting.getType().getInstance();
				ArrayList<String> data = SettingsPersister.readRaw(setting);

				try {
					boolean upgradeReadData = mSettingsUpgradeManager.upgradeSettingOnRead(setting, data);

					String[] rawData = new String[data.size()];
					data.toArray(rawData);
					settingValue.deserialize(rawData);

					if(upgradeReadData)
						SettingsPersister.writeRaw(setting, rawData);
				}
				catch(RuntimeException e) {
					Log.e(TAG, "Error deserializing setting: " + setting.getName());
					throw e;
				}

				// Values read from the persister are not written back
				updates.set(setting, settingValue);
				continue;
			} else if (setting == ESetting.SettingsRevision) {
				settingValue = setting.getType().getInstance();
				settingValue.assign(mSettingsUpgradeManager.getOldSettingsRevision());
			} else if (setting == ESetting.AccSettingsRevision) {
				settingValue = setting.getType().getInstance();
				settingValue.assign(mSettingsUpgradeManager.getOldAccSettingsRevision());
			} else if (branding.containsSetting(setting)) {
				settingValue = branding.getSettingValue(setting).clone();
			} else if (setting.hasHardcodedDefaultValue()) {
				settingValue = setting.getType().getInstance();

				Object defaultValue = setting.getHardcodedDefaultValue();

				if (defaultValue instanceof ESetting) {
					settingValue.assign(branding.getSettingValue((ESetting) defaultValue).convert(null, (Type[]) null));
				} else {
					settingValue.assign(defaultValue);
				}
			} else {
				String errMsg = "Default value not defined for setting: " + setting.getName();
				Log.e(TAG, errMsg);
				throw new RuntimeException(errMsg);
			}

			updates.set(setting, settingValue);
			SettingsPersister.writeSettingValue(setting, settingValue);
		}

		SettingsPersister.flush();

		mSettingsUpgradeManager.upgradeSettings(updates);
		mSettingsUpgradeManager.applyForcedSettingValuesFromBranding(updates);
		mSettingsUpgradeManager.addMissingAccSettingDefaultValuesFromBranding(updates);

		int marketLicenseFailuresTreshold = updates.getInt(ESetting.MarketLicenseFailuresTreshold);
		int marketLicenseFailuresRecheckInterval = updates.getInt(ESetting.MarketLicenseFailuresRecheckInterval);

		if (marketLicenseFailuresTreshold > 12)
			updates.set(ESetting.MarketLicenseFailuresTreshold, 12);

		if (marketLicenseFailuresRecheckInterval > 7200)
			updates.set(ESetting.MarketLicenseFailuresRecheckInterval, 7200);
	}

	/**
	 * Used after initializeGuiKeys; the plain commitUpdates() validates dependent settings, so
	 * mAppFeaturesManager must already exist.
	 */
	private void loadSettingsPart2() {
		SettingsUpdateTransaction updates = new SettingsUpdateTransaction();
		loadSettingsPart2(updates);
		updates.commitUpdates();
	}

	private void loadSettingsPart2(SettingsUpdateTransaction updates) {
		Branding branding = mBrandingManager.getBranding();

		// GuiVisibilities can convert to null, so an empty map is used instead and filled from
		// branding.
		Map<String, EGuiVisibility> visibilities = updates.getMap(ESetting.GuiVisibilities, String.class, EGuiVisibility.class);
		if(visibilities == null)
			visibilities = new HashMap<String, EGuiVisibility>();

		for(IGuiKey guiKey : branding.getGuiKeys()) {
			// A visibility already stored for a key is kept unless the build revision is new, in
			// which case branding overwrites it. For example, a key stored as Hidden whose
			// branding says Visible stays Hidden on the same build and becomes Visible after an
			// update.
			if(!visibilities.containsKey(guiKey.getName()) || mSettingsUpgradeManager.isNewBuildRevision())
				visibilities.put(guiKey.getName(), branding.getGuiVisibility(guiKey));
		}

		// On this one device model the key named "VP8" is forced to Hidden, overriding both stored
		// and branding visibility.
		if(Utils.getDevice().getModel() == Device.EModel.SamsungGalaxyTab4_80)
			visibilities.put("VP8", EGuiVisibility.Hidden);

		updates.set(ESetting.GuiVisibilities, visibilities);

		mSettingsUpgradeManager.upgradeAccounts(updates);
		mSettingsUpgradeManager.applyForcedAccountSettingValuesFormBranding(updates);

		// Records the running build's revision as part of the same commit.
		updates.set(ESetting.BuildRevision, Utils.getRevision());

		// Runs after the upgrades and forced values, so features can override anything set earlier
		// in this transaction.
		mAppFeaturesManager.forceDependantSettingsValues(updates);

		// These read committed values through the controller's getInt, not the pending
		// transaction. A mismatch is only logged; loading continues.
		if(getInt(ESetting.SettingsRevision) != mSettingsUpgradeManager.getNewSettingsRevision())
			Log.e(TAG, "Settings revision upgrade failed!");

		if(getInt(ESetting.AccSettingsRevision) != mSettingsUpgradeManager.getNewAccSettingsRevision())
			Log.e(TAG, "Account settings revision upgrade failed!");
	}

	/**
	 * Switch settings persister to new user.
	 * Load appropriate settings from persister.
	 */
	@Override
	public void setUser(String user) {

		// For a non-empty user, values from the app-wide store (user "") are copied into that
		// user's store before reloading. A user never seen before receives every setting; a known
		// user receives only the globally persisted ones. An empty user just switches the
		// persister without copying.
		if (!TextUtils.isEmpty(user)) {
			SharedPreferencesSettingsPersister appUserWidePersister = new SharedPreferencesSettingsPersister(
					"settings",
					"");
			// Must be checked before setUser below, which switches the persister to this user.
			boolean newUser = !SettingsPersister.DefaultPersister
					.userExists(user);

			SettingsPersister.DefaultPersister.setUser(user);

			// New user is logging in for first time. First sync over global wide
			// preferences with incoming user.
			Set<ESetting> globalToSync = newUser ? EnumSet.allOf(ESetting.class)
					: mGlobalyPersistedSettings;

			for (ESetting setting : globalToSync) {
				SettingValue settingValue = appUserWidePersister
						.readSettingValue(setting);
				SettingsPersister.DefaultPersister.writeSettingValue(
						setting, settingValue);
			}
			SettingsPersister.DefaultPersister.flush();
		} else {
			SettingsPersister.DefaultPersister.setUser(user);
		}

		// Reload and second stage share one transaction, so switching users produces a single
		// change event covering every setting whose value differs from the previous user's.
		SettingsUpdateTransaction updates = new SettingsUpdateTransaction();
		reloadSettings(updates);
		loadSettingsPart2(updates);

		updates.commitUpdates();
	}

	/**
	 * Reads the value straight from the named user's stored settings without switching the current
	 * user. An unknown user falls back to the current in-memory value.
	 */
	@Override
	public String getStr(String user, ESetting setting) {
		if (SettingsPersister.DefaultPersister.userExists(user)) {
			SharedPreferencesSettingsPersister userPers = new SharedPreferencesSettingsPersister(
					"settings", user);

			String value = (String) userPers.readSettingValue(setting)
					.convert(null, String.class);
			return value;
		} else {
			return getStr(setting);
		}
	}

	/**
	 * Same lookup as getStr(user, setting), converting the stored value to Boolean; an unknown
	 * user falls back to the current value.
	 */
	@Override
	public boolean getBool(String user, ESetting setting) {
		if (SettingsPersister.DefaultPersister.userExists(user)) {
			SharedPreferencesSettingsPersister userPers = new SharedPreferencesSettingsPersister(
					"settings", user);

			boolean value = (Boolean) userPers.readSettingValue(setting)
					.convert(null, Boolean.class);
			return value;
		} else {
			return getBool(setting);
		}
	}

	/**
	 * Called from the constructor before anything can fire a change event, because
	 * fireOnSettingsChanged reads this set.
	 */
	private void initializeSettingsRequiringRestart() {
		mSettingsThatRequireSipStackReInit = EnumSet.noneOf(ESetting.class);

		mSettingsThatRequireSipStackReInit.add(ESetting.Allow3gCall);
		mSettingsThatRequireSipStackReInit.add(ESetting.ImPresence);
		mSettingsThatRequireSipStackReInit.add(ESetting.EncodeHashInUri);
		mSettingsThatRequireSipStackReInit.add(ESetting.AudioApiType);
		mSettingsThatRequireSipStackReInit.add(ESetting.PlaybackStream);
		mSettingsThatRequireSipStackReInit.add(ESetting.AudioSource);
		mSettingsThatRequireSipStackReInit.add(ESetting.ECAudioEffect);
		mSettingsThatRequireSipStackReInit.add(ESetting.NSAudioEffect);
		mSettingsThatRequireSipStackReInit.add(ESetting.ForceSoftwareAEC);
		mSettingsThatRequireSipStackReInit.add(ESetting.ForceSoftwareNS);
		mSettingsThatRequireSipStackReInit.add(ESetting.DnsServer3);
		mSettingsThatRequireSipStackReInit.add(ESetting.DnsServer4);
		mSettingsThatRequireSipStackReInit.add(ESetting.SipT1Timeout);
		mSettingsThatRequireSipStackReInit.add(ESetting.SipT2Timeout);
		mSettingsThatRequireSipStackReInit.add(ESetting.SipT4Timeout);
		mSettingsThatRequireSipStackReInit.add(ESetting.SipTDTimeout);
		mSettingsThatRequireSipStackReInit.add(ESetting.RTPPortStart);
		mSettingsThatRequireSipStackReInit.add(ESetting.RTPPortVideoStart);
		mSettingsThatRequireSipStackReInit.add(ESetting.RTPPortVideoEnd);
		mSettingsThatRequireSipStackReInit.add(ESetting.RTPPortAudioStart);
		mSettingsThatRequireSipStackReInit.add(ESetting.RTPPortAudioEnd);
		mSettingsThatRequireSipStackReInit.add(ESetting.SIPPortStart);
		mSettingsThatRequireSipStackReInit.add(ESetting.SIPPortEnd);
		mSettingsThatRequireSipStackReInit.add(ESetting.ForceAudioTrackApi);
		mSettingsThatRequireSipStackReInit.add(ESetting.PlayMusicOnHold);
		mSettingsThatRequireSipStackReInit.add(ESetting.NativeCallInterruption);
		mSettingsThatRequireSipStackReInit.add(ESetting.TelephonyCodecPayloadType);
	}

	@Override
	public ESetting[] getSettings() {
		return ESetting.values();
	}

	/**
	 * Returns a new array each call, or an empty array for a group with no settings, so callers
	 * can iterate without a null check.
	 */
	@Override
	public ESetting[] getSettingsByGroup(ESettingGroup group) {
		ArrayList<ESetting> settings = mSettingGroups.get(group);

		if(settings != null)
			return settings.toArray(new ESetting[settings.size()]);

		return new ESetting[0];
	}

	/**
	 * The cast is unchecked: a caller whose target type differs from what convert returns gets a
	 * ClassCastException at its own assignment, not here.
	 */
	private <T> T get(ESetting setting, Type... multi) {
		return (T)(mSettings.get(setting).convert(null, multi));
	}

	@Override
	public String getStr(ESetting setting) {
		return get(setting, String.class);
	}

	@Override
	public int getInt(ESetting setting) {
		return get(setting, Integer.class);
	}

	@Override
	public long getLong(ESetting setting) {
		return get(setting, Long.class);
	}

	@Override
	public float getFloat(ESetting setting) {
		return get(setting, Float.class);
	}

	@Override
	public boolean getBool(ESetting setting) {
		return get(setting, Boolean.class);
	}

	@Override
	public <T extends Enum<?>> T getEnum(ESetting setting, Type clazz) {
		return get(setting, clazz);
	}

	@Override
	public <T> List<T> getList(ESetting setting, Type clazz) {
		// The value is converted into a List of the given element type; as with get, the cast is
		// unchecked.
		return (List<T>)mSettings.get(setting).convert(null, List.class, clazz);
	}

	@Override
	public <K, V> Map<K, V> getMap(ESetting setting, Type keyClazz, Type valueClazz) {
		return (Map<K, V>)mSettings.get(setting).convert(null, Map.class, keyClazz, valueClazz);
	}

	/**
	 * Returns the live instance held in mSettings, so changing it bypasses persistence and change
	 * events.
	 */
	@Override
	public SettingValue getSettingValue(ESetting setting) {
		return mSettings.get(setting);
	}

	/**
	 * Clones the old value, assigns the new one into the existing instance, then compares the two.
	 * Dependency validation and the static-class update run on every call, but persisting,
	 * flushing, notifying and app-wide mirroring happen only when the value changed. For example,
	 * setting a boolean that is already true does nothing beyond validation.
	 */
	private void set(ESetting setting, Object value) {
		if(setting == null) {
			Log.e(TAG, "set(ESetting setting, Object value) - setting is null.");
			throw new RuntimeException("set(ESetting setting, Object value) - setting is null.");
		}

		SettingValue currentValue = mSettings.get(setting);
		SettingValue oldValue = currentValue.clone();
		currentValue.assign(value);

		mAppFeaturesManager.valideateDependantSetting(setting, currentValue);
		updateStaticClasses(setting, value);
		if(!currentValue.equals(oldValue)) {
			SettingsPersister.writeSettingValue(setting, currentValue);
			SettingsPersister.flush();
			fireOnSettingsChanged(EnumSet.of(setting));
			// Globally persisted settings are also stored app-wide, outside the current user
			if (mGlobalyPersistedSettings.contains(setting)
					&& !setting.getPersister().getUser().equals("")) {
				SharedPreferencesSettingsPersister appUserWidePersister = new SharedPreferencesSettingsPersister(
						"settings",
						"");

				appUserWidePersister.writeSettingValue(setting, currentValue);
				appUserWidePersister.flush();
			}
		}
	}

	@Override
	public void set(ESetting setting, String value) {
		set(setting, (Object)value);
	}

	@Override
	public void set(ESetting setting, Boolean value) {
		set(setting, (Object)value);
	}

	/**
	 * Boxed explicitly so this call reaches the Object overload instead of resolving to another
	 * set overload.
	 */
	@Override
	public void set(ESetting setting, int value) {
		set(setting, Integer.valueOf(value));
	}

	@Override
	public void set(ESetting setting, long value) {
		set(setting, Long.valueOf(value));
	}

	@Override
	public void set(ESetting setting, Variant value) {
		set(setting, (Object)value);
	}

	@Override
	public <T extends Enum<?>> void set(ESetting setting, T value) {
		set(setting, (Object)value);
	}

	@Override
	public <T> void set(ESetting setting, List<T> value) {
		set(setting, (Object)value);
	}

	/**
	 * A container setting given a simple, non-container value is assigned through the Object path.
	 * Otherwise the value must be non-null and of exactly the setting's type, and that instance
	 * itself becomes the live value without a copy.
	 */
	@Override
	public void set(ESetting setting, SettingValue value) {
		if(setting == null) {
			Log.e(TAG, "set(ESetting setting, SettingValue value) - setting is null.");
			throw new RuntimeException("set(ESetting setting, SettingValue value) - setting is null.");
		}

		if(setting.getType().equals(SettingType.Container()) && value.getType().isSimpleSetting() && !value.getType().equals(SettingType.Container())) {
			set(setting, (Object)value);
		} else {
			if(value == null) {
				Log.e(TAG, "set(ESetting setting, SettingValue value) - value is null.");
				throw new RuntimeException("set(ESetting setting, SettingValue value) - value is null.");
			}

			if(!setting.getType().equals(value.getType())) {
				Log.e(TAG, "set(ESetting setting, SettingValue value) - incompatible setting types.");
				throw new RuntimeException("set(ESetting setting, SettingValue value) - incompatible setting types.");
			}

			// put returns the previous value, and the comparison is against that previous value,
			// so persisting and notifying happen only on a real change.
			if(!mSettings.put(setting, value).equals(value)) {
				SettingsPersister.writeSettingValue(setting, value);
				SettingsPersister.flush();
				fireOnSettingsChanged(EnumSet.of(setting));
				// Globally persisted settings are also stored app-wide, outside the current user
				if (mGlobalyPersistedSettings.contains(setting)
						&& !setting.getPersister().getUser().equals("")) {
					SharedPreferencesSettingsPersister appUserWidePersister = new SharedPreferencesSettingsPersister(
							"settings",
							"");

					appUserWidePersister.writeSettingValue(setting, value);
					appUserWidePersister.flush();
				}
			}
		}
	}

	@Override
	public <K, V> void set(ESetting setting, Map<K, V> value) {
		set(setting, (Object)value);
	}

	/**
	 * Each call returns an independent buffer; nothing reaches mSettings until its commit methods
	 * are called.
	 */
	@Override
	public SettingsUpdateTransaction startUpdateTransaction() {
		return new SettingsUpdateTransaction();
	}

	/**
	 * One observer can implement several of these interfaces and is then registered with every
	 * matching adapter; detachObserver mirrors this.
	 */
	@Override
	public void attachObserver(ISettingsCtrlObserver observer) {
		if(observer instanceof ISettingsObserver)
			m_settingsObservableAdapter.attachObserver((ISettingsObserver)observer);

		if(observer instanceof IAccountTemplatesObserver)
			m_accTemplatesObservableAdapter.attachObserver((IAccountTemplatesObserver)observer);

		if(observer instanceof IItspObserver)
			m_itspObservableAdapter.attachObserver((IItspObserver)observer);
	}

	@Override
	public void detachObserver(ISettingsCtrlObserver observer) {
		if(observer instanceof ISettingsObserver)
			m_settingsObservableAdapter.detachObserver((ISettingsObserver)observer);

		if(observer instanceof IAccountTemplatesObserver)
			m_accTemplatesObservableAdapter.detachObserver((IAccountTemplatesObserver)observer);

		if(observer instanceof IItspObserver)
			m_itspObservableAdapter.detachObserver((IItspObserver)observer);
	}

	/**
	 * Goes through the base class's adapter, which is separate from the three adapters declared in
	 * this class.
	 */
	@Override
	public void notifyObserver(INotificationAction<ISettingsCtrlObserver> action) {
		m_observableAdapter.notifyObserver(action);
	}

	public void notifySettingsObserver(INotificationAction<ISettingsObserver> action, Set<ESetting> settings) {
		m_settingsObservableAdapter.notifyObserver(action, settings);
	}

	public void notifyAccTemplatesObserver(INotificationAction<IAccountTemplatesObserver> action) {
		m_accTemplatesObservableAdapter.notifyObserver(action);
	}

	public void notifyItspObserver(INotificationAction<IItspObserver> action) {
		m_itspObservableAdapter.notifyObserver(action);
	}

	@Override
	public void attachObserver(ISettingsObserver observer, ESettingGroup... order) {
		m_settingsObservableAdapter.attachObserver(observer, order);
	}

	private boolean isGroupSettingChanged(ESettingGroup group, Set<ESetting> changedSettings) {
		return isGroupSettingChanged(getSettingsByGroup(group), changedSettings);
	}

	/**
	 * Returns true as soon as any listed setting is in the changed set; an empty list gives false.
	 */
	private boolean isGroupSettingChanged(ESetting[] settings, Set<ESetting> changedSettings) {
		boolean found = false;
		for(ESetting setting : settings) {
			if(changedSettings.contains(setting)) {
				found = true;
				break;
			}
		}

		return found;
	}

	/**
	 * When the current strategy is not among those matching the element settings, two cases
	 * follow. If the strategy itself changed, it is applied to the elements. If an element changed
	 * instead, the first matching strategy is chosen, or Custom when none match or Custom is
	 * selected. For example, toggling an element under strategy A so that it matches only B
	 * switches to B. Whenever the result is Custom, the element values are saved in
	 * TravStrategyUser.
	 */
	private void ensureTravStratSettingsAreConsistent(Set<ESetting> changedSettings, ISettings<ESetting> updates) {
		ETravStrategy newTravStrat = updates.getEnum(ESetting.NetworkTravStrategy, ETravStrategy.class);

		Set<ETravStrategy> matchingStrategies = ETravStrategy.determineStrategy(updates);

		if(!matchingStrategies.contains(getEnum(ESetting.NetworkTravStrategy, ETravStrategy.class))) {
			if(changedSettings.contains(ESetting.NetworkTravStrategy) && newTravStrat != null)
				newTravStrat.applyStrategy(updates); // Apply new strategy
			else if(isGroupSettingChanged(ETravStrategyElem.getAllSettings(), changedSettings)) {
				if(matchingStrategies.size() > 0 && newTravStrat != ETravStrategy.Custom)
					updates.set(ESetting.NetworkTravStrategy, matchingStrategies.iterator().next());
				else
					updates.set(ESetting.NetworkTravStrategy, ETravStrategy.Custom);
			}
		}

		if(ETravStrategy.Custom == updates.getEnum(ESetting.NetworkTravStrategy, ETravStrategy.class)) {
			Map<ETravStrategyElem, Boolean> map = ETravStrategyElem.getValuesMap(updates);

			updates.set(ESetting.TravStrategyUser, map);
		}
	}

	/**
	 * The set passed in is extended with any settings corrected by the traversal reconciliation,
	 * so callers must pass a mutable set. Those corrections are committed without a nested event
	 * and reported in this same event.
	 */
	private void fireOnSettingsChanged(final Set<ESetting> changedSettings) {

		if(isGroupSettingChanged(ESettingGroup.TravStrategySettings, changedSettings)) {
			SettingsUpdateTransaction updates = new SettingsUpdateTransaction();
			ensureTravStratSettingsAreConsistent(changedSettings, updates);

			Set<ESetting> newChangedKeys = updates.commitUpdatesWithoutFiringEvent();

			for(ESetting changedKey : newChangedKeys) {
				changedSettings.add(changedKey);
			}
		}

		// With no active call the reinit runs at once. During a call it is flagged and this
		// controller attaches to the phone controller, so onPhoneStateChanged can run it after the
		// last call ends. With no controller or phone controller, nothing happens.
		boolean sipStackReinitRequired = false;

		for(ESetting setting : changedSettings) {
			if(mSettingsThatRequireSipStackReInit.contains(setting)) {
				sipStackReinitRequired = true;
				break;
			}
		}
		
		if(sipStackReinitRequired && mController != null) {
			@SuppressWarnings("unchecked")
			IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> pcc = mController.getPhoneCtrl();
			
			if(pcc != null) {
				if (pcc.getEvents().getCallCount() == 0) {
					Log.d(TAG, "Settings that require reinit changed. Calling reinit.");
					IAccountsCtrlActions ac = (IAccountsCtrlActions) mController.getAccountsCtrl().getEvents();
					ac.reInit();
				} else {
					Log.d(TAG, "Settings that require reinit changed. Scheduling reinit after call.");
					mSipStackReInitScheduled = true;
					pcc.getObservable().attachObserver((IPhoneCtrlObserver)this);
				}
			}
		}

		// Observers are always called on the main thread. A change made elsewhere is logged with
		// the current stack trace and the notification is posted, so it arrives after this method
		// returns.
		if(Threading.isOnMainThread()) {
			notifySettingsObserver(new INotificationAction<ISettingsObserver>() {
				@Override
				public void execute(ISettingsObserver observer) {
					observer.onSettingsChanged(changedSettings);
				}
			}, changedSettings);
		}
		else {
			final StringBuilder sb = new StringBuilder();
			for(StackTraceElement ste : new java.lang.Throwable().getStackTrace())
				sb.append(ste.toString()).append("\n");


			Log.w(TAG, "Settings changed out of main thread context: \n" + sb.toString());

			// Observers are notified on the main thread
			Threading.executeOnMainThread(new Runnable() {
				@Override
				public void run() {
					notifySettingsObserver(new INotificationAction<ISettingsObserver>() {
						@Override
						public void execute(ISettingsObserver observer) {
							observer.onSettingsChanged(changedSettings);
						}
					}, changedSettings);
				}
			});
		}

		// Codec priorities and per-codec enable flags are logged after any change to them, reading
		// the already committed values.
		if(codecSettingsChanged(changedSettings)) {
			logCodecSettings();
		}
	}

	private void fireOnAccTemplateAdded(final AccTemplate template) {
		notifyAccTemplatesObserver(new INotificationAction<IAccountTemplatesObserver>() {
			@Override
			public void execute(IAccountTemplatesObserver observer) {
				observer.onAccTemplateAdded(template);
			}
		});
	}

	private void fireOnAccTemplateRemoved(final AccTemplate template) {
		notifyAccTemplatesObserver(new INotificationAction<IAccountTemplatesObserver>() {
			@Override
			public void execute(IAccountTemplatesObserver observer) {
				observer.onAccTemplateRemoved(template);
			}
		});
	}

	private void fireOnAccTemplateChanged(final AccTemplate template) {
		notifyAccTemplatesObserver(new INotificationAction<IAccountTemplatesObserver>() {
			@Override
			public void execute(IAccountTemplatesObserver observer) {
				observer.onAccTemplateChanged(template);
			}
		});
	}

	private void fireOnItspResult(final EItspResult itspResult) {
		notifyItspObserver(new INotificationAction<IItspObserver>() {
			@Override
			public void execute(IItspObserver observer) {
				observer.onItspResult(itspResult);
			}
		});
	}

	/**
	 * Returns null for a name that has no stored visibility.
	 */
	@Override
	public EGuiVisibility getGuiVisibility(String name) {
		Map<String, EGuiVisibility> visibilities = getMap(ESetting.GuiVisibilities, String.class, EGuiVisibility.class);

		return visibilities.get(name);
	}

	@Override
	public EGuiVisibility getGuiVisibility(IGuiKey guiKey) {
		return getGuiVisibility(guiKey.getName());
	}

	@Override
	public EGuiVisibility getGuiVisibility(int guiKey) {
		// A numeric key is resolved to its name through the branding key map, then looked up like
		// a named key.
		return getGuiVisibility(mBrandingManager.getGuiKeyMap().getGuiKey(guiKey).getName());
	}

	@Override
	public void onAccTemplateAdded(AccTemplate template) {
		fireOnAccTemplateAdded(template);
	}

	@Override
	public void onAccTemplateRemoved(AccTemplate template) {
		fireOnAccTemplateRemoved(template);
	}

	@Override
	public void onAccTemplateChanged(AccTemplate template) {
		fireOnAccTemplateChanged(template);
	}

	@Override
	public void onItspResult(EItspResult itspResult) {
		fireOnItspResult(itspResult);
	}

	@Override
	public Branding getBranding() {
		return mBrandingManager.getBranding();
	}

	/**
	 * Branding doubles as the reader of default values, the same source loading uses before
	 * falling back to hardcoded defaults.
	 */
	@Override
	public ISettingsReader<ESetting> getDefaultValues() {
		return mBrandingManager.getBranding();
	}

	@Override
	public AccTemplate getGenericTemplate(EAccountType accType) {
		return mBrandingManager.getGenericTemplate(accType);
	}

	@Override
	public AccTemplate getProvisionedTemplate(EAccountType accType) {
		return mBrandingManager.getProvisionedTemplate(accType);
	}

	@Override
	public List<AccTemplate> getAccountTemplates() {
		return mBrandingManager.getAccountTemplates();
	}

	@Override
	public List<AccTemplate> getAccountTemplates(EAccTemplateType... types) {
		return mBrandingManager.getAccountTemplates(types);
	}

	@Override
	public List<AccTemplate> getAccountTemplates(EAccountType accType, EAccTemplateType templType) {
		return mBrandingManager.getAccountTemplates(accType, templType);
	}

	@Override
	public AccTemplate getAccountTemplate(Account acc) {
		return mBrandingManager.getAccountTemplate(acc);
	}


	/**
	 * Uses the same default precedence as loading, minus stored data and revision numbers.
	 * Settings with no default are logged and skipped rather than aborting. All the resets are
	 * committed together, so one change event covers them.
	 */
	@Override
	public void resetToDefaults(List<ESetting> settings) {
		SettingsUpdateTransaction updates = startUpdateTransaction();

		Branding branding = getBranding();

		for (ESetting setting : settings) {
			SettingValue defaultValue;

			if (branding.containsSetting(setting)) {
				defaultValue = branding.getSettingValue(setting).clone();
			} else if (setting.hasHardcodedDefaultValue()) {
				defaultValue = setting.getType().getInstance();

				Object defaultVal = setting.getHardcodedDefaultValue();

				if (defaultVal instanceof ESetting) {
					defaultValue.assign(branding.getSettingValue((ESetting) defaultVal).convert(null, (Type[]) null));
				} else {
					defaultValue.assign(defaultVal);
				}
			} else {
				defaultValue = null;
				Log.e(TAG, "Default value not defined for setting: " + setting.getName());
			}

			if (defaultValue != null)
				updates.set(setting, defaultValue);
		}

		updates.commitUpdates();
	}

	@Override
	public boolean isItspRefreshed() {
		return mItspManager.isRefreshed();
	}

	@Override
	public void scheduleItspRefresh() {
		mItspManager.scheduleRefresh();
	}

	@Override
	public void refreshItsp() {
		mItspManager.refresh();
	}

	@Override
	public boolean checkAppFeature(ESetting feature) {
		return mAppFeaturesManager.checkFeature(feature);
	}

	@Override
	public ISettingsCtrlActions getEvents() {
		return this;
	}

	/**
	 * Buffers setting changes apart from mSettings. Its getters return the buffered value if
	 * present, else the committed one, so code such as the upgrade steps sees its own pending
	 * writes. Committing or rolling back clears the buffer, so the instance can be reused.
	 */
	public class SettingsUpdateTransaction implements ISettings<ESetting> {
		private EnumMap<ESetting, SettingValue> updates;

		public SettingsUpdateTransaction() {
			updates = new EnumMap<ESetting, SettingValue>(ESetting.class);
		}

		/**
		 * Creates a fresh instance the first time a setting is buffered, so the committed value is
		 * never modified; later sets of the same setting overwrite that buffered instance.
		 */
		private void set(ESetting setting, Object value) {
			if(setting == null) {
				Log.e(TAG, "set(ESetting setting, Object value) - setting is null.");
				throw new RuntimeException("set(ESetting setting, Object value) - setting is null.");
			}

			SettingValue currentValue = updates.get(setting);
			if(currentValue == null) {
				currentValue = setting.getType().getInstance();
				updates.put(setting, currentValue);
			}

			currentValue.assign(value);
		}

		@Override
		public void set(ESetting setting, String value) {
			set(setting, (Object)value);
		}

		@Override
		public void set(ESetting setting, Boolean value) {
			set(setting, (Object)value);
		}

		@Override
		public void set(ESetting setting, int value) {
			set(setting, Integer.valueOf(value));
		}

		@Override
		public void set(ESetting setting, long value) {
			set(setting, Long.valueOf(value));
		}

		@Override
		public void set(ESetting setting, Variant value) {
			set(setting, (Object)value);
		}

		@Override
		public <T extends Enum<?>> void set(ESetting setting, T value) {
			set(setting, (Object)value);
		}

		@Override
		public <T> void set(ESetting setting, List<T> value) {
			set(setting, (Object)value);
		}

		@Override
		public void set(ESetting setting, SettingValue value) {
			if(setting == null) {
				Log.e(TAG, "set(ESetting setting, Object value) - setting is null.");
				throw new RuntimeException("set(ESetting setting, Object value) - setting is null.");
			}

			if(value == null) {
				Log.e(TAG, "set(ESetting setting, SettingValue value) - value is null.");
				throw new RuntimeException("set(ESetting setting, SettingValue value) - value is null.");
			}

			if(!setting.getType().equals(value.getType())) {
				Log.e(TAG, "set(ESetting setting, SettingValue value) - incompatible setting types.");
				throw new RuntimeException("set(ESetting setting, SettingValue value) - incompatible setting types.");
			}

			// Cloned so later changes to the caller's object cannot alter the buffered value.
			updates.put(setting, value.clone());
		}

		@Override
		public <K, V> void set(ESetting setting, Map<K, V> value) {
			set(setting, (Object)value);
		}

		public boolean commitUpdates() {
			return commitUpdates(true);
		}
		
		/**
		 * Returns true only if at least one setting actually changed, and fires the change event
		 * only then.
		 */
		public boolean commitUpdates(boolean postprocess) {
			Set<ESetting> changedSettings = commitUpdatesWithoutFiringEvent(postprocess);

			if(changedSettings.size() > 0)
				fireOnSettingsChanged(changedSettings);

			return changedSettings.size() > 0;
		}

		public Set<ESetting> commitUpdatesWithoutFiringEvent() {
			return commitUpdatesWithoutFiringEvent(true);
		}
		
		/**
		 * Each buffered instance replaces the live one in mSettings. Equality with the old value
		 * decides whether it is persisted and reported; the flush happens once, only if something
		 * changed. Static classes are updated for every buffered setting, changed or not. With
		 * postprocess false the feature validation is skipped, which construction relies on.
		 */
		public Set<ESetting> commitUpdatesWithoutFiringEvent(boolean postprocess) {
			Set<ESetting> changedSettings = EnumSet.noneOf(ESetting.class);

			if(updates.size() == 0) {
				return changedSettings;
			}

			ESetting setting;
			SettingValue value;
			SettingValue oldValue;
			for(Iterator<ESetting> it = updates.keySet().iterator(); it.hasNext(); ) {
				setting = it.next();
				value = updates.get(setting);

				if(postprocess)
				  mAppFeaturesManager.valideateDependantSetting(setting, value);

				oldValue = mSettings.put(setting, value);
				updateStaticClasses(setting, value);

				// An old value of null compares unequal, so a setting missing from mSettings is
				// treated as changed.
				if(!value.equals(oldValue)) {
					SettingsPersister.writeSettingValue(setting, value);
					changedSettings.add(setting);

					// Globally persisted settings are also stored app-wide, outside the current user
					if (mGlobalyPersistedSettings.contains(setting)
							&& !setting.getPersister().getUser().equals("")) {
						SharedPreferencesSettingsPersister appUserWidePersister = new SharedPreferencesSettingsPersister(
								"settings",
								"");

						appUserWidePersister.writeSettingValue(setting, value);
						appUserWidePersister.flush();
					}
				}
			}

			if(changedSettings.size() > 0)
				SettingsPersister.flush();

			updates.clear();
			
			return changedSettings;
		}

		public void rollbackUpdates() {
			updates.clear();
		}

		/**
		 * Falls back to the committed value when the setting is not buffered; the same fallback is
		 * repeated in getList, getMap and getSettingValue.
		 */
		private <T> T get(ESetting setting, Type... multi) {
			SettingValue value = updates.get(setting);

			if(value == null)
				value = mSettings.get(setting);

			return (T)(value.convert(null, multi));
		}

		@Override
		public String getStr(ESetting setting) {
			return get(setting, String.class);
		}

		@Override
		public int getInt(ESetting setting) {
			return get(setting, Integer.class);
		}

		@Override
		public long getLong(ESetting setting) {
			return get(setting, Long.class);
		}

		@Override
		public float getFloat(ESetting setting) {
			return get(setting, Float.class);
		}

		@Override
		public boolean getBool(ESetting setting) {
			return get(setting, Boolean.class);
		}

		@Override
		public <T extends Enum<?>> T getEnum(ESetting setting, Type clazz) {
			return get(setting, clazz);
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T> List<T> getList(ESetting setting, Type clazz) {
			SettingValue value = updates.get(setting);

			if(value == null)
				value = mSettings.get(setting);

			return (List<T>)value.convert(null, List.class, clazz);
		}

		@SuppressWarnings("unchecked")
		@Override
		public <K, V> Map<K, V> getMap(ESetting setting, Type keyClazz, Type valueClazz) {
			SettingValue value = updates.get(setting);

			if(value == null)
				value = mSettings.get(setting);

			return (Map<K, V>)value.convert(null, Map.class, keyClazz, valueClazz);
		}

		@Override
		public SettingValue getSettingValue(ESetting setting) {
			SettingValue value = updates.get(setting);

			if(value == null)
				value = mSettings.get(setting);

			return value;
		}
	}

	/**
	 * Requires both the feature flag and the user switch. It also needs a free or trial base
	 * license, auto-buy, or a completed purchase; the billing controller is consulted only when
	 * the cheaper checks all fail.
	 */
	@Override
	public boolean isBroadworksEnabled() {
		return getBool(ESetting.FeatureBroadWorks) &&
				getBool(ESetting.BroadWorksEnabled) &&
				(LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eFree ||
				LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial ||
				getBool(ESetting.FeatureAutoBuyBW) ||
				((IBillingCtrlActions)mController.getBillingCtrl().getEvents()).isPurchased(EBillingItem.BroadWorksFeature));
	}

	/**
	 * Finds the account stored as the BroadWorks account, or else the primary account, whose
	 * nickname is then stored as the BroadWorks account id. If either BroadWorks credential is
	 * empty, both are filled by priority: manually entered XSI credentials, then the account's own
	 * auth credentials when no provisioning username exists, otherwise the provisioning
	 * credentials. The account is then saved.
	 */
	@Override
	public Account getBroadWorksAccount() throws BroadWorksException {
		IAccountsCtrlActions events = (IAccountsCtrlActions)mController.getAccountsCtrl().getEvents();

		Account acc = events.getAccount(getStr(ESetting.BroadWorksAccountId));

		if(acc == null) {
			acc = events.getPrimaryAccount();

			// Without any account there is nothing to fall back to, so the caller gets a checked
			// exception instead of null.
			if(acc == null)
				throw new BroadWorksException("No BroadWorks and no primary account defined.");

			set(ESetting.BroadWorksAccountId, acc.getStr(EAccSetting.Nickname));
		}

		if(    TextUtils.isEmpty(acc.getStr(EAccSetting.BwUserName))
				|| TextUtils.isEmpty(acc.getStr(EAccSetting.BwPassword))) {
			if (!TextUtils.isEmpty(getStr(ESetting.BroadWorksXsiUsername))
					&& !TextUtils.isEmpty(getStr(ESetting.BroadWorksXsiPassword))) {
				// If the user manually enters Broadworks credentials, we use
				// them
				acc.set(EAccSetting.BwUserName, getStr(ESetting.BroadWorksXsiUsername));
				acc.set(EAccSetting.BwPassword, getStr(ESetting.BroadWorksXsiPassword));
			} else if (TextUtils.isEmpty(getStr(ESetting.ProvisioningUsername))) {
				//if no provisioning username is specified, and Broadworks
				//credentials are not manually specified, we assume the account
				//registration credentials are the same as Broadworks credentials
				acc.set(EAccSetting.BwUserName, acc.getStr(EAccSetting.AuthName));
				acc.set(EAccSetting.BwPassword, acc.getStr(EAccSetting.Password));
			}
			else {
				//if no credentials are manually specified but a provisioning username
				//is specified, use provisioning credentials for Broadworks
				acc.set(EAccSetting.BwUserName, getStr(ESetting.ProvisioningUsername));
				acc.set(EAccSetting.BwPassword, getStr(ESetting.ProvisioningPassword));
			}

			events.changeAccount(acc, true);
		}

		return acc;
	}

	@Override
	public void OnDisplayMessage(String message) {
		// not interested
	}

	/**
	 * Only meaningful after fireOnSettingsChanged attached this controller during a call. Once no
	 * calls remain it detaches, and it runs the deferred reinit only if one was flagged.
	 */
	@Override
	public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState data) {
		IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> pcc = mController.getPhoneCtrl();

		if (pcc.getEvents().getCallCount() == 0) {
			pcc.getObservable().detachObserver((IPhoneCtrlObserver) this);

			if (mSipStackReInitScheduled) {
				Log.d(TAG, "Call ended, executing scheduled reinit.");
				IAccountsCtrlActions ac = (IAccountsCtrlActions) mController.getAccountsCtrl().getEvents();
				ac.reInit();
				mSipStackReInitScheduled = false;
			}
		}
	}

	@Override
	public void OnUIEventCallback(int eventId, Object[] eventParam1) {
		// not interested
	}

	@Override
	public void OnPktLossInfo(int loss) {
		// not interested
	}

	@Override
	public void onPoorNetworkQuality(boolean isPoor) {
		// not interested
	}

	@Override
	public void onCallQualityChanged(int quality) {
		// not interested
	}

	@Override
	public void OnNewCommLog(ICommLog log) {
		// not interested
	}

	@Override
	public void OnMissedCall() {
		// not interested
	}

	@Override
	public void OnGoodQualityProven() {
		// not interested
	}

	@Override
	public void OnPowerManagerActivate() {
		// not interested
	}

	@Override
	public void OnPowerManagerDeactivate() {
		// not interested
	}

	@Override
	public void OnKeyguardEnable() {
		// not interested
	}

	@Override
	public void OnKeyguardDisable() {
		// not interested
	}

	@Override
	public void onIncomingCallUiNeeded() {
		// not interested
	}

	@Override
	public void OnManualHandoff(boolean isManual) {
		// not interested
	}

	@Override
	public boolean genbandEnabled() {
		return getBool(ESetting.FeatureGenband);
	}

	@Override
	public boolean isPrefixCallingEnabled() {
		// Both the feature flag and the user switch must be on; the same two-flag pattern holds
		// for call recording below.
		return getBool(ESetting.FeatureCustomPrefixCalling) && getBool(ESetting.CustomPrefixCallingEnabled);
	}

	@Override
	public boolean isCallbackEnabled() {
		// The feature also needs a non-empty callback URL; call park likewise needs both an
		// extension and a location.
		return getBool(ESetting.FeatureCallBack) && !TextUtils.isEmpty(getStr(ESetting.CallBackUrl));
	}

	@Override
	public boolean isCallParkEnabled() {
		return getBool(ESetting.FeatureCallPark) && !TextUtils.isEmpty(getStr(ESetting.CallParkExtension)) && !TextUtils.isEmpty(getStr(ESetting.CallParkLocation));
	}

	@Override
	public boolean isPullCallEnabled() {
		return getBool(ESetting.FeaturePullCall);
	}

	@Override
	public boolean areSimplifiedServiceMessagesEnabled() {
		// Besides both flags, this is limited to the Android Market base license, so free or trial
		// builds never enable it.
		return getBool(ESetting.FeatureSimplifiedServiceMessages) && getBool(ESetting.SsmEnabled)
				&& LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eAndroidMarket;
	}
	@Override
	public SettingsUpgradeManager getSettingsUpgradeManager(){
		return mSettingsUpgradeManager;		
	}
	@Override
	public boolean ldapEnabled() {
		return getBool(ESetting.LdapEnabled);
	}

	@Override
	public boolean callRecordingEnabled() {
		return getBool(ESetting.FeatureCallRecording) && getBool(ESetting.CallRecordingEnabled);
	}

	@Override
	public boolean remoteDebugEnabled() {
		// Requires the feature flag and a non-empty remote debug URL.
		return getBool(ESetting.FeatureRemoteDebug) && !TextUtils.isEmpty(getStr(ESetting.RemoteDebugUrl));
	}

	/**
	 * Builds one debug line per network in the form NAME(enabled;priority) for each codec type,
	 * separated by commas. A codec missing from the priority map prints its priority as null.
	 */
	private void logCodecSettings() {
		Map<ECodecType, Integer> cell = getMap(ESetting.CodecPrioritiesCell, ECodecType.class, Integer.class);
		Map<ECodecType, Integer> wifi = getMap(ESetting.CodecPrioritiesWifi, ECodecType.class, Integer.class);
		ECodecType[] types = ECodecType.values();

		String msg = "Cell codecs: ";

		for(int i = 0 ; i < types.length ; ++i) {
			if(i > 0) msg += ", ";
			msg += types[i].name() + "(" + getBool(types[i].getCellSetting()) + ";" + cell.get(types[i]) + ")";
		}

		Log.d(TAG, msg);

		msg = "Wifi codecs: ";

		for(int i = 0 ; i < types.length ; ++i) {
			if(i > 0) msg += ", ";
			msg += types[i].name() + "(" + getBool(types[i].getWifiSetting()) + ";" + wifi.get(types[i]) + ")";
		}

		Log.d(TAG, msg);
	}

	/**
	 * True when either priority map or any per-codec setting is in the changed set, which decides
	 * whether fireOnSettingsChanged logs codec settings.
	 */
	private boolean codecSettingsChanged(Set<ESetting> changedSettings) {
		if(changedSettings.contains(ESetting.CodecPrioritiesCell) || changedSettings.contains(ESetting.CodecPrioritiesWifi)) {
			return true;
		}

		for(ESetting setting : changedSettings) {
			if(ECodecType.isCodecSetting(setting))
				return true;
		}

		return false;
	}

	@Override
	public void OnWiredHeadsetStateChanged(boolean plugged) {
		// won't use it here
	}

	@Override
	public void OnBluetoothStateChanged(boolean enabled) {
		// won't use it here
	}

	@Override
	public void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType connType) {
		// won't use it here
	}

	@Override
	public void OnCallDataUpdated(CallData callData) {
		// won't use it here
	}

	@Override
	public void OnNativeCallTerminated() {
		// not interested
	}

	@Override
	public void OnVQmonServerPostFinished(boolean success, Exception e) {
		// not interested
	}

	@Override
	public void onMicrophoneMuteChanged() {
		// not interested
	}

	@Override
	public void onForceCallUi() {
		// do nothing
	}

	/**
	 * Pushes the VerboseLogging value into the logger. The value may arrive as a raw Boolean from
	 * the private set or as a SettingBoolean from a transaction commit, and any other type is
	 * ignored. SIP stack logging is toggled only where Utils.canDisableLogs allows it.
	 */
	private void updateStaticClasses(ESetting setting, Object value) {
		boolean handled = true;

		if(setting == ESetting.VerboseLogging) {
			boolean verboseLogging = false;

			if(value instanceof Boolean)
				verboseLogging = (Boolean)value;
			else if(value instanceof SettingBoolean)
				verboseLogging = ((SettingBoolean)value).getValue();
			else
				handled = false;

			if(handled) {
				Log.d(TAG, "VerboseLogging = " + verboseLogging);
				Log.setVerbose(verboseLogging);
				if(Utils.canDisableLogs())
					SipStackManager.getInstance().setLoggingEnabled(verboseLogging);
			}
		}
	}
}
