/*
 * Keeps an account template as one value object per EAccSetting in an EnumMap, plus optional
 * global ESetting values, a set of forced settings, and two visibility maps for the add and edit
 * screens. Every constructor starts from fillDefaults or a full copy, so the typed getters and
 * setters can call mSettings.get without finding a missing entry, and the setters assign into the
 * existing value objects instead of replacing them. The NAT methods keep NatTraversalStrategy and
 * its five switch settings in step. The visibility maps are stored by key name and converted to
 * IGuiKey maps through VisibilitiesHelper, using the key map set by initGuiKeyMap.
 */
package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ENatTravStrategy;
import com.lanvino.common.controller.settings.ENatTravStrategyElem;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;

import java.lang.reflect.Type;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The settings a new account starts with, and the visibilities of the account screens' elements
 * when the account is added or edited. Every EAccSetting has a value: the template's own or the
 * setting's default. Provisioning may also attach global settings (setGlobal).
 */
public class AccTemplate implements ISettings<EAccSetting> {

	private final String mName;
	/**
	 * Filled for every EAccSetting before any other use, because the getters dereference the entry
	 * directly.
	 */
	private final EnumMap<EAccSetting, SimpleSettingValue> mSettings = new EnumMap<EAccSetting, SimpleSettingValue>(EAccSetting.class);
	private final EnumMap<ESetting, SimpleSettingValue> mGlobalSettings = new EnumMap<ESetting, SimpleSettingValue>(ESetting.class);
	/**
	 * Keyed by IGuiKey name, so a later put for the same name overwrites the earlier one.
	 */
	private final Map<String, EGuiVisibility> mVisibilitiesForAdd = new HashMap<String, EGuiVisibility>();
	private final Map<String, EGuiVisibility> mVisibilitiesForEdit = new HashMap<String, EGuiVisibility>();
	private final Set<EAccSetting> mForcedSettings = EnumSet.noneOf(EAccSetting.class);
	/**
	 * Set by initGuiKeyMap, and shared rather than copied by the copy constructor.
	 */
	private IGuiKeyMap mGuiKeyMap;

	public AccTemplate(String name, EAccountType accountType, EAccTemplateType templateType) {
		mName = name;
		// The defaults must come first, because set(Type, …) assigns into the entry that
		// fillDefaults created.
		fillDefaults();
		set(EAccSetting.Type, accountType);
		set(EAccSetting.TemplateType, templateType);
	}

	/**
	 * Each value object is replaced by its clone, and the forced set and visibility maps get their
	 * own containers, so adding or removing entries in the copy does not touch the original; the
	 * key map object is shared.
	 */
	public AccTemplate(AccTemplate other) {
		mName = other.mName;
		for (Map.Entry<EAccSetting, SimpleSettingValue> e : other.mSettings.entrySet())
			mSettings.put(e.getKey(), e.getValue().clone());
		for (Map.Entry<ESetting, SimpleSettingValue> e : other.mGlobalSettings.entrySet())
			mGlobalSettings.put(e.getKey(), e.getValue().clone());
		mForcedSettings.addAll(other.mForcedSettings);
		mVisibilitiesForAdd.putAll(other.mVisibilitiesForAdd);
		mVisibilitiesForEdit.putAll(other.mVisibilitiesForEdit);
		mGuiKeyMap = other.mGuiKeyMap;
	}

	/**
	 * A template of stored account settings; settings missing from the map take their defaults.
	 */
	public AccTemplate(Map<EAccSetting, SimpleSettingValue> settings) {
		// Stored entries replace the defaults key by key, so any setting absent from the map keeps
		// its default; for example, a map with only AccountName still yields KeepAliveWifi 30.
		fillDefaults();
		for (Map.Entry<EAccSetting, SimpleSettingValue> e : settings.entrySet())
			mSettings.put(e.getKey(), e.getValue().clone());
		// Read after the stored values are applied, so the name is the stored AccountName, or the
		// default when the map lacks it.
		mName = getStr(EAccSetting.AccountName);
	}

	private void fillDefaults() {
		for (EAccSetting setting : EAccSetting.values()) {
			// getInstance supplies a fresh value object of the setting's type; a null default, as
			// for the DialPlan and CertPublicKeys settings, leaves it unassigned.
			SimpleSettingValue value = setting.getType().getInstance();
			if (setting.getDefaultValue() != null)
				value.assign(setting.getDefaultValue());
			mSettings.put(setting, value);
		}
	}

	public String getName() {
		return mName;
	}

	public EAccountType getAccountType() {
		return getEnum(EAccSetting.Type, EAccountType.class);
	}

	public EAccTemplateType getTemplateType() {
		return getEnum(EAccSetting.TemplateType, EAccTemplateType.class);
	}

	public void setTemplateType(EAccTemplateType templateType) {
		set(EAccSetting.TemplateType, templateType);
	}

	/**
	 * The template's own map: changes to it change the template.
	 */
	public EnumMap<EAccSetting, SimpleSettingValue> getAccountSettings() {
		return mSettings;
	}

	/**
	 * The settings the branding forces on every account of this template's type.
	 */
	public Set<EAccSetting> getForcedSettings() {
		return mForcedSettings;
	}

	public void setGlobal(ESetting setting, SimpleSettingValue value) {
		// A later call for the same setting replaces the earlier entry.
		mGlobalSettings.put(setting, value.clone());
	}

	public Map<ESetting, SimpleSettingValue> getGlobalSettings() {
		return mGlobalSettings;
	}

	// ISettings<EAccSetting>

	private <T> T get(EAccSetting setting, Type... types) {
		// The cast is unchecked, so asking for the wrong T shows up as a ClassCastException in the
		// caller, not here.
		@SuppressWarnings("unchecked")
		T value = (T) mSettings.get(setting).convert(null, types);
		return value;
	}

	@Override
	public String getStr(EAccSetting setting) {
		return get(setting, String.class);
	}

	@Override
	public int getInt(EAccSetting setting) {
		// Unboxing throws NullPointerException if convert returns null.
		return this.<Integer>get(setting, Integer.class);
	}

	@Override
	public long getLong(EAccSetting setting) {
		return this.<Long>get(setting, Long.class);
	}

	@Override
	public float getFloat(EAccSetting setting) {
		return this.<Float>get(setting, Float.class);
	}

	@Override
	public boolean getBool(EAccSetting setting) {
		return this.<Boolean>get(setting, Boolean.class);
	}

	@Override
	public <E extends Enum<?>> E getEnum(EAccSetting setting, Type clazz) {
		return get(setting, clazz);
	}

	@Override
	public <E> List<E> getList(EAccSetting setting, Type clazz) {
		// The container class goes first and the element type after it, for example List.class
		// then String.class for CertPublicKeysAccepted.
		return get(setting, List.class, clazz);
	}

	@Override
	public <K, V> Map<K, V> getMap(EAccSetting setting, Type keyClazz, Type valueClazz) {
		return get(setting, Map.class, keyClazz, valueClazz);
	}

	@Override
	public SimpleSettingValue getSettingValue(EAccSetting setting) {
		// Returns the live value object, not a copy, so assigning into it changes the template.
		return mSettings.get(setting);
	}

	private void setValue(EAccSetting setting, Object value) {
		// Assigns into the existing object, so a value handed out earlier by getSettingValue sees
		// the change; every set overload below routes here.
		mSettings.get(setting).assign(value);
	}

	@Override
	public void set(EAccSetting setting, String value) {
		setValue(setting, value);
	}

	@Override
	public void set(EAccSetting setting, Boolean value) {
		setValue(setting, value);
	}

	@Override
	public void set(EAccSetting setting, int value) {
		setValue(setting, value);
	}

	@Override
	public void set(EAccSetting setting, long value) {
		setValue(setting, value);
	}

	@Override
	public void set(EAccSetting setting, Variant value) {
		setValue(setting, value);
	}

	@Override
	public <E extends Enum<?>> void set(EAccSetting setting, E value) {
		setValue(setting, value);
	}

	@Override
	public <E> void set(EAccSetting setting, List<E> value) {
		setValue(setting, value);
	}

	@Override
	public void set(EAccSetting setting, SettingValue value) {
		setValue(setting, value);
	}

	@Override
	public <K, V> void set(EAccSetting setting, Map<K, V> value) {
		setValue(setting, value);
	}

	// NAT traversal

	/**
	 * Sets the strategy and its switches. Custom copies the global switches (STUN, ICE and DNS
	 * SRV, Wi-Fi and mobile) from settings.
	 */
	public void setNatTraversalStrategy(ENatTravStrategy strategy, ISettings<ESetting> settings) {
		set(EAccSetting.NatTraversalStrategy, strategy);

		for (ENatTravStrategyElem elem : ENatTravStrategyElem.values()) {
			// settings is read only for Custom, so it may be null for a fixed strategy. Custom
			// pairs each element with the ETravStrategyElem of the same ordinal; for example, the
			// third element, IceWifi, reads the global setting of ETravStrategyElem's third
			// constant. Application turns the four STUN and ICE switches on and DNS SRV off.
			boolean value = strategy != ENatTravStrategy.Custom ? strategy.getValue(elem)
					: settings.getBool(ETravStrategyElem.values()[elem.ordinal()].getSetting());
			set(elem.getSetting(), value);
		}
	}

	/**
	 * When the switches no longer match the selected strategy, the first fixed strategy that
	 * matches them is selected, or Custom.
	 */
	public void ensureNatTraversalStrategyIsConsistent(ISettings<ESetting> settings) {
		ENatTravStrategy current = getEnum(EAccSetting.NatTraversalStrategy, ENatTravStrategy.class);
		// Custom is kept as it is, and so is a strategy that still matches all five switches.
		if (current == ENatTravStrategy.Custom || matches(current))
			return;

		ENatTravStrategy selected = ENatTravStrategy.Custom;
		// Scans in declaration order, so Application is tried before Server. For example, only
		// UseDnsSrv on matches Server, while all five off matches neither and gives Custom.
		for (ENatTravStrategy strategy : ENatTravStrategy.values()) {
			if (strategy != ENatTravStrategy.Custom && matches(strategy)) {
				selected = strategy;
				break;
			}
		}
		set(EAccSetting.NatTraversalStrategy, selected);
	}

	private boolean matches(ENatTravStrategy strategy) {
		// All five switches must equal the strategy's values, and a single difference fails the
		// match.
		for (ENatTravStrategyElem elem : ENatTravStrategyElem.values())
			if (getBool(elem.getSetting()) != strategy.getValue(elem))
				return false;
		return true;
	}

	// GUI visibilities

	public void initGuiKeyMap(IGuiKeyMap guiKeyMap) {
		mGuiKeyMap = guiKeyMap;
	}

	/**
	 * A new map; add it back with addVisibilitiesForAdd.
	 */
	public Map<IGuiKey, EGuiVisibility> getVisibilitiesForAdd() {
		// Converts the stored names using whatever key map initGuiKeyMap last set.
		return VisibilitiesHelper.toKeyMap(mGuiKeyMap, mVisibilitiesForAdd);
	}

	public Map<IGuiKey, EGuiVisibility> getVisibilitiesForEdit() {
		return VisibilitiesHelper.toKeyMap(mGuiKeyMap, mVisibilitiesForEdit);
	}

	/**
	 * Null for a key the template does not set.
	 */
	public EGuiVisibility getVisibilityForAdd(String keyName) {
		return mVisibilitiesForAdd.get(keyName);
	}

	public EGuiVisibility getVisibilityForEdit(String keyName) {
		return mVisibilitiesForEdit.get(keyName);
	}

	public void addVisibilitiesForAdd(Map<IGuiKey, EGuiVisibility> visibilities) {
		// Names already present are overwritten and the others are kept, so this merges rather
		// than replaces.
		mVisibilitiesForAdd.putAll(VisibilitiesHelper.toStringMap(visibilities));
	}

	public void addVisibilitiesForEdit(Map<IGuiKey, EGuiVisibility> visibilities) {
		mVisibilitiesForEdit.putAll(VisibilitiesHelper.toStringMap(visibilities));
	}

	public void setVisibilityForEdit(IGuiKey guiKey, EGuiVisibility visibility) {
		mVisibilitiesForEdit.put(guiKey.getName(), visibility);
	}

	void setVisibility(String keyName, EGuiVisibility forAdd, EGuiVisibility forEdit) {
		// A null argument leaves that screen's existing entry unchanged, so one call can set only
		// the add value or only the edit value.
		if (forAdd != null)
			mVisibilitiesForAdd.put(keyName, forAdd);
		if (forEdit != null)
			mVisibilitiesForEdit.put(keyName, forEdit);
	}
}
