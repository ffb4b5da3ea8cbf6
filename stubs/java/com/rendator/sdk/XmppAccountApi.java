// Stands in for the SDK's XMPP account factory of one phone.

package com.rendator.sdk;

import com.rendator.sdk.pb.Xmpp.XmppAccountSettings;

public class XmppAccountApi extends ApiModule {

    private final SipPhone phone;

    private XmppAccountApi( SipPhone phone ) {
        this.phone = phone;
    }

    public static XmppAccountApi get( final SipPhone phone ) {
        return (XmppAccountApi) phone.getModule( XmppAccountApi.class, new ModuleBuilder<XmppAccountApi>() {
            @Override
            public XmppAccountApi build() {
                return new XmppAccountApi( phone );
            }
        } );
    }

    /** The account is created disabled; enable() connects it. */
    public XmppAccount newAccount( XmppAccountSettings settings ) {
        XmppAccount account = new XmppAccount( phone, settings );
        LoopbackEngine.register( account );
        return account;
    }
}
