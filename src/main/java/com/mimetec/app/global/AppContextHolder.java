package com.mimetec.app.global;

import android.content.Context;

/**
 * The application context, set by the Application at start.
 */
public class AppContextHolder {

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }
}
