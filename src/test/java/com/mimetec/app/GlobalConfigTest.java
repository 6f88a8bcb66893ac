/*
 * Robolectric tests of the global config fetch, run against AppLauncher's local server, whose
 * /config answer is a temp file. Starting the app sends the first request, and @Before waits until
 * an answer has been applied, which the bb_forcibly_upgrade key in app_prefs marks. @After resets
 * GlobalConfig, the time zone, the served file and the recorded requests, so each test starts the
 * same way. The tests check how answers are stored, the fallback to the bundled config, retries,
 * the update window, the deeplink count and the engineer copy.
 */
package com.mimetec.app;

import static com.mimetec.app.AppLauncher.await;
import static com.mimetec.app.AppLauncher.bodies;
import static com.mimetec.app.AppLauncher.count;
import static com.mimetec.app.AppLauncher.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.mimetec.app.extra.PluginManagerHolder;
import com.mimetec.app.global.GlobalConfig;
import com.mimetec.app.global.PreferenceStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import ad.AdConfigParser;

@RunWith(RobolectricTestRunner.class)
public class GlobalConfigTest {

    /**
     * Captured before any test changes the default, so settle can restore it after inWindow
     * installs a test zone.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    private static Path config;

    @BeforeClass
    public static void startServer() throws IOException {
        // The file is filled before the server starts. ApiUrls reads api.base.url once, when the
        // class loads, so the property must be set here before any app starts.
        config = Files.createTempFile("serverConfig", ".json");
        serve(null);
        AppLauncher.serve(config, false);
    }

    @AfterClass
    public static void stopServer() throws IOException {
        AppLauncher.stopServer();
        // deleteIfExists, because one test deletes the file on purpose.
        Files.deleteIfExists(config);
    }

    /** The server answers with the body, or with serverConfig.json when it is null. */
    private static void serve(String body) throws IOException {
        if (body != null) {
            // An empty body leaves an empty file, which the server answers with 200 and no
            // content.
            Files.writeString(config, body);
        } else {
            try (InputStream in = GlobalConfigTest.class.getResourceAsStream("/serverConfig.json")) {
                Files.copy(in, config, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    private static boolean applied() {
        return prefs("app_prefs").contains("bb_forcibly_upgrade");
    }

    /** Fetches again and waits until a successful answer is applied. */
    private static void fetch() throws InterruptedException {
        // The marker is removed first, with a synchronous commit, so await can't pass on the
        // previous fetch's value.
        prefs("app_prefs").edit().remove("bb_forcibly_upgrade").commit();
        // The reset is needed: the retry test shows that requestConfig after a finished fetch does
        // nothing until reset.
        GlobalConfig.getInstance().reset();
        GlobalConfig.getInstance().requestConfig();
        await(GlobalConfigTest::applied);
    }

    private static String last(String path) {
        List<String> bodies = bodies(path);
        return bodies.get(bodies.size() - 1);
    }

    @Before
    public void started() throws InterruptedException {
        // The app's start request is recorded during this wait, and that is why one /config
        // request is already counted.
        await(GlobalConfigTest::applied);
    }

    @After
    public void settle() throws IOException {
        GlobalConfig.getInstance().reset();
        TimeZone.setDefault(ZONE);
        serve(null);
        // Clearing here makes every test's counts begin with its own app start.
        requests.clear();
    }

    @Test
    public void startAppliesTheServersConfig() throws Exception {
        assertEquals(1, count("/config"));
        assertEquals("server", prefs("ab_test").getString("KuaiGengAbTestkey", null));
        JSONObject plugin = PluginManagerHolder.Companion.getInstance().getConfig();
        assertEquals("test", plugin.getString("env"));
        assertEquals(3, plugin.getInt("version"));
        assertEquals("945001", AdConfigParser.getPid("reward_video"));
        assertEquals("{\"game_config\":{\"tx_amount\":50}}", prefs("app_prefs").getString("bb_game_config", null));
        assertEquals("[1,5]", prefs("app_prefs").getString("bb_game_cash_money_amount", null));
    }

    @Test
    public void answerWithoutUsableDataAppliesTheBundledConfig() throws Exception {
        // The cases are a non-success code, empty data, no data, an empty body and, for null, a
        // missing file that the server answers with 500. Each must leave the bundled value
        // "default", never "server".
        for (String body : new String[] {"{\"code\":\"B0001\",\"data\":{\"abtest.key\":\"server\"}}", "{\"code\":\"A0000\",\"data\":{}}",
                "{\"code\":\"A0000\"}", "", null}) {
            if (body == null) {
                Files.delete(config);
            } else {
                serve(body);
            }
            fetch();
            assertEquals("default", prefs("ab_test").getString("KuaiGengAbTestkey", null));
            // Cleared so that the next case can't pass on a stale "default".
            prefs("ab_test").edit().clear().commit();
        }
    }

    @Test
    public void failuresAreRetriedAfter5Then10Then15SecondsAndReported() throws Exception {
        // The body is 60 KB of non-JSON, and only its first 50 KB should reach the report.
        String body = "x".repeat(60 * 1024);
        serve(body);
        GlobalConfig.getInstance().reset();
        GlobalConfig.getInstance().requestConfig();
        for (int failures = 1; failures <= 4; failures++) {
            int sent = failures;
            await(() -> count("/stats") == sent);
            // The latest message is the retry; the stats callback may be queued for now.
            Duration wait = shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().minusMillis(SystemClock.uptimeMillis());
            if (failures == 4) {
                assertTrue(wait.isNegative() || wait.isZero());
            } else {
                // The waits are 5 s, 10 s and 15 s for failures 1, 2 and 3; idleFor advances the
                // paused looper to run each retry.
                assertEquals(Duration.ofSeconds(5L * failures), wait);
                shadowOf(Looper.getMainLooper()).idleFor(wait);
            }
        }
        // One request comes from the app start, and four come from the first attempt plus three
        // retries.
        assertEquals(1 + 4, count("/config"));
        JSONObject report = new JSONObject(last("/stats"));
        assertEquals("global_request_new_config_fail", report.getString("event"));
        assertEquals(body.substring(0, 50 * 1024), report.getJSONObject("values").getString("error"));
    }

    @Test
    public void retryIfIdleWaitsWhileBusyAndResetAllowsAnotherFetch() throws Exception {
        GlobalConfig globalConfig = GlobalConfig.getInstance();
        serve("x");
        // The first call starts a fetch; later calls return false while it runs and while its
        // retry is pending.
        assertTrue(globalConfig.retryIfIdle());
        assertFalse(globalConfig.retryIfIdle());
        await(() -> count("/stats") == 1);
        assertFalse(globalConfig.retryIfIdle());

        serve(null);
        // Cleared so that applied only turns true once the 5 s retry succeeds against the good
        // config.
        prefs("app_prefs").edit().clear().commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(GlobalConfigTest::applied);
        prefs("app_prefs").edit().clear().commit();
        globalConfig.requestConfig();
        // With no reset, requestConfig returns before writing bb_deeplink_start_time.
        assertFalse(prefs("app_prefs").contains("bb_deeplink_start_time"));
        globalConfig.reset();
        globalConfig.requestConfig();
        assertTrue(prefs("app_prefs").contains("bb_deeplink_start_time"));
        await(GlobalConfigTest::applied);
    }

    /** Sets the offsets and a time zone in which it is now the hour, and asks isInUpdateWindow. */
    private static boolean inWindow(int hour, int s1, int s2) {
        long day = 24 * 3600 * 1000L;
        // The offset is brought into [-12 h, 12 h) so that local time is now the given hour. For
        // example, at 10:30 UTC with hour 3: -7.5 h + 12 h = 4.5 h, mod 24 h = 4.5 h, minus 12 h =
        // -7.5 h, which gives 03:00.
        long offset = Math.floorMod(hour * 3600 * 1000L - System.currentTimeMillis() + day / 2, day) - day / 2;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
        PreferenceStore.getInstance().putInt("bbLastUpdateCfgS1", s1);
        PreferenceStore.getInstance().putInt("bbLastUpdateCfgS2", s2);
        return GlobalConfig.isInUpdateWindow();
    }

    @Test
    public void updateWindowOpensAtTheStoredOffsetAndASuccessInsideItClosesIt() throws Exception {
        // The first case is 60 s after offset S1, so the window is open; the second is 600 s
        // before it, so it is closed. With S1 at -1, S2 applies. Twelve hours after offset 0, the
        // window is closed.
        assertTrue(inWindow(3, 3 * 3600 - 60, -1));
        assertFalse(inWindow(3, 3 * 3600 + 600, -1));
        assertTrue(inWindow(18, -1, 18 * 3600 - 60));
        assertFalse(inWindow(12, 0, -1));

        prefs("app_prefs").edit().remove("bbLastUpdateCfgTime").commit();
        // The result is ignored; what is checked is that a success at 03:00 with S1 at 0 stores
        // the time and sets both offsets to -1.
        inWindow(3, 0, -1);
        fetch();
        assertTrue(prefs("app_prefs").contains("bbLastUpdateCfgTime"));
        assertEquals(-1, PreferenceStore.getInstance().getInt("bbLastUpdateCfgS1", 0));
        assertEquals(-1, PreferenceStore.getInstance().getInt("bbLastUpdateCfgS2", 0));
    }

    @Test
    public void deeplinkStartCountIsSentAndSetBackOnALaterDay() throws Exception {
        PreferenceStore store = PreferenceStore.getInstance();
        store.putInt("bb_new_install_deeplink_start", 3);
        fetch();
        // The count goes out as the string "3".
        assertEquals("3", new JSONObject(last("/config")).getString("_newInstallDp"));

        // The start time moves two days back, so the next fetch falls on a later calendar day; the
        // count is then sent as "0" and stored as 0.
        store.putLong("bb_deeplink_start_time", store.getLong("bb_deeplink_start_time", 0) - 2 * 24 * 3600 * 1000L);
        fetch();
        assertEquals("0", new JSONObject(last("/config")).getString("_newInstallDp"));
        assertEquals(0, store.getInt("bb_new_install_deeplink_start", -1));
    }

    @Test
    public void engineerModeCopiesTheRawConfig() throws Exception {
        assertTrue(prefs("engineer_prefs").getAll().isEmpty());
        // With this tag loggable, DebugLog.isDebug and so engineer mode turn on. The raw answer
        // text must then be stored exactly as served.
        ShadowLog.setLoggable("DebugLog", Log.DEBUG);
        fetch();
        assertEquals(Files.readString(config), prefs("engineer_prefs").getString("engineer_globel_config", null));
    }
}
