// Stands in for the SDK's remote sync module and its sync server: a message store in memory that
// keeps, for each account, what the account's devices push, each change under a new revision.

package com.rendator.sdk;

import com.rendator.sdk.handler.HandlerRegistration;
import com.rendator.sdk.handler.SipRemoteSyncHandler;
import com.rendator.sdk.pb.Remotesync.RemoteSyncEvents.ConnectionStateEvent;
import com.rendator.sdk.pb.Remotesync.RemoteSyncEvents.SyncItemsEvent;
import com.rendator.sdk.pb.Remotesync.SyncItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SipRemoteSyncApi extends ApiModule {

    /** Each account's items, in the order they were first stored (server id = place + 1). */
    private static final Map<String, List<SyncItem>> STORE = new HashMap<String, List<SyncItem>>();
    private final HandlerSet<SipRemoteSyncHandler> handlers = new HandlerSet<SipRemoteSyncHandler>();

    private SipRemoteSyncApi() {}

    public static SipRemoteSyncApi get( SipPhone phone ) {
        return (SipRemoteSyncApi) phone.getModule( SipRemoteSyncApi.class, new ModuleBuilder<SipRemoteSyncApi>() {
            @Override
            public SipRemoteSyncApi build() {
                return new SipRemoteSyncApi();
            }
        } );
    }

    public HandlerRegistration addHandler( SipRemoteSyncHandler handler ) {
        return handlers.add( handler );
    }

    public void removeHandler( SipRemoteSyncHandler handler ) {
        handlers.remove( handler );
    }

    /** Opens this phone's session with the store for the account (any non-empty account name). */
    public void connect( String account ) {
        connection( account, !account.isEmpty() );
    }

    public void disconnect( String account ) {
        connection( account, false );
    }

    private void connection( String account, boolean connected ) {
        final ConnectionStateEvent event = new ConnectionStateEvent().setAccount( account ).setConnected( connected );
        handlers.post( new HandlerSet.Event<SipRemoteSyncHandler>() {
            @Override
            public void on( SipRemoteSyncHandler handler ) {
                handler.onConnectionStateEvent( SipRemoteSyncApi.this, event );
            }
        } );
    }

    private static List<SyncItem> items( String account ) {
        List<SyncItem> items = STORE.get( account );
        if ( items == null ) {
            items = new ArrayList<SyncItem>();
            STORE.put( account, items );
        }
        return items;
    }

    private static long nextRevision( List<SyncItem> items ) {
        long revision = 0;
        for ( SyncItem item : items ) {
            revision = Math.max( revision, item.getRevision() );
        }
        return revision + 1;
    }

    /**
     * Stores the items of the account: one whose client id the store holds replaces that item,
     * any other is added under a new server id; each gets the account's next revision. The items
     * as stored come back as onSyncItemsCompleteEvent; the handle returned names the request.
     */
    public int syncItems( String account, List<SyncItem> pushed ) {
        final SyncItemsEvent event = new SyncItemsEvent().setRequest( LoopbackEngine.newHandle() );
        synchronized ( STORE ) {
            List<SyncItem> items = items( account );
            for ( SyncItem push : pushed ) {
                SyncItem stored = push.copy().setServerId( items.size() + 1 ).setRevision( nextRevision( items ) );
                for ( int i = 0; i < items.size(); i++ ) {
                    if ( items.get( i ).getClientId().equals( push.getClientId() ) ) {
                        stored.setServerId( i + 1 );
                        items.set( i, stored );
                    }
                }
                if ( stored.getServerId() == items.size() + 1 ) {
                    items.add( stored );
                }
                event.addItems( stored.copy() );
            }
        }
        handlers.post( new HandlerSet.Event<SipRemoteSyncHandler>() {
            @Override
            public void on( SipRemoteSyncHandler handler ) {
                handler.onSyncItemsCompleteEvent( SipRemoteSyncApi.this, event );
            }
        } );
        return event.getRequest();
    }

    /** Marks every item of the conversation read, and deleted when asked, each change under a new revision. */
    public void updateConversation( String account, String conversation, boolean read, boolean deleted ) {
        synchronized ( STORE ) {
            List<SyncItem> items = items( account );
            for ( SyncItem item : items ) {
                boolean nowRead = read || item.getRead();
                boolean nowDeleted = deleted || item.getDeleted();
                if ( LoopbackEngine.addressKey( item.getConversation() ).equals( LoopbackEngine.addressKey( conversation ) )
                        && ( nowRead != item.getRead() || nowDeleted != item.getDeleted() ) ) {
                    item.setRead( nowRead ).setDeleted( nowDeleted ).setRevision( nextRevision( items ) );
                }
            }
        }
    }

    /**
     * Answers (onFetchRangeCompleteEvent, under the handle returned) with the items of the
     * conversation whose revisions lie from lowest to highest: the newest count of them, oldest
     * first.
     */
    public int fetchRangeRevision( String account, String conversation, long lowest, long highest, int count ) {
        final SyncItemsEvent event = new SyncItemsEvent().setRequest( LoopbackEngine.newHandle() );
        List<SyncItem> found = new ArrayList<SyncItem>();
        synchronized ( STORE ) {
            for ( SyncItem item : items( account ) ) {
                if ( LoopbackEngine.addressKey( item.getConversation() ).equals( LoopbackEngine.addressKey( conversation ) )
                        && item.getRevision() >= lowest && item.getRevision() <= highest ) {
                    found.add( item.copy() );
                }
            }
        }
        Collections.sort( found, new Comparator<SyncItem>() {
            @Override
            public int compare( SyncItem a, SyncItem b ) {
                return Long.compare( a.getRevision(), b.getRevision() );
            }
        } );
        for ( SyncItem item : found.subList( Math.max( 0, found.size() - count ), found.size() ) ) {
            event.addItems( item );
        }
        handlers.post( new HandlerSet.Event<SipRemoteSyncHandler>() {
            @Override
            public void on( SipRemoteSyncHandler handler ) {
                handler.onFetchRangeCompleteEvent( SipRemoteSyncApi.this, event );
            }
        } );
        return event.getRequest();
    }
}
