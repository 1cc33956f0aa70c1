/*
 * Checks that each TeleSettings setter sends one handlePinMmi JSON request carrying its action and
 * the auth string set on TeleManager, and returns what the service answers. Without a TeleManager
 * instance, every setter returns false.
 */
package cn.bratanex.tele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.ku52.telephone.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TeleSettingsTest {
    private final AppRunner app = new AppRunner();

    @Test
    public void eachSetterSendsItsJsonAndReturnsTheServicesAnswer() {
        app.start();
        // Only requests from this index on count, and requestsFrom also drops the activity's
        // delayed key settings from the list.
        int before = app.service.requests.size();
        assertTrue(TeleSettings.setMyCallUi(1, null));
        assertTrue(TeleSettings.setMyHookupUi("a.B"));
        assertTrue(TeleSettings.setLocalCode("+86"));
        assertTrue(TeleSettings.setAutoRecord(true));
        assertTrue(TeleSettings.setVoiceMail(false, 20));
        assertTrue(TeleSettings.setHideNumber(true));
        assertTrue(TeleSettings.setLedStatus("red"));
        // These two requests do reach the service, which answers false; enabling the status bar is
        // sent as hide false.
        assertFalse(TeleSettings.enableStatusBar(true));
        assertFalse(TeleSettings.installPackage("/sdcard/a.apk"));
        // The auth value is global, so the finally block restores it for the tests that follow,
        // whose expected requests carry the default value.
        TeleManager.setAuth("other");
        try {
            assertTrue(TeleSettings.enableSystemKey(1, true));
            assertTrue(TeleSettings.redefineSystemKey(1, 4));
        } finally {
            TeleManager.setAuth("PKG_AUTH_PLACEHOLDER");
        }
        String auth = "\"auth\":\"PKG_AUTH_PLACEHOLDER\"";
        // Reading the list: a null activity is sent as an empty string, and system key 1 maps to
        // RECENT_APPS when enabled and to RECENT_DEF when redefined. JSON escapes the slashes of
        // the package path.
        assertEquals("[handlePinMmi {\"action\":\"callui\"," + auth + ",\"hookCtrl\":1,\"activity\":\"\"}, "
                + "handlePinMmi {\"action\":\"hookui\"," + auth + ",\"activity\":\"a.B\"}, "
                + "handlePinMmi {\"action\":\"setlocal\"," + auth + ",\"local\":\"+86\"}, "
                + "handlePinMmi {\"action\":\"autorec\"," + auth + ",\"autorec\":true}, "
                + "handlePinMmi {\"action\":\"vomail\"," + auth + ",\"vomail\":false,\"delays\":20}, "
                + "handlePinMmi {\"action\":\"hide_number\"," + auth + ",\"hide_number\":true}, "
                + "handlePinMmi {\"action\":\"set_led\"," + auth + ",\"status\":\"red\"}, "
                + "handlePinMmi {\"action\":\"statusbar\"," + auth + ",\"hide\":false}, "
                + "handlePinMmi {\"action\":\"pkginstall\"," + auth + ",\"pkgpath\":\"\\/sdcard\\/a.apk\"}, "
                + "handlePinMmi {\"action\":\"syskey_ctrl\",\"auth\":\"other\",\"key\":\"RECENT_APPS\",\"enable\":true}, "
                + "handlePinMmi {\"action\":\"syskey_ctrl\",\"auth\":\"other\",\"key\":\"RECENT_DEF\",\"keycode\":4}]",
                app.requestsFrom(before));
    }

    @Test
    public void withoutATeleManagerEverySetterIsFalse() {
        // Clears the singleton without starting the app, so no TeleManager exists and no request
        // can be sent.
        AppRunner.reset();
        assertFalse(TeleSettings.setMyCallUi(0, "DISABLED"));
        assertFalse(TeleSettings.setMyHookupUi("a.B"));
        assertFalse(TeleSettings.setLocalCode("+86"));
        assertFalse(TeleSettings.setAutoRecord(true));
        assertFalse(TeleSettings.setVoiceMail(true, 20));
        assertFalse(TeleSettings.setHideNumber(true));
        assertFalse(TeleSettings.enableSystemKey(0, false));
        assertFalse(TeleSettings.redefineSystemKey(0, 138));
        assertFalse(TeleSettings.setLedStatus("red"));
    }
}
