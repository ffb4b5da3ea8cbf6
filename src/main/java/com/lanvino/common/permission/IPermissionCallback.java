/*
 * Gets permission results, plus false from the rationale dialog's Cancel button.
 */
package com.lanvino.common.permission;

import android.support.v4.app.ActivityCompat;

public interface IPermissionCallback extends
        ActivityCompat.OnRequestPermissionsResultCallback {

    void onExplanationDialogResult(int requestCode, boolean result);
}
