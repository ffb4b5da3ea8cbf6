/*
 * Manages temporary image files on external storage for capturing and cropping a photo, hands the
 * captured image to an external crop activity, and builds scaled, circular and cached thumbnail
 * bitmaps. The capture URI in mImageCaptureUri is created lazily and shared by getSmallerImage,
 * callCropApplication and clearResources; the crop output file is recomputed on every call.
 * onStartCtrl must run before getFTImagePreview reads a cached file or callCropApplication shows
 * its chooser, since both go through mController. Permission requests go through PermissionHandler
 * with this object as the callback, and every grant reaches observers through
 * fireOnPhotoPermissionGranted.
 */
package com.lanvino.common.controller.image;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.Toast;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.dialog.IDialogCtrlActions;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.mdm.IOFactory;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.uireusable.adapters.ImageCropOptionAdapter;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.CropOption;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own action interface, since getEvents returns this, and as the permission callback
 * for the requests it starts.
 */
public class ImageController extends RCtrlBase<IImageCtrlObserver, IImageCtrlActions> implements IImageCtrlActions, IPermissionCallback {

	/**
	 * Set only in onStartCtrl; until then it is null.
	 */
	private IController mController;
    /**
     * Target edge length used by getSmallerImage() and as the crop output width and height.
     */
    private static int sImgSize = 350;
	/**
	 * Fixed names under the external storage root, so every capture and every crop reuses the same
	 * two files.
	 */
	public static String TEMP_PHOTO_FILE = "BriaTempContactPhoto.jpg";
    public static String TEMP_CROP_FILE = "CropTemp.jpg";
	/**
	 * Lazily filled by getImageCaptureUri, replaced by setImageCaptureUri and reset to null by
	 * clearResources.
	 */
	private Uri mImageCaptureUri;

    /**
     * HasCropApp means a crop activity was started or a chooser was shown. NoCropApp covers a
     * failed query, an empty app list or no capture URI. NeedGphotosPermission means no listed
     * crop app can take the URI without the permission checked by checkGphotosPermission.
     */
    public static enum CropResult {
        HasCropApp, NoCropApp, NeedGphotosPermission;
    }

	@Override
	public void onStartCtrl( IController aController, Context aActivity ) {
		mController = aController;		
	}

	@Override
	public void onReadyCtrl() {

	}

	@Override
	public void onDestroyCtrl() {

	}

	@Override
	public IImageCtrlActions getEvents() {
		return this;
	}
	
	/**
	 * Creates the default temp file on first use; returns null while external storage is not
	 * mounted, and later calls try again.
	 */
	public Uri getImageCaptureUri() {
		if (mImageCaptureUri == null) {
			File outDir = getTempFile(false);
			if (outDir != null) {
				mImageCaptureUri = Uri.fromFile(outDir);
			}
		}
		return mImageCaptureUri;
	}

	/**
	 * Passing null makes the next getImageCaptureUri fall back to the default temp file.
	 */
	public void setImageCaptureUri(Uri aImageCaptureUri) {
		mImageCaptureUri = aImageCaptureUri;
	}
	
	/**
	 * Returns null when storage is not mounted; otherwise the file lies in the storage root and is
	 * named by the crop flag.
	 */
	private File getTempFile(boolean crop) {
		File outDir = null;
		if (isExternalStorageMounted()) {
			IOFactory ioFactory = Factories.getIOFactory();
	        //File is stored in sd card
			String filename = crop ? TEMP_CROP_FILE : TEMP_PHOTO_FILE;
	        outDir = ioFactory.newFile(Environment.getExternalStorageDirectory(), filename);
	        try {
	        	// createNewFile leaves an existing file untouched; if it throws, the error is
	        	// logged and the File is still returned.
	        	outDir.createNewFile();
			} catch (IOException e) {
				Log.e("ImageController", "create new file " + TEMP_PHOTO_FILE + " was unsuccessful.", e);
			}
		}
		return outDir;
	}
    @Override
    public Uri getCropImageCaptureUri() {
        File outDir = getTempFile(true);
        return outDir != null ? Uri.fromFile(outDir) : null;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only or absent card makes every temp-file helper return
     * null.
     */
    private boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
	    
    /**
     * Deletes the temporary captured image file and resets its URI
     */
    public void clearResources() {
        // If no URI was set yet, this call first creates the default temp file, which the next
        // lines then delete.
        Uri photoUri = getImageCaptureUri();
        if (photoUri != null && photoUri.getPath()!=null) {
        	File file = Factories.getIOFactory().newFile ( getImageCaptureUri().getPath() );
            if (file!=null && file.exists()) {
                file.delete();
            }
        }
        // Clearing the field lets the next capture start again from the default temp file.
        setImageCaptureUri(null);
    }
    /**
     * Nothing is cached for the crop file, so only the file on disk is removed.
     */
    public void clearCropResources() {
        Uri cropUri = getCropImageCaptureUri();
        if (cropUri != null && cropUri.getPath()!=null) {
        	File file = Factories.getIOFactory().newFile ( getCropImageCaptureUri().getPath() );
            if (file!=null && file.exists()) {
                file.delete();
            }
        }

    }

    /**
     * Decodes the current capture URI scaled toward sImgSize.
     */
    public Bitmap getSmallerImage() {
        return getSmallerImage(getImageCaptureUri(), sImgSize);
    }
 
    /**
     * Returns null when storage is not mounted or on any error. A non-empty cached thumbnail is
     * read back as is; otherwise the source is scaled to smallSize and written to the cache.
     */
    public Bitmap getFTImagePreview( String path, int smallSize ) {
        Bitmap bm = null;
        if (isExternalStorageMounted()) {
            String cachedPath = getCachedImageUri(path);
            try {
                if (fileAlreadyExists(cachedPath)) {
                    // mController must already be set by onStartCtrl to reach the content resolver
                    // here.
                    bm = android.provider.MediaStore.Images.Media.getBitmap(mController.getContext().getContentResolver(), android.net.Uri.parse("file://" + cachedPath));
                }
                else {
                    bm = saveImage(path, cachedPath, smallSize);
                }
            } catch (Exception e) {
                Log.e("ImageController", "Error while writing cached image on path " + cachedPath, e);
            }
        }
        return bm;
    }
    
    @Override
    public void requestPhotoPermission( Activity callerActivity, short requestCode ) {
        // Code 210 needs only READ_EXTERNAL_STORAGE.
        if ( requestCode == 210 ) {
            if ( PermissionHandler.checkPermission( callerActivity, "android.permission.READ_EXTERNAL_STORAGE" )) { 
                fireOnPhotoPermissionGranted( requestCode );
            }
            else {
                PermissionHandler.requestPermission( callerActivity, "android.permission.READ_EXTERNAL_STORAGE", requestCode, Utils.getResourceString( "tImgFromGalleryPermMissingExpl" ), this );
            }
        } else if ( requestCode == 211 ) {
            boolean haveCameraPerm = PermissionHandler.checkPermission( callerActivity, "android.permission.CAMERA" );
            boolean haveExternalStoragePerm = PermissionHandler.checkPermission( callerActivity, "android.permission.READ_EXTERNAL_STORAGE" );
                            
            if ( haveCameraPerm && haveExternalStoragePerm ) {
                fireOnPhotoPermissionGranted( requestCode );
            } else if ( !haveCameraPerm && haveExternalStoragePerm ) {
                PermissionHandler.requestPermission( callerActivity, "android.permission.CAMERA", requestCode, String.format( Utils.getResourceString( "tImgFromCameraPermMissingExpl" ), Utils.getResourceString( "tCamera" ) ), this );
            } else if ( haveCameraPerm && !haveExternalStoragePerm ) {
                PermissionHandler.requestPermission( callerActivity, "android.permission.READ_EXTERNAL_STORAGE", requestCode, String.format( Utils.getResourceString( "tImgFromCameraPermMissingExpl" ), Utils.getResourceString( "tPhoneExtStorage" ) ), this );
            } else {
                // Neither is held, so both are requested in one call with a shared explanation.
                PermissionHandler.requestMultiplePermissions( callerActivity, new String[]{"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE"}, requestCode, Utils.getResourceString( "tImgFromCameraPermsMissingExpl" ), this ); 
            }
        }
    }

    /**
     * Two-pass decode: the first pass reads only the dimensions, the second decodes with a sample
     * size from the longer side. Any failure, including an unreadable URI, is logged and yields
     * null.
     */
    private Bitmap getSmallerImage(Uri photoUri, int h) {
        Bitmap bitmap = null;

        try {
            BitmapFactory.Options opt1 = new BitmapFactory.Options();
            // With inJustDecodeBounds the decoder fills outWidth and outHeight and allocates no
            // pixels, so the stream must be opened again for the real decode.
            opt1.inJustDecodeBounds = true;
            InputStream inputData = Utils.getContext()
                    .getContentResolver().openInputStream(photoUri);
            BitmapFactory.decodeStream(inputData, null, opt1);
            inputData.close();

            int newW = h;

            int ratioH = opt1.outHeight;
            int ratioW = opt1.outWidth;

            // Example: a 4000x3000 image with h=350 gives 4000/350 = 11. The decoder may round
            // this down to a power of two, giving 8 and a 500x375 bitmap. An image smaller than h
            // gives 0, which is treated as 1, so it is decoded at full size.
            int scale = ratioW > ratioH ? ratioW / newW : ratioH / newW;

            BitmapFactory.Options opt2 = new BitmapFactory.Options();
            opt2.inSampleSize = scale;

            inputData = Utils.getContext().getContentResolver()
                    .openInputStream(photoUri);

            bitmap = BitmapFactory.decodeStream(inputData, null, opt2);
            inputData.close();

        } catch (Exception e) {
            Log.e("ImageController", "getSmallerImage2 could not get smaller image from "
                    + (photoUri != null ? photoUri.getPath() : null) + " error message:" + e.getMessage());
        }

        return bitmap;
    }
    
    /**
     * Returns a copy with everything outside a centered circle made transparent. On any exception
     * it returns the input itself, so null input comes back as null.
     */
    public Bitmap cropToCircle(Bitmap bitmap) {
        Bitmap output = null;

        try {
            if (bitmap != null) {
                final int width = bitmap.getWidth();
                final int height = bitmap.getHeight();
        
                output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);
        
                final Paint paint = new Paint();
                final Rect rect = new Rect(0, 0, width, height);
        
                paint.setAntiAlias(true);
                canvas.drawARGB(0, 0, 0, 0);
                paint.setColor(Color.WHITE);
        
                // The radius is half the width, so for a 200x100 bitmap the circle reaches past
                // the top and bottom edges.
                canvas.drawCircle(width / 2, height / 2, width / 2, paint);
                // SRC_IN keeps the source pixels only where the white circle was drawn, and the
                // rest stays transparent.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(bitmap, rect, rect, paint);
            } else {
                throw new IllegalArgumentException("Got null bitmap");
            }
        } catch (Exception e) {
            output = bitmap; //return origin bitmap on exceptions due to OOM etc
            e.printStackTrace();
        }
        return output;
    }

    /**
     * Builds a square filled with the theme background color with a transparent circular hole,
     * usable as an overlay that masks an image to a circle; returns null on failure.
     */
    public Bitmap getTransparentCircle(float diameter, Resources.Theme theme) {
        Bitmap bmp = null;
        try {
            Resources resources = Utils.getResources();
            float pivotPoint = diameter / 2;
            final int color = getThemeBackgroundColor(theme, Color.WHITE); 

            // The size is truncated to int, so a diameter of 100.5 gives a 100x100 bitmap whose
            // circle is still centered at 50.25.
            bmp = Bitmap.createBitmap((int)diameter, (int)diameter, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(color);
            Canvas canvas = new Canvas(bmp);
            canvas.drawARGB(0, 0, 0, 0);
            Paint paint = new Paint();
            paint.setColor(resources.getColor(android.R.color.transparent));
            paint.setAntiAlias(true);
            // CLEAR mode sets the circle's pixels to fully transparent instead of painting a color
            // over them.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawCircle(pivotPoint, pivotPoint, pivotPoint, paint);
        } catch (Exception e) {
            Log.e("ImageController", "getTransparentCircle - error: " + e.getMessage());
            bmp = null;
        }
        return bmp;
    }    
    
    /**
     * Holds the most recent crop chooser dialog built by callCropApplication.
     */
    private AlertDialog mAlertDialog = null;
    
	/**
	 * Builds one crop intent for the capture URI, then picks by the number of matching activities:
	 * none, exactly one, or several. The several case filters by permission and starts the only
	 * remaining app directly or shows a chooser. Result code 212 is used for every crop activity
	 * started here.
	 */
	public CropResult callCropApplication( final Activity activity, ClipData clip ) {
		Intent intent = new Intent( "com.android.camera.action.CROP" );
		intent.setType( "image/*" );
		// Grants the crop activity read and write access to the URIs it is given.
		intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
		
		List<ResolveInfo> list;

        try {
            // A failing query is handled the same way as finding no crop app.
            list = activity.getPackageManager().queryIntentActivities(intent, 0);

        }catch ( Exception e ) {
            Toast.makeText(activity, Utils.getResourceString("tCantFindCropApp"),  Toast.LENGTH_SHORT ).show();
            return CropResult.NoCropApp;
        }
		
		int size = list.size();
		if( size == 0 ) {
			Toast.makeText( activity, Utils.getResourceString("tCantFindCropApp"),
					Toast.LENGTH_SHORT ).show();
			return CropResult.NoCropApp;
		} else {
			// No capture URI, as when storage is not mounted, ends with NoCropApp, without a
			// toast.
			final Uri photoUri = getImageCaptureUri();
			if( photoUri == null ) {
				return CropResult.NoCropApp;
			}
			final String photoUriString = photoUri.toString();
            intent.setData( photoUri );
			// Requests a square crop of sImgSize by sImgSize, scaled up if needed.
			intent.putExtra( "outputX", sImgSize );
			intent.putExtra( "outputY", sImgSize );
			intent.putExtra( "aspectX", 1 );
			intent.putExtra( "aspectY", 1 );
			intent.putExtra( "scale", true );
			// With return-data false the crop activity is asked to write its result to the
			// EXTRA_OUTPUT file and not return the bitmap in the result intent.
			intent.putExtra( "return-data", false );
            intent.putExtra( "crop", "true" );
            intent.putExtra( "scaleUpIfNeeded", true );

			// The output goes to the fixed crop temp file, or to null if storage is not mounted.
			intent.putExtra( MediaStore.EXTRA_OUTPUT, getCropImageCaptureUri() );
            // The clip data carries the URIs the grant flags apply to; without a caller clip it
            // carries the crop output URI.
            if(clip != null) {
                intent.setClipData(clip);

            }
            else {
                ClipData clip2 = ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, getCropImageCaptureUri());
                intent.setClipData(clip2);
            }

			// With one app the chooser is skipped and the app is started directly unless the
			// permission check blocks it.
			if( size == 1 ) {
				ResolveInfo r = list.get( 0 );
				// Blocks only when the URI has the checked content prefix, the URI string does not
				// contain the app's task affinity, and the permission is missing.
				if(   isGooglePhoto( photoUriString ) 
                    && !photoUriString.contains( r.activityInfo.taskAffinity ) 
                    && !checkGphotosPermission( activity ) ) 
					{
                    Log.e( "ImageController", "callCropApplication - unexpected case, ask for google photos permission (1). photoUri:" 
                            + photoUriString + " cropApp:" + r.activityInfo.taskAffinity );
					return CropResult.NeedGphotosPermission;
				}
				// Each started intent is a copy, so setting a component never changes the shared
				// base intent.
				Intent item = new Intent( intent );
				item.setComponent( new ComponentName( r.activityInfo.packageName, r.activityInfo.name ) );
				activity.startActivityForResult( item,
						212 );
				return CropResult.HasCropApp;
			} else {
		        // Without the permission for a prefixed URI, only apps whose task affinity appears
		        // in the URI string are offered.
		        boolean usable = true;
		        if ( isGooglePhoto( photoUriString ) && !checkGphotosPermission( activity )) usable = false;
                final ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();
                
                for (ResolveInfo r : list) {
		            if(     usable || photoUriString.contains( r.activityInfo.taskAffinity ) ) {
    	                CropOption co = new CropOption();
    	                co.title = activity.getPackageManager().getApplicationLabel( r.activityInfo.applicationInfo );
    	                co.icon = activity.getPackageManager().getApplicationIcon( r.activityInfo.applicationInfo );
    	                co.appIntent = new Intent(intent);
    	                co.appIntent.setComponent(new ComponentName(r.activityInfo.packageName, r.activityInfo.name));

    	                cropOptions.add(co);
		            }
                }
                
                // Every app was filtered out, so all their affinities are logged and the caller is
                // told the permission is needed.
                if( cropOptions.isEmpty() ) {
                    StringBuilder info = new StringBuilder();
                    info.append("cropApps:");
                    for (ResolveInfo r : list) {
                        info.append(" ").append(r.activityInfo.taskAffinity).append(";");
                    }
                    Log.e( "ImageController", "callCropApplication - unexpected case, ask for google photos permission (" 
                            + list.size() + "). photoUri:" + photoUriString + " [" + info.toString() + "]" );
                    return CropResult.NeedGphotosPermission;
                } else if ( cropOptions.size() == 1 ) {
                    activity.startActivityForResult(cropOptions.get(0).appIntent,
                            212);
                    return CropResult.HasCropApp;
                } else {

                    // Two or more usable apps: the choice starts the picked option's intent with
                    // the same result code.
                    ImageCropOptionAdapter adapter = new ImageCropOptionAdapter(activity, cropOptions);

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(Utils.getResourceString("tChooseCropApp"));
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            activity.startActivityForResult(cropOptions.get(item).appIntent,
                                    212);
                        }
                    });

                    // Cancelling the chooser deletes both the capture file and the crop file and
                    // resets the capture URI.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            clearResources();
                            clearCropResources();
                        }
                    });

                    mAlertDialog = builder.create();
                    // The dialog is shown through the dialog controller reached from mController,
                    // so onStartCtrl must have run.
                    final IDialogCtrlActions dca = (IDialogCtrlActions) mController.getDialogCtrl().getEvents();
                    dca.show(mAlertDialog);
                    AndroidLog.i( "ImageController", "callCropApplication: show Choose Crop Application dialog" );
                    return CropResult.HasCropApp;
                }
			}
		}
	}
    
    /**
     * Fires the grant only if every result is granted; an empty result array leaves permGranted
     * false, so nothing is fired. A denial is not reported.
     */
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults ) {
        boolean permGranted = false;
        for ( int res : grantResults ) {
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so this is true only for a
            // grant.
            permGranted = res >= PackageManager.PERMISSION_GRANTED;
            if ( !permGranted ) break;
        }
        
        if ( permGranted ) {
            fireOnPhotoPermissionGranted( (short)requestCode );
        }
    }
    
    @Override
    public void onExplanationDialogResult( int requestCode, boolean positiveButtonClicked ) {
        Log.d( "ImageController", "onExplanationDialogResult - requestCode:" + requestCode + " accepted:" + positiveButtonClicked );
    }
    
    /**
     * Matches by string prefix on the full URI text.
     */
    private boolean isGooglePhoto( String guri ) {
        return guri.startsWith( "content://com.google.android." );
    }
    private boolean checkGphotosPermission( Activity activity ) {
        return PermissionHandler.checkPermission( activity, "com.google.android.apps.photos.permission.GOOGLE_PHOTOS" );
    }
        
    /**
     * Resolves the theme's windowBackground, whether it is a plain color or a drawable. A null
     * theme, or an error while loading the drawable, keeps defaultValue.
     */
    private int getThemeBackgroundColor(Resources.Theme theme, int defaultValue) {
        if (theme != null) {
            TypedValue value = new TypedValue();
            theme.resolveAttribute(android.R.attr.windowBackground, value, true);
            // Color attributes hold the ARGB value directly in data.
            if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                defaultValue = value.data;
            } else {
                try {
                    // Otherwise the attribute points to a drawable resource, whose color is read
                    // by getColorFromDrawable.
                    Drawable background = Utils.getResources().getDrawable(value.resourceId);
                    defaultValue = getColorFromDrawable(background, defaultValue);
                } catch (Exception e) {
                    Log.e("ImageController", "getThemeBackgroundColor - unexpected case, e: " + e.getMessage());
                }
            }
        }
        return defaultValue;
    }

    /**
     * ColorDrawable gives its color, StateListDrawable recurses into its current state, and
     * BitmapDrawable gives its top-left pixel; any other type keeps defaultValue.
     */
    private int getColorFromDrawable(Drawable drawable, int defaultValue) {
        int color = defaultValue;
        if (drawable instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) drawable;
            // On older platforms, where Utils.isCompatible says getColor is not available, the
            // drawable is painted into a 1x1 bitmap and that pixel is read.
            if (Utils.isCompatible(Build.VERSION_CODES.HONEYCOMB)) {
                color = colorDrawable.getColor();
            } else {
                Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                colorDrawable.setBounds(0, 0, 1, 1);
                colorDrawable.draw(canvas);
                color = bitmap.getPixel(0, 0);
                bitmap.recycle();
            }
        } else if (drawable instanceof StateListDrawable) {
            return getColorFromDrawable(((StateListDrawable) drawable).getCurrent(), defaultValue);
        } else if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0);
        }
        return color;
    }
    
    
    // thumbnail cache for file transfer image previews
    
    private String getCachedImageUri(String imgUri) {
        // Maps a source path to a JPEG in the thumbnail directory; an empty or null path gives
        // null.
        String cachedUri = null;
        String imgName;
        if (!TextUtils.isEmpty(imgUri)) {
            // Example: "/sdcard/Download/photo.big.png" gives the name "photo.big.png". Cutting at
            // the first dot leaves "photo", so the cache file is ".../_thumbnails/photo.jpg".
            imgName = getImageNameFromUri(imgUri);
            if (imgName.contains(".")) {
                imgName = imgName.substring(0, imgName.indexOf("."));
            }
            cachedUri = getCachedImagesDir() + "/" + imgName + ".jpg";
        }
        return cachedUri;
    }

    /**
     * Returns the text after the last slash, the whole string when there is none, or null for
     * null.
     */
    private String getImageNameFromUri(String p) {
        if (p != null) {
            if (p.contains("/")) {
                p = p.substring(p.lastIndexOf("/") + 1, p.length());
            }
        } else {
            p = null;
        }
        return p;
    }
    
    /**
     * A zero-length file counts as missing, so an empty cache file is generated again.
     */
    private boolean fileAlreadyExists(String uri) {
        File f = Factories.getIOFactory().newFile(uri);
        return f.exists() && f.length() > 0;
    }
    
    /**
     * Creates the directory tree on first use; the path is built from the external storage root
     * and the application name.
     */
    private String getCachedImagesDir() {
        String cachedDirPath = Environment.getExternalStorageDirectory() +  "/" + Utils.getApplicationName() + "/ReceivedFiles/_thumbnails";
        File cachedDirFile = Factories.getIOFactory().newFile(cachedDirPath);
        
        if(!cachedDirFile.exists()) {
            cachedDirFile.mkdirs();
        }
        
        return cachedDirPath;
    }
    
    /**
     * Decodes the source scaled toward smallSize and writes it as a JPEG at quality 70 to newPath;
     * the bitmap is returned even if writing throws.
     */
    private Bitmap saveImage(String imgUri, String newPath, Integer smallSize) throws IOException {
        Bitmap bm = null;
        // Plain file paths get the file scheme so the content resolver can open them.
        if(!imgUri.startsWith("file://")) {
            imgUri = "file://" + imgUri;
        }
    
        bm = getSmallerImage(Uri.parse(imgUri), smallSize);
    
        // Nothing is written when decoding failed, so no empty cache file is created by this path.
        if (bm != null && bm.getHeight() > 0) {
            Log.d( "ImageController", "saveImage "+ newPath );
            OutputStream outOutputStream = Factories.getIOFactory().newFileOutputStream(newPath);
            try {
                bm.compress(Bitmap.CompressFormat.JPEG, 70, outOutputStream);
                outOutputStream.flush();
            } finally {
                // The stream is closed in finally, so it is released even when compress or flush
                // fails.
                outOutputStream.close();
            }
        }
        return bm;
    }
    
    /**
     * Hands notifyObserver an action that calls onPhotoPermissionGranted with the same request
     * code.
     */
    private void fireOnPhotoPermissionGranted( final short requestCode ) {
        notifyObserver(new INotificationAction<IImageCtrlObserver>() {
            @Override
            public void execute(IImageCtrlObserver observer) {
                observer.onPhotoPermissionGranted( requestCode );
            }
        });
    }
}
