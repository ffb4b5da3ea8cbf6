/*
 * Builds one Branding by parsing three raw resources in turn with a single SAX reader, so a value
 * from a later file overwrites the same value from an earlier one. Any failure while reading
 * aborts construction with a RuntimeException. Templates read here get no GUI key map until
 * initGuiKeys hands one over. Template lookups that find no match fall back to the generic
 * template of the account type, which Branding creates and stores on first request.
 */
package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.upgrade.SettingsUpgradeManager;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/**
 * Loads the branding from the raw resources generic, branding and subbranding, in that order,
 * and hands out its account templates.
 */
public class BrandingManager {

	private static final String TAG = "BrandingManager";
	/**
	 * The order matters: subbranding is parsed last, so its values win.
	 */
	private static final String[] BRANDING_FILES = {"generic", "branding", "subbranding"};

	private final IAccountTemplatesObserver mObserver;
	private final Branding mBranding = new Branding();

	public BrandingManager(IAccountTemplatesObserver observer) {
		mObserver = observer;

		try {
			XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			// The same handler serves all three files, and it is given no key map, so templates
			// get theirs later through initGuiKeys.
			reader.setContentHandler(new BrandingXmlHandler(mBranding, false, false, null));

			for (String file : BRANDING_FILES) {
				InputStream content = Utils.getResourceRaw(file);
				try {
					reader.parse(new InputSource(content));
				} finally {
					// The stream is closed even when parsing throws.
					content.close();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Branding could not be read", e);
			// Any exception, including a SAXException from a value that does not parse, stops
			// construction.
			throw new RuntimeException("Branding could not be read", e);
		}
	}

	public Branding getBranding() {
		return mBranding;
	}

	public IGuiKeyMap getGuiKeyMap() {
		return mBranding.getGuiKeyMap();
	}

	/**
	 * Gives the key map to the branding and its templates, and tells the observer that each
	 * template changed.
	 */
	public void initGuiKeys(IGuiKeyMap guiKeyMap, ISettings<ESetting> settings, SettingsUpgradeManager upgradeManager) {
		mBranding.setGuiKeyMap(guiKeyMap);
		// Branding returns a copy of its list, so an observer that adds or removes templates does
		// not disturb this loop.
		for (AccTemplate template : mBranding.getAccountTemplates())
			mObserver.onAccTemplateChanged(template);
	}

	public AccTemplate getGenericTemplate(EAccountType accountType) {
		return mBranding.getGenericTemplate(accountType);
	}

	/**
	 * The first provisioned template of the type, else the generic one.
	 */
	public AccTemplate getProvisionedTemplate(EAccountType accountType) {
		List<AccTemplate> templates = mBranding.getAccountTemplates(accountType, EAccTemplateType.Provisioned);
		// For example, with no provisioned Sip template this returns the generic Sip template,
		// creating it if needed.
		return templates.size() > 0 ? templates.get(0) : getGenericTemplate(accountType);
	}

	public List<AccTemplate> getAccountTemplates() {
		return mBranding.getAccountTemplates();
	}

	public List<AccTemplate> getAccountTemplates(EAccTemplateType... types) {
		List<AccTemplate> list = new ArrayList<AccTemplate>();
		// With no types given, nothing matches and the result is empty.
		List<EAccTemplateType> wanted = Arrays.asList(types);
		for (AccTemplate template : mBranding.getAccountTemplates())
			if (wanted.contains(template.getTemplateType()))
				list.add(template);
		return list;
	}

	public List<AccTemplate> getAccountTemplates(EAccountType accountType, EAccTemplateType templateType) {
		return mBranding.getAccountTemplates(accountType, templateType);
	}

	/**
	 * The first template of the account's type and template type, else the generic template of
	 * its type.
	 */
	public AccTemplate getAccountTemplate(Account account) {
		EAccountType accountType = account.getEnum(EAccSetting.Type, EAccountType.class);
		EAccTemplateType templateType = account.getEnum(EAccSetting.TemplateType, EAccTemplateType.class);
		// Branding's filter treats a null type as matching any type.
		List<AccTemplate> templates = mBranding.getAccountTemplates(accountType, templateType);
		return templates.size() > 0 ? templates.get(0) : getGenericTemplate(accountType);
	}
}
