package com.kj.kj_audiov2;

import android.app.Application;

/**
 * Holds the Application that the plug-in's hook is given, for the service and notification code.
 */
public class CallBack {
    private static final CallBack instance = new CallBack();

    public Application application;

    public static CallBack getInstance() {
        return instance;
    }
}
