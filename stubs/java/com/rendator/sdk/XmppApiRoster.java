// Stands in for the SDK's XMPP roster module of one account: the roster and subscriptions, kept by the engine.

package com.rendator.sdk;

import com.rendator.sdk.handler.HandlerRegistration;
import com.rendator.sdk.handler.XmppRosterHandler;
import com.rendator.sdk.pb.Xmpproster;
import com.rendator.sdk.pb.Xmpproster.XmppRosterEvents;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Subscription of a roster item: bit 1 "to" (sees the contact's presence), bit 2 "from" (is seen); 0 none, 3 both. */
public class XmppApiRoster extends ApiModule {

    static final int TO = 1;
    static final int FROM = 2;

    private final XmppAccount account;
    private final HandlerSet<XmppRosterHandler> handlers = new HandlerSet<XmppRosterHandler>();
    private final Map<String, Xmpproster.RosterItem> items = new LinkedHashMap<String, Xmpproster.RosterItem>();
    /** JIDs that asked to see this account's presence. */
    private final Set<String> requests = new HashSet<String>();
    private XmppRoster roster;

    private XmppApiRoster( XmppAccount account ) {
        this.account = account;
    }

    public static XmppApiRoster get( final XmppAccount account ) {
        return (XmppApiRoster) account.getModule( XmppApiRoster.class, new ModuleBuilder<XmppApiRoster>() {
            @Override
            public XmppApiRoster build() {
                return new XmppApiRoster( account );
            }
        } );
    }

    public XmppAccount getAccount() {
        return account;
    }

    public HandlerRegistration addHandler( XmppRosterHandler handler ) {
        return handlers.add( handler );
    }

    public void removeHandler( XmppRosterHandler handler ) {
        handlers.remove( handler );
    }

    public Collection<XmppRosterHandler> getHandlers() {
        return handlers.copy();
    }

    /** The account's one roster. */
    public synchronized XmppRoster createRoster() {
        if ( roster == null ) {
            roster = new XmppRoster( this );
        }
        return roster;
    }

    void fire( HandlerSet.Event<XmppRosterHandler> event ) {
        handlers.post( event );
    }

    /** Adds or changes an item and reports it; subscription bits are set and cleared as given. */
    void put( String jid, String name, List<String> groups, int set, int clear ) {
        String key = LoopbackEngine.addressKey( jid );
        final XmppRosterEvents.XmppRosterUpdateEvent event = new XmppRosterEvents.XmppRosterUpdateEvent();
        synchronized ( this ) {
            Xmpproster.RosterItem item = items.get( key );
            boolean added = item == null;
            if ( added ) {
                item = new Xmpproster.RosterItem().setAddress( key );
                items.put( key, item );
            }
            if ( name != null ) {
                item.setDisplayName( name );
            }
            if ( groups != null ) {
                item.clearGroups();
                for ( String group : groups ) {
                    item.addGroups( group );
                }
            }
            item.setSubscription( ( item.getSubscription() | set ) & ~clear );
            XmppRosterEvents.ChangeItem change = new XmppRosterEvents.ChangeItem().setItem( copy( item ) );
            if ( added ) {
                event.addAdded( change );
            }
            else {
                event.addUpdated( change );
            }
        }
        update( event );
    }

    /** Changes the bits of an item that exists, reporting the change. */
    void changeSubscription( String jid, int set, int clear ) {
        synchronized ( this ) {
            if ( !items.containsKey( LoopbackEngine.addressKey( jid ) ) ) {
                return;
            }
        }
        put( jid, null, null, set, clear );
    }

    boolean remove( String jid ) {
        final XmppRosterEvents.XmppRosterUpdateEvent event = new XmppRosterEvents.XmppRosterUpdateEvent();
        synchronized ( this ) {
            if ( items.remove( LoopbackEngine.addressKey( jid ) ) == null ) {
                return false;
            }
            event.addRemoved( new XmppRosterEvents.RemoveItem().setAddress( LoopbackEngine.addressKey( jid ) ) );
        }
        update( event );
        return true;
    }

    synchronized boolean has( String jid ) {
        return items.containsKey( LoopbackEngine.addressKey( jid ) );
    }

    synchronized void request( String jid, boolean add ) {
        if ( add ) {
            requests.add( LoopbackEngine.addressKey( jid ) );
        }
        else {
            requests.remove( LoopbackEngine.addressKey( jid ) );
        }
    }

    synchronized boolean hasRequest( String jid ) {
        return requests.contains( LoopbackEngine.addressKey( jid ) );
    }

    /** Reports the presence of another account, when this one's item for it has the "to" bit. */
    void presenceOf( XmppAccount other ) {
        final XmppRosterEvents.XmppRosterPresenceEvent event;
        synchronized ( this ) {
            Xmpproster.RosterItem item = items.get( other.bareJid() );
            if ( item == null || ( item.getSubscription() & TO ) == 0 ) {
                return;
            }
            Xmpproster.XmppCannedPresence presence = other.cannedPresence();
            String resource = other.getSettings().getResource();
            Xmpproster.RosterItem withResource = copy( item ).addResource( new Xmpproster.ResourceItem().setResource( resource )
                    .setPriority( other.getSettings().getPriority() ).setPresenceType( presence.getStatus() )
                    .setPresenceStatusText( presence.getNote() ) );
            event = new XmppRosterEvents.XmppRosterPresenceEvent().setResource( resource ).setRosterItem( withResource )
                    .setCompositeCannedPresence( presence );
        }
        final XmppRoster source = createRoster();
        fire( new HandlerSet.Event<XmppRosterHandler>() {
            @Override
            public void on( XmppRosterHandler handler ) {
                handler.onXmppRosterPresenceEvent( source, event );
            }
        } );
    }

    private void update( final XmppRosterEvents.XmppRosterUpdateEvent event ) {
        final XmppRoster source = createRoster();
        fire( new HandlerSet.Event<XmppRosterHandler>() {
            @Override
            public void on( XmppRosterHandler handler ) {
                handler.onXmppRosterUpdateEvent( source, event );
            }
        } );
    }

    private static Xmpproster.RosterItem copy( Xmpproster.RosterItem item ) {
        Xmpproster.RosterItem copy = new Xmpproster.RosterItem().setAddress( item.getAddress() ).setDisplayName( item.getDisplayName() )
                .setSubscription( item.getSubscription() );
        for ( String group : item.getGroupsList() ) {
            copy.addGroups( group );
        }
        return copy;
    }
}
