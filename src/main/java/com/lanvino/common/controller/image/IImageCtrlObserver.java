/*
 * Observer callback fired with the request code once the photo permissions for it are granted.
 */
package com.lanvino.common.controller.image;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IImageCtrlObserver extends IRealCtrlObserver {
    void onPhotoPermissionGranted( short requestCode );
}
