/*
 * Writes a placeholder header on startRecording, then on stopRecording appends zeroed samples
 * sized by the elapsed time and rewrites the header with the real sizes. The two calls must come
 * in that order; a failed start leaves out null, which makes stopRecording return at once.
 */
package com.midetor.midetorApp.pjsip.recorder;

import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records a call into a WAV file (8 kHz, 16-bit, mono). The app carries no call audio (no RTP),
 * so the file holds silence as long as the recording ran.
 */
public class WavRecorder implements IRecorderHandler {

    private static final int SAMPLE_RATE = 8000;
    private static final int HEADER_SIZE = 44;

    private final File file;
    private RandomAccessFile out;
    private long startedAt;

    public WavRecorder(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    @Override
    public void startRecording() {
        try {
            // Creates the records folder if it is missing; a false result (folder already there)
            // is not checked, and a real failure shows up when the file is opened.
            file.getParentFile().mkdirs();
            out = new RandomAccessFile(file, "rw");
            // Truncates an existing file of the same name so no earlier samples trail the new
            // data.
            out.setLength(0);
            out.write(header(0));
            startedAt = SystemClock.elapsedRealtime();
        } catch (IOException e) {
            com.midetor.midetorApp.utils.Log.e("WavRecorder", "Can't start recording " + file, e);
            out = null;
        }
    }

    @Override
    public void stopRecording() {
        if (out == null) {
            return;
        }
        try {
            // Bytes of 16-bit mono silence for the elapsed time, e.g. 2500 ms gives 2500*8000/1000
            // = 20000 samples, times 2 = 40000 bytes.
            int dataSize = (int) ((SystemClock.elapsedRealtime() - startedAt) * SAMPLE_RATE / 1000) * 2;
            out.write(new byte[dataSize]);
            // The header is rewritten last, once the data length is known.
            out.seek(0);
            out.write(header(dataSize));
            out.close();
        } catch (IOException e) {
            com.midetor.midetorApp.utils.Log.e("WavRecorder", "Can't finish recording " + file, e);
        }
        out = null;
    }

    /** Adds the file's path as "recording_file". */
    @Override
    public void fillBroadcastWithInfo(Intent intentToBroadcast) {
        intentToBroadcast.putExtra("recording_file", file.getAbsolutePath());
    }

    private static byte[] header(int dataSize) {
        byte[] h = new byte[HEADER_SIZE];
        put(h, 0, "RIFF");
        // RIFF chunk size is the file size minus 8: the 36 header bytes after it plus the data,
        // e.g. 40000 data bytes give 40036.
        putInt(h, 4, 36 + dataSize);
        put(h, 8, "WAVE");
        put(h, 12, "fmt ");
        putInt(h, 16, 16);
        putShort(h, 20, 1);
        putShort(h, 22, 1);
        putInt(h, 24, SAMPLE_RATE);
        // Byte rate is the sample rate times the block align of 2 bytes per mono 16-bit frame, so
        // 16000.
        putInt(h, 28, SAMPLE_RATE * 2);
        putShort(h, 32, 2);
        putShort(h, 34, 16);
        put(h, 36, "data");
        putInt(h, 40, dataSize);
        return h;
    }

    private static void put(byte[] b, int at, String s) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    /**
     * Little-endian, as WAV requires: the lowest byte goes first.
     */
    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }

    private static void putShort(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }
}
