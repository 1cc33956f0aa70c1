/*
 * Drives RemoteDialer against a DialServer on the loopback address and checks its state after each
 * step: 0 when connected, 3 once a call is dialled or answered, 1 while an incoming call rings,
 * and -1 when offline. One test also checks that closing the server drops the dialer to -1 and
 * that it reconnects to a new server by itself. The other checks that a wrong password leaves it
 * offline and that it sends no further requests.
 */
package cn.bratanex.tele;

import static cn.bratanex.tele.RemoteDialerExample.await;
import static org.junit.Assert.assertEquals;

import com.bratanex.tele.DialServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteDialerTest {

    @Test
    public void dialsAnswersAndEndsCallsOnTheDialServer() throws Exception {
        RemoteDialer dialer = new RemoteDialer();
        try (DialServer server = new DialServer("1234")) {
            dialer.connect(Tele.LOCALHOST, "1234");
            assertEquals(0, await(dialer, 0));
            dialer.dial("10086", "90");
            assertEquals(3, await(dialer, 3));
            dialer.endCall();
            assertEquals(0, await(dialer, 0));
            server.ring("13800000000");
            assertEquals(1, await(dialer, 1));
            dialer.answerCall();
            assertEquals(3, await(dialer, 3));
        }
        // the server going away ends the connection: offline, then back once the server is
        assertEquals(-1, await(dialer, -1));
        Thread.sleep(1500);
        try (DialServer server = new DialServer("1234")) {
            assertEquals(0, await(dialer, 0));
            dialer.disconnect();
            assertEquals(-1, await(dialer, -1));
        }
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheDialerStopsTrying() throws Exception {
        try (DialServer server = new DialServer("1234")) {
            RemoteDialer dialer = new RemoteDialer();
            dialer.connect(Tele.LOCALHOST, "4321");
            Thread.sleep(1000);        // a dialer that kept trying would have asked for a new code by now
            dialer.dial("10086", "90");
            Thread.sleep(300);
            // The server records every request it reads, including the refused connect, so a third
            // entry would mean the dialer asked for a code again or sent the dial.
            assertEquals(2, server.requests.size());      // {GET:RAND} and connect, then nothing
            assertEquals(-1, dialer.getTeleState());
        }
    }
}
