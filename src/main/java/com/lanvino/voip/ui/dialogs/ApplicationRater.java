/*
 * Shows a rating dialog whose answer is remembered in a private preferences file. Rate and No
 * thanks set the done flag and Later sets nothing, so with onlyIfNotAnswered true only a user who
 * has not answered is asked again.
 */
package com.lanvino.voip.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.good.gd.R;

/**
 * Asks the user to rate the application in the app store: Rate opens the store page, Later asks
 * again next time, No thanks never again.
 */
public class ApplicationRater {

	private static final String TAG = "ApplicationRater";
	private static final String PREFS = "application_rater";
	private static final String KEY_DONE = "rated_or_declined";

	/**
	 * @param onlyIfNotAnswered whether a user who rated or declined before is left alone
	 */
	public static void showRateDialog(final Activity activity, boolean onlyIfNotAnswered) {
		final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
		// A finishing activity gets no dialog. With onlyIfNotAnswered false, the stored answer is
		// ignored and the dialog always shows.
		if (activity.isFinishing() || (onlyIfNotAnswered && prefs.getBoolean(KEY_DONE, false))) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle(LocalString.getBrandedString(activity.getString(R.string.tRateAppTitle)))
				.setMessage(LocalString.getBrandedString(activity.getString(R.string.tRateAppMessage)))
				.setPositiveButton(R.string.tRateAppRate, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The flag is stored before the store is opened, so it stays set even when
						// no app can handle the link.
						prefs.edit().putBoolean(KEY_DONE, true).apply();
						try {
							// The market scheme names the app by its own package name; with no
							// handler, startActivity throws ActivityNotFoundException, which is
							// only logged.
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
						} catch (ActivityNotFoundException e) {
							Log.w(TAG, "no app store to rate in: " + e);
						}
					}
				})
				.setNeutralButton(R.string.tRateAppLater, null)
				.setNegativeButton(R.string.tRateAppNoThanks, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(KEY_DONE, true).apply();
					}
				})
				.show();
	}
}
