package cn.bratanex.tele;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each setter builds one JSON request carrying an "action" and the current auth value, sends it
 * through TeleManager.teleSettings, and returns false when no manager instance exists or the JSON
 * cannot be built.
 */
public class TeleSettings {
	private static final String TAG = "BrataNex.TeleSettings";
	/**
	 * Sent as "auth" in every request; requests built before setAuth runs carry this initial
	 * value.
	 */
	private static String pkgauth = "PKG_AUTH_PLACEHOLDER";
	
	/**
	 * Affects only requests built after this call, since each method reads pkgauth when it builds
	 * its JSON.
	 */
	static void setAuth(String pkg) {
		pkgauth = pkg;
	}
	
	/**
	 * Customize MO/MT CallUI of phone
	 * 
	 * @param ctrl - hook control value
	 * @param uiName - Activity class name, DISABLED is valid value
	 * @return true indicates successful
	 */
	public static boolean setMyCallUi(int ctrl, String uiName) {
		
		TeleManager mgr = TeleManager.getInstance();
		if (mgr==null)
			return false;
		
		try {
			JSONObject json = new JSONObject();
			json.put("action", "callui");
			json.put("auth", pkgauth);
			// DISABLED is swapped for a real activity class name, so the service always receives a
			// class name rather than the keyword.
			if (Tele.DISABLED.equals(uiName)) {
				uiName = "cn.bratanex.tele.NullActivity";
			}
			
			json.put("hookCtrl", ctrl);
			// A null name is sent as an empty string rather than leaving the key out.
			json.put("activity", uiName==null ? "" : uiName);
			return mgr.teleSettings(json.toString());
			
		} catch (JSONException e) {
			Log.e(TAG, "", e);
		}
		
		return false;
	}
	
	/**
	 * Customize OnHOOK UI
	 * 
	 * @param uiName - Activity class name
	 * @return true indicate successful
	 */
	public static boolean setMyHookupUi(String uiName) {
		TeleManager mgr = TeleManager.getInstance();
		if (mgr==null)
			return false;
		
		try {
			JSONObject json = new JSONObject();
			json.put("action", "hookui");
			json.put("auth", pkgauth);
			// A null name is sent as an empty string, as in setMyCallUi.
			json.put("activity", uiName==null ? "" : uiName);
			return mgr.teleSettings(json.toString());
			
		} catch (JSONException e) {
			Log.e(TAG, "", e);
		}
		
		return false;
	}
	
	/**
	 * Set the local calling prefix code of your mobile, e.g, +86, +8765
	 * 
	 * @param localCode - local prefix code
	 * @return true indicates successful
	 */
	public static boolean setLocalCode(String localCode) {
		TeleManager mgr = TeleManager.getInstance();
		if (mgr==null)
			return false;
		
		try {
			JSONObject json = new JSONObject();
			json.put("action", "setlocal");
			json.put("auth", pkgauth);
			// A null localCode leaves the "local" key out, because JSONObject.put with a null
			// value removes the key.
			json.put("local", localCode);
			return mgr.teleSettings(json.toString());
			
		} catch (JSONException e) {
			Log.e(TAG, "", e);
		}
		
		return false;
	}
	
	/**
	 * Tell TeleService how to deal with recording mode
	 * 
	 * @param autorec true to record automatically
	 * @return true indicates successful
	 */
	public static boolean setAutoRecord(boolean autorec) {
		TeleManager mgr = TeleManager.getInstance();
		if (mgr==null)
			return false;
		
		try {
			JSONObject json = new JSONObject();
			json.put("action", "autorec");
			json.put("auth", pkgauth);
			json.put("autorec", autorec);
			return mgr.teleSettings(json.toString());
			
		} catch (JSONException e) {
			Log.e(TAG, "", e);
		}
		
		return false;
	}
	
	/**
	 * Turn on/off the voice mail prompt for missed calls.
	 * 
	 * @param vomail - false to turn off
	 * @param delays - delay ringing time(secs)
	 * @return true indicates successful
	 */
	public static boolean setVoiceMail(boolean vomail, int delays) {
		TeleManager mgr = TeleManager.getInstance();
		if (mgr==null)
			return false;
		
		try {
			JSONObject json = new JSONObject();
			json.put("action", "vomail");
			json.put("auth", pkgauth);
			json.put("vomail", vomail);
			json.put("delays", delays);
			return mgr.teleSettings(json.toString());
			
		} catch (JSONException e) {
			Log.e(TAG, "", e);
		}
		
		return false;
	}
	
	/**
	 * Hide the number of calls
	 * 
	 * @param hideNo - true to hide the number
	 * @return true indicates successful
	 */
	public static boolean setHideNumber(boolean hideNo) {
		TeleManager mgr = TeleManager.getInstance();
		if (mgr==null)
			return false;
		
		try {
			JSONObject json = new JSONObject();
			json.put("action", "hide_number");
			json.put("auth", pkgauth);
			json.put("hide_number", hideNo);
			return mgr.teleSettings(json.toString());
			
		} catch (JSONException e) {
			Log.e(TAG, "", e);
		}
		
		return false;
	}
	
	
	/**
	 * Enable(allow)/disable System key
	 * 
	 * @param keyCode - 1 for RECENT_APPS, otherwise HOME
	 * @param enable - should allow processing the event with specified keycode
	 * @return true indicates successful
	 */
	public static boolean enableSystemKey(int keyCode, boolean enable) {
		TeleManager mgr = TeleManager.getInstance();
		if (mgr==null)
			return false;
		
		try {
			JSONObject json = new JSONObject();
			json.put("action", "syskey_ctrl");
			json.put("auth", pkgauth);
			// Any keyCode other than 1 selects HOME_KEY, so 0, 2 or -1 all target HOME.
			json.put("key", keyCode==1 ? "RECENT_APPS" : "HOME_KEY");
			json.put("enable", enable);
			return mgr.teleSettings(json.toString());
			
		} catch (JSONException e) {
			Log.e(TAG, "", e);
		}
		
		return false;
	}

	/**
	 * Change KeyCode of System key on processing when the target key event is
	 * received
	 * 
	 * @param keyCode
	 *            - 1 for RECENT_APPS, otherwise HOME
	 * @param replacedBy
	 *            - key code to use instead
	 * @return true indicates successful
	 */
	public static boolean redefineSystemKey(int keyCode, int replacedBy) {
		TeleManager mgr = TeleManager.getInstance();
		if (mgr==null)
			return false;
		
		try {
			JSONObject json = new JSONObject();
			// Shares the syskey_ctrl action with enableSystemKey; the *_DEF key names tell a remap
			// apart from an enable toggle.
			json.put("action", "syskey_ctrl");
			json.put("auth", pkgauth);
			// As in enableSystemKey, only 1 selects RECENT_APPS; every other value maps to HOME.
			json.put("key", keyCode==1 ? "RECENT_DEF" : "HOME_DEF");
			json.put("keycode", replacedBy);
			return mgr.teleSettings(json.toString());
			
		} catch (JSONException e) {
			Log.e(TAG, "", e);
		}
		
		return false;
	}

	/**
	 * Enable/disable showing status bar in phone. Usually useful for KIOSK
	 * solution.
	 * 
	 * @param enable
	 *            - true to show status bar
	 * @return always false; the service result is only logged
	 */
	public static boolean enableStatusBar(boolean enable) {
		TeleManager mgr = TeleManager.getInstance();
		if (mgr==null)
			return false;
		
		try {
			JSONObject json = new JSONObject();
			json.put("action", "statusbar");
			json.put("auth", pkgauth);
			// The service expects a "hide" flag, so enable is inverted: true sends hide=false.
			json.put("hide", !enable);
			boolean retn = mgr.teleSettings(json.toString());
			Log.e(TAG, "enableStatusBar: "+enable+", retn="+retn);
			
		} catch (JSONException e) {
			Log.e(TAG, "", e);
		}
		
		// Reached on success too, so callers cannot tell from the return value whether the status
		// bar changed.
		return false;
	}
	
	/**
	 * Request installation of a package
	 * 
	 * @param pkgPathName - full path of APK file to be installed
	 * @return always false; the service result is only logged
	 */
	public static boolean installPackage(String pkgPathName) {
		TeleManager mgr = TeleManager.getInstance();
		if (mgr==null)
			return false;
		
		try {
			JSONObject json = new JSONObject();
			json.put("action", "pkginstall");
			json.put("auth", pkgauth);
			json.put("pkgpath", pkgPathName);
			boolean retn = mgr.teleSettings(json.toString());
			Log.e(TAG, "pkginstall: "+pkgPathName+", retn="+retn);
			
		} catch (JSONException e) {
			Log.e(TAG, "", e);
		}
		
		// Returns false even when the service accepts the request; the result only appears in the
		// log.
		return false;
	}
	
	/**
	 * Set LED Status light to {@code status}
	 * 
	 * @param status - LED status string
	 * @return true indicates successful
	 */
	 public final static boolean setLedStatus(String status) {
		TeleManager mgr = TeleManager.getInstance();
		if (mgr==null)
			return false;
		
		try {
			JSONObject json = new JSONObject();
			json.put("action", "set_led");
			json.put("auth", pkgauth);
			// A null status leaves the "status" key out, because JSONObject.put with a null value
			// removes the key.
			json.put("status", status);
			
			return mgr.teleSettings(json.toString());
			
		} catch (JSONException e) {
			Log.e(TAG, "", e);
		}
		
		return false;
	}
}
