/*
 * Fans each batch of SDK events out to a set of module dispatchers found by reflection when the
 * class is first loaded. The static initialiser fills DISPATCHERS once, and dispatch walks that
 * list in the order the names are listed.
 */
package com.rendator.sdk;

import com.rendator.sdk.pb.Message;

import java.util.ArrayList;
import java.util.List;

final class HandlerDispatcher {

    /**
     * Each module class named below implements this and needs an accessible no-argument
     * constructor for newInstance to succeed.
     */
    interface ModuleDispatcher {
        void dispatch( Message.Events events );
    }

    private static List<ModuleDispatcher> DISPATCHERS = new ArrayList<>();

    // dispatchers are loaded by name; modules that are not present are skipped
    static {

        String[] list = {
                "SipAccountDispatcher", "SipAudioDispatcher", "SipChatDispatcher", "SipConversationDispatcher", "SipFileTransferDispatcher", "SipInstantMessageDispatcher", "SipMwiDispatcher", "SipPhoneDispatcher", "SipPresenceDispatcher", "SipVideoDispatcher", "WebCallDispatcher",
                "XmppAccountDispatcher", "XmppChatDispatcher", "XmppRosterDispatcher",
                "CpLicensingDispatcher", "CpRecordingDispatcher", "RcsCapabilityDispatcher", "SipConferenceDispatcher","SipBusyLampFieldDispatcher", "SipScaDispatcher",
                "XmppVCardDispatcher", "XmppFileTransferDispatcher", "XmppMultiUserChatDispatcher", "SipEventSubscriptionDispatcher","SipRemoteSyncDispatcher",
                "SipGenbandSopiDispatcher", "SipWatcherInfoDispatcher", "SipVccsAccountDispatcher" , "SipVccsConferenceDispatcher",
        };

        for ( final String dispatcher : list ) {
            try {
                // Each name is resolved in this class's own package; a class that is absent or
                // cannot be instantiated is skipped silently, so the list holds only the modules
                // that load.
                Class clazz = Class.forName( HandlerDispatcher.class.getPackage().getName() + "." + dispatcher );
                try {
                    DISPATCHERS.add( (ModuleDispatcher) clazz.newInstance() );
                }
                catch ( InstantiationException | IllegalAccessException e ) { /* swallow */ }
            }
            catch ( ClassNotFoundException e ) { /* swallow */ }
        }
    }

    private HandlerDispatcher() {}

    public static void dispatch( Message.Events events ) {
        // Every loaded dispatcher receives the same events object in turn; if no module loaded,
        // the call does nothing.
        for ( ModuleDispatcher dispatcher : DISPATCHERS ) {
            dispatcher.dispatch( events );
        }
    }
}
