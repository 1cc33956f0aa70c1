/*
 * Supplies empty default callbacks for telephony events: call, hook and connection state, carrier
 * network, DTMF keys, call timer ticks and saved call history; subclasses override only the events
 * they need.
 */
package cn.bratanex.tele;

/**
 * Base listener for telephony events; override the callbacks of interest.
 */
public class TeleStateListener {

	public void onCallStateChange(int state, String number, int subId) {}
	
	public void onHookStateChange(boolean hookUp, boolean talking) {}
	
	public void onConnectStateChange(boolean connect) {}
	
	public void onCarrierNetworkChange(String line, boolean connect) {}

	public void onDtmfKeyReceive(String key) {}

	public void onCallTimerTicks(int callState, int ticks) {}

	public void onCallHistorySaved(long date, String record) {}

}
