/*
 * Stand-in for the phone's telephony service, a system app of the device that is not rebuilt here.
 * It keeps its own lines, settings and call history, answers from them, records each request it
 * gets, and sends the phone's broadcasts through the app's Context.
 */
package com.bratanex.tele;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import cn.bratanex.tele.Tele;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TeleService extends ITeleService.Stub {
    public static final String ACTION = "com.bratanex.tele.TeleService";
    public static final ComponentName COMPONENT = new ComponentName("com.bratanex.tele", ACTION);
    private static final List<String> ACTIONS = Arrays.asList("callui", "hookui", "setlocal", "autorec",
            "vomail", "hide_number", "syskey_ctrl", "statusbar", "pkginstall", "set_led");

    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Context context;
    private final int[] lines = new int[6];            // Tele.STATUS_* of line subId - Tele.pstnSubId
    private final String[] numbers = new String[6];
    private final long[] since = new long[6];
    private final Map<String, String> local = new ConcurrentHashMap<>();
    private final List<JSONObject> history = new CopyOnWriteArrayList<>();
    private long lastId;

    public TeleService(Context context) {
        this.context = context;
    }

    // Phone events that a person causes.

    public void ring(String number) {
        numbers[0] = number;
        local.put("ringer", "on");
        setLine(0, Tele.STATUS_RINGING, Tele.RINGING);
    }

    public void hook(boolean offHook, boolean talking) {
        context.sendBroadcast(new Intent(Tele.HOOK_CTRL).putExtra("hookstatus", offHook ? 1 : 0).putExtra("talking", talking));
    }

    public void line(String type, boolean connected, String reason) {
        context.sendBroadcast(new Intent(Tele.LINE_ACTION).putExtra("type", type)
                .putExtra("status", connected ? "CONNECTED" : "DISCONNECTED").putExtra("reason", reason));
    }

    public void vts(String key) {
        context.sendBroadcast(new Intent(Tele.VTS_EVENT).putExtra("vtskey", key));
    }

    // ITeleService

    @Override
    public void call(String number) {
        requests.add("call " + number);
        place(number);
    }

    @Override
    public void dial(String number) {
        requests.add("dial " + number);
        place(number);
    }

    /** A bare number or "line:number" starts an outgoing call; "VTS..." are DTMF keys on the busy line. */
    private void place(String number) {
        if (number.startsWith("VTS")) return;
        int colon = number.indexOf(':');
        int i = colon < 0 ? 0 : lineIndex(number.substring(0, colon));
        if (i < 0) return;
        numbers[i] = number.substring(colon + 1);
        context.sendBroadcast(intent(Tele.TELE_OUTGOING_CALL, i).putExtra(Intent.EXTRA_PHONE_NUMBER, numbers[i]));
        setLine(i, Tele.STATUS_TALKING, Tele.OFFHOOK);
    }

    @Override
    public void answerRingingCall() {
        requests.add("answerRingingCall");
        int i = busyLine(Tele.STATUS_RINGING);
        if (i >= 0) setLine(i, Tele.STATUS_TALKING, Tele.OFFHOOK);
    }

    @Override
    public synchronized boolean endCall() {
        requests.add("endCall");
        int i = busyLine(-1);
        if (i < 0) return false;
        if (lines[i] == Tele.STATUS_RINGING) local.merge("missed", "1", (a, b) -> String.valueOf(Integer.parseInt(a) + 1));
        setLine(i, Tele.STATUS_IDLE, Tele.IDLE);
        lastId = Math.max(System.currentTimeMillis(), lastId + 1);
        String record = "on".equals(local.get("rec")) ? lastId + ".amr" : null;
        try {
            history.add(new JSONObject().put("id", lastId).put("number", numbers[i]).put("record", record));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        context.sendBroadcast(intent(Tele.TELE_STATE, i).putExtra("state", Tele.SAVE)
                .putExtra("incoming_number", numbers[i]).putExtra("date", lastId).putExtra("record", record));
        return true;
    }

    @Override
    public void silenceRinger() {
        requests.add("silenceRinger");
        local.put("ringer", "off");
    }

    @Override
    public void cancelMissedCallsNotification() {
        requests.add("cancelMissedCallsNotification");
        local.put("missed", "0");
    }

    @Override
    public int getCallState() {
        return Arrays.stream(lines).max().getAsInt();
    }

    @Override
    public int getTeleState(String line) {
        if (line == null) return getCallState();
        int i = lineIndex(line);
        return i < 0 ? Tele.STATUS_OFFLINE : lines[i];
    }

    @Override
    public boolean handlePinMmi(String option) {
        requests.add("handlePinMmi " + option);
        if (option.matches("(rec|mute)_(on|off)")) {
            String[] keyValue = option.split("_");
            local.put(keyValue[0], keyValue[1]);
            return true;
        }
        try {
            JSONObject json = new JSONObject(option);
            String action = json.optString("action");
            if (!ACTIONS.contains(action)) return false;
            local.put(json.optString("key", action), option);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    public String callManage(String option) {
        requests.add("callManage " + option);
        String arg = option.substring(option.indexOf(':') + 1);
        switch (option.split(":")[0]) {
            case "handfree":
                local.put("handfree", arg);
                return Tele.OK;
            case "getlocal":
                return local.get(arg);
            case "info_delays":         // how long line ARG has been in its state, in ms
                int i = lineIndex(arg);
                return i < 0 ? null : String.valueOf(System.currentTimeMillis() - since[i]);
            case "incallui":
                return getCallState() == Tele.STATUS_IDLE ? Tele.ERROR : Tele.OK;
            default:
                return null;
        }
    }

    @Override
    public String userManage(String option) {
        requests.add("userManage " + option);
        String arg = option.substring(option.indexOf(':') + 1);
        try {
            JSONObject note = option.startsWith("update_note:") ? new JSONObject(arg) : null;
            for (int i = history.size() - 1; i >= 0; i--) {
                JSONObject entry = history.get(i);
                if (option.startsWith("get_contact:") && arg.equals(entry.optString("number"))) {
                    return entry.toString();
                }
                if (note != null && entry.getLong("id") == note.optLong("id")) {
                    return entry.put("note", note.optString("note")).toString();
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return null;
    }

    private static int lineIndex(String line) {
        if (Tele.pstn.equals(line)) return 0;
        if (Tele.sip.equals(line)) return 1;
        return line != null && line.matches("sip[1-5]") ? line.charAt(3) - '0' : -1;
    }

    /** The first line in the given state, or not idle for -1; -1 when none. */
    private int busyLine(int status) {
        for (int i = 0; i < lines.length; i++) {
            if (status < 0 ? lines[i] != Tele.STATUS_IDLE : lines[i] == status) return i;
        }
        return -1;
    }

    private Intent intent(String action, int i) {
        return new Intent(action).putExtra("subscription_id", (long) (Tele.pstnSubId + i));
    }

    private void setLine(int i, int status, String state) {
        lines[i] = status;
        since[i] = System.currentTimeMillis();
        context.sendBroadcast(intent(Tele.TELE_STATE, i).putExtra("state", state).putExtra("incoming_number", numbers[i]));
    }
}
