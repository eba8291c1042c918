/*
 * Drives the app under Robolectric from its launcher activity. The constructor builds that
 * activity and listens for three global events. Then call, waitSeconds, settleAsync, grant and
 * openScreen each act and run settle. settle idles the main looper, starts the services that were
 * asked for, and records any new permission request or any change of the first shown notification.
 * It keeps the last request and notification it saw, so each change is recorded once. Every
 * observation passes through add into lines as one ordered JSON object: a kind key naming it, then
 * data.
 */
package example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.PandoraEntry;
import io.dcloud.application.DCloudApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The example host, under Robolectric: it starts the app from its manifest, plays the uni-app page
 * that calls the plug-ins' JS methods, and plays Android's part for what they start. Every callback
 * result, global event, permission request and notification change becomes one JSON line.
 */
public class Host {
    /**
     * Synchronized so that callbacks fired on other threads can append while the test thread also
     * adds lines.
     */
    public final List<JSONObject> lines = Collections.synchronizedList(new ArrayList<>());
    public final Application app = RuntimeEnvironment.getApplication();
    public final PandoraEntry page;
    private final boolean print;
    /**
     * Keyed by service class name: the first start builds and creates the service, and later
     * starts reuse that controller, so they reach the same instance through startCommand.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * One counter shared by all services, so the first start of any service gets id 1.
     */
    private int startId;
    private Notification notification;
    private ShadowActivity.PermissionsRequest request;

    /**
     * With grantMicrophone the permission is granted before the activity exists; otherwise the app
     * is expected to ask, and grant() answers that request.
     */
    public Host(boolean grantMicrophone, boolean print) throws Exception {
        this.print = print;
        if (grantMicrophone) {
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        // The activity is resolved from the manifest's launcher entry; the cast requires that
        // entry to be a PandoraEntry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        page = (PandoraEntry) Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        // Fired events reach the listener through invokeAndKeepAlive, and each firing becomes an
        // "event" line named after the event.
        for (String event : new String[] {"onStart", "onFrameRecorded", "onPause"}) {
            page.sdkInstance.addEventListener(event, new Line("event", event));
        }
    }

    /** The page calls a JS method of whichever plug-in module has it, with a callback last. */
    public void call(String method, Object... args) throws Exception {
        // One extra slot holds the callback: two arguments become an array of three, with the
        // callback at index 2, whose results are recorded as "callback" lines named after the
        // method.
        Object[] withCallback = Arrays.copyOf(args, args.length + 1);
        withCallback[args.length] = new Line("callback", method);
        page.sdkInstance.callModule(moduleOf(method), method, withCallback);
        settle();
    }

    /** Seconds pass alike for the recording thread and for the main looper's ticker. */
    public void waitSeconds(int seconds) throws Exception {
        // Each round sleeps one real second for threads and advances the looper clock one second,
        // so posted delayed work runs. For example, waitSeconds(3) takes three real and three
        // simulated seconds and settles after each.
        for (int i = 0; i < seconds; i++) {
            Thread.sleep(1000);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            settle();
        }
    }

    /** Lets work that the app handed to other threads come back to the main looper. */
    public void settleAsync() throws Exception {
        // Twenty-five rounds of 20 ms, about half a second, each followed by settle without moving
        // the looper clock.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            settle();
        }
    }

    /** The user grants the microphone; the activity hands the result to the page's modules. */
    public void grant() throws Exception {
        // The grant comes first, so any permission check inside the result handler already sees
        // it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        // With no request recorded, only settle runs; otherwise every requested permission is
        // reported granted.
        if (asked != null) {
            int[] results = new int[asked.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        }
        settle();
    }

    /** Opens a screen of the manifest, as WeChat would, and tells how it ended. */
    public void openScreen(String step, String name) throws Exception {
        // The name is appended to the package name, so it must begin with a dot:
        // ".wxapi.WXEntryActivity" becomes the package followed by ".wxapi.WXEntryActivity".
        Intent intent = new Intent().setClassName(app, app.getPackageName() + name);
        ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        // setup runs create, start and resume, so a screen that calls finish in onCreate is
        // already finishing here.
        Activity screen = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        JSONObject ended = new JSONObject(true);
        ended.put("exported", info.exported);
        ended.put("finishing", screen.isFinishing());
        ended.put("resultCode", shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        if (result != null && result.getExtras() != null) {
            // The result's extras are copied flat beside exported, finishing and resultCode.
            for (String key : result.getExtras().keySet()) {
                ended.put(key, result.getExtras().get(key));
            }
        }
        add("screen", step, ended);
    }

    /** Android's part after each step: it runs the main looper and starts the services asked for. */
    private void settle() throws Exception {
        // Runs the tasks that are due now without advancing the clock.
        shadowOf(getMainLooper()).idle();
        Intent intent;
        // Drains the started services in order, so a service that a startCommand itself starts is
        // picked up before the loop ends.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        // Compared by identity with the last recorded request, so one request is logged once, and
        // a new request object is logged even when its code repeats.
        if (asked != null && asked != request) {
            request = asked;
            add("permissionRequest", String.valueOf(asked.requestCode), asked.requestedPermissions);
        }
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Only the first notification counts; it is compared by identity with the last one seen,
        // and an empty list records "removed" with null data.
        Notification now = shown.isEmpty() ? null : shown.get(0);
        if (now != notification) {
            notification = now;
            add("notification", now == null ? "removed" : "shown", now == null ? null : describe(now, manager));
        }
    }

    private JSONObject describe(Notification shown, NotificationManager manager) {
        JSONObject about = new JSONObject(true);
        // The channel is looked up only when the notification names one; otherwise channelName is
        // null and vibrate is false.
        NotificationChannel channel = shown.getChannelId() == null ? null : manager.getNotificationChannel(shown.getChannelId());
        about.put("channel", shown.getChannelId());
        about.put("channelName", channel == null ? null : channel.getName());
        about.put("vibrate", channel != null && channel.shouldVibrate());
        // String.valueOf turns a missing title or text into the string "null".
        about.put("title", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        about.put("text", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // Records the resource entry name, not the numeric id, so the output stays stable across
        // builds.
        about.put("smallIcon", app.getResources().getResourceEntryName(shown.getSmallIcon().getResId()));
        about.put("largeIcon", shown.getLargeIcon() != null);
        // Records the class of the activity that a tap opens, read from Robolectric's saved copy
        // of the intent inside the content PendingIntent.
        about.put("tapOpens", shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        return about;
    }

    /**
     * Searches each registered module's public methods, inherited ones included. A name that two
     * modules share resolves to whichever module the HashMap yields first.
     */
    private String moduleOf(String method) throws ClassNotFoundException {
        for (Map.Entry<String, String> module : ((DCloudApplication) app).modules.entrySet()) {
            for (Method m : Class.forName(module.getValue()).getMethods()) {
                if (m.getName().equals(method)) {
                    return module.getKey();
                }
            }
        }
        throw new IllegalArgumentException("no plug-in has the JS method " + method);
    }

    /**
     * asSubclass throws ClassCastException when the component is not an Activity.
     */
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    private void add(String kind, String name, Object data) {
        // The ordered JSONObject keeps insertion order, so the kind key prints before data.
        JSONObject line = new JSONObject(true);
        line.put(kind, name);
        line.put("data", data);
        lines.add(line);
        if (print) {
            System.out.println(line.toJSONString());
        }
    }

    /** A JS function of the page: what it is given becomes a line. */
    private class Line implements JSCallback {
        /**
         * The key of the line: "event" or "callback".
         */
        private final String kind;
        private final String name;

        Line(String kind, String name) {
            this.kind = kind;
            this.name = name;
        }

        @Override
        public void invoke(Object data) {
            add(kind, name, data);
        }

        /**
         * Kept-alive callbacks can fire many times, and each firing adds its own line.
         */
        @Override
        public void invokeAndKeepAlive(Object data) {
            add(kind, name, data);
        }
    }
}
