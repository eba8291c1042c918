/*
 * Fills the music library through Devices.musicLibrary, calls getLocalSongs through the host and
 * waits with settleAsync for the background query. It then expects exactly one logged line, whose
 * data is the array of songs.
 */
package com.obnolia.musicnotification;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import example.Devices;
import example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalSongsTest {
    private JSONArray songsHandedToJs(JSONArray library) throws Exception {
        Devices.musicLibrary(library);
        Host host = new Host(true, false);
        host.call("getLocalSongs");
        host.settleAsync();
        assertEquals(1, host.lines.size());
        return (JSONArray) host.lines.get(0).get("data");
    }

    @Test
    public void theLibrarysSongsReachTheCallback() throws Exception {
        JSONArray library = JSON.parseArray("[{\"id\":1,\"title\":\"A\",\"artist\":\"B\",\"album\":\"C\",\"duration\":1000,\"path\":\"/m/a.mp3\"},"
                + "{\"id\":2,\"title\":\"D\",\"artist\":\"E\",\"album\":\"F\",\"duration\":2000,\"path\":\"/m/d.mp3\"}]");
        // Comparing the serialized strings checks every row and field, in order.
        assertEquals(library.toJSONString(), songsHandedToJs(library).toJSONString());
    }

    @Test
    public void anEmptyLibraryGivesAnEmptyList() throws Exception {
        // An empty library still brings one callback, with an empty array rather than null.
        assertEquals(new JSONArray(), songsHandedToJs(new JSONArray()));
    }
}
