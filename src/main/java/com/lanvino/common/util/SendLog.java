/*
 * Uploads the log as a zip over HTTP from a worker thread and reports each stage to one observer.
 * sendLog picks the URL. The worker then builds the archive in the cache directory, reports it,
 * posts it and deletes it, and report moves every result onto the main thread. cancel may come
 * from any thread: it shares mCanceled and mPost with the worker to stop the request before or
 * during its execution.
 */
package com.lanvino.common.util;

import android.os.Handler;
import android.os.Looper;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.mdm.Factories;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Sends the application's log to the log collection server: the log files (or, for the
 * simplified log, the simplified files) are zipped and posted as a multipart form with the
 * user's name and domain. The regular log goes to ESetting.LogCustomerPostUrl; the simplified
 * log to the URL, domain, user and credentials of setParams4SimplifiedLog. The work runs on its
 * own thread; the observer is told each step on the main thread.
 */
public class SendLog {
    private static final String TAG = SendLog.class.getSimpleName();

    private final String mUsername;
    private final String mDomain;
    private final String mHttpUserAgent;
    private final boolean mSimplified;
    /**
     * Bound to the main looper so that observer callbacks run on the main thread, whichever thread
     * reports.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private ISendLogObserver mObserver;
    private String mUrl;
    private String mPostUsername;
    private String mPostPassword;
    private String mDomainId;
    private String mUserId;
    /**
     * Written by cancel and read by the worker thread, hence volatile; mPost likewise lets cancel
     * reach the request the worker is running.
     */
    private volatile boolean mCanceled = false;
    private volatile HttpPost mPost;

    public SendLog(String username, String domain, String httpUserAgent, boolean simplified) {
        mUsername = username;
        mDomain = domain;
        mHttpUserAgent = httpUserAgent;
        mSimplified = simplified;
    }

    public void setObserver(ISendLogObserver observer) {
        mObserver = observer;
    }

    public void setParams4SimplifiedLog(String url, String domainId, String userId, String postUserName, String postPassword) {
        mUrl = url;
        mPostUsername = postUserName;
        mPostPassword = postPassword;
        mDomainId = domainId;
        mUserId = userId;
    }

    public void sendLog() {
        // Only when no URL was set, as for the regular log, the customer post URL setting is read
        // here, on the caller's thread.
        if (mUrl == null) {
            mUrl = Controllers.get().settings.getStr(ESetting.LogCustomerPostUrl);
        }
        new Thread("SendLog") {
            @Override
            public void run() {
                File archive = createArchive();
                if (archive == null) {
                    report(EStep.ArchiveFailed, null);
                    return;
                }
                report(EStep.ArchiveCreated, null);
                upload(archive);
                // Runs after upload returns, whatever it reported, so the zip is not left in the
                // cache.
                archive.delete();
            }
        }.start();
    }

    /**
     * May be called at any time. Before the request exists, the flag makes upload stop before
     * executing; afterwards abort makes the blocked execute throw, and the catch then reports
     * Canceled because the flag is set.
     */
    public void cancel() {
        mCanceled = true;
        HttpPost post = mPost;
        if (post != null) {
            post.abort();
        }
    }

    private File createArchive() {
        List<File> files = new ArrayList<File>();
        if (mSimplified) {
            files.add(Factories.getIOFactory().newFile(Log.getSimplifiedFilePath()));
            files.add(Factories.getIOFactory().newFile(Log.getBackupSimplifiedFilePath()));
        } else {
            files.add(Factories.getIOFactory().newFile(Log.getFilePath()));
            files.add(Factories.getIOFactory().newFile(Log.getBackupFilePath()));
            files.add(new File(Log.getSystemFilePath()));
        }
        File archive = new File(Utils.getContext().getCacheDir(), "logs.zip");
        ZipOutputStream zip = null;
        try {
            zip = new ZipOutputStream(new FileOutputStream(archive));
            byte[] buffer = new byte[8192];
            int added = 0;
            for (File file : files) {
                // Missing log files are skipped, so a device with only a backup file still sends
                // that one.
                if (!file.isFile()) {
                    continue;
                }
                zip.putNextEntry(new ZipEntry(file.getName()));
                InputStream in = new FileInputStream(file);
                try {
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        zip.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                }
                zip.closeEntry();
                added++;
            }
            zip.close();
            // With no file found, the empty zip is deleted and null returned, which sendLog
            // reports as archive creation failure.
            if (added == 0) {
                AndroidLog.w(TAG, "no log file to send");
                archive.delete();
                return null;
            }
            return archive;
        } catch (Exception e) {
            AndroidLog.e(TAG, "createArchive failed", e);
            if (zip != null) {
                try {
                    zip.close();
                } catch (Exception ignored) {
                }
            }
            archive.delete();
            return null;
        }
    }

    private void upload(File archive) {
        DefaultHttpClient client = null;
        try {
            client = (DefaultHttpClient) Factories.getHttpClientFactory().newHttpClient();
            HttpPost post = new HttpPost(mUrl);
            post.setHeader("User-Agent", LocalString.getBrandedString(mHttpUserAgent));
            MultipartEntity entity = new MultipartEntity();
            // The simplified log sends the ids from setParams4SimplifiedLog when given, otherwise
            // the user name and domain from the constructor.
            entity.addPart("user", new StringBody(mSimplified && mUserId != null ? mUserId : mUsername));
            entity.addPart("domain", new StringBody(mSimplified && mDomainId != null ? mDomainId : mDomain));
            entity.addPart("file", new FileBody(archive, "application/zip"));
            post.setEntity(entity);
            // Credentials are registered for any host and realm only when a post user name is set;
            // the password may then be null.
            if (mPostUsername != null && mPostUsername.length() > 0) {
                client.getCredentialsProvider().setCredentials(AuthScope.ANY,
                        new UsernamePasswordCredentials(mPostUsername, mPostPassword));
            }
            // The request is published before the flag is checked. A cancel that comes just before
            // either sees mPost and aborts it, or is seen here, so it cannot slip between the two.
            mPost = post;
            if (mCanceled) {
                client.getConnectionManager().shutdown();
                report(EStep.Canceled, null);
                return;
            }
            HttpResponse response = client.execute(post);
            String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity()).trim();
            int status = response.getStatusLine().getStatusCode();
            client.getConnectionManager().shutdown();
            // Any 2xx status counts as success, e.g. 204 / 100 = 2; the trimmed response body,
            // empty when there is none, goes to the observer.
            if (status / 100 == 2) {
                report(EStep.Success, text);
            } else {
                Log.w(TAG, "upload failed: " + response.getStatusLine());
                report(EStep.Failed, null);
            }
        } catch (Exception e) {
            AndroidLog.e(TAG, "upload failed", e);
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
            // An aborted request throws here, so the flag decides whether the observer hears a
            // cancel or a failure.
            report(mCanceled ? EStep.Canceled : EStep.Failed, null);
        }
    }

    private enum EStep {
        ArchiveCreated, ArchiveFailed, Success, Failed, Canceled
    }

    /**
     * Each step is posted as a separate message, so steps reach the observer in the order
     * reported. The observer is read when the message runs, so one set or cleared meanwhile is the
     * one used.
     */
    private void report(final EStep step, final String text) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mObserver == null) {
                    return;
                }
                switch (step) {
                    case ArchiveCreated:
                        mObserver.onSendLogArchiveCreated();
                        break;
                    case ArchiveFailed:
                        mObserver.onSendLogArchiveCreationFailed();
                        break;
                    case Success:
                        mObserver.onSendLogSuccess(text);
                        break;
                    case Failed:
                        // Failures are always reported with null text, so the observer gets
                        // onSendLogFailed(null).
                        mObserver.onSendLogFailed(text);
                        break;
                    case Canceled:
                        mObserver.onSendLogCanceled();
                        break;
                }
            }
        });
    }
}
