package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

import io.dcloud.feature.uniapp.common.UniModule;

/** Stand-in for the uni-app runtime (weex): a weex module, which also sees its instance as mWXSDKInstance. */
public abstract class WXModule extends UniModule {
    public WXSDKInstance mWXSDKInstance;
}
