// Stands in for the SDK's SOPI client module of one phone: personal address books and user lists kept per client;
// adding a watcher to the authorized or banned list lets its pending presence subscription in or refuses it.

package com.rendator.sdk;

import com.rendator.sdk.handler.HandlerRegistration;
import com.rendator.sdk.handler.SipGenbandSopiHandler;
import com.rendator.sdk.pb.Genbandsopi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SipGenbandSopiApi extends ApiModule {

    private static final class Client {
        final Genbandsopi.GenbandSopiClientSettings settings;
        final Map<String, Genbandsopi.AddressBookEntry> addressBook = new LinkedHashMap<String, Genbandsopi.AddressBookEntry>();
        final Set<String> authorized = new LinkedHashSet<String>();
        final Set<String> banned = new LinkedHashSet<String>();
        final Set<String> politeBlocked = new LinkedHashSet<String>();
        int subscription = -1;

        Client( Genbandsopi.GenbandSopiClientSettings settings ) {
            this.settings = settings;
        }
    }

    private final HandlerSet<SipGenbandSopiHandler> handlers = new HandlerSet<SipGenbandSopiHandler>();
    private final Map<Integer, Client> clients = new HashMap<Integer, Client>();
    private int subscriptionHandler = -1;

    private SipGenbandSopiApi() {}

    public static SipGenbandSopiApi get( SipPhone phone ) {
        return (SipGenbandSopiApi) phone.getModule( SipGenbandSopiApi.class, new ModuleBuilder<SipGenbandSopiApi>() {
            @Override
            public SipGenbandSopiApi build() {
                return new SipGenbandSopiApi();
            }
        } );
    }

    public HandlerRegistration addHandler( SipGenbandSopiHandler handler ) {
        return handlers.add( handler );
    }

    public void removeHandler( SipGenbandSopiHandler handler ) {
        handlers.remove( handler );
    }

    public Collection<SipGenbandSopiHandler> getHandlers() {
        return handlers.copy();
    }

    public synchronized int createClient( Genbandsopi.GenbandSopiClientSettings settings ) {
        int handle = LoopbackEngine.newHandle();
        clients.put( handle, new Client( settings ) );
        return handle;
    }

    public synchronized void destroy( int client ) {
        clients.remove( client );
    }

    public synchronized void setSubscriptionHandler( int client ) {
        subscriptionHandler = client;
    }

    public synchronized void subscribe( int client, int expires ) {
        Client c = clients.get( client );
        if ( c != null ) {
            c.subscription = expires;
        }
    }

    public synchronized void unsubscribe( int client ) {
        Client c = clients.get( client );
        if ( c != null ) {
            c.subscription = -1;
        }
    }

    public void requestAddressBook( int client ) {
        final Genbandsopi.GenbandSopiEvents.AddressBookUpdatedEvent book = new Genbandsopi.GenbandSopiEvents.AddressBookUpdatedEvent();
        synchronized ( this ) {
            Client c = clients.get( client );
            if ( c == null ) {
                error( "No client " + client );
                return;
            }
            for ( Genbandsopi.AddressBookEntry entry : c.addressBook.values() ) {
                book.addAddressEntries( entry );
            }
        }
        handlers.post( new HandlerSet.Event<SipGenbandSopiHandler>() {
            @Override
            public void on( SipGenbandSopiHandler handler ) {
                handler.onPersonalAddressBookUpdated( SipGenbandSopiApi.this,
                        new Genbandsopi.GenbandSopiEvents.PersonalAddressBookUpdated().setAddressBookUpdatedEvent( book ) );
            }
        } );
    }

    public void addAddressBookEntry( int client, Genbandsopi.AddressBookEntry entry ) {
        synchronized ( this ) {
            Client c = clients.get( client );
            if ( c == null ) {
                return;
            }
            if ( entry.getEntryId().isEmpty() ) {
                entry.setEntryId( String.valueOf( LoopbackEngine.newHandle() ) );
            }
            c.addressBook.put( entry.getEntryId(), entry );
        }
        requestAddressBook( client );
    }

    public void updateAddressBookEntry( int client, String entryId, Genbandsopi.AddressBookEntry entry ) {
        synchronized ( this ) {
            Client c = clients.get( client );
            if ( c == null || !c.addressBook.containsKey( entryId ) ) {
                error( "No address book entry " + entryId );
                return;
            }
            c.addressBook.put( entryId, entry.setEntryId( entryId ) );
        }
        requestAddressBook( client );
    }

    public void deleteAddressBookEntry( int client, String entryId ) {
        synchronized ( this ) {
            Client c = clients.get( client );
            if ( c == null || c.addressBook.remove( entryId ) == null ) {
                error( "No address book entry " + entryId );
                return;
            }
        }
        requestAddressBook( client );
    }

    /** Searches the address books of every client by name, nickname or contact, up to maxResults entries. */
    public void searchGlobalDirectory( int client, String query, int maxResults ) {
        String q = query == null ? "" : query.toLowerCase( Locale.US );
        final Genbandsopi.GenbandSopiEvents.SearchGlobalAddressBookResultEvent result = new Genbandsopi.GenbandSopiEvents.SearchGlobalAddressBookResultEvent()
                .setSearchQuery( query == null ? "" : query );
        synchronized ( this ) {
            for ( Client c : clients.values() ) {
                for ( Genbandsopi.AddressBookEntry entry : c.addressBook.values() ) {
                    String text = ( entry.getFirstName() + " " + entry.getLastName() + " " + entry.getNickname() + " " + entry.getPrimaryContact() )
                            .toLowerCase( Locale.US );
                    if ( text.contains( q ) && ( maxResults <= 0 || result.getAddressBookEntryCount() < maxResults ) ) {
                        result.addAddressBookEntry( entry );
                    }
                }
            }
        }
        handlers.post( new HandlerSet.Event<SipGenbandSopiHandler>() {
            @Override
            public void on( SipGenbandSopiHandler handler ) {
                handler.onGlobalAddressBookSearchResult( SipGenbandSopiApi.this,
                        new Genbandsopi.GenbandSopiEvents.GlobalAddressBookSearchResult().setSearchGlobalAddressBookResultEvent( result ) );
            }
        } );
    }

    public synchronized int AddAuthorizedUser( int client, String user ) {
        return change( client, 0, user, true );
    }

    public synchronized int RemoveAuthorizedUser( int client, String user ) {
        return change( client, 0, user, false );
    }

    public synchronized int AddBannedUser( int client, String user ) {
        return change( client, 1, user, true );
    }

    public synchronized int AddPoliteBlockedUser( int client, String user ) {
        return change( client, 2, user, true );
    }

    /** Returns a request handle, or 0 for an unknown client. */
    private int change( int client, int list, String user, boolean add ) {
        Client c = clients.get( client );
        if ( c == null ) {
            return 0;
        }
        Set<String> users = list == 0 ? c.authorized : list == 1 ? c.banned : c.politeBlocked;
        if ( add ) {
            users.add( user );
        }
        else {
            users.remove( user );
        }
        if ( add && list < 2 ) {
            // the presence server follows the lists: it lets an authorized watcher in and refuses a banned one
            SipPresenceApi.authorize( c.settings.getUsername(), user, list == 0 );
        }
        return LoopbackEngine.newHandle();
    }

    private void error( String text ) {
        final Genbandsopi.GenbandSopiEvents.onErrorEvent event = new Genbandsopi.GenbandSopiEvents.onErrorEvent().setErrorText( text );
        handlers.post( new HandlerSet.Event<SipGenbandSopiHandler>() {
            @Override
            public void on( SipGenbandSopiHandler handler ) {
                handler.onError( SipGenbandSopiApi.this, event );
            }
        } );
    }
}
