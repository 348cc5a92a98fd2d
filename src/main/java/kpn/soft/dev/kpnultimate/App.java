/*
 * At process start, initializes AppSettings with this application, then starts AppLog's file
 * writer on the cache directory.
 */
package kpn.soft.dev.kpnultimate;

import android.app.Application;

import kpn.soft.dev.kpnultimate.system.AppLog;
import kpn.soft.dev.kpnultimate.system.AppSettings;

/**
 * Application class
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        new AppSettings().init(this);
        AppLog.startFileWriter(getCacheDir());
    }
}
