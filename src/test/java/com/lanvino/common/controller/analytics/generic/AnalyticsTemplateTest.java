package com.lanvino.common.controller.analytics.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanvino.common.controller.analytics.generic.xml.AnalyticsTreeNode;
import com.lanvino.common.controller.analytics.generic.xml.AnalyticsXmlHandler;
import com.lanvino.common.util.Utils;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shipped report template, read and sized the way the template manager fills it per call. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTemplateTest {

    @Test
    public void callNodeIsFoundByItsMarkerAndCopiedPerCall() throws Exception {
        Utils.init(RuntimeEnvironment.getApplication(), true);
        AnalyticsXmlHandler handler = new AnalyticsXmlHandler();
        SAXParserFactory.newInstance().newSAXParser().parse(Utils.getResourceRaw("analytics_report_template"), handler);
        AnalyticsTreeNode report = handler.getReportTree();

        AnalyticsTreeNode call = report.findNodeByTemplateValue("#6:CallInfo_ActivityData");
        assertEquals("call", call.getElementName());
        assertNotNull(call.getChildByName("vqm_report"));
        assertNotNull(call.findNodeByTemplateValue("#5:bluetoothDevice"));

        call.duplicateInParent();
        call.duplicateInParent();
        AnalyticsTreeNode calls = call.getParent();
        assertEquals(3, calls.getChildren().size());
        // each copy carries its own values
        calls.getChildren().get(1).getAtributesList().get(0).setRealValue("acc_2");
        assertNull(call.getAtributesList().get(0).getRealValue());
        calls.getChildren().get(2).getChildByName("vqm_report").removeFromParent();
        assertNull(calls.getChildren().get(2).getChildByName("vqm_report"));
        assertNotNull(call.getChildByName("vqm_report"));
        assertEquals("#5:callStart", calls.getChildren().get(2).getChildByName("callStart").getTemplateData());
    }
}
