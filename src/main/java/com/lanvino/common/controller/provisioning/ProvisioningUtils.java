/*
 * Builds the XML body of a provisioning LOGIN or REGISTER request from settings, device and locale
 * data. It also masks passwords in provisioning text before that text is logged. Both are static
 * helpers with no shared state.
 */
package com.lanvino.common.controller.provisioning;

import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Utils;

public class ProvisioningUtils {
    /**
     * LOGIN sends user credentials; REGISTER sends a push token.
     */
    public static enum EProvType {
        LOGIN,
        REGISTER
    }

    /**
     * Reads the SPID from settings and the locale from the context configuration, then writes one
     * login or register element with HTML-encoded attributes. For REGISTER, aUserId fills the uuid
     * attribute and aPassword is unused. For LOGIN, uuid is Utils.sha1hash of the device id and
     * aPushToken is unused.
     */
    public static String generateProvRequestXml(IController aController, String aUserId, String aPassword,
                                                String aPushToken, EProvType eProvType) {

        ISettingsCtrlActions sa = (ISettingsCtrlActions) aController.getSettingsCtrl().getEvents();
        String spid = sa.getStr(ESetting.ProvisioningSPID);

        String type = Utils.isTabletApp() ? "android.tablet" : "android.phone";

        String language = aController.getContext().getResources().getConfiguration().locale.getLanguage();
        String locale = aController.getContext().getResources().getConfiguration().locale.toString();

        StringBuffer xml = new StringBuffer(200);

        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<cpc_mobile version=\"1.0\">\n");


        if(eProvType == EProvType.LOGIN) {
            xml.append(" <login\n");
            xml.append("   user=\"");
            xml.append(TextUtils.htmlEncode(aUserId));
            xml.append("\"\n");
            xml.append("   password=\"");
            xml.append(TextUtils.htmlEncode(aPassword));
            xml.append("\"\n");
            xml.append("   uuid=\"");
            xml.append(TextUtils.htmlEncode(Utils.sha1hash(Utils.getDeviceId())));
            xml.append("\"\n");
        }
        else if(eProvType == EProvType.REGISTER) {
            xml.append(" <register\n");
            xml.append("   pushToken=\"");
            xml.append(TextUtils.htmlEncode(aPushToken));
            xml.append("\"\n");
            xml.append("   pushEnvironment=\"production\"\n");
            xml.append("   pushServerType=\"GCM\"\n");
            xml.append("   uuid=\"");
            xml.append(TextUtils.htmlEncode(aUserId));
            xml.append("\"\n");
        }

        xml.append("   man=\"Android\"\n");
        xml.append("   device=\"");
        xml.append(TextUtils.htmlEncode(Utils.getDeviceModel()));
        xml.append("\"\n");
        xml.append("   os=\"");
        xml.append(TextUtils.htmlEncode(Utils.getDevice().getFirmwareVersion()));
        xml.append("\"\n");
        xml.append("   loc=\""); xml.append(locale);  xml.append("\"\n");
        xml.append("   lang=\""); xml.append(language); xml.append("\"\n");
        xml.append("   spid=\"");
        xml.append(TextUtils.htmlEncode(spid));
        xml.append("\"\n");
        xml.append("   build=\"");
        xml.append(TextUtils.htmlEncode(Utils.getFullVersion()));
        xml.append("\"\n");
        xml.append("   type=\"");
        xml.append(TextUtils.htmlEncode(type));
        xml.append("\"\n");
        xml.append(" />\n");
        xml.append("</cpc_mobile>\n");

        return xml.toString();
    }

    /**
     * Masks only the first value attribute in the text. For a password setting, the characters
     * between value=" and the next quote become *****, so name="password" value="abc" ends as
     * value="*****". For a webUrl entry it masks from password= up to the next quote followed by a
     * slash. Text with neither pattern comes back unchanged.
     */
    public static String hidePasswordsForLogs(String aData) {
        String data = aData;
        // The password-setting test runs first, so text that also contains a webUrl entry is
        // masked only the first way.
        if (data.contains("name=\"password\"") || data.contains("name=\"provisionPassword\"") || data.contains("name=\"strettoSyncPassword\"")) {
            int i = data.indexOf("value=\"");
            if (i != -1) {
                int e = data.indexOf("\"", i+"value=\"".length());
                if (e != -1)
                    data = data.substring(0, i+"value=\"".length()) + "*****" + data.substring(e);
            }
        }
        else if (data.contains("data name=\"webUrl\"")) {
            int i = data.indexOf("password=");
            if (i != -1) {
                int e = data.indexOf("\"/", i +"password=".length());
                if (e != -1)
                    data = data.substring(0, i+"password=".length()) + "*****" + data.substring(e);
            }
        }
        return data;
    }
}
