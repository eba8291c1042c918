/*
 * Encodes PCM files, in list order, into one AAC LC file with ADTS framing using MediaCodec.
 * mergePCMFilesToAACFile configures the encoder, feeds each file in 8192-byte chunks while
 * draining whatever output is ready, then signals end of stream and drains the rest.
 * addADTStoPacket prefixes each encoded frame with a 7-byte header. Source files are deleted
 * through clearFiles only when asked and only after success.
 */
package com.kj.kj_audiov2;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.List;

public class PcmToAac {


    //AAC_HE_V2 = 29;
//AAC_HE_V1 = 5
//AAC_LC = 2
    private static final int MAX_INPUT_SIZE = 1024 * 1024;
    private static final int BIT_RATE = 96000;

    /**
     * Returns true once the whole list is encoded and the output closed, or false after any
     * exception, in which case the sources are kept. sampleRate and channelCount must describe the
     * PCM data, because they set both the encoder and every header.
     */
    public static boolean mergePCMFilesToAACFile(List<String> pcmFilePathList, String dstPath, int sampleRate, int channelCount, boolean isDeleteSrcFile) {
        MediaCodec encoder = null;
        RandomAccessFile srcFileReader = null;
        FileOutputStream dstAdtsAacStream = null;
        try {
            MediaFormat encoderFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);                                                       //参数对应-> mime type、采样率、声道数
            encoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);       //比特率
            encoderFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            encoderFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MAX_INPUT_SIZE);
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);          // 新建一个编码器
            encoder.configure(encoderFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);     // 配置编码器
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            encoder.start();//开始编解码
            // Both buffer arrays are fetched once and indexed by the numbers the dequeue calls
            // return.
            ByteBuffer[] codecInputBuffers = encoder.getInputBuffers();// 编解码器缓冲输入队列
            ByteBuffer[] codecOutputBuffers = encoder.getOutputBuffers();// 编解码器缓冲输出队列
            MediaCodec.BufferInfo encodeOutputBufferInfo = new MediaCodec.BufferInfo();                      //输出缓冲的信息

            File dstAACFile = new File(dstPath);
            // Each call writes the output from an empty file.
            if (dstAACFile.exists()) {
                dstAACFile.delete();
            }
            dstAdtsAacStream = new FileOutputStream(dstAACFile);

            int inputChunkSize = 8192;
            // Feeding never waits for output, so frames that are not ready yet are left for the
            // final drain.
            int encoderTimeout = 0;//若等于0，则立即返回，如果等于-1，则一直等待直到有可用的buffer.

            for (int i = 0; i < pcmFilePathList.size(); i++) {
                srcFileReader = new RandomAccessFile(pcmFilePathList.get(i), "r");           // 用于读取文件
                // Every file after the first is read from byte 6, so its first 6 bytes are not
                // encoded; the first file is read whole.
                if (i != 0) {
                    srcFileReader.seek(6);
                }
                byte[] chunkBytes = new byte[inputChunkSize];
                int len = 0;
                while ((len = srcFileReader.read(chunkBytes)) != -1) {                    // 从文件读取数据至缓冲区
                    // Waits without limit for a free input buffer, so feeding blocks until the
                    // encoder has room.
                    int inputBufIndex = encoder.dequeueInputBuffer(-1);      // 从输入队列取出有效的输入缓冲区编号
                    if (inputBufIndex >= 0) {
                        ByteBuffer buf = codecInputBuffers[inputBufIndex];        // 取出编解码器中对应的输入缓冲
                        buf.clear();
                        buf.put(chunkBytes, 0, len);                                     // 从缓冲区读取的原始数据添加到编解码器数据缓冲
                        buf.limit(len);                                          // 设置有效数据的空间大小
                        encoder.queueInputBuffer(inputBufIndex, 0, len, 0, 0);          // 把输入缓冲返回给编解码器
                    }
                    // 启动循环，分步骤依次从编码器取出输出缓冲
                    int outputBufferIndex = encoder.dequeueOutputBuffer(encodeOutputBufferInfo, encoderTimeout);
                    while (outputBufferIndex >= 0) {
                        // Adds 7 bytes for the header, whose length field counts the whole frame:
                        // a 371-byte encoded frame becomes 378 bytes.
                        int encodeOutSize = encodeOutputBufferInfo.size + 7;
                        ByteBuffer outputBuffer = codecOutputBuffers[outputBufferIndex];          // 编解码器输出缓冲编号
                        // Restricts the codec buffer to this frame's bytes, which are then copied
                        // after the header.
                        outputBuffer.position(encodeOutputBufferInfo.offset);
                        outputBuffer.limit(encodeOutputBufferInfo.offset + encodeOutputBufferInfo.size);
                        byte[] adtsFrame = new byte[encodeOutSize];
                        addADTStoPacket(adtsFrame, encodeOutSize, sampleRate, channelCount);
                        outputBuffer.get(adtsFrame, 7, encodeOutputBufferInfo.size);
                        outputBuffer.position(encodeOutputBufferInfo.offset);
                        // A codec configuration buffer holds no audio, so it gets no frame.
                        if ((encodeOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                            dstAdtsAacStream.write(adtsFrame, 0, encodeOutSize);
                        }
                        encoder.releaseOutputBuffer(outputBufferIndex, false);
                        outputBufferIndex = encoder.dequeueOutputBuffer(encodeOutputBufferInfo, encoderTimeout);
                    }
                }
                srcFileReader.close();
            }
            // 送入结束标志，再等编码器交出余下的帧，直到输出带上结束标志
            encoder.queueInputBuffer(encoder.dequeueInputBuffer(-1), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            // BufferInfo flags start at 0, so this loop runs at least once; negative indices such
            // as format changes are skipped.
            while ((encodeOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                int outputBufferIndex = encoder.dequeueOutputBuffer(encodeOutputBufferInfo, -1);
                if (outputBufferIndex < 0) {
                    continue;
                }
                // The end-of-stream buffer can be empty, and configuration data holds no audio, so
                // neither gets a frame.
                if (encodeOutputBufferInfo.size > 0 && (encodeOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    int encodeOutSize = encodeOutputBufferInfo.size + 7;
                    ByteBuffer outputBuffer = codecOutputBuffers[outputBufferIndex];
                    outputBuffer.position(encodeOutputBufferInfo.offset);
                    byte[] adtsFrame = new byte[encodeOutSize];
                    addADTStoPacket(adtsFrame, encodeOutSize, sampleRate, channelCount);
                    outputBuffer.get(adtsFrame, 7, encodeOutputBufferInfo.size);
                    dstAdtsAacStream.write(adtsFrame, 0, encodeOutSize);
                }
                encoder.releaseOutputBuffer(outputBufferIndex, false);
            }
            dstAdtsAacStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (encoder != null) {
                encoder.release();
            }
            try {
                if (srcFileReader != null) {
                    srcFileReader.close();
                }
                if (dstAdtsAacStream != null) {
                    dstAdtsAacStream.close();
                }
            } catch (Exception e) {
            }
        }
        // Reached only on success, because the catch returns first.
        if (isDeleteSrcFile) {
            clearFiles(pcmFilePathList);
        }
        return true;
    }

    //添加adts头
    private static void addADTStoPacket(byte[] packet, int packetLen, int sampleRate, int channelCount) {
        // AACObjectLC is 2, so profile - 1 writes 1 into the two profile bits.
        int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;//AAC LC模式（低复杂度）
        int freqIdx = 4;   //44100 支持率
        int chanCfg = channelCount;
        // Maps the rate to the ADTS sampling frequency index; a rate not listed keeps index 4, the
        // 44100 Hz entry.
        switch (sampleRate) {
            case 7350:
                freqIdx = 12;
                break;
            case 8000:
                freqIdx = 11;
                break;
            case 11025:
                freqIdx = 10;
                break;
            case 12000:
                freqIdx = 9;
                break;
            case 16000:
                freqIdx = 8;
                break;
            case 22050:
                freqIdx = 7;
                break;
            case 24000:
                freqIdx = 6;
                break;
            case 32000:
                freqIdx = 5;
                break;
            case 44100:
                freqIdx = 4;
                break;
            case 48000:
                freqIdx = 3;
                break;
            case 64000:
                freqIdx = 2;
                break;
            case 88200:
                freqIdx = 1;
                break;
            case 96000:
                freqIdx = 0;
                break;
        }

        packet[0] = (byte) 0xFF;  //syncword:0xfff 高8bits
        packet[1] = (byte) 0xF1;  //syncword:0xfff 低4bits;
        // Two profile bits, four frequency-index bits and the top bit of the three-bit channel
        // configuration.
        packet[2] = (byte) (((profile - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2));
        // The low two channel bits, then the top two bits of the 13-bit frame length; lengths
        // under 2048 leave those bits 0.
        packet[3] = (byte) (((chanCfg & 3) << 6) + (packetLen >> 11));
        packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
        // The last three length bits; the remaining bits of this byte and all of packet[6] are
        // constant.
        packet[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
        packet[6] = (byte) 0xFC;
    }

    /**
     * Deletes each listed path that exists; missing files are skipped and failed deletes are not
     * reported.
     */
    private static void clearFiles(List<String> path) {
        for (int i = 0; i < path.size(); i++) {
            File file = new File(path.get(i));
            if (file.exists()) {
                file.delete();
            }
        }
    }
}
