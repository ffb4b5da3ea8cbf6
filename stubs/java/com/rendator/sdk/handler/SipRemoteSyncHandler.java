// Stands in for the SDK handler interface SipRemoteSyncHandler.

package com.rendator.sdk.handler;

import com.rendator.sdk.SipRemoteSyncApi;
import com.rendator.sdk.pb.Remotesync;

public interface SipRemoteSyncHandler {
    void onConnectionStateEvent(SipRemoteSyncApi source, Remotesync.RemoteSyncEvents.ConnectionStateEvent event);
    void onSyncItemsCompleteEvent(SipRemoteSyncApi source, Remotesync.RemoteSyncEvents.SyncItemsEvent event);
    void onFetchRangeCompleteEvent(SipRemoteSyncApi source, Remotesync.RemoteSyncEvents.SyncItemsEvent event);
}
