package io.dcloud.weex;

import android.app.Application;

/** Stand-in for the uni-app runtime: a plug-in's hook, called when the application starts. */
public interface AppHookProxy {
    void onCreate(Application application);
}
