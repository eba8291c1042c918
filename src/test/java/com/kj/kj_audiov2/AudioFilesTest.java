/*
 * Tests the file joining without a microphone: two PCM pieces merged into a WAV, with every header
 * field, the byte order, the deletion of the pieces and the durations checked. It also tests PCM
 * encoded to AAC through the encoder from Devices.aacEncoder, which copies its input to its output
 * in 8192-byte buffers. Each AAC frame is therefore a 7-byte header followed by raw PCM.
 */
package com.kj.kj_audiov2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import example.Devices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Devices.WavMetadataRetriever.class)
public class AudioFilesTest {
    private static String piece(byte[] bytes) throws Exception {
        File file = File.createTempFile("piece", ".pcm");
        Files.write(file.toPath(), bytes);
        return file.getPath();
    }

    /**
     * i·7 + seed wraps modulo 256; a different seed gives each piece its own bytes, so swapped or
     * lost pieces show in the comparisons.
     */
    private static byte[] bytes(int length, int seed) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (i * 7 + seed);
        }
        return bytes;
    }

    @Test
    public void wavFileHasTheRightHeaderAndDuration() throws Exception {
        byte[] first = bytes(32000, 1);
        byte[] second = bytes(16000, 2);
        List<String> pieces = Arrays.asList(piece(first), piece(second));
        String output = File.createTempFile("joined", ".wav").getPath();

        assertTrue(AudioRecorder.mergePCMFilesToWAVFile(pieces, output, 8000, 2));

        byte[] file = Files.readAllBytes(new File(output).toPath());
        ByteBuffer wav = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        // 32000 + 16000 data bytes follow the 44-byte header.
        assertEquals(44 + 48000, file.length);
        assertEquals("RIFF", new String(file, 0, 4));
        assertEquals("WAVEfmt ", new String(file, 8, 8));
        assertEquals("data", new String(file, 36, 4));
        assertEquals(36 + 48000, wav.getInt(4));
        assertEquals(16, wav.getInt(16));
        assertEquals(1, wav.getShort(20));
        assertEquals(2, wav.getShort(22));
        assertEquals(8000, wav.getInt(24));
        // Byte rate 8000 Hz · 2 channels · 2 bytes = 32000, and block align 2·2 = 4.
        assertEquals(32000, wav.getInt(28));
        assertEquals(4, wav.getShort(32));
        assertEquals(16, wav.getShort(34));
        assertEquals(48000, wav.getInt(40));
        assertArrayEquals(first, Arrays.copyOfRange(file, 44, 44 + 32000));
        assertArrayEquals(second, Arrays.copyOfRange(file, 44 + 32000, file.length));
        assertFalse(new File(pieces.get(0)).exists() || new File(pieces.get(1)).exists());

        Devices.wavDurations();
        // 48000 data bytes at 32000 bytes a second is 1.5 s, so 1500 ms.
        assertEquals(1500, KJ_AudioModule.getDuration(output));
        // Both a null path and a path to a piece that has already been deleted are expected to
        // give 0.
        assertEquals(0, KJ_AudioModule.getDuration(null));
        assertEquals(0, KJ_AudioModule.getDuration(pieces.get(0)));
    }

    @Test
    public void aacFramesHaveAdtsHeadersOfTheirLength() throws Exception {
        Devices.aacEncoder();
        // 8492 bytes fill one 8192-byte encoder buffer and leave 300, so two frames are expected.
        byte[] pcm = bytes(8192 + 300, 3);
        String source = piece(pcm);
        String output = File.createTempFile("encoded", ".aac").getPath();

        assertTrue(PcmToAac.mergePCMFilesToAACFile(Arrays.asList(source), output, 16000, 1, true));

        byte[] aac = Files.readAllBytes(new File(output).toPath());
        // Each frame gains a 7-byte header: 8192 + 7 = 8199, then 300 + 7 = 307.
        assertEquals(8199 + 307, aac.length);
        // LC, 16000 Hz (index 8), mono, 307 bytes with the header
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xF1, 0x60, 0x40, 38, 127, (byte) 0xFC},
                Arrays.copyOfRange(aac, 8199, 8206));
        // The second frame's payload is the last 300 PCM bytes, unchanged.
        assertArrayEquals(Arrays.copyOfRange(pcm, 8192, pcm.length), Arrays.copyOfRange(aac, 8206, aac.length));
        assertFalse(new File(source).exists());

        // One short chunk: its frame comes out only after the end of the stream is signalled.
        assertTrue(PcmToAac.mergePCMFilesToAACFile(Arrays.asList(piece(Arrays.copyOf(pcm, 300))), output, 16000, 1, true));
        // The 300 bytes plus one 7-byte header.
        assertEquals(307, new File(output).length());
    }

    @Test
    public void aacFailsWhenASourceIsMissing() throws Exception {
        Devices.aacEncoder();
        String output = File.createTempFile("encoded", ".aac").getPath();
        // A source that cannot be opened is reported as false rather than thrown.
        assertFalse(PcmToAac.mergePCMFilesToAACFile(Arrays.asList(output + ".missing"), output, 16000, 1, true));
    }
}
