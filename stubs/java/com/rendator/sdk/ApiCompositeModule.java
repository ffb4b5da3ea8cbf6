// Stands in for the SDK's module owner: builds each sub-module once and keeps it.

package com.rendator.sdk;

import java.util.HashMap;
import java.util.Map;

public abstract class ApiCompositeModule<T> extends ApiModule {

    private final Map<Class<?>, ApiModule> modules = new HashMap<Class<?>, ApiModule>();

    /** Returns the cached module, or builds it; a builder that answers null leaves the module unavailable. */
    public synchronized ApiModule getModule( Class<? extends ApiModule> type, ApiModule.ModuleBuilder<? extends ApiModule> builder ) {
        ApiModule module = modules.get( type );
        if ( module == null ) {
            module = builder.build();
            if ( module != null ) {
                modules.put( type, module );
            }
        }
        return module;
    }
}
