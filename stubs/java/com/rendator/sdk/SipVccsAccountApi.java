// Stands in for the SDK's VCCS account module of one phone; no VCCS server is reachable here, so it raises no events.

package com.rendator.sdk;

import com.rendator.sdk.handler.HandlerRegistration;
import com.rendator.sdk.handler.SipVccsAccountHandler;

public class SipVccsAccountApi extends ApiModule {

    private final HandlerSet<SipVccsAccountHandler> handlers = new HandlerSet<SipVccsAccountHandler>();

    private SipVccsAccountApi() {}

    public static SipVccsAccountApi get( SipPhone phone ) {
        return (SipVccsAccountApi) phone.getModule( SipVccsAccountApi.class, new ModuleBuilder<SipVccsAccountApi>() {
            @Override
            public SipVccsAccountApi build() {
                return new SipVccsAccountApi();
            }
        } );
    }

    public HandlerRegistration addHandler( SipVccsAccountHandler handler ) {
        return handlers.add( handler );
    }
}
