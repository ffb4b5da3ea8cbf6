/*
 * Declares what callers can ask of the image controller. That covers the temporary capture and
 * crop file URIs, launching a crop activity, scaled and circular bitmaps, cached previews, and
 * requesting the permissions needed to take or pick photos.
 */
package com.lanvino.common.controller.image;

import android.app.Activity;
import android.content.ClipData;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;

public interface IImageCtrlActions {
	public Uri getImageCaptureUri();
	void setImageCaptureUri( Uri uri );
	public ImageController.CropResult callCropApplication( Activity activity, ClipData clip );
	void clearResources();
    public void clearCropResources();
    Bitmap getSmallerImage();
    Bitmap cropToCircle(Bitmap bitmap);
    Bitmap getTransparentCircle(float size, Resources.Theme theme);
    Bitmap getFTImagePreview( String path, int smallSize );
	void requestPhotoPermission( Activity callerActivity, short requestCode );
	Uri getCropImageCaptureUri();
}
