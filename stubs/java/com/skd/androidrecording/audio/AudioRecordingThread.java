// Stands in for android-recording's AudioRecordingThread: records the microphone into a WAV file until
// stopRecording(), handing a level per band of each captured buffer to onFftDataCapture.
package com.skd.androidrecording.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;

public class AudioRecordingThread extends Thread {
    private static final int RATE = 16000;
    private static final int BANDS = 32;

    private final String mFileName;
    private final AudioRecordingHandler mHandler;
    private volatile boolean mRecording = true;

    public AudioRecordingThread(String fileName, AudioRecordingHandler handler) {
        mFileName = fileName;
        mHandler = handler;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[RATE / 10];    // 50 ms
        int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 4 * buffer.length);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size);
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            mHandler.onRecordingError();
            return;
        }
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(mFileName, "rw");
            file.setLength(0);
            file.write(new byte[44]);
            int total = 0;
            long due = System.nanoTime();
            record.startRecording();
            while (mRecording) {
                int read = record.read(buffer, 0, buffer.length);
                if (read < 0) {
                    mHandler.onRecordingError();
                    return;
                }
                file.write(buffer, 0, read);
                total += read;
                mHandler.onFftDataCapture(levels(buffer, read));
                // keep to real time where read() does not wait for the microphone
                due += read * 500000000L / RATE;
                long wait = (due - System.nanoTime()) / 1000000;
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
            record.stop();
            file.seek(0);
            file.write(wavHeader(total));
            file.close();
            mHandler.onRecordSuccess();
        } catch (IOException e) {
            mHandler.onRecordSaveError();
        } catch (InterruptedException e) {
            mHandler.onRecordingError();
        } finally {
            record.release();
            try {
                if (file != null) {
                    file.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /** Ends the recording and waits until the file is complete. */
    public void stopRecording() {
        mRecording = false;
        try {
            join();
        } catch (InterruptedException ignored) {
        }
    }

    // the loudness (0..127) of each of BANDS equal parts of the 16-bit samples
    private static byte[] levels(byte[] pcm, int length) {
        int samples = length / 2;
        byte[] levels = new byte[BANDS];
        for (int band = 0; band < BANDS && samples >= BANDS; band++) {
            long sum = 0;
            int from = band * samples / BANDS, to = (band + 1) * samples / BANDS;
            for (int i = from; i < to; i++) {
                sum += Math.abs((short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8)));
            }
            levels[band] = (byte) (sum / (to - from) / 258);
        }
        return levels;
    }

    private static byte[] wavHeader(int dataSize) {
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        putInt(h, 4, 36 + dataSize);
        put(h, 8, "WAVEfmt ");
        putInt(h, 16, 16);
        h[20] = 1;                  // PCM
        h[22] = 1;                  // mono
        putInt(h, 24, RATE);
        putInt(h, 28, RATE * 2);    // byte rate
        h[32] = 2;                  // block align
        h[34] = 16;                 // bits per sample
        put(h, 36, "data");
        putInt(h, 40, dataSize);
        return h;
    }

    private static void put(byte[] h, int at, String text) {
        for (int i = 0; i < text.length(); i++) {
            h[at + i] = (byte) text.charAt(i);
        }
    }

    private static void putInt(byte[] h, int at, int value) {
        for (int i = 0; i < 4; i++) {
            h[at + i] = (byte) (value >> (8 * i));
        }
    }
}
