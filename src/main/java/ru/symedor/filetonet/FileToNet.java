/*
 * Application subclass that logs a debug message before running the default startup.
 */
package ru.symedor.filetonet;

import android.app.Application;

import ru.symedor.filetonet.utils.LogUtil;

public class FileToNet extends Application {
    @Override
    public void onCreate() {
        LogUtil.logDebug("Start application", this);
        super.onCreate();
    }
}
