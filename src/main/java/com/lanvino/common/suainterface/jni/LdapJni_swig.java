package com.lanvino.common.suainterface.jni;

import com.lanvino.common.util.Log;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.ExtendedResult;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.extensions.StartTLSExtendedRequest;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

/**
 * The LDAP directory client: one connection and one search at a time, whose entries and their
 * attributes are walked with the First/Next calls. The LDAP library (UnboundID LDAP SDK) does
 * the protocol. Negative results are failures (minus the LDAP result code).
 */
public class LdapJni_swig {
	private static final String TAG = "LdapJni_swig";

	private static LDAPConnection sConnection;
	private static List<SearchResultEntry> sEntries = new ArrayList<SearchResultEntry>();
	private static int sEntry = -1;
	private static List<Attribute> sAttributes = new ArrayList<Attribute>();
	private static int sAttribute = -1;

	/** Drops the connection and the search of a previous use. */
	public static synchronized void LdapInit() {
		LdapDisconnect();
	}

	/**
	 * Connects to url (ldap:// or ldaps://) and binds as userName unless it is empty.
	 * connectSetting: 0 plain, 1 LDAPS, 2 StartTLS; requireCertificate: 0 never, 1 hard, 2 demand,
	 * 3 allow, 4 try (only hard and demand refuse a server certificate that is not trusted).
	 */
	public static synchronized int LdapConnect(String url, String userName, String password, int connectSetting, int requireCertificate) {
		LdapDisconnect();
		try {
			LDAPURL ldapUrl = new LDAPURL(url);
			SSLUtil sslUtil = (requireCertificate == 1 || requireCertificate == 2) ? new SSLUtil() : new SSLUtil(new TrustAllTrustManager());
			if (connectSetting == 1) {
				sConnection = new LDAPConnection(sslUtil.createSSLSocketFactory(), ldapUrl.getHost(), ldapUrl.getPort());
			} else {
				sConnection = new LDAPConnection(ldapUrl.getHost(), ldapUrl.getPort());
				if (connectSetting == 2) {
					SSLContext context = sslUtil.createSSLContext();
					ExtendedResult startTlsResult = sConnection.processExtendedOperation(new StartTLSExtendedRequest(context));
					if (startTlsResult.getResultCode() != ResultCode.SUCCESS)
						throw new LDAPException(startTlsResult);
				}
			}
			if (userName != null && userName.length() > 0)
				sConnection.bind(userName, password);
			return 0;
		} catch (LDAPException e) {
			Log.e(TAG, "connect to " + url + " failed: " + e.getMessage());
			LdapDisconnect();
			return -Math.max(1, e.getResultCode().intValue());
		} catch (Exception e) {
			Log.e(TAG, "connect to " + url + " failed: " + e);
			LdapDisconnect();
			return -1;
		}
	}

	/** Searches below root with filter; scope 0 base, 1 one level, 2 subtree. */
	public static synchronized int LdapSearch(String filter, String root, String searchBase, int scope) {
		sEntries = new ArrayList<SearchResultEntry>();
		sEntry = -1;
		if (sConnection == null)
			return -1;
		try {
			SearchResult result = sConnection.search(root, SearchScope.valueOf(scope), filter);
			sEntries = result.getSearchEntries();
			return 0;
		} catch (LDAPException e) {
			Log.e(TAG, "search " + filter + " failed: " + e.getMessage());
			sEntries = e instanceof com.unboundid.ldap.sdk.LDAPSearchException
					? ((com.unboundid.ldap.sdk.LDAPSearchException) e).getSearchEntries() : new ArrayList<SearchResultEntry>();
			return -Math.max(1, e.getResultCode().intValue());
		}
	}

	public static synchronized int LdapSearchCount() {
		return sEntries.size();
	}

	/** Goes to the first entry found: its index, or -1 when there is none. */
	public static synchronized int LdapSearchFirstEntry() {
		sEntry = -1;
		return LdapSearchNextEntry();
	}

	/** Goes to the next entry: its index, or -1 after the last one. */
	public static synchronized int LdapSearchNextEntry() {
		sAttributes = new ArrayList<Attribute>();
		sAttribute = -1;
		if (sEntry + 1 >= sEntries.size()) {
			sEntry = sEntries.size();
			return -1;
		}
		sEntry++;
		sAttributes = new ArrayList<Attribute>(sEntries.get(sEntry).getAttributes());
		return sEntry;
	}

	/** The name of the current entry's first attribute, "" when it has none. */
	public static synchronized String LdapSearchFirstAttribute() {
		sAttribute = -1;
		return LdapSearchNextAttribute();
	}

	/** The name of the current entry's next attribute, "" after the last one. */
	public static synchronized String LdapSearchNextAttribute() {
		if (sAttribute + 1 >= sAttributes.size()) {
			sAttribute = sAttributes.size();
			return "";
		}
		sAttribute++;
		return sAttributes.get(sAttribute).getName();
	}

	/** The (first) value of the current attribute, "" when there is none. */
	public static synchronized String LdapSearchAttributeValues() {
		if (sAttribute < 0 || sAttribute >= sAttributes.size() || sAttributes.get(sAttribute).getValue() == null)
			return "";
		return sAttributes.get(sAttribute).getValue();
	}

	public static synchronized void LdapDisconnect() {
		if (sConnection != null)
			sConnection.close();
		sConnection = null;
		sEntries = new ArrayList<SearchResultEntry>();
		sEntry = -1;
		sAttributes = new ArrayList<Attribute>();
		sAttribute = -1;
	}
}
