/*
 * Runs the host once, configured by system properties. It gives Devices the microphone bytes, the
 * song list and the fakes it needs, then runs each comma-separated step of example.steps through
 * Host. After the steps it lets other threads finish and prints one JSON line per file in the
 * filePath and frameFilePath folders.
 */
package example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.kj.kj_audiov2.KJ_AudioModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * The example host's run, from the command line (see README): the steps of example.steps in
 * order, then the files in the output folders with their sizes and durations.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Devices.WavMetadataRetriever.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        String microphone = System.getProperty("example.microphone");
        // Without example.microphone, an empty byte array is passed.
        Devices.microphone(microphone == null ? new byte[0] : Files.readAllBytes(Path.of(microphone)));
        Devices.aacEncoder();
        Devices.wavDurations();
        String songs = System.getProperty("example.songs");
        Devices.musicLibrary(songs == null ? new JSONArray() : JSON.parseArray(Files.readString(Path.of(songs))));
        // Parsed once: the same object goes to the start call and later supplies the output
        // folders.
        JSONObject options = JSON.parseObject(System.getProperty("example.options", "{}"));

        // The microphone is granted unless example.permission is exactly "false"; print is on, so
        // lines reach stdout as they are recorded.
        Host host = new Host(!"false".equals(System.getProperty("example.permission")), true);
        for (String step : System.getProperty("example.steps", "").split(",")) {
            // "wait:3" waits three seconds, and the text after the five-character prefix must
            // parse as an int.
            if (step.startsWith("wait:")) {
                host.waitSeconds(Integer.parseInt(step.substring(5)));
            } else if (step.equals("grant")) {
                host.grant();
            } else if (step.equals("wxLogin")) {
                host.openScreen(step, ".wxapi.WXEntryActivity");
            } else if (step.equals("wxPay")) {
                host.openScreen(step, ".wxapi.WXPayEntryActivity");
            } else if (step.equals("start")) {
                host.call(step, options);
            } else if (!step.isEmpty()) {
                host.call(step);
            }
        }
        // Work that the last step handed to other threads still gets time to write its files.
        host.settleAsync();

        for (String folder : new String[] {options.getString("filePath"), options.getString("frameFilePath")}) {
            // A missing option skips the folder; listFiles gives null when the path is not a
            // readable directory.
            File[] files = folder == null ? null : new File(folder).listFiles();
            if (files != null) {
                // Sorted by path, so the output order stays the same from run to run.
                Arrays.sort(files);
                for (File file : files) {
                    if (file.isDirectory()) {
                        continue;
                    }
                    JSONObject line = new JSONObject(true);
                    line.put("file", file.getPath());
                    line.put("size", file.length());
                    line.put("duration", KJ_AudioModule.getDuration(file.getPath()));
                    System.out.println(line.toJSONString());
                }
            }
        }
    }
}
