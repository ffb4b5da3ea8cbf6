// Stands in for the SDK's XMPP account: connects at once when enabled, and publishes its presence to its local subscribers.

package com.rendator.sdk;

import com.rendator.sdk.handler.HandlerRegistration;
import com.rendator.sdk.handler.XmppAccountHandler;
import com.rendator.sdk.pb.Xmpp;
import com.rendator.sdk.pb.Xmpproster;

/** Account status: 4 connecting, 1 connected, 3 disconnected, 2 failed. Canned presence 1600 is offline. */
public class XmppAccount extends ApiCompositeModule<Xmpp.XmppAccountSettings> {

    public static final class Handle {
        private final int handle;

        Handle( int handle ) {
            this.handle = handle;
        }

        public int get() {
            return handle;
        }
    }

    private final SipPhone phone;
    private final Handle handle = new Handle( LoopbackEngine.newHandle() );
    private final Xmpp.XmppAccountSettings settings;
    private final HandlerSet<XmppAccountHandler> handlers = new HandlerSet<XmppAccountHandler>();
    private boolean enabled;
    private int presenceStatus = 1600;
    private String presenceNote = "";

    XmppAccount( SipPhone phone, Xmpp.XmppAccountSettings settings ) {
        this.phone = phone;
        this.settings = settings;
    }

    public Handle handle() {
        return handle;
    }

    public SipPhone getPhone() {
        return phone;
    }

    public Xmpp.XmppAccountSettings getSettings() {
        return settings;
    }

    public HandlerRegistration addHandler( XmppAccountHandler handler ) {
        return handlers.add( handler );
    }

    public void removeHandler( XmppAccountHandler handler ) {
        handlers.remove( handler );
    }

    synchronized boolean isEnabled() {
        return enabled;
    }

    String bareJid() {
        return LoopbackEngine.addressKey( settings.getUsername() + "@" + settings.getDomain() );
    }

    public void enable() {
        synchronized ( this ) {
            if ( enabled ) {
                return;
            }
            enabled = !settings.getUsername().isEmpty() && !settings.getDomain().isEmpty();
        }
        if ( enabled ) {
            status( 4, "" );
            status( 1, "" );
            XmppMultiUserChat.reportService( this );
        }
        else {
            status( 2, "No address" );
        }
    }

    public void disable() {
        synchronized ( this ) {
            if ( !enabled ) {
                return;
            }
            enabled = false;
        }
        publishCannedPresence( 1600, "" );
        status( 3, "" );
    }

    public void destroy() {
        disable();
    }

    /** Sends the presence to every local account that has this one in its roster with a subscription. */
    public void publishCannedPresence( int status, String note ) {
        synchronized ( this ) {
            presenceStatus = enabled ? status : 1600;
            presenceNote = note == null ? "" : note;
        }
        for ( XmppAccount other : LoopbackEngine.xmppAccounts() ) {
            if ( other != this && other.isEnabled() ) {
                XmppApiRoster.get( other ).presenceOf( this );
            }
        }
    }

    synchronized Xmpproster.XmppCannedPresence cannedPresence() {
        return new Xmpproster.XmppCannedPresence().setStatus( presenceStatus ).setNote( presenceNote );
    }

    private void status( int status, String text ) {
        final Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent event = new Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent()
                .setAccountStatus( status ).setErrorText( text );
        LoopbackEngine.log( phone, "xmpp", "account " + handle.get() + " status " + status );
        handlers.post( new HandlerSet.Event<XmppAccountHandler>() {
            @Override
            public void on( XmppAccountHandler handler ) {
                handler.onAccountStatusChanged( XmppAccount.this, event );
            }
        } );
    }
}
