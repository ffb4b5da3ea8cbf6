/*
 * Interprets dial-pad codes of the form "number*type*subtype#" in debug mode and runs a developer
 * action for each one it recognizes. react checks the debug flag and the trailing '#', parses the
 * text into a Code object, and dispatches on the type: 1 creates a SIP account, 2 an XMPP account,
 * 3 toggles a boolean setting, 4 removes accounts and 5 shows a dialog. Handlers reach controllers
 * through the UI controller or Controllers and write a readable result into the shared static
 * lastMessage, which react's exception handler also overwrites. Code derives the user name,
 * domain, account name and setting from the parsed number and subtype.
 */
package com.lanvino.voip.util;

import android.content.Context;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.dialog.IDialogCtrlActions;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SsmDialog;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.ArrayList;
import java.util.List;

/**
* This class contains developer only functionality and should be used easily for creating dev
* accounts, dialogs, etc.
*/
public class DeveloperUtils {
	private static final String LOG_TAG = DeveloperUtils.class.getSimpleName();
	/**
	 * Holds the outcome text of the latest action or the message of a caught exception; early
	 * false returns do not clear it, so it may still show an earlier result.
	 */
	public static String lastMessage = "";

	@Deprecated
	private DeveloperUtils() {
		Log.d(LOG_TAG, "Do not use the private constructor.");
	}

	/**
	* Main method to trigger on dev completed code. It will trigger an action if code is valid. 
	* Invoke with: "number*type*subtype#" Pattern.
	* @param code - dial pad entered code
	* @param context - main activity giving access to the ui controller
	* @return true if code was recognized and triggered functionality, false if not
	*/
	public static boolean react(String code, MainActivity context) {
		boolean success = false;
		try {
			boolean isDebug = ClientConfig.get().isDebugMode();
			// Codes are ignored unless the client runs in debug mode, in which case false is
			// returned.
			if (context == null || code == null || !isDebug) return success;
	
			code = code.trim();
	
			// The trailing '#' marks a completed entry, so partial codes return false before any
			// parsing.
			if (code.isEmpty() || !code.endsWith("#")) return success;
	
			Code codeObj = new Code(code);
	
			// Type stays 0 when the text lacks exactly two '*' or the type part is not a number,
			// so malformed codes stop here; for example "5001*1#" has one star and returns false.
			if (!codeObj.hasType()) return success;
	
			// Types outside 1 to 5 match no case and leave success false.
			switch (codeObj.getType()) {
				case 1:
					success = addAccount(codeObj, context.getUIController());
					break;
				case 2:
					success = addXmppAccount(codeObj, context.getUIController());
					break;
				case 3:
					success = switchSetting(codeObj, context.getUIController());
					break;
				case 4:
					success = remove(codeObj, context.getUIController());
					break;
				case 5:
					success = invokeDialog(codeObj, context);
					break;
			}
		} catch (Exception e) {
			// Any exception from a handler is swallowed so a dev code cannot crash the caller, and
			// its message is kept in lastMessage.
			Log.d(LOG_TAG, "Preventing crash on dev utils");
			lastMessage = "Exception: " + e.getMessage();
		}
		
		return success;
	}


	private static boolean switchSetting(Code code,	IUIController uiController) throws Exception 
	{
		if (uiController == null || !code.hasSubtype()) return false;
		
		ISettingsUiCtrlActions sCtrl = uiController.getSettingsUICBase().getUICtrlEvents();
		// Reads the current boolean and writes its negation, so entering the same code twice
		// restores the original state; for example "0*3*7#" toggles FeaturePush.
		sCtrl.set(code.getSetting(), !sCtrl.getBool(code.getSetting()));
		lastMessage = "Switched " + code.getSetting().name();
		return true;
	}


	/**
	* Creates a SIP account based on code arguments.
	* @param code - code object with arguments 
	* @param uiController - controller to use for account creating
	* @return true if success, false otherwise
	* @throws Exception
	*/
	private static boolean addAccount(Code code, IUIController uiController) throws Exception {
		if (uiController == null || !code.hasSubtype()) return false;

		ISettingsUiCtrlActions sCtrl = uiController.getSettingsUICBase().getUICtrlEvents();
		IAccountsUiCtrlActions uiCtrl = uiController.getAccountsUICBase().getUICtrlEvents();
		// Starts from the generic SIP template from the settings controller and overrides only the
		// fields below, so other fields keep the template values.
		AccTemplate template = new AccTemplate(sCtrl.getGenericTemplate(EAccountType.Sip));

		if (template != null) {

			template.set(EAccSetting.AccountName, code.getAccountName());
			template.set(EAccSetting.DisplayName, code.getDisplayName());
			template.set(EAccSetting.UserName, code.getUsername());
			template.set(EAccSetting.Password,"<sip-password>");
			template.set(EAccSetting.Domain, code.getDomain());
			template.set(EAccSetting.VMNumber,"101");
			template.set(EAccSetting.IsIMPresence,true);
			template.set(EAccSetting.IsSMS,true);

			// On success the new account's id comes from
			// EAccountResult.Success.getResultDetails(), which is cast to String to look up the
			// created Account.
			EAccountResult result = uiCtrl.createAccount(template);

			if (result == EAccountResult.Success) {
				Account a = uiCtrl.getAccount(
						(String)EAccountResult.Success.getResultDetails());
				// The new SIP account becomes the primary account.
				uiCtrl.setPrimaryAccount(a);
				lastMessage = "* " + a.getStr(EAccSetting.AccountName) + " *"; 
				return true;
			}
		} else {
			Log.d(LOG_TAG, "Invalid template");
		}

		return false;
	}

	private static boolean addXmppAccount(Code code, IUIController uiController) throws Exception {
		if (uiController == null || !code.hasSubtype()) return false;

		ISettingsUiCtrlActions sCtrl = uiController.getSettingsUICBase().getUICtrlEvents();
		IAccountsUiCtrlActions uiCtrl = uiController.getAccountsUICBase().getUICtrlEvents();
		AccTemplate template = new AccTemplate(sCtrl.getGenericTemplate(EAccountType.Xmpp));

		if (template != null) {

			template.set(EAccSetting.AccountName, code.getAccountName());
			template.set(EAccSetting.DisplayName, code.getDisplayName());
			template.set(EAccSetting.UserName, code.getUsername());
            // Subtype 4 uses the entered number as the password and subtype 5 a fixed value; any
            // other subtype leaves the template's password as it was.
            if (code.subtype == 4)
            {
                template.set(EAccSetting.Password, code.getUsername());
            }
            else if(code.subtype == 5){
                template.set(EAccSetting.Password, "<xmpp-password>");
            }

			template.set(EAccSetting.Domain, code.getDomain());
			template.set(EAccSetting.VerifyTlsCert, false);

			EAccountResult result = uiCtrl.createAccount(template);

			if (result == EAccountResult.Success) {
				Account a = uiCtrl.getAccount(
						(String)EAccountResult.Success.getResultDetails());

				// Unlike the SIP path, the XMPP account is only enabled, not made primary.
				uiCtrl.enableAccount(a);
				lastMessage = "* " + a.getStr(EAccSetting.AccountName) + " *"; 
				return true;
			}
		} else {
			Log.d(LOG_TAG, "Invalid template");
		}

		return false;
	}


	private static boolean remove(Code code, IUIController uiController) throws Exception {
		if (uiController == null || !code.hasSubtype()) return false;

		IAccountsUiCtrlActions uiCtrl = uiController.getAccountsUICBase().getUICtrlEvents();

		switch (code.getSubtype()) {
			case 1:
				// Iterates over a copy so that removing accounts does not change the list being
				// looped over.
				List<Account> accountsBefore = new ArrayList<Account>(uiCtrl.getAccounts());  
				
				for (Account a : accountsBefore) {
					uiCtrl.removeAccount(a);
				}
				lastMessage = "Deleted all accounts"; 
				return true;

			// Only subtype 1, remove all accounts, is recognized; other subtypes return false
			// without touching lastMessage.
			default:
				return false;
		}
	}
	
	private static boolean invokeDialog(Code code, Context context) {
		if (!code.hasSubtype()) return false;
		
		boolean success = false;
		// The dialog controller comes from the global Controllers object rather than the UI
		// controller, so this path needs only a Context.
		IDialogCtrlActions dCtrl = Controllers.get().dialog;

		switch (code.getSubtype()) {
			case 2:
				dCtrl.show(new SsmDialog(context), true);
				success = true;
				lastMessage = "Showing SSM dialog"; 
				break;
			// Unknown subtypes record an error message and return false.
			default:
				lastMessage = "Invalid dialog code";
		}

		return success;
	}

	/**
	 * Parsed form of a dial code; the fields keep their defaults of 0, 0 and null unless the text
	 * contains exactly two '*'.
	 */
	private static class Code 
	{
		private int type = 0;			//action type
		private int subtype = 0;		//action argument
		private String number = null;	//user number

		public Code(String plainText) 
		{
			parseCode(plainText);
		}
		
		private void parseCode(String plainText) 
		{
			plainText = plainText.trim();
			int length = plainText.length();
			int counter = 0;
			int index = 0;

			while (index < length) 
			{
				// Counts '*' characters; index advances inside the condition, so each character is
				// checked once.
				if (plainText.charAt(index++) == '*') 
				{
					counter ++;
				}
			}

			// With exactly two stars, split yields three parts: "5001*1*2#" gives number "5001",
			// type 1 and subtype 2 once '#' is removed.
			if (counter == 2) 
			{
				String[] x = plainText.split("\\*");
				number = x[0].trim();
				type = toInt(x[1].trim());
				// Removing '#' leaves only the subtype text for toInt; a non-numeric part becomes
				// 0, which hasType and hasSubtype treat as absent.
				subtype = toInt(x[2].trim().replaceAll("#", ""));
			}
		}

		public boolean hasType() {
			return type != 0;
		}

		public boolean hasSubtype() {
			return subtype != 0;
		}

		public int getType() {
			return type;
		}

		public int getSubtype() {
			return subtype;
		}

		public String getUsername() {
			// The user name is the entered number, but only for the account-creating types 1 and
			// 2; otherwise it is empty.
			if (number == null ||(type != 1 && type != 2)) return ""; 
			return (type == 1 || type == 2) ? number : "";
		}

		public String getDomain() {
			if (number == null ||(type != 1 && type != 2)) return ""; 

			// Subtypes 1 to 6 map to fixed servers, and any other subtype yields an empty domain.
			switch (subtype) {
				case 1:
					return "pbx-one.example";
				case 2:
					return "pbx-two.example";
				case 3:
					return "demo-server.example";
				case 4:
					return "chat-server.example";
				case 5:
					return "203.0.113.66";
				case 6:
					return "proxy-server.example";					
			}
			return "";
		}

		public String getAccountName() {
			if (number == null ||(type != 1 && type != 2)) return ""; 
			String prefix = "";

			switch (subtype) {
				case 1:
					prefix = "AstX";
					break;
				case 2:
					prefix = "SipX";
					break;
				case 3:
					prefix = "SipDemo";
					break;
				case 4:
					prefix = "silverstar";
					break;
				case 5:
					prefix = "Jabber";
					break;
				case 6:
					prefix = "SerDiesel";
					break;
			}

			// Joins a subtype prefix and the user name with '#'; subtype 3 with number "5001"
			// gives "SipDemo#5001", and an unknown subtype gives "#5001".
			return (prefix + "#" + getUsername()).trim();
		}

		public String getDisplayName() {
			// A display name is built only for type 1, so XMPP accounts get an empty one.
			if (number == null || type != 1) return "";
			String manufacturer = Utils.getDeviceManufacturer() != null ? 
					Utils.getDeviceManufacturer() : "";
			String model = Utils.getDeviceModel() != null ? 
					Utils.getDeviceModel() : "";;
			// Joins manufacturer and model, with null values replaced by empty strings, passes the
			// result through Utils.capitalizeFully with space as delimiter, then appends the
			// number.
			return Utils.capitalizeFully((manufacturer + " " + model).trim(), ' ') + " " + number;
		}
		
		public ESetting getSetting() 
		{
			// Subtypes 1 to 12 select a setting, and any other subtype returns null.
			switch (subtype) {
				case 1:
					return ESetting.FeatureCollaboration;
				case 2:
					return ESetting.FeatureVoiceInput;
				case 3:
					return ESetting.FeatureCallMonitor;
				case 4:
					return ESetting.FeatureProvisioning;
				case 5:
					return ESetting.FeatureBusyLampField;
				case 6:
					return ESetting.FeatureSharedCallAppearance;
				case 7:
					return ESetting.FeaturePush;
				case 8:
					return ESetting.UseNewWindowManager;
                case 9:
                    return ESetting.FeatureRemoteSync;
                case 10:
                    return ESetting.FeatureRuntimeBranding;
                case 11:
                    return ESetting.FeatureX;
                case 12:
                    return ESetting.ProvisioningIgnoreTlsCertVerify;
			}
			return null;
		}

		/**
		 * Returns 0 for any text Integer.parseInt rejects, including empty strings and values
		 * outside the int range.
		 */
		private int toInt(String str) {
			int number = 0;
			try {
				number = Integer.parseInt(str);
			} catch (NumberFormatException e) {
				number = 0;
			}
			return number;
		}
	}
}
