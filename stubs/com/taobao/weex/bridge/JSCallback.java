package com.taobao.weex.bridge;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/** Stand-in for the uni-app runtime (weex): the JS callback of a weex module method. */
public interface JSCallback extends UniJSCallback {
}
