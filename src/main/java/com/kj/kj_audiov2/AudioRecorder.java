/*
 * Drives one shared microphone recorder through a small state machine, with the status field as
 * the only signal between the calling threads and the reading thread. createDefaultAudio opens the
 * AudioRecord and moves to READY. startRecord then blocks its caller, writing reads into a new
 * piece file while the status stays START. Pause and stop change the status under the lock, stop
 * the AudioRecord and join the reading thread so that the piece is complete. Stop then releases
 * the microphone, joins every piece in order into WAV or AAC, and goes back to NO_READY.
 */
package com.kj.kj_audiov2;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Records 16-bit PCM from the microphone. Each start or resume records into a new raw PCM piece;
 * stop joins the pieces into one WAV or AAC file.
 */
public class AudioRecorder {

    /**
     * Transitions in this class: createDefaultAudio sets READY, startRecord goes from READY or
     * PAUSE to START, halt goes to PAUSE or STOP, and stopRecord ends at NO_READY.
     */
    public enum Status { STATUS_NO_READY, STATUS_READY, STATUS_START, STATUS_PAUSE, STATUS_STOP }

    public interface PCMToWAVListener {
        void callBack(boolean result);
    }

    private static final AudioRecorder instance = new AudioRecorder();

    /**
     * Volatile because the reading loop checks it without the lock, so a change made by halt on
     * another thread ends the loop on its next pass.
     */
    private volatile Status status = Status.STATUS_NO_READY;
    private AudioRecord audioRecord;
    private int bufferSizeInBytes;
    private int sampleRate;
    private int channels;
    private String filePath;
    private String fileName;
    private String format;
    /**
     * Piece paths in recording order; stop merges them in this order, so resumed audio follows the
     * audio from before the pause.
     */
    private final List<String> pieces = new ArrayList<>();
    /**
     * Set by startRecord so that halt can join the thread that is still writing the current piece.
     */
    private Thread recordingThread;

    public static AudioRecorder getInstance() {
        return instance;
    }

    public Status getStatus() {
        return status;
    }

    /** The output goes to filePath/fileName.format. Pieces recorded before a pause are kept. */
    public synchronized void createDefaultAudio(String filePath, String fileName, String format, int sampleRate, int numberOfChannels) {
        int channelConfig = numberOfChannels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        // The minimum size serves both as the AudioRecord's buffer and as the size of each read in
        // startRecord.
        bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        // Releasing the earlier AudioRecord first means a repeated setup holds only one microphone
        // instance.
        if (audioRecord != null) {
            audioRecord.release();
        }
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);
        // A setup made while paused keeps the earlier pieces, so the next start appends a piece to
        // the same output instead of starting over.
        if (status != Status.STATUS_PAUSE) {
            pieces.clear();
        }
        new File(filePath).mkdirs();
        this.filePath = filePath;
        this.fileName = fileName;
        this.format = format;
        this.sampleRate = sampleRate;
        // Any channel count other than 1 is recorded as stereo and stored as 2, which matches the
        // channel config chosen above.
        this.channels = numberOfChannels == 1 ? 1 : 2;
        status = Status.STATUS_READY;
    }

    /** Reads the microphone into a new piece until paused or stopped, handing on every read. */
    public void startRecord(RecordStreamListener listener) {
        String piece;
        synchronized (this) {
            // A start outside READY or PAUSE returns without reading and without reporting
            // anything to its caller.
            if (status != Status.STATUS_READY && status != Status.STATUS_PAUSE) {
                return;
            }
            // The index is the number of pieces so far, so for a file name of rec the first start
            // writes rec_0.pcm and the first resume writes rec_1.pcm.
            piece = filePath + "/" + fileName + "_" + pieces.size() + ".pcm";
            pieces.add(piece);
            recordingThread = Thread.currentThread();
            audioRecord.startRecording();
            status = Status.STATUS_START;
        }
        byte[] buffer = new byte[bufferSizeInBytes];
        try (OutputStream out = new FileOutputStream(piece)) {
            // Stays on the caller's thread until halt changes the status; a read of zero or fewer
            // bytes is skipped and the loop reads again.
            while (status == Status.STATUS_START) {
                int readSize = audioRecord.read(buffer, 0, bufferSizeInBytes);
                if (readSize > 0) {
                    out.write(buffer, 0, readSize);
                    // The listener gets a copy trimmed to readSize because the buffer is reused by
                    // the next read.
                    listener.recordOfByte(decibel(buffer, readSize), bufferSizeInBytes, Arrays.copyOf(buffer, readSize), readSize, sampleRate);
                }
            }
        } catch (IOException e) {
            Log.e("AudioRecorder", "cannot write " + piece, e);
        }
    }

    public void pauseRecord(PCMToWAVListener listener) {
        halt(Status.STATUS_PAUSE);
        listener.callBack(true);
    }

    /** Stops, from START or PAUSE, and joins the pieces into the output file. */
    public void stopRecord(PCMToWAVListener listener) {
        // Throws the not-started error from NO_READY or READY before anything is released, so a
        // stop that comes too early leaves the state unchanged.
        halt(Status.STATUS_STOP);
        boolean result;
        synchronized (this) {
            // Releasing and clearing the AudioRecord means another start needs createDefaultAudio
            // first.
            audioRecord.release();
            audioRecord = null;
            String output = filePath + "/" + fileName + "." + format;
            if ("aac".equals(format)) {
                result = PcmToAac.mergePCMFilesToAACFile(pieces, output, sampleRate, channels, true);
            } else {
                result = mergePCMFilesToWAVFile(pieces, output, sampleRate, channels);
            }
            pieces.clear();
            status = Status.STATUS_NO_READY;
        }
        listener.callBack(result);
    }

    /** Ends the reading loop and waits until its last bytes are in their piece. */
    private void halt(Status next) {
        Thread reader;
        synchronized (this) {
            if (status == Status.STATUS_NO_READY || status == Status.STATUS_READY) {
                throw new IllegalStateException("录音尚未开始");
            }
            status = next;
            audioRecord.stop();
            reader = recordingThread;
        }
        // Joining is skipped when halt runs on the reading thread itself, because a thread cannot
        // wait for its own end.
        if (reader != null && reader != Thread.currentThread()) {
            try {
                reader.join();
            } catch (InterruptedException e) {
                // If interrupted, halt restores the flag and returns without waiting, so the last
                // piece may still be open.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** 10·log10 of the mean of the squared 16-bit samples; silence gives -Infinity. */
    static double decibel(byte[] buffer, int size) {
        // Samples are read as little-endian shorts; e.g. a sine of amplitude 8000 has a mean
        // square of 32,000,000, which gives about 75 dB.
        ByteBuffer samples = ByteBuffer.wrap(buffer, 0, size).order(ByteOrder.LITTLE_ENDIAN);
        double sum = 0;
        int count = size / 2;
        for (int i = 0; i < count; i++) {
            double sample = samples.getShort();
            sum += sample * sample;
        }
        return 10 * Math.log10(sum / count);
    }

    /** Writes a 16-bit PCM WAV file of the pieces, in order, and deletes them. */
    static boolean mergePCMFilesToWAVFile(List<String> pieces, String output, int sampleRate, int channels) {
        long dataSize = 0;
        for (String piece : pieces) {
            // Summing the piece sizes first lets the header state the data length before any data
            // is copied.
            dataSize += new File(piece).length();
        }
        try (OutputStream out = new FileOutputStream(output)) {
            out.write(wavHeader(dataSize, sampleRate, channels));
            for (String piece : pieces) {
                try (InputStream in = new FileInputStream(piece)) {
                    in.transferTo(out);
                }
            }
        } catch (IOException e) {
            Log.e("AudioRecorder", "cannot write " + output, e);
            return false;
        }
        // Pieces are deleted only after every copy has succeeded; on failure they stay on disk.
        for (String piece : pieces) {
            new File(piece).delete();
        }
        return true;
    }

    /** The 44-byte RIFF header of a 16-bit PCM WAV file holding dataSize bytes. */
    static byte[] wavHeader(long dataSize, int sampleRate, int channels) {
        int byteRate = sampleRate * channels * 2;
        // For 8000 Hz stereo the byte rate is 8000·2·2 = 32000 and the block align is 4; the RIFF
        // size is dataSize + 36, the 44-byte header minus its first 8 bytes.
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes()).putInt((int) (dataSize + 36)).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(sampleRate).putInt(byteRate).putShort((short) (channels * 2)).putShort((short) 16)
                .put("data".getBytes()).putInt((int) dataSize)
                .array();
    }
}
