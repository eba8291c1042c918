/*
 * Records audio for the JavaScript side through Weex module methods. start reads the options and
 * checks the RECORD_AUDIO permission. It then prepares the AudioRecorder and either launches the
 * nested foreground service or calls the private start() directly, which runs recording on a new
 * thread. Recorded chunks collect in oldData and leave as onFrameRecorded global events, while a
 * Handler ticker fires onStart every second with the elapsed-second count and the latest decibel.
 * pause and stop remove that ticker and the notification, and stop reports the output path and a
 * duration in seconds.
 */
package com.kj.kj_audiov2;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.kj.kj_audiov2.AudioRecorder.Status;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import io.dcloud.PandoraEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * State lives in instance fields, so options left out of a later start call keep their earlier
 * values or the field defaults; frameFilePath is the exception, since a missing key sets it to
 * null.
 */
public class KJ_AudioModule extends WXModule {

    AudioRecorder audioRecorder;

    /**
     * Path that stop reports and measures; start builds it from the options and a
     * seconds-resolution timestamp.
     */
    String filePathName;
    /**
     * Counter driven by the ticker; it starts at 1 so the first onStart event reports 1, and stop
     * derives its fallback duration as second - 1.
     */
    int second = 1;
    /**
     * Latest level from the recording listener, read by the ticker and copied into error replies.
     */
    double _decibel = 0.0;
    /**
     * Static handle set on each start call; houtaiService reads the notification settings and
     * calls start() through it.
     */
    private static KJ_AudioModule instance;

    @JSMethod(uiThread = true)
    public void start(JSONObject options, final JSCallback callback) {
        instance = this;
        startDic = options;
        startCallback = callback;
        String filePath = null;
        String format = "wav";
        int sampleRate = 44100;
        int numberOfChannels = 2;
        // 按顺序读取，某项读取失败时其后的参数保持默认值
        try {
            filePath = (String) options.get("filePath");
            format = options.get("format") != null ? (String) options.get("format") : format;
            // Example: options with filePath and format but no sampleRate read those two, then
            // unboxing null throws, so sampleRate stays 44100 and numberOfChannels stays 2.
            sampleRate = (Integer) options.get("sampleRate");
            numberOfChannels = (Integer) options.get("numberOfChannels");
        } catch (Exception e) {
        }

        // Each remaining option has its own try so one missing or mistyped value does not block
        // the rest; a missing Boolean or Integer throws on unboxing and leaves the field
        // unchanged.
        try {
            isService = (Boolean) options.get("isService");
        } catch (Exception e) {
        }
        try {
            // String options replace the field only when present, so notification texts carry over
            // between calls.
            notificationID = options.get("notificationID") != null ? (String) options.get("notificationID") : notificationID;
        } catch (Exception e) {
        }
        try {
            notificationName = options.get("notificationName") != null ? (String) options.get("notificationName") : notificationName;
        } catch (Exception e) {
        }
        try {
            notificationTitle = options.get("notificationTitle") != null ? (String) options.get("notificationTitle") : notificationTitle;
        } catch (Exception e) {
        }
        try {
            notificationText = options.get("notificationText") != null ? (String) options.get("notificationText") : notificationText;
        } catch (Exception e) {
        }
        try {
            isSetNotificationVibrate = (Boolean) options.get("isSetNotificationVibrate");
        } catch (Exception e) {
        }
        // By default the user is asked for RECORD_AUDIO when it is not granted; with false the
        // call only reports the error.
        boolean isRequestPermissions = true;
        try {
            isRequestPermissions = (Boolean)options.get("isRequestPermissions");
        } catch (Exception e){

        }
        try {
            // Casting a missing key to String yields null without throwing, so leaving
            // frameFilePath out turns per-frame files off even if an earlier call set it.
            frameFilePath = (String)options.get("frameFilePath");
        } catch (Exception e){

        }
        try {
            isFrameBase64 = (Boolean)options.get("isFrameBase64");
        } catch (Exception e){

        }
        try {
            // frameSize counts KB of PCM; while it is 0, every recorded chunk becomes its own
            // frame event, because any length is >= 0.
            frameSize = (Integer)options.get("frameSize");
        } catch (Exception e){

        }
        int permission = ContextCompat.checkSelfPermission(this.mWXSDKInstance.getContext(), Manifest.permission.RECORD_AUDIO);

        // 有录音权限时开始录音
        if (permission == PackageManager.PERMISSION_GRANTED) {
            try {
                // The frame directory is created up front; saveBytes also creates it when writing.
                if(frameFilePath != null){
                    File frameFilePathObj = new File(frameFilePath);
                    if (!frameFilePathObj.exists()) {
                        frameFilePathObj.mkdirs();// 创建目录
                    }
                }

                audioRecorder = AudioRecorder.getInstance();
                Status status = audioRecorder.getStatus();
                // Only a restart while paused keeps the second counter; any other state resets it
                // to 1 so a new recording counts from the beginning.
                if(status != Status.STATUS_PAUSE){
                    second = 1;
                }
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                Date date = new Date();
                String dateString = formatter.format(date);

                // Example: filePath /sdcard/rec and format wav give
                // /sdcard/rec/<yyyyMMddHHmmss>.wav, the path stop later opens to measure duration.
                filePathName = filePath + "/" + dateString + "." + format;

                audioRecorder.createDefaultAudio(filePath, dateString, format, sampleRate, numberOfChannels);
                // Recording begins only after this, either directly or once the service's
                // onStartCommand runs.
                startService();
            } catch (Exception e) {
                Log.e("e",e.getMessage());
                // Failure reply: result false, the exception message, second 0 and the last
                // decibel; invokeAndKeepAlive keeps the callback usable for later replies.
                JSONObject object = new JSONObject();
                object.put("result", false);
                object.put("error", e.getMessage());
                object.put("second", 0);
                object.put("decibel", _decibel);
                callback.invokeAndKeepAlive(object);
            }

        } else {
            if (isRequestPermissions) {
                // Request code 100 is matched in onRequestPermissionsResult, which reruns start
                // with the saved options when granted; the error reply below goes out at once
                // either way.
                ActivityCompat.requestPermissions((Activity) this.mWXSDKInstance.getContext(), new String[]{Manifest.permission.RECORD_AUDIO}, 100);
            }
            JSONObject object = new JSONObject();
            object.put("result", false);
            object.put("error", "没有 RECORD_AUDIO 权限");
            object.put("second", 0);
            object.put("decibel", _decibel);
            callback.invokeAndKeepAlive(object);
        }


    }

    /**
     * Returns a new array holding bt1 followed by bt2; lengths 3 and 2 give a length of 5, with
     * bt2 starting at index 3.
     */
    public byte[] byteMerger(byte[] bt1, byte[] bt2){
        byte[] bt3 = new byte[bt1.length+bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;
    }

    /**
     * Same concatenation as byteMerger, copied element by element; the recording listener uses
     * this one to grow oldData.
     */
    public static byte[] byteMerger2(byte[] bt1, byte[] bt2){
        byte[] bt3 = new byte[bt1.length+bt2.length];
        int i=0;
        for(byte element:bt1){//遍历bt1中的所有元素
            bt3[i] = element;
            i++;
        }
        for(byte element:bt2){//遍历bt2中的所有元素
            bt3[i]=element;
            i++;
        }
        return bt3;
    }
    /**
     * Reached through startService (directly or via the service) and through resume: it shows the
     * foreground notification in service mode, starts recording on a new thread and schedules the
     * per-second ticker.
     */
    private void start() {
        if (isService) {
            // Needs houtaiService.service to be set, so the service must already have been created
            // whenever isService is true.
            houtaiService.service.showNotification();
        }
        // startRecord runs on a separate thread, so this method returns without waiting for
        // recording.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AudioRecorder.getInstance()
                        .startRecord(new RecordStreamListener() {
                            @Override
                            public void recordOfByte(double decibel, int size, byte[] audioChunk, int readSize, int sampleRate) {
                                // Chunks accumulate until the threshold; with frameSize 4 an event
                                // fires once at least 4096 bytes have collected, so a frame can
                                // exceed the threshold by up to one chunk.
                                if(oldData == null){
                                    oldData = audioChunk;
                                } else {
                                    oldData = byteMerger2(oldData,audioChunk);
                                }

                               if (oldData.length >= frameSize * 1024){
                                    JSONObject object = new JSONObject();
                                    object.put("decibel", decibel);
                                    // isFrameBase64 and frameFilePath choose the delivery: Base64
                                    // text in the event, a .pcm file whose path goes in the event,
                                    // both, or neither.
                                    if (isFrameBase64){
                                        object.put("frameBase64", Base64.encodeToString(oldData, Base64.DEFAULT));
                                    }
                                    if (frameFilePath != null){
                                        Date date = new Date();
                                        // Millisecond resolution gives frames written within the
                                        // same second different names, as long as they are at
                                        // least a millisecond apart.
                                        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                                        String dateString = formatter.format(date);
                                        String fileName = dateString + ".pcm";
                                        String filePathName = frameFilePath + "/" + fileName;

                                        saveBytes(oldData, frameFilePath, fileName);
                                        object.put("frameFilePath", filePathName);
                                    }
                                    // Cleared before the event fires so the next chunk starts a
                                    // new frame.
                                    oldData = null;
                                    mUniSDKInstance.fireGlobalEventCallback("onFrameRecorded", object);
                                }
                                // Kept for the ticker, which reports it with the next onStart
                                // event.
                                _decibel = decibel;
                            }
                        });
            }
        }).start();

        // The first tick comes one second after start; pause and stop remove it.
        handler.postDelayed(runnable, 1000);
    }

    /**
     * Bytes of the frame being assembled; null means empty, and only the recording listener reads
     * or writes it.
     */
    byte[] oldData;

    /**
     * Writes the whole chunk to filePath/fileName, creating the directory if needed and replacing
     * any existing file; returns false on any exception, and the finally closes the stream when
     * write throws before close.
     */
    private boolean saveBytes(byte[] audioChunk,String filePath,String fileName){
        FileOutputStream fos = null;
        try {
            //先判断文件是否存在
            File appDir = new File(filePath);
            if (!appDir.exists()) {
                appDir.mkdirs();// 创建目录
            }
            //没有就创建
            File file = new File(filePath,fileName);
            //FileOutputStream获得指定文件的字节输出流
            fos = new FileOutputStream(file);
            //把原始的字节数据输出
            fos.write(audioChunk);
            fos.flush();
            //把打开的输出流给关闭
            fos.close();
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
            }
        }

    }

    /**
     * Foreground service that hosts recording in service mode: onCreate publishes it in the static
     * service field, onStartCommand starts recording through the module instance, and pause and
     * stop call onClearNotify.
     */
    public static class houtaiService extends Service {
        public static houtaiService service;

        @Override
        public IBinder onBind(Intent intent) {
            Log.e("DownloadApkService2", "DownloadApkService2");
            return null;
        }

        /**
         * Leaves the foreground state and removes the notification; the service itself keeps
         * running.
         */
        public void onClearNotify() {
            stopForeground(true);//(true为：将通知栏也移除)
        }

        /**
         * Every setting comes from the module instance, so start must have set instance before
         * this runs.
         */
        public void showNotification() {
            NotificationManager notificationManager = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Channels exist from Android 8.0 (API 26) and are created only when both ID and
                // name are set; re-creating an existing channel ID does not change its vibration
                // settings, so the first creation's choice stays.
                if (instance.notificationID != null && instance.notificationName != null) {
                    notificationManager = (NotificationManager) CallBack.getInstance().application.getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel channel = new NotificationChannel(instance.notificationID, instance.notificationName, NotificationManager.IMPORTANCE_HIGH);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    if (!instance.isSetNotificationVibrate) {//不震动
                        channel.enableVibration(false);
                        channel.setVibrationPattern(new long[]{0});
                    } else {
                        channel.enableVibration(true);
                        // The pattern starts with a wait: wait 1000 ms, vibrate 500 ms, wait 1000
                        // ms.
                        channel.setVibrationPattern(new long[]{1000, 500, 1000});
                    }
                    notificationManager.createNotificationChannel(channel);
                }
            }
            Notification.Builder builder = new Notification.Builder(CallBack.getInstance().application);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (instance.notificationID != null) {
                    builder.setChannelId(instance.notificationID);
                }
            }

            if (instance.notificationTitle != null) {
                builder.setContentTitle(instance.notificationTitle);
            }

            if (instance.notificationText != null) {
                builder.setContentText(instance.notificationText);
            }

            // This builder vibration setting applies below Android 8.0; newer versions use the
            // channel's setting.
            if (!instance.isSetNotificationVibrate) {//不震动
                builder.setVibrate(new long[]{0});
            } else {
                builder.setVibrate(new long[]{1000, 500, 1000});
            }


            builder.setWhen(System.currentTimeMillis());
            builder.setSmallIcon(R.drawable.kj_audio_v2_push_small);
            builder.setLargeIcon(BitmapFactory.decodeResource(CallBack.getInstance().application.getResources(), R.drawable.kj_audio_v2_push));
            Intent launchIntent = new Intent(CallBack.getInstance().application, PandoraEntry.class);
            // Tapping the notification opens PandoraEntry; an explicit mutability flag such as
            // FLAG_IMMUTABLE is required when targeting Android 12, and FLAG_CANCEL_CURRENT
            // replaces an earlier intent with request code 0.
            PendingIntent contentIntent = PendingIntent.getActivity(CallBack.getInstance().application, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(contentIntent);
            Notification notification = builder.build();
            // Notification ID 1 is reused, so each call replaces the same notification.
            startForeground(1, notification);
        }

        @Override
        public void onCreate() {
            super.onCreate();
            // Published so the module can call showNotification and onClearNotify.
            service = this;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            Log.e("DownloadApkService", "DownloadApkService");
            // Every start command begins recording. START_STICKY lets the system recreate the
            // service and call this again; after the process was killed there is no module to
            // record for, so the recreated service stops.
            if (instance == null) {
                stopSelf();
                return Service.START_NOT_STICKY;
            }
            instance.start();
            return Service.START_STICKY;
        }
    }

    /**
     * Defaults to true: recording goes through the foreground service unless the options set
     * isService to false.
     */
    boolean isService = true;
    String notificationID = "KJ-Audio";
    String notificationName = "主服务";
    String notificationTitle = "录音服务";
    String notificationText = "运行中...";

    boolean isSetNotificationVibrate = false;

    boolean isSetNotificationSound = true;

    /**
     * Both branches end in start(); the service branch reaches it later, when the system delivers
     * onStartCommand.
     */
    private void startService() {
        if (isService) {
            Intent intent = new Intent(CallBack.getInstance().application, houtaiService.class);
            CallBack.getInstance().application.startService(intent);
        } else {
            start();
        }
    }

    /**
     * Saved by start for the replay after a permission grant.
     */
    JSONObject startDic;
    JSCallback startCallback;

    String frameFilePath;

    /**
     * Base64 frames are on by default, while frame files stay off until frameFilePath is set.
     */
    boolean isFrameBase64 = true;
    int frameSize;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                start(startDic, startCallback);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @JSMethod(uiThread = true)
    public void pause(final JSCallback callback) {
        boolean result = true;
        String error = "";
        try {
            // The listener given to pauseRecord is empty, so any result it reports is dropped.
            AudioRecorder.getInstance().pauseRecord(new AudioRecorder.PCMToWAVListener() {
                @Override
                public void callBack(boolean result) {
                }
            });

            // Stopping the ticker freezes second; neither resume nor a start call while paused
            // resets it, so counting continues where it stopped.
            handler.removeCallbacks(runnable);

            if (isService) {
                houtaiService.service.onClearNotify();
            }
            JSONObject object = new JSONObject();
            object.put("type", "methodPause");
            mUniSDKInstance.fireGlobalEventCallback("onPause", object);
        } catch (Exception e) {
            result = false;
            error = e.getMessage();
        }

        if (!result) {
            JSONObject object = new JSONObject();
            object.put("result", result);
            object.put("error", error);
            callback.invokeAndKeepAlive(object);
        }
    }

    @JSMethod(uiThread = true)
    public void getStatus(final JSCallback callback) {
        // The reply carries the recorder's Status enum under result.
        AudioRecorder.Status status = AudioRecorder.getInstance().getStatus();
        JSONObject object = new JSONObject();
        object.put("result", status);
        callback.invokeAndKeepAlive(object);
    }

    @JSMethod(uiThread = true)
    public void resume(final JSCallback callback) {
        boolean result = true;
        String error = "";
        try {
            start();
        } catch (Exception e) {
            result = false;
            error = e.getMessage();
        }
        // Checked after start(): the not-started states set an error text while result keeps its
        // value, and the reply always carries an empty filePathName and duration 0.
        if (AudioRecorder.getInstance().getStatus() == Status.STATUS_NO_READY
                || AudioRecorder.getInstance().getStatus() == Status.STATUS_READY) {
            error = "录音尚未开始";
        }
        JSONObject object = new JSONObject();
        object.put("result", result);
        object.put("error", error);
        object.put("filePathName", "");
        object.put("duration", 0);
        callback.invokeAndKeepAlive(object);
    }

    /**
     * Returns the duration metadata in milliseconds, or 0 when the path is null or unreadable or
     * has no duration, because those cases throw into the empty catch.
     */
    public static long getDuration(String mUri) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            if (mUri != null) {
                mmr.setDataSource(mUri);
            }
            return Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {

        } finally {
            try {
                mmr.release();
            } catch (IOException e) {
            }
        }
        return 0;
    }

    @JSMethod(uiThread = true)
    public void stop(final JSCallback callback) {
        boolean result = true;
        String error = "";
        try {
            AudioRecorder.getInstance().stopRecord(new AudioRecorder.PCMToWAVListener() {
                @Override
                public void callBack(boolean result) {
                    if (result && callback != null) {
                        JSONObject object = new JSONObject();
                        object.put("result", result);
                        object.put("error", "");

                        int duration = 0;
                        // MediaPlayer reports milliseconds, cut here to whole seconds, so 5800 ms
                        // gives 5.
                        MediaPlayer mediaPlayer = new MediaPlayer();
                        try {
                            mediaPlayer.setDataSource(filePathName);
                            mediaPlayer.prepare();
                            duration = mediaPlayer.getDuration();

                            duration = duration / 1000;
                            Log.e("duration", duration + "");
                        } catch (Exception e) {
                            e.getMessage();
                        } finally {
                            mediaPlayer.release();
                        }

                        // Falls back to the ticker when measuring fails or the file is under a
                        // second: after three ticks second has gone from 1 to 4, and 4 - 1 = 3.
                        if (duration == 0) {
                            duration = second - 1;
                        }

                        object.put("filePath", filePathName);
                        object.put("duration", duration);
                        callback.invokeAndKeepAlive(object);
                    }
                }
            });

            // Stops the onStart ticker and drops the notification, as pause does.
            handler.removeCallbacks(runnable);
            if (isService) {
                houtaiService.service.onClearNotify();
            }
        } catch (Exception e) {
            result = false;
            error = e.getMessage();
        }

        if (!result && callback != null) {
            JSONObject object = new JSONObject();
            object.put("result", result);
            object.put("error", error);
            if (result) {
                object.put("filePathName", filePathName);
            } else {
                object.put("filePathName", "");
            }
            object.put("duration", 0);
            callback.invokeAndKeepAlive(object);
        }
    }

    /**
     * Built with no arguments, so it uses the Looper of the thread that constructs the module, and
     * the ticker runs there.
     */
    Handler handler = new Handler();
    /**
     * Fires onStart with the current count, then advances it only for a finite decibel, so a tick
     * with an infinite or NaN level repeats the same second on the next event.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            JSONObject object = new JSONObject();
            object.put("second", second);
            object.put("decibel", _decibel);
            mUniSDKInstance.fireGlobalEventCallback("onStart", object);

            if(!Double.isInfinite(_decibel) && !Double.isNaN(_decibel)){
                second++;
            }
            // Reposts itself every 1000 ms until pause or stop removes it.
            handler.postDelayed(this, 1000);
        }
    };
}
