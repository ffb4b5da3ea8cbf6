package com.lanvino.common.sdkwrapper;

import android.text.TextUtils;

import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.suainterface.jni.LdapJni_swig;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class LdapManager {
    final String LOG_TAG = "LdapManager";
    private static LdapManager mInstance = null;
    private ISettingsCtrlActions mSettingsCtrl;
    private int mTotalFilters = 0;

    static {
        Utils.loadCPLibraries();
    }

    public LdapManager(ISettingsCtrlActions aSettingsCtrl) {
        Log.d(LOG_TAG, "LdapManager constructor");
        mSettingsCtrl = aSettingsCtrl;
        LdapJni_swig.LdapInit();
    }

    public static LdapManager getInstance(ISettingsCtrlActions aSettingsCtrl){
        Log.i("LdapManager", "getInstance");

        if(mInstance == null){
            mInstance =  new LdapManager(aSettingsCtrl);
        }

        return mInstance;
    }

    public List<LdapContactDataObject> search(String aSearchKey) {
        String displayName;
        String email;
        String firstName;
        String lastName;
        String mobilePhone = "";
        String workPhone = "";
        String homePhone = "";
        String softphone = "";
        String department = "";
        String jabber = "";
        String searchPattern = "";
        LdapContactDataObject newContact;
        List<LdapContactDataObject> result = new ArrayList<LdapContactDataObject>();

        final String serverAddress = mSettingsCtrl.getStr(ESetting.LdapServer);

        if (serverAddress == null || serverAddress.length() == 0) {
            Log.e(LOG_TAG, "Bad ldap server setting");
            return result;
        }
        String connectSettingStr = mSettingsCtrl.getStr(ESetting.LdapEncryption);
        int connectSetting = 0;
        switch (connectSettingStr){
            case "none":
                connectSetting = 0;
                break;
            case "ldaps":
                connectSetting = 1;
                break;
            case "starttls":
                connectSetting = 2;
                break;
            default:
                connectSetting = 0;
                break;
        }

        String requireCertificateSettingStr = mSettingsCtrl.getStr(ESetting.LdapCertStrategy);
        int requireCertificateSetting = 1;
        switch (requireCertificateSettingStr){
            case "never":
                requireCertificateSetting = 0;
                break;
            case "hard":
                requireCertificateSetting = 1;
                break;
            case "demand":
                requireCertificateSetting = 2;
                break;
            case "allow":
                requireCertificateSetting = 3;
                break;
            case "try":
                requireCertificateSetting = 4;
                break;
            default:
                requireCertificateSetting = 1;
                break;
        }

        if ((connectSetting == 0) && mSettingsCtrl.getBool(ESetting.LdapUseSSL)) {
            connectSetting = 1;
        }

        String connectUrl;

        if (connectSetting == 1) {
            connectUrl = "ldaps://" + serverAddress;
        } else {
            connectUrl = "ldap://" + serverAddress;
        }

        final String userName = mSettingsCtrl.getStr(ESetting.LdapUserName);
        final String passwd = mSettingsCtrl.getStr(ESetting.LdapPassword);

        LdapJni_swig.LdapInit();

        Log.d(LOG_TAG, "LDAP Trying to login...");
        Log.d(LOG_TAG, "Server url: "+connectUrl);
        Log.d(LOG_TAG, "Username: "+userName+" Password Size: "+passwd.length());

        int loginResult = LdapJni_swig.LdapConnect(connectUrl, userName, passwd, connectSetting, requireCertificateSetting);

        if (loginResult < 0) {
            Log.e(LOG_TAG, "LDAP Login Failure, reason: " + loginResult);
            return result;
        }

        String root = mSettingsCtrl.getStr(ESetting.LdapRootDN);
        String searchBase = removeParenthesesIfExists(mSettingsCtrl.getStr(ESetting.LdapSearchBaseDN));
        int scope = mSettingsCtrl.getInt(ESetting.LdapSearchScope);

        Log.d(LOG_TAG, "scopeSetting " + scope);

        boolean twoParts = false;
        String secondClause = "";
        if (aSearchKey.contains(" ")) {
            twoParts = true;

            String firstname = aSearchKey.substring(0, aSearchKey.indexOf(" "));
            String lastname = aSearchKey.substring(aSearchKey.indexOf(" ") + 1);

            secondClause = lastname + "* " + firstname;

        }

        mTotalFilters = 0;
        String primaryClause = "";
        primaryClause += addLdapFilterIfEnabled(ESetting.LdapFilterDisplayName, ESetting.DisplayName, aSearchKey);

        if (twoParts) {
            primaryClause += addLdapFilterIfEnabled(ESetting.LdapFilterDisplayName, ESetting.DisplayName, secondClause);
        }

        primaryClause += addLdapFilterIfEnabled(ESetting.LdapFilterFirstName, ESetting.FirstName, aSearchKey);
        primaryClause += addLdapFilterIfEnabled(ESetting.LdapFilterLastName, ESetting.LastName, aSearchKey);
        primaryClause += addLdapFilterIfEnabled(ESetting.LdapFilterSoftphone, ESetting.Softphone, aSearchKey);
        primaryClause += addLdapFilterIfEnabled(ESetting.LdapFilterJobTitle, ESetting.JobTitle, aSearchKey);
        primaryClause += addLdapFilterIfEnabled(ESetting.LdapFilterDepartment, ESetting.Department, aSearchKey);
        primaryClause += addLdapFilterIfEnabled(ESetting.LdapFilterCity, ESetting.City, aSearchKey);
        primaryClause += addLdapFilterIfEnabled(ESetting.LdapFilterWorkPhone, ESetting.WorkPhone, aSearchKey);
        primaryClause += addLdapFilterIfEnabled(ESetting.LdapFilterHomePhone, ESetting.HomePhone, aSearchKey);
        primaryClause += addLdapFilterIfEnabled(ESetting.LdapFilterMobilePhone, ESetting.MobilePhone, aSearchKey);
        primaryClause += addLdapFilterIfEnabled(ESetting.LdapFilterEmail, ESetting.Email, aSearchKey);
        primaryClause += addLdapFilterIfEnabled(ESetting.LdapFilterJabber, ESetting.Jabber, aSearchKey);

        final String searchPatternOne = primaryClause;

        //if there is a search base DN we'll add the filters to it as a second filter
        if (!TextUtils.isEmpty(searchBase)) {
            searchPattern = "(&(" + searchBase + ")(|" + searchPatternOne + "))";
        }
        else if(mTotalFilters > 1) {
            searchPattern = "(|" + searchPatternOne + ")";
        }
        else {
            searchPattern = primaryClause;
        }

        Log.d(LOG_TAG, "searchPattern: " + searchPattern);

        int searchResult = LdapJni_swig.LdapSearch(searchPattern, root, searchBase, scope);

        if (searchResult >= 0) {
            int contactCnt = LdapJni_swig.LdapSearchCount();

            Log.d(LOG_TAG, "Matched "+contactCnt);

            if (contactCnt > 0) {
                int entry = LdapJni_swig.LdapSearchFirstEntry();
                while (entry >= 0) {
                    String attrib = LdapJni_swig.LdapSearchFirstAttribute();
                    displayName = "";
                    firstName = "";
                    lastName = "";
                    email = "";
                    mobilePhone = "";
                    workPhone = "";
                    homePhone = "";
                    softphone = "";
                    department = "";
                    jabber = "";

                    while (attrib.length() != 0) {
                        if (!TextUtils.isEmpty(attrib)) {
                            Log.d(LOG_TAG, "attribute: " + attrib);
                        }

                        if (attrib.equals(mSettingsCtrl.getStr(ESetting.DisplayName).trim())) {
                            try {
                                displayName = new String(LdapJni_swig.LdapSearchAttributeValues().getBytes(), "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                Log.e(LOG_TAG, "Conversion error", e);
                            }
                            Log.d(LOG_TAG, "Search: Display Name " + displayName);
                        } else if (attrib.equals(mSettingsCtrl.getStr(ESetting.FirstName).trim())) {
                            try {
                                firstName = new String(LdapJni_swig.LdapSearchAttributeValues().getBytes(), "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                Log.e(LOG_TAG, "Conversion error", e);
                            }
                            Log.d(LOG_TAG, "Search: First Name " + firstName);
                        } else if (attrib.equals(mSettingsCtrl.getStr(ESetting.LastName).trim())) {
                            try {
                                lastName = new String(LdapJni_swig.LdapSearchAttributeValues().getBytes(), "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                Log.e(LOG_TAG, "Conversion error", e);
                            }
                            Log.d(LOG_TAG, "Search: Last Name " + lastName);
                        } else if (attrib.equals(mSettingsCtrl.getStr(ESetting.MobilePhone).trim())) {
                            try {
                                mobilePhone = new String(LdapJni_swig.LdapSearchAttributeValues().getBytes(), "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                Log.e(LOG_TAG, "Conversion error", e);
                            }
                            Log.d(LOG_TAG, "Search: Mobile " + mobilePhone);
                        } else if (attrib.equals(mSettingsCtrl.getStr(ESetting.OfficePhone).trim())) {
                            try {
                                workPhone = new String(LdapJni_swig.LdapSearchAttributeValues().getBytes(), "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                Log.e(LOG_TAG, "Conversion error", e);
                            }
                            Log.d(LOG_TAG, "Search: Work " + workPhone);
                        } else if (attrib.equals(mSettingsCtrl.getStr(ESetting.Email).trim())) {
                            try {
                                email = new String(LdapJni_swig.LdapSearchAttributeValues().getBytes(), "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                Log.e(LOG_TAG, "Conversion error", e);
                            }
                            Log.d(LOG_TAG, "Search: Email " + email);
                        } else if (attrib.equals(mSettingsCtrl.getStr(ESetting.WorkPhone).trim())) {
                            try {
                                workPhone = new String(LdapJni_swig.LdapSearchAttributeValues().getBytes(), "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                Log.e(LOG_TAG, "Conversion error", e);
                            }
                            Log.d(LOG_TAG, "Search: Work " + workPhone);
                        } else if (attrib.equals(mSettingsCtrl.getStr(ESetting.HomePhone).trim())) {
                            try {
                                homePhone = new String(LdapJni_swig.LdapSearchAttributeValues().getBytes(), "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                Log.e(LOG_TAG, "Conversion error", e);
                            }
                            Log.d(LOG_TAG, "Search: Home " + homePhone);
                        } else if (attrib.equals(mSettingsCtrl.getStr(ESetting.Softphone).trim())) {
                            try {
                                softphone = new String(LdapJni_swig.LdapSearchAttributeValues().getBytes(), "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                Log.e(LOG_TAG, "Conversion error", e);
                            }
                            Log.d(LOG_TAG, "Search: Softphone " + softphone);
                        } else if (attrib.equals(mSettingsCtrl.getStr(ESetting.Department).trim())) {
                            try {
                                department = new String(LdapJni_swig.LdapSearchAttributeValues().getBytes(), "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                Log.e(LOG_TAG, "Conversion error", e);
                            }
                            Log.d(LOG_TAG, "Search: Department " + department);
                        } else if (attrib.equals(mSettingsCtrl.getStr(ESetting.Jabber).trim())) {
                            try {
                                jabber = new String(LdapJni_swig.LdapSearchAttributeValues().getBytes(), "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                Log.e(LOG_TAG, "Conversion error", e);
                            }
                            Log.d(LOG_TAG, "Search: Jabber " + jabber);
                        }

                        attrib = LdapJni_swig.LdapSearchNextAttribute();
                    }

                    newContact = new LdapContactDataObject(displayName, -1, firstName, lastName,
                        mobilePhone);
                    if (email.length() != 0) {
                        newContact.setEmailAddress(email);
                    }

                    if (workPhone.length() != 0) {
                        newContact.setBusinessPhoneNumber(workPhone);
                    }

                    if (homePhone.length() != 0) {
                        newContact.setHomePhoneNumber(homePhone);
                    }

                    if (softphone.length() != 0) {
                        newContact.setSoftphone(softphone);
                    }

                    if (department.length() != 0) {
                        newContact.setDepartment(department);
                    }

                    if (jabber.length() != 0) {
                        newContact.setJabber(jabber);
                    }

                    result.add(newContact);

                    entry = LdapJni_swig.LdapSearchNextEntry();
                }
            }

            LdapJni_swig.LdapDisconnect();
        } else {
            Log.d(LOG_TAG, "search failure "+searchResult);
            LdapJni_swig.LdapDisconnect();
        }

        return result;
    };


    private String removeParenthesesIfExists(String val) {
        return val.matches("\\(.+\\)") ? val.substring(1, val.length() - 1) : val;
    }

    private String addLdapFilterIfEnabled(ESetting setting, ESetting settingName, String searchKey) {
        String ldapFilter = "";
        String ldapFilterEnd = "*)";

        if (searchKey.contains("*")) {
            ldapFilterEnd = ")";
        }

        if (mSettingsCtrl.getBool(setting)) {
            mTotalFilters++;
            // escape filter metacharacters in the search key, keeping '*' usable as a wildcard
            String escapedKey = searchKey.replace("\\", "\\5c").replace("(", "\\28")
                    .replace(")", "\\29").replace("\u0000", "\\00");
            ldapFilter = "(" + mSettingsCtrl.getStr(settingName)
                    + "=" + escapedKey + ldapFilterEnd;
        }

        return ldapFilter;
    }
}
