package com.lanvino.common.controller.remotedebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.UtilsController;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;

/** A help-desk session: log in over HTTP, open the console socket, answer the console's commands. */
@RunWith(RobolectricTestRunner.class)
public class RemoteDebugControllerTest {

    /**
     * These are kept in fields so tearDown can release them, and each is null-checked there
     * because a test that fails early leaves the later ones unset.
     */
    private Controller mController;
    private HttpServer mAuthServer;
    private ServerSocket mConsole;

    @After
    public void tearDown() throws Exception {
        if (mController != null)
            mController.shutDown();
        // the stopped call manager hands its last queued feature to the main looper
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        if (mAuthServer != null)
            mAuthServer.stop(0);
        if (mConsole != null)
            mConsole.close();
    }

    @Test
    public void consoleSessionIsOpenedWithTheLoginCookieAndCommandsAreAnswered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Threading.Initialize(app);
        UtilsController.init(app, true);
        mController = new Controller(app);

        // Port 0 lets the system choose a free loopback port, which is read back below to build
        // the auth URL.
        mAuthServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mAuthServer.createContext("/auth", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // The auth endpoint only sets a session cookie and answers 200 with no body
                // (length -1); the console handshake is later expected to carry the same cookie.
                exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=s42; Path=/");
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        mAuthServer.start();
        // A plain socket on loopback with a backlog of 1 stands in for the console, so the test
        // itself speaks the WebSocket protocol.
        mConsole = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());

        // Everything is configured before start(): the provisioning user appears later in the init
        // message, the two URLs point at the local servers, and the feature switch is turned on.
        Controllers.get().settings.set(ESetting.ProvisioningUsername, "alice");
        Controllers.get().settings.set(ESetting.RemoteDebugAuthUrl, "http://127.0.0.1:" + mAuthServer.getAddress().getPort() + "/auth");
        Controllers.get().settings.set(ESetting.RemoteDebugUrl, "ws://127.0.0.1:" + mConsole.getLocalPort() + "/hda");
        Controllers.get().settings.set(ESetting.FeatureRemoteDebug, true);
        IRemoteDebugCtrlActions remoteDebug = Controllers.get().remoteDebug;
        remoteDebug.start();

        // Both accept and the reads time out after 20 s, so a controller that never connects fails
        // the test instead of hanging it.
        mConsole.setSoTimeout(20000);
        Socket socket = mConsole.accept();
        socket.setSoTimeout(20000);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        String key = null;
        String cookie = null;
        // Reads header lines up to the blank line that ends the handshake, keeping the WebSocket
        // key and the Cookie value; 18 and 7 are the lengths of the two header prefixes.
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            if (line.startsWith("Sec-WebSocket-Key:"))
                key = line.substring(18).trim();
            if (line.startsWith("Cookie:"))
                cookie = line.substring(7).trim();
        }
        assertEquals("JSESSIONID=s42", cookie);
        // The accept value is the Base64 of the SHA-1 of the client key joined with the fixed
        // WebSocket GUID, as RFC 6455 defines it for the 101 response.
        String accept = Base64.encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes("UTF-8")), Base64.NO_WRAP);
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                + accept + "\r\n\r\n").getBytes("UTF-8"));

        // The first frame after the upgrade is the controller's init message, and it names the
        // provisioning user set above.
        JSONObject init = new JSONObject(readFrame(in));
        assertEquals("init", init.getString("content"));
        assertEquals("alice", init.getString("user"));

        // Each console request is answered by exactly one frame read back here: ping is echoed,
        // and an unknown command gets a "No such command" line.
        sendFrame(out, "{\"type\":\"REQUEST\",\"content\":\"ping\",\"source\":\"CONSOLE\"}");
        assertEquals("ping", new JSONObject(readFrame(in)).getString("content"));
        sendFrame(out, "{\"type\":\"REQUEST\",\"content\":\"reboot now\",\"source\":\"CONSOLE\"}");
        assertEquals("No such command: reboot now\n", new JSONObject(readFrame(in)).getString("content"));

        // With a refId, "init start" records the reference id asynchronously, so the test polls up
        // to 100 times at 50 ms (about 5 s) before asserting.
        sendFrame(out, "{\"type\":\"REQUEST\",\"content\":\"init start\",\"source\":\"CONSOLE\",\"refId\":\"HD-9\"}");
        for (int i = 0; i < 100 && !"HD-9".equals(remoteDebug.getLastReferenceId()); i++)
            Thread.sleep(50);
        assertEquals("HD-9", remoteDebug.getLastReferenceId());
        // Idling runs the work posted to the main looper, so the connection status read next
        // reflects the init.
        ShadowLooper.idleMainLooper();
        assertEquals(EHdaConnectionStatus.READY_TO_CONNECT_TO_CONSOLE, remoteDebug.getCurrentConnectionStatus());
        assertTrue(remoteDebug.isConnected());
        socket.close();
    }

    /**
     * Reads bytes up to LF or end of stream and drops CR, so a CRLF line comes back bare; at end
     * of stream the result is empty, which also ends the header loop.
     */
    private static String readLine(DataInputStream in) throws Exception {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n' && c != -1; c = in.read())
            if (c != '\r')
                line.append((char) c);
        return line.toString();
    }

    /** Reads one masked client text frame. */
    private static String readFrame(DataInputStream in) throws Exception {
        // The first byte (FIN and opcode) is skipped; the low 7 bits of the second byte hold the
        // length, and 126 there announces a 16-bit length that follows.
        in.readUnsignedByte();
        int length = in.readUnsignedByte() & 0x7F;
        if (length == 126)
            length = in.readUnsignedShort();
        byte[] mask = new byte[4];
        in.readFully(mask);
        byte[] payload = new byte[length];
        in.readFully(payload);
        // Each payload byte is XORed with the mask byte at its index mod 4; for example, byte 5
        // uses mask[1].
        for (int i = 0; i < length; i++)
            payload[i] ^= mask[i % 4];
        return new String(payload, "UTF-8");
    }

    /**
     * Writes a final, unmasked text frame (0x81 is FIN plus the text opcode) with the length in a
     * single byte, so every payload must stay under 126 bytes, as each message sent here does.
     */
    private static void sendFrame(OutputStream out, String text) throws Exception {
        byte[] payload = text.getBytes("UTF-8");
        out.write(new byte[] { (byte) 0x81, (byte) payload.length });
        out.write(payload);
        out.flush();
    }
}
