/*
 * Manages WAV call recordings kept in a folder named after the application under external storage:
 * building their paths, listing, copying, renaming and deleting them, and showing them in toasts
 * and dialogs. Every path comes from getExternalStoragePath joined with a folder name and a file
 * name, and most public methods rebuild that path on each call instead of caching it. Files that
 * are still being recorded are named "rec_temp_<id>.wav" and renamed to "rec_<id>.wav" once
 * finished, and bulk deletion leaves the temp ones alone. The dialog methods take a Context and
 * must run where Android UI calls are allowed.
 */
package com.lanvino.common.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.mdm.Factories;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;

public class RecordingUtils {
	
	/**
	 * Shows whole kilobytes with grouping, and callers divide bytes by 1024 first; for example
	 * 1,536,000 bytes becomes 1500 and prints as "1,500 KB", while any file under 1024 bytes
	 * prints as "0 KB".
	 */
	private static final DecimalFormat sSizeFmt = new DecimalFormat("###,###,### KB"); 
	
	private static void showNotification(Context aCtx, String aMsg){
		Toast toast = Toast.makeText(aCtx, aMsg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	/**
	 * Adds up the on-disk lengths. The caller must pass a non-null array, and an empty array gives
	 * 0.
	 */
	private static long getTotalSizeBytes(File[] aFiles) {
		long sum = 0;
		for (final File file : aFiles) {
			sum += file.length();
		}
		return sum;
	}
	
	/**
	 * Tries to delete each file and builds a user-facing summary of how many were deleted and how
	 * many failed. A false return from delete and a thrown exception both count as failures.
	 */
	private static String deleteFiles(File[] aFiles) {
		Log.d("RecordingUtils", "deleteFiles()");
		
		int failCount = 0;
		int successCount = 0;
		
		// Remove files
		for (File file : aFiles) {
			// Check if this is a temp recording that should not be deleted
			if (file.getName().startsWith("rec_temp_")) {
				// The listing filter also matches "rec_temp_" names, so skipped temp files are
				// counted neither as deleted nor as failed.
				continue;
			}
			
			boolean success = false;	
			try {
				Log.d("RecordingUtils", "Deleting file: " + file.getPath());
				success = file.delete();
            } catch (Exception e) {
            	Log.e("RecordingUtils", "Unable to delete file: " + file.getName());
            }
			
            if (success) {
            	++successCount;
            } else {
            	++failCount;
            }            
		}
		
		StringBuilder aResultMsg = new StringBuilder();
		// Show number of files deleted 
		aResultMsg.append(String.format(Utils.getResourceString("msgDeletedRecordings"), successCount));
		if (failCount != 0) {
			aResultMsg.append("\n");
			aResultMsg.append(String.format(Utils.getResourceString("msgFailedToDeleteRecordings"), failCount));
		}
		return aResultMsg.toString();
	}
	
	/**
	 * Copies the whole source into a newly written target through FileChannel.transferFrom and
	 * reports true only when the byte count moved equals the source size.
	 */
	private static boolean copyFile(String aSrc, String aDest, boolean aSrcWriteTime, boolean aShowLog) {
		boolean bResult = false;
		try {
			File sourceFile = new File(aSrc);
			File targetFile = new File(aDest);
			// Read before the target is opened, so that the timestamp can be copied onto the
			// target afterwards when requested.
			long sourceLastModified = sourceFile.lastModified();
			FileChannel inChannel = new FileInputStream(sourceFile).getChannel();
			try {
				FileChannel outChannel = new FileOutputStream(targetFile).getChannel();
				try {
					long sourceFileSize = inChannel.size();
					
					// A single transfer starting at position 0. A short count leaves the result
					// false and does not retry.
					bResult = outChannel.transferFrom(inChannel, 0, sourceFileSize) == sourceFileSize;
				} finally {
					outChannel.close();
				}
			} finally {
				inChannel.close();
			}
			
			if (aSrcWriteTime){
				targetFile.setLastModified(sourceLastModified);
			}
			
			if (!bResult && aShowLog){
				Log.e("RecordingUtils", "Error copying file: " + aSrc + " to file: " + aDest);
			}
		} catch (Exception e) {
			if (aShowLog){
				throw new RuntimeException(e);
			}
		}
		
		return bResult;
	}
	
	/**
	 * Copies without keeping the timestamp and without logging, so I/O errors only show up as a
	 * false result.
	 */
	private static boolean copyFile(String aSrc, String aDest){
		return copyFile(aSrc, aDest, false, false);
	}

	/**
	 * Returns null when the folder is not a directory or listing fails, and callers test for null
	 * before using the array.
	 */
	public static File[] getRecordingFiles(String aFolder) {
		File[] files = null;

		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// Matches both finished recordings ("rec_5.wav") and in-progress ones
				// ("rec_temp_0.wav").
				return filename.startsWith("rec_") && filename.endsWith(".wav");
			}
		};
		
        File dir = Factories.getIOFactory().newFile(aFolder);

        if (dir.isDirectory()) {
            try {
            	files = dir.listFiles(filter);
            } catch (Exception e) {
            }
        }

		return files;
	}

	public static File[] getRecordingFiles() {
		return getRecordingFiles(getRecordingFolder());
	}

	public static void showErrorOfStartingRecord(Context aCtx) {
		showNotification(aCtx, Utils.getResourceString("tCannotStartRecording"));
	}

	public static String getExternalStoragePath(){
		String sSDCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Falls back to a fixed path if the platform returns an empty path.
		if(TextUtils.isEmpty(sSDCardPath)){
			sSDCardPath = "/sdcard";
		}
		
		return sSDCardPath;
	}

	/**
	 * Only checks that the storage root is writable. It does not check free space or whether the
	 * recording folder exists.
	 */
	public static boolean isStorageAvailable() {
        File externalPath = Factories.getIOFactory().newFile(getExternalStoragePath());
        return externalPath.canWrite();
    }
	
	/**
	 * @return Recording folder name for the application
	 */
	public static String getAppFolderName() {
		return Utils.getApplicationName();
	}

	/**
	 * For example, a storage root of "/sdcard" and a folder name of "App" give "/sdcard/App".
	 */
	public static String getRecordingFolder(String aRecFolderName) {
		return getExternalStoragePath() + File.separatorChar + aRecFolderName;
	}

	public static String getRecordingFolder() {
		return getRecordingFolder(getAppFolderName());
	}

	public static String getAbsolutePath(String aFileName) {
		return getRecordingFolder() + File.separatorChar + aFileName;
	}
	
	/**
	 * Returns true if the folder already exists. mkdir creates only the last path segment, so the
	 * storage root must already exist.
	 */
	public static boolean createRecordingFolder() {
		File folder = Factories.getIOFactory().newFile(getRecordingFolder());
		boolean success = false;
		try {
			success = folder.isDirectory();
			if (!success) {
				Log.d("RecordingUtils", "Creating folder: " + folder.getPath());
				success = folder.mkdir();
			}
		} catch (Exception e) {
		}

		if (!success) {
			Log.e("RecordingUtils", "Unable to create folder: " + folder.getPath());
		}

		return success;
	}

	/**
	 * Returns true when there is nothing to remove. File.delete removes only an empty directory,
	 * so any leftover temp recording keeps the folder and makes this return false.
	 */
	public static boolean removeRecordingFolder() {
		File folder = Factories.getIOFactory().newFile(getRecordingFolder());
		boolean success = true;
		try {
			if (folder.isDirectory()) {
				Log.d("RecordingUtils", "Removing folder: " + folder.getPath());
				success = folder.delete();
			}
		} catch (Exception e) {
			success = false;
		}

		if (!success) {
			Log.e("RecordingUtils", "Unable to remove folder: " + folder.getPath());
		}

		return success;
	}
	
	/**
	 * Returns false after a toast when there are no recordings. Otherwise it builds an HTML list
	 * with each file as a file: link followed by its size, then a total line, shows it in a dialog
	 * and returns true.
	 */
	public static boolean viewAll(Context aCtx) {
		Log.d("RecordingUtils", "viewAll()");
		boolean aMsgSuccess = false;
		File[] files = getRecordingFiles();
		int fileCount = files != null ? files.length : 0;
		if (fileCount == 0) {
			showNotification(aCtx, Utils.getResourceString("msgNoRecordingsAvailable"));
			aMsgSuccess = false;
		} else {
			long totalSize = getTotalSizeBytes(files);
			StringBuilder aMsg = new StringBuilder();
			aMsg.append(getRecordingFolder() + ":" + "<br>\n<br>\n");
			for (File _file : files) {
                aMsg.append("<a href=\"file:" + _file.getPath() + "\">" + _file.getName() + "</a> ");
                aMsg.append(sSizeFmt.format(_file.length() / 1024) + "<br>\n");
            }
            
            // The total line's format string receives the count and then the formatted size, in
            // that order.
            aMsg.append("<br>\n").append(String.format(Utils.getResourceString("msgTotalRecordings"), fileCount, sSizeFmt.format(totalSize / 1024)));
            
            String title = Utils.getResourceString("tViewRecordings");
            View view = LayoutInflater.from(aCtx).inflate(Utils.getResourceLayoutId("view_recordings"), null);
            FrameLayout vg = new FrameLayout(aCtx);
            
            // Add the inflated view to a temp container
            vg.addView(view);
            TextView tvViewRecordings = (TextView)view.findViewById(Utils.getResourceId("tvViewRecordings"));
            // Monospace keeps the name and size columns visually aligned.
            tvViewRecordings.setTypeface(Typeface.MONOSPACE);
            tvViewRecordings.setText(Html.fromHtml(aMsg.toString()), TextView.BufferType.SPANNABLE);
            
            // Remove the view from this temp container, so that it can be added elsewhere
            vg.removeView(view);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(aCtx);
            builder.setTitle(title)
                   .setView(view)
            	   .setCancelable(true)
            	   .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            		   public void onClick(DialogInterface dialog, int id) {
            			   // Do nothing
            		   }
            	   });
            
            AlertDialog alert = builder.create();
            alert.show();
            
            aMsgSuccess = true;
		}
		
		return aMsgSuccess;
	}
	
	/**
	 * Only asks for confirmation here. The deletion itself runs in the Yes handler and lists the
	 * files again at that point, so files added or removed while the dialog was open are taken
	 * into account.
	 */
	public static boolean deleteAll(Context aCtx) {
		boolean aMsgSuccess = false;
		Log.d("RecordingUtils", "deleteAll()");
		File[] files = getRecordingFiles();
		int fileCount = files != null ? files.length : 0;
		if (fileCount == 0) {
			showNotification(aCtx, Utils.getResourceString("msgNoRecordingsAvailable"));
			aMsgSuccess = false;
		} else {
			long totalSize = getTotalSizeBytes(files);
			
			// Uses the same count and size summary as viewAll, computed from the first listing.
			String aMsg = String.format(Utils.getResourceString("msgTotalRecordings"), fileCount, sSizeFmt.format(totalSize / 1024));
			String aSureToDelete = Utils.getResourceString("msgAreYouSureToDeleteAll");
			// Show are you sure to delete dialog
			String title = Utils.getResourceString("tDeleteRecordings");
			
			AlertDialog.Builder dialog = new AlertDialog.Builder(aCtx);
			AlertDialog alert = dialog.setTitle(title)
								.setMessage(aMsg + "\n\n" + aSureToDelete)
								.setCancelable(true)
								.setPositiveButton(Utils.getResourceString("tYes"), new DialogInterface.OnClickListener() {
		                   		   public void onClick(DialogInterface dialog, int id) {
		                   			   File[] files = getRecordingFiles();
			            			   int fileCount = files != null ? files.length : 0;
					            	   if (fileCount != 0) {
					            		   // The toast uses the application context from Utils,
					            		   // not the Context that opened the dialog.
					            		   showNotification(Utils.getContext(), deleteFiles(files));
					            	   }
					            	   // Attempted even when no files remain. It only succeeds if
					            	   // nothing, temp files included, is left in the folder.
					            	   removeRecordingFolder();
		                   		   }
		                   	   })
		                   	   .setNegativeButton(Utils.getResourceString("tNo"), new DialogInterface.OnClickListener() {
		                   		   public void onClick(DialogInterface dialog, int id) {
		                   			   // Do nothing
		                   		   }
		                   	   })
		                   	   .create();
		                   	   alert.show();
		        
		        // True means the confirmation dialog was shown, not that any file was deleted.
		        aMsgSuccess = true;
		}
		return aMsgSuccess;
	 }

	/**
	 * For example, id 2 gives "rec_temp_2.wav".
	 */
	public static String getTempFileName(int aAccId) {
		return "rec_temp_" + aAccId + ".wav";
	}

	public static String getTempFileAbsolutePath(int aAccId){
		return getAbsolutePath(getTempFileName(aAccId));
    }

	public static String getFileNameFromCallLogId(int aCallLogId) {
		return "rec_" + aCallLogId + ".wav";
	}

	/**
	 * Moves the account's temp recording to aNewFilename inside the same recording folder. It
	 * returns false without logging when no temp file exists.
	 */
	public static boolean renameTempFile(int aAccId, String aNewFilename) {
		boolean success = false;
		if (TextUtils.isEmpty(aNewFilename)){
			Log.e("RecordingUtils", "newFileName is empty");
		} else {
			try {
				File sourceFileName = Factories.getIOFactory().newFile(getTempFileAbsolutePath(aAccId));
				File destFileName = Factories.getIOFactory().newFile(getAbsolutePath(aNewFilename));

				if (sourceFileName.isFile()) {
					success = sourceFileName.renameTo(destFileName);
					if (!success) {
						Log.e("RecordingUtils", "Unable to rename recording file: " + sourceFileName.getName());
					}
				}
			} catch (Exception e) {
				Log.e("RecordingUtils", "Unable to rename recording file", e);
			}
		}
		return success;
	}

	/**
	 * aFileName is resolved relative to the recording folder. Directories and empty names give
	 * false.
	 */
	public static boolean fileExists(String aFileName) {
		boolean success = false;
		if (!TextUtils.isEmpty(aFileName)) {
			String absoluteFileName = getAbsolutePath(aFileName);
	        File file = Factories.getIOFactory().newFile(absoluteFileName);

            try {
            	success = file.isFile();
            } catch (Exception e) {}
		}
		return success;
	}

	/**
	 * Deletes only a regular file inside the recording folder. An empty name, a missing file or a
	 * directory gives false.
	 */
	public static boolean deleteFile(String aFileName) {
		boolean success = false;
		if (!TextUtils.isEmpty(aFileName)) {

			String absoluteFileName = getAbsolutePath(aFileName);
	        File file = Factories.getIOFactory().newFile(absoluteFileName);

            try {
            	if (file.isFile()) {
            		success = file.delete();
            	}
            } catch (Exception e) {}
		}
		return success;
	}

	/**
	 * Does nothing when the storage root is not writable or there are no matching files. In that
	 * case the folder is also left in place even if removeFolder is set.
	 */
	public static void deleteAllRecordings(boolean removeFolder) {
		Log.d("RecordingUtils", "deleteAllRecordings()");
		if (RecordingUtils.isStorageAvailable()) {
			File[] files = getRecordingFiles();
			int fileCount = files != null ? files.length : 0;
			if (fileCount != 0) {
				Log.d("RecordingUtils", "Deleting " + fileCount + " recording files");
				deleteFiles(files);
				if (removeFolder) {
					removeRecordingFolder();
				}
			}
		}
	}

	public static void deleteAllRecordings() {
		RecordingUtils.deleteAllRecordings(true);
	}

	public static void deleteTempFiles() {
		Log.d("RecordingUtils", "deleteTempFiles()");
		if (RecordingUtils.isStorageAvailable()){
			// Covers temp files for ids 0 through 3 only.
			for (int i = 0; i < 4; ++i) {
				RecordingUtils.deleteFile(getTempFileName(i));
			}
		}
	}

	/**
	 * Copies every recording from the folder named by aApplicationName into the current recording
	 * folder. The old files are kept.
	 */
	public static boolean upgradeFromBria(String aApplicationName) {
		Log.d("RecordingUtils", "upgradeFromBria()");
		boolean success = false;
		if (RecordingUtils.isStorageAvailable()){
			String oldRecFolderPath = getRecordingFolder(aApplicationName);
			File[] oldRecordings = getRecordingFiles(oldRecFolderPath);
			// A missing old folder gives false, while an existing empty one gives true.
			if (oldRecordings != null) {
				createRecordingFolder();
				success = true;
				for (File recordingFile : oldRecordings) {
					String aFileName = recordingFile.getName();
					
					String aSourceFile = recordingFile.getAbsolutePath();
					String aDestFile = RecordingUtils.getAbsolutePath(aFileName);
					
					Log.d("RecordingUtils", "Copying file: " + aSourceFile + " to file: " + aDestFile);
					// The AND keeps the result false after any failed copy, but the loop still
					// tries the remaining files.
					success &= copyFile(aSourceFile, aDestFile);
				}
		    }
		}
	    return success;
	}
	
}
