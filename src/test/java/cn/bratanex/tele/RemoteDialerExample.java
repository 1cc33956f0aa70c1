/*
 * Runs RemoteDialer through one whole session against a local DialServer and prints the dialer's
 * state after each step: connect, an outgoing call and its end, an incoming ring that is answered
 * and ended, then disconnect. The passwords and the number come from system properties, so the
 * same run can try a matching or a wrong password.
 */
package cn.bratanex.tele;

import com.bratanex.tele.DialServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * RemoteDialer against the dial server stand-in, run by Robolectric:
 * mvn -B -q test -Dtest=RemoteDialerExample -DserverPassword=1234 -Dpassword=1234 -Dnumber=10086
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteDialerExample {

    /** Waits up to 3 s for the state, and returns the state then. */
    static int await(RemoteDialer dialer, int state) throws InterruptedException {
        // Polls every 100 ms for at most 30 rounds and never fails, so the caller has to compare
        // the returned state itself.
        for (int i = 0; i < 30 && dialer.getTeleState() != state; i++) Thread.sleep(100);
        return dialer.getTeleState();
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        try (DialServer server = new DialServer(System.getProperty("serverPassword"))) {
            RemoteDialer dialer = new RemoteDialer();
            dialer.connect(Tele.LOCALHOST, System.getProperty("password"));
            System.out.println("connect: state " + await(dialer, 0));
            // The call steps run only when the connection reached state 0; otherwise the example
            // goes straight to disconnect.
            if (dialer.getTeleState() == 0) {
                dialer.dial(System.getProperty("number"), String.valueOf(Tele.pstnSubId));
                System.out.println("dial: state " + await(dialer, 3));
                dialer.endCall();
                System.out.println("endCall: state " + await(dialer, 0));
                server.ring("13800000000");
                System.out.println("ring: state " + await(dialer, 1));
                dialer.answerCall();
                System.out.println("answerCall: state " + await(dialer, 3));
                dialer.endCall();
                System.out.println("endCall: state " + await(dialer, 0));
            }
            dialer.disconnect();
            System.out.println("disconnect: state " + await(dialer, -1));
        }
    }
}
