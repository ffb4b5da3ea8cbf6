/*
 * Uploads native crash minidumps (.dmp files) found in the HockeyApp storage directory.
 * handleDumpFiles finds the dumps, writes a text ".faketrace" log beside each one, and starts a
 * background thread. For each dump that thread rebuilds or reuses the log and posts dump, log and
 * optional system log as one multipart request. A successful upload deletes the dump and its log.
 * Dumps more than a day old are deleted without being sent.
 */
package com.lanvino.common.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.util.Date;

import net.hockeyapp.android.Constants;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Finds .dmp minidumps in the HockeyApp files directory and pairs each with a generated .faketrace text
 * log. It uploads both to HockeyApp and deletes them once the server accepts the upload.
 */
public class NativeCrashManager {

    /**
     * Holds the most recent upload thread. isUploadingCrashes reads it to stop handleDumpFiles
     * from starting a second pass while one is still running.
     */
    private static Thread mUploadThread = null;

    /**
     * The HockeyApp files directory (HockeySDK 5 gives it from the context), or null before Utils
     * is initialized.
     */
    private static String filesPath() {
        return Utils.isInitialized() ? Constants.getHockeyAppStorageDir(Utils.getContext()).getAbsolutePath() : null;
    }

    /**
     * Replaces every ".dmp" in the name, for example "abc.dmp" becomes "abc.faketrace".
     */
    public static String getCrashLogFilename(final String dumpFilename) {
        return dumpFilename.replace(".dmp", ".faketrace");
    }

    public static String getCrashLogStr(long dumpTimestamp) {
        // Builds the text header sent as the "log" part: package, product, build, device details,
        // the dump's modification time and the current time. It ends with the "MinidumpContainer"
        // line.
        final StringBuilder builder = new StringBuilder(4 * 128);
        final Date dmpDate = new Date(dumpTimestamp);
        final Date dateNow = new Date();

        builder.append("Package: " + Constants.APP_PACKAGE).append("\n");
        builder.append("Product: " + Utils.getBrandName() + " | " + Utils.getVendorName() + " | " + Utils.getApplicationName()).append("\n");
        builder.append("Version Code: " + Constants.APP_VERSION).append("\n");
        builder.append("Version Name: " + Constants.APP_VERSION_NAME).append("\n");
        builder.append("Revision: " + Utils.getRevision()).append("\n");
        builder.append("SDK Build: " + Utils.getSdkBuildStamp()).append("\n");
        builder.append("Build Job: " + Utils.getBuildJobName()).append("\n");
        builder.append("Build Date: " + Utils.getBuildDate()).append("\n");
        builder.append("Android: " + Constants.ANDROID_VERSION).append("\n");
        builder.append("Manufacturer: " + Constants.PHONE_MANUFACTURER).append("\n");
        builder.append("Model: " + Constants.PHONE_MODEL).append("\n");
        builder.append("Date: " + dmpDate).append("\n");
        builder.append("Reported: " + dateNow).append("\n");
        builder.append("\n");
        builder.append("MinidumpContainer");

        return builder.toString();
    }

    /**
     * Checks for the existence or creates a minimal log file based on the dump timestamp. Returns null if dump does not exist.
     * 
     * @param filename
     * @return filename
     */
    public static String createCrashLogFile(final String filename) {
        String localFilename = null;

        // When filesPath() returns null, File treats the parent as absent, so the name resolves
        // against the process working directory.
        final File localDumpFile = new File(filesPath(), filename);

        if (localDumpFile.exists()) {
            final long timeDMP = localDumpFile.lastModified();
            long oneDay = 86400000L; // in ms

            // A lastModified of 0 means the time is unknown, and such a dump is treated as fresh.
            // For example, a dump changed 25 hours ago gives 90,000,000 ms, which is more than
            // 86,400,000, so it is deleted and null is returned.
            if ((timeDMP != 0) && ((new Date().getTime() - timeDMP) > oneDay)) {
                // Older than 1 day
                deleteDumpFile(filename);
            } else {
                localFilename = getCrashLogFilename(filename);
                final File localLogFile = new File(filesPath(), localFilename);
                // A non-empty log from an earlier call is reused. This lets handleDumpFiles create
                // logs up front and lets the upload thread call this method again without
                // rewriting them.
                if (localLogFile.exists() && localLogFile.length() > 0) {
                    // Use existing FakeStackTrace
                } else {
                    Log.d("NativeCrashManager", "Creating crash log file: " + localFilename);

                    String logFilePath = filesPath() + File.separatorChar + localFilename;

                    try {
                        final BufferedWriter out = new BufferedWriter(new FileWriter(logFilePath), 512);
                        try {
                            out.write(getCrashLogStr(timeDMP));
                            out.flush();
                        } finally {
                            out.close();
                        }
                    } catch (final Exception e) {
                        Log.e("NativeCrashManager", "Unable to create crash log file: " + logFilePath, e);
                        // A null return tells the upload thread to skip this dump. The dump itself
                        // is left on disk for a later pass.
                        localFilename = null;
                    }

                }
            }
        }

        return localFilename;
    }

    /**
     * Uploads a crash dump to the HockeyApp server. Returns true on successful upload, false otherwise.
     * 
     * @param dumpFilename
     * @param logFilename
     * @return boolean
     */
    public static boolean uploadCrashInformation(final String hockeyId, final String dumpFilename, final String logFilename, final String sysLogFilename) {
        boolean result = false;
        Log.d("NativeCrashManager", "Submitting crash dump: " + dumpFilename);

        final DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            // hockeyId is placed directly into the URL path of HockeyApp's crash upload endpoint.
            final HttpPost httpPost = new HttpPost("https://rink.hockeyapp.net/api/2/apps/" + hockeyId + "/crashes/upload");

            final MultipartEntity entity = new MultipartEntity();

            // Dump
            File localDumpFile = new File(filesPath(), dumpFilename);

            final FileBody dumpFileBody = new FileBody(localDumpFile);
            // The server receives the dump as "attachment0", the generated header as "log" and the
            // optional system log as "description".
            entity.addPart("attachment0", dumpFileBody);

            // Crash Log
            File localLogFile = new File(filesPath(), logFilename);

            final FileBody logFileBody = new FileBody(localLogFile);
            entity.addPart("log", logFileBody);

            // Log Cat
            if (sysLogFilename != null) {
                File localSysLogFile = new File(filesPath(), sysLogFilename);

                final FileBody sysLogFileBody = new FileBody(localSysLogFile);
                entity.addPart("description", sysLogFileBody);
            }

            httpPost.setEntity(entity);
            final HttpResponse response = httpClient.execute(httpPost);
            final int status = response.getStatusLine().getStatusCode();
            // Any non-2xx status returns false and leaves the files in place. The finally block
            // still shuts the client down.
            if (status < 200 || status >= 300) {
                Log.w("NativeCrashManager", "Crash dump upload returned status " + status + ": " + dumpFilename);
                return false;
            }

            Log.d("NativeCrashManager", "Transmission succeeded");

            // cleanup dump and log
            deleteDumpFile(dumpFilename);

            // Only reached after a 2xx response and after the dump and its log have been deleted.
            // Exceptions from building or sending the request are logged and leave the result
            // false.
            result = true;
        } catch (final Exception e) {
            Log.e("NativeCrashManager", "Unable to submit crash dump: " + dumpFilename, e);
        } finally {
            // Runs on every path, including the early return, so each call releases its own
            // client's connections.
            httpClient.getConnectionManager().shutdown();
        }

        return result;
    }

    private static String[] searchForDumpFiles() {

        String[] filenames;

        if (filesPath() != null) {
            Log.d("NativeCrashManager", "Looking for crash dumps in: " + filesPath());

            final File dir = new File(filesPath() + File.separatorChar);

            // mkdir creates the directory when it is absent. Only when creation fails and the
            // directory still does not exist is an empty list returned instead of a listing.
            if (!dir.mkdir() && !dir.exists()) {
                filenames = new String[0];
            } else {
                filenames = dir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".dmp");
                    }
                });
            }

        } else {
            Log.w("NativeCrashManager", "Can't search for crash dumps as file path is null.");
            filenames = new String[0];
        }

        return filenames;
    }

    /**
     * Searches for minidump files on the device and uploads the crash dumps to HockeyApp.
     * 
     * @param hockeyId
     */
    public synchronized static void handleDumpFiles(final String hockeyId) {
        // Both this method and isUploadingCrashes are synchronized on the class. Checking the
        // running thread and starting a new one therefore cannot interleave with another call.
        if (!isUploadingCrashes()) {
            // The system log name is read before the dumps are searched. The same name is handed
            // to the upload thread or passed to deleteSystemLogFile.
            final String systemLogFilename = Log.getSystemFileName();
            final String[] filenames = searchForDumpFiles();

            if (filenames.length > 0) {
                Log.d("NativeCrashManager", "Found " + filenames.length + " crash dump(s)");

                LogUtils.logGeneralInfo();
                // Saves the system log only when at least one dump exists. The upload thread can
                // then attach it as the "description" part.
                Log.saveSystemLog(5000);

                // The logs are written on the calling thread, before the upload starts.
                // Out-of-date dumps are therefore already deleted here.
                for (final String filename : filenames) {
                    createCrashLogFile(filename);
                }

                mUploadThread = new Thread("UploadCrashes") {
                    @Override
                    public void run() {
                        // Upload Crash
                        for (final String filename : filenames) {
                            // Calls createCrashLogFile again, which returns the existing log name
                            // or null when the dump was deleted or the log could not be written.
                            String fakefile = createCrashLogFile(filename);

                            if (fakefile != null) {
                                NativeCrashManager.uploadCrashInformation(hockeyId, filename, fakefile, systemLogFilename);
                            }
                        }

                    }
                };
                mUploadThread.start();
            } else // if there were no dumps to upload, then delete the logcat that was created for them as well
            {
                // No dumps were found, so the system log kept for them is removed.
                deleteSystemLogFile(systemLogFilename);
            }
        }
    }

    public synchronized static boolean isUploadingCrashes() {
        // Returns false before any upload has started and once the last upload thread has
        // finished.
        return mUploadThread == null ? false : mUploadThread.isAlive();
    }

    /**
     * Deletes a minidump file and its associated fake stack trace.
     * 
     * @param filename
     */
    public static void deleteDumpFile(final String filename) {
        // Removes the dump first and then its ".faketrace" log. The log name is derived even when
        // the dump is already gone, so a leftover log is still cleaned up.
        final File localDumpFile = new File(filesPath(), filename);

        if (localDumpFile.exists()) {
            Log.d("NativeCrashManager", "Deleting crash dump: " + filename);

            try {
                localDumpFile.delete();
            } catch (Exception e) {
                Log.e("NativeCrashManager", "Unable to delete crash dump: " + filename, e);
            }
        }

        final String localLogFilename = getCrashLogFilename(filename);
        final File localLogfile = new File(filesPath(), localLogFilename);

        if (localLogfile.exists()) {
            Log.d("NativeCrashManager", "Deleting crash log file: " + localLogFilename);

            try {
                localLogfile.delete();
            } catch (Exception e) {
                Log.e("NativeCrashManager", "Unable to delete crash log file: " + localLogFilename, e);
            }
        }
    }
    
    /**
     * Deletes the logcat file that was copied to the "Files" directory
     */
    public static void deleteSystemLogFile(final String localLogFilename) {
        // Missing files are ignored. Errors thrown while deleting are logged and not rethrown.
        final File localLogfile = new File(filesPath(), localLogFilename);
        
        if (localLogfile.exists()) {
            Log.d("NativeCrashManager", "Deleting system log file: " + localLogFilename);
            
            try {
                localLogfile.delete();
            } catch (Exception e) {
                Log.e("NativeCrashManager", "Unable to delete system log file: " + localLogFilename, e);
            }
        }
    }
}
