package io.dcloud.application;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.weex.AppHookProxy;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the uni-app runtime's Application: at start it reads the native plug-ins of
 * assets/dcloud_uniplugins.json, runs each one's hook and registers its modules by name.
 */
public class DCloudApplication extends Application {
    /** Module name to class name. */
    public final Map<String, String> modules = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        try (InputStream in = getAssets().open("dcloud_uniplugins.json")) {
            JSONObject config = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Object item : config.getJSONArray("nativePlugins")) {
                JSONObject plugin = (JSONObject) item;
                String hooksClass = plugin.getString("hooksClass");
                if (hooksClass != null) {
                    ((AppHookProxy) Class.forName(hooksClass).getDeclaredConstructor().newInstance()).onCreate(this);
                }
                for (Object module : plugin.getJSONArray("plugins")) {
                    modules.put(((JSONObject) module).getString("name"), ((JSONObject) module).getString("class"));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot load the native plug-ins", e);
        }
    }
}
