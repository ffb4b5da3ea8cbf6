// Stands in for the SDK's presence configuration of one phone.

package com.rendator.sdk;

public class SipPresenceCfgApi extends ApiModule {

    private int presenceModel;

    private SipPresenceCfgApi() {}

    public static SipPresenceCfgApi get( SipPhone phone ) {
        return (SipPresenceCfgApi) phone.getModule( SipPresenceCfgApi.class, new ModuleBuilder<SipPresenceCfgApi>() {
            @Override
            public SipPresenceCfgApi build() {
                return new SipPresenceCfgApi();
            }
        } );
    }

    public synchronized void setSipPresenceModel( int model ) {
        presenceModel = model;
    }
}
