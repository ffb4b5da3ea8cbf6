/*
 * Writes a one-line simplified log and starts an HttpServer on a free loopback port. The server
 * captures the request body and replies with a reference. SendLog is then run against the server's
 * URL, and its observer records events. The test waits by sleeping and idling the Robolectric main
 * looper until two events arrive or about 10 seconds pass. It then checks the order of the events,
 * and that the posted body holds the user and domain values, a zip and the log's file name.
 */
package com.lanvino.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** Sending the simplified log: it is zipped, posted with the customer's user and domain, and the server's reference comes back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SendLogTest {

    @Test
    public void simplifiedLogIsPostedAndTheReferenceReported() throws Exception {
        Utils.init(RuntimeEnvironment.getApplication(), true);
        // Closes the simplified log so the test can replace its contents.
        Log.closeSimplifiedFile();
        File log = new File(Log.getSimplifiedFilePath());
        log.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(log);
        // A single line in the log's tab-separated form, carrying a SIP request line.
        out.write("[I]\t[Log]\tREGISTER sip:example.com SIP/2.0\n".getBytes("UTF-8"));
        out.close();

        final ByteArrayOutputStream posted = new ByteArrayOutputStream();
        // Port 0 asks the system for a free port, and backlog 0 leaves the queue length to the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/logs", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                InputStream in = exchange.getRequestBody();
                byte[] buffer = new byte[4096];
                int read;
                // read returns -1 at end of stream, and the > 0 test ends the loop then.
                while ((read = in.read(buffer)) > 0) {
                    posted.write(buffer, 0, read);
                }
                byte[] reply = "REF-42".getBytes("UTF-8");
                // The content length is set to the reply's exact byte count before the body is
                // written.
                exchange.sendResponseHeaders(200, reply.length);
                OutputStream os = exchange.getResponseBody();
                os.write(reply);
                os.close();
            }
        });
        server.start();

        final List<String> events = new ArrayList<String>();
        SendLog sendLog = new SendLog("alice", "example.com", "Softphone", true);
        sendLog.setObserver(new ISendLogObserver() {
            public void onSendLogArchiveCreated() { events.add("archive"); }
            public void onSendLogArchiveCreationFailed() { events.add("archive failed"); }
            public void onSendLogFailed() { events.add("failed"); }
            public void onSendLogFailed(String errorMsg) { events.add("failed"); }
            public void onSendLogCanceled() { events.add("canceled"); }
            public void onSendLogSuccess(String responseText) { events.add("success " + responseText); }
        });
        // The URL is built from the server's real host and port, and domain-7 and user-9 are the
        // values the body is checked for below.
        sendLog.setParams4SimplifiedLog("http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/logs",
                "domain-7", "user-9", "", "");
        sendLog.sendLog();

        // 500 rounds of 20 ms give up to about 10 seconds, and the loop ends once two events have
        // arrived.
        for (int i = 0; i < 500 && events.size() < 2; i++) {
            Thread.sleep(20);
            // Runs whatever has been posted to the main looper, so callbacks posted there reach
            // the observer.
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop(0);

        assertEquals("archive", events.get(0));
        assertEquals("success REF-42", events.get(1));
        // ISO-8859-1 maps every byte to one character, so the binary body can be searched as text.
        String body = posted.toString("ISO-8859-1");
        assertTrue(body.contains("user-9"));
        assertTrue(body.contains("domain-7"));
        // "PK" is the signature that begins zip entries, so the log was sent zipped.
        assertTrue(body.contains("PK"));
        assertTrue(body.contains(Log.getSimplifiedFileName()));
    }
}
