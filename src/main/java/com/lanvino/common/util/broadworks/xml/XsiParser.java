/*
 * Turns XML documents into result objects using android.sax. Each static method builds a tree of
 * namespaced elements rooted at one document type and attaches listeners that copy element text
 * into a result object it creates. It then runs Xml.parse over the string and returns that object
 * once parsing ends. The class has no fields, so calls share nothing and may run in any order.
 * Repeated entries are gathered the same way throughout: one mutable entry per list is filled by
 * child listeners, and the entry's end listener adds its clone() to the list container.
 */
package com.lanvino.common.util.broadworks.xml;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.CallLogs;
import com.lanvino.common.util.broadworks.object.CallLogsEntries;
import com.lanvino.common.util.broadworks.object.CallLogsEntry;
import com.lanvino.common.util.broadworks.object.DirectoryDetails;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.Enterprise;
import com.lanvino.common.util.broadworks.object.EnterpriseDirectory;
import com.lanvino.common.util.broadworks.object.Location;
import com.lanvino.common.util.broadworks.object.Locations;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.SimRingLocation;
import com.lanvino.common.util.broadworks.object.SimRingLocations;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;

import java.io.ByteArrayInputStream;

/**
 * Only static parse methods and no fields, so nothing is kept between calls and each call builds
 * its own listener tree and result.
 */
public class XsiParser {
    
    /**
     * Reads one location-settings document: a top-level click-to-dial flag plus a repeated
     * location list. Listeners fill the result while Xml.parse streams through, so the object is
     * complete only after the parse call returns; a parse error throws instead of returning a
     * partly filled object.
     */
    public static BroadWorksAnywhere parseBroadWorksAnywhere(String xml) throws Exception {
        
        final BroadWorksAnywhere objBroadWorksAnywhere = new BroadWorksAnywhere();
        
        // Every child path below hangs off this namespaced root; text of elements that have no
        // registered listener is dropped.
        RootElement root = new RootElement(XsiNames.XML_NAMESPACE_VALUE, XsiNames.BROADWORKS_ANYWHERE);
        
        Element vALERT_ALL_LOCATIONS_FOR_CLICK_TO_DIAL_CALLS = root.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.ALERT_ALL_LOCATIONS_FOR_CLICK_TO_DIAL_CALLS);
        vALERT_ALL_LOCATIONS_FOR_CLICK_TO_DIAL_CALLS.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                // Boolean.valueOf gives true only for "true" in any letter case; any other text,
                // including an empty element, gives false.
                objBroadWorksAnywhere.setAlertAllLocationsForClickToDialCalls(Boolean.valueOf(text));
            }
        });
        
        // Created and attached before parsing so the result holds a Locations container even when
        // the document has no location elements; the entry end listener appends into this same
        // instance.
        final Locations objLocations = new Locations();
        objBroadWorksAnywhere.setLocations(objLocations);

        // Only the element path is registered here; the locations element has no listener of its
        // own.
        Element vLOCATIONS = root.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.LOCATIONS);
        
        // A single mutable Location is shared by every location entry. Each child listener
        // overwrites one field, and the end listener snapshots it. The description is cleared after
        // each snapshot; any other child absent from an entry keeps the previous entry's value.
        final Location objLocation = new Location();
        
        // Listeners bound under this element fire only for location elements nested directly
        // inside the locations element, which itself sits directly under the root; the same tag
        // name elsewhere is ignored.
        Element vLOCATION = vLOCATIONS.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.LOCATION);
        
        Element vLOCATION_URI = vLOCATION.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.LOCATION_URI);
        vLOCATION_URI.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objLocation.setLocationUri(text);
            }
        });
        
        Element vPHONE_NUMBER = vLOCATION.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.PHONE_NUMBER);
        vPHONE_NUMBER.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objLocation.setPhoneNumber(text);
            }
        });
        
        Element vACTIVE = vLOCATION.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.ACTIVE);
        vACTIVE.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objLocation.setActive(Boolean.valueOf(text));
            }
        });
        
        Element vDESCRIPTION = vLOCATION.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.DESCRIPTION);
        vDESCRIPTION.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objLocation.setDescription(text);
            }
        });
        
        // Fires after all child text listeners of an entry have run, because a child's end tag
        // always precedes its parent's.
        vLOCATION.setEndElementListener(new EndElementListener() {

            @Override
            public void end() {
                // The list receives clone() of the shared object rather than the object itself,
                // which the next entry's listeners keep writing to. Example: entry 1 has
                // description "Home" and phone 100, entry 2 has only phone 200; entry 2 is stored
                // with phone 200 and no description, because of the reset that follows, but with
                // entry 1's location URI.
                objLocations.addLocation(objLocation.clone());
                objLocation.setDescription(null);
            }
        });
        
        // Runs the parse synchronously: every listener above fires inside this call, so it must
        // come after all registrations, and the result is complete once it returns.
        Xml.parse(new ByteArrayInputStream(xml.getBytes()), XsiNames.XML_ENCODING, root.getContentHandler());
        
        return objBroadWorksAnywhere;
    }
    
    /**
     * Reads the always-forward settings from three optional direct children of the root; an absent
     * child leaves that field at the object's initial value.
     */
    public static CallForwardingAlways parseCallForwardingAlways(String xml) throws Exception {
        final CallForwardingAlways objCallForwardingAlways = new CallForwardingAlways();
        
        RootElement root = new RootElement(XsiNames.XML_NAMESPACE_VALUE, XsiNames.CALL_FORWARDING_ALWAYS);
        
        Element vACTIVE = root.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.ACTIVE);
        vACTIVE.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objCallForwardingAlways.setActive(Boolean.valueOf(text));
            }
        });
        
        Element vFORWARD_TO_PHONE_NUMBER = root.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.FORWARD_TO_PHONE_NUMBER);
        vFORWARD_TO_PHONE_NUMBER.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objCallForwardingAlways.setForwardToPhoneNumber(text);
            }
        });        
        
        Element vRING_SPLASH = root.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.RING_SPLASH);
        vRING_SPLASH.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objCallForwardingAlways.setRingSplash(Boolean.valueOf(text));
            }
        });
        
        Xml.parse(new ByteArrayInputStream(xml.getBytes()), XsiNames.XML_ENCODING, root.getContentHandler());
        
        return objCallForwardingAlways;
    }
    
    /**
     * Same pattern as the always-forward parser but without a ring-splash child, so only the
     * active flag and the target number are read.
     */
    public static CallForwardingBusy parseCallForwardingBusy(String xml) throws Exception {
        final CallForwardingBusy objCallForwardingBusy = new CallForwardingBusy();
        
        RootElement root = new RootElement(XsiNames.XML_NAMESPACE_VALUE, XsiNames.CALL_FORWARDING_BUSY);
        
        Element vACTIVE = root.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.ACTIVE);
        vACTIVE.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objCallForwardingBusy.setActive(Boolean.valueOf(text));
            }
        });
        
        Element vFORWARD_TO_PHONE_NUMBER = root.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.FORWARD_TO_PHONE_NUMBER);
        vFORWARD_TO_PHONE_NUMBER.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objCallForwardingBusy.setForwardToPhoneNumber(text);
            }
        });
        
        Xml.parse(new ByteArrayInputStream(xml.getBytes()), XsiNames.XML_ENCODING, root.getContentHandler());
        
        return objCallForwardingBusy;
    }

    /**
     * Reads no-answer forwarding settings: active flag, target number and ring count, all direct
     * children of the root.
     */
    public static CallForwardingNoAnswer parseCallForwardingNoAnswer(String xml) throws Exception {
        final CallForwardingNoAnswer objCallForwardingNoAnswer = new CallForwardingNoAnswer();
        
        RootElement root = new RootElement(XsiNames.XML_NAMESPACE_VALUE, XsiNames.CALL_FORWARDING_NO_ANSWER);
        
        Element vACTIVE = root.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.ACTIVE);
        vACTIVE.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objCallForwardingNoAnswer.setActive(Boolean.valueOf(text));
            }
        });
        
        Element vFORWARD_TO_PHONE_NUMBER = root.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.FORWARD_TO_PHONE_NUMBER);
        vFORWARD_TO_PHONE_NUMBER.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objCallForwardingNoAnswer.setForwardToPhoneNumber(text);
            }
        });     
        
        Element vNUMBER_OF_RINGS = root.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.NUMBER_OF_RINGS);
        vNUMBER_OF_RINGS.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                // The ring count is stored as raw text; unlike the integer fields in the call-log
                // and enterprise parsers, no conversion happens here, so non-numeric text does not
                // stop the parse.
                objCallForwardingNoAnswer.setNumberOfRings(text);
            }
        }); 
        
        Xml.parse(new ByteArrayInputStream(xml.getBytes()), XsiNames.XML_ENCODING, root.getContentHandler());
        
        return objCallForwardingNoAnswer;
    }

    /**
     * Reads the do-not-disturb document: only the active and ring-splash flags, both converted
     * with Boolean.valueOf.
     */
    public static DoNotDisturb parseDoNotDisturb(String xml) throws Exception {
        final DoNotDisturb objDoNotDisturb = new DoNotDisturb();
        
        RootElement root = new RootElement(XsiNames.XML_NAMESPACE_VALUE, XsiNames.DO_NOT_DISTURB);
        
        Element vACTIVE = root.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.ACTIVE);
        vACTIVE.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objDoNotDisturb.setActive(Boolean.valueOf(text));
            }
        });
        
        Element vRING_SPLASH = root.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.RING_SPLASH);
        vRING_SPLASH.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objDoNotDisturb.setRingSplash(Boolean.valueOf(text));
            }
        });     
        
        Xml.parse(new ByteArrayInputStream(xml.getBytes()), XsiNames.XML_ENCODING, root.getContentHandler());
        
        return objDoNotDisturb;
    }

    /**
     * Reads the remote-office document: the active flag and the remote number, which is kept as
     * text.
     */
    public static RemoteOffice parseRemoteOffice(String xml) throws Exception {
        final RemoteOffice objRemoteOffice = new RemoteOffice();
        
        RootElement root = new RootElement(XsiNames.XML_NAMESPACE_VALUE, XsiNames.REMOTE_OFFICE);
        
        Element vACTIVE = root.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.ACTIVE);
        vACTIVE.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objRemoteOffice.setActive(Boolean.valueOf(text));
            }
        });
        
        Element vREMOTE_OFFICE_NUMBER = root.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.REMOTE_OFFICE_NUMBER);
        vREMOTE_OFFICE_NUMBER.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objRemoteOffice.setRemoteOfficeNumber(text);
            }
        });     
        
        Xml.parse(new ByteArrayInputStream(xml.getBytes()), XsiNames.XML_ENCODING, root.getContentHandler());
        
        return objRemoteOffice;
    }

    /**
     * Reads the simultaneous-ring document, whose root name is XsiNames.SIMULTANEOUS_RING: the
     * active flag, the incoming-calls text and a repeated location list.
     */
    public static SimultaneousRingPersonal parseSimultaneousRingPersonal(String xml) throws Exception {
        final SimultaneousRingPersonal objSimultaneousRingPersonal = new SimultaneousRingPersonal();
        
        RootElement root = new RootElement(XsiNames.XML_NAMESPACE_VALUE, XsiNames.SIMULTANEOUS_RING);
        
        Element vACTIVE = root.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.ACTIVE);
        vACTIVE.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objSimultaneousRingPersonal.setActive(Boolean.valueOf(text));
            }
        });
        
        Element vINCOMING_CALLS = root.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.INCOMING_CALLS);
        vINCOMING_CALLS.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objSimultaneousRingPersonal.setIncomingCalls(text);
            }
        }); 
        
        // Attached before parsing so the result holds a SimRingLocations container even when no
        // location entries occur.
        final SimRingLocations objSimRingLocations = new SimRingLocations();
        objSimultaneousRingPersonal.setSimRingLocations(objSimRingLocations);

        Element vSIM_RING_LOCATIONS = root.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.SIM_RING_LOCATIONS);
        
        // One mutable entry shared by every location element and written by the two child
        // listeners below.
        final SimRingLocation objSimRingLocation = new SimRingLocation();
        
        Element vSIM_RING_LOCATION = vSIM_RING_LOCATIONS.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.SIM_RING_LOCATION);
        
        Element gADDRESS = vSIM_RING_LOCATION.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.ADDRESS);
        gADDRESS.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objSimRingLocation.setAddress(text);
            }
        });
        
        Element gANSWER_CONFIRMATION_REQUIRED = vSIM_RING_LOCATION.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.ANSWER_CONFIRMATION_REQUIRED);
        gANSWER_CONFIRMATION_REQUIRED.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objSimRingLocation.setAnswerConfirmationRequired(Boolean.valueOf(text));
            }
        });   
        
        vSIM_RING_LOCATION.setEndElementListener(new EndElementListener() {

            @Override
            public void end() {
                // Adds clone() of the shared entry, and nothing is reset afterwards, so an entry
                // missing its address or confirmation flag is stored with the previous entry's
                // value; for example, entry 2 without an address repeats entry 1's address.
                objSimRingLocations.addSimRingLocation(objSimRingLocation.clone());
            }
        });
        
        Xml.parse(new ByteArrayInputStream(xml.getBytes()), XsiNames.XML_ENCODING, root.getContentHandler());
        
        return objSimultaneousRingPersonal;
    }

    /**
     * Reads the call-log document into three lists, placed, received and missed, each under its
     * own child of the root. Each list has its own container, its own shared entry and its own
     * listener set, so the three blocks differ only in the element path they bind; the placed
     * block alone also reads the call log id.
     */
    public static CallLogs parseCallLogs(String xml) throws Exception {
        
        final CallLogs logs = new CallLogs();
        
        RootElement root = new RootElement(XsiNames.XML_NAMESPACE_VALUE, XsiNames.CALL_LOGS);
        
        // Each container is attached before parsing, so a document lacking one of the three lists
        // still yields an empty container for it.
        final CallLogsEntries objPlaced = new CallLogsEntries();
        logs.setPlaced(objPlaced);
        
        Element vPLACED = root.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.PLACED);
        
        // Reused for every placed entry and cloned at the end of each one. Its name, number and
        // time are then cleared.
        final CallLogsEntry objPlacedCallLogsEntry = new CallLogsEntry();
        
        Element vPLACED_CALL_LOGS_ENTRY = vPLACED.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.CALL_LOGS_ENTRY);
        
        Element vPLACED_COUNTRY_CODE = vPLACED_CALL_LOGS_ENTRY.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.COUNTRY_CODE);
        vPLACED_COUNTRY_CODE.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                // Integer.valueOf throws NumberFormatException for empty or non-digit text such as
                // "1a"; the exception leaves the listener, so Xml.parse throws and no call logs
                // are returned.
                objPlacedCallLogsEntry.setCountryCode(Integer.valueOf(text));
            }
        });
        
        Element vPLACED_PHONE_NUMBER = vPLACED_CALL_LOGS_ENTRY.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.PHONE_NUMBER);
        vPLACED_PHONE_NUMBER.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objPlacedCallLogsEntry.setPhoneNumber(text);
            }
        });
        
        Element vPLACED_NAME = vPLACED_CALL_LOGS_ENTRY.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.NAME);
        vPLACED_NAME.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objPlacedCallLogsEntry.setName(text);
            }
        });
        
        Element vPLACED_TIME = vPLACED_CALL_LOGS_ENTRY.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.TIME);
        vPLACED_TIME.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objPlacedCallLogsEntry.setTime(text);
            }
        });
        
        // Only the placed list binds the call log id child; received and missed entries never have
        // it set by this parser.
        Element vPLACED_CALLLOGID = vPLACED_CALL_LOGS_ENTRY.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.CALLLOGID);
        vPLACED_CALLLOGID.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objPlacedCallLogsEntry.setCallLogId(text);
            }
        });
        
        vPLACED_CALL_LOGS_ENTRY.setEndElementListener(new EndElementListener() {

            @Override
            public void end() {
                // Country code and call log id are not among the cleared fields, so a placed entry
                // lacking either is stored with the previous placed entry's value.
                objPlaced.addCallLogsEntry(objPlacedCallLogsEntry.clone());
                objPlacedCallLogsEntry.setName(null);
                objPlacedCallLogsEntry.setPhoneNumber(null);
                objPlacedCallLogsEntry.setTime(null);
            }
        });
        
        final CallLogsEntries objReceived = new CallLogsEntries();
        logs.setReceived(objReceived);
        
        // Same element layout as the placed list, bound under the received child instead.
        Element vRECEIVED = root.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.RECEIVED);
        
        // Separate from the placed instance, so values never leak between lists. Its name, number
        // and time are cleared after each entry is added.
        final CallLogsEntry objReceivedCallLogsEntry = new CallLogsEntry();
        
        Element vRECEIVED_CALL_LOGS_ENTRY = vRECEIVED.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.CALL_LOGS_ENTRY);
        
        Element vRECEIVED_COUNTRY_CODE = vRECEIVED_CALL_LOGS_ENTRY.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.COUNTRY_CODE);
        vRECEIVED_COUNTRY_CODE.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objReceivedCallLogsEntry.setCountryCode(Integer.valueOf(text));
            }
        });
        
        Element vRECEIVED_PHONE_NUMBER = vRECEIVED_CALL_LOGS_ENTRY.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.PHONE_NUMBER);
        vRECEIVED_PHONE_NUMBER.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objReceivedCallLogsEntry.setPhoneNumber(text);
            }
        });
        
        Element vRECEIVED_NAME = vRECEIVED_CALL_LOGS_ENTRY.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.NAME);
        vRECEIVED_NAME.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objReceivedCallLogsEntry.setName(text);
            }
        });
        
        Element vRECEIVED_TIME = vRECEIVED_CALL_LOGS_ENTRY.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.TIME);
        vRECEIVED_TIME.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objReceivedCallLogsEntry.setTime(text);
            }
        });
        
        vRECEIVED_CALL_LOGS_ENTRY.setEndElementListener(new EndElementListener() {

            @Override
            public void end() {
                // As in the placed list, the country code is not cleared, so a received entry
                // without one repeats the previous received entry's code.
                objReceived.addCallLogsEntry(objReceivedCallLogsEntry.clone());
                objReceivedCallLogsEntry.setName(null);
                objReceivedCallLogsEntry.setPhoneNumber(null);
                objReceivedCallLogsEntry.setTime(null);
            }
        });
        
        final CallLogsEntries objMissed = new CallLogsEntries();
        logs.setMissed(objMissed);
        
        // Third copy of the entry pattern, bound under the missed child.
        Element vMISSED = root.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.MISSED);
        
        // Separate instance for missed entries. Its name, number and time are cleared after each
        // entry is added.
        final CallLogsEntry objMissedCallLogsEntry = new CallLogsEntry();
        
        Element vMISSED_CALL_LOGS_ENTRY = vMISSED.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.CALL_LOGS_ENTRY);
        
        Element vMISSED_COUNTRY_CODE = vMISSED_CALL_LOGS_ENTRY.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.COUNTRY_CODE);
        vMISSED_COUNTRY_CODE.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objMissedCallLogsEntry.setCountryCode(Integer.valueOf(text));
            }
        });
        
        Element vMISSED_PHONE_NUMBER = vMISSED_CALL_LOGS_ENTRY.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.PHONE_NUMBER);
        vMISSED_PHONE_NUMBER.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objMissedCallLogsEntry.setPhoneNumber(text);
            }
        });
        
        Element vMISSED_NAME = vMISSED_CALL_LOGS_ENTRY.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.NAME);
        vMISSED_NAME.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objMissedCallLogsEntry.setName(text);
            }
        });
        
        Element vMISSED_TIME = vMISSED_CALL_LOGS_ENTRY.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.TIME);
        vMISSED_TIME.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objMissedCallLogsEntry.setTime(text);
            }
        });
        
        vMISSED_CALL_LOGS_ENTRY.setEndElementListener(new EndElementListener() {

            @Override
            public void end() {
                // Added through clone() as in the other lists; the country code again carries over
                // to the next missed entry when that entry omits it.
                objMissed.addCallLogsEntry(objMissedCallLogsEntry.clone());
                objMissedCallLogsEntry.setName(null);
                objMissedCallLogsEntry.setPhoneNumber(null);
                objMissedCallLogsEntry.setTime(null);
            }
        });
        
        Xml.parse(new ByteArrayInputStream(xml.getBytes()), XsiNames.XML_ENCODING, root.getContentHandler());
        
        return logs;
    }
    
    /**
     * Reads one page of the enterprise directory: three paging counters at the root plus a
     * repeated list of directory details. The counters go through Integer.valueOf, so a
     * non-numeric counter throws and aborts the whole parse.
     */
    public static Enterprise parseEnterprise(String xml) throws Exception {
        final Enterprise objEnterprise = new Enterprise();
        
        RootElement root = new RootElement(XsiNames.XML_NAMESPACE_VALUE, XsiNames.ENTERPRISE);
        
        Element vSTART_INDEX = root.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.START_INDEX);
        vSTART_INDEX.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objEnterprise.setStartIndex(Integer.valueOf(text));
            }
        });
        
        Element vNUMBER_OF_RECORDS = root.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.NUMBER_OF_RECORDS);
        vNUMBER_OF_RECORDS.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objEnterprise.setNumberOfRecords(Integer.valueOf(text));
            }
        });
        
        Element vTOTAL_AVAILABLE_RECORDS = root.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.TOTAL_AVAILABLE_RECORDS);
        vTOTAL_AVAILABLE_RECORDS.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objEnterprise.setTotalAvailableRecords(Integer.valueOf(text));
            }
        });
        
        // Attached before parsing, so an empty directory still gives the caller an
        // EnterpriseDirectory container.
        final EnterpriseDirectory objEnterpriseDirectory = new EnterpriseDirectory();
        objEnterprise.setEnterpriseDirectory(objEnterpriseDirectory);

        Element vENTERPRISE_DIRECTORY = root.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.ENTERPRISE_DIRECTORY);
        
        // One shared details object is reused for every entry and cloned when each entry ends. The
        // number and extension are then cleared; other absent children keep the previous value.
        final DirectoryDetails objDirectoryDetails = new DirectoryDetails();
        
        // Details entries are matched only at this path, root then directory element then details
        // element; details elements nested any other way are ignored.
        Element vDIRCTORY_DETAILS = vENTERPRISE_DIRECTORY.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.DIRCTORY_DETAILS);
        
        Element vUSER_ID = vDIRCTORY_DETAILS.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.USER_ID);
        vUSER_ID.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objDirectoryDetails.setUserId(text);
            }
        });
        
        Element vFIRST_NAME = vDIRCTORY_DETAILS.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.FIRST_NAME);
        vFIRST_NAME.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objDirectoryDetails.setFirstName(text);
            }
        });
        
        Element vLAST_NAME = vDIRCTORY_DETAILS.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.LAST_NAME);
        vLAST_NAME.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objDirectoryDetails.setLastName(text);
            }
        });
        
        Element vGROUP_ID = vDIRCTORY_DETAILS.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.GROUP_ID);
        vGROUP_ID.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objDirectoryDetails.setGroupId(text);
            }
        });
        
        Element vNUMBER = vDIRCTORY_DETAILS.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.NUMBER);
        vNUMBER.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objDirectoryDetails.setNumber(text);
            }
        });
        
        Element vEXTENSION = vDIRCTORY_DETAILS.getChild(XsiNames.XML_NAMESPACE_VALUE, XsiNames.EXTENSION);
        vEXTENSION.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String text) {
                objDirectoryDetails.setExtension(text);
            }
        });
        
        vDIRCTORY_DETAILS.setEndElementListener(new EndElementListener() {

            @Override
            public void end() {
                // Example: entry 1 carries user id a, first name F1, number 100 and extension 1;
                // entry 2 carries only user id b. Entry 2 is stored with user id b and no number
                // or extension, because of the reset that follows, but with first name F1 carried
                // over.
                objEnterpriseDirectory.addDirectoryDetails(objDirectoryDetails.clone());
                objDirectoryDetails.setNumber(null);
                objDirectoryDetails.setExtension(null);
            }
        });        

        // Must stay after every registration above, since only listeners attached before this call
        // can fire during the parse.
        Xml.parse(new ByteArrayInputStream(xml.getBytes()), XsiNames.XML_ENCODING, root.getContentHandler());
        
        return objEnterprise;
    }  
}
