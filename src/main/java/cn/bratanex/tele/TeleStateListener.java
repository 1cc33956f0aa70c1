package cn.bratanex.tele;

/**
 * Base listener for telephony events; override the callbacks of interest.
 */
public class TeleStateListener {

	/**
	 * All callbacks are empty, so a subclass overrides only the events it handles and ignores the
	 * rest.
	 */
	public void onCallStateChange(int state, String fromNo, int fileRead) {}
	
	public void onHookStateChange(boolean hookup, boolean isLowEndPort) {}
	
	public void onConnectStateChange(boolean connect) {}
	
	public void onCarrierNetworkChange(String provider, boolean onlyNotify) {}

	public void onDtmfKeyReceive(String key) {}

	public void onCallTimerTicks(int secs, int total) {}

	public void onCallHistorySaved(long starts, String fileUrl) {}

}
