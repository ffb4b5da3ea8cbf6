/*
 * Tests Log's destination bits as used here: 0x01 for logcat, 0x02 for the log file and 0x04 for
 * the simplified log. setUp closes both files so each test starts with none open, and tearDown
 * sets destination 3, the 0x01 and 0x02 bits together. Each test closes the file it wrote before
 * reading it back from the app's files directory.
 */
package com.lanvino.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Log's destinations: logcat, the log file and the simplified log that the send-log job uploads. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogTest {

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        Utils.init(mContext, true);
        Log.closeFile();
        Log.closeSimplifiedFile();
    }

    @After
    public void tearDown() {
        Log.setDestination(3);
    }

    private String read(String name) throws Exception {
        File file = new File(mContext.getFilesDir(), name);
        // A missing file gives empty text, so the asserts fail on content instead of throwing.
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void onlyTheFileDestinationWritesTheLogFile() throws Exception {
        // The debug line goes only to logcat, and the info line only to the file.
        Log.setDestination(0x01);
        Log.d("LogTest", "for logcat only");
        Log.setDestination(0x02);
        Log.i("LogTest", "for the file");
        Log.closeFile();

        String text = read(Log.getFileName());
        // Each file line holds the level word, thread name, tag and message, separated by tabs.
        assertTrue(text.contains("Info\t" + Thread.currentThread().getName() + "\tLogTest\tfor the file"));
        assertFalse(text.contains("for logcat only"));
    }

    @Test
    public void simplifiedLogTakesOnlyTheStackLinesThatCarrySipMessages() throws Exception {
        Log.setDestination(0x04);
        // Level-3 native lines carrying a SIP request line or status line are the ones kept.
        Log.logNative(3, "Sending request\nINVITE sip:bob@example.com SIP/2.0\nCSeq: 1 INVITE");
        Log.logNative(3, "Received response\nSIP/2.0 486 Busy Here");
        Log.logNative(4, "timer T1 fired");
        Log.closeSimplifiedFile();

        String text = read(Log.getSimplifiedFileName());
        assertTrue(text.contains("INVITE sip:bob@example.com SIP/2.0"));
        assertTrue(text.contains("SIP/2.0 486 Busy Here"));
        // A level-4 line with no SIP text is left out.
        assertFalse(text.contains("timer T1 fired"));
    }

    @Test
    public void deletingTheLogRemovesTheRotatedSimplifiedLogToo() throws Exception {
        File main = new File(Log.getFilePath());
        File simplifiedBackup = new File(Log.getBackupSimplifiedFilePath());
        // Creates an empty main log and an empty rotated simplified log, so there is something to
        // delete.
        main.getParentFile().mkdirs();
        new FileOutputStream(main).close();
        new FileOutputStream(simplifiedBackup).close();

        // Returns true, and both files are gone afterwards.
        assertTrue(Log.deleteFile());
        assertFalse(main.exists());
        assertFalse(simplifiedBackup.exists());
    }
}
