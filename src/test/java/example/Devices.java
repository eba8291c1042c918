package example;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Device stand-ins of the example host, not part of the app: the microphone, the AAC encoder, the
 * media player's and metadata retriever's durations, and the music library.
 */
public final class Devices {
    private Devices() {
    }

    /** The microphone plays these 16-bit little-endian PCM bytes, paced in real time, then silence. */
    public static void microphone(byte[] pcm) {
        AtomicInteger played = new AtomicInteger();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                int from = played.getAndAdd(size);
                Arrays.fill(data, offset, offset + size, (byte) 0);
                if (from < pcm.length) {
                    System.arraycopy(pcm, from, data, offset, Math.min(size, pcm.length - from));
                }
                try {
                    Thread.sleep(size * 1000L / (record.getSampleRate() * record.getChannelCount() * 2));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** The AAC encoder: 8192-byte buffers, and a codec that moves the input bytes to the output. */
    public static void aacEncoder() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
    }

    /** MediaPlayer's duration is the one that a WAV file's header states; other files don't open. */
    public static void wavDurations() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            int duration = wavDuration(ReflectionHelpers.getField(source, "dataSource"));
            return duration < 0 ? null : new ShadowMediaPlayer.MediaInfo(duration, 0);
        });
    }

    /** MediaMetadataRetriever's duration is the one that a WAV file's header states. */
    @Implements(MediaMetadataRetriever.class)
    public static class WavMetadataRetriever extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            int duration = wavDuration(path);
            if (duration >= 0) {
                addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
            }
            super.setDataSource(path);
        }
    }

    /** Milliseconds of a WAV file: its data bytes over its byte rate; -1 when it is none. */
    static int wavDuration(String path) {
        byte[] header = new byte[44];
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            in.readFully(header);
        } catch (IOException e) {
            return -1;
        }
        ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.getInt(0) != 0x46464952 || wav.getInt(28) == 0) {
            return -1;
        }
        return (int) ((wav.getInt(40) & 0xFFFFFFFFL) * 1000 / wav.getInt(28));
    }

    /** The device's music library, filled with songs of the fields that the app hands to JS. */
    public static void musicLibrary(JSONArray songs) {
        Robolectric.setupContentProvider(MusicLibrary.class, MediaStore.AUTHORITY);
        for (Object item : songs) {
            JSONObject song = (JSONObject) item;
            ContentValues row = new ContentValues();
            row.put(MediaStore.Audio.Media._ID, song.getLong("id"));
            row.put(MediaStore.Audio.Media.TITLE, song.getString("title"));
            row.put(MediaStore.Audio.Media.ARTIST, song.getString("artist"));
            row.put(MediaStore.Audio.Media.ALBUM, song.getString("album"));
            row.put(MediaStore.Audio.Media.DURATION, song.getLong("duration"));
            row.put(MediaStore.Audio.Media.DATA, song.getString("path"));
            row.put(MediaStore.Audio.Media.IS_MUSIC, 1);
            RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        }
    }

    /** A content provider for MediaStore's authority that holds the rows inserted into it. */
    public static class MusicLibrary extends ContentProvider {
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : rows) {
                cursor.addRow(Arrays.stream(projection).map(row::get).toArray());
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
