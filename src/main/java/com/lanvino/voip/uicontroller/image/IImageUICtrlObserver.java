/*
 * Callbacks telling the UI that a contact photo was chosen or that photo permission was granted.
 */
package com.lanvino.voip.uicontroller.image;

import android.graphics.Bitmap;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface IImageUICtrlObserver extends IUICtrlObserver {

	void onContactImageSelected(Bitmap photo);

	void onPhotoPermissionGranted(short photoOption);



}
