// Stands in for the SDK: the handler set of one wrapper, with delivery on the engine's event thread.

package com.rendator.sdk;

import com.rendator.sdk.handler.HandlerRegistration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

final class HandlerSet<H> {

    interface Event<H> {
        void on( H handler );
    }

    private final Set<H> handlers = new HashSet<H>();

    synchronized HandlerRegistration add( final H handler ) {
        handlers.add( handler );
        return new HandlerRegistration() {
            @Override
            public void removeHandler() {
                remove( handler );
            }
        };
    }

    synchronized void remove( H handler ) {
        handlers.remove( handler );
    }

    synchronized Collection<H> copy() {
        return new ArrayList<H>( handlers );
    }

    /** Queues the event; each handler present at delivery time receives it, in one engine-thread job. */
    void post( final Event<H> event ) {
        LoopbackEngine.post( new Runnable() {
            @Override
            public void run() {
                for ( H handler : copy() ) {
                    event.on( handler );
                }
            }
        } );
    }
}
