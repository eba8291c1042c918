package com.kj.kj_audiov2;

/**
 * Callback for each chunk of recorded audio bytes.
 */
public interface RecordStreamListener {
    /**
     * Carries the chunk's decibel level, the recorder's buffer size, the bytes read, their count
     * and the sample rate.
     */
    public void recordOfByte(double decibel, int size, byte[] audioChunk, int readSize, int sampleRate);
}
