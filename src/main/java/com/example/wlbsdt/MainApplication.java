/*
 * Stores the application Context in appContext at startup and turns JCollectionAuth on only when
 * the saved "JCollectionAuth" string is exactly "true"; a missing value or any other value turns
 * it off.
 */
package com.example.wlbsdt;

import android.app.Application;
import android.content.Context;

import cn.jiguang.api.utils.JCollectionAuth;

import app.core.AppState;

public class MainApplication extends Application {
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        // Auth JCollectionAuth
        JCollectionAuth.setAuth(this, AppState.helper.getString("JCollectionAuth", "").equals("true"));
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }
}
