// Stands in for the SDK's module base class.

package com.rendator.sdk;

import com.rendator.sdk.pb.Message;

public abstract class ApiModule {

    public interface ModuleBuilder<T extends ApiModule> {
        T build();
    }

    /** Sends a request that carries only the phone handle; the engine answers a non-zero handle for a module it has. */
    public static boolean isModuleAvailable( Message.Api probe ) {
        return SipSdk.send( probe ).handle != 0;
    }
}
