// Stands in for the SDK's RCS provisioning client; with no network, each request ends in a status change and no configuration.

package com.rendator.sdk;

import com.rendator.sdk.handler.HandlerRegistration;
import com.rendator.sdk.handler.RcsProvisionHandler;
import com.rendator.sdk.pb.Provision;

public class RcsProvision {

    private final int handle = LoopbackEngine.newHandle();
    private final Provision.RcsProvisionSettings settings;
    private final HandlerSet<RcsProvisionHandler> handlers = new HandlerSet<RcsProvisionHandler>();

    RcsProvision( Provision.RcsProvisionSettings settings ) {
        this.settings = settings;
    }

    public int handle() {
        return handle;
    }

    public HandlerRegistration addHandler( RcsProvisionHandler handler ) {
        return handlers.add( handler );
    }

    public void removeHandler( RcsProvisionHandler handler ) {
        handlers.remove( handler );
    }

    public void requestForProvision( int requestType ) {
        handlers.post( new HandlerSet.Event<RcsProvisionHandler>() {
            @Override
            public void on( RcsProvisionHandler handler ) {
                handler.onRcsProvisionStatusChangedEvent( RcsProvision.this, new Provision.ProvisionEvents.RcsProvisionStatusChangedEvent() );
            }
        } );
    }
}
