/*
 * Binds to a remote tele service and relays its broadcasts to registered listeners through one
 * process-wide instance. init creates the instance once; the constructor registers a receiver for
 * five actions, starts loading the service and starts a timer thread. TeleReceiver turns each
 * broadcast into listener callbacks, which are posted to the main thread. Call-state broadcasts
 * also update the per-line state and start-time arrays, and these set how often the timer reports
 * elapsed call time. Command methods forward to the service and return a fallback (false, null or
 * STATUS_OFFLINE) while it is unbound or when a remote call fails, and a lost or failed connection
 * is retried through handler message 1.
 */
package cn.bratanex.tele;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.bratanex.tele.ITeleService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>TeleManager</code> define a set of operations on the tele-network.
 *
 */
public class TeleManager {
	private static final String TAG = "BrataNex.TeleManager";

    /**
     * Set once by init; getInstance returns null until init has been called.
     */
    private static TeleManager instance = null;

    private Context mContext;

    /**
     * Static flag read by debugLog; setDebugLevel is the only writer.
     */
    private static boolean debug = false;

    // call-state of each line, from intent Tele#TELE_STATE
    // see: Tele#CALL_STATE_IDLE ...
    private int[] states = new int[6];               // states[subId - Tele#pstnSubId];
    /**
     * Index i covers subscription id pstnSubId + i, so both arrays cover ids 90 to 95. ticks[i]
     * holds the wall-clock ms when states[i] last changed, and the timer reports now minus that
     * value as the elapsed time for the line.
     */
    private long[] ticks = new long[6];               // init is zero ...

    /**
     * Created and started in the constructor after the receiver is registered, and never replaced.
     */
    private TimerThread timer;

    /**
     * Adding, removing and iterating all happen inside synchronized (listeners); every callback
     * loop is posted to mHandler, so listeners run on the main thread.
     */
    private final List<TeleStateListener> listeners;

    /**
     * Bound to the main looper, so every posted listener loop runs on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
        	debugLog(TAG, "handleMessage: what=" + msg.what);
        
            // Message 1 is the reconnect request, sent after a disconnect or after a failed start.
            if (msg.what == 1) {
            	loadTeleService("post");
            }
        }
    };


    /**
     * Helper function
     */
    private static void waitMs(Object waitObject, long ms) {
        // Returns on timeout, notify or interrupt. An interrupt is logged and swallowed, so the
        // timer loop keeps running.
        try {
            synchronized (waitObject) {    // Note : WAIT start >>> !!!!
                waitObject.wait(ms);
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException", e);
        }
    }


    public static void init(Context context) {
        // Later calls are ignored, even when they pass a different context.
        if (instance != null) return;

        debugLog(TAG, "init ...");

        instance = new TeleManager(context);
    }


    public static TeleManager getInstance() {
        return instance;
    }


    /**
     * Static delegate, so it works before init.
     */
    public static void setAuth(String auth) {
        TeleSettings.setAuth(auth);
    }


    /**
     *	Debug usage: set debug level.
     */
    public static void setDebugLevel(int level) {
        // Any positive level turns logging on; zero or a negative level turns it off.
        debug = level > 0;
    }


    /**
     * True from the start/bind request until onServiceConnected. It stops loadTeleService from
     * issuing a second start and bind while one is pending.
     */
    private boolean loading = false;
    // the tele remote service to control the network
    private ITeleService teleService;

    private ServiceConnection tele = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Clearing the flag here lets a later disconnect trigger a fresh load.
            loading = false;

            debugLog(TAG, "onServiceConnected: " + className.getClassName());

            // We've bound to Tele, cast the IBinder and get Tele instance
            teleService = ITeleService.Stub.asInterface(service);

            // If no listener is registered yet, listen() reports the connection itself because
            // teleService is then non-null.
            if (teleService != null && listeners.size() > 0) mHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (listeners) {
                        for (TeleStateListener listener : listeners) {
                            listener.onConnectStateChange(true);
                        }
                    }
                }});
        }

        public void onServiceDisconnected(ComponentName className) {
            debugLog(TAG, "onServiceDisconnected: " + className.getClassName());

            // With the proxy gone, every command method returns its fallback until the service
            // binds again.
            teleService = null;

            if (listeners.size() > 0) mHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (listeners) {
                        for (TeleStateListener listener : listeners) {
                            listener.onConnectStateChange(false);
                        }
                    }
                }});

            // The handler turns this into loadTeleService("post"). loading is already false at
            // this point, so the start and bind are reissued.
            mHandler.sendEmptyMessage(1);
        }};


    /**
     * Last hook status seen. It starts at -1, so a broadcast without the extra (default -1) is
     * dropped, as is any repeat of the current status.
     */
    private static int hookSave = -1;

    /**
     *	Receive tele broadcasts and dispatch them to the listeners.
     */
    private class TeleReceiver extends BroadcastReceiver {

        /**
         * Dispatches on the action; each branch reads its own extras and posts one callback loop
         * to the main thread.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Tele.TELE_STATE.equals(intent.getAction())) {
                String state = intent.getStringExtra("state");
                int callState;
                // An unrecognised state maps to -1. It is still stored for a tracked line, where
                // the timer treats it like idle, but it is not sent to listeners.
                if (Tele.RINGING.equals(state)) {
                    callState = Tele.CALL_STATE_RINGING;
                } else if (Tele.OFFHOOK.equals(state)) {
                    callState = Tele.CALL_STATE_OFFHOOK;
                } else if (Tele.IDLE.equals(state)) {
                    callState = Tele.CALL_STATE_IDLE;
                } else if (Tele.SAVE.equals(state)) {
                    callState = Tele.CALL_STATE_SAVE;
                } else {
                    callState = -1;   // unknown ...
                }

                final String number = intent.getStringExtra("incoming_number");
                // The extra is read as a long and narrowed to int. A missing extra gives -1, which
                // falls outside the tracked range of 90 to 95.
                final int subId = (int) intent.getLongExtra("subscription_id", -1);
                final long date = intent.getLongExtra("date", -1);			// for state SAVED
                final String rec = intent.getStringExtra("record");			// for state SAVED
                final int state_call = callState;

                // set timer
                if (subId >= Tele.pstnSubId && subId < Tele.pstnSubId + states.length && states[subId - Tele.pstnSubId] != state_call) {

                    // Only runs for a tracked line whose stored state differs. SAVE is stored as
                    // IDLE, so saving the history stops that line's timer. Example: subId 91 goes
                    // OFFHOOK, so index 1 gets state 2 and ticks[1] becomes now.
                    states[subId - Tele.pstnSubId] = (state_call == Tele.CALL_STATE_SAVE ? Tele.CALL_STATE_IDLE : state_call);
                    ticks[subId - Tele.pstnSubId] = System.currentTimeMillis();

                    // Any line above idle (ringing, offhook or dialing) selects 500 ms ticks.
                    // Example: states {0,2,0,0,0,0} gives 500; once all lines are back at 0 the
                    // delay becomes 10,000,000, and the timer stops posting ticks.
                    int delay = 10000000;            // sleep time ...
                    for (int i = 0; i < states.length; i++) {
                        if (states[i] > Tele.CALL_STATE_IDLE) delay = 500;
                    }

                    timer.setDelay(delay);

                    debugLog(TAG, (subId - Tele.pstnSubId) + ", setDelay=" + delay + ", " + state_call);
                }

                debugLog(TAG, Tele.TELE_STATE + ": " + listeners.size() + ", "
                		+ state + ", " + number + ", " + subId + ", " + date + ", " + rec);

                // SAVE goes to onCallHistorySaved with the date and record extras; every other
                // known state goes to onCallStateChange with the number and subId.
                if (state_call >= 0 && listeners.size() > 0) mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (listeners) {
                            for (TeleStateListener listener : listeners) {
                                if (state_call == Tele.CALL_STATE_SAVE) {
                                    listener.onCallHistorySaved(date, rec);
                                } else {
                                    listener.onCallStateChange(state_call, number, subId);
                                }
                            }
                        }
                    }});
            } else if (Tele.TELE_OUTGOING_CALL.equals(intent.getAction())) {
                // Tele.CALL_STATE_DIALING
                String state = intent.getStringExtra("state");
                // The state extra is only logged, and listeners always receive CALL_STATE_DIALING.
                // This branch does not touch states or ticks, so dialing alone does not start the
                // timer.
                final String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                final int subId = (int) intent.getLongExtra("subscription_id", -1);

                debugLog(TAG, Tele.TELE_OUTGOING_CALL + ": " + listeners.size() + ", "
                		+ state + ", " + number + ", " + subId);

                if (listeners.size() > 0) mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (listeners) {
                            for (TeleStateListener listener : listeners) {
                                listener.onCallStateChange(Tele.CALL_STATE_DIALING, number, subId);
                            }
                        }
                    }});
            } else if (Tele.HOOK_CTRL.equals(intent.getAction())) {
                int hookstatus = intent.getIntExtra("hookstatus", -1);
                if (hookstatus == hookSave) return;

                hookSave = hookstatus;

                // Only status 1 counts as hook up; 0 or any other value reports false.
                final boolean hookUp = hookstatus == 1;
                final boolean talking = intent.getBooleanExtra("talking", false);

                debugLog(TAG, Tele.HOOK_CTRL + ": " + listeners.size() + ", " + hookUp + ", " + talking);

                if (listeners.size() > 0) mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (listeners) {
                            for (TeleStateListener listener : listeners) {
                                listener.onHookStateChange(hookUp, talking);
                            }
                        }
                    }});
            } else if (Tele.LINE_ACTION.equals(intent.getAction())) {
                final String line = intent.getStringExtra("type");
                final String status = intent.getStringExtra("status");
                final String state = intent.getStringExtra("reason");
                // Connected only when the status is exactly "CONNECTED"; the reason extra is only
                // logged.
                final boolean connect = "CONNECTED".equals(status);

                debugLog(TAG, Tele.LINE_ACTION + ": " + listeners.size() + ", "
                		+ line + ", " + status + ", " + state);

                if (listeners.size() > 0) mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (listeners) {
                            for (TeleStateListener listener : listeners) {
                                listener.onCarrierNetworkChange(line, connect);
                            }
                        }
                    }});
            } else if (Tele.VTS_EVENT.equals(intent.getAction())) {
                // The key string is passed on as received, null included.
                final String vts = intent.getStringExtra("vtskey");

                debugLog(TAG,Tele.VTS_EVENT + ": " + listeners.size() + ", VTS" + vts);

                if (listeners.size() > 0) mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (listeners) {
                            for (TeleStateListener listener : listeners) {
                                listener.onDtmfKeyReceive(vts);
                            }
                        }
                    }});
            }
        }}

    /**
     * Loops while isRunning. On each pass it posts onCallTimerTicks for every non-idle line when
     * the delay is below 1,000,000 ms, then waits delayMs. setDelay and exit call notify to cut a
     * long wait short.
     */
    private class TimerThread extends Thread {

        /**
         * Stays 1000 until the first tracked state change. Ticks posted while every state is 0
         * produce no callbacks.
         */
        private volatile int delayMs = 1000;

        /**
         * Expected wake time. setDelay uses it to decide whether waking the thread early is worth
         * it.
         */
        private volatile long msNext;
        private volatile boolean isRunning;
        private volatile boolean isWaiting;

        void setDelay(int ms) {
            // Wakes the thread only for a short delay (below 100000), only when the pending wake
            // is more than the new delay plus 500 ms away, and only when the thread is waiting.
            // Example: waiting on 10,000,000 with setDelay(500) notifies, so ticks begin at once.
            // Switching back to 10,000,000 does not notify; the current 500 ms wait finishes and
            // the next pass reads the new delay.
            if (delayMs == ms) return;
                delayMs = ms;

            // re-notify to wakeup ...
            if (ms < 100000 && msNext > System.currentTimeMillis() + delayMs + 500 && isWaiting) {
                synchronized (this) {
                    notify();
                }
            }
        }

        void exit() {
            // Checked at the top of the loop and again after posting, so the thread ends on its
            // next pass.
            isRunning = false;

            if (isWaiting) {
                synchronized (this) {
                    notify();
                }
            }
        }

        TimerThread() {}

        @Override
        public void run() {
            isRunning = true;

            while (isRunning) {
                // Cleared on waking, so setDelay and exit skip notify while the thread is busy.
                isWaiting = false;

                long msNow = System.currentTimeMillis();

                // The 1,000,000 threshold separates the idle sleep from active ticking. Elapsed
                // time is computed when the runnable runs on the main thread, not when it is
                // posted.
                if (delayMs < 1000000 && listeners.size() > 0) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (listeners) {
                                for (TeleStateListener listener : listeners) {
                                    for (int i = 0; i < states.length; i++) {
                                        if (states[i] > Tele.CALL_STATE_IDLE) {
                                            // Elapsed ms since the line changed state, cast to
                                            // int. Example: ticks[i] 1000 and now 4500 give 3500.
                                            listener.onCallTimerTicks(states[i], (int) (System.currentTimeMillis() - ticks[i]));
                                        }
                                    }
                                }
                            }
                        }
                    });
                }

                if (! isRunning) break;

                // Recorded before waiting so setDelay can compare against it.
                msNext = msNow + delayMs;

                synchronized (this) {
                    // waitMs locks the same monitor again (reentrant). wait releases it, so a
                    // notify from setDelay or exit can get in.
                    isWaiting = true;
                    waitMs(TimerThread.this, delayMs);
                }
            }

            debugLog(TAG, "TimerThread: exit.");
        }}

    /**
     *	Add one listener to monitor event callbacks.
     */
    public void listen(TeleStateListener listener) { synchronized (listeners) {
        // replace any listener of the same class
        String class_name = listener.getClass().getName();
        // Keeps at most one listener per runtime class: any listener whose class name matches is
        // removed. The loop runs backwards so removals do not shift entries not yet visited.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (class_name.equals(listeners.get(i).getClass().getName())) {
                listeners.remove(i);
            }
        }

        listeners.add(listener);

        // This callback runs synchronously on the caller's thread, not through mHandler.
        if (teleService != null) listener.onConnectStateChange(true);
    }}



    /**
     *	Private constructor.
     */
    private TeleManager(Context context) {
        // The singleton keeps the application context, not the caller's context.
        mContext = context.getApplicationContext();

        listeners = new ArrayList<TeleStateListener>();

        // Lists the five actions that TeleReceiver handles; any other action would not be
        // delivered.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Tele.LINE_ACTION);
        filter.addAction(Tele.HOOK_CTRL);
        filter.addAction(Tele.TELE_STATE);
        filter.addAction(Tele.TELE_OUTGOING_CALL);
        filter.addAction(Tele.VTS_EVENT);
        BroadcastReceiver receiver = new TeleReceiver();
        context.registerReceiver(receiver, filter);

        // Starts the first connection attempt; the result arrives later through the
        // ServiceConnection.
        loadTeleService("init");

        // Start the call timer.
        timer = new TimerThread();
        timer.start();
    }

    private void loadTeleService(String called) {
        // Returns without doing anything if the service is already bound or a bind is pending.
        if (teleService != null) return;

        if (loading) return;

        loading = true;

        try {
            Intent service = new Intent();
            service.setAction("com.bratanex.tele.TeleService");
            service = new Intent(getExplicitIntent(mContext, service));
            // A null ComponentName from startService means no service was started, so another
            // attempt is made after 1000 ms through message 1.
            if (null == mContext.startService(service)) {
                loading = false;   // failed !!!
                mHandler.sendEmptyMessageDelayed(1, 1000);
            } else {
                mContext.bindService(service, tele, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
            // Any exception, including one raised while building the explicit intent, is logged
            // and leads to a retry after 1000 ms.
            Log.w(TAG, "loadTeleService", e);

            loading = false;   // failed !!!
            mHandler.sendEmptyMessageDelayed(1, 1000);
        }
    }


    /**
     *	Create an explicit intent.
     *
     *	@return an explicit intent, or null if create failed.
     */
    private static Intent getExplicitIntent(Context context, Intent implicitIntent) {
        List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentServices(implicitIntent, 0);
        // Requires exactly one matching service; no match or several matches give null.
        if (null == resolveInfo || resolveInfo.size() != 1) return null;

        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);

        // The copy keeps the action and adds the resolved component.
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);

        return explicitIntent;
    }

    /**
     *	Return whether the <code>teleSettings(String option)</code> API is supported or not.
     *
     *	@return whether the API's support or not
     */
    public boolean isSettingsApiSupported() {
        if (teleService == null) {
            return false;
        } else
        try {
        	// Sends an empty JSON object and reports support when the service answers false.
        	return !teleService.handlePinMmi("{}");
        } catch (RemoteException e) {
            Log.e(TAG, "teleSettings", e);
        	return false;
        }
    }


    /**
     *	Try to change the tele-network settings (call divert, call forwarding).
     *
     *	@return the result of the operation, or <code>false</code> if the service is unavailable.
     */
    public boolean teleSettings(String option) {
        if (teleService == null) {
        	return false;
        } else
        try {
            // The option string is passed to the service unchanged and its boolean result
            // returned.
            return teleService.handlePinMmi(option);
        } catch (RemoteException e) {
            Log.e(TAG, "teleSettings", e);
            return false;
        }
    }


    /**
     *	Get current call state of the tele device.
     *
     *	@return Tele#STATUS_OFFLINE, Tele#STATUS_IDLE, Tele#STATUS_RINGING, Tele#STATUS_DIALING, Tele#STATUS_TALKING ...
     */
    public int getTeleState() {
        if (teleService == null) {
        	return Tele.STATUS_OFFLINE;
        } else
        try {
            // The service's value is returned as is; -1 (STATUS_OFFLINE) means unbound or a remote
            // failure.
            return teleService.getCallState();
        } catch (RemoteException e) {
            Log.e(TAG, "getTeleState", e);
            return Tele.STATUS_OFFLINE;		//  ERROR
        }
    }

    /**
     *	Return the call state of the specify line.
     * <p>Acceptable parameters to this method are:
     * <li>#Tele.sip, #Tele.pstn, null, "sip2" ...</li>
     *
     *	@return the state of the line, or Tele#STATUS_OFFLINE on error
     */
    public int getTeleState(String line) {
        if (teleService == null) {
        	return Tele.STATUS_OFFLINE;
        } else
        try {
            // The line name is passed through, null included, and the service decides the meaning.
            return teleService.getTeleState(line);
        } catch (RemoteException e) {
            Log.e(TAG, "getTeleState", e);
            return Tele.STATUS_OFFLINE;		//  ERROR
        }
    }


    /**
     *	Dials a number.If a number and a line is given, the call will be made over the specified line.
     * <p>Acceptable parameter to this method are:
     * <li>1 for Tele#pstn,
     * <li>N + 1 for Tele#sip + N,
     * <li>any other value to dial without a line prefix.
     *
     * This function send a call request to system tele-network adapter.
     */
    public void dialNumber(String number, int slot) {
        // Example with number "123": slot 1 gives "pstn:123", slot 3 gives "sip2:123", and slot 0
        // or a negative slot leaves "123" unchanged.
        if (slot == 1) { // Tele.pstnPhoneId ...
            number = Tele.pstn + ":" + number;
        } else if (slot > 1) {
            number = Tele.sip + (slot - 1) + ":" + number;
        }

        dialNumber(number);
    }

    /**
     *	Dials a number.
     * <p>Acceptable parameter to this method are:
     * <li>null
     * <li>the string is like <code>"pstn:" + number</code>
     * <li>the string is like <code>"sip"(or"sipN":N=1,2,3) + ":" + number</code>
     * This function send a call request to system tele-network adapter.
     */
    public void dialNumber(String number) {
       // Does nothing while unbound; a remote failure is only logged, so the caller gets no result
       // either way.
       if (teleService != null) {
    	   try {
    		   teleService.call(number);
           } catch (RemoteException e) {
           	   Log.e(TAG, "RemoteException", e);
           }
      }
    }


    /**
     *	Answers a ringing call.
     *
     */
    public void answerRingingCall() {
        if (teleService != null) {
         	try {
         		teleService.answerRingingCall();
           } catch (RemoteException e) {
           	   Log.e(TAG, "RemoteException", e);
            }
        }
    }

    /**
     *	Disconnects the current call.
     *
     */
    public boolean endCall() {
        if (teleService == null) {
            return false;
        } else
        try {
            // Returns the service's own result; false also covers unbound and remote failure.
            return teleService.endCall();
        } catch (RemoteException e) {
            Log.e(TAG, "endCall", e);
            return false;
        }
    }

    /**
     *	Send dtmf keys
     *
     */
    public void teleSendKey(String key) {
    	// DTMF keys go through the dial path with a "VTS" prefix; key "5" becomes "VTS5".
    	dialNumber("VTS" + key);
    }

    /**
     *	Mute the ringer.
     *
     *	@return true on success
     */
    public boolean teleRingOff() {
        if (teleService != null) {
            try {
                teleService.silenceRinger();
            } catch (RemoteException e) {
                Log.e(TAG, "teleRingOff", e);
            }
        }

        // Returns true whether or not the service is bound and whether or not the call succeeded.
        return true;
    }



    /**
     *	Mute the microphone.
     *
     *	@return true on success
     */
    public boolean setMicphoneMute(boolean mute) {
        if (teleService == null) {
            return false;
        } else
        try {
            // Mute is sent as the command "mute_on" or "mute_off" through the same call as
            // teleSettings.
            return teleService.handlePinMmi(mute ? "mute_on" : "mute_off");
        } catch (RemoteException e) {
            Log.e(TAG, "setMicphoneMute", e);
            return false;
        }
    }


    /**
     *	Start voice call recording.
     */
    public void startRecording() {
        if (teleService != null) {
            try {
                // The service's result is ignored.
                teleService.handlePinMmi("rec_on");
            } catch (RemoteException e) {
                Log.e(TAG, "startRecording", e);
            }
        }
    }


    /**
     *	Stop voice call recording.
     */
    public void stopRecording() {
        if (teleService != null) {
            try {
                // The service's result is ignored, as in startRecording.
                teleService.handlePinMmi("rec_off");
            } catch (RemoteException e) {
                Log.e(TAG, "stopRecording", e);
            }
        }
    }

    /**
     *	Clean the missed calls notification mark.
     */
    public void cancelMissedCalls() {
        if (teleService != null) {
            try {
                // Failures are only logged.
                teleService.cancelMissedCallsNotification();
            } catch (RemoteException e) {
                Log.e(TAG, "cancelMissedCalls", e);
            }
        }
    }

    /**
     * 通知通话界面环境改变是否是免提
     * @param handfreeFlag true: 是, false: 否
     */
    public void setHandfreeFlag(boolean handfreeFlag) {
        if (teleService != null) {
            try {
                // Sends "handfree:on" or "handfree:off" through callManage; the reply is ignored.
                teleService.callManage("handfree:" + (handfreeFlag ? "on" : "off"));
            } catch (RemoteException e) {
                Log.e(TAG, "", e);
            }
        }
    }

    /**
     * 取本地数据
     * @param key: 键
     *
     * @return 如果成功返回字符txt或json，否则返回null
     */
    public String getLocal(String key) {
        if (teleService != null) {
            try {
              // The key goes after the "getlocal:" prefix, and the service's reply is returned
              // unchanged.
              return teleService.callManage("getlocal:" + key);
             } catch (RemoteException e) {
                Log.e(TAG, "", e);
                return null;
            }
        }

        return null;
    }

    public String getUiInfoDelays(String param) {
        if (teleService != null) {
            try {
                // A remote failure falls through to the null return below.
                return teleService.callManage("info_delays:" + param);
            } catch (RemoteException e) {
                Log.e(TAG, "getUiInfoDelays", e);
            }
        }

        return null;
    }

    /**
     * 切换到系统通话界面
     *
     * @return 如果成功返回true，否则返回false
     */
    public boolean switchToSysCallUI() {
        if (teleService != null) {
            try {
                // True only when the service replies exactly "OK"; any other reply, including
                // null, gives false.
                return Tele.OK.equals(teleService.callManage("incallui"));
            } catch (RemoteException e) {
                Log.e(TAG, "", e);
            }
        }

        return false;
    }

    public String getContact(String number) {
        if (teleService != null) {
            try {
                // The number goes after the "get_contact:" prefix; the reply is returned as is.
                return teleService.userManage("get_contact:" + number);
            } catch (RemoteException e) {
                Log.e(TAG, "getContact", e);
            }
        }

        return null;
    }


    public String updateNote(int version, long id, String note) {
        if (teleService != null) {
            try {
                // Builds a payload with type set to version, plus id and note, and sends it after
                // "update_note:". A JSON failure or remote failure is logged and null returned.
                JSONObject json = new JSONObject();

                json.put("type", version);
                json.put("id", id);
                json.put("note", note);

                return teleService.userManage("update_note:" + json.toString());
            } catch (JSONException e) {
                Log.e(TAG, "", e);
            } catch (RemoteException e) {
                Log.e(TAG, "updateNote", e);
            }
        }

        return null;
    }

    private static void debugLog(String tag, String text) {
        // Logs at debug level only while debug is on.
        if (debug) Log.d(tag, text);
    }
}
