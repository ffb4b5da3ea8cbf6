// Stands in for the SDK's RCS capability module of one account: the capability exchange (SIP
// OPTIONS) between local accounts.

package com.rendator.sdk;

import com.rendator.sdk.handler.HandlerRegistration;
import com.rendator.sdk.handler.RcsCapabilityHandler;
import com.rendator.sdk.pb.Rcscapability.RcsCapabilityEvents.CapabilityStatusEvent;

/** Capabilities: 1 chat, 2 file transfer. */
public class RcsCapabilityApi extends ApiModule {

    private final HandlerSet<RcsCapabilityHandler> handlers = new HandlerSet<RcsCapabilityHandler>();
    private int[] myCapabilities = new int[0];

    private RcsCapabilityApi() {}

    public static RcsCapabilityApi get( SipAccount account ) {
        return (RcsCapabilityApi) account.getModule( RcsCapabilityApi.class, new ModuleBuilder<RcsCapabilityApi>() {
            @Override
            public RcsCapabilityApi build() {
                return new RcsCapabilityApi();
            }
        } );
    }

    public HandlerRegistration addHandler( RcsCapabilityHandler handler ) {
        return handlers.add( handler );
    }

    public void removeHandler( RcsCapabilityHandler handler ) {
        handlers.remove( handler );
    }

    /** The capabilities this account answers with; with none (as at first) RCS is off. */
    public synchronized void setMyCapabilities( int[] capabilities ) {
        myCapabilities = capabilities.clone();
    }

    private synchronized int[] myCapabilities() {
        return myCapabilities.clone();
    }

    /**
     * Asks the address for its capabilities: the enabled local account of that address answers
     * with its own, any other address with none. The answer comes as onCapabilityStatusEvent.
     */
    public void requestCapabilities( String address ) {
        final CapabilityStatusEvent event = new CapabilityStatusEvent().setAddress( address );
        SipAccount target = LoopbackEngine.findSipAccount( address );
        if ( target != null ) {
            for ( int capability : get( target ).myCapabilities() ) {
                event.addCapabilities( capability );
            }
        }
        handlers.post( new HandlerSet.Event<RcsCapabilityHandler>() {
            @Override
            public void on( RcsCapabilityHandler handler ) {
                handler.onCapabilityStatusEvent( RcsCapabilityApi.this, event );
            }
        } );
    }
}
