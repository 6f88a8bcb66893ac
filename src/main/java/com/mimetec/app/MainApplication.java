package com.mimetec.app;

import android.app.Application;

import com.mimetec.app.global.AppContextHolder;
import com.mimetec.app.global.GlobalConfig;

/**
 * The app: hands its context on and fetches the global config at start.
 */
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppContextHolder.setAppContext(getApplicationContext());
        GlobalConfig.getInstance().requestConfig();
    }
}
