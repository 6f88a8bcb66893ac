/*
 * Fetches the global configuration from the server and falls back to a bundled asset file when the
 * reply is unusable. It writes the parsed values into preferences and into the plugin and ad
 * managers. requestConfig moves a status field from Init to Requesting under a lock and posts a
 * JSON request. ConfigCallback sends both success and failure into parseConfig, which sets the
 * status to Success or back to Init. After a failure, a main-looper handler calls requestConfig
 * again with a growing delay, and each failure is reported as a stats event. isInUpdateWindow
 * picks and stores a random second of the day that decides when the last update time is recorded.
 */
package com.mimetec.app.global;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.mimetec.app.deliver.StatsReporter;
import com.mimetec.app.extra.PluginManagerHolder;

import api.ApiUrls;

import storage.AbTestStore;
import storage.EngineerPrefs;

import debugmode.EngineerModeChecker;

import ad.AdConfigParser;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import tv.yixia.component.third.net.NetGo;
import tv.yixia.component.third.net.callback.StringCallback;
import tv.yixia.component.third.net.model.NetException;
import tv.yixia.component.third.net.model.NetResponse;
import tv.yixia.component.third.net.request.PostRequest;

import video.yixia.tv.lab.file.FileUtils;
import video.yixia.tv.lab.logger.DebugLog;
import video.yixia.tv.lab.utils.DataUtils;

/**
 * 全局配置
 */
public class GlobalConfig {

    private static final String TAG = "GlobalConfig";

    /**
     * Message code that makes MainHandler call requestConfig again; parseConfig posts it after a
     * failed attempt.
     */
    private static final int MSG_RETRY_CONFIG = 0x000F;
    private static final int MSG_TIMEOUT = 0x00AF;

    /**
     * Held around the check-and-set of configStatus in requestConfig, so concurrent callers do not
     * both send a request.
     */
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Bound to the main looper, so retries run on the main thread whichever thread parseConfig ran
     * on.
     */
    private Handler handler = new MainHandler();

    /**
     * Count of failed attempts in the current retry cycle; it is set back to 0 on success, after
     * the third retry fails, and by reset().
     */
    private int retryCount;
    private final int maxRetryCount = 3;

    /**
     * Init allows a new request; Requesting blocks further ones until a reply is parsed; Success
     * makes requestConfig return at once until reset() is called.
     */
    private enum InitConfigureStatus {
        Init, Requesting, Success
    }

    private InitConfigureStatus configStatus = InitConfigureStatus.Init;

    public static GlobalConfig getInstance() {
        if (InstanceHolder.instance == null) {
            synchronized (GlobalConfig.class) {
                if (InstanceHolder.instance == null) {
                    InstanceHolder.instance = new GlobalConfig();
                }
            }
        }
        return InstanceHolder.instance;
    }

    private GlobalConfig() {

    }

    private static class InstanceHolder {
        private static GlobalConfig instance = new GlobalConfig();
    }

    /**
     * Returns to Init with no retries counted, so the next requestConfig sends a fresh request
     * even after an earlier success.
     */
    public void reset() {
        configStatus = InitConfigureStatus.Init;
        retryCount = 0;
    }

    /**
     * Returns false while a request is in flight or while retryCount is 1 or 2. At 0 or at the cap
     * of 3, it resets, sends a request and returns true.
     */
    public boolean retryIfIdle() {
        if (configStatus == InitConfigureStatus.Requesting ||
                (retryCount > 0 && retryCount < maxRetryCount)) {
            return false;
        }

        reset();
        requestConfig();
        return true;
    }

    /**
     * 请求配置
     */
    public void requestConfig() {

        if (DebugLog.isDebug()) {
            DebugLog.d(TAG, "mInitConfigureStatus = " + configStatus);
        }

        // Exits early without taking the lock once configuration has succeeded; only reset()
        // reopens it.
        if (InitConfigureStatus.Success == configStatus) {
            return;
        }

        lock.lock();
        // Rechecked under the lock: only a caller that finds Init sends a request, so a Requesting
        // status drops duplicate calls, including queued retries.
        if (InitConfigureStatus.Init == this.configStatus) {
            configStatus = InitConfigureStatus.Requesting;
            // Cancels any pending retry, since this call is already sending the request.
            handler.removeMessages(MSG_RETRY_CONFIG);

            //请求 deeplink 相关
            HashMap<String, Object> params = new HashMap<>();

            //之前的启动日期
            long preStart = PreferenceStore.getInstance().getLong("bb_deeplink_start_time", 0L);
            //保存成新的的启动日期
            PreferenceStore.getInstance().putLong("bb_deeplink_start_time", System.currentTimeMillis());
            // 今天和最近启动的日期的天数差
            int dayGap = DataUtils.getDayGap(preStart, System.currentTimeMillis());

            // dayGap compares now with the start time read before it was overwritten above; when
            // no time was stored, the default of 0 is used.
            DebugLog.e(TAG, "dayGap : " + dayGap);
            // When the last recorded start falls on an earlier day, the deep-link start counter
            // goes back to 0, so _newInstallDp is sent as "0".
            if (dayGap > 0) {
                // 跨天时重置 New Install 标示
                PreferenceStore.getInstance().putBoolean("bb_new_install_start", true);
                PreferenceStore.getInstance().putInt("bb_new_install_deeplink_start", 0);
            }

            PreferenceStore.getInstance().putBoolean("bb_new_install_start", false);
            // The counter is sent as a string, e.g. "0" after a day change.
            params.put("_newInstallDp", "" + PreferenceStore.getInstance().getInt("bb_new_install_deeplink_start", 0));

            // The request is sent asynchronously as JSON. The lock is released right after
            // enqueueing, and configStatus stays Requesting until ConfigCallback runs parseConfig.
            PostRequest postRequest = NetGo.post(ApiUrls.Global.CONFIG_URL);
            postRequest.addObjectParams(params);
            postRequest.tag(TAG).submitType("application/json; charset=utf-8").enqueue(new ConfigCallback());
        }
        lock.unlock();
    }

    /**
     * Sends both outcomes into parseConfig: the body on success, or a null body with the exception
     * message on failure, so both share the fallback and retry logic.
     */
    private class ConfigCallback extends StringCallback {
        @Override
        public void onSuccess(NetResponse<String> response) {
            parseConfig(response.getBody(), null);
        }
        @Override
        public void onFailure(NetException e) {
            if (DebugLog.isDebug()) {
                DebugLog.d(TAG, "onErrorResponse, " + e.getMessage());
            }
            parseConfig(null, e.getMessage());
        }
    }

    /**
     * 解析配置
     *
     * @param configure  配置
     * @param errorMessage  错误信息
     */
    private void parseConfig(@Nullable String configure, @Nullable String errorMessage) {
        // Success requires that the server body, or the bundled asset used in its place, has code
        // A0000 and parses through to the end. Any exception leaves configOK false and counts as a
        // failure.
        boolean configOK = false;
        try {
            String protoCode = null;
            if (DebugLog.isDebug()) {
                DebugLog.d(TAG, "config:" + configure);
            }
            // The raw body is copied into engineer preferences before parsing; on a network
            // failure this copy is null.
            if (EngineerModeChecker.isEnabled()) {
                EngineerPrefs.getInstance().putString("engineer_globel_config", configure);
            }
            // The body must be a JSON object; any other JSON value fails the cast, lands in the
            // catch and counts as a failure.
            JSONObject top = TextUtils.isEmpty(configure) ? null : ((JSONObject) new JSONTokener(configure).nextValue());
            protoCode = (top == null ? null : top.optString("code"));
            JSONObject data = top == null ? null : top.optJSONObject("data");
            // 服务端配置不可用时，使用本地 assets 中的配置
            if (!TextUtils.equals(protoCode, "A0000") || data == null || data.length() == 0) {
                // Reached when the code is not A0000, or data is missing or has no keys. For the
                // asset, only its code is checked here, not whether its data is empty.
                configure = FileUtils.loadAssetDataForGson(AppContextHolder.getAppContext(), "globConfig.json");
                top = TextUtils.isEmpty(configure) ? null : ((JSONObject) new JSONTokener(configure).nextValue());
                protoCode = (top == null ? null : top.optString("code"));
            }
            if ("A0000".equals(protoCode)) {
                // getJSONObject throws if the chosen source has code A0000 but no data object,
                // which then counts as a failure.
                JSONObject json = top.getJSONObject("data");
                if (DebugLog.isDebug()) {
                    DebugLog.w(TAG, "client " + json.length());
                }
                String abtest = json.optString("abtest.key");
                if (!TextUtils.isEmpty(abtest)) {
                    // 存储(abtest.key)
                    AbTestStore.getInstance().putString("KuaiGengAbTestkey", abtest);
                }
                // 强制更新
                int isForceUpgrade = json.optInt("bobo.is.upgrade");
                // Only a value of exactly 1 sets the force-upgrade flag; a missing key reads as 0
                // and clears the flag.
                PreferenceStore.getInstance().putBoolean("bb_forcibly_upgrade", isForceUpgrade == 1);
                // 所有的协议类容集合存储
                JSONObject protocolJson = json.optJSONObject("entryURLs");
                if (protocolJson != null) {
                    //用户协议
                    PreferenceStore.getInstance().putString("bb_protocol_service", protocolJson.optString("userAgreement"));
                    //隐私政策
                    PreferenceStore.getInstance().putString("bb_protocol_policy", protocolJson.optString("userPrivacy"));
                    //关于我们
                    PreferenceStore.getInstance().putString("bb_protocol_aboutus", protocolJson.optString("aboutUs"));
                }
                //游戏激励视频广告配置
                JSONObject gameRewardvideoAdJson = json.optJSONObject("gameRewardvideoAd");
                // The delays default to 2000 ms and 8000 ms when their keys are absent.
                if (gameRewardvideoAdJson != null) {
                    // 保存配置中的毫秒数
                    PreferenceStore.getInstance().putInt("bobo_game_reward_video_ad_delay_time", gameRewardvideoAdJson.optInt("delayMillis", 2 * 1000));
                    //获取B组的延迟时长
                    PreferenceStore.getInstance().putInt("bobo_game_reward_video_ad_delay_time_b", gameRewardvideoAdJson.optInt("delayMillisB", 8 * 1000));
                }

                //游戏广告配置
                JSONObject gameSdkadPidObject = json.optJSONObject("gameSdkadPid");
                // The ad object is both parsed and stored as its JSON text.
                if (gameSdkadPidObject != null) {
                    // 解析广告配置
                    AdConfigParser.parse(gameSdkadPidObject);
                    // 保存广告配置
                    PreferenceStore.getInstance().putString("bobo_game_reward_video_ad", gameSdkadPidObject.toString());
                }

                // 游戏 config中心
                JSONObject gamePlugin = json.optJSONObject("gamePlugin");
                // When both gamePlugin and gamePluginTest are present, both go to updateConfig in
                // that order, with the test one applied last.
                if (gamePlugin != null) {
                    // 更新 游戏插件配置
                    PluginManagerHolder.Companion.getInstance().updateConfig(gamePlugin);
                }

                // 游戏 测试环境 config中心
                JSONObject gamePluginTest = json.optJSONObject("gamePluginTest");
                if (gamePluginTest != null) {
                    // 更新 游戏插件配置
                    PluginManagerHolder.Companion.getInstance().updateConfig(gamePluginTest);
                }
                //全局 h5分享信息
                JSONObject shareJson = json.optJSONObject("shareConf");
                if (shareJson != null) {
                    PreferenceStore.getInstance().putString("bb_share_title", shareJson.optString("title"));
                    PreferenceStore.getInstance().putString("bb_share_des", shareJson.optString("desc"));
                    PreferenceStore.getInstance().putString("bb_share_url", shareJson.optString("url"));
                }
                //本地消息推送
                JSONObject pushJson = json.optJSONObject("localPushMessage");
                if (pushJson != null) {
                    // spaceTime defaults to 3600. The messages array is stored as JSON text only
                    // when present; otherwise the value stored earlier is kept.
                    PreferenceStore.getInstance().putLong("bb_local_message_space_time", pushJson.optLong("spaceTime", 60 * 60));
                    JSONArray jsonArray = pushJson.optJSONArray("messages");
                    if (jsonArray != null) {
                        PreferenceStore.getInstance().putString("bb_local_messages", jsonArray.toString());
                    }
                }
                //闪屏配置
                JSONObject splashJson = json.optJSONObject("splashConfig");
                if (splashJson != null) {
                    // Defaults apply per key: 3000 and 2000 for the two waits, 120 for home_start,
                    // and 3000 for the SDK timeout.
                    PreferenceStore.getInstance().putLong("bb_splash_request_wait_time", splashJson.optLong("request_waiting", 3000L));
                    PreferenceStore.getInstance().putLong("bb_splash_show_ad_wait_time", splashJson.optLong("showAd_waiting", 2000L));
                    PreferenceStore.getInstance().putInt("bb_startup_ad_display_interval", splashJson.optInt("home_start", 120));
                    PreferenceStore.getInstance().putLong("bb_splash_sdk_timeout_time", splashJson.optLong("sdkTimeout", 3000L));

                }
                //信息流广告配置
                JSONObject nativeJson = json.optJSONObject("nativeAdConfig");
                if (nativeJson != null) {
                    //信息流广告的宽高
                    PreferenceStore.getInstance().putInt("nativeAdConfig_width", nativeJson.optInt("width", 335));
                    // The height is read from the key spelled "hight"; the size defaults to 335 by
                    // 251.
                    PreferenceStore.getInstance().putInt("nativeAdConfig_height", nativeJson.optInt("hight", 251));
                }
                //游戏悬浮球配置
                JSONObject controlPanelJson = json.optJSONObject("controlPanel");
                if (controlPanelJson != null) {
                    PreferenceStore.getInstance().putString("bb_game_controlpanel", controlPanelJson.toString());

                }
                //游戏相关
                JSONObject gameConfigJson = json.optJSONObject("game_config");
                // The feed ad expiry defaults to 30 * 60 * 1000 = 1,800,000 ms, that is 30
                // minutes; the ad space times default to 30.
                if (gameConfigJson != null) {
                    //首页信息流广告过期时长
                    PreferenceStore.getInstance().putLong("bobo_homefeed_ad_expiretimes", gameConfigJson.optLong("feed_ad_expire_times", 30 * 60 * 1000));

                    PreferenceStore.getInstance().putInt("bb_banner_ad_space_time", gameConfigJson.optInt("banner_ad_space_time", 30));
                    PreferenceStore.getInstance().putInt("bb_float_ad_space_time", gameConfigJson.optInt("float_icon_ad_space_time", 30));

                    PreferenceStore.getInstance().putInt("bb_game_config_amount", gameConfigJson.optInt("tx_amount", 30));
                    PreferenceStore.getInstance().putInt("bb_protocol_dialog", gameConfigJson.optInt("protocol_open", 0));

                    //逻辑是跟game config的key的上一级别再存起来
                    JSONObject jsonObject = new JSONObject();
                    // The whole game_config object is stored wrapped under its own key, e.g.
                    // {"game_config":{...}}.
                    jsonObject.put("game_config", gameConfigJson);
                    PreferenceStore.getInstance().putString("bb_game_config", jsonObject.toString());
                }
                //游戏现金提现金额选择
                JSONArray txConfigList = json.optJSONArray("tx_config_list");
                // Written even when the list is absent, in which case null is stored.
                PreferenceStore.getInstance().putString("bb_game_cash_money_amount", txConfigList != null ? txConfigList.toString() : null);

                // Reached only if every step above completed without throwing.
                configOK = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 若全局配置失败，则继续获取，最多重试3次
        configStatus = configOK ? InitConfigureStatus.Success : InitConfigureStatus.Init;
        // The status is set without the lock: Init lets the next requestConfig send again, while
        // Success makes later calls return early.
        if (configOK) {
            if (DebugLog.isDebug()) {
                DebugLog.d(TAG, "init silent global configure success");
            }
            // When a success lands inside the day's update window, the time is saved and both
            // stored offsets go back to -1, so isInUpdateWindow draws new ones on its next call.
            if (isInUpdateWindow()) {
                PreferenceStore.getInstance().putLong("bbLastUpdateCfgTime", System.currentTimeMillis());
                PreferenceStore.getInstance().putInt("bbLastUpdateCfgS1", -1);
                PreferenceStore.getInstance().putInt("bbLastUpdateCfgS2", -1);
            }
            retryCount = 0;
        } else if (retryCount < maxRetryCount) {
            // The retry delay grows linearly: 5 s, 10 s and 15 s for retries 1, 2 and 3. After the
            // third retry fails, no further retry is scheduled and the count returns to 0.
            ++retryCount;
            if (DebugLog.isDebug()) {
                DebugLog.d(TAG, "init silent global configure fail try " + retryCount);
            }
            handler.removeMessages(MSG_RETRY_CONFIG);
            handler.sendEmptyMessageDelayed(MSG_RETRY_CONFIG, 5 * 1000 * retryCount);
        } else {
            if (DebugLog.isDebug()) {
                DebugLog.d(TAG, "init silent global configure fail, no try more");
            }
            retryCount = 0;
        }
        if (!configOK) {
            HashMap<String, String> map = new HashMap<>();
            // Reports the network error message, or else the raw body. A string longer than 50 *
            // 1024 = 51,200 bytes is cut to that many bytes and decoded with the default charset.
            String fail = errorMessage != null ? errorMessage : configure;
            if (fail != null) {
                byte[] bytes = fail.getBytes();
                if (bytes.length > 50 * 1024) {
                    fail = new String(bytes, 0, 50 * 1024);
                }
            }
            map.put("error", fail == null ? "" : fail);
            // 上报失败统计
            StatsReporter.onEvent("global_request_new_config_fail", map);
        }
    }

    /**
     * Draws a random second-of-day offset only when both stored values are -1, and stores it under
     * S1 or S2. It then returns true only in hours 0 to 6 at or past S1, or in hours 17 to 20 at
     * or past S2. Any exception yields false.
     */
    public static boolean isInUpdateWindow() {
        try {
            int prevS1 = PreferenceStore.getInstance().getInt("bbLastUpdateCfgS1", -1);
            int prevS2 = PreferenceStore.getInstance().getInt("bbLastUpdateCfgS2", -1);
            if (prevS1 == -1 && prevS2 == -1) {
                Random random = new Random();
                int r = Math.abs(random.nextInt());
                // About a third of draws take the evening branch, where r mod 32400 exceeds 21600.
                // E.g. r = 30000 gives 30000 mod 10800 = 8400, plus 61200 = 69600 s, which is
                // 19:20:00.
                if (r % (3600 * 9) > 3600 * 6) {
                    r = r % (3600 * 3);
                    prevS1 = -1;
                    prevS2 = r + 3600 * 17;
                    PreferenceStore.getInstance().putInt("bbLastUpdateCfgS2", prevS2);
                    PreferenceStore.getInstance().putInt("bbLastUpdateCfgS1", prevS1);
                    if (DebugLog.isDebug()) {
                        DebugLog.d(TAG, "update cfg s=" + prevS2);
                    }
                } else {
                    // Otherwise the offset is r mod 21600, a second between 00:00 and 06:00; e.g.
                    // r = 7200 gives 02:00:00.
                    prevS1 = r % (3600 * 6);
                    prevS2 = -1;
                    PreferenceStore.getInstance().putInt("bbLastUpdateCfgS2", prevS2);
                    PreferenceStore.getInstance().putInt("bbLastUpdateCfgS1", prevS1);
                    if (DebugLog.isDebug()) {
                        DebugLog.d(TAG, "update cfg s=" + prevS1);
                    }
                }
            }
            Calendar c = Calendar.getInstance();
            int h = c.get(Calendar.HOUR_OF_DAY);
            int m = c.get(Calendar.MINUTE);
            int s = c.get(Calendar.SECOND);
            int secondOfDay = h * 3600 + m * 60 + s;
            // For example, with S2 = 69600, 19:30 (70200 s) is in the window but 19:00 (68400 s)
            // is not. Since hour 6 runs to 06:59:59 and S1 is below 21600, a morning window stays
            // open through 06:59:59.
            if ((h >= 0 && h <= 6) && prevS1 != -1) {
                return secondOfDay >= prevS1;
            } else if (((17 <= h) && (h <= 20)) && prevS2 != -1) {
                return secondOfDay >= prevS2;
            }
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * A retry message calls requestConfig on the shared instance, which sends nothing unless the
     * status is Init.
     */
    private static class MainHandler extends Handler {

        MainHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_RETRY_CONFIG) {
                getInstance().requestConfig();
            } else if (msg.what == MSG_TIMEOUT) {
            }
        }
    }

}
