// Stands in for the SDK's account factory of one phone.

package com.rendator.sdk;

import com.rendator.sdk.pb.Account.AccountSettings;

public class SipAccountApi extends ApiModule {

    private final SipPhone phone;

    private SipAccountApi( SipPhone phone ) {
        this.phone = phone;
    }

    public static SipAccountApi get( final SipPhone phone ) {
        return (SipAccountApi) phone.getModule( SipAccountApi.class, new ModuleBuilder<SipAccountApi>() {
            @Override
            public SipAccountApi build() {
                return new SipAccountApi( phone );
            }
        } );
    }

    /** The account is created disabled; enable() registers it. */
    public SipAccount newAccount( AccountSettings settings ) {
        SipAccount account = new SipAccount( phone, settings );
        LoopbackEngine.register( account );
        return account;
    }
}
