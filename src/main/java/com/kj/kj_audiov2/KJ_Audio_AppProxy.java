/*
 * Stores the Application at startup in CallBack, where the recording module and service read it.
 */
package com.kj.kj_audiov2;

import android.app.Application;

import io.dcloud.weex.AppHookProxy;

public class KJ_Audio_AppProxy implements AppHookProxy {

    @Override
    public void onCreate(Application application) {
        CallBack.getInstance().application = application;
    }
}
