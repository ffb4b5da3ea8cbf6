/*
 * Checks a CCS provisioning response from end to end: the XML is encrypted with a key derived from
 * the user name, decrypted by ProvisioningDecrypter, parsed by the SAX handler into
 * ProvisioningData, and looked up in the CCS map. Decryption has to come first, because only the
 * right user's name recovers the XML. The parsed names are then checked against the core and
 * account settings they map to.
 */
package com.lanvino.common.controller.provisioning.ccs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.util.Base64;

import com.lanvino.common.controller.provisioning.ProvisioningData;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.util.rogers.ProvisioningDecrypter;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A CCS provisioning response, decrypted for its user, parsed into settings through the CCS map. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningCcsMapTest {

    /**
     * One core data item, one Wi-Fi audio codec and one account, nested under cpc_mobile; the test
     * only ever parses it after an encrypt and decrypt round trip.
     */
    private static final String RESPONSE = "<cpc_mobile><core_data_list><data name=\"ignoreTlsCertVerify\" value=\"true\"/>"
            + "<codec_list_audio_wifi><codec name=\"G722\" enabled=\"true\" prio=\"2\"/></codec_list_audio_wifi></core_data_list>"
            + "<bria_x_account_list><account><data name=\"username\" value=\"alice\"/><data name=\"domain\" value=\"example.com\"/>"
            + "<data name=\"accountName\" value=\"work\"/></account></bria_x_account_list></cpc_mobile>";

    @Test
    public void encryptedResponseIsDecryptedAndMappedToSettings() throws Exception {
        String body = encrypt(RESPONSE, "alice");
        // With another user's name the decrypter returns the Base64 body unchanged instead of
        // throwing, so only the name that derived the key yields XML.
        assertEquals(body, ProvisioningDecrypter.decrypt(body, "bob"));
        String plain = ProvisioningDecrypter.decrypt(body, "alice");

        // An empty GUI-key map is passed; every setting asserted below comes from the map's own
        // CCS names.
        ProvisioningCcsMap map = new ProvisioningCcsMap(new HashMap<String, IGuiKey>());
        ProvisioningData data = new ProvisioningData();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // The factory flag applies to parsers created afterwards, so it has to be set before
        // newSAXParser is called.
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(new ByteArrayInputStream(plain.getBytes("UTF-8")), new ProvisioningCcsXmlHandler(map, data, null));

        // Core data is stored under "CoreData/" plus the data name, and the map turns that stored
        // name into a setting; the first codec entry maps the same way to the Wi-Fi G722 setting.
        ProvisioningData.Data tls = data.getCoreData().getData("CoreData/ignoreTlsCertVerify");
        assertNotNull(tls);
        assertSame(ESetting.VerifyTlsCert, map.getSetting(tls.name));
        assertSame(ESetting.G722Wifi, map.getSetting(data.getCoreData().codecs.get(0).name));
        // Account data items become fields of the parsed account, while the account settings are
        // looked up under an "Account/" prefix.
        ProvisioningData.AccountData account = data.getAccounts().get(0);
        assertEquals("alice", account.getUsername());
        assertEquals("work", account.getAccountName());
        assertSame(EAccSetting.UserName, map.getAccSetting("Account/username"));
        assertSame(EAccSetting.AccountName, map.getAccSetting("Account/accountName"));
    }

    /**
     * Builds a body in the form the decrypter accepts: an AES-128 key from the first 16 bytes of
     * the SHA-256 digest of the UTF-8 user name, a fixed 16-byte IV, CBC with PKCS5 padding, and
     * the IV written in front of the ciphertext before Base64 without line breaks.
     */
    private static String encrypt(String text, String user) throws Exception {
        byte[] key = new byte[16];
        System.arraycopy(MessageDigest.getInstance("SHA-256").digest(user.getBytes("UTF-8")), 0, key, 0, 16);
        byte[] iv = new byte[16];
        iv[3] = 7;
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(text.getBytes("UTF-8"));
        // The body is the IV followed by the ciphertext; for example, 100 plaintext bytes pad to
        // 112, which gives a 128-byte body.
        byte[] body = new byte[16 + sealed.length];
        System.arraycopy(iv, 0, body, 0, 16);
        System.arraycopy(sealed, 0, body, 16, sealed.length);
        return Base64.encodeToString(body, Base64.NO_WRAP);
    }
}
