/*
 * Tests TeleManager on Robolectric, and each test resets its singleton first. Some tests leave the
 * phone service unregistered and check that every call degrades to false, offline or null. The
 * others start the app with AppRunner and compare listener callbacks and service requests with
 * expected strings. The main looper is idled after steps so that binding and callbacks run before
 * the checks.
 */
package cn.bratanex.tele;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import cn.ku52.telephone.AppRunner;

import com.bratanex.tele.TeleService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TeleManagerTest {
    private final AppRunner app = new AppRunner();

    /**
     * Records every callback as one short string, so a whole sequence of events can be compared
     * with a single string equality; saved keeps the date of the last saved call record.
     */
    static class Recorder extends TeleStateListener {
        final List<String> events = new ArrayList<>();
        long saved;

        @Override
        public void onCallStateChange(int state, String number, int subId) {
            events.add("call " + state + " " + number + " " + subId);
        }

        @Override
        public void onHookStateChange(boolean offHook, boolean talking) {
            events.add("hook " + offHook + " " + talking);
        }

        @Override
        public void onConnectStateChange(boolean connected) {
            events.add("connect " + connected);
        }

        @Override
        public void onCarrierNetworkChange(String line, boolean online) {
            events.add("line " + line + " " + online);
        }

        @Override
        public void onDtmfKeyReceive(String key) {
            events.add("vts " + key);
        }

        @Override
        public void onCallHistorySaved(long date, String record) {
            events.add("saved " + record);
            saved = date;
        }
    }

    /**
     * Clears the singleton through AppRunner.reset and initialises a new one on this test's
     * application before any service is registered, so the manager starts offline.
     */
    private TeleManager managerWithoutService() {
        AppRunner.reset();
        TeleManager.init(RuntimeEnvironment.getApplication());
        return TeleManager.getInstance();
    }

    @Test
    public void bindsOnceTheServiceIsThereAndAgainAfterItIsLost() {
        TeleManager manager = managerWithoutService();
        Recorder replaced = new Recorder(), recorder = new Recorder();
        manager.listen(replaced);
        manager.listen(recorder);         // a listener of the same class replaces it
        shadowOf(getMainLooper()).idle();
        assertEquals(Tele.STATUS_OFFLINE, manager.getTeleState());
        app.register();
        // The service is registered only now; a second of main-looper time lets the manager find
        // it and bind, which gives exactly one connect true.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[connect true]", recorder.events.toString());
        Application application = RuntimeEnvironment.getApplication();
        // Fakes the system dropping the binding; the expected events show that the manager reports
        // the loss and binds again straight away.
        shadowOf(application).getBoundServiceConnections().get(0).onServiceDisconnected(TeleService.COMPONENT);
        shadowOf(getMainLooper()).idle();
        assertEquals("[connect true, connect false, connect true]", recorder.events.toString());
        assertTrue(replaced.events.isEmpty());
        Recorder late = new Recorder();
        manager.listen(late);             // told at once when already connected
        assertEquals("[connect true]", late.events.toString());
    }

    @Test
    public void withoutAServiceEachCallAnswersFalseOfflineOrNull() {
        TeleManager manager = managerWithoutService();
        // These void calls have no result to check, but they must not throw while no service is
        // bound.
        manager.dialNumber("10086", 1);
        manager.answerRingingCall();
        manager.teleSendKey("5");
        manager.startRecording();
        manager.stopRecording();
        manager.cancelMissedCalls();
        manager.setHandfreeFlag(true);
        assertFalse(manager.endCall());
        assertFalse(manager.isSettingsApiSupported());
        assertFalse(manager.teleSettings("{\"action\":\"autorec\"}"));
        assertFalse(manager.setMicphoneMute(true));
        assertFalse(manager.switchToSysCallUI());
        // Unlike the other controls, silencing the ringer reports true even without a service.
        assertTrue(manager.teleRingOff());
        assertEquals(Tele.STATUS_OFFLINE, manager.getTeleState());
        assertEquals(Tele.STATUS_OFFLINE, manager.getTeleState(Tele.pstn));
        assertNull(manager.getLocal("handfree"));
        assertNull(manager.getUiInfoDelays(Tele.pstn));
        assertNull(manager.getContact("10086"));
        assertNull(manager.updateNote(1, 1, "note"));
    }

    @Test
    public void phoneBroadcastsBecomeListenerCallbacks() throws Exception {
        app.start();
        Recorder recorder = new Recorder();
        TeleManager.getInstance().listen(recorder);
        app.step("ring 13800000000");
        app.step("answerRingingCall");
        app.step("hook true false");
        app.step("hook true false");      // a repeat is dropped
        app.step("line sip false timeout");
        app.step("vts 9");
        app.step("endCall");
        // A prefix picks the line: sip2 calls carry subId 92 and pstn ones 90, as the expected
        // events show.
        TeleManager.getInstance().dialNumber("sip2:5");
        shadowOf(getMainLooper()).idle();
        // Ringing gives 1, answering 2, and hanging up 0 followed by the saved history record; a
        // dial reports 3 and then 2 at once. The repeated hook event appears only once.
        assertEquals("[connect true, call 1 13800000000 90, call 2 13800000000 90, hook true false, line sip false, "
                + "vts 9, call 0 13800000000 90, saved null, call 3 5 92, call 2 5 92]", recorder.events.toString());
        assertTrue(recorder.saved > 0);
    }

    @Test
    public void callControlReachesTheService() {
        app.start();
        TeleManager manager = TeleManager.getInstance();
        // Counts the requests already made during start, so only this test's requests are
        // compared.
        int before = app.service.requests.size();
        // The second argument picks the line: 1 sends pstn:, 3 sends sip2: and 0 sends the bare
        // number, as the expected list shows.
        manager.dialNumber("1", 1);
        manager.dialNumber("2", 3);
        manager.dialNumber("3", 0);
        // After these dials, the overall state and the sip2 line are talking, while sip1, never
        // dialled, stays idle.
        assertEquals(Tele.STATUS_TALKING, manager.getTeleState());
        assertEquals(Tele.STATUS_TALKING, manager.getTeleState("sip2"));
        assertEquals(Tele.STATUS_IDLE, manager.getTeleState("sip1"));
        manager.teleSendKey("7");
        assertTrue(manager.teleRingOff());
        assertTrue(manager.setMicphoneMute(true));
        manager.startRecording();
        manager.stopRecording();
        manager.cancelMissedCalls();
        assertTrue(manager.isSettingsApiSupported());
        assertTrue(manager.teleSettings("{\"action\":\"autorec\",\"autorec\":true}"));
        // An unknown action is still forwarded to the service, which answers false.
        assertFalse(manager.teleSettings("{\"action\":\"unknown\"}"));
        manager.answerRingingCall();
        assertTrue(manager.endCall());
        // Mute and recording travel as handlePinMmi codes, a key as call VTS plus the digit, and
        // isSettingsApiSupported probes with an empty JSON object.
        assertEquals("[call pstn:1, call sip2:2, call 3, call VTS7, silenceRinger, handlePinMmi mute_on, handlePinMmi rec_on, "
                + "handlePinMmi rec_off, cancelMissedCallsNotification, handlePinMmi {}, handlePinMmi {\"action\":\"autorec\",\"autorec\":true}, "
                + "handlePinMmi {\"action\":\"unknown\"}, answerRingingCall, endCall]",
                app.requestsFrom(before));
    }

    @Test
    public void callsAreManagedThroughTheService() throws Exception {
        app.start();
        TeleManager manager = TeleManager.getInstance();
        manager.setHandfreeFlag(true);
        assertEquals("on", manager.getLocal("handfree"));
        assertFalse(manager.switchToSysCallUI());
        app.step("ring 555");
        assertTrue(manager.switchToSysCallUI());
        assertNotNull(manager.getUiInfoDelays(Tele.pstn));
        app.step("endCall");
        // Ending the call saves a contact for the number, and updateNote needs that contact's id
        // to attach a note; both the returned JSON and a new lookup show the note.
        long id = new JSONObject(manager.getContact("555")).getLong("id");
        assertEquals("call back", new JSONObject(manager.updateNote(1, id, "call back")).getString("note"));
        assertEquals("call back", new JSONObject(manager.getContact("555")).getString("note"));
        assertNull(manager.getContact("000"));
    }
}
