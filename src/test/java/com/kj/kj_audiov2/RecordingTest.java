/*
 * Drives the recording module through the host's call with JSON options while Devices.microphone
 * plays a tone paced in real time, then reads the events and callbacks that the host logs. Each
 * test ends with a check of the single output file in a fresh temp folder. The microphone advances
 * only when it is read, so recorded data should equal the tone from its start, padded with zeros.
 */
package com.kj.kj_audiov2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import example.Devices;
import example.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Devices.WavMetadataRetriever.class)
public class RecordingTest {
    /**
     * 5 s · 32000 bytes a second = 160000 bytes, more than any test here records.
     */
    private static final byte[] TONE = tone(5);
    private File folder;

    @Before
    public void setUp() throws Exception {
        folder = Files.createTempDirectory("recording").toFile();
        // A fresh process: no service of an earlier test's app is left.
        KJ_AudioModule.houtaiService.service = null;
        Devices.microphone(TONE);
        Devices.aacEncoder();
        Devices.wavDurations();
    }

    /** Five seconds of a 431 Hz tone, 16-bit mono at 16000 Hz: no two chunks of it are alike. */
    private static byte[] tone(int seconds) {
        // 16000 samples a second · 2 bytes = 32000 bytes for each second of mono.
        byte[] pcm = new byte[seconds * 32000];
        for (int i = 0; i < pcm.length / 2; i++) {
            // Amplitude 8000, stored low byte first to match the little-endian reads in
            // AudioRecorder.
            short sample = (short) (8000 * Math.sin(i * 2 * Math.PI * 431 / 16000));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    private JSONObject options(String more) {
        // The defaults are WAV, 16000 Hz, mono and no service; keys in more replace them through
        // putAll.
        JSONObject options = JSON.parseObject("{\"format\":\"wav\",\"sampleRate\":16000,\"numberOfChannels\":1,\"isService\":false}");
        options.put("filePath", folder.getPath());
        options.putAll(JSON.parseObject(more));
        return options;
    }

    /**
     * Keeps log lines whose kind key (event or callback) equals name, in log order, and returns
     * their data objects.
     */
    private static List<JSONObject> lines(Host host, String kind, String name) {
        return host.lines.stream().filter(line -> name.equals(line.get(kind)))
                .map(line -> line.getJSONObject("data")).collect(Collectors.toList());
    }

    private static List<Object> seconds(Host host) {
        return lines(host, "event", "onStart").stream().map(tick -> tick.get("second")).collect(Collectors.toList());
    }

    /** The one file left in the output folder, which stop's callback names, and its PCM data. */
    private byte[] output(Host host, String extension) throws Exception {
        // Filtering to plain files keeps folders out of the count, so leftover pieces or a second
        // output would fail the check.
        String[] files = folder.list((dir, name) -> new File(dir, name).isFile());
        assertEquals(1, files.length);
        assertTrue(files[0].endsWith(extension));
        JSONObject stopped = lines(host, "callback", "stop").get(0);
        assertEquals(new File(folder, files[0]).getPath(), stopped.getString("filePath"));
        assertEquals(true, stopped.get("result"));
        byte[] file = Files.readAllBytes(new File(folder, files[0]).toPath());
        // Only WAV drops its 44-byte header; AAC bytes are returned whole.
        return extension.equals(".wav") ? Arrays.copyOfRange(file, 44, file.length) : file;
    }

    /** What the microphone played, then silence. */
    private static byte[] played(int length) {
        // Arrays.copyOf pads with zeros past the tone's end.
        return Arrays.copyOf(TONE, length);
    }

    @Test
    public void recordsAWavFileWithTicksAndDuration() throws Exception {
        Host host = new Host(true, false);
        host.call("start", options("{}"));
        host.waitSeconds(3);
        host.call("stop");
        // Three seconds of recording are expected to give ticks 1, 2 and 3.
        assertEquals(Arrays.asList(1, 2, 3), seconds(host));
        // The tone's decibel value is about 75, well above 60.
        assertTrue((Double) lines(host, "event", "onStart").get(0).get("decibel") > 60);
        byte[] data = output(host, ".wav");
        assertArrayEquals(played(data.length), data);
        // The duration is whole seconds of data, e.g. 96000 bytes / 32000 = 3.
        assertEquals(data.length / 32000, lines(host, "callback", "stop").get(0).get("duration"));
    }

    @Test
    public void framesCarryTheRecordedBytesOnceEachInOrder() throws Exception {
        Host host = new Host(true, false);
        String frames = new File(folder, "frames").getPath();
        host.call("start", options("{\"frameSize\":16,\"isFrameBase64\":true,\"frameFilePath\":\"" + frames + "\"}"));
        host.waitSeconds(2);
        host.call("stop");
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        for (JSONObject frame : lines(host, "event", "onFrameRecorded")) {
            byte[] bytes = Base64.decode(frame.getString("frameBase64"), Base64.DEFAULT);
            // 24000 bytes is three quarters of a second of 16-bit mono at 16000 Hz.
            assertEquals(24000, bytes.length);
            assertArrayEquals(bytes, Files.readAllBytes(new File(frame.getString("frameFilePath")).toPath()));
            sent.write(bytes);
        }
        // Two seconds give 64000 bytes, so at least two full frames are expected.
        assertTrue(sent.size() >= 48000);
        // Frames joined in order must equal the start of the WAV data, which rules out repeated or
        // skipped bytes.
        assertArrayEquals(Arrays.copyOf(output(host, ".wav"), sent.size()), sent.toByteArray());
    }

    @Test
    public void serviceModeShowsItsNotificationWhileRecording() throws Exception {
        Host host = new Host(true, false);
        host.call("start", options("{\"isService\":true,\"notificationID\":\"rec\",\"notificationName\":\"Recording\","
                + "\"notificationTitle\":\"Spokid\",\"notificationText\":\"Recording...\",\"isSetNotificationVibrate\":true}"));
        host.waitSeconds(1);
        host.call("pause");
        host.call("resume");
        host.call("stop");
        List<JSONObject> notifications = host.lines.stream().filter(line -> line.containsKey("notification")).collect(Collectors.toList());
        // Pause removes the notification and resume shows it again, so one start, pause, resume
        // and stop make two pairs.
        assertEquals(Arrays.asList("shown", "removed", "shown", "removed"),
                notifications.stream().map(line -> line.get("notification")).collect(Collectors.toList()));
        // Each option reappears in the notification, with vibrate taken from
        // isSetNotificationVibrate.
        assertEquals("{\"channel\":\"rec\",\"channelName\":\"Recording\",\"vibrate\":true,\"title\":\"Spokid\",\"text\":\"Recording...\","
                + "\"smallIcon\":\"kj_audio_v2_push_small\",\"largeIcon\":true,\"tapOpens\":\"io.dcloud.PandoraEntry\"}",
                notifications.get(0).getString("data"));
    }

    @Test
    public void omittedOptionsKeepTheirDefaults() throws Exception {
        Host host = new Host(true, false);
        JSONObject options = options("{\"isService\":true}");
        // Without a format the output is still expected to be a .wav file.
        options.remove("format");
        host.call("start", options);
        host.waitSeconds(1);
        host.call("stop");
        output(host, ".wav");
        JSONObject shown = host.lines.stream().filter(line -> "shown".equals(line.get("notification"))).findFirst().get().getJSONObject("data");
        // The defaults that fill an omitted channel, channel name, title and text.
        assertEquals(Arrays.asList("KJ-Audio", "主服务", "录音服务", "运行中..."), Arrays.asList(
                shown.get("channel"), shown.get("channelName"), shown.get("title"), shown.get("text")));
    }

    @Test
    public void aServiceRecreatedAfterTheProcessDiedStopsItself() throws Exception {
        // Clearing the module's static instance makes the service start as if the module had never
        // been created.
        ReflectionHelpers.setStaticField(KJ_AudioModule.class, "instance", null);
        KJ_AudioModule.houtaiService service = Robolectric.buildService(KJ_AudioModule.houtaiService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void pauseAndResumeMakeOneFileAndSecondsGoOn() throws Exception {
        Host host = new Host(true, false);
        host.call("start", options("{}"));
        host.waitSeconds(1);
        host.call("pause");
        // Asked while paused, so the status is expected to read STATUS_PAUSE.
        host.call("getStatus");
        host.waitSeconds(1);
        host.call("resume");
        host.waitSeconds(1);
        host.call("stop");
        assertEquals(1, lines(host, "event", "onPause").size());
        assertEquals(AudioRecorder.Status.STATUS_PAUSE, lines(host, "callback", "getStatus").get(0).get("result"));
        // The paused second adds no tick, and ticks go on from 1 to 2 rather than restarting.
        assertEquals(Arrays.asList(1, 2), seconds(host));
        byte[] data = output(host, ".wav");
        // Two seconds of recording would be 64000 bytes; 48000 leaves room for timing.
        assertTrue(data.length >= 48000);
        // A continuous tone shows that the microphone was not read during the pause.
        assertArrayEquals(played(data.length), data);
    }

    @Test
    public void withoutPermissionStartFailsAsksAndStartsOnceGranted() throws Exception {
        // With false as the first argument, unlike the other tests, start is refused and a
        // permission request is logged.
        Host host = new Host(false, false);
        host.call("start", options("{}"));
        JSONObject refused = lines(host, "callback", "start").get(0);
        assertFalse(refused.getBoolean("result"));
        assertEquals("没有 RECORD_AUDIO 权限", refused.getString("error"));
        assertEquals(1, host.lines.stream().filter(line -> "100".equals(line.get("permissionRequest"))).count());
        // Granting alone starts the recording; start is not called again.
        host.grant();
        host.waitSeconds(1);
        host.call("stop");
        // 8000 bytes is a quarter second of recording.
        assertTrue(output(host, ".wav").length >= 8000);
    }

    @Test
    public void aacOutputIsAdtsFramesOfTheRecordedBytes() throws Exception {
        Host host = new Host(true, false);
        host.call("start", options("{\"format\":\"aac\"}"));
        host.waitSeconds(1);
        host.call("stop");
        byte[] aac = output(host, ".aac");
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (int at = 0; at < aac.length; ) {
            assertEquals((byte) 0xFF, aac[at]);
            assertEquals((byte) 0xF1, aac[at + 1]);
            // Payloads fill the 8192-byte encoder buffer, and only the last frame may be shorter.
            int size = Math.min(8192, aac.length - at - 7);
            payload.write(aac, at + 7, size);
            at += 7 + size;
        }
        // One second gives 32000 bytes; 16000 is half of that, to allow for timing.
        assertTrue(payload.size() >= 16000);
        assertArrayEquals(played(payload.size()), payload.toByteArray());
    }

    @Test
    public void pauseResumeAndStopBeforeStartAnswerWithErrors() throws Exception {
        Host host = new Host(true, false);
        host.call("pause");
        host.call("resume");
        host.call("stop");
        for (String method : new String[] {"pause", "resume", "stop"}) {
            // Each call answers with the message of the IllegalStateException that halt throws
            // before it changes anything.
            assertEquals("录音尚未开始", lines(host, "callback", method).get(0).getString("error"));
        }
        assertFalse(lines(host, "callback", "stop").get(0).getBoolean("result"));
        // The failed calls leave the recorder in its first state.
        assertEquals(AudioRecorder.Status.STATUS_NO_READY, AudioRecorder.getInstance().getStatus());
    }

    @Test
    public void silenceIsReportedButNotCounted() throws Exception {
        // An empty source makes every read all zeros, so the sum of squares is 0 and log10(0)
        // gives -Infinity.
        Devices.microphone(new byte[0]);
        Host host = new Host(true, false);
        host.call("start", options("{}"));
        host.waitSeconds(2);
        host.call("stop");
        // Both ticks carry second 1: silent reads are reported but do not move the count on.
        assertEquals(Arrays.asList(1, 1), seconds(host));
        assertEquals(Double.NEGATIVE_INFINITY, lines(host, "event", "onStart").get(1).get("decibel"));
    }
}
