/*
 * Keeps no settings of its own: the constructor takes the settings controller from the root
 * controller and attaches to it, and onUiCtrlShutDown detaches it, so change events flow in only
 * between those two calls. Each change goes from onSettingsChanged into the observer delegate.
 * Reads, writes, defaults, transactions and feature checks pass straight to the settings
 * controller. The GUI key map and the bulk GUI visibilities instead go to the ClientConfig
 * singleton.
 */
package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.SettingsObservableDelegate;
import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The settings as the screens see them: forwards to the settings controller and relays its change
 * events to the UI observers, each of which hears only the setting groups it was attached with.
 */
public class SettingsUiCtrl extends SpecUICtrl<ISettingsUiObserver, ISettingsUiCtrlActions, Void>
		implements ISettingsObserver, IUIBaseType.Settings, ISettingsUiCtrlActions {

	/**
	 * Root controller, used only in the constructor to reach the settings controller.
	 */
	private IRealCtrlBase<IControllerObserver, IController> mCtrl;
	/**
	 * Target of every read, write and feature call below, fetched once at construction. The cast
	 * throws ClassCastException if the settings controller's events object does not implement
	 * ISettingsCtrlActions.
	 */
	private ISettingsCtrlActions mSettingsCtrl;
	/**
	 * Holds the UI observers with the groups each was attached with. It is built at field
	 * initialisation, before the constructor body attaches to the settings controller, so an early
	 * event finds it ready.
	 */
	private final SettingsObservableDelegate<ISettingsUiObserver> mUiObservers = new SettingsObservableDelegate<ISettingsUiObserver>();

	public SettingsUiCtrl(UIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> ctrl) {
		mCtrl = ctrl;
		mSettingsCtrl = (ISettingsCtrlActions) mCtrl.getEvents().getSettingsCtrl().getEvents();
		// Pairs with the detach in onUiCtrlShutDown; without that detach the settings controller
		// would keep calling into this object after shutdown.
		mSettingsCtrl.attachObserver(this);
	}

	@Override
	public ISettingsUiCtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		// Undoes the constructor's attach so no further change events reach the UI observers.
		mSettingsCtrl.detachObserver(this);
	}

	@Override
	public void onSettingsChanged(final Set<ESetting> changedSettings) {
		// The changed set goes to the delegate twice: captured by the action that each chosen
		// observer runs, and as the second argument that the delegate matches against the groups.
		mUiObservers.notifyObserver(new INotificationAction<ISettingsUiObserver>() {
			@Override
			public void execute(ISettingsUiObserver observer) {
				observer.onSettingsChanged(changedSettings);
			}
		}, changedSettings);
	}

	/**
	 * An observer attached through getObservable() hears every change.
	 */
	@Override
	public void attachObserver(ISettingsUiObserver observer) {
		mUiObservers.attachObserver(observer);
	}

	@Override
	public void attachObserver(ISettingsUiObserver observer, ESettingGroup... groups) {
		// Unlike the one-argument attach, this one passes the groups on, so the delegate can
		// filter by them.
		mUiObservers.attachObserver(observer, groups);
	}

	@Override
	public void detachObserver(ISettingsUiObserver observer) {
		mUiObservers.detachObserver(observer);
	}

	@Override
	public String getStr(ESetting setting) {
		return mSettingsCtrl.getStr(setting);
	}

	@Override
	public int getInt(ESetting setting) {
		return mSettingsCtrl.getInt(setting);
	}

	@Override
	public long getLong(ESetting setting) {
		return mSettingsCtrl.getLong(setting);
	}

	@Override
	public float getFloat(ESetting setting) {
		return mSettingsCtrl.getFloat(setting);
	}

	@Override
	public boolean getBool(ESetting setting) {
		return mSettingsCtrl.getBool(setting);
	}

	@Override
	public <E extends Enum<?>> E getEnum(ESetting setting, Type clazz) {
		// The caller picks E through its assignment and clazz names the type to the controller, so
		// a mismatch shows up only when the caller uses the result.
		return mSettingsCtrl.<E>getEnum(setting, clazz);
	}

	@Override
	public <E> List<E> getList(ESetting setting, Type clazz) {
		return mSettingsCtrl.<E>getList(setting, clazz);
	}

	@Override
	public <K, V> Map<K, V> getMap(ESetting setting, Type keyClazz, Type valueClazz) {
		return mSettingsCtrl.<K, V>getMap(setting, keyClazz, valueClazz);
	}

	@Override
	public SettingValue getSettingValue(ESetting setting) {
		return mSettingsCtrl.getSettingValue(setting);
	}

	@Override
	public void set(ESetting setting, String value) {
		// The overload is picked at compile time: set(s, true) boxes to this Boolean one, set(s,
		// 5) takes the int one and set(s, 5L) the long one. A bare null matches several reference
		// overloads and does not compile without a cast.
		mSettingsCtrl.set(setting, value);
	}

	@Override
	public void set(ESetting setting, Boolean value) {
		mSettingsCtrl.set(setting, value);
	}

	@Override
	public void set(ESetting setting, int value) {
		mSettingsCtrl.set(setting, value);
	}

	@Override
	public void set(ESetting setting, long value) {
		mSettingsCtrl.set(setting, value);
	}

	@Override
	public void set(ESetting setting, Variant value) {
		mSettingsCtrl.set(setting, value);
	}

	@Override
	public <E extends Enum<?>> void set(ESetting setting, E value) {
		mSettingsCtrl.set(setting, value);
	}

	@Override
	public <E> void set(ESetting setting, List<E> value) {
		mSettingsCtrl.set(setting, value);
	}

	@Override
	public void set(ESetting setting, SettingValue value) {
		mSettingsCtrl.set(setting, value);
	}

	@Override
	public <K, V> void set(ESetting setting, Map<K, V> value) {
		mSettingsCtrl.set(setting, value);
	}

	@Override
	public ISettingsReader<ESetting> getDefaultValues() {
		return mSettingsCtrl.getDefaultValues();
	}

	@Override
	public void resetToDefaults(List<ESetting> settings) {
		mSettingsCtrl.resetToDefaults(settings);
	}

	@Override
	public ESetting[] getSettingsByGroup(ESettingGroup group) {
		return mSettingsCtrl.getSettingsByGroup(group);
	}

	@Override
	public SettingsCtrl.SettingsUpdateTransaction startUpdateTransaction() {
		// The transaction object comes from the settings controller and is the caller's to use.
		return mSettingsCtrl.startUpdateTransaction();
	}

	@Override
	public boolean checkAppFeature(ESetting feature) {
		return mSettingsCtrl.checkAppFeature(feature);
	}

	@Override
	public boolean genbandEnabled() {
		return mSettingsCtrl.genbandEnabled();
	}

	@Override
	public boolean broadWorksEnabled() {
		// This name maps onto the controller's is-prefixed method, as prefixCallingEnabled does
		// below.
		return mSettingsCtrl.isBroadworksEnabled();
	}

	@Override
	public boolean ldapEnabled() {
		return mSettingsCtrl.ldapEnabled();
	}

	@Override
	public boolean prefixCallingEnabled() {
		return mSettingsCtrl.isPrefixCallingEnabled();
	}

	@Override
	public boolean remoteDebugEnabled() {
		return mSettingsCtrl.remoteDebugEnabled();
	}

	@Override
	public boolean areSimplifiedServiceMessagesEnabled() {
		return mSettingsCtrl.areSimplifiedServiceMessagesEnabled();
	}

	@Override
	public Account getBroadWorksAccount() throws BroadWorksException {
		// The controller's BroadWorksException passes to the caller unchanged.
		return mSettingsCtrl.getBroadWorksAccount();
	}

	@Override
	public AccTemplate getGenericTemplate(EAccountType type) {
		return mSettingsCtrl.getGenericTemplate(type);
	}

	@Override
	public List<AccTemplate> getAccountTemplates() {
		return mSettingsCtrl.getAccountTemplates();
	}

	@Override
	public IGuiKeyMap getGuiKeyMap() {
		// Read from ClientConfig rather than the settings controller.
		return ClientConfig.get().getGuiKeyMap();
	}

	@Override
	public EGuiVisibility getGuiVisibility(IGuiKey key) {
		// A single key is resolved by the settings controller, while the whole map is read from
		// and written to ClientConfig.
		return mSettingsCtrl.getGuiVisibility(key);
	}

	@Override
	public Map<IGuiKey, EGuiVisibility> getGuiVisibilities() {
		return ClientConfig.get().getGuiVisibilities();
	}

	@Override
	public void setGuiVisibilities(Map<IGuiKey, EGuiVisibility> visibilities) {
		// This class raises no onSettingsChanged for a visibility write.
		ClientConfig.get().setGuiVisibilities(visibilities);
	}
}
