/*
 * Defines shared constants for starting games. They cover the launch-type strings (js, h5, apk,
 * out_apk and a cocos2dx js platform type), a game activity class name, a buffer size, two JSON
 * key names, and integer game states.
 */
package com.mimetec.app.extra;

public class GameEntryConstants {
    private static final String TAG = "EnterGameManager";
    public static final String CHANNEL_CHA = "cha";
    public static final int PLATFORM_CODE = 111;
    /**
     * 启动游戏类型：js
     */
    public static final String PLATFORM_JS = "js";
    /**
     * 启动游戏类型：h5
     */
    public static final String PLATFORM_H5 = "h5";
    /**
     * 启动游戏类型：apk
     */
    public static final String PLATFORM_APK = "apk";
    /**
     * 启动游戏类型：out_apk
     */
    public static final String PLATFORM_OUT_APK = "out_apk";
    /**
     * 启动游戏type： cocos2dx_js_platform
     */
    public static final String COCOS_JS_PLATFORM = "cocos2dx_js_platform";

    /**
     * A fully qualified class name held as a plain string rather than as a class reference.
     */
    public static final String GAME_ACTIVITY_CLASS = "org.cocos2dx.bb.GameActivity";

    public static final int MODE_DEFAULT = 0;

    public static final int MAX_BUFFER_SIZE = 256;
    public static final String ROUND_ID_KEY = "roundId";
    public static final String ERROR_KEY = "error";

    // 游戏状态
    public static final int STATE_IDLE = 0;
    /**
     * Together with STATE_IDLE above, the states form a consecutive range from 0 (idle) to 5
     * (done).
     */
    public static final int STATE_LOADING = 1;
    public static final int STATE_READY = 2;
    public static final int STATE_RUNNING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_DONE = 5;
}
