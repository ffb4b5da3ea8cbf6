// Stands in for the SDK handler interface SipPhoneHandler.

package com.rendator.sdk.handler;

import com.rendator.sdk.SipPhone;
import com.rendator.sdk.pb.Phone;

public interface SipPhoneHandler {
    void onErrorEvent(SipPhone source, Phone.PhoneEvents.PhoneErrorEvent event);
    void onLicensingErrorEvent(SipPhone source, Phone.PhoneEvents.PhoneLicensingErrorEvent event);
    void onLogEvent(SipPhone source, Phone.PhoneEvents.PhoneLogEvent event);
}
