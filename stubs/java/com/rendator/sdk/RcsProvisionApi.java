// Stands in for the SDK's RCS provisioning module of one phone.

package com.rendator.sdk;

import com.rendator.sdk.pb.Provision;

public class RcsProvisionApi extends ApiModule {

    private RcsProvisionApi() {}

    public static RcsProvisionApi get( SipPhone phone ) {
        return (RcsProvisionApi) phone.getModule( RcsProvisionApi.class, new ModuleBuilder<RcsProvisionApi>() {
            @Override
            public RcsProvisionApi build() {
                return new RcsProvisionApi();
            }
        } );
    }

    public RcsProvision newProvision( Provision.RcsProvisionSettings settings ) {
        return new RcsProvision( settings );
    }
}
