/*
 * Stand-in for the phone-side dial server that RemoteDialer drives, another program on the phone
 * that is not rebuilt here. It listens on port 7080 of the loopback address with the password it is
 * given: {GET:RAND} gets a fresh random code, connect is checked against MD5(MD5(password) + code),
 * then call, answerCall, endCall and keepAlive are served and call states pushed as flat JSON objects;
 * close() stops it and ends its connections.
 */
package com.bratanex.tele;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DialServer implements Closeable {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<OutputStream> clients = new CopyOnWriteArrayList<>();
    private final String password;
    private final ServerSocket server = new ServerSocket();
    private volatile String code = "";
    private volatile String ringing;

    public DialServer(String password) throws IOException {
        this.password = password;
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 7080));
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    /** An incoming call from outside. */
    public void ring(String number) {
        ringing = number;
        push("RINGING", number);
    }

    private void serve(Socket socket) {
        OutputStream out = null;
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            out = s.getOutputStream();
            StringBuilder received = new StringBuilder();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                received.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                for (int end; (end = received.indexOf("}")) >= 0; received.delete(0, end + 1)) {
                    String request = received.substring(received.indexOf("{"), end + 1);
                    requests.add(request);
                    if (request.equals("{GET:RAND}")) {
                        code = Long.toHexString(new SecureRandom().nextLong() | Long.MIN_VALUE);
                        send(out, code);
                        return;
                    }
                    JSONObject json = new JSONObject(request);
                    if (!clients.contains(out)) {
                        boolean right = "connect".equals(json.optString("cmd")) && md5(md5(password) + code).equals(json.optString("auth"));
                        send(out, right ? "{\"ret\":0}" : "{\"ret\":403}");
                        if (!right) return;
                        clients.add(out);
                        continue;
                    }
                    switch (json.optString("cmd")) {
                        case "call":
                            push("android.intent.action.NEW_OUTGOING_CALL2", json.optString("tel"));
                            push("OFFHOOK", json.optString("tel"));
                            break;
                        case "answerCall":
                            String number = ringing;
                            ringing = null;
                            if (number != null) push("OFFHOOK", number);
                            break;
                        case "endCall":
                            ringing = null;
                            push("IDLE", null);
                            break;
                        case "keepAlive":
                            send(out, "{\"ret\":0}");
                            break;
                    }
                }
            }
        } catch (IOException | JSONException e) {
            // the connection is done
        } finally {
            clients.remove(out);
        }
    }

    private void push(String state, String number) {
        try {
            String json = new JSONObject().put("state", state).put("incoming_number", number).toString();
            for (OutputStream out : clients) send(out, json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(OutputStream out, String text) {
        try {
            synchronized (out) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            // the reader closes the connection
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (OutputStream out : clients) out.close();
    }
}
