/*
 * Resolves a display name and a circular photo for one conference participant, off the calling
 * thread. run() looks up a buddy by the key's XMPP id and a local contact by its SIP number, then
 * fills the name and image from those two sources in turn. Between the costly steps it checks for
 * thread interruption and, if interrupted, posts a partial result instead. Every exit that reaches
 * a lookup posts exactly one ParticipantMatch through the handler, and every exit then calls
 * clear(). startTimer and stopTimer share mStartTime to log step durations.
 */
package com.lanvino.common.controller.collaboration.utils.matcher;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.uiframework.anyncbitmap.ImageLoader;
import com.good.gd.R;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

public class ParticipantMatcherTask implements Runnable {
	private final static String TAG = ParticipantMatcherTask.class.getSimpleName();
	private MatcherKey mKey;
	private Context mContext;
	private Handler mHandler;
	private OnParticipantMatchedListener mListener;
	/**
	 * Target width and height in pixels for the descriptor-based decode, read once in the
	 * constructor.
	 */
	private int mPhotoSize;
	private String mFallbackName;
	/**
	 * Written by startTimer and stopTimer. Each stopTimer resets it to its own stop time, so two
	 * stops in a row measure consecutive intervals.
	 */
	private long mStartTime;

	public ParticipantMatcherTask(MatcherKey key, Context context, Handler handler, OnParticipantMatchedListener listener, String fallbackName) {
		mKey = key;
		mContext = context;
		mHandler = handler;
		mListener = listener;
		// The context must be non-null here because the photo size is read from its resources
		// immediately.
		mPhotoSize = mContext.getResources().getDimensionPixelSize(R.dimen.generic_thumbnail_size);
		mFallbackName = fallbackName;
	}
	
	@Override
	public void run() {
		// When the controllers are torn down, the listener gets no result at all; only the
		// references are dropped.
		if (Controllers.isDestroyed()) {
			Log.e(TAG, "Cannot proceed, controllers are not available");
			clear();
			return;
		}
		
		// An interrupted thread still gets a fallback-name result, so the listener is never left
		// without an answer. The same check repeats after each lookup.
		if (Thread.currentThread().isInterrupted()) {
			notifyMatcherListener(new ParticipantMatch(mKey, mFallbackName));
			clear();
			return;
		}
		
		startTimer();
		Buddy buddy = Controllers.get().buddy.getBuddy(String.valueOf(mKey.xmppJid), null);
		stopTimer("Buddy search for " + mKey.xmppJid);
		if (Thread.currentThread().isInterrupted()) {
			notifyMatcherListener(new ParticipantMatch(mKey, mFallbackName));
			clear();
			return;
		}
		
		startTimer();
		ContactData contactData = Controllers.get().contacts.getContactByNumber(String.valueOf(mKey.sipNumber));
		stopTimer("Contact search for " + mKey.sipNumber);
		if (Thread.currentThread().isInterrupted()) {
			notifyMatcherListener(new ParticipantMatch(mKey, mFallbackName));
			clear();
			return;
		}
		
		ContactFullInfo contact = null;
		if (contactData != null) {
			startTimer();
			contact = new ContactFullInfo(contactData);
			stopTimer("Full contact creation for " + contactData.getDisplayName());
		}
		if (Thread.currentThread().isInterrupted()) {
			notifyMatcherListener(new ParticipantMatch(mKey, mFallbackName));
			clear();
			return;
		}
		
		// Name precedence is fallback, then buddy, then contact, and each later non-blank name
		// overwrites the one before. For example, buddy "Ann" and contact " Ann Lee " give "Ann
		// Lee".
		String participantName = mFallbackName;
		Bitmap participantImage = null;
		
		if (buddy != null) {
			Log.d(TAG, "Checking buddy display name and buddy photo: " + buddy.getDisplayName());
			if (buddy.getDisplayName() != null && !buddy.getDisplayName().trim().isEmpty()) {
				participantName = buddy.getDisplayName().trim();
			}
			
			if (buddy.getAvatarIcon() != null) {
				participantImage = getCircleBitmap(buddy.getAvatarIcon());
			}
		}
		
		if (Thread.currentThread().isInterrupted()) {
			// From this point an interruption keeps the best name found so far rather than the
			// fallback, but the result carries no image.
			notifyMatcherListener(new ParticipantMatch(mKey, participantName));
			clear();
			return;
		}
		
		if (contact != null) {
			Log.d(TAG, "Checking contact display name and contact photo: " + contact.getDisplayName());
			if (contact.getDisplayName() != null && !contact.getDisplayName().trim().isEmpty()) {
				participantName = contact.getDisplayName().trim();
			}
			if (Thread.currentThread().isInterrupted()) {
				notifyMatcherListener(new ParticipantMatch(mKey, participantName));
				clear();
				return;
			}
			
			// Tries the photo URI thumbnail first. If that yields nothing, it circle-crops the
			// contact's in-memory photo, which getCircleBitmap turns into null when absent.
			startTimer();
			Bitmap contactImage = loadContactThumbnail(contact.getPhotoURI());
			if (contactImage == null) {
				contactImage = getCircleBitmap(contact.getPhoto());
			}
			stopTimer("Contact photo loading");
			
			// A contact image replaces the buddy avatar only when one was actually produced.
			if (contactImage != null) {
				participantImage = contactImage;
			}
		}
		
		if (Thread.currentThread().isInterrupted()) {
			notifyMatcherListener(new ParticipantMatch(mKey, participantName));
			clear();
			return;
		}
		
		Log.d(TAG, "Constructing new match info for " + mFallbackName);
		// Only this path passes the contact, the buddy and the image together. The early exits
		// pass just the key and a name.
		notifyMatcherListener(new ParticipantMatch(contact, buddy, participantName, participantImage, mKey));
		clear();
	}
	
	private void notifyMatcherListener(final ParticipantMatch match) {
		// The listener is copied into a local because clear() nulls mListener right after this
		// returns, which may be before the posted runnable executes. With no handler, the match is
		// dropped.
		final OnParticipantMatchedListener listener = mListener;
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if (listener != null) {
						listener.onParticipantMatched(match);
					}
				}
			});
		}
	}
	
	@SuppressWarnings("resource")
	private Bitmap loadContactThumbnail(Uri photoUri) {
		Bitmap photo = null;
		
		Log.d(TAG, "Starting contact photo loading");
		AssetFileDescriptor afd = null;
		InputStream inputStream = null;
		try {
			// on OS versions flagged as buggy the photo is read as a stream instead of a file descriptor
			if(Controllers.get().contacts.isBuggyOs())
				inputStream = mContext.getContentResolver().openInputStream(photoUri);
			else
				afd = mContext.getContentResolver().openAssetFileDescriptor(photoUri, "r");
			
			// Exactly one of afd and inputStream is opened, chosen by the same isBuggyOs flag that
			// is checked again below.
			FileDescriptor fd = null;
			if (!Controllers.get().contacts.isBuggyOs() && afd != null) 
				fd = afd.getFileDescriptor();
			
			if (Controllers.get().contacts.isBuggyOs() && inputStream != null){
				Log.d(TAG, "Contact photo: decoding stream");

				@SuppressWarnings("deprecation")
				Bitmap fullSize = BitmapFactory.decodeStream(inputStream);
				
				if (fullSize == null) {
					throw new Exception("Photo stream loading failed, photo is null");
				}
				
				photo = getCircleBitmap(fullSize);
			} else {
				if (fd != null) {
					Log.d(TAG, "Contact photo: decoding from descriptor");
					// This path decodes subsampled toward mPhotoSize on each side, while the
					// stream path decodes at full size.
					Bitmap avatarBitmap = ImageLoader.decodeSampledBitmapFromDescriptor(fd, mPhotoSize, mPhotoSize);
					if (avatarBitmap == null) {
						throw new Exception("Photo descriptor loading failed, photo is null");
					}
					photo = getCircleBitmap(avatarBitmap);
				} else {
					Log.d(TAG, "Contact photo not loaded due to an error");
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "Contact photo thumbnail not loaded " + photoUri + ": " + e.toString());
			Log.d(TAG, "Contact photo not loaded due to an error");
		} finally {
			if(afd != null) {
				try {
					afd.close();
				} catch (IOException e) {
					// Nothing to do
				}
			}
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					// Nothing to do
				}
			}
		}
		return photo;
	}
	
	/**
	 * The output keeps the source dimensions, and pixels outside a circle whose radius is half the
	 * shorter side stay transparent. For example, a 100x60 source gives centre (49.5, 29.5) and
	 * radius 30, leaving the left and right strips empty.
	 */
	public Bitmap getCircleBitmap(Bitmap source) {
		if (source == null) {
			return null;
		}
		int w = source.getWidth();
		int h = source.getHeight();
		Bitmap bitmap = null;
		Canvas canvas = null;
		Paint paint = null;

		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		Path path = new Path();

		path.addCircle(
				/*The center x-coordinate of the shape*/((float) w - 1) / 2, 
				/*The center y-coordinate of the shape*/((float) h - 1) / 2,
				/*The radius of the shape*/Math.min(((float) w), ((float) h)) / 2,
				/*The winding direction of the shape*/Path.Direction.CCW);

		canvas.clipPath(path);
		paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		// The source and destination rectangles are identical, so the bitmap is drawn unscaled and
		// only clipped.
		canvas.drawBitmap(source, new Rect(0, 0, source.getWidth(), source.getHeight()), new Rect(0, 0, w, h), paint);

		// releasing memory
		System.gc();

		return bitmap;
	}
	
	private void startTimer() {
		mStartTime = System.currentTimeMillis();
	}
	
	/**
	 * Logs only in debug mode, but it always advances mStartTime.
	 */
	private void stopTimer(String message) {
		long stopTime = System.currentTimeMillis();
		long executionTime = stopTime - mStartTime;
		if (ClientConfig.get().isDebugMode()) {
			Log.d(TAG, message + " took " + executionTime + "ms");
		}
		mStartTime = stopTime;
	}
	
	/**
	 * Drops the context, handler and listener once the result is posted. The task is single-use
	 * after this, since run() dereferences mKey.
	 */
	private void clear() {
		mKey = null;
		mContext = null;
		mListener = null;
		mHandler = null;
		mFallbackName = null;
	}

}
