/*
 * Builds an XML analytics report from a bundled raw template. The template bytes are read into
 * memory and parsed by a SAX handler into a node tree. Repeatable nodes are copied so there is one
 * per enabled SIP account, XMPP account, stored account nickname and recorded call. Each attribute
 * and text value is then filled by resolving its "#N:name" placeholder, and the tree is written
 * back out as XML. The populate steps must run before value gathering, because gathering takes
 * accounts and calls from the head of the lists they fill, and sets the current account or data
 * object used by later placeholders in the same subtree.
 */
package com.lanvino.common.controller.analytics.generic;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDO;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDatabaseHelper;
import com.lanvino.common.controller.analytics.generic.xml.AnalyticsAttributeData;
import com.lanvino.common.controller.analytics.generic.xml.AnalyticsTreeNode;
import com.lanvino.common.controller.analytics.generic.xml.AnalyticsXmlHandler;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.http.conn.util.InetAddressUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

public class AnalyticsTemplateManager {
	
    /**
     * Created on the first getInstance call; later calls return this same object and ignore the
     * arguments they pass.
     */
    private static AnalyticsTemplateManager mInstance;
    private final IController mCtrl;
    private final ISettingsCtrlActions mSettingsCtrl;
    private final IAccountsCtrlActions mAccSettingsCtrl;
	/**
	 * Source of account nicknames, call rows and single values for "#4" queries; every lookup also
	 * filters by mUserName.
	 */
	private AnalyticsDatabaseHelper mDbHelper;
	/**
	 * Basic call rows loaded by populateCalls; "#6:CallInfo_ActivityData" takes and removes the
	 * head entry, one per call node.
	 */
	private ArrayList<AnalyticsDO> mCallsBasicDOList;
	
	/**
	 * Enabled accounts of each type; "#6:SipAccountInfo_SettingsData" and
	 * "#6:XmppAccountInfo_SettingsData" take and remove the head entry, one per account node.
	 */
	private List<Account> mSipAccountsList, mXmppAccountsList;
	/**
	 * Nicknames from the database, reconciled with the enabled accounts by checkAccountsNicks and
	 * consumed head-first by "#6:AccountInfo_ActivityData".
	 */
	private List<String> mAllAccountsNicksList;
	/**
	 * Data object read by "#5" placeholders; set by the account-activity and call-activity custom
	 * values, and null when their list is exhausted.
	 */
	private AnalyticsDO mCurrDO;
	/**
	 * Account read by "#3" placeholders; set by the SIP/XMPP account custom values, so "#3" values
	 * must come after one of those in document order.
	 */
	private Account mCurrAccount;
	/**
	 * Passed to every per-user database query, so it should be set before parseTemplate runs.
	 */
	private String mUserName;
	/**
	 * When true, the compact XML is run through a second transform that indents it.
	 */
	private boolean mPrettyXmlPrint = true;

	public static AnalyticsTemplateManager getInstance(IController ctrl, AnalyticsDatabaseHelper dbHelper) {
        if (mInstance == null) {
            mInstance = new AnalyticsTemplateManager(ctrl, dbHelper);
        }
        return mInstance;
    }

    private AnalyticsTemplateManager(IController ctrl, AnalyticsDatabaseHelper dbHelper) {
    	mCtrl = ctrl;
    	// The settings and accounts controllers' getEvents results are cast to their action
    	// interfaces and kept for all later lookups.
    	mSettingsCtrl = (ISettingsCtrlActions) mCtrl.getSettingsCtrl().getEvents();
    	mAccSettingsCtrl = (IAccountsCtrlActions) mCtrl.getAccountsCtrl().getEvents();
    	mDbHelper = dbHelper;
	}


	public void setUserName(String userName) {
		mUserName = userName;
	}

	/**
	 * Returns the filled report as an XML string, or null if parsing, reading or transforming
	 * fails; callsLimit is passed unchanged to the database query for calls. Synchronized because
	 * a run rewrites the shared cursor fields below, and two interleaved runs would consume each
	 * other's accounts and calls.
	 */
	public synchronized String parseTemplate(Integer callsLimit) {
		String output = null;
		
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			
			AnalyticsXmlHandler xmlHandler = new AnalyticsXmlHandler();
			xr.setContentHandler(xmlHandler);

			// The raw resource is copied into an in-memory stream before the SAX parser reads it.
			InputStream iSteam = decryptInputStream(Utils.getResourceRaw("analytics_report_template"));
			xr.parse(new InputSource(iSteam));
			AnalyticsTreeNode report = xmlHandler.getReportTree();
			
			// Order matters: accounts and calls are loaded and the tree is resized first, then
			// gatherReportData walks the tree and consumes those lists.
			populateAccounts(report); 
			populateCalls(report, callsLimit);
			gatherReportData(report);

			TransformerFactory factory = TransformerFactory.newInstance();
            // A SAXTransformerFactory is needed to get a TransformerHandler that turns SAX events
            // straight into XML text; without one the run ends with a RuntimeException, which the
            // catches below do not handle.
            if (!factory.getFeature(SAXTransformerFactory.FEATURE)) {
            	throw new RuntimeException("Did not find a SAX-compatible TransformerFactory.");
            }
            // the factory supports the TransformerHandler interface
            SAXTransformerFactory tf = (SAXTransformerFactory) factory;

            // A handler created without a stylesheet is an identity transform, so the events from
            // writeElement are written out as they are.
            TransformerHandler th = tf.newTransformerHandler();

            StringWriter w = new StringWriter();
            th.setResult(new StreamResult(w));
            th.startDocument();
            writeElement(th, report);
            th.endDocument();
            
            w.flush();
            w.close();
            
            // format XML output
            if (mPrettyXmlPrint) {
                // The compact string is parsed again by an identity transformer that indents it,
                // two spaces per level, through the Apache indent-amount output property.
                Transformer transformer = tf.newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
                                      
                StreamSource source = new StreamSource(new StringReader(w.toString()));
                StringWriter output2 = new StringWriter();
                StreamResult resultXML = new StreamResult(output2);
                  
                transformer.transform(source, resultXML);
                output = resultXML.getWriter().toString();
            } else {
                output = w.toString();
            }
  
  		} catch (ParserConfigurationException e) {
			AndroidLog.e("AnalyticsManager", "parseAnalyticsTemplate - ParserConfigurationException", e);
		} catch (SAXException e) {
			AndroidLog.e("AnalyticsManager", "parseAnalyticsTemplate - SAXException", e);
		} catch (IOException e) {
			AndroidLog.e("AnalyticsManager", "parseAnalyticsTemplate - IOException", e);
		} catch (TransformerConfigurationException e) {
			AndroidLog.e("AnalyticsManager", "parseAnalyticsTemplate - TransformerConfigurationException", e);
		}  catch (TransformerException e) {
			AndroidLog.e("AnalyticsManager", "parseAnalyticsTemplate - TransformerException", e);
		}
		return output;
	}

	/**
	 * Reads the whole stream in 32 KB chunks into memory and returns a ByteArrayInputStream over
	 * those bytes, with no change to their content. The source stream is closed in all cases; if
	 * reading fails, null is returned.
	 */
	private InputStream decryptInputStream(InputStream is) {
		InputStream inputStreamToReturn = null;
		try {
			ByteArrayOutputStream baOutputStream = new ByteArrayOutputStream();
			byte[] buf = new byte[32768];
			int len;
	        while ((len = is.read(buf, 0, buf.length)) != -1) {
	        	baOutputStream.write(buf, 0, len);
	        }
	        baOutputStream.flush();
			inputStreamToReturn = new ByteArrayInputStream(baOutputStream.toByteArray());
			
		} catch (IOException e) {
			AndroidLog.e("AnalyticsManager", "decryptInputStream - IOException", e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				AndroidLog.e("AnalyticsManager", "decryptInputStream - close IOException", e);
			}
		}
		return inputStreamToReturn;
	}

	/**
	 * Loads the enabled accounts and the stored nicknames, then resizes three template nodes to
	 * match. A node whose list is empty is removed. Otherwise it is duplicated size-1 times, the
	 * original counting as the first. For example, 3 SIP accounts give 2 duplicates and 3 nodes in
	 * total. A missing template node is only logged.
	 */
	private void populateAccounts(AnalyticsTreeNode report) {
		mSipAccountsList = mAccSettingsCtrl.getEnabledAccounts(EAccountType.Sip);
		mXmppAccountsList = mAccSettingsCtrl.getEnabledAccounts(EAccountType.Xmpp);
		mAllAccountsNicksList = mDbHelper.getAllAccountsNicks4User(mUserName);
		// Runs before the nick node is counted, because it may shrink or rebuild
		// mAllAccountsNicksList.
		checkAccountsNicks();
		
		AnalyticsTreeNode sipNickNode = report.findNodeByTemplateValue("#6:SipAccountInfo_SettingsData");
		AnalyticsTreeNode xmppNickNode = report.findNodeByTemplateValue("#6:XmppAccountInfo_SettingsData");
		AnalyticsTreeNode accountNickNode = report.findNodeByTemplateValue("#6:AccountInfo_ActivityData");
		if (sipNickNode != null) {
			if (mSipAccountsList.isEmpty()) {
				sipNickNode.removeFromParent();
			} else {
				for (int i = 0; i < mSipAccountsList.size() - 1; i++)  { //don't count first node
					sipNickNode.duplicateInParent();
				}
			}
		} else { //show warning in log that format of template has been changed
			AndroidLog.w("AnalyticsManager", "populateAccounts - no template for SIP account in analytics template");
		}
		
		if (xmppNickNode != null) {
			if (mXmppAccountsList.isEmpty()) {
				xmppNickNode.removeFromParent();
			} else {
				for (int i = 0; i < mXmppAccountsList.size() - 1; i++)  { //don't count first node
					xmppNickNode.duplicateInParent();
				}
			}
		} else { //show warning in log that format of template has been changed
			AndroidLog.w("AnalyticsManager", "populateAccounts - no template for XMPP account in analytics template");
		}

		if (accountNickNode != null) {
			if (mAllAccountsNicksList.isEmpty()) {
				accountNickNode.removeFromParent();
			} else {
				for (int i = 0; i < mAllAccountsNicksList.size() - 1; i++)  { //don't count first node
					accountNickNode.duplicateInParent();
				}
			}
		} else { //show warning in log that format of template has been changed
			AndroidLog.w("AnalyticsManager", "populateAccounts - no template for account activity data");
		}
	}

	/**
	 * Makes the nickname list fit the enabled accounts when the counts differ; when the counts
	 * match, the list is kept as it is. It changes the list in place, so the list returned by the
	 * database helper must be modifiable.
	 */
	private void checkAccountsNicks() {
		int accountNickDbCount = mAllAccountsNicksList.size();
		int nickTemplateCount = mSipAccountsList.size() + mXmppAccountsList.size();

		if (accountNickDbCount != nickTemplateCount) {
			AndroidLog.d("AnalyticsManager", "checkAccountsNicks - number of enabled accounts does not match accounts from DB (some are disabled?)");
			AndroidLog.d("AnalyticsManager", "No of accounts in DB: " + accountNickDbCount + "; No of enabled accounts in app: " + nickTemplateCount);
			// Fix to prevent some disabled accounts from being used (when accounts are not deleted)
			if (accountNickDbCount > nickTemplateCount) {
				// More nicknames than enabled accounts: nicknames whose account is missing or
				// disabled are dropped. For example, 4 stored nicks with 3 enabled accounts loses
				// the one whose account is off. The loop runs backward so each removal does not
				// shift indices still to be visited.
				for (int i = mAllAccountsNicksList.size() - 1; i >= 0; i--) {
					String currNick = mAllAccountsNicksList.get(i);
					Account currAcc = mAccSettingsCtrl.getAccount(currNick);
					if (currAcc == null || !currAcc.isEnabled()) {
						mAllAccountsNicksList.remove(i);
					}
				}
			} else {
				// clear the list and refill it from the enabled accounts
				mAllAccountsNicksList.clear();
				// Fewer nicknames than enabled accounts: the list becomes the SIP nicknames
				// followed by the XMPP ones, so for 2 SIP and 1 XMPP account it holds 3 entries.
				for (Account currAcc: mSipAccountsList) {
					mAllAccountsNicksList.add(currAcc.getStr(EAccSetting.Nickname));
				}
				for (Account currAcc: mXmppAccountsList) {
					mAllAccountsNicksList.add(currAcc.getStr(EAccSetting.Nickname));
				}
			}
		}
	}


	/**
	 * Loads up to callsLimit basic call rows and sizes the call-activity node to match, the same
	 * way populateAccounts does. It also removes optional child elements for calls that have no
	 * data for them.
	 */
	private void populateCalls(AnalyticsTreeNode report, Integer callsLimit) {
		mCallsBasicDOList = mDbHelper.getCallsBasic4User(mUserName, callsLimit);
		AnalyticsTreeNode callsActivityDataNode = report.findNodeByTemplateValue("#6:CallInfo_ActivityData");
		if (callsActivityDataNode != null) {
			AnalyticsTreeNode vqmNode = callsActivityDataNode.getChildByName("vqm_report");
			if (vqmNode != null) {
				// The vqm_report child is marked for CDATA output before the node is duplicated;
				// writeElement honours the flag.
				vqmNode.setIsCDATA(true);
			}
			if (mCallsBasicDOList.isEmpty()) {
				callsActivityDataNode.removeFromParent();
			} else {
				for (int i = 0; i < mCallsBasicDOList.size() - 1; i++) {
					callsActivityDataNode.duplicateInParent();
				}
				// Assumes the parent holds only the call nodes, so child i is paired with call row
				// i.
				List<AnalyticsTreeNode> list = callsActivityDataNode.getParent().getChildren();
				for (int i = 0; i < list.size(); i++)  {
					AnalyticsTreeNode currCallNode = list.get(i);
					AnalyticsDO currCall = mCallsBasicDOList.get(i);
					// Each key is paired with the element name at the same index. A call with
					// empty videoOutCodec and videoInCodec loses its videoOut and videoIn elements
					// but keeps vqm_report if it has a report.
					String[] keys = new String[] {"videoOutCodec", "videoInCodec", "vqmReport"};
					String[] names = new String[] {"videoOut", "videoIn", "vqm_report"};
					for (int j = 0; j < keys.length; j++) {
						if (TextUtils.isEmpty(currCall.getValue(keys[j]))) {
							AnalyticsTreeNode child = currCallNode.getChildByName(names[j]);
							if (child != null){
								child.removeFromParent();
							} else {
								AndroidLog.w("AnalyticsManager", "populateCalls - no " + names[j]  + " element for calls activity data in template");
							}
						}
					}
					if (TextUtils.isEmpty(currCall.getValue("bluetoothDevice"))) {
						// This element is found by its "#5:bluetoothDevice" template value, not by
						// its element name.
						AnalyticsTreeNode child = currCallNode.findNodeByTemplateValue("#5:bluetoothDevice");
						if (child != null) {
							child.removeFromParent();
						} else {
							AndroidLog.w("AnalyticsManager", "populateCalls - no bluetoothDevice data for calls activity data in template");
						}
					}
				}
			}
		} else { //show warning in log that format of template has been changed
			AndroidLog.w("AnalyticsManager", "populateAccounts - no template for call activity data");
		}
	}


	/**
	 * recursively gather data for end values in report
	 * @param aParent parent node
	 */
	private void gatherReportData(AnalyticsTreeNode aParent) {
		// Attributes are resolved before the node's own text, and both before its children. A "#6"
		// value on a node therefore sets the current account or data object before its descendants
		// read it.
		for (AnalyticsAttributeData atCurrNode: aParent.getAtributesList()) {
			atCurrNode.setRealValue(getData(atCurrNode.getTemplateValue()));
		}
		// Nodes with no template text keep their real data unset, so writeElement writes no text
		// for them.
		if (!TextUtils.isEmpty(aParent.getTemplateData())) {
			aParent.setRealData(getData(aParent.getTemplateData()));
		}
		for (AnalyticsTreeNode currNode: aParent.getChildren()) {
			gatherReportData(currNode);
		}
	}

	/**
	 * Resolves one template value. Empty gives "", and text not starting with "#" is returned
	 * unchanged. "#N:name" sends name to a resolver by N: 1 reflection, 2 global setting, 3
	 * current account setting, 4 database query, 5 current data object, 6 custom value. Any other
	 * N returns the template text unchanged. Only the text between the first and second colon is
	 * passed on.
	 */
	private String getData(String aTemplateValue) {
		String dataValue = aTemplateValue;
		if (TextUtils.isEmpty(aTemplateValue)) {
			dataValue = "";
		} else if (aTemplateValue.startsWith("#")) {
			if (!aTemplateValue.contains(":")) {
				AndroidLog.e("AnalyticsManager", "getData: value " + aTemplateValue + " is not formatted good");
				// A malformed value is returned with an explanation appended, so the report shows
				// the problem in place of the value.
				dataValue += " (value_not_good_formatted:no ':' in " + dataValue + ")";
				return dataValue;
			}
			String parts[] = aTemplateValue.substring(1).split(":");
			int prefix;
			try {
				// For example, "#2:Foo" gives parts ["2", "Foo"] and prefix 2.
				prefix = Integer.parseInt(parts[0]);
			} catch (NumberFormatException e) {
				AndroidLog.e("AnalyticsManager", "getData: error parsing integer: /'" + parts[0] + "/' from " + aTemplateValue);
				dataValue += " (value_not_good_formatted:error parsing integer " + parts[0] + ")";
				return dataValue;
			}
			if (prefix == 1) {
				dataValue = getReflectionValue(aTemplateValue, parts[1]);
			} else if (prefix == 2) {
				dataValue = getSettingValue(aTemplateValue, parts[1]);
			} else if (prefix == 3) {
				dataValue = getAccSettingValue(aTemplateValue, parts[1]);
			} else if (prefix == 4) {
				dataValue = getDatabaseValue(aTemplateValue, parts[1]);
			} else if (prefix == 5) {
				dataValue = getDBObjectValue(aTemplateValue, parts[1]);
			} else if (prefix == 6) {
				dataValue = getCustomValue(aTemplateValue, parts[1]);
			}
		}
		return dataValue;
	}

	
	/**
	 * static method for data gathering
	 * @param aTemplateValue whole template value, used in log messages
	 * @param aMethodFullName fully qualified name of the static method
	 * @return value returned by the method, or "error"
	 */
	private String getReflectionValue(String aTemplateValue, String aMethodFullName) {
		String valueToReturn = "invalid_value";
		String errorName = null;
		if (!aMethodFullName.contains(".")) {
			AndroidLog.e("AnalyticsManager", "getReflectionValue: Unexpected case, invalid method path " + aMethodFullName);
			valueToReturn = "error";
        } else {
        	// The last dotted segment is the method and the rest is the class. For example,
        	// "com.lanvino.common.util.Utils.getApiLevel" gives class com.lanvino.common.util.Utils and
        	// method getApiLevel.
        	String parts[] = aMethodFullName.split("\\."); 
        	String methodName = parts[parts.length-1];
        	String className = aMethodFullName.replace("." + methodName, "");
        	Class<?> classToCall;
			try {
				classToCall = Class.forName(className);
				// invoke(null) only succeeds for a static method with no parameters. The ""
				// concatenation turns a null result into the text "null".
				String gettedValue =  "" + classToCall.getMethod(methodName).invoke(null);
				valueToReturn = gettedValue;
			} catch (NoSuchMethodException e) {
				errorName = "NoSuchMethodException";
			} catch (ClassNotFoundException e) {
				errorName = "ClassNotFoundException";
			} catch (IllegalAccessException e) {
				errorName = "IllegalAccessException";
			} catch (IllegalArgumentException e) {
				errorName = "IllegalArgumentException";
			} catch (InvocationTargetException e) {
				errorName = "InvocationTargetException";
			}
			// After any reflective failure, known Utils methods are called directly. If that also
			// yields nothing, the value becomes "error".
			if (!TextUtils.isEmpty(errorName)) {
				AndroidLog.e("AnalyticsManager", "getReflectionValue: " + errorName + " for '" + aTemplateValue + "' className=" + className + " methodName=" + methodName);
				valueToReturn = recoverFromReflectionError(className, methodName);
				if (TextUtils.isEmpty(valueToReturn)) {
					valueToReturn = "error";
				}
			}
		}
		return valueToReturn;
	}

	/**
	 * Covers five named Utils methods and returns null for any other class or method name. The
	 * caller then substitutes "error".
	 */
	private String recoverFromReflectionError(String aClassName, String aMethodName) {
		AndroidLog.d("AnalyticsManager", "recoverFromReflectionError className=" + aClassName + " methodName=" + aMethodName);
		String returnValue = null;
		if (TextUtils.equals(aClassName, "com.lanvino.common.util.Utils")) {
			if (TextUtils.equals(aMethodName, "getDeviceManufacturerAndModel")) {
				returnValue = Utils.getDeviceManufacturerAndModel();
			} else if (TextUtils.equals(aMethodName, "getDeviceId")) {
				returnValue = Utils.getDeviceId();
			} else if (TextUtils.equals(aMethodName, "getFullVersion")) {
				returnValue = Utils.getFullVersion();
			} else if (TextUtils.equals(aMethodName, "getApiLevel")) {
				returnValue = String.valueOf(Utils.getApiLevel());
			} else if (TextUtils.equals(aMethodName, "isMobileNetworkEnabled")) {
				returnValue = String.valueOf(Utils.isMobileNetworkEnabled());
			}
		}
		if (TextUtils.isEmpty(returnValue)) {
			AndroidLog.d("AnalyticsManager", "recoverFromReflectionError - unsuccessful");
		} else {
			AndroidLog.d("AnalyticsManager", "recoverFromReflectionError - successful value=" + returnValue);
		}
		
		return returnValue;
	}
	
	
	/**
	 * The name must match an ESetting constant exactly, since valueOf is case-sensitive. An
	 * unknown name or a setting with no type returns the template text with an error note;
	 * otherwise the controller's value is returned through toString.
	 */
	private String getSettingValue(String aTemplateValue, String aSettingName) {
		ESetting setting;
		try {
			setting = ESetting.valueOf(aSettingName);
		} catch (IllegalArgumentException e) {
			setting = null;
		}
		if (setting == null) {
			AndroidLog.e("AnalyticsManager", "getSettingsValue: Unexpected case, no setting for " + aSettingName);
			return aTemplateValue + "(error: no setting '" + aSettingName + "')";
		}
		if (setting.getType() == null) {
			AndroidLog.e("AnalyticsManager", "getSettingsValue: Unexpected case, no type for setting " + aSettingName);
			return aTemplateValue + "(error: no type defined for setting '" + aSettingName + "')";
		}
		String settingValueString = mSettingsCtrl.getSettingValue(setting).toString();
		
		return settingValueString;
	}
	

	@SuppressLint("DefaultLocale")
	private String getAccSettingValue(String aTemplateValue, String aSettingName) {
		if (mCurrAccount == null) {
			AndroidLog.e("AnalyticsManager", "getAccSettingValue: Unexpected case, no account to get " + aSettingName);
			return aTemplateValue + "(error: no account to get '" + aSettingName + "')";
		}
		String returnValue = null;
		if (TextUtils.equals(aSettingName, "EncryptAudio")) {
				EEncryptAudio currSetting = (EEncryptAudio) mCurrAccount.getEnum(EAccSetting.EncryptAudio, EEncryptAudio.class);
				// Maps Optionally to "Option", Always and BestEffort to their own names, and every
				// other value to "None".
				returnValue =  (currSetting == EEncryptAudio.Optionally) ? "Option" : ((currSetting == EEncryptAudio.Always) 
						? "Always" : ((currSetting == EEncryptAudio.BestEffort) ? "BestEffort" : "None"));
		} else if (TextUtils.equals(aSettingName, "SipTransport")
				&& (ESipTransportType) mCurrAccount.getEnum(EAccSetting.SipTransport, ESipTransportType.class) == ESipTransportType.AUTO) {
				// automatic transport: report the one actually in use
				returnValue = (mCurrAccount.getActualTransportType() == 4) 
						? "TLS" : ((mCurrAccount.getActualTransportType() == 3) ? "TCP" : "UDP");
		} else {
			EAccSetting setting;
			try {
				setting = EAccSetting.valueOf(aSettingName);
			} catch (IllegalArgumentException e) {
				AndroidLog.e("AnalyticsManager", "getAccSettingValue: Unexpected case, no account setting for " + aSettingName);
				return aTemplateValue + "(error: no account setting '" + aSettingName + "')";
			}
			if (setting.getType() == null) {
				AndroidLog.e("AnalyticsManager", "getAccSettingValue: Unexpected case, no type for account setting " + aSettingName);
				return aTemplateValue + "(error: no type defined for account setting '" + aSettingName + "')";
			}
			// The stored value is cast to SimpleSettingValue and returned as its toString.
			SimpleSettingValue currSetting = (SimpleSettingValue) mCurrAccount.getAccountSettings().get(setting);
			returnValue = currSetting.toString();
		}
		return returnValue;
	}
	
	
	/**
	 * Expects "table.column where cond [and|or cond]...". Each condition's value is moved into a
	 * selection argument and replaced by "?". For "calls.duration where id=5 and type=2" the query
	 * is on table calls, column duration, with where "id=? and type=?" and arguments ["5", "2"].
	 */
	private String getDatabaseValue(String aTemplateValue, String aDatabasePath) {
		String valueToReturn = aTemplateValue;
		if (!aDatabasePath.contains(" where ")) {
			valueToReturn += " (error, no where part)";
			AndroidLog.e("AnalyticsManager", "getDatabaseValue: Unexpected case, expression has no where part: " + aTemplateValue);
		} else {
			String[] parts = aDatabasePath.split(" where ");
			String stringBeforeWhere = parts[0];
			String where = parts[1];
			if (!stringBeforeWhere.contains(".")) {
				valueToReturn += " (error, path not well formated)";
				AndroidLog.e("AnalyticsManager", "getDatabaseValue: Unexpected case, path not well formated " + aTemplateValue);
			} else {
				String[] parts2 = stringBeforeWhere.split("\\."); 
				String table = parts2[0];
				String column = parts2[1];
				// Conditions are split on "and" or "or" in any letter case, with whitespace around
				// the word.
				String[] whereParts = where.split("(?i)\\s+(?:and|or)\\s+");
				String[] selectionArgs = new String[whereParts.length];
				int i = 0;
				int searchFrom = 0;
				for (String currWherePart: whereParts) {
					// Each condition must have an operator with a value after it. The value
					// becomes a selection argument, and its place in that condition of the where
					// text becomes "?".
					String[] splittedWhere = currWherePart.trim().split("=|<>|<|>|!=");
					if (splittedWhere.length < 2) {
						valueToReturn += " (error, where part not well formated)";
						AndroidLog.e("AnalyticsManager", "getDatabaseValue: Unexpected case, where part not well formated " + aTemplateValue);
						return valueToReturn;
					}
					// replace the literal value with a placeholder and pass it as selection argument
					selectionArgs[i] = splittedWhere[1];
					// Finds the condition in the current where text, starting at searchFrom, then
					// the value's last occurrence inside it. In the example, "id=5" gives 0 + 3 =
					// 3, and after the first replacement "type=2" gives 9 + 5 = 14.
					int valueStart = where.indexOf(currWherePart, searchFrom) + currWherePart.lastIndexOf(splittedWhere[1]);
					where = where.substring(0, valueStart) + "?" + where.substring(valueStart + splittedWhere[1].length());
					// Moving searchFrom past the replaced value means a later condition with the
					// same text is found after the earlier one, not at it.
					searchFrom = valueStart + 1;
					i++;
				}
				valueToReturn = mDbHelper.getValueFromDB(table, column, where, selectionArgs);
			}
		}
		
		return valueToReturn;
	}

	/**
	 * Returns a named field of mCurrDO; a field with no value gives "". With no current object,
	 * the template text is returned with an error note.
	 */
	private String getDBObjectValue(String aTemplateValue, String aValueName) {
		String valueToReturn = aTemplateValue;
		if (mCurrDO == null) {
			valueToReturn += "(error: no DB object to get '" + aValueName + "')";
		} else {
			valueToReturn  = mCurrDO.getValue(aValueName);
			if (valueToReturn == null) {
				valueToReturn = "";
			}
		}
		return valueToReturn; 
	}

	/**
	 * Named values computed on demand. Four entries also advance a cursor: they take the head of
	 * their list, remove it, and set mCurrAccount or mCurrDO for the "#3" and "#5" values that
	 * follow. When a list is exhausted the cursor is cleared, so later reads report an error
	 * instead of reusing the previous entry.
	 */
	private String getCustomValue(String aTemplateValue, String aValueName) {
		String valueToReturn = null;
		if (TextUtils.equals(aValueName, "endTime")) {
			valueToReturn = GenericAnalyticsController.getDateString(new Date());
		} else if (TextUtils.equals(aValueName, "deviceLanguage")) {
			valueToReturn = Locale.getDefault().getLanguage();
		} else if (TextUtils.equals(aValueName, "timezone")) {
			// Only the sign and hours of the offset are kept; "+0530" gives "UTC+05:00".
			valueToReturn = "UTC" + new SimpleDateFormat("Z", Locale.getDefault()).format(new Date()).substring(0, 3) + ":00";
		} else if (TextUtils.equals(aValueName, "directoryConfiguration")) {
			valueToReturn = String.valueOf((mSettingsCtrl.ldapEnabled() && mSettingsCtrl.getBool(ESetting.FeatureLdap)));
		} else if (TextUtils.equals(aValueName, "runInBackground")) {
			// Reported as true when battery saver is off.
			valueToReturn = String.valueOf(!mAccSettingsCtrl.getInBatterySaver());
		} else if (TextUtils.equals(aValueName, "clientPublicIpAddress")) {
			valueToReturn = getLocalIpAddress();
		} else if (TextUtils.equals(aValueName, "SipAccountInfo_SettingsData")) {
			if (mSipAccountsList.size() > 0) {
				mCurrAccount = mSipAccountsList.get(0);
				mSipAccountsList.remove(0);						
				valueToReturn = mCurrAccount.getStr(EAccSetting.Nickname);
			} else {
				mCurrAccount = null;
				valueToReturn = aTemplateValue + " (error: no account)";
				AndroidLog.e("AnalyticsManager", "getCustomValue: Unexpected case, no sip account for " + aTemplateValue);
			}
		} else if (TextUtils.equals(aValueName, "XmppAccountInfo_SettingsData")) {
			if (mXmppAccountsList.size() > 0) {
				mCurrAccount = mXmppAccountsList.get(0);
				mXmppAccountsList.remove(0);						
				valueToReturn = mCurrAccount.getStr(EAccSetting.Nickname);
			} else {
				mCurrAccount = null;
				valueToReturn = aTemplateValue + " (error: no account)";
				AndroidLog.e("AnalyticsManager", "getCustomValue: Unexpected case, no xmpp account for " + aTemplateValue);
			}
		} else if (TextUtils.equals(aValueName, "AccountInfo_ActivityData")) {
			if (mAllAccountsNicksList.size() > 0) {
				String nick = mAllAccountsNicksList.get(0);
				valueToReturn = nick;						
				mAllAccountsNicksList.remove(0);						
				mCurrDO = mDbHelper.getAccountDO(nick, mUserName);
			} else {
				mCurrDO = null;
				valueToReturn = aTemplateValue + " (error: no account)";
				AndroidLog.e("AnalyticsManager", "getCustomValue: Unexpected case, no account for " + aTemplateValue);
			}
		} else if (TextUtils.equals(aValueName, "CallInfo_ActivityData")) {
			if (mCallsBasicDOList.size() > 0) {
				String callId;
				mCurrDO = mCallsBasicDOList.get(0);
				mCallsBasicDOList.remove(0);
				// The basic row only supplies the id; the full call object loaded by that id
				// becomes mCurrDO. The returned text is "acc_" plus its accountId.
				callId = mCurrDO.getValue("id");						
				mCurrDO = mDbHelper.getCallDO(callId);
				valueToReturn = "acc_" + mCurrDO.getValue("accountId");
			} else {
				mCurrDO = null;
				valueToReturn = aTemplateValue + " (error: no call)";
				AndroidLog.e("AnalyticsManager", "getCustomValue: Unexpected case, no call for " + aTemplateValue);
			}
		} else if (TextUtils.equals(aValueName, "numContacts")) {
			IContactsCtrlEvents clData = (IContactsCtrlEvents) mCtrl.getContactsCtrl().getEvents();
			valueToReturn = String.valueOf(clData.getNumberOfContacts());
		} else if (TextUtils.equals(aValueName, "numContactsWithPresence")) {
			IBuddyCtrlEvents blData = (IBuddyCtrlEvents) mCtrl.getBuddyCtrl().getEvents();
			valueToReturn = String.valueOf(blData.getNumberOfContactsWithPresence());
		} else {
			AndroidLog.w("AnalyticsManager", "getCustomValue: custom value '" + aValueName + "' not implemented");
			// Unknown names come back as the template text marked "(not implemented)".
			valueToReturn = aTemplateValue + "(not implemented)";
		}
		return valueToReturn;
	}
	
	
	/**
	 * Method that's called recursively in every node and subnode of report tree. 
	 * Uses transformHandler where all elements are stored and gets results in 
	 * string representation of created DOM tree.
	 * @param aTransformerHandler transformer where elements and values are stored to create XML
	 * @param aNode report tree node
	 */
	 private void writeElement(TransformerHandler aTransformerHandler, AnalyticsTreeNode aNode){
		try{        
			// When the node has no attributes, null is passed in place of an attribute set.
			AttributesImpl atts = null; 
			if (!aNode.getAtributesList().isEmpty()) {
				  atts = new AttributesImpl();
				  for (AnalyticsAttributeData atData: aNode.getAtributesList()) {
					  atts.addAttribute("", "", atData.getName(), "", atData.getRealValue());  // no namespace URI
				  }
			}
			aTransformerHandler.startElement("", "", aNode.getElementName(), atts); // no namespace URI

			// Text is written only when non-empty, before any child elements.
			if (!TextUtils.isEmpty(aNode.getRealData())) {
				if (aNode.isCDATA()) {
					// CDATA section begins
					aTransformerHandler.startCDATA();
				}
				// element text
				char[] data = aNode.getRealData().toCharArray();
				aTransformerHandler.characters(data, 0, data.length);
				if (aNode.isCDATA()) {
					// CDATA section ends
					aTransformerHandler.endCDATA();
				}
			}

			for (AnalyticsTreeNode subNode: aNode.getChildren()) {
				writeElement(aTransformerHandler, subNode);
			}
			aTransformerHandler.endElement("", "", aNode.getElementName());
			
	           
	    }catch(SAXException e){
	    	AndroidLog.e("AnalyticsManager", "writeElement error: ", e);
	    }
	}

	 /**
	  * Get the first IPv4 address of a non-loopback interface
	  * @return  IPv4 address, otherwise the last non-loopback address found,
	  *          "no IP" if there is none, or an error description
	  */
	 private String getLocalIpAddress(){
		 String wholeValue = "no IP";
	     try {
	         for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	             NetworkInterface intf = en.nextElement();
	             for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                 InetAddress inetAddress = enumIpAddr.nextElement();
	                 if (!inetAddress.isLoopbackAddress()) {
	                	 // Upper-casing with a fixed locale gives hexadecimal IPv6 digits in
	                	 // capitals whatever the device locale; IPv4 text is unchanged.
	                	 wholeValue = inetAddress.getHostAddress().toUpperCase(Locale.CANADA);
	                	 if (InetAddressUtils.isIPv4Address(wholeValue)) { 
	                		 return wholeValue;
	                	 }
	                 }
	             }
	         }
	     } catch (SocketException ex) {
	    	 AndroidLog.e("AnalyticsManager", "getLocalIpAddress error - " + ex.getMessage());
	    	 // A SocketException replaces any address found so far with "error: " plus the
	    	 // exception message.
	    	 wholeValue = "error: " + ex.getMessage();
	     }
	     return wholeValue;
	 }
	 
}
