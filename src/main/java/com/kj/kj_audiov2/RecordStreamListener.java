package com.kj.kj_audiov2;

/**
 * Callback for each chunk of recorded audio bytes.
 */
public interface RecordStreamListener {
    /**
     * Carries db, fftSize, end and capity alongside the data buffer.
     */
    public void recordOfByte(double db, int fftSize, byte[] data,int end, int capity);
}
