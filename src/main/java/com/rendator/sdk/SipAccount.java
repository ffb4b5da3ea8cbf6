/*
 * Wraps one account held by the native SDK and addressed by an integer handle. Each operation
 * builds an AccountApi request with one sub-message set, and send wraps it in a Message.Api
 * stamped with the owning phone's handle before passing it to SipSdk.send. The object keeps local
 * copies of the default settings and the per-network settings it last sent, plus a set of
 * SipAccountHandler listeners. The create request in the constructor supplies the handle that
 * every later request carries.
 */
package com.rendator.sdk;

import com.rendator.sdk.handler.HandlerRegistration;
import com.rendator.sdk.handler.SipAccountHandler;
import com.rendator.sdk.pb.Account.AccountSettings;
import com.rendator.sdk.pb.Account.SipHeader;
import com.rendator.sdk.pb.Message;
import com.rendator.sdk.pb.nano.Account;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class SipAccount extends ApiCompositeModule<Account.AccountApi> {

    private final SipPhone phone;
    private final int handle;
    /**
     * A HashSet, so adding the same handler twice keeps one entry, and the iteration order is
     * unspecified.
     */
    private final Collection<SipAccountHandler> handlers = new HashSet<SipAccountHandler>();
    /**
     * Null after the settings-less constructor until configureDefaultAccountSettings runs.
     */
    private AccountSettings settings;
    /**
     * Keyed by the networkType given to configureTransportAccountSettings; each call replaces the
     * entry for that type.
     */
    private Map<Integer, AccountSettings> accSettings = new HashMap<>();

    /**
     * Sends a create request carrying the nano form of settings, which must be non-null because
     * getNano is called on it; the handle in the result identifies the account from then on.
     */
    SipAccount( SipPhone phone, AccountSettings settings ) {
        this.phone = phone;
        Account.AccountApi api = new Account.AccountApi();
        api.create = new Account.AccountApi.Create();
        api.create.settings = settings.getNano();

        this.handle = send( api ).handle;
        this.settings = settings;
    }

    /**
     * Creates the account with no settings in the request; getSettings() returns null until
     * defaults are configured.
     */
    SipAccount( SipPhone phone ) {
        this.phone = phone;
        Account.AccountApi api = new Account.AccountApi();
        api.create = new Account.AccountApi.Create();
        this.handle = send( api ).handle;
    }

    /**
     * Sets phoneHandle on the given AccountApi itself, so callers need not; only the constructors
     * use the returned result, for its handle.
     */
    private Message.Result send( Account.AccountApi account ) {
        Message.Api api = new Message.Api();
        api.account = account;
        api.account.phoneHandle = phone.handle();
        return SipSdk.send( api );
    }

    public AccountSettings getSettings() {
        return settings;
    }

    /**
     * Looks up by the same int given as networkType to configureTransportAccountSettings, and
     * returns null for any type never configured.
     */
    public AccountSettings getSettings( int transportType ) {
        return accSettings.get( transportType );
    }

    /**
     * Returns a copy, so callers can iterate while handlers add or remove themselves without
     * touching the live set.
     */
    public Collection<SipAccountHandler> getHandlers() {
        return new ArrayList<SipAccountHandler>( handlers );
    }

    /**
     * The returned registration removes exactly this handler; calling it twice, or after
     * removeHandler, has no further effect because removing an absent element from a HashSet does
     * nothing.
     */
    public HandlerRegistration addHandler( final SipAccountHandler handler ) {
        handlers.add( handler );
        return new HandlerRegistration() {
            @Override
            public void removeHandler() {
                SipAccount.this.removeHandler( handler );
            }
        };
    }

    public void removeHandler( SipAccountHandler handler ) {
        handlers.remove( handler );
    }

    @Override
    public String toString() {
        return "Account{" +
                "handle=" + handle +
                '}';
    }

    public SipPhone getPhone() {
        return phone;
    }

    public int handle() {
        return handle;
    }

    /**
     * disable, enable and destroy each send only the handle; destroy leaves handlers and stored
     * settings on this object untouched.
     */
    public void disable() {
        Account.AccountApi api = new Account.AccountApi();
        api.disable = new Account.AccountApi.Disable();
        api.disable.accountHandle = handle;
        send( api );
    }

    public void enable() {
        Account.AccountApi api = new Account.AccountApi();
        api.enable = new Account.AccountApi.Enable();
        api.enable.accountHandle = handle;
        send( api );
    }

    public void destroy() {
        Account.AccountApi api = new Account.AccountApi();
        api.destroy = new Account.AccountApi.Destroy();
        api.destroy.accountHandle = handle;
        send( api );
    }

    public void adornMessage( int adornmentMsgId, Collection<SipHeader> customHeaders ) {
        Account.AccountApi.AdornMessage adornMsg = new Account.AccountApi.AdornMessage();
        adornMsg.accountHandle = handle;
        adornMsg.adornmentMessageId = adornmentMsgId;
        // customHeaders must be non-null because its size sets the array length; two headers, for
        // example, become an array of length 2.
        adornMsg.customHeaders = SipHeader.toNano( customHeaders ).toArray( new Account.SipHeader[customHeaders.size()] );

        Account.AccountApi api = new Account.AccountApi();
        api.adornMessage = adornMsg;
        send( api );
    }

    public void applySettings() {
        Account.AccountApi api = new Account.AccountApi();
        api.applySettings = new Account.AccountApi.ApplySettings();
        api.applySettings.accountHandle = handle;
        send( api );
    }

    /**
     *  Sends the default account settings and keeps them as the current settings.
     */
    public void configureDefaultAccountSettings( AccountSettings settings ) {
        Account.AccountApi api = new Account.AccountApi();
        api.configureDefaultAccountSettings = new Account.AccountApi.ConfigureDefaultAccountSettings();
        api.configureDefaultAccountSettings.accountHandle = handle;
        api.configureDefaultAccountSettings.settings = settings.getNano();
        send( api );
        // The local copy changes only after send returns, so if send throws, the previous settings
        // stay in place.
        this.settings = settings;
    }

    /**
     *  Sends the account settings for a particular network type and keeps them per network type.
     */
    public void configureTransportAccountSettings( AccountSettings settings, int networkType ) {
        Account.AccountApi api = new Account.AccountApi();
        api.configureTransportAccountSettings = new Account.AccountApi.ConfigureTransportAccountSettings();
        api.configureTransportAccountSettings.accountHandle = handle;
        api.configureTransportAccountSettings.networkType = networkType;
        api.configureTransportAccountSettings.settings = settings.getNano();
        send( api );
        // Removing and then putting leaves one entry for networkType holding the new settings;
        // configuring type 1 twice keeps only the second settings.
        accSettings.remove( networkType );
        accSettings.put( networkType, settings );
    }

    public void addRestrictedNetwork( int networkType ) {
        Account.AccountApi api = new Account.AccountApi();
        api.addRestrictedNetwork = new Account.AccountApi.AddRestrictedNetwork();
        api.addRestrictedNetwork.accountHandle = handle;
        api.addRestrictedNetwork.networkType = networkType;
        send( api );
    }

    public void removeRestrictedNetwork( int networkType ) {
        Account.AccountApi api = new Account.AccountApi();
        api.removeRestrictedNetwork = new Account.AccountApi.RemoveRestrictedNetwork();
        api.removeRestrictedNetwork.accountHandle = handle;
        api.removeRestrictedNetwork.networkType = networkType;
        send( api );
    }

    /**
     * Each timer setter sends its millisecond value unchanged for this account and keeps no local
     * copy, so no getter here reflects it.
     */
    public void setT1TimerValueMs( int t1TimerValueMs ) {
        Account.AccountApi api = new Account.AccountApi();
        api.setT1TimerValueMs = new Account.AccountApi.SetT1TimerValueMs();
        api.setT1TimerValueMs.accountHandle = handle;
        api.setT1TimerValueMs.t1TimerValueMs = t1TimerValueMs;
        send( api );
    }

    public void setT2TimerValueMs( int t2TimerValueMs ) {
        Account.AccountApi api = new Account.AccountApi();
        api.setT2TimerValueMs = new Account.AccountApi.SetT2TimerValueMs();
        api.setT2TimerValueMs.accountHandle = handle;
        api.setT2TimerValueMs.t2TimerValueMs = t2TimerValueMs;
        send( api );
    }

    public void setT4TimerValueMs( int t4TimerValueMs ) {
        Account.AccountApi api = new Account.AccountApi();
        api.setT4TimerValueMs = new Account.AccountApi.SetT4TimerValueMs();
        api.setT4TimerValueMs.accountHandle = handle;
        api.setT4TimerValueMs.t4TimerValueMs = t4TimerValueMs;
        send( api );
    }

    public void setTDTimerValueMs( int tdTimerValueMs ) {
        Account.AccountApi api = new Account.AccountApi();
        api.setTDTimerValueMs = new Account.AccountApi.SetTDTimerValueMs();
        api.setTDTimerValueMs.accountHandle = handle;
        api.setTDTimerValueMs.tdTimerValueMs = tdTimerValueMs;
        send( api );

    }

    /**
     * Like the timer setters, sends the flag without keeping a local copy.
     */
    public void setUseAlias( boolean useAlias ) {
        Account.AccountApi api = new Account.AccountApi();
        api.setUseAlias = new Account.AccountApi.SetUseAlias();
        api.setUseAlias.accountHandle = handle;
        api.setUseAlias.useAlias = useAlias;
        send( api );
    }
}
