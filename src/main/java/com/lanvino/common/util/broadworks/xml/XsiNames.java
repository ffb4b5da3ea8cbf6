/*
 * Gathers the namespace, encoding and element names used when reading XSI documents, so parser and
 * callers match elements by the same strings; every member is a static constant.
 */
package com.lanvino.common.util.broadworks.xml;

import android.util.Xml;

/**
 * Names of the XSI documents' elements (BroadWorks XSI-Actions schema) that XsiParser reads.
 */
public class XsiNames {
    /**
     * Namespace URI of the XSI elements; XML compares namespaces as exact strings, so any change
     * in case or an added trailing slash stops every match.
     */
    public static final String XML_NAMESPACE_VALUE = "http://schema.broadsoft.com/xsi";
    /**
     * Character encoding handed to Android's Xml utilities for these documents.
     */
    public static final Xml.Encoding XML_ENCODING = Xml.Encoding.UTF_8;

    /**
     * XML element names are case sensitive: those starting in upper case name a whole service
     * document, those in lower camel case name elements inside one, e.g. CallLogs holds placed,
     * received and missed lists of callLogsEntry.
     */
    public static final String ACTIVE = "active";
    public static final String ADDRESS = "address";
    public static final String ALERT_ALL_LOCATIONS_FOR_CLICK_TO_DIAL_CALLS = "alertAllLocationsForClickToDialCalls";
    public static final String ANSWER_CONFIRMATION_REQUIRED = "answerConfirmationRequired";
    public static final String BROADWORKS_ANYWHERE = "BroadWorksAnywhere";
    public static final String CALLLOGID = "callLogId";
    public static final String CALL_FORWARDING_ALWAYS = "CallForwardingAlways";
    public static final String CALL_FORWARDING_BUSY = "CallForwardingBusy";
    public static final String CALL_FORWARDING_NO_ANSWER = "CallForwardingNoAnswer";
    public static final String CALL_LOGS = "CallLogs";
    public static final String CALL_LOGS_ENTRY = "callLogsEntry";
    public static final String COUNTRY_CODE = "countryCode";
    public static final String DESCRIPTION = "description";
    public static final String DIRCTORY_DETAILS = "directoryDetails";
    public static final String DO_NOT_DISTURB = "DoNotDisturb";
    public static final String ENTERPRISE = "Enterprise";
    public static final String ENTERPRISE_DIRECTORY = "enterpriseDirectory";
    public static final String EXTENSION = "extension";
    public static final String FIRST_NAME = "firstName";
    public static final String FORWARD_TO_PHONE_NUMBER = "forwardToPhoneNumber";
    public static final String GROUP_ID = "groupId";
    public static final String INCOMING_CALLS = "incomingCalls";
    public static final String LAST_NAME = "lastName";
    public static final String LOCATION = "location";
    public static final String LOCATIONS = "locations";
    public static final String LOCATION_URI = "locationUri";
    public static final String MISSED = "missed";
    public static final String NAME = "name";
    public static final String NUMBER = "number";
    /**
     * These paging names, with startIndex and totalAvailableRecords, match the three counts that
     * Enterprise keeps.
     */
    public static final String NUMBER_OF_RECORDS = "numberOfRecords";
    public static final String NUMBER_OF_RINGS = "numberOfRings";
    public static final String PHONE_NUMBER = "phoneNumber";
    public static final String PLACED = "placed";
    public static final String RECEIVED = "received";
    public static final String REMOTE_OFFICE = "RemoteOffice";
    public static final String REMOTE_OFFICE_NUMBER = "remoteOfficeNumber";
    public static final String RING_SPLASH = "ringSplash";
    /**
     * The value carries the Personal suffix that the constant's name drops, matching the
     * SimultaneousRingPersonal class.
     */
    public static final String SIMULTANEOUS_RING = "SimultaneousRingPersonal";
    public static final String SIM_RING_LOCATION = "simRingLocation";
    public static final String SIM_RING_LOCATIONS = "simRingLocations";
    public static final String START_INDEX = "startIndex";
    public static final String TIME = "time";
    public static final String TOTAL_AVAILABLE_RECORDS = "totalAvailableRecords";
    public static final String USER_ID = "userId";
}
