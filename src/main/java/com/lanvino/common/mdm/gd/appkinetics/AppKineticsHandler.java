package com.lanvino.common.mdm.gd.appkinetics;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.lanvino.common.mdm.gd.exceptions.NoGoodServiceAppFoundException;
import com.lanvino.common.util.Log;

/**
 * Opens URLs through the browser service of the Good Dynamics container (AppKinetics). This build
 * has no Good Dynamics library (see GoodLibraryWrapper), so no service application is ever found.
 */
public class AppKineticsHandler {
    private static final String TAG = AppKineticsHandler.class.getSimpleName();
    private static final String BROWSER_SERVICE = "com.good.gdservice.open-url.http";

    /**
     * @return a dialog that lets the user open the URL in a browser service application
     * @throws NoGoodServiceAppFoundException when no application offers the browser service
     */
    public static Dialog createDialogForBrowserHandler(Context context, String url) throws NoGoodServiceAppFoundException {
        Log.d(TAG, "no service application for " + BROWSER_SERVICE + ", url " + url);
        throw new NoGoodServiceAppFoundException(BROWSER_SERVICE);
    }

    public static Dialog createNotFoundErrorDialog(Context context) {
        return new AlertDialog.Builder(context)
                .setMessage("No secure browser is installed to open this page.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
