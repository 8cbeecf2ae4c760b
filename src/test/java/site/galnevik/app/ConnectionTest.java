/*
 * Each test opens MainActivity under Robolectric, fills in the login and answers the VPN
 * permission request. It then polls the screen while the app's own thread talks to the local
 * ApiServer over HTTPS. ApiServer and GoBackend keep their state in static fields for the whole
 * JVM. So the server is started once and reused, counters such as heartbeats carry over between
 * tests, and the after-hook puts the tunnel down and makes both servers reachable again. Results
 * are read from the status and card text views, GoBackend's up config and ApiServer's session and
 * heartbeat queries.
 */
package site.galnevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ApiServer;

/**
 * Jobs "connect", "keep the session alive", "disconnect", "close the app", "pick a line" and
 * "fail over", against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * Set by open(), which every test calls, directly or through connectSuper, before the
     * after-hook passes activity to GoBackend.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Not @BeforeClass: the stand-in's TLS is Conscrypt's, which Robolectric installs per test. */
    @Before
    public void startServer() throws Exception {
        // start() returns at once after its first call in the JVM, so later tests reuse the same
        // server along with its sessions, assignments and counters.
        ApiServer.start();
    }

    /**
     * GoBackend's tunnel state is static for the process, so a tunnel left up would be seen by the
     * next test's exit-address probes. Setting DOWN also calls the tunnel's onStateChange when it
     * was up. Reachability is reset because setReachable changes a static set inside ApiServer.
     */
    @After
    public void tunnelDownAndHostsReachable() {
        ApiServer.setReachable("kr01.tunnel-app.example", true);
        ApiServer.setReachable("kr02.tunnel-app.example", true);
        new GoBackend(activity).setState(new MainActivity.KvpnTunnel(), Tunnel.State.DOWN, null);
    }

    private void open() {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // views and the saved login are in place before any tap.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Types the login, taps connect and answers the VPN permission request. */
    private void tapConnect(String user, String pass, boolean grant) {
        ((TextView) activity.findViewById(R.id.user)).setText(user);
        ((TextView) activity.findViewById(R.id.pass)).setText(pass);
        activity.findViewById(R.id.btnConn).performClick();
        // getNextStartedActivityForResult gives null if the click started nothing, so a tap that
        // fails validation is made with a plain click instead, as the empty-field test does.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The request is handed back as granted (RESULT_OK) or refused (RESULT_CANCELED), which is
        // how the permission answer reaches the activity.
        shadowOf(activity).receiveResult(request.intent, grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds, while the app's io thread works. */
    private void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Deadline in wall-clock milliseconds; the long multiplier keeps seconds * 1000 out of int
        // arithmetic.
        long until = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            // The failure message carries the current status text, so a timeout shows where the
            // app stopped.
            if (System.currentTimeMillis() > until) fail("timed out; status: " + text(R.id.status));
            // Robolectric's main looper runs only when told, so callbacks the io thread posts for
            // UI updates would never run without this call.
            shadowOf(Looper.getMainLooper()).idle();
            // A real sleep gives the io thread and the HTTPS server time to progress between
            // polls.
            Thread.sleep(20);
        }
    }

    private void awaitStatus(String expected, int seconds) throws InterruptedException {
        await(() -> text(R.id.status).equals(expected), seconds);
    }

    private void connectSuper() throws InterruptedException {
        open();
        tapConnect("super1", "super-pass", true);
        awaitStatus("연결됨 · 슈퍼유동", 20);
    }

    @Test
    public void connectsWithSuperAccount() throws Exception {
        connectSuper();

        assertEquals("연결됨 슈퍼유동", text(R.id.hdrState));
        assertEquals("super1", text(R.id.valUser));
        // ApiServer gives a super account with no preferred or excluded server the first host in
        // its list, kr01, whose exit address is 198.51.100.1.
        assertEquals("198.51.100.1", text(R.id.valIp));
        // 30 is super1's days in ApiServer's account table.
        assertEquals("30일", text(R.id.valDays));
        assertEquals("슈퍼유동", text(R.id.valType));
        assertFalse(activity.findViewById(R.id.btnConn).isEnabled());
        assertTrue(activity.findViewById(R.id.btnDisc).isEnabled());
        // Config.get matches section and key case-insensitively, so this finds an
        // ExcludedApplications line in [Interface] however it is cased.
        assertNotNull(GoBackend.upConfig().get("Interface", "ExcludedApplications"));
        SharedPreferences prefs = activity.getSharedPreferences("kvpn", Context.MODE_PRIVATE);
        assertEquals("super1", prefs.getString("user", ""));
        assertEquals("super-pass", prefs.getString("pass", ""));
        // ApiServer records the device_id sent at login as the session holder, so the id the app
        // saved must be the one it sent.
        assertEquals(prefs.getString("device_id", ""), ApiServer.sessionDevice("super1"));
        // Both wall time and the main looper's clock move on by more than a second before the
        // elapsed-time field is read, so it must have ticked past zero.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals("00:00:00", text(R.id.valConnTime));
    }

    @Test
    public void connectStopsOnEmptyFieldsDeniedPermissionAndWrongPassword() throws Exception {
        open();
        // With empty fields the click only sets this message and starts no permission request, so
        // no result is fed back here.
        activity.findViewById(R.id.btnConn).performClick();
        assertEquals("아이디와 비밀번호를 입력하세요", text(R.id.status));

        // A refused permission leaves the earlier message in place and the connect button enabled.
        tapConnect("super1", "super-pass", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("아이디와 비밀번호를 입력하세요", text(R.id.status));
        assertTrue(activity.findViewById(R.id.btnConn).isEnabled());

        tapConnect("super1", "wrong", true);
        // ApiServer's login returns this error text for a wrong password, and the app shows it
        // both as the status and as a toast.
        awaitStatus("아이디 또는 비밀번호가 올바르지 않습니다", 20);
        assertEquals("아이디 또는 비밀번호가 올바르지 않습니다", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.btnConn).isEnabled());
        assertFalse(activity.findViewById(R.id.btnDisc).isEnabled());
        // Null means GoBackend never took the tunnel up.
        assertNull(GoBackend.upConfig());
    }

    @Test
    public void heartbeatsThreeSecondsAfterConnectingThenEveryThirty() throws Exception {
        connectSuper();
        // ApiServer's heartbeat count lives for the whole JVM and includes earlier tests'
        // heartbeats, so only the increase is checked.
        int before = ApiServer.heartbeats("super1");

        // Moves the looper clock 3 s past connecting, when the first heartbeat is due; the await
        // gives its HTTPS request time to reach the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> ApiServer.heartbeats("super1") == before + 1, 10);
        // The looper clock is now 32 s after connecting and the next heartbeat is due at 3 + 30 =
        // 33 s. So after a short real pause the count must still be only one up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        Thread.sleep(300);
        assertEquals(before + 1, ApiServer.heartbeats("super1"));
        // One more second reaches 33 s and the second heartbeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> ApiServer.heartbeats("super1") == before + 2, 10);
    }

    @Test
    public void disconnectTakesTunnelDownAndReleasesSession() throws Exception {
        connectSuper();

        activity.findViewById(R.id.btnDisc).performClick();
        awaitStatus("끊김", 20);

        assertNull(GoBackend.upConfig());
        // ApiServer's logout removes the session only while it still names the device_id sent with
        // the call.
        assertNull(ApiServer.sessionDevice("super1"));
        assertEquals("-", text(R.id.valIp));
        assertEquals("연결 안 됨", text(R.id.hdrState));
        assertTrue(activity.findViewById(R.id.btnConn).isEnabled());
        assertFalse(activity.findViewById(R.id.btnDisc).isEnabled());
    }

    @Test
    public void closingWhileConnectedReleasesSession() throws Exception {
        connectSuper();

        // Closing the app is taken through pause, stop and destroy. The session and tunnel checks
        // then poll for up to 20 s each rather than asserting right after destroy.
        controller.pause().stop().destroy();

        await(() -> ApiServer.sessionDevice("super1") == null, 20);
        await(() -> GoBackend.upConfig() == null, 20);
    }

    /** Waits for the line picker that follows the given one (null: the first) and checks its list. */
    private AlertDialog awaitPicker(AlertDialog previous) throws InterruptedException {
        // The comparison is by reference: a new dialog must replace the one passed in, so a picker
        // left over from an earlier attempt is not taken for the next one.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != previous, 20);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("회선 선택 (유동)", shadowOf(picker).getTitle().toString());
        // ApiServer lists kr01, kr02 and kr03 but labels only kr01 and kr03. So kr02 shows its
        // code, the first four letters upper-cased (KR02), and kr03 is the host ApiServer marks
        // unavailable.
        assertEquals("[서울 1, KR02, 서울 3 (가득참)]", Arrays.toString(shadowOf(picker).getItems()));
        return picker;
    }

    @Test
    public void selectAccountPicksLine() throws Exception {
        open();
        tapConnect("select1", "select-pass", true);
        shadowOf(awaitPicker(null)).clickOnItem(1);
        awaitStatus("연결됨 · 유동", 20);

        assertEquals("198.51.100.2", text(R.id.valIp));
        assertEquals("연결됨 유동", text(R.id.hdrState));
    }

    @Test
    public void cancelledPickAndFullLineFail() throws Exception {
        open();
        tapConnect("select1", "select-pass", true);
        AlertDialog picker = awaitPicker(null);
        picker.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        awaitStatus("회선 선택 취소", 20);

        tapConnect("select1", "select-pass", true);
        // Index 2 is kr03, which ApiServer refuses as full, so the tunnel never goes up.
        shadowOf(awaitPicker(picker)).clickOnItem(2);
        awaitStatus("회선이 가득 찼습니다: 线路", 20);
        assertNull(GoBackend.upConfig());
    }

    @Test
    public void superAccountMovesOnFromUnreachableServer() throws Exception {
        ApiServer.setReachable("kr01.tunnel-app.example", false);
        open();
        tapConnect("super1", "super-pass", true);
        awaitStatus("연결됨 · 슈퍼유동", 60);

        assertEquals("198.51.100.2", text(R.id.valIp));
    }

    @Test
    public void dedicatedAccountStopsAfterItsServer() throws Exception {
        // ApiServer always assigns kr01 to a dedicated account, so with kr01 unreachable there is
        // no other server and the attempt must end with the tunnel down.
        ApiServer.setReachable("kr01.tunnel-app.example", false);
        open();
        tapConnect("direct1", "direct-pass", true);
        awaitStatus("현재 회선 연결 실패\n다른 VPN을 끈 뒤 다시 시도하거나 네트워크를 바꾸세요.", 60);

        assertNull(GoBackend.upConfig());
        assertTrue(activity.findViewById(R.id.btnConn).isEnabled());
    }

    @Test
    public void unreachableKr02ConnectsThroughRelay() throws Exception {
        ApiServer.setReachable("kr02.tunnel-app.example", false);
        open();
        tapConnect("select1", "select-pass", true);
        shadowOf(awaitPicker(null)).clickOnItem(1);
        awaitStatus("연결됨 · 유동", 60);

        assertEquals("198.51.100.2", text(R.id.valIp));
        assertTrue(GoBackend.upConfig().get("Peer", "Endpoint").startsWith("203.0.113.20:53"));
    }
}
