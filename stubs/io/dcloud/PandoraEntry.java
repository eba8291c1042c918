package io.dcloud;

import android.app.Activity;
import android.os.Bundle;

import com.taobao.weex.WXSDKInstance;

/**
 * Stand-in for the uni-app runtime's launcher activity: it holds the SDK instance of the page it
 * shows and forwards permission results to that page's modules.
 */
public class PandoraEntry extends Activity {
    public WXSDKInstance sdkInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sdkInstance = new WXSDKInstance(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        sdkInstance.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
