// Stands in for the SDK's message waiting (MWI) module of one SIP account: the loopback engine's voicemail server.

package com.rendator.sdk;

import com.rendator.sdk.handler.SipMwiHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * The voicemail server keeps the count of waiting messages of each mailbox (the account's
 * address): a call to the account that ends unanswered or declined leaves a message, and a call
 * from the account to the voicemail address that it subscribed with clears the mailbox. A
 * subscription is notified of the count when it starts and at each change.
 */
public class SipMwiApi extends ApiModule {

    /** Waiting messages by mailbox ("user@domain"). */
    private static final Map<String, Integer> mailboxes = new HashMap<String, Integer>();

    private final SipAccount account;
    final HandlerSet<SipMwiHandler> handlers = new HandlerSet<SipMwiHandler>();
    /** "user@domain" of the voicemail address while subscribed, else null. */
    private String voicemail;

    private SipMwiApi( SipAccount account ) {
        this.account = account;
    }

    public static SipMwiApi get( final SipAccount account ) {
        return (SipMwiApi) account.getModule( SipMwiApi.class, new ModuleBuilder<SipMwiApi>() {
            @Override
            public SipMwiApi build() {
                return new SipMwiApi( account );
            }
        } );
    }

    public SipAccount getAccount() {
        return account;
    }

    public void addHandler( SipMwiHandler handler ) {
        handlers.add( handler );
    }

    public void removeHandler( SipMwiHandler handler ) {
        handlers.remove( handler );
    }

    /** Subscribes to the mailbox; a voicemail number without a domain is on the account's domain. */
    public void subscribe( String voicemailAddress ) {
        synchronized ( LoopbackEngine.LOCK ) {
            String mailbox = mailbox();
            voicemail = LoopbackEngine.addressKey( voicemailAddress.contains( "@" ) ? voicemailAddress
                    : voicemailAddress + mailbox.substring( mailbox.indexOf( '@' ) ) );
            notifyCount();
        }
    }

    public void unsubscribe() {
        synchronized ( LoopbackEngine.LOCK ) {
            voicemail = null;
        }
    }

    /** A call to the account ended before it was answered: the caller leaves a message. */
    static void messageLeft( SipAccount account ) {
        SipMwiApi mwi = get( account );
        Integer count = mailboxes.get( mwi.mailbox() );
        mailboxes.put( mwi.mailbox(), count == null ? 1 : count + 1 );
        mwi.notifyCount();
    }

    /** The account calls the address: its voicemail plays the messages, which are then no longer new. */
    static void called( SipAccount account, String target ) {
        SipMwiApi mwi = get( account );
        if ( LoopbackEngine.addressKey( target ).equals( mwi.voicemail ) && mailboxes.remove( mwi.mailbox() ) != null ) {
            mwi.notifyCount();
        }
    }

    private String mailbox() {
        return LoopbackEngine.addressKey( LoopbackEngine.sipAddress( account ) );
    }

    private void notifyCount() {
        if ( voicemail == null ) {
            return;
        }
        Integer count = mailboxes.get( mailbox() );
        final int messages = count == null ? 0 : count;
        LoopbackEngine.log( account.getPhone(), "mwi", "mailbox " + mailbox() + ": " + messages + " new" );
        handlers.post( new HandlerSet.Event<SipMwiHandler>() {
            @Override
            public void on( SipMwiHandler handler ) {
                handler.onMessageWaitingEvent( SipMwiApi.this, messages );
            }
        } );
    }
}
