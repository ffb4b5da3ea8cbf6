// Stands in for the SDK's pb.Xmppvcard messages: plain Java, no protobuf toolchain.

package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds vCard details and vCard events in plain mutable objects whose fields start at "", false,
 * an empty byte array or a fresh nested object. Each setter stores its argument on the same
 * instance and returns it for chaining. The email and telephone collections are final ArrayLists
 * that add and clear change in place.
 */
public final class Xmppvcard {
    private Xmppvcard() {}
    public static class XmppVCardDetail {
        private String formattedname = "";
        private XmppVCardDetail.Name name = new XmppVCardDetail.Name();
        private XmppVCardDetail.Organization organization = new XmppVCardDetail.Organization();
        private XmppVCardDetail.Photo photo = new XmppVCardDetail.Photo();
        private final List<XmppVCardDetail.Email> emailList = new ArrayList<XmppVCardDetail.Email>();
        private final List<XmppVCardDetail.Telephone> telephoneList = new ArrayList<XmppVCardDetail.Telephone>();
        public String getFormattedname() { return this.formattedname; }
        /**
         * Protobuf-generated Java builders throw NullPointerException when a string setter gets
         * null. This stub stores the null, so getFormattedname can return null instead of "".
         */
        public XmppVCardDetail setFormattedname(String value) { this.formattedname = value; return this; }
        public XmppVCardDetail.Name getName() { return this.name; }
        public XmppVCardDetail setName(XmppVCardDetail.Name value) { this.name = value; return this; }
        public XmppVCardDetail.Organization getOrganization() { return this.organization; }
        public XmppVCardDetail setOrganization(XmppVCardDetail.Organization value) { this.organization = value; return this; }
        public XmppVCardDetail.Photo getPhoto() { return this.photo; }
        public XmppVCardDetail setPhoto(XmppVCardDetail.Photo value) { this.photo = value; return this; }
        /**
         * Protobuf-generated messages return an unmodifiable list here. This stub returns its
         * backing list, so adding to the result changes this vCard's emails.
         */
        public List<XmppVCardDetail.Email> getEmailListList() { return this.emailList; }
        public int getEmailListCount() { return this.emailList.size(); }
        public XmppVCardDetail.Email getEmailList(int index) { return this.emailList.get(index); }
        public XmppVCardDetail addEmailList(XmppVCardDetail.Email value) { this.emailList.add(value); return this; }
        public XmppVCardDetail clearEmailList() { this.emailList.clear(); return this; }
        public List<XmppVCardDetail.Telephone> getTelephoneListList() { return this.telephoneList; }
        public int getTelephoneListCount() { return this.telephoneList.size(); }
        public XmppVCardDetail.Telephone getTelephoneList(int index) { return this.telephoneList.get(index); }
        public XmppVCardDetail addTelephoneList(XmppVCardDetail.Telephone value) { this.telephoneList.add(value); return this; }
        public XmppVCardDetail clearTelephoneList() { this.telephoneList.clear(); return this; }
        public static class Name {
            private String family = "";
            private String given = "";
            public String getFamily() { return this.family; }
            public Name setFamily(String value) { this.family = value; return this; }
            public String getGiven() { return this.given; }
            public Name setGiven(String value) { this.given = value; return this; }
        }
        public static class Organization {
            private String name = "";
            public String getName() { return this.name; }
            public Organization setName(String value) { this.name = value; return this; }
        }
        public static class Photo {
            /**
             * Protobuf-generated Java code carries bytes fields as immutable ByteString values.
             * This stub keeps a raw byte array that starts with length zero.
             */
            private byte[] binval = new byte[0];
            public byte[] getBinval() { return this.binval; }
            /**
             * The array is stored as given, with no copy, and getBinval returns that same array. A
             * write through any reference to it therefore changes the photo.
             */
            public Photo setBinval(byte[] value) { this.binval = value; return this; }
        }
        public static class Email {
            private String userid = "";
            private boolean home = false;
            private boolean work = false;
            private boolean internet = false;
            private boolean pref = false;
            private boolean x400 = false;
            public String getUserid() { return this.userid; }
            public Email setUserid(String value) { this.userid = value; return this; }
            public boolean getHome() { return this.home; }
            public Email setHome(boolean value) { this.home = value; return this; }
            public boolean getWork() { return this.work; }
            public Email setWork(boolean value) { this.work = value; return this; }
            public boolean getInternet() { return this.internet; }
            public Email setInternet(boolean value) { this.internet = value; return this; }
            public boolean getPref() { return this.pref; }
            public Email setPref(boolean value) { this.pref = value; return this; }
            public boolean getX400() { return this.x400; }
            public Email setX400(boolean value) { this.x400 = value; return this; }
        }
        public static class Telephone {
            private String number = "";
            private boolean home = false;
            private boolean work = false;
            private boolean voice = false;
            private boolean fax = false;
            private boolean pager = false;
            private boolean cell = false;
            private boolean video = false;
            private boolean bbs = false;
            private boolean modem = false;
            private boolean isdn = false;
            private boolean pcs = false;
            private boolean pref = false;
            public String getNumber() { return this.number; }
            public Telephone setNumber(String value) { this.number = value; return this; }
            public boolean getHome() { return this.home; }
            public Telephone setHome(boolean value) { this.home = value; return this; }
            public boolean getWork() { return this.work; }
            public Telephone setWork(boolean value) { this.work = value; return this; }
            public boolean getVoice() { return this.voice; }
            public Telephone setVoice(boolean value) { this.voice = value; return this; }
            public boolean getFax() { return this.fax; }
            public Telephone setFax(boolean value) { this.fax = value; return this; }
            public boolean getPager() { return this.pager; }
            public Telephone setPager(boolean value) { this.pager = value; return this; }
            public boolean getCell() { return this.cell; }
            public Telephone setCell(boolean value) { this.cell = value; return this; }
            public boolean getVideo() { return this.video; }
            public Telephone setVideo(boolean value) { this.video = value; return this; }
            public boolean getBbs() { return this.bbs; }
            public Telephone setBbs(boolean value) { this.bbs = value; return this; }
            public boolean getModem() { return this.modem; }
            public Telephone setModem(boolean value) { this.modem = value; return this; }
            public boolean getIsdn() { return this.isdn; }
            public Telephone setIsdn(boolean value) { this.isdn = value; return this; }
            public boolean getPcs() { return this.pcs; }
            public Telephone setPcs(boolean value) { this.pcs = value; return this; }
            public boolean getPref() { return this.pref; }
            public Telephone setPref(boolean value) { this.pref = value; return this; }
        }
    }
    public static final class XmppVCardEvents {
        private XmppVCardEvents() {}
        public static class VCardFetchedEvent {
            private String jid = "";
            private XmppVCardDetail detail = new XmppVCardDetail();
            public String getJid() { return this.jid; }
            public VCardFetchedEvent setJid(String value) { this.jid = value; return this; }
            public XmppVCardDetail getDetail() { return this.detail; }
            /**
             * This stub accepts null and getDetail then returns null, whereas protobuf-generated
             * builders throw NullPointerException for a null message.
             */
            public VCardFetchedEvent setDetail(XmppVCardDetail value) { this.detail = value; return this; }
        }
        public static class ErrorEvent {
        }
        public static class VCardOperationResultEvent {
        }
    }
}
