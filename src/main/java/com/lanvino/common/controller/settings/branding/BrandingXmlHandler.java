package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.types.SettingEncryptedString;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a branding file into a Branding. Files are read in turn into the same Branding, and a
 * later file overrides what an earlier one set. The format:
 * <pre>
 * &lt;branding&gt;
 *   &lt;setting name="FeatureVideo" value="true"/&gt;            a default (an ESetting name)
 *   &lt;setting name="SipUserAgent" value="x" forced="true"/&gt;  also replaces a stored value
 *   &lt;gui key="PremiumFeatures" visibility="Hidden"/&gt;
 *   &lt;template name="SIP" account="Sip" type="Generic"&gt;
 *     &lt;setting name="Domain" value=""/&gt;                     an EAccSetting name
 *     &lt;gui key="AccDomain" add="Enabled" edit="Readonly"/&gt;
 *   &lt;/template&gt;
 * &lt;/branding&gt;
 * </pre>
 * Values are in the settings' text form (lists "a,b", maps "k=v,k2=v2"); encrypted settings are
 * written plain. A template named again extends the one read before. Unknown names are logged
 * and skipped; a value that does not parse fails the parse.
 */
public class BrandingXmlHandler extends DefaultHandler {

	private static final String TAG = "BrandingXmlHandler";

	private final Branding mBranding;
	private final boolean mEntUpgrade;
	private final boolean mRuntimeBranding;
	private final IGuiKeyMap mGuiKeyMap;
	private AccTemplate mTemplate;

	/**
	 * entUpgrade and runtimeBranding tell how the files are being read (after an enterprise
	 * upgrade, from runtime branding); guiKeyMap, when not null, is given to the templates read.
	 */
	public BrandingXmlHandler(Branding branding, boolean entUpgrade, boolean runtimeBranding, IGuiKeyMap guiKeyMap) {
		mBranding = branding;
		mEntUpgrade = entUpgrade;
		mRuntimeBranding = runtimeBranding;
		mGuiKeyMap = guiKeyMap;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		String element = localName == null || localName.length() == 0 ? qName : localName;

		try {
			if (element.equals("template")) {
				startTemplate(attributes);
			} else if (element.equals("setting")) {
				if (mTemplate != null)
					readAccSetting(attributes);
				else
					readSetting(attributes);
			} else if (element.equals("gui")) {
				readGui(attributes);
			}
		} catch (IllegalArgumentException e) {
			throw new SAXException("Invalid branding element <" + element + "> "
					+ attributes.getValue("name") + (mEntUpgrade ? " (upgrade)" : "")
					+ (mRuntimeBranding ? " (runtime)" : ""), e);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String element = localName == null || localName.length() == 0 ? qName : localName;
		if (element.equals("template"))
			mTemplate = null;
	}

	private void startTemplate(Attributes attributes) {
		String name = attributes.getValue("name");
		EAccountType accountType = EAccountType.valueOfIgnoreCase(attributes.getValue("account"));
		String type = attributes.getValue("type");
		EAccTemplateType templateType = type == null ? EAccTemplateType.Generic : EAccTemplateType.valueOf(type);

		mTemplate = mBranding.findTemplate(name, accountType, templateType);
		if (mTemplate == null) {
			mTemplate = new AccTemplate(name, accountType, templateType);
			if (mGuiKeyMap != null)
				mTemplate.initGuiKeyMap(mGuiKeyMap);
			mBranding.putTemplate(mTemplate);
		}
	}

	private void readSetting(Attributes attributes) {
		ESetting setting;
		try {
			setting = ESetting.valueOf(attributes.getValue("name"));
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "Unknown setting in branding: " + attributes.getValue("name"));
			return;
		}

		SettingValue value = setting.getType().getInstance();
		parseValue(value, attributes.getValue("value"));
		mBranding.putSetting(setting, value, "true".equals(attributes.getValue("forced")));
	}

	private void readAccSetting(Attributes attributes) {
		EAccSetting setting;
		try {
			setting = EAccSetting.valueOf(attributes.getValue("name"));
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "Unknown account setting in branding: " + attributes.getValue("name"));
			return;
		}

		parseValue(mTemplate.getSettingValue(setting), attributes.getValue("value"));
		if ("true".equals(attributes.getValue("forced")))
			mTemplate.getForcedSettings().add(setting);
	}

	private static void parseValue(SettingValue value, String text) {
		if (text == null)
			text = "";
		if (value instanceof SettingEncryptedString)
			value.assign(text);
		else
			((SimpleSettingValue) value).deserializeSimple(text);
	}

	private void readGui(Attributes attributes) {
		String key = attributes.getValue("key");
		if (mTemplate != null) {
			mTemplate.setVisibility(key, visibility(attributes.getValue("add")), visibility(attributes.getValue("edit")));
		} else {
			mBranding.putGuiVisibility(key, EGuiVisibility.valueOf(attributes.getValue("visibility")));
		}
	}

	private static EGuiVisibility visibility(String text) {
		return text == null ? null : EGuiVisibility.valueOf(text);
	}
}
