// Stands in for the SDK's phone: the owner of the phone-wide modules, addressed by its handle.

package com.rendator.sdk;

import com.rendator.sdk.handler.HandlerRegistration;
import com.rendator.sdk.handler.SipPhoneHandler;
import com.rendator.sdk.pb.Message;
import com.rendator.sdk.pb.Phone;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class SipPhone extends ApiCompositeModule<Message.Api> {

    private final int handle = LoopbackEngine.newHandle();
    private final String instanceId = UUID.randomUUID().toString();
    private final HandlerSet<SipPhoneHandler> handlers = new HandlerSet<SipPhoneHandler>();
    private final Set<Integer> backgrounding = new HashSet<Integer>();
    private final Set<Integer> networkChangeManagers = new HashSet<Integer>();
    private boolean loggingEnabled;
    private int logLevel = 4;

    protected SipPhone() {
        LoopbackEngine.addPhone( this );
    }

    public static SipPhone find( int handle ) {
        return LoopbackEngine.findPhone( handle );
    }

    public int handle() {
        return handle;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public HandlerRegistration addHandler( SipPhoneHandler handler ) {
        return handlers.add( handler );
    }

    public void removeHandler( SipPhoneHandler handler ) {
        handlers.remove( handler );
    }

    public void setLoggingEnabled( boolean enabled ) {
        loggingEnabled = enabled;
    }

    public void setLogLevel( int level ) {
        logLevel = level;
    }

    void log( int level, String subsystem, String message ) {
        if ( loggingEnabled && level <= logLevel ) {
            final Phone.PhoneEvents.PhoneLogEvent event = new Phone.PhoneEvents.PhoneLogEvent().setLevel( level )
                    .setSubsystem( subsystem ).setLogMessage( message );
            handlers.post( new HandlerSet.Event<SipPhoneHandler>() {
                @Override
                public void on( SipPhoneHandler handler ) {
                    handler.onLogEvent( SipPhone.this, event );
                }
            } );
        }
    }

    public synchronized void enableBackgroundingSupport( int phoneHandle ) {
        backgrounding.add( phoneHandle );
    }

    public synchronized void disableBackgroundingSupport( int phoneHandle ) {
        backgrounding.remove( phoneHandle );
    }

    public synchronized void enableNetworkChangeManager( int phoneHandle ) {
        networkChangeManagers.add( phoneHandle );
    }

    public synchronized void disableNetworkChangeManager( int phoneHandle ) {
        networkChangeManagers.remove( phoneHandle );
    }

    /** Platform permission results, for the modules that asked for a permission. */
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
    }

    /** The phone can no longer be found by its handle. */
    public void end() {
        LoopbackEngine.removePhone( this );
    }
}
