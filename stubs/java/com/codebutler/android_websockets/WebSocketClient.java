/*
 * Stand-in for com.codebutler.android_websockets.WebSocketClient (the android-websockets library,
 * which no registry serves). A small RFC 6455 client over java.net sockets: ws:// and wss://,
 * extra handshake headers, text, binary, ping and close frames. Only what the remote debug
 * controller calls.
 */
package com.codebutler.android_websockets;

import android.util.Base64;

import org.apache.http.NameValuePair;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocketFactory;

public class WebSocketClient {

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private final URI mUri;
    private final Listener mListener;
    private final List<? extends NameValuePair> mExtraHeaders;
    private final SecureRandom mRandom = new SecureRandom();
    private final ExecutorService mSender = Executors.newSingleThreadExecutor();
    private volatile Socket mSocket;
    private volatile boolean mClosing;

    public WebSocketClient(URI uri, Listener listener, List<? extends NameValuePair> extraHeaders) {
        mUri = uri;
        mListener = listener;
        mExtraHeaders = extraHeaders;
    }

    /** Opens the connection on its own thread; the outcome reaches the listener. */
    public void connect() {
        mClosing = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                runConnection();
            }
        }, "websocket-" + mUri.getHost()).start();
    }

    /** Sends a close frame and closes the socket; the listener hears onDisconnect. */
    public void disconnect() {
        mClosing = true;
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                Socket socket = mSocket;
                if (socket != null) {
                    try {
                        writeFrame(0x8, new byte[] { 0x03, (byte) 0xE8 });
                    } catch (IOException e) {
                        // closing anyway
                    }
                    closeSocket(socket);
                }
            }
        });
        mSender.shutdown();
    }

    /** Queues a text frame on the sender thread; a failure reaches the listener's onError. */
    public void send(final String message) {
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    send2(message);
                } catch (IOException e) {
                    mListener.onError(e);
                }
            }
        });
    }

    /** Sends a text frame on the calling thread. */
    public void send2(String message) throws IOException {
        writeFrame(0x1, message.getBytes(UTF8));
    }

    private void runConnection() {
        Socket socket = null;
        try {
            boolean secure = "wss".equalsIgnoreCase(mUri.getScheme()) || "https".equalsIgnoreCase(mUri.getScheme());
            int port = mUri.getPort() != -1 ? mUri.getPort() : (secure ? 443 : 80);
            socket = secure ? SSLSocketFactory.getDefault().createSocket(mUri.getHost(), port) : new Socket(mUri.getHost(), port);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            handshake(socket.getOutputStream(), in);
            if (mClosing) {
                throw new IOException("Disconnected during the handshake");
            }
            mSocket = socket;
            mListener.onConnect();
            readFrames(in);
        } catch (Exception e) {
            if (mClosing) {
                mListener.onDisconnect(1000, "");
            } else if (e instanceof EOFException) {
                mListener.onDisconnect(1006, "EOF");
            } else {
                mListener.onError(e);
            }
        } finally {
            mSocket = null;
            if (socket != null) {
                closeSocket(socket);
            }
        }
    }

    private void handshake(OutputStream out, DataInputStream in) throws Exception {
        byte[] nonce = new byte[16];
        mRandom.nextBytes(nonce);
        String key = Base64.encodeToString(nonce, Base64.NO_WRAP);
        String path = mUri.getRawPath() == null || mUri.getRawPath().isEmpty() ? "/" : mUri.getRawPath();
        if (mUri.getRawQuery() != null) {
            path += "?" + mUri.getRawQuery();
        }
        StringBuilder request = new StringBuilder();
        request.append("GET ").append(path).append(" HTTP/1.1\r\n");
        request.append("Host: ").append(mUri.getHost()).append(mUri.getPort() != -1 ? ":" + mUri.getPort() : "").append("\r\n");
        request.append("Upgrade: websocket\r\nConnection: Upgrade\r\n");
        request.append("Sec-WebSocket-Key: ").append(key).append("\r\nSec-WebSocket-Version: 13\r\n");
        if (mExtraHeaders != null) {
            for (NameValuePair header : mExtraHeaders) {
                request.append(header.getName()).append(": ").append(header.getValue()).append("\r\n");
            }
        }
        request.append("\r\n");
        out.write(request.toString().getBytes(UTF8));
        out.flush();

        String status = readLine(in);
        if (status == null || status.split(" ").length < 2 || !status.split(" ")[1].equals("101")) {
            throw new IOException("Handshake refused: " + status);
        }
        String expected = Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest((key + GUID).getBytes(UTF8)), Base64.NO_WRAP);
        boolean accepted = false;
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Accept")) {
                accepted = line.substring(colon + 1).trim().equals(expected);
            }
        }
        if (!accepted) {
            throw new IOException("Handshake answered with a wrong Sec-WebSocket-Accept");
        }
    }

    private void readFrames(DataInputStream in) throws IOException {
        ByteArrayOutputStream fragments = new ByteArrayOutputStream();
        int fragmentedOpcode = 0;
        while (true) {
            int b0 = in.readUnsignedByte();
            int b1 = in.readUnsignedByte();
            boolean fin = (b0 & 0x80) != 0;
            int opcode = b0 & 0x0F;
            long length = b1 & 0x7F;
            if (length == 126) {
                length = in.readUnsignedShort();
            } else if (length == 127) {
                length = in.readLong();
            }
            byte[] mask = null;
            if ((b1 & 0x80) != 0) {
                mask = new byte[4];
                in.readFully(mask);
            }
            byte[] payload = new byte[(int) length];
            in.readFully(payload);
            if (mask != null) {
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
            }

            switch (opcode) {
                case 0x0:
                case 0x1:
                case 0x2:
                    if (opcode != 0) {
                        fragmentedOpcode = opcode;
                        fragments.reset();
                    }
                    fragments.write(payload);
                    if (fin) {
                        byte[] data = fragments.toByteArray();
                        fragments.reset();
                        if (fragmentedOpcode == 0x1) {
                            mListener.onMessage(new String(data, UTF8));
                        } else {
                            mListener.onMessage(data);
                        }
                    }
                    break;
                case 0x8:
                    int code = payload.length >= 2 ? ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF) : 1005;
                    String reason = payload.length > 2 ? new String(payload, 2, payload.length - 2, UTF8) : "";
                    if (!mClosing) {
                        mClosing = true;
                        writeFrame(0x8, payload.length >= 2 ? new byte[] { payload[0], payload[1] } : new byte[0]);
                    }
                    mListener.onDisconnect(code, reason);
                    return;
                case 0x9:
                    writeFrame(0xA, payload);
                    break;
                default:
                    // pong and unknown frames carry nothing for the listener
                    break;
            }
        }
    }

    /** Client frames are always masked (RFC 6455, 5.3). */
    private void writeFrame(int opcode, byte[] payload) throws IOException {
        Socket socket = mSocket;
        if (socket == null) {
            throw new IOException("Not connected");
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream(payload.length + 14);
        frame.write(0x80 | opcode);
        if (payload.length < 126) {
            frame.write(0x80 | payload.length);
        } else if (payload.length <= 0xFFFF) {
            frame.write(0x80 | 126);
            frame.write(payload.length >>> 8);
            frame.write(payload.length & 0xFF);
        } else {
            frame.write(0x80 | 127);
            for (int shift = 56; shift >= 0; shift -= 8) {
                frame.write((int) (((long) payload.length >>> shift) & 0xFF));
            }
        }
        byte[] mask = new byte[4];
        mRandom.nextBytes(mask);
        frame.write(mask);
        for (int i = 0; i < payload.length; i++) {
            frame.write(payload[i] ^ mask[i % 4]);
        }
        synchronized (this) {
            OutputStream out = socket.getOutputStream();
            out.write(frame.toByteArray());
            out.flush();
        }
    }

    private static String readLine(DataInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : new String(line.toByteArray(), UTF8);
    }

    private static void closeSocket(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
