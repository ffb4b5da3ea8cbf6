/*
 * Connected states refresh their network parameters on entry: onEnter marks the state alive
 * through the base class, then calls the subclass hook updateNetworkParams. The IP address and
 * interface name start as empty strings, and their setters skip null input with a warning, so
 * those two fields never become null.
 */
package com.lanvino.common.connectivity;

import com.lanvino.common.util.Log;

/**
 * Base state for 'connected' states.
 */
abstract class BaseConnectedState extends BaseConnectivityState implements ConnectivityController.INetworkParams{

    
    protected String mIpAddr = "";
    protected String mNetIfc = "";
    protected String nativeIP = "";

    
    @Override
    public boolean onEnter() {
        super.onEnter();
        updateNetworkParams();
        return true;
    }
    
    /**
     * Runs on every entry, after the alive flag has been set.
     */
    protected abstract void updateNetworkParams();

    
    @Override
    public void setIPAddress(String ipAddr) {
        if (ipAddr != null) {
            mIpAddr = ipAddr;
        }
        else
            Log.w("ConnectivityController", "ipAddr null, "+getClass().getSimpleName()+" (BaseConnectedState), ");
    }
    
    @Override
    public void setNetworkIfcName(String infcName) {
        if (infcName != null) {
            mNetIfc = infcName;
        }
        else
            Log.w("ConnectivityController", "infcName null, "+getClass().getSimpleName()+" (BaseConnectedState), ");
    }

    @Override
    public boolean isConnectedState() {
        return true;
    }
}
