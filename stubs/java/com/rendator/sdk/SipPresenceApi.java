// Stands in for the SDK's SIP presence module of one account (PUBLISH and SUBSCRIBE between local accounts).

package com.rendator.sdk;

import com.rendator.sdk.handler.SipPresencePublicationHandler;
import com.rendator.sdk.handler.SipPresenceSubscriptionHandler;

import java.util.ArrayList;
import java.util.List;

public class SipPresenceApi extends ApiModule {

    private final SipAccount account;
    final HandlerSet<SipPresencePublicationHandler> publicationHandlers = new HandlerSet<SipPresencePublicationHandler>();
    final HandlerSet<SipPresenceSubscriptionHandler> subscriptionHandlers = new HandlerSet<SipPresenceSubscriptionHandler>();
    /** Outgoing subscriptions of every account, which publications reach. */
    private static final List<SipPresenceSubscription> watchers = new ArrayList<SipPresenceSubscription>();
    /** The status that the account published last; offline (1600) while it publishes none. */
    int publishedStatus = 1600;

    private SipPresenceApi( SipAccount account ) {
        this.account = account;
    }

    public static SipPresenceApi get( final SipAccount account ) {
        return (SipPresenceApi) account.getModule( SipPresenceApi.class, new ModuleBuilder<SipPresenceApi>() {
            @Override
            public SipPresenceApi build() {
                return new SipPresenceApi( account );
            }
        } );
    }

    public SipAccount getAccount() {
        return account;
    }

    public void addPublicationHandler( SipPresencePublicationHandler handler ) {
        publicationHandlers.add( handler );
    }

    public void removePublicationHandler( SipPresencePublicationHandler handler ) {
        publicationHandlers.remove( handler );
    }

    public void addSubscriptionHandler( SipPresenceSubscriptionHandler handler ) {
        subscriptionHandlers.add( handler );
    }

    public void removeSubscriptionHandler( SipPresenceSubscriptionHandler handler ) {
        subscriptionHandlers.remove( handler );
    }

    public SipPresencePublication createPublication( int refreshIntervalSeconds ) {
        return new SipPresencePublication( this );
    }

    public SipPresenceSubscription createSubscription() {
        return new SipPresenceSubscription( this, false );
    }

    static void addWatcher( SipPresenceSubscription subscription ) {
        synchronized ( watchers ) {
            watchers.add( subscription );
        }
    }

    static void removeWatcher( SipPresenceSubscription subscription ) {
        synchronized ( watchers ) {
            watchers.remove( subscription );
        }
    }

    /** A SOPI list change of the user: the watcher's pending subscriptions to the user are accepted or refused. */
    static void authorize( String user, String watcher, boolean allow ) {
        List<SipPresenceSubscription> pending = new ArrayList<SipPresenceSubscription>();
        synchronized ( watchers ) {
            for ( SipPresenceSubscription subscription : watchers ) {
                if ( subscription.isPendingWatcher( LoopbackEngine.addressKey( user ), LoopbackEngine.addressKey( watcher ) ) ) {
                    pending.add( subscription );
                }
            }
        }
        for ( SipPresenceSubscription subscription : pending ) {
            subscription.authorize( allow );
        }
    }

    /** The active outgoing subscriptions to this account's address. */
    List<SipPresenceSubscription> watchersOfThis() {
        String address = LoopbackEngine.addressKey( LoopbackEngine.sipAddress( account ) );
        List<SipPresenceSubscription> list = new ArrayList<SipPresenceSubscription>();
        synchronized ( watchers ) {
            for ( SipPresenceSubscription watcher : watchers ) {
                if ( watcher.isActiveWatcherOf( address ) ) {
                    list.add( watcher );
                }
            }
        }
        return list;
    }
}
