// Stands in for the SDK's handler registration: removes the handler it was returned for.

package com.rendator.sdk.handler;

public interface HandlerRegistration {
    void removeHandler();
}
