/*
 * Connects the app's billing interface to the in-app billing helper. create builds the helper with
 * a public key from settings, falling back to a built-in default, then starts asynchronous setup
 * and, on success, queries the inventory. The inventory and purchase callbacks map each store SKU
 * back to an EBillingItem and report its owned state to the listener, while setup and restore
 * failures go out as BillingNotifications. purchase needs an Activity context and relies on
 * handleActivityResult handing the activity result to the same helper.
 */
package com.lanvino.common.controller.billing.google3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lanvino.common.controller.billing.BillingNotification;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingImpl;
import com.lanvino.common.controller.billing.IBillingImplListener;
import com.lanvino.common.controller.billing.google.GoogleBillingItemMap;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

/**
 * Main class handling requests from the application, responding with the in-app billing Helper.
 */

public class GoogleBilling3Impl implements IBillingImpl
{

    private Context mServiceContext;
    private Context mActivityContext;

    private GoogleBilling3Helper mHelper;
    private ISettingsCtrlActions mSettingsCtrl;
    /**
     * Optional receiver of support results, item state changes and notifications; every use checks
     * it for null, so with none set the events are dropped.
     */
    private IBillingImplListener mListener = null;
    
    @Override
    public void create(Context serviceContext, ISettingsCtrlActions settingsCtrl, IBillingImplListener listener)
    {
        mListener = listener;

        mSettingsCtrl = settingsCtrl;
        mServiceContext = serviceContext;

        // Create the helper, passing it our context and the public key to verify signatures with
        String publicKey = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";

        //if publickey overwritten from cfg file use that
        if (!TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.PublicKey)))
        {
            publicKey = mSettingsCtrl.getStr(ESetting.PublicKey);
        }

        // create must run before purchase or handleActivityResult, since both use this helper
        // instance and it is only assigned here.
        mHelper = new GoogleBilling3Helper(mServiceContext, publicKey);

        // enable debug logging except for Good Dynamics builds
        if (!Utils.isGoodDynamicsBuild())
        {
            mHelper.enableDebugLogging(true);
        }

        Log.d("GoogleBilling3Impl", "Starting setup.");
        mHelper.startSetup(new GoogleBilling3Helper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(GoogleBilling3Result result)
            {
                Log.d("GoogleBilling3Impl", "Setup finished.");
                // The listener hears the support result for both success and failure, before the
                // failure branch returns.
                if (mListener != null)
                    mListener.onBillingSupportedResult(result.isSuccess());
                if (!result.isSuccess())
                {
                    // Oh noes, there was a problem.
                    sendNotification(new BillingNotification(BillingNotification.EBillingNotificationType.GoogleBillingNotSupported,-1,""));
                    // When setup fails no inventory query is made, so no item states get reported
                    // at all.
                    return;
                }
                // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d("GoogleBilling3Impl", "Setup successful. Querying inventory.");
                // Ownership is only learned later in mInventoryListener, so item states stay
                // unreported until that callback runs.
                mHelper.queryInventoryAsync(mInventoryListener);
            }
        });

    }

    @Override
    public void destroy()
    {
    }

    
    @Override
    public void purchase(EBillingItem item, Context activityContext)
    {
        // launch the purchase UI flow.
        // We will be notified of completion via mPurchaseFinishedListener
        if (activityContext == null)
        {
            // A null context is logged and ignored; mActivityContext keeps any earlier value and
            // no purchase flow starts.
            Log.e("GoogleBilling3Impl", "purchase - activity context is null.");
            return;
        }
        else
            mActivityContext = activityContext;

        // The context is cast to Activity, so callers must pass an Activity; 10001 goes to the
        // helper as the request code, and the developer payload is empty.
        mHelper.launchPurchaseFlow((Activity) mActivityContext, GoogleBilling3ItemMap.getSku(item), 10001, mPurchaseFinishedListener, "");
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    GoogleBilling3Helper.QueryInventoryFinishedListener mInventoryListener = new GoogleBilling3Helper.QueryInventoryFinishedListener()
    {
        // On failure only a restore-failure notification is sent and no item state changes. On
        // success each SKU from GoogleBilling3ItemMap gets one callback, unless it has no
        // EBillingItem.
        public void onQueryInventoryFinished(GoogleBilling3Result result, GoogleBilling3Inventory inventory)
        {
            Log.d("GoogleBilling3Impl", "Query inventory finished.");
            if (result.isFailure())
            {
                sendNotification(new BillingNotification(BillingNotification.EBillingNotificationType.GoogleCouldNotRestoreTransactions,-1,""));
                return;
            }

            Log.d("GoogleBilling3Impl", "Query inventory was successful.");
            /*
             * Check for items we own. Notice that for each purchase, we check
             * the developer payload. See verifyDeveloperPayload().
             */
            for (String iapId : GoogleBilling3ItemMap.getAllSkus())
            {
                GoogleBilling3Purchase purchase = inventory.getPurchase(iapId);
                // A SKU counts as owned when the inventory holds a purchase for it and the payload
                // check passes, so a SKU with no purchase is reported as not purchased.
                boolean purchased = (purchase != null && verifyDeveloperPayload(purchase));
                // The SKU is mapped back through GoogleBillingItemMap; a SKU with no item there is
                // logged and skipped without a callback.
                EBillingItem item = GoogleBillingItemMap.getItem(iapId);
                if (item == null)
                {
                    Log.d("GoogleBilling3Impl", "purchaseResponse - Invalid SKU: " + iapId);
                }
                else
                {
                    if (purchased)
                    {
                        if (mListener != null)
                            mListener.onItemPurchasedStateChange(item, true);
                    }
                    else
                    {
                        if (mListener != null)
                            mListener.onItemPurchasedStateChange(item, false);
                    }
                }
            }
        }
    };

    // Callback for when a purchase is finished
    GoogleBilling3Helper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new GoogleBilling3Helper.OnIabPurchaseFinishedListener()
    {
        // Failed results, failed payload checks and unknown SKUs each just log and return, so from
        // here the listener only ever hears of successful purchases, reported as true.
        public void onIabPurchaseFinished(GoogleBilling3Result result, GoogleBilling3Purchase purchase)
        {
            Log.d("GoogleBilling3Impl", "Purchase finished: " + result + ", purchase: " + purchase);
            if (result.isFailure())
            {
                Log.d("GoogleBilling3Impl", "Error purchasing: " + result);
                return;
            }
            if (!verifyDeveloperPayload(purchase))
            {
                Log.d("GoogleBilling3Impl", "Error purchasing. Authenticity verification failed.");
                return;
            }

            EBillingItem item = GoogleBillingItemMap.getItem(purchase.getSku());
            if (item == null)
            {
                Log.d("GoogleBilling3Impl", "purchaseResponse - Invalid SKU: " + purchase.getSku());
                return;
            }

            Log.d("GoogleBilling3Impl", "Purchase successful.");
            if (mListener != null)
                mListener.onItemPurchasedStateChange(item, true);

        }
    };

    private void sendNotification(BillingNotification notification)
    {
        if (mListener != null)
            mListener.onBillingNotification(notification);
    }

    private boolean verifyDeveloperPayload(GoogleBilling3Purchase p)
    {
        p.getDeveloperPayload();

        // The developer payload is not checked; every purchase is accepted.
        return true;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The purchase flow started in purchase() runs through an Activity, so its result has to
        // reach the helper through here; the return value is the helper's own answer.
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

}
