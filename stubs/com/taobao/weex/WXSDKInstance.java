package com.taobao.weex;

import android.content.Context;

import com.taobao.weex.annotation.JSMethod;

import io.dcloud.application.DCloudApplication;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the uni-app runtime's SDK instance of one page: its context, the modules that its JS
 * calls create, and the global events that its JS listens to.
 */
public class WXSDKInstance {
    private final Context context;
    private final Map<String, UniModule> modules = new HashMap<>();
    private final Map<String, UniJSCallback> eventListeners = new ConcurrentHashMap<>();

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** What a page's globalEvent.addEventListener does. */
    public void addEventListener(String event, UniJSCallback listener) {
        eventListeners.put(event, listener);
    }

    public void fireGlobalEventCallback(String event, Map<String, Object> params) {
        UniJSCallback listener = eventListeners.get(event);
        if (listener != null) {
            listener.invokeAndKeepAlive(params);
        }
    }

    /**
     * A JS call: the module registered under that name is created on its first call, then its
     * JS method of that name is called with the arguments.
     */
    public void callModule(String name, String method, Object... args) throws Exception {
        UniModule module = modules.get(name);
        if (module == null) {
            String className = ((DCloudApplication) context.getApplicationContext()).modules.get(name);
            module = (UniModule) Class.forName(className).getDeclaredConstructor().newInstance();
            module.mUniSDKInstance = this;
            if (module instanceof com.taobao.weex.common.WXModule) {
                ((com.taobao.weex.common.WXModule) module).mWXSDKInstance = this;
            }
            modules.put(name, module);
        }
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(method)
                    && (m.isAnnotationPresent(JSMethod.class) || m.isAnnotationPresent(UniJSMethod.class))) {
                m.invoke(module, args);
                return;
            }
        }
        throw new NoSuchMethodException(name + "." + method);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (UniModule module : modules.values()) {
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
