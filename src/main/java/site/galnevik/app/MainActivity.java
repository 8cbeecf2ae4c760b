/*
 * Runs a one-screen VPN client. The stored credentials are posted to a login endpoint that assigns
 * a server. A WireGuard config for that server is fetched and brought up through GoBackend. The
 * link is shown as connected only once a probed public IPv4 differs from the one seen before the
 * tunnel came up. All blocking network and tunnel work is queued on the single-thread io executor,
 * so login, config fetch, probing, logout and heartbeat requests run one at a time in submission
 * order, while every view change is posted back to the main-thread Handler. The connected flag and
 * the active credentials are shared by both threads and gate the buttons, the heartbeat and the
 * elapsed-time display.
 */
package site.galnevik.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 로그인 → 서버 배정 → WireGuard 설정 적용 후 출구 IP 가 바뀌면 연결됨으로 표시.
 * 연결=UP, 해제=DOWN.
 */
public class MainActivity extends Activity {
    /**
     * Base URL for every endpoint that postJson calls; each request appends a path under /api/.
     */
    private static final String API = "https://www.tunnel-app.example";
    /**
     * All of these are queried at the same time by probeExitIp, but their results are read in this
     * array order, so an earlier entry wins whenever it answers in time.
     */
    private static final String[] IP_PROBE_URLS = {
            "https://www.tunnel-app.example/api/ip.php",
            "https://api.ipify.org",
            "https://ifconfig.me/ip",
    };
    private static final Pattern IPV4 = Pattern.compile("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$");
    /**
     * Multiline and case-insensitive. Group 1 is the "Endpoint = " prefix, group 2 the host (a
     * bracketed IPv6 literal or a run with no colon or space), and group 3 the port. For example,
     * "Endpoint = host.example:51820" gives host.example and 51820. Anything after the port other
     * than whitespace stops the line from matching.
     */
    private static final Pattern ENDPOINT_PORT = Pattern.compile(
            "(?im)^(\\s*Endpoint\\s*=\\s*)(\\[[^\\]]+\\]|[^:\\s]+):(\\d+)\\s*$");

    /**
     * Created in onCreate before any listener is attached, so every click path sees a non-null
     * backend.
     */
    private GoBackend backend;
    /**
     * One thread serializes all blocking work. Order matters here: onDestroy queues the tunnel
     * DOWN before the logout request, and they run in that order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Kept separate from io so the three probes run in parallel while the io thread waits on their
     * Futures.
     */
    private final ExecutorService probePool = Executors.newCachedThreadPool();
    /**
     * Public IP before the tunnel is up. probeExitIp rejects an identical result as "traffic not
     * yet routed through the tunnel". It is reset at the start of each connect and cleared after
     * success.
     */
    private volatile String localIpBeforeConnect = "";
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Lets a heartbeat run that was already dequeued exit after stopHeartbeat, in addition to
     * removing queued callbacks.
     */
    private final AtomicBoolean hbRunning = new AtomicBoolean(false);

    /**
     * Changed only by setButtonsConnected on the main thread. It is read by both click handlers,
     * the timer, the heartbeat and releaseOccupancyAsync.
     */
    private boolean connected = false;
    /**
     * Zero means no timer is running; connTimerTask stops its self-rescheduling chain when it sees
     * a value of zero or less.
     */
    private long connStartMs = 0L;

    /**
     * One Tunnel instance is reused for every setState call, so each new UP replaces the previous
     * attempt's tunnel instead of adding another.
     */
    private final Tunnel tunnel = new KvpnTunnel();

    /**
     * Set only after a successful connect and used by the heartbeat and logout requests. They are
     * cleared by disconnect.
     */
    private String activeUser = "";
    private String activePass = "";
    /**
     * Holds the form values across the VpnService consent screen until onActivityResult hands them
     * to startConnect.
     */
    private String pendingUser = "";
    private String pendingPass = "";
    private boolean pendingRemember = true;
    /** 로그인 응답 mode — 연결됨 슈퍼유동 vs 연결됨 유동 구분 */
    private String activeMode = "";
    /** 다음 로그인 때 보낼 선호 서버 */
    private String pendingPreferServer = "";
    /**
     * Caps login/assign rounds in runConnectLoop. Server-pick rounds do not count, because that
     * branch decrements the attempt counter.
     */
    private static final int MAX_SERVER_ATTEMPTS = 6;
    /**
     * Each config gets up to 14 rounds, each with a 350 ms sleep plus the probe time: at least 4.9
     * s before it is given up.
     */
    private static final int PROBE_ROUNDS = 14;
    /**
     * Used both as the per-connection connect/read timeout in fetchIp and as the wait for each
     * Future in probeExitIp.
     */
    private static final int IP_PROBE_TIMEOUT_MS = 2500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        backend = new GoBackend(getApplicationContext());

        EditText user = findViewById(R.id.user);
        EditText pass = findViewById(R.id.pass);
        CheckBox remember = findViewById(R.id.remember);
        Button btnConn = findViewById(R.id.btnConn);
        Button btnDisc = findViewById(R.id.btnDisc);
        TextView status = findViewById(R.id.status);

        // Same "kvpn" preferences file that deviceId and saveCreds write to.
        SharedPreferences sp = getSharedPreferences("kvpn", MODE_PRIVATE);
        String savedUser = sp.getString("user", "");
        user.setText(savedUser);
        remember.setChecked(sp.getBoolean("remember", true));
        // The password is restored only while "remember" is on; the change listener deletes it as
        // soon as the box is unchecked.
        if (remember.isChecked()) pass.setText(sp.getString("pass", ""));
        updateRememberStyle(remember);
        // Passing "-" for the user makes the header show the logged-out text.
        refreshInfoCard(savedUser.isEmpty() ? "-" : savedUser, "-", "-", "-", false, false);

        // Tapping the row flips the checkbox, which fires the change listener below, so the
        // preference is persisted there.
        findViewById(R.id.rememberRow).setOnClickListener(v -> {
            remember.setChecked(!remember.isChecked());
            updateRememberStyle(remember);
        });
        remember.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The preference is written immediately, not at the next successful connect.
            // Unchecking removes the saved password right away.
            SharedPreferences.Editor ed = sp.edit().putBoolean("remember", isChecked);
            if (!isChecked) ed.remove("pass");
            ed.apply();
            updateRememberStyle(remember);
        });

        btnConn.setOnClickListener(v -> {
            // Ignores taps while connected, even if the button was left enabled.
            if (connected) return;
            String u = user.getText().toString().trim();
            String p = pass.getText().toString();
            if (u.isEmpty() || p.isEmpty()) {
                status.setText("아이디와 비밀번호를 입력하세요");
                return;
            }
            // prepare returns null once consent is granted. Otherwise the inputs are stashed and
            // the system dialog result comes back to onActivityResult under request code 100.
            Intent prep = VpnService.prepare(this);
            if (prep != null) {
                pendingUser = u;
                pendingPass = p;
                pendingRemember = remember.isChecked();
                startActivityForResult(prep, 100);
                return;
            }
            startConnect(u, p, remember.isChecked());
        });
        btnDisc.setOnClickListener(v -> {
            // Ignores taps unless connected, so disconnect never runs twice from the button.
            if (!connected) return;
            disconnect();
        });
    }

    private void updateRememberStyle(CheckBox cb) {
        // Snaps the checkbox drawable to its new state without the transition animation.
        cb.jumpDrawablesToCurrentState();
    }

    /**
     * Fills the header and detail card, null-checking each view. In the connected header, the type
     * label outranks the flags: a label containing the dedicated word wins, then the
     * super-floating word, then an exact floating label. Otherwise the flags decide. For example,
     * with dedicatedIns false, activeMode "super" and label "유동", the header shows 연결됨 유동.
     */
    private void refreshInfoCard(String usernameDetail, String exitIp, String accountDays, String userTypeLabel, boolean isConnected, boolean dedicatedIns) {
        TextView hdrUser = findViewById(R.id.hdrUser);
        TextView hdrState = findViewById(R.id.hdrState);
        TextView valUser = findViewById(R.id.valUser);
        TextView valIp = findViewById(R.id.valIp);
        TextView valType = findViewById(R.id.valType);
        TextView valDaysView = findViewById(R.id.valDays);
        TextView valConnTime = findViewById(R.id.valConnTime);

        if (hdrUser != null) {
            // Both null and "-" count as logged out for the header. The detail row below only
            // replaces null or empty with "-".
            hdrUser.setText(usernameDetail != null && !usernameDetail.equals("-") ? usernameDetail : "로그인 안 됨");
        }
        if (hdrState != null) {
            if (isConnected) {
                String headerState = dedicatedIns ? "연결됨 전용"
                        : "select".equals(activeMode) ? "연결됨 유동" : "연결됨 슈퍼유동";
                if (userTypeLabel != null && userTypeLabel.contains("전용")) headerState = "연결됨 전용";
                else if (userTypeLabel != null && userTypeLabel.contains("슈퍼유동")) headerState = "연결됨 슈퍼유동";
                else if (userTypeLabel != null && userTypeLabel.equals("유동")) headerState = "연결됨 유동";
                hdrState.setText(headerState);
                hdrState.setTextColor(0xFF2E7D32);
            } else {
                hdrState.setText("연결 안 됨");
                hdrState.setTextColor(0xFFF3A32A);
            }
        }
        if (valUser != null) valUser.setText(usernameDetail == null || usernameDetail.isEmpty() ? "-" : usernameDetail);
        if (valIp != null) valIp.setText(exitIp == null || exitIp.isEmpty() ? "-" : exitIp);
        if (valType != null) {
            if (userTypeLabel != null && !userTypeLabel.isEmpty() && !"-".equals(userTypeLabel)) {
                valType.setText(userTypeLabel);
            } else if (isConnected) {
                // With no usable label, the type falls back to the same flag and mode rule the
                // header uses.
                valType.setText(dedicatedIns ? "전용" : ("select".equals(activeMode) ? "유동" : "슈퍼유동"));
            } else {
                valType.setText("-");
            }
        }
        if (valDaysView != null) valDaysView.setText(accountDays == null || accountDays.isEmpty() ? "-" : accountDays);
        // The elapsed time is reset only when disconnected; while connected, connTimerTask owns
        // this view.
        if (valConnTime != null && !isConnected) valConnTime.setText("00:00:00");
    }

    /**
     * Truncates to whole seconds and clamps negatives to 0. Hours do not wrap at 24. Example:
     * 3,725,000 ms gives 3725 s, which is 01:02:05.
     */
    private static String formatDuration(long ms) {
        long total = Math.max(0, ms / 1000L);
        long hours = total / 3600L;
        long minutes = (total % 3600L) / 60L;
        long seconds = total % 60L;
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    private void startConnTimer() {
        // Stopping first removes any pending tick, so only one self-rescheduling chain ever
        // exists.
        stopConnTimer();
        connStartMs = System.currentTimeMillis();
        ui.post(connTimerTask);
    }

    private void stopConnTimer() {
        ui.removeCallbacks(connTimerTask);
        connStartMs = 0L;
        TextView valConnTime = findViewById(R.id.valConnTime);
        if (valConnTime != null) valConnTime.setText("00:00:00");
    }

    /**
     * Updates the view and reposts itself every second. The guard ends the chain once disconnected
     * or once stopConnTimer has zeroed the start time.
     */
    private final Runnable connTimerTask = new Runnable() {
        @Override
        public void run() {
            if (!connected || connStartMs <= 0L) return;
            TextView valConnTime = findViewById(R.id.valConnTime);
            if (valConnTime != null) valConnTime.setText(formatDuration(System.currentTimeMillis() - connStartMs));
            ui.postDelayed(this, 1000L);
        }
    };

    private void setButtonsBusy(boolean busy) {
        Button btnConn = findViewById(R.id.btnConn);
        Button btnDisc = findViewById(R.id.btnDisc);
        // While busy, both buttons are disabled. Otherwise each follows the current connected
        // flag.
        if (btnConn != null) btnConn.setEnabled(!busy && !connected);
        if (btnDisc != null) btnDisc.setEnabled(!busy && connected);
    }

    private void setButtonsConnected(boolean isConnected) {
        // The only place the connected flag changes; it must run on the main thread like the other
        // UI updates.
        connected = isConnected;
        Button btnConn = findViewById(R.id.btnConn);
        Button btnDisc = findViewById(R.id.btnDisc);
        if (btnConn != null) btnConn.setEnabled(!isConnected);
        if (btnDisc != null) btnDisc.setEnabled(isConnected);
    }

    @Override
    protected void onDestroy() {
        stopHeartbeat();
        stopConnTimer();
        // Queued before the logout task, so on the single io thread the tunnel is taken down
        // first.
        io.execute(() -> {
            try {
                backend.setState(tunnel, Tunnel.State.DOWN, null);
            } catch (Exception ignored) {}
        });
        // Must run before io.shutdown, or its execute call would be rejected.
        releaseOccupancyAsync();
        // Probes are interrupted, but io is only shut down (not forced), so the queued tunnel
        // teardown and logout can still run.
        probePool.shutdownNow();
        io.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Runs only when consent was granted for request 100. A refusal leaves the buttons as
        // setButtonsBusy never ran.
        if (request == 100 && result == RESULT_OK) {
            startConnect(pendingUser, pendingPass, pendingRemember);
        }
    }

    /**
     * ANDROID_ID 기반 기기 식별자. 없거나 에뮬레이터 기본값이면 임의 UUID 를 쓰고,
     * 한 번 만든 값은 저장해 재사용한다.
     */
    private String deviceId() {
        SharedPreferences sp = getSharedPreferences("kvpn", MODE_PRIVATE);
        String cached = sp.getString("device_id", "");
        // A stored value of eight or more characters is reused. Generated values always start with
        // "and-", so a shorter stored value makes the code build a new one.
        if (cached != null && cached.length() >= 8) return cached;
        String aid = "";
        try {
            aid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {}
        // A random UUID without hyphens is 32 hex characters, so a fallback id is "and-" plus 32
        // characters.
        String basePart = (aid == null || aid.isEmpty() || "9774d56d682e549c".equals(aid))
                ? java.util.UUID.randomUUID().toString().replace("-", "")
                : aid;
        String out = "and-" + basePart;
        // Truncates to 120 characters before storing, so the cached value and later calls agree.
        if (out.length() > 120) out = out.substring(0, 120);
        sp.edit().putString("device_id", out).apply();
        return out;
    }

    /** 항상 전체 IP */
    private String tunnelMode() {
        // Sent as tunnel_mode in each wg_config request.
        return "global";
    }

    /**
     * ExcludedApplications 가 없으면 MTU 줄(없으면 [Interface] 줄) 뒤에 터널에서 뺄 앱 목록을 넣는다.
     */
    private static String withAndroidRulesExtras(String conf) {
        // The check is a plain substring test, so the key appearing anywhere in the text skips
        // insertion.
        if (conf == null || conf.contains("ExcludedApplications")) return conf;
        String excludedApps = String.join(", ",
                "com.tencent.mm",
                "com.eg.android.AlipayGphone",
                "com.tencent.mobileqq",
                "com.tencent.tim",
                "com.taobao.taobao",
                "com.jingdong.app.mall",
                "com.sankuai.meituan",
                "me.ele",
                "com.ss.android.ugc.aweme",
                "com.smile.gifmaker",
                "com.xingin.xhs",
                "tv.danmaku.bili",
                "com.unionpay",
                "cmb.pb",
                "com.chinamworld.main",
                "com.icbc",
                "com.android.bankabc",
                "com.chinamworld.bocmbci",
                "com.MobileTicket",
                "com.sdu.didi.psnger",
                "com.autonavi.minimap",
                "com.baidu.BaiduMap",
                "com.tencent.map",
                "com.netease.cloudmusic",
                "com.kugou.android",
                "com.tencent.qqmusic");
        // Appends the exclusion line directly after the first MTU line. The package names contain
        // no dollar sign or backslash, so the replacement is taken literally apart from the $1
        // reference.
        String afterMtu = conf.replaceFirst("(?im)^(MTU\\s*=\\s*\\d+)\\s*$", "$1\nExcludedApplications = " + excludedApps);
        // An unchanged string means there was no MTU line, so the section header is tried next.
        // With neither present, the config is returned unchanged.
        if (!afterMtu.equals(conf)) return afterMtu;
        return conf.replaceFirst("(?im)^(\\[Interface\\])\\s*$", "$1\nExcludedApplications = " + excludedApps);
    }

    private void startConnect(String user, String pass, boolean remember) {
        TextView status = findViewById(R.id.status);
        // Disables both buttons for the whole attempt. They are re-enabled only by
        // setButtonsConnected in the success or failure path.
        setButtonsBusy(true);
        stopConnTimer();
        status.setText("로그인 중…");
        refreshInfoCard(user, "-", "-", "-", false, false);

        io.execute(() -> {
            try {
                // deviceId runs here on io. Any exception from the loop, including login and
                // config errors, ends the attempt through failConnect.
                runConnectLoop(user, pass, remember, deviceId(), status);
            } catch (Exception e) {
                try {
                    backend.setState(tunnel, Tunnel.State.DOWN, null);
                } catch (Exception ignored) {}
                failConnect(status, e);
            }
        });
    }

    private void runConnectLoop(String user, String pass, boolean remember,
                                  String dev, TextView status) throws Exception {
        String mode = tunnelMode();

        LinkedHashSet<String> excluded = new LinkedHashSet<>();
        // The preferred server is consumed once: it is cleared before the first request, so it
        // never carries into a later connect.
        String preferServer = pendingPreferServer == null ? "" : pendingPreferServer.trim();
        pendingPreferServer = "";

        localIpBeforeConnect = "";
        // Takes the baseline before any tunnel is up. If every probe fails, the baseline stays ""
        // and the first IP seen later counts as success.
        String pre = probeExitIp();
        if (pre != null) localIpBeforeConnect = pre;

        String lastError = "연결 실패";
        for (int attempt = 0; attempt < MAX_SERVER_ATTEMPTS; attempt++) {
            ui.post(() -> status.setText("로그인 중…"));
            JSONObject loginBody = new JSONObject()
                    .put("username", user).put("password", pass).put("device_id", dev)
                    .put("exclude_servers", new JSONArray(excluded));
            if (!preferServer.isEmpty()) {
                loginBody.put("prefer_server", preferServer);
            }
            JSONObject login = postJson(API + "/api/mobile_login.php", loginBody.toString());
            // A login refusal aborts all remaining attempts, and the server's error text reaches
            // failConnect.
            if (!login.optBoolean("ok")) throw new RuntimeException(login.optString("error", "로그인 실패"));

            if (login.optBoolean("need_pick", false)) {
                // Blocks this io thread until the dialog closes. The chosen host becomes
                // prefer_server, and the login is repeated without using up an attempt.
                preferServer = pickServerBlocking(login.optJSONArray("servers"));
                if (preferServer == null || preferServer.isEmpty()) {
                    throw new RuntimeException("회선 선택 취소");
                }
                ui.post(() -> status.setText("유동 · 회선 선택됨\n연결 중…"));
                attempt--;
                continue;
            }

            // Either the sticky flag or a user_type of "direct" (any case) makes the account fixed
            // to one server.
            boolean sticky = login.optBoolean("sticky", false)
                    || "direct".equalsIgnoreCase(login.optString("user_type", ""));
            String userTypeLabel = login.optString("user_type", "");
            // Used only when the response has no mode field. In that case a sticky account gets
            // "ins", a "select" user type gets "select", and everything else gets "super".
            String assignedMode = login.optString("mode", sticky ? "ins" : "select".equals(userTypeLabel) ? "select" : "super");
            activeMode = assignedMode;

            String serverHost = login.optString("server", "").trim();
            if (serverHost.isEmpty()) throw new RuntimeException("서버가 배정되지 않았습니다");

            int daysLeft = login.optInt("days", -1);
            // A missing days field gives -1 and shows "-"; 30 becomes "30일".
            final String accountDaysLabel = daysLeft >= 0 ? daysLeft + "일" : "-";
            final String connLabel;
            if (sticky) {
                connLabel = "전용";
            } else if (!"select".equals(assignedMode) && !"select".equals(userTypeLabel)) {
                connLabel = "슈퍼유동";
            } else {
                connLabel = "유동";
            }

            ui.post(() -> {
                status.setText("배정됨 · " + connLabel + "\n설정 받는 중…");
                refreshInfoCard(user, "-", accountDaysLabel, connLabel, false, sticky);
            });

            String okIp = tryServerConnect(user, pass, dev, serverHost, mode, connLabel, status);
            if (okIp != null) {
                // Credentials are persisted only after the tunnel is proven up.
                saveCreds(user, pass, remember);
                activeUser = user;
                activePass = pass;
                activeSticky = sticky;
                localIpBeforeConnect = "";
                ui.post(() -> {
                    setButtonsConnected(true);
                    refreshInfoCard(user, okIp, accountDaysLabel, connLabel, true, sticky);
                    status.setText("연결됨 · " + connLabel);
                    // The heartbeat and the timer start only after setButtonsConnected sets
                    // connected, because both check that flag on every run.
                    startHeartbeat();
                    startConnTimer();
                });
                return;
            }

            // The failed host goes into the exclude list for the next login.
            excluded.add(serverHost);
            try {
                backend.setState(tunnel, Tunnel.State.DOWN, null);
            } catch (Exception ignored) {}
            lastError = "현재 회선 연결 실패";
            // Fixed-server and user-picked accounts stop after one server. Only the super mode
            // rotates to another server.
            if (sticky || "select".equals(assignedMode)) {
                break;
            }
            // The preference is dropped so the retry login can assign any server not yet excluded.
            preferServer = "";
            ui.post(() -> status.setText("다른 회선으로 재시도…"));
        }

        // Reached after a break or after all six rounds fail. The message goes to failConnect.
        throw new RuntimeException(lastError + "\n다른 VPN을 끈 뒤 다시 시도하거나 네트워크를 바꾸세요.");
    }

    /** 서버 목록 대화상자에서 고른 host 를 돌려준다(취소 시 null). 호출 스레드는 선택까지 대기한다. */
    private String pickServerBlocking(JSONArray servers) {
        // Must be called off the main thread: the dialog is posted to the main looper, and the
        // await below would otherwise block the thread that has to show it.
        if (servers == null || servers.length() == 0) return null;
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<String> chosen = new AtomicReference<>(null);
        final ArrayList<String> labels = new ArrayList<>();
        final ArrayList<String> hosts = new ArrayList<>();
        // Entries without a host are skipped. The label falls back to code, then to the host.
        // Unavailable servers are still offered, with a suffix.
        for (int i = 0; i < servers.length(); i++) {
            JSONObject o = servers.optJSONObject(i);
            if (o == null) continue;
            String h = o.optString("host", "").trim();
            if (h.isEmpty()) continue;
            String lab = o.optString("label", o.optString("code", h));
            if (!o.optBoolean("available", true)) lab += " (가득참)";
            hosts.add(h);
            labels.add(lab);
        }
        if (hosts.isEmpty()) return null;
        // Each of the three ways to close the dialog counts the latch down. Only an item tap sets
        // a host, so the negative button and cancel both yield null.
        ui.post(() -> new AlertDialog.Builder(this)
                .setTitle("회선 선택 (유동)")
                .setItems(labels.toArray(new String[0]), (d, which) -> {
                    if (which >= 0 && which < hosts.size()) chosen.set(hosts.get(which));
                    latch.countDown();
                })
                .setNegativeButton("취소", (d, w) -> latch.countDown())
                .setOnCancelListener(d -> latch.countDown())
                .show());
        try {
            // Waits with no timeout until the dialog closes. An interrupt is treated like a
            // cancel.
            latch.await();
        } catch (InterruptedException e) {
            return null;
        }
        return chosen.get();
    }

    /**
     * 기본 설정 → 포트 변경 설정 → 443 포트 → kr02 중계 순으로 시도한다.
     * 성공하면 출구 IP, 모두 실패하면 null.
     */
    private String tryServerConnect(String user, String pass, String dev, String serverName,
                                    String mode, String modeLabel, TextView status)
            throws Exception {
        JSONObject p1 = fetchWgConfig(user, pass, dev, serverName, mode, false);
        int cmdId1 = p1.optInt("peer_command_id", 0);
        // Waits up to 8 s for the server to register the peer. If it is still not ready, the first
        // config is tried anyway.
        if (!waitPeerReady(user, pass, cmdId1, 8, status, modeLabel)) {
            ui.post(() -> status.setText(modeLabel + "\n동기화 지연, 계속 시도…"));
        }
        String conf1 = prepareConf(p1.getString("config"));
        String ip = bringUpAndProbe(conf1, modeLabel, "UDP", status);
        if (ip != null) return ip;

        ui.post(() -> status.setText(modeLabel + "\n포트 변경 재시도…"));
        JSONObject p2 = fetchWgConfig(user, pass, dev, serverName, mode, true);
        int cmdId2 = p2.optInt("peer_command_id", 0);
        // A longer 15 s wait whose result is ignored; the port-changed config is tried in either
        // case.
        waitPeerReady(user, pass, cmdId2, 15, status, modeLabel);
        String conf2 = prepareConf(p2.getString("config"));
        ip = bringUpAndProbe(conf2, modeLabel, "포트변경", status);
        if (ip != null) return ip;

        ui.post(() -> status.setText(modeLabel + "\n예비 채널…"));
        // Reuses the port-changed config with every Endpoint port forced to 443.
        String confPort443 = replaceEndpointPort(conf2, 443);
        ip = bringUpAndProbe(confPort443, modeLabel, "예비", status);
        if (ip != null) return ip;

        // kr02 endpoint 면 중계 주소로 host:포트 전체 치환.
        String confKr02Relay = buildKr02RelayConf(conf2);
        if (confKr02Relay != null) {
            ui.post(() -> status.setText(modeLabel + "\n중계 채널…"));
            ip = bringUpAndProbe(confKr02Relay, modeLabel, "중계", status);
            if (ip != null) return ip;
        }
        return null;
    }

    /**
     * refresh_port true asks the server for a new port. A refused or empty reply throws here, and
     * the exception propagates through runConnectLoop, so it ends the whole connect instead of
     * moving to another server.
     */
    private JSONObject fetchWgConfig(String user, String pass, String dev, String serverName,
                                     String mode, boolean refreshPort) throws Exception {
        JSONObject payload = postJson(API + "/api/wg_config.php", new JSONObject()
                .put("username", user).put("password", pass).put("device_id", dev)
                .put("server", serverName).put("tunnel_mode", mode).put("client", "android")
                .put("refresh_port", refreshPort).toString());
        if (!payload.optBoolean("ok")) throw new RuntimeException(payload.optString("error", "설정 받기 실패"));
        if (!payload.has("config") || payload.optString("config").trim().isEmpty()) {
            throw new RuntimeException("서버가 WireGuard 설정을 반환하지 않았습니다");
        }
        return payload;
    }

    private boolean waitPeerReady(String user, String pass, int commandId, int timeoutSec,
                                  TextView status, String modeLabel) {
        // An id below 1 means there is nothing to wait for, so the peer is treated as ready.
        if (commandId < 1) return true;
        long until = System.currentTimeMillis() + (timeoutSec * 1000L);
        // Polls about every 300 ms plus request time. Request errors are swallowed so polling
        // continues until the deadline. For timeoutSec 8, the deadline is now plus 8000 ms.
        while (System.currentTimeMillis() < until) {
            try {
                JSONObject st = postJson(API + "/api/wg_peer_status.php", new JSONObject()
                        .put("username", user).put("password", pass)
                        .put("command_id", commandId).toString());
                if (st.optBoolean("ready", false)) return true;
            } catch (Exception ignored) {}
            ui.post(() -> status.setText(modeLabel + "\n연결 준비…"));
            try {
                Thread.sleep(300);
            } catch (InterruptedException ie) {
                break;
            }
        }
        return false;
    }

    private String prepareConf(String conf) {
        return withAndroidRulesExtras(conf);
    }

    private String bringUpAndProbe(String conf, String modeLabel, String attemptLabel, TextView status) {
        try {
            // Taking the tunnel down first means the new config replaces the previous attempt's
            // tunnel.
            backend.setState(tunnel, Tunnel.State.DOWN, null);
        } catch (Exception ignored) {}
        try {
            Thread.sleep(250);
            Config cfg = Config.parse(new ByteArrayInputStream(conf.getBytes(StandardCharsets.UTF_8)));
            // Parse or backend failures jump to the catch below, which takes the tunnel down and
            // returns null.
            backend.setState(tunnel, Tunnel.State.UP, cfg);
            ui.post(() -> status.setText(modeLabel + " · " + attemptLabel + "\n핸드셰이크…"));
            for (int i = 0; i < PROBE_ROUNDS; i++) {
                Thread.sleep(350);
                String ip = probeExitIp();
                if (ip != null && !ip.isEmpty()) {
                    // Returns with the tunnel left UP. Callers treat a non-null IP as the active
                    // connection.
                    return ip;
                }
                final int round = i + 1;
                ui.post(() -> status.setText(modeLabel + " · " + attemptLabel + "\n확인 " + round + "/" + PROBE_ROUNDS));
            }
        } catch (Exception ignored) {
            try {
                backend.setState(tunnel, Tunnel.State.DOWN, null);
            } catch (Exception ignored2) {}
            return null;
        }
        // Every probe round came back empty or equal to the baseline, so this config is abandoned.
        try {
            backend.setState(tunnel, Tunnel.State.DOWN, null);
        } catch (Exception ignored) {}
        return null;
    }

    /** Endpoint 포트만 치환 (host:port 포맷 유지) */
    private static String replaceEndpointPort(String conf, int port) {
        Matcher m = ENDPOINT_PORT.matcher(conf);
        if (!m.find()) return conf;
        // replaceAll rewrites every Endpoint line, keeping the host. For example, "Endpoint =
        // host.example:51820" becomes "Endpoint = host.example:443".
        return m.replaceAll("$1$2:" + port);
    }

    /**
     * kr02 endpoint(포트 52000–52999)를 중계 주소의 포트+1000 으로 바꾼 설정. 해당 없으면 null.
     */
    private static String buildKr02RelayConf(String conf) {
        Matcher m = ENDPOINT_PORT.matcher(conf);
        if (!m.find()) return null;
        // Only the first Endpoint line is examined and replaced.
        String host = m.group(2);
        int port;
        try {
            // A digit run too long for an int fails to parse, and no relay config is produced.
            port = Integer.parseInt(m.group(3));
        } catch (Exception e) {
            return null;
        }
        String h = host.toLowerCase(Locale.ROOT);
        // Host comparison is lowercase, so only these two spellings of that endpoint qualify.
        if (!h.equals("203.0.113.10") && !h.equals("kr02.tunnel-app.example")) return null;
        if (port < 52000 || port > 52999) return null;
        String prefix = m.group(1);
        // For example, 52010 becomes 53010 on the relay host.
        int relayPort = port + 1000;
        // Quoted so the text is inserted literally, with no group references.
        String replacement = Matcher.quoteReplacement(prefix + "203.0.113.20:" + relayPort);
        return ENDPOINT_PORT.matcher(conf).replaceFirst(replacement);
    }

    private void saveCreds(String user, String pass, boolean remember) {
        SharedPreferences.Editor e = getSharedPreferences("kvpn", MODE_PRIVATE).edit();
        e.putString("user", user);
        e.putBoolean("remember", remember);
        // Without remember, any previously stored password is deleted, not just left unwritten.
        if (remember) e.putString("pass", pass);
        else e.remove("pass");
        e.apply();
    }

    /**
     * Takes the tunnel down from the io thread, then resets the timer, buttons and card on the
     * main thread.
     */
    private void failConnect(TextView status, Exception e) {
        try {
            backend.setState(tunnel, Tunnel.State.DOWN, null);
        } catch (Exception ignored) {}
        ui.post(() -> {
            stopConnTimer();
            setButtonsConnected(false);
            EditText user = findViewById(R.id.user);
            String u = user != null ? user.getText().toString().trim() : "-";
            refreshInfoCard(u.isEmpty() ? "-" : u, "-", "-", "-", false, false);
            String msg = e.getMessage() == null ? "연결 실패" : e.getMessage();
            // Host names under the service domain are replaced with a fixed word before the
            // message is shown.
            msg = msg.replaceAll("(?i)[a-z0-9.-]+\\.tunnel-app\\.example", "线路");
            status.setText(msg);
            Toast.makeText(this, status.getText(), Toast.LENGTH_LONG).show();
        });
    }

    private void disconnect() {
        TextView status = findViewById(R.id.status);
        // Stops the heartbeat and timer on the main thread before queueing, so neither fires
        // during teardown.
        setButtonsBusy(true);
        status.setText("끊는 중…");
        stopHeartbeat();
        stopConnTimer();
        io.execute(() -> {
            try {
                backend.setState(tunnel, Tunnel.State.DOWN, null);
            } catch (Exception ignored) {}
            // Runs after the tunnel is down and before the active fields are cleared on the main
            // thread, so it still sees the current credentials.
            releaseOccupancySync();
            ui.post(() -> {
                activeUser = "";
                activePass = "";
                activeMode = "";
                activeSticky = false;
                setButtonsConnected(false);
                EditText user = findViewById(R.id.user);
                String u = user != null ? user.getText().toString().trim() : "-";
                refreshInfoCard(u.isEmpty() ? "-" : u, "-", "-", "-", false, false);
                status.setText("끊김");
            });
        });
    }

    private void releaseOccupancyAsync() {
        // Returns early only when not connected and no active user is set.
        if (!connected && (activeUser == null || activeUser.isEmpty())) return;
        // Values are captured on the calling thread because the request runs later on io.
        final String u = activeUser;
        final String p = activePass;
        final String d = deviceId();
        io.execute(() -> {
            try {
                if (u != null && !u.isEmpty()) {
                    postJson(API + "/api/session_logout.php", new JSONObject()
                            .put("username", u).put("password", p).put("device_id", d).toString());
                }
            } catch (Exception ignored) {}
        });
    }

    private void releaseOccupancySync() {
        try {
            // Reads the active fields directly. It is only called from disconnect's io task,
            // before the main thread clears those fields.
            if (activeUser != null && !activeUser.isEmpty()) {
                postJson(API + "/api/session_logout.php", new JSONObject()
                        .put("username", activeUser).put("password", activePass)
                        .put("device_id", deviceId()).toString());
            }
        } catch (Exception ignored) {}
    }

    /* 세션 heartbeat: 연결 3초 뒤 시작, 이후 30초마다 */
    private void startHeartbeat() {
        stopHeartbeat();
        // The flag is set before posting, so the first run passes its check.
        hbRunning.set(true);
        ui.postDelayed(heartbeatTask, 3000);
    }

    private void stopHeartbeat() {
        hbRunning.set(false);
        ui.removeCallbacks(heartbeatTask);
    }

    private final Runnable heartbeatTask = new Runnable() {
        @Override public void run() {
            // Stops without rescheduling once disconnected or stopped.
            if (!connected || !hbRunning.get()) return;
            final String u = activeUser;
            final String p = activePass;
            final String d = deviceId();
            // Reschedules before queueing the request, so the 30 s cadence does not depend on how
            // long the request takes.
            ui.postDelayed(this, 30_000);
            io.execute(() -> {
                try {
                    postJson(API + "/api/session_heartbeat.php", new JSONObject()
                            .put("username", u).put("password", p).put("device_id", d).toString());
                } catch (Exception ignored) {}
            });
        }
    };

    /* -------- 출구 IP (네트워크 스레드) -------- */
    private String probeExitIp() {
        List<Future<String>> futures = new ArrayList<>();
        for (String probe : IP_PROBE_URLS) {
            // All probes start at once. Each Future's result is read in array order.
            futures.add(probePool.submit(() -> fetchIp(probe)));
        }
        String ip = "";
        for (Future<String> f : futures) {
            if (!ip.isEmpty()) break;
            try {
                // Each get waits up to the probe timeout. Since the probes run in parallel, later
                // Futures have usually finished by the time they are read.
                String v = f.get(IP_PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                if (v != null && !v.isEmpty()) ip = v;
            } catch (Exception ignored) {}
        }
        if (ip.isEmpty()) return null;
        // An IP equal to the pre-connect baseline means traffic is not yet going through the
        // tunnel, so it counts as no answer.
        if (localIpBeforeConnect != null && !localIpBeforeConnect.isEmpty() && localIpBeforeConnect.equals(ip)) {
            return null;
        }
        return ip;
    }

    /**
     * Set on a successful connect and cleared by disconnect.
     */
    private boolean activeSticky = false;

    private static String fetchIp(String u) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(u).openConnection();
            c.setConnectTimeout(IP_PROBE_TIMEOUT_MS);
            c.setReadTimeout(IP_PROBE_TIMEOUT_MS);
            // The \A delimiter makes next() return the whole body in one token. An empty body
            // gives "".
            try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                String ip = s.hasNext() ? s.next().trim() : "";
                return IPV4.matcher(ip).matches() ? ip : "";
            }
        } catch (Exception e) {
            // Any connection, timeout or read error is reported as "", the same as a non-IPv4
            // body.
            return "";
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private JSONObject postJson(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        c.setDoOutput(true);
        c.setConnectTimeout(15_000);
        c.setReadTimeout(20_000);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        // Non-2xx responses read the error stream, so server JSON errors still reach the caller's
        // ok/error checks.
        InputStream is = (code >= 200 && code < 300) ? c.getInputStream() : c.getErrorStream();
        // A missing stream gets the same ok/error shape as a server reply, such as "HTTP 502".
        if (is == null) return new JSONObject().put("ok", false).put("error", "HTTP " + code);
        try (Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A")) {
            // An empty body becomes {}, which lacks ok, so callers treat it as failure. A body
            // that is not JSON throws.
            String raw = s.hasNext() ? s.next() : "{}";
            return new JSONObject(raw);
        }
    }

    /**
     * Fixed tunnel name. State callbacks are ignored because connection state is judged by exit-IP
     * probes instead.
     */
    static class KvpnTunnel implements Tunnel {
        @Override public String getName() { return "KVPN"; }
        @Override public void onStateChange(State newState) {}
    }
}
