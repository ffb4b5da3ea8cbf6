/*
 * Lists the image operations the UI can request: previews, circular cropping and the transparent
 * circle, handling of activity results, the capture URI and photo permission requests.
 * EImageUIState has no constants.
 */
package com.lanvino.voip.uicontroller.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.voip.ui.MainActivity;

public interface IImageUICtrlActions extends IUICtrlEvents {

	public static enum EImageUIState {   }

	public Bitmap getFTImagePreview(String path, int max_size);

	public void respondToIntent(MainActivity activity, int requestCode, int resultCode, Intent data);

	public Bitmap cropToCircle(Bitmap bitmap);

	public Bitmap getTransparentCircle();

	public Uri getImageCaptureUri();

	public void requestPhotoPermission(Activity activity, short photoOption);
}
