/*
 * Passes image requests from the UI to the image controller and turns the controller's results
 * into observer notifications. The constructor takes the controller's action interface and
 * registers this object as its observer until onUiCtrlShutDown detaches it. respondToIntent
 * handles a pick, capture and crop flow. A gallery or camera result is handed to a crop
 * application. If there is no crop app, the smaller image is delivered at once. Otherwise the crop
 * result arrives later under its own request code and is decoded from the crop URI.
 */
package com.lanvino.voip.uicontroller.image;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.image.IImageCtrlActions;
import com.lanvino.common.controller.image.IImageCtrlObserver;
import com.lanvino.common.controller.image.ImageController;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;
import com.good.gd.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageUICtrl extends SpecUICtrl<IImageUICtrlObserver,
											 IImageUICtrlActions,
											 IImageUICtrlActions.EImageUIState>
						 implements IImageCtrlObserver,
									IUIBaseType.ImageInterface,
									IImageUICtrlActions {
	
	/**
	 * Action side of the image controller, taken by casting its events object in the constructor.
	 */
	private IImageCtrlActions mImageCtrl;

	private IRealCtrlBase<IControllerObserver, IController> mCtrl;

	private UIController mUIController;

	public ImageUICtrl(UIController uic, IRealCtrlBase<IControllerObserver, IController> mCtrl) {
		mUIController = uic;

		this.mCtrl = mCtrl;
		// The cast requires the image controller's events object to implement IImageCtrlActions,
		// otherwise construction throws ClassCastException.
		mImageCtrl = (IImageCtrlActions) this.mCtrl.getEvents().getImageCtrl().getEvents();

		this.mCtrl.getEvents().getImageCtrl().getObservable().attachObserver(this);
	}


	@Override
	public IImageUICtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mCtrl.getEvents().getImageCtrl().getObservable().detachObserver(this);
	}

	@Override
	public Bitmap getFTImagePreview(String path, int max_size) {
		return mImageCtrl.getFTImagePreview(path, max_size);
	}

	@Override
	public void respondToIntent(final MainActivity activity, final int requestCode, final int resultCode, final Intent data) {
		{
			Log.d("ImageUICtrl", "respondToIntent, requestCode=" + requestCode + " resultCode=" + resultCode);

			// Any other request code reaches default and leaves the controller's resources
			// untouched.
			switch (requestCode) {
				// photo chosen from the gallery
				case 210:
					if (resultCode == Activity.RESULT_OK) {
						Uri uri = data.getData();
						// The picked URI is stored before callCropApplication, which receives only
						// the clip data.
						mImageCtrl.setImageCaptureUri(uri);

						ImageController.CropResult cr = mImageCtrl.callCropApplication(activity, data.getClipData());
						// If there is no crop app, the smaller image is delivered now and
						// resources are released; after any other crop outcome, resources are kept
						// for a later result to clear.
						if (cr == ImageController.CropResult.NoCropApp) {
							fireOnContactImageSelected(mImageCtrl.getSmallerImage());
							mImageCtrl.clearResources();
						}
						else if(cr == ImageController.CropResult.NeedGphotosPermission){
							throw new RuntimeException("respondToIntent - unexpected case, need permission com.google.android.apps.photos.permission.GOOGLE_PHOTOS");
						}
					}
					else {
						// A cancelled or failed pick releases whatever the controller was holding.
						mImageCtrl.clearResources();
					}
					break;
				// photo taken with the camera
				case 211:
					if (resultCode == Activity.RESULT_OK) {
						// The camera path passes no clip data and checks only for NoCropApp, so
						// any other outcome waits for the crop result.
						if (mImageCtrl.callCropApplication(activity, null) == ImageController.CropResult.NoCropApp) {
							fireOnContactImageSelected(mImageCtrl.getSmallerImage());
							mImageCtrl.clearResources();
						}
					}
					else {
						mImageCtrl.clearResources();
					}
					break;
				// result of the crop application
				case 212:
					if (resultCode == Activity.RESULT_OK) {
						try {
							// If the crop output is missing, openInputStream throws
							// FileNotFoundException, which is caught below; decodeStream returns
							// null for data it cannot decode.
							final InputStream is = mUIController.getContext().getContentResolver().openInputStream(mImageCtrl.getCropImageCaptureUri());
							final Bitmap photo;
							try {
								photo = BitmapFactory.decodeStream(
										is,
										null,
										new BitmapFactory.Options());
							}
							finally {
								// The stream is closed even if decoding throws, and a failure to
								// close is only logged.
								if (is != null) {
									try {
										is.close();
									}
									catch (IOException e) {
										Log.e("ImageUICtrl", "Failed to close crop image stream");
									}
								}
							}

							if (photo != null) {
								// Delivery is posted to the main thread 700 ms later rather than
								// made inline, and the bitmap is captured by the Runnable.
								Threading.executeOnMainThreadDelayed(new Runnable() {
									@Override
									public void run() {
										fireOnContactImageSelected(photo);
									}
								}, 700);
							}
						}
						catch (FileNotFoundException e) {
							Log.e("ImageUICtrl", "Unexpected case: image not found at " + mImageCtrl.getCropImageCaptureUri());
						}
					}
					// Crop and capture resources are both cleared after a crop result, whether it
					// was OK, cancelled, undecodable or not found.
					mImageCtrl.clearCropResources();
					mImageCtrl.clearResources();
					break;
				default:
					break;
			}

		}
	}


	@Override
	public Bitmap cropToCircle(Bitmap bitmap) {
		return mImageCtrl.cropToCircle(bitmap);
	}


	@Override
	public Bitmap getTransparentCircle() {
		// The circle size comes from the list item height dimension, which getDimension returns in
		// pixels.
		float imgSize = mUIController.getContext().getResources().getDimension(R.dimen.listItemHeight);
		// With no main activity the controller receives a null theme.
		Resources.Theme theme = mUIController.getMainActivity() != null ? mUIController.getMainActivity().getTheme() : null;
		return mImageCtrl.getTransparentCircle(imgSize, theme);
	}


	@Override
	public Uri getImageCaptureUri() {
		return mImageCtrl.getImageCaptureUri();
	}


	@Override
	public void requestPhotoPermission(Activity activity, short photoOption) {
		mImageCtrl.requestPhotoPermission(activity, photoOption);
	}

	@Override
	public void onPhotoPermissionGranted(final short photoOption) {
		// Called by the image controller, and the option is passed on to UI observers unchanged.
		fireOnPhotoPermissionGranted(photoOption);
	}


	/**
	 * The bitmap is captured in the notification and handed to observers as it is.
	 */
	private void fireOnContactImageSelected(final Bitmap photo) {
		notifyObserver(new INotificationAction<IImageUICtrlObserver>() {
			@Override
			public void execute(IImageUICtrlObserver aObserver) {
				aObserver.onContactImageSelected(photo);
			}
		});
	}

	private void fireOnPhotoPermissionGranted(final short photoOption) {
		notifyObserver(new INotificationAction<IImageUICtrlObserver>() {
			@Override
			public void execute(IImageUICtrlObserver aObserver) {
				aObserver.onPhotoPermissionGranted(photoOption);
			}
		});
	}

}
