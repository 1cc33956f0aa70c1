/*
 * Keeps a TCP link to a server on port 7080 and sends phone commands to it as JSON text. connect
 * starts a background thread that fetches a one-time code on a short connection, logs on with an
 * MD5 of the password hash plus that code, and then reads the stream. The stream is cut into
 * brace-delimited pieces for cmdDispatch, which updates logon and teleState. dial, endCall and
 * answerCall send only once logon is set, and each write runs on its own thread. A Handler timer
 * sends keepAlive when traffic has been quiet, and after an I/O error the loop waits a second and
 * reconnects.
 */
package cn.bratanex.tele;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteDialer {
    private static final String TAG = "BrataNex.RemoteDialer";

    private Socket socket;
    private InputStream in = null;
    private OutputStream out = null;

    /**
     * Set by an exact {"ret":0} reply and cleared on any I/O failure; the command methods drop
     * their request while it is false.
     */
    private boolean logon = false;
    private boolean isRecving;
    /**
     * Cleared by disconnect or by a 403 reply before logon; the outer loop tests it only at the
     * start of each attempt, so a connection that is already reading goes on until its socket
     * fails.
     */
    private boolean isRunning;
    /**
     * Refreshed by every complete object that cmdDispatch takes, whether or not it parses.
     */
    private long lastRecvd;
    /**
     * Written on the writer thread after each successful write.
     */
    private long lastSend;

    private long lastMs;
    /**
     * 1024 bytes, allocated by mainLoop and reused for every read.
     */
    private byte[] buffer;

    private Thread recvThread;

    /**
     * Delay in ms before each keep-alive check; half of it, 30000 ms by default, is the quiet
     * threshold.
     */
    private long timerTicks = 60000;
    private int teleState = Tele.STATUS_OFFLINE;

    /**
     * new Handler() binds to the Looper of the thread that constructs RemoteDialer, so that thread
     * must have one, and checks run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 300) {
                // Example with 60000: a receive 20 s ago returns at once; a receive 40 s ago and a
                // send 35 s ago send keepAlive. The handler does not reschedule itself: checks are
                // queued on connect and by cmdDispatch.
                long diff = System.currentTimeMillis() - lastRecvd;
                if (diff <= (timerTicks >> 1)) return;

                diff = System.currentTimeMillis() - lastSend;
                if (diff > (timerTicks >> 1))
                    request("{\"cmd\":\"keepAlive\"}");
            }
        }
    };

    public int getTeleState() {
        return teleState;
    }

    /**
     * Sends {"cmd":"call","tel":...,"sub":...}; nothing is sent and no error is reported when not
     * logged on.
     */
    public void dial(String tel, String subId) {
        if (logon) {
            try {
                JSONObject json = new JSONObject();
                json.put("cmd", "call");
                json.put("tel", tel);
                json.put("sub", subId);

                request(json.toString());
            } catch (JSONException e) {
                Log.e(TAG, "Error dial", e);
            }
        }
    }

    public void endCall() {
        if (logon) {
            try {
                JSONObject json = new JSONObject();
                json.put("cmd", "endCall");

                request(json.toString());
            } catch (JSONException e) {
                Log.e(TAG, "Error endCall", e);
            }
        }
    }

    public void answerCall() {
        if (logon) {
            try {
                JSONObject json = new JSONObject();
                json.put("cmd", "answerCall");

                request(json.toString());
            } catch (JSONException e) {
                Log.e(TAG, "Error answerCall", e);
            }
        }
    }

    /**
     * Returns at once, because the work runs on recvThread; each call starts another such thread
     * sharing these fields.
     */
    public void connect(String tcpSvr, String passwd) {
        mainLoop(tcpSvr, passwd);
    }

    /**
     * Closing the socket makes the blocked read throw, so the receive thread goes through its
     * error path, sleeps a second, then sees isRunning false and exits.
     */
    public void disconnect() {
        isRunning = false;

        try {
            if (socket != null) socket.close();
            in = null;
            out = null;
        } catch (IOException e) {

        }
    }

    /**
     * Opens a separate short connection on the same port with a 3 s read timeout, sends the fixed
     * request and takes whatever a single read returns, up to 32 bytes. It returns null on connect
     * failure, timeout, end of stream or empty reply.
     */
    private String getRandCode(String tcpSvr) {
        Socket sock = null;
        try {
            sock = new Socket(tcpSvr, 7080);
            sock.setSoTimeout(3000);
            InputStream in = sock.getInputStream();
            OutputStream out = sock.getOutputStream();

            out.write("{GET:RAND}>>>>>>".getBytes());
            out.flush();

            byte[] buff = new byte[32];
            int n = in.read(buff);
            out.close();
            in.close();
            if (n <= 0) return null;
            return new String(buff, 0, n);
        } catch (IOException e) {
            Log.e(TAG, "", e);
        } finally {
            try {
                if (sock != null) sock.close();
            } catch (IOException e) {

            }
        }

        return null;
    }

    private void request(final String cmd) {
        // The stream is captured now, so the writer thread keeps using it even if disconnect later
        // sets the field to null.
        final OutputStream out = this.out;
        if (out == null) {
            Log.w(TAG, "request: out is null!");
            return;
        }

        new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.w(TAG, "request: " + cmd);
                            // Locking the stream keeps writes from concurrent request threads from
                            // interleaving; commands go out as raw bytes with no separator.
                            synchronized (out) {
                                out.write(cmd.getBytes());
                                out.flush();
                            }

                            lastSend = System.currentTimeMillis();
                        } catch (IOException e) {
                            Log.e(TAG, "", e);
                        }
                    }
                })
                .start();
    }

    private int mainLoop(final String tcpSvr, final String passwd) {
        buffer = new byte[1024];

        Runnable r = new Runnable() {
            @Override
            public void run() {
                isRunning = true;
                while (isRunning) {

                    // The loop retries every second until a code of at least 4 characters arrives.
                    String randCode = getRandCode(tcpSvr);
                    Log.e(TAG, "RandCode: " + randCode);
                    if (randCode == null || randCode.length() < 4) {
                        sleep(1000); // 暂停一秒，再重试
                        continue;
                    }

                    // Both hashes are 32 uppercase hex characters, so the outer MD5 covers 32
                    // characters plus the code.
                    final String auth = getMD5(getMD5(passwd) + randCode);

                    try {
                        Log.w(TAG, "Connecting to " + tcpSvr + " ..");
                        socket = new Socket(Inet4Address.getByName(tcpSvr), 7080);
                        // A 25600 ms read timeout is caught inside the read loop and leaves n at
                        // 0, so a quiet line re-reads instead of reconnecting.
                        socket.setSoTimeout(25600);

                        in = socket.getInputStream();
                        out = socket.getOutputStream();

                        try {
                            JSONObject json = new JSONObject();
                            json.put("cmd", "connect");
                            json.put("auth", auth);

                            // The logon request goes through request, which needs out already
                            // assigned above.
                            request(json.toString());
                        } catch (JSONException e) {
                            Log.e(TAG, "Error connect", e);
                        }

                        // Queues the first keep-alive check, one timerTicks after connecting.
                        handler.sendEmptyMessageDelayed(300, timerTicks);

                        final StringBuffer sb = new StringBuffer();
                        isRecving = true;
                        while (isRecving) {
                            int n = 0;
                            try {
                                lastMs = System.currentTimeMillis();
                                // disconnect sets in to null, so this ends the read loop and
                                // control returns to the isRunning test.
                                if (in == null) break;

                                n = in.read(buffer);
                                // End of stream becomes an IOException so it takes the same
                                // reconnect path as a socket error.
                                if (n == -1) throw new EOFException(); // 读取结束
                            } catch (SocketTimeoutException e) {
                            }

                            if (n == 0) continue;
                            sb.append(new String(buffer, 0, n));

                            // Example: buffered {"ret":0}{"sta gives cut 9, those 9 characters are
                            // removed, and the next call returns 0 because no closing brace has
                            // arrived yet, so {"sta waits for more bytes.
                            while (sb.length() > 0) {
                                String dataStream = sb.toString();
                                int cut = cmdDispatch(out, dataStream);
                                if (cut < 1)
                                    break;

                                if (dataStream.length() > cut)
                                    sb.delete(0, cut);
                                else
                                    sb.setLength(0);
                            }
                        }

                    } catch (IOException e) {
                        // Any I/O failure, including from the socket constructor, lands here; the
                        // outer loop then fetches a fresh code before connecting again.
                        logon = false;
                        teleState = Tele.STATUS_OFFLINE;

                        Log.w(TAG, "disconnect", e);
                        try {
                            if (socket != null) socket.close();
                        } catch (IOException e1) {
                        }

                        sleep(1000); // 暂停一秒，再重连
                    }
                }

                Log.e(TAG, "mainLoop exit!");
            }
        };

        recvThread = new Thread(r);
        recvThread.start();

        return 1;
    }

    /**
     * Returns how many leading characters to drop: -1 for null, the whole length when there is no
     * '{', 0 while the closing '}' is missing, otherwise the index just past it. Example:
     * xx{"ret":403} gives from 2 and returns 13, removing the leading text too. The span ends at
     * the first '}', so only flat objects arrive whole.
     */
    private int cmdDispatch(OutputStream out, String dataStream) {
        if (dataStream == null) return -1;

        final int from = dataStream.indexOf('{');
        if (from < 0) return dataStream.length();

        int to = dataStream.indexOf('}', from);
        to += 1; // end pos
        if (to <= from)
            return 0;

        String resp = dataStream.substring(from, to);
        Log.d(TAG, "resp: " + resp);

        // Exact text comparison, so a reply with other spacing falls through to JSON parsing.
        // Logon moves an offline state to idle but keeps any call state already set.
        if ("{\"ret\":0}".equals(resp)) {
            logon = true;
            if (teleState == Tele.STATUS_OFFLINE)
                teleState = Tele.STATUS_IDLE;

        } else if (!logon && "{\"ret\":403}".equals(resp)) {
            // Counts only before logon; the outer loop stops after the current connection ends.
            isRunning = false;

        } else {
            try {
                JSONObject json = new JSONObject(resp);
                int ret = json.optInt("ret", -99);

                // Only objects without a "ret" key are treated as state events; an unknown state
                // string leaves teleState unchanged.
                if (ret == -99) {
                    String state = json.optString("state", null);
                    if (state != null) {
                        if (Tele.RINGING.equals(state))
                            teleState = Tele.STATUS_RINGING;
                        else if (Tele.TELE_OUTGOING_CALL.equals(state))
                            teleState = Tele.STATUS_DIALING;
                        else if (Tele.OFFHOOK.equals(state))
                            teleState = Tele.STATUS_TALKING;
                        else if (Tele.IDLE.equals(state))
                            teleState = Tele.STATUS_IDLE;

                        String incoming_number = json.optString("incoming_number", null);
                        int sub = json.optInt("subscription_id", -1);

                        long date = json.optLong("date", -1);

                        String record = json.optString("record", null);
                    }
                }
            } catch (JSONException e) {
                Log.d(TAG, "json", e);
            }
        }

        lastRecvd = System.currentTimeMillis();
        // Every piece queues another check, so several can be pending at once; each compares
        // against the latest timestamps.
        handler.sendEmptyMessageDelayed(300, timerTicks);
        return to;
    }

    /**
     * Hashes the UTF-8 bytes into 32 uppercase hex characters; returns null for null input or on
     * any exception.
     */
    private static String getMD5(final String text) {
        if (text == null) return null;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            byte[] digest = md.digest(text.getBytes("UTF-8"));
            StringBuffer sb = new StringBuffer();
            for (byte b : digest) {
                // The high and low nibbles are written separately, so byte 0x0A becomes "0A" and
                // every byte yields two digits.
                sb.append(Integer.toHexString((b & 0xF0) >>> 4).toUpperCase());
                sb.append(Integer.toHexString((b & 0x0F)).toUpperCase());
            }

            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private void sleep(int millis) {
        try {
            // Interruption is swallowed, so interrupting recvThread does not stop its loops.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

}
