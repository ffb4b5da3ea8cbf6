/*
 * Holds the parsed result of a provisioning response. It carries core settings and codecs, and one
 * AccountData per account with its dial rules, DNS servers, custom SIP headers and certificate
 * keys. It also carries application, GUI and LDAP data, view visibility and the login outcome.
 * Collections start empty and the getters hand out the live lists and map, so callers fill and
 * read them in place. Settings travel as Data name/value pairs, and lookups walk the lists
 * linearly, returning null when no name matches.
 */
package com.lanvino.common.controller.provisioning;

import android.text.TextUtils;

import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EDialPlanElem;
import com.lanvino.common.controller.settings.branding.ESipHeaderElem;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProvisioningData {

    private boolean mRemoveNonProvisionedAccounts;
    private CoreData mCoreData = new CoreData();
    private boolean mBroadworksEnabled;
    private ArrayList<AccountData> mAccounts = new ArrayList<AccountData>();
    /**
     * Application data is keyed by name, unlike the other Data collections, which are lists that
     * allow repeated names.
     */
    private Map<String, Data> mAppData = new HashMap<String, Data>();
    private ArrayList<Data> mGuiBehaviours = new ArrayList<Data>();
    private ArrayList<Data> mGuiData = new ArrayList<Data>();
    private ArrayList<Data> mLdapData = new ArrayList<Data>();
    private ArrayList<GuiView> mGuiViews = new ArrayList<GuiView>();
    private LoginResponse mLoginResponse = new LoginResponse();

    public LoginResponse getLoginResponse() {
        return mLoginResponse;
    }

    public CoreData getCoreData() {
        return mCoreData;
    }

    public boolean getRemoveNonProvisionedAccounts() {
        return mRemoveNonProvisionedAccounts;
    }

    public void setRemoveNonProvisionedAccounts(boolean aRemove) {
        mRemoveNonProvisionedAccounts = aRemove;
    }

    public boolean isBroadworksEnabled() {
        return mBroadworksEnabled;
    }

    public void setBroadworksEnabled(boolean aBWEnabled) {
        mBroadworksEnabled = aBWEnabled;
    }

    public ArrayList<AccountData> getAccounts() {
        return mAccounts;
    }

    public Map<String, Data> getAppData() {
        return mAppData;
    }

    public ArrayList<Data> getGuiBehaviours() {
        return mGuiBehaviours;
    }

    public ArrayList<Data> getGuiData() {
        return mGuiData;
    }

    public ArrayList<Data> getLdapData() {
        return mLdapData;
    }

    public ArrayList<GuiView> getGuiViews() {
        return mGuiViews;
    }

    /**
     * Linear search by exact, case-sensitive name; the first match wins, null means no view has
     * that name, and a null aForKey matches nothing.
     */
    public GuiView getGuiView(String aForKey) {
        for (GuiView ad : mGuiViews) {
            if (ad.name.equals(aForKey))
                return ad;
        }
        return null;
    }

    /**
     * The nested classes are non-static, so creating one needs an enclosing ProvisioningData
     * instance, as in data.new Data(name, value).
     */
    public class Data {

        public String name;
        public SimpleSettingValue value;

        public Data(String aName, SimpleSettingValue aValue) {
            name = aName;
            value = aValue;
        }
    }

    /**
     * Codecs sort by ascending priority. For example, priorities 3 and 1 give compareTo 2, so the
     * priority-1 codec comes first.
     */
    public class Codec implements Comparable<Codec> {

        public String name;
        public boolean enabled;
        public int priority = 0;
        /**
         * Boxed so that null can mean no payload type was given.
         */
        public Integer plType = null;

        public Codec(String aName, boolean aEnable, int aPriority, Integer aPlType) {
            name = aName;
            enabled = aEnable;
            priority = aPriority;
            plType = aPlType;
        }

        @Override
        public int compareTo(Codec another) {
            return priority - another.priority;
        }
    }

    /**
     * Per-account provisioning: generic settings sit in data, beside lists parsed from nested
     * sections. The two Exist flags record whether a rules or DNS list was present at all, which
     * an empty list alone cannot show.
     */
    public class AccountData {

        public ArrayList<Data> data = new ArrayList<Data>();
        public ArrayList<Rule> rules = new ArrayList<Rule>();
        public ArrayList<DnsServer> dnsServers = new ArrayList<DnsServer>();
        public boolean rulesListExist = false;
        public boolean dnsListExist = false;

        public List<CustomSipHeader> customSipHeaderList = new ArrayList<>();
        public ArrayList<String> certPublicKeysRequired = new ArrayList<String>();
        public ArrayList<String> certPublicKeysAccepted = new ArrayList<String>();

        public class Rule {
            public String name = "";
            public String dispName = "";

            public EnumMap<EDialPlanElem, String> value = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);

            /**
             * Null match, remove or add parts are stored as empty strings, so each Rule holds all
             * three EDialPlanElem keys with non-null values.
             */
            public Rule(String aName, String aDisp, String aMatch, String aRemove, String aAdd) {
                name = aName;
                dispName = aDisp;
                value.put(EDialPlanElem.Match, aMatch == null ? "" : aMatch);
                value.put(EDialPlanElem.Remove, aRemove == null ? "" : aRemove);
                value.put(EDialPlanElem.Add, aAdd == null ? "" : aAdd);
            }
        }

        public class DnsServer {

            public String name;
            public String value;

            public DnsServer(String aName, String aValue) {
                name = aName;
                value = aValue;
            }
        }

        public class CustomSipHeader {

            String sipHeader;
            String sipHeaderAction;
            String sipMethod;
            String headerName;
            String headerValue;

            public CustomSipHeader(String sipHeader, String sipHeaderAction, String sipMethod, String headerName, String headerValue) {
                this.sipHeader = sipHeader;
                this.sipHeaderAction = sipHeaderAction;
                this.sipMethod = sipMethod;
                this.headerName = headerName;
                this.headerValue = headerValue;
            }

            /**
             * Builds a fresh EnumMap on each call; null fields go in as null values, which EnumMap
             * accepts.
             */
            public Map<ESipHeaderElem, String> getMap() {
                Map<ESipHeaderElem, String> map = new EnumMap<ESipHeaderElem, String>(ESipHeaderElem.class);
                map.put(ESipHeaderElem.Headers, sipHeader);
                map.put(ESipHeaderElem.Action, sipHeaderAction);
                map.put(ESipHeaderElem.Methods, sipMethod);
                map.put(ESipHeaderElem.Name, headerName);
                map.put(ESipHeaderElem.Value, headerValue);
                return map;
            }
        }

        /**
         * Exact, case-sensitive match on the setting path, unlike CoreData.getData, which ignores
         * case and rejects an empty name.
         */
        public Data getData(String aWithName) {
            for (Data d : data) {
                if (d.name.equals(aWithName))
                    return d;
            }
            return null;
        }

        /**
         * Falls back to EAccountType.Sip when there is no Account/type entry; otherwise the stored
         * value is converted to the enum.
         */
        public EAccountType getAccountType() {
            Data d = getData("Account/type");
            return d != null ? (EAccountType) d.value.convert(null, EAccountType.class) : EAccountType.Sip;
        }

        /**
         * Name, username and domain each fall back to an empty string when their entry is missing,
         * so a missing key never yields null.
         */
        public String getAccountName() {
            Data d = getData("Account/accountName");
            return d != null ? (String) d.value.convert(null, String.class) : "";
        }

        public String getUsername() {
            Data d = getData("Account/username");
            return d != null ? (String) d.value.convert(null, String.class) : "";
        }

        public String getDomain() {
            Data d = getData("Account/domain");
            return d != null ? (String) d.value.convert(null, String.class) : "";
        }
    }

    public class CoreData {

        public ArrayList<Data> data = new ArrayList<Data>();
        public ArrayList<Codec> codecs = new ArrayList<Codec>();
        public ArrayList<String> blfLines = new ArrayList<String>();
        public ArrayList<String> scaLines = new ArrayList<String>();

        /**
         * Empty or null names return null at once. Otherwise the first entry whose name matches
         * ignoring case is returned, so "account/x" and "Account/X" find the same entry.
         */
        public Data getData(String aWithName) {
            if (!TextUtils.isEmpty(aWithName)) {
                for (Data d : data) {
                    if (aWithName.equalsIgnoreCase(d.name))
                        return d;
                }
            }
            return null;
        }
    }

    public class GuiView {

        public String name = "";
        public String mapName = "";
        /**
         * Boolean rather than boolean so that null can stand for unspecified, though this
         * constructor always stores true or false from its primitive argument.
         */
        public Boolean hidden = null;    // tri state...
        public ArrayList<GuiElement> elements = new ArrayList<GuiElement>();

        public GuiView(String aViewName, String aMapName, boolean aHideView) {
            name = aViewName;
            mapName = aMapName;
            hidden = aHideView;
        }
    }

    public class GuiElement {

        public String name = "";
        /**
         * Both flags default to false, but the constructor overwrites them with its arguments,
         * which may be null.
         */
        public Boolean hidden = false;         // tri state...
        public Boolean readonly = false;        // tri state...

        public GuiElement(String aElemName, Boolean aHidden, Boolean aReadOnly) {
            name = aElemName;
            hidden = aHidden;
            readonly = aReadOnly;
        }
    }

    public class LoginResponse {

        /**
         * Defaults before any response value is set: no success, empty license and error text, and
         * a subscriber limit of 7.
         */
        public Boolean success = false;
        public String licenseKey = "";
        public String errorText = "";
        public int maximumSubscribers = 7;
        /**
         * The refresh, URL, grace-period and profile fields and the logout Boolean stay null
         * unless set, so null separates an absent value from an explicit one.
         */
        public String refreshTimeValue = null;
        public String refreshUrl = null;
        public String loginUrl = null;
        public Boolean logoutOnRefreshFailure = null;
        public String loginExpirationGracePeriod = null;
        public String additionalFromParam = "";
        public String userProfile = null;
        public boolean wipeData = false;
    }
}
