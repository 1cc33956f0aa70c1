package cn.bratanex.tele;

/**
 * <code>Tele</code> define tele-network constants.
 *
 */
public class Tele {

    /**
     * Broadcast action for tele status changes (RINGING, OFFHOOK, IDLE).
     * <p>Compatible phone-side service, other action will not work.
     */
    public static final String TELE_STATE = "android.intent.action.PHONE_STATE2";

    /**
     * Broadcast action for outgoing number event.
     * <p>compatible phone-side service
     */
    public static final String TELE_OUTGOING_CALL = "android.intent.action.NEW_OUTGOING_CALL2";

    /**
     * Broadcast action reporting hook state changes.
     *
     * @see TeleManager#init(android.content.Context)
     */
    public static final String HOOK_CTRL = "bratanex.tele.HOOK_CTRL";
    /**
     * action report carrier-network state.
     */
    public static final String LINE_ACTION = "bratanex.tele.LINE_ACTION";
    /**
     * action reported when a DTMF key is received.
     */
    public static final String VTS_EVENT = "bratanex.tele.VTS_EVENT";
    /**
     * RINGING : carrier network incoming.
     */
    public static final String RINGING = "RINGING";
    /**
     * OFFHOOK : line to carrier network is active.
     */
    public static final String OFFHOOK = "OFFHOOK";
    /**
     * IDLE : line to carrier network is ended.
     */
    public static final String IDLE = "IDLE";
    /**
     * SAVE : call history saved.
     */
    public static final String SAVE = "SAVE";

    // call-state for intent "android.intent.action.PHONE_STATE2"
	public static final int CALL_STATE_IDLE = 0;
	
	/**
	 * Stored per line in TeleManager; any stored value above CALL_STATE_IDLE keeps the call timer
	 * ticking every 500 ms.
	 */
	public static final int CALL_STATE_RINGING = 1;
	
    public static final int CALL_STATE_OFFHOOK = 2;
    
    /**
     * Only reported for the outgoing-call broadcast and never stored per line, so dialing alone
     * does not start the call timer.
     */
    public static final int CALL_STATE_DIALING = 3;

    /**
     * Passed to listeners as a history-saved event, but stored per line as CALL_STATE_IDLE.
     */
    public static final int CALL_STATE_SAVE = 4;

 
    // more carrier network state.
    public static final String DISABLED = "DISABLED";

    public static final String ERROR = "ERROR";

    public static final String PSTN = "PSTN";

    public static final String SIP = "SIP";

    /**
     * A system call-UI switch counts as successful only on this exact reply.
     */
    public static final String OK = "OK";

    // network status of tele device.
    // \see: TeleManager#getTeleState()
    public static final int STATUS_OFFLINE = -1;

    public static final int STATUS_IDLE = 0;

    public static final int STATUS_RINGING = 1;

    public static final int STATUS_DIALING = 2;

    public static final int STATUS_TALKING = 3;

    public static final int STATUS_ENDING = 4;
    
    public static final int STATUS_VTSDIALING = 5;
    
    public static final int STATUS_HOLD = 0x10;
    
    public static final int STATUS_RINGBACK = 0x11;

    // sim-slots of tele device.
    public static final String sip = "sip";

    /**
     * Used as dial prefixes: "pstn:" + number, or "sip" + N + ":" + number.
     */
    public static final String pstn = "pstn";

    public static final int sip1SubId = 91;

    /**
     * TeleManager indexes its per-line arrays by subId minus this value, so 90 maps to 0 and 91 to
     * 1.
     */
    public static final int pstnSubId = 90;


    public static final String LOCALHOST = "127.0.0.1";
    
}
