package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.types.SettingValue;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the branding files define: setting defaults (some forced over stored values), GUI
 * visibilities and account templates. As a settings reader it gives the branded value of a
 * setting, or its hardcoded default.
 */
public class Branding implements ISettingsReader<ESetting> {

	private final EnumMap<ESetting, SettingValue> mSettings = new EnumMap<ESetting, SettingValue>(ESetting.class);
	private final Set<ESetting> mForcedSettings = EnumSet.noneOf(ESetting.class);
	private final Map<String, EGuiVisibility> mGuiVisibilities = new HashMap<String, EGuiVisibility>();
	private final List<AccTemplate> mTemplates = new ArrayList<AccTemplate>();
	private IGuiKeyMap mGuiKeyMap;

	public boolean containsSetting(ESetting setting) {
		return mSettings.containsKey(setting);
	}

	void putSetting(ESetting setting, SettingValue value, boolean forced) {
		mSettings.put(setting, value);
		if (forced)
			mForcedSettings.add(setting);
		else
			mForcedSettings.remove(setting);
	}

	public Set<ESetting> getForcedSettings() {
		return mForcedSettings;
	}

	/**
	 * The branded value, else one made from the hardcoded default (a default naming another
	 * setting takes that setting's value), else null.
	 */
	@Override
	public SettingValue getSettingValue(ESetting setting) {
		SettingValue value = mSettings.get(setting);
		if (value != null || !setting.hasHardcodedDefaultValue())
			return value;

		value = setting.getType().getInstance();
		Object defaultValue = setting.getHardcodedDefaultValue();
		value.assign(defaultValue instanceof ESetting ? getSettingValue((ESetting) defaultValue) : defaultValue);
		return value;
	}

	@SuppressWarnings("unchecked")
	private <T> T get(ESetting setting, Type... types) {
		return (T) getSettingValue(setting).convert(null, types);
	}

	@Override
	public String getStr(ESetting setting) {
		return get(setting, String.class);
	}

	@Override
	public int getInt(ESetting setting) {
		return this.<Integer>get(setting, Integer.class);
	}

	@Override
	public long getLong(ESetting setting) {
		return this.<Long>get(setting, Long.class);
	}

	@Override
	public float getFloat(ESetting setting) {
		return this.<Float>get(setting, Float.class);
	}

	@Override
	public boolean getBool(ESetting setting) {
		return this.<Boolean>get(setting, Boolean.class);
	}

	@Override
	public <E extends Enum<?>> E getEnum(ESetting setting, Type clazz) {
		return get(setting, clazz);
	}

	@Override
	public <E> List<E> getList(ESetting setting, Type clazz) {
		return get(setting, List.class, clazz);
	}

	@Override
	public <K, V> Map<K, V> getMap(ESetting setting, Type keyClazz, Type valueClazz) {
		return get(setting, Map.class, keyClazz, valueClazz);
	}

	// GUI keys

	void putGuiVisibility(String keyName, EGuiVisibility visibility) {
		mGuiVisibilities.put(keyName, visibility);
	}

	public void setGuiKeyMap(IGuiKeyMap guiKeyMap) {
		mGuiKeyMap = guiKeyMap;
		for (AccTemplate template : mTemplates)
			template.initGuiKeyMap(guiKeyMap);
	}

	public IGuiKeyMap getGuiKeyMap() {
		return mGuiKeyMap;
	}

	/**
	 * Every key of the key map; none before setGuiKeyMap.
	 */
	public Collection<IGuiKey> getGuiKeys() {
		if (mGuiKeyMap == null)
			return Collections.emptyList();
		return mGuiKeyMap.getGuiKeys();
	}

	/**
	 * A key the branding does not name is Enabled.
	 */
	public EGuiVisibility getGuiVisibility(IGuiKey guiKey) {
		EGuiVisibility visibility = mGuiVisibilities.get(guiKey.getName());
		return visibility != null ? visibility : EGuiVisibility.Enabled;
	}

	/**
	 * The visibilities the branding names, by key name.
	 */
	public Map<String, EGuiVisibility> getGuiVisibilities() {
		return mGuiVisibilities;
	}

	// Account templates

	/**
	 * A template with the name, account type and template type of one already held replaces it.
	 */
	void putTemplate(AccTemplate template) {
		for (int i = 0; i < mTemplates.size(); i++) {
			AccTemplate old = mTemplates.get(i);
			if (old.getAccountType() == template.getAccountType() && old.getTemplateType() == template.getTemplateType()
					&& old.getName().equals(template.getName())) {
				mTemplates.set(i, template);
				return;
			}
		}
		mTemplates.add(template);
	}

	AccTemplate findTemplate(String name, EAccountType accountType, EAccTemplateType templateType) {
		for (AccTemplate template : mTemplates)
			if (template.getAccountType() == accountType && template.getTemplateType() == templateType
					&& template.getName().equals(name))
				return template;
		return null;
	}

	public List<AccTemplate> getAccountTemplates() {
		return new ArrayList<AccTemplate>(mTemplates);
	}

	/**
	 * A null type matches every type.
	 */
	public List<AccTemplate> getAccountTemplates(EAccountType accountType, EAccTemplateType templateType) {
		List<AccTemplate> list = new ArrayList<AccTemplate>();
		for (AccTemplate template : mTemplates)
			if ((accountType == null || template.getAccountType() == accountType)
					&& (templateType == null || template.getTemplateType() == templateType))
				list.add(template);
		return list;
	}

	/**
	 * The branding's first generic template of the type, or one of default settings when it has
	 * none.
	 */
	public AccTemplate getGenericTemplate(EAccountType accountType) {
		List<AccTemplate> generic = getAccountTemplates(accountType, EAccTemplateType.Generic);
		if (generic.size() > 0)
			return generic.get(0);

		AccTemplate template = new AccTemplate(accountType.name(), accountType, EAccTemplateType.Generic);
		template.initGuiKeyMap(mGuiKeyMap);
		mTemplates.add(template);
		return template;
	}
}
