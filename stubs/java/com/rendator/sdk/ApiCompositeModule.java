// Stands in for the SDK's module owner: builds each sub-module once and keeps it.

package com.rendator.sdk;

import java.util.HashMap;
import java.util.Map;

public abstract class ApiCompositeModule<T> extends ApiModule {

    private final Map<Class<?>, ApiModule> modules = new HashMap<Class<?>, ApiModule>();

    /**
     * Returns the cached module, or builds it; a builder that answers null leaves the module
     * unavailable. The builder runs outside the lock, since it may send a request to the engine.
     */
    public ApiModule getModule( Class<? extends ApiModule> type, ApiModule.ModuleBuilder<? extends ApiModule> builder ) {
        synchronized ( modules ) {
            ApiModule module = modules.get( type );
            if ( module != null ) {
                return module;
            }
        }
        ApiModule built = builder.build();
        if ( built == null ) {
            return null;
        }
        synchronized ( modules ) {
            ApiModule module = modules.get( type );
            if ( module == null ) {
                modules.put( type, built );
                module = built;
            }
            return module;
        }
    }
}
