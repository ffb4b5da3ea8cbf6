package com.lanvino.common.customelements.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runtime branding of images: a branded setting holds the URL of an image (splash, about logo,
 * call background) that replaces the bundled drawable once it is downloaded. Images are kept in
 * the app's files, named after the setting and its URL, so a new URL is fetched anew. Downloads
 * run one at a time off the main thread, and only once they are allowed.
 */
public final class RemoteBitmapUtils {

	private static final String TAG = RemoteBitmapUtils.class.getSimpleName();

	private static final Collection<ESetting> BRANDED_RESOURCES = Collections.unmodifiableList(Arrays.asList(
			ESetting.RuntimeBrandingSplashBackground, ESetting.RuntimeBrandingAboutLogo, ESetting.RuntimeBrandingCallBackground));

	/**
	 * Told when a run over all branded images has ended.
	 */
	public interface IChoreographerListener {
		void onChoreographyCompleted();
	}

	private static Context sContext;
	private static volatile boolean sDownloadAllowed;
	private static final ExecutorService sDownloader = Executors.newSingleThreadExecutor();

	private RemoteBitmapUtils() {}

	public static void setContext(Context context) {
		sContext = context.getApplicationContext();
	}

	public static void allowDownload() {
		sDownloadAllowed = true;
	}

	/**
	 * @return the settings that name branded images
	 */
	public static Collection<ESetting> getBrandedResources() {
		return BRANDED_RESOURCES;
	}

	/**
	 * Shows the downloaded image of the setting, or the fallback drawable while there is none (a
	 * missing image is then fetched for the next time).
	 */
	public static void insertRuntimeBranded(ImageView view, ESetting setting, int fallbackResId) {
		Bitmap bitmap = null;
		String url = getUrl(setting);
		if (url != null && sContext != null) {
			File file = getFile(setting, url);
			if (file.exists()) {
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			} else if (sDownloadAllowed) {
				download(setting, url);
			}
		}
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		} else {
			view.setImageResource(fallbackResId);
		}
	}

	/**
	 * Fetches every branded image again, then tells the listener.
	 */
	public static void startChoreographer(final IChoreographerListener listener) {
		for (ESetting setting : BRANDED_RESOURCES) {
			String url = getUrl(setting);
			if (url != null && sContext != null && sDownloadAllowed) {
				download(setting, url);
			}
		}
		sDownloader.execute(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onChoreographyCompleted();
				}
			}
		});
	}

	/**
	 * @return the image URL of the setting when runtime branding is on, else null
	 */
	private static String getUrl(ESetting setting) {
		if (Controllers.isDestroyed() || !Controllers.get().settings.getBool(ESetting.FeatureRuntimeBranding)) {
			return null;
		}
		String url = Controllers.get().settings.getStr(setting);
		return TextUtils.isEmpty(url) ? null : url;
	}

	private static File getFile(ESetting setting, String url) {
		File dir = new File(sContext.getFilesDir(), "runtime_branding");
		return new File(dir, setting.name() + "_" + Integer.toHexString(url.hashCode()));
	}

	private static void download(final ESetting setting, final String url) {
		sDownloader.execute(new Runnable() {
			@Override
			public void run() {
				File file = getFile(setting, url);
				File partial = new File(file.getPath() + ".part");
				HttpURLConnection connection = null;
				try {
					file.getParentFile().mkdirs();
					connection = (HttpURLConnection) new URL(url).openConnection();
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(partial);
					try {
						byte[] buffer = new byte[8192];
						int read;
						while ((read = in.read(buffer)) != -1) {
							out.write(buffer, 0, read);
						}
					} finally {
						out.close();
						in.close();
					}
					if (!partial.renameTo(file)) {
						Log.w(TAG, "Cannot store " + file);
					}
				} catch (IOException e) {
					Log.w(TAG, "Cannot download " + setting + " from " + url, e);
					partial.delete();
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		});
	}
}
