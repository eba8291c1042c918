package io.dcloud.feature.uniapp.common;

import com.taobao.weex.WXSDKInstance;

/** Stand-in for the uni-app runtime: the base of a native module, given its page's SDK instance. */
public abstract class UniModule {
    public WXSDKInstance mUniSDKInstance;

    /** The page's activity forwards its permission results to its modules. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
