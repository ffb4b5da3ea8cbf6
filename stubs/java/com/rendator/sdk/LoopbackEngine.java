// Stands in for the SDK's native engine: an in-process loopback engine, with no network.

package com.rendator.sdk;

import com.rendator.sdk.handler.SipAccountHandler;
import com.rendator.sdk.pb.Account.AccountEvents.AccountStatusChangedEvent;
import com.rendator.sdk.pb.Message;
import com.rendator.sdk.pb.nano.Account;
import com.rendator.sdk.pb.nano.Vccsconference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answers every request at once and raises the events it causes, in order, through one event
 * thread ("sdk-events") that hands them to the main thread; handlers are never called inside a
 * request. Accounts register as soon as they are enabled; calls, messages and presence between
 * enabled local accounts reach each other, and a call to any other address rings and is answered
 * by the engine itself.
 */
public final class LoopbackEngine {

    static final String TAG = "LoopbackEngine";
    /** Time after which a party that is no local account answers a call. */
    static final long REMOTE_ANSWER_MS = 1000;
    /** When set, a party that is no local account sends no audio, as over a one-way network path (set by tests and runs). */
    public static volatile boolean remoteSendsNoAudio;
    static final Object LOCK = new Object();

    private static final AtomicInteger pending = new AtomicInteger();
    private static final ScheduledThreadPoolExecutor events = new ScheduledThreadPoolExecutor( 1, new ThreadFactory() {
        @Override
        public Thread newThread( Runnable job ) {
            Thread thread = new Thread( job, "sdk-events" );
            thread.setDaemon( true );
            return thread;
        }
    } );

    private static int lastHandle;
    private static final Map<Integer, SipPhone> phones = new HashMap<Integer, SipPhone>();
    private static final Map<Integer, AccountRecord> accounts = new HashMap<Integer, AccountRecord>();
    private static final List<XmppAccount> xmppAccounts = new ArrayList<XmppAccount>();
    /** VCCS conference handles by account handle and bridge. */
    private static final Map<String, Integer> vccsBridges = new HashMap<String, Integer>();

    private static final class AccountRecord {
        final int phone;
        Account.AccountSettings settings;
        boolean enabled;
        SipAccount wrapper;

        AccountRecord( int phone, Account.AccountSettings settings ) {
            this.phone = phone;
            this.settings = settings;
        }
    }

    private LoopbackEngine() {}

    static int newHandle() {
        synchronized ( LOCK ) {
            return ++lastHandle;
        }
    }

    static void post( Runnable job ) {
        postDelayed( job, 0 );
    }

    static void postDelayed( final Runnable job, long delayMs ) {
        pending.incrementAndGet();
        events.schedule( new Runnable() {
            @Override
            public void run() {
                // handlers run on the main thread, as the SDK calls them on its creator's looper
                new android.os.Handler( android.os.Looper.getMainLooper() ).post( new Runnable() {
                    @Override
                    public void run() {
                        try {
                            job.run();
                        }
                        catch ( RuntimeException e ) {
                            android.util.Log.w( TAG, "handler failed", e );
                        }
                        finally {
                            pending.decrementAndGet();
                        }
                    }
                } );
            }
        }, delayMs, TimeUnit.MILLISECONDS );
    }

    /** Waits until every queued and scheduled event has been delivered (for tests and runs). */
    public static void awaitIdle() throws InterruptedException {
        while ( pending.get() > 0 ) {
            Thread.sleep( 10 );
        }
    }

    static void addPhone( SipPhone phone ) {
        synchronized ( LOCK ) {
            phones.put( phone.handle(), phone );
        }
    }

    static void removePhone( SipPhone phone ) {
        synchronized ( LOCK ) {
            phones.remove( phone.handle() );
        }
    }

    static SipPhone findPhone( int handle ) {
        synchronized ( LOCK ) {
            return phones.get( handle );
        }
    }

    /** Log line of the engine, delivered to the phone's handlers while its logging is on. */
    static void log( SipPhone phone, String subsystem, String message ) {
        if ( phone != null ) {
            phone.log( 4, subsystem, message );
        }
    }

    static void register( SipAccount account ) {
        synchronized ( LOCK ) {
            AccountRecord record = accounts.get( account.handle() );
            if ( record != null ) {
                record.wrapper = account;
            }
        }
    }

    static void register( XmppAccount account ) {
        synchronized ( LOCK ) {
            xmppAccounts.add( account );
        }
    }

    /** "user@host" of a SIP or XMPP address: no scheme, display name, port, resource or parameters; lower case. */
    static String addressKey( String uri ) {
        String s = uri == null ? "" : uri.trim();
        int open = s.indexOf( '<' );
        if ( open >= 0 && s.indexOf( '>', open ) > open ) {
            s = s.substring( open + 1, s.indexOf( '>', open ) );
        }
        int colon = s.indexOf( ':' );
        if ( colon >= 0 && s.indexOf( '@' ) > colon ) {
            s = s.substring( colon + 1 );
        }
        for ( char end : new char[] { ';', '?', '/' } ) {
            if ( s.indexOf( end ) >= 0 ) {
                s = s.substring( 0, s.indexOf( end ) );
            }
        }
        int at = s.indexOf( '@' );
        if ( at >= 0 && s.indexOf( ':', at ) > at ) {
            s = s.substring( 0, s.indexOf( ':', at ) );
        }
        return s.toLowerCase( Locale.US );
    }

    static String sipAddress( SipAccount account ) {
        Account.AccountSettings settings = settings( account );
        return settings == null ? "" : "sip:" + settings.username + "@" + settings.domain;
    }

    static String displayName( SipAccount account ) {
        Account.AccountSettings settings = settings( account );
        return settings == null ? "" : settings.displayName;
    }

    private static Account.AccountSettings settings( SipAccount account ) {
        synchronized ( LOCK ) {
            AccountRecord record = accounts.get( account.handle() );
            return record == null ? null : record.settings;
        }
    }

    static boolean isEnabled( SipAccount account ) {
        synchronized ( LOCK ) {
            AccountRecord record = accounts.get( account.handle() );
            return record != null && record.enabled;
        }
    }

    /** The enabled local SIP account that an address reaches, or null. */
    static SipAccount findSipAccount( String uri ) {
        String key = addressKey( uri );
        synchronized ( LOCK ) {
            for ( AccountRecord record : accounts.values() ) {
                if ( record.enabled && record.settings != null && record.wrapper != null
                        && key.equals( addressKey( record.settings.username + "@" + record.settings.domain ) ) ) {
                    return record.wrapper;
                }
            }
        }
        return null;
    }

    /** The enabled local XMPP account that a JID reaches, or null. */
    static XmppAccount findXmppAccount( String jid ) {
        String key = addressKey( jid );
        synchronized ( LOCK ) {
            for ( XmppAccount account : xmppAccounts ) {
                if ( account.isEnabled() && key.equals( account.bareJid() ) ) {
                    return account;
                }
            }
        }
        return null;
    }

    static List<XmppAccount> xmppAccounts() {
        synchronized ( LOCK ) {
            return new ArrayList<XmppAccount>( xmppAccounts );
        }
    }

    static Message.Result send( Message.Api api ) {
        Message.Result result = new Message.Result();
        synchronized ( LOCK ) {
            if ( api.account != null ) {
                result.handle = account( api.account );
            }
            else if ( api.vccsConference != null ) {
                result.handle = vccs( api.vccsConference );
            }
        }
        return result;
    }

    private static int account( Account.AccountApi api ) {
        if ( api.create != null ) {
            int handle = newHandle();
            accounts.put( handle, new AccountRecord( api.phoneHandle, api.create.settings ) );
            return handle;
        }
        int handle = api.enable != null ? api.enable.accountHandle
                : api.disable != null ? api.disable.accountHandle
                : api.destroy != null ? api.destroy.accountHandle
                : api.configureDefaultAccountSettings != null ? api.configureDefaultAccountSettings.accountHandle : 0;
        AccountRecord record = accounts.get( handle );
        if ( record == null ) {
            return 0;
        }
        if ( api.configureDefaultAccountSettings != null ) {
            record.settings = api.configureDefaultAccountSettings.settings;
        }
        else if ( api.enable != null && !record.enabled ) {
            if ( record.settings == null || record.settings.username.isEmpty() || record.settings.domain.isEmpty() ) {
                accountStatus( handle, 2, 0, 0, "No address" );
            }
            else {
                record.enabled = true;
                if ( record.settings.useRegistrar ) {
                    accountStatus( handle, 4, 0, 0, "" );
                    accountStatus( handle, 1, 0, 200, "OK" );
                }
                else {
                    accountStatus( handle, 1, 0, 0, "" );
                }
            }
        }
        else if ( ( api.disable != null || api.destroy != null ) && record.enabled ) {
            record.enabled = false;
            accountStatus( handle, 5, 0, record.settings.useRegistrar ? 200 : 0, record.settings.useRegistrar ? "OK" : "" );
        }
        if ( api.destroy != null ) {
            accounts.remove( handle );
        }
        return handle;
    }

    private static void accountStatus( final int handle, int status, int reason, int code, String text ) {
        final AccountRecord record = accounts.get( handle );
        final AccountStatusChangedEvent event = new AccountStatusChangedEvent().setAccountStatus( status )
                .setReason( reason ).setSignalingStatusCode( code ).setSignalingResponseText( text );
        log( phones.get( record.phone ), "account", "account " + handle + " status " + status );
        post( new Runnable() {
            @Override
            public void run() {
                SipAccount account = record.wrapper;
                if ( account != null ) {
                    for ( SipAccountHandler handler : account.getHandlers() ) {
                        handler.onSipAccountStatusChangedEvent( account, event );
                    }
                }
            }
        } );
    }

    private static int vccs( Vccsconference.VccsConferenceApi api ) {
        final Message.Events events = new Message.Events();
        events.vccsConference = new Vccsconference.VccsConferenceEvents();
        events.vccsConference.phoneHandle = api.phoneHandle;
        int handle;
        if ( api.subscribe != null || api.subscribe2 != null ) {
            int account = api.subscribe != null ? api.subscribe.vccsAccountHandle : api.subscribe2.vccsAccountHandle;
            String bridge = api.subscribe != null ? api.subscribe.bridge : api.subscribe2.conferenceCode;
            Integer known = vccsBridges.get( account + "/" + bridge );
            handle = known != null ? known : newHandle();
            vccsBridges.put( account + "/" + bridge, handle );
            events.vccsConference.onSubscribe = new Vccsconference.OnSubscribe();
            events.vccsConference.onSubscribe.vccsAccountHandle = account;
            events.vccsConference.onSubscribe.vccsConferenceHandle = handle;
            events.vccsConference.onSubscribe.bridge = bridge;
        }
        else if ( api.unsubscribe != null ) {
            Integer known = vccsBridges.remove( api.unsubscribe.vccsAccountHandle + "/" + api.unsubscribe.bridge );
            handle = known == null ? 0 : known;
            events.vccsConference.onUnsubscribe = new Vccsconference.OnUnsubscribe();
            events.vccsConference.onUnsubscribe.vccsAccountHandle = api.unsubscribe.vccsAccountHandle;
            events.vccsConference.onUnsubscribe.bridge = api.unsubscribe.bridge;
        }
        else if ( api.queryConferenceList != null ) {
            handle = newHandle();
            List<Integer> list = new ArrayList<Integer>();
            for ( Map.Entry<String, Integer> entry : vccsBridges.entrySet() ) {
                if ( entry.getKey().startsWith( api.queryConferenceList.vccsAccountHandle + "/" ) ) {
                    list.add( entry.getValue() );
                }
            }
            events.vccsConference.onConferenceListUpdated = new Vccsconference.OnConferenceListUpdated();
            events.vccsConference.onConferenceListUpdated.vccsAccountHandle = api.queryConferenceList.vccsAccountHandle;
            events.vccsConference.onConferenceListUpdated.vccsConferenceHandles = new int[list.size()];
            for ( int i = 0; i < list.size(); i++ ) {
                events.vccsConference.onConferenceListUpdated.vccsConferenceHandles[i] = list.get( i );
            }
        }
        else if ( api.attachAccount == null && api.queryConferenceDetails == null && api.queryConferenceInvite == null
                && api.setParticipantLock == null && api.setHosted == null && api.setMuteOthers == null
                && api.setMuteLock == null && api.kickParticipant == null && api.muteParticipant == null
                && api.setIsRecording == null && api.getXMPPAccountInfo == null && api.setScreenSharePresenter == null
                && api.startScreenShare == null && api.stopScreenShare == null ) {
            // a bare probe: the module is there for a known phone
            return phones.containsKey( api.phoneHandle ) ? api.phoneHandle : 0;
        }
        else {
            return newHandle();
        }
        post( new Runnable() {
            @Override
            public void run() {
                HandlerDispatcher.dispatch( events );
            }
        } );
        return handle;
    }
}
