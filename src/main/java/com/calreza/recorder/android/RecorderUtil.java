/*
 * Records PCM on one background thread at a time and hands it to a Listener in fixed-size frames.
 * A single static slot, read and written under the class lock, names the running recording. Start
 * fills it once the AudioRecord is built and started, and stop empties it and waits. The thread
 * checks the slot before every read and hand-off, so clearing it is what ends a recording. The
 * thread itself releases the AudioRecord on every exit.
 */
package com.calreza.recorder.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;

/**
 * Records PCM from the microphone on a thread of its own and hands it on, frame by frame, to a
 * Listener. One recording runs at a time.
 */
public class RecorderUtil {
    private static Recording recording;

    public static class AudioRecordBuilder {
        private int sampleRateInHz = 44100;
        private int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
        private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

        public AudioRecordBuilder setSampleRateInHz(int sampleRateInHz) {
            this.sampleRateInHz = sampleRateInHz;
            return this;
        }

        public AudioRecordBuilder setChannelConfig(int channelConfig) {
            this.channelConfig = channelConfig;
            return this;
        }

        public AudioRecordBuilder setAudioFormat(int audioFormat) {
            this.audioFormat = audioFormat;
            return this;
        }

        AudioRecord build() {
            // Where the device names no minimum, its AudioRecord still decides whether the format
            // works. The size holds whole sample frames: 8 or 16 bits on one or two channels.
            int minBufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
            // When the minimum is below the rate, the defaults give (44100 + 3) / 4 * 4 = 44100,
            // and a rate of 22050 gives 22053 / 4 * 4 = 22052, the next multiple of four.
            int bufferSize = (Math.max(minBufferSize, sampleRateInHz) + 3) / 4 * 4;
            return new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateInHz, channelConfig, audioFormat, bufferSize);
        }
    }

    public abstract static class Listener {
        /** The number of bytes each frame holds. */
        final int frameSize;

        public Listener(int frameSize) {
            this.frameSize = frameSize;
        }

        /**
         * Runs under the class lock before the AudioRecord is built; returning false cancels the
         * start without any onError.
         */
        protected boolean onStart() {
            return true;
        }

        protected abstract void onDataRead(byte[] data, int size) throws IOException;

        protected abstract void onError(Throwable e);
    }

    public static boolean start(Context context, AudioRecordBuilder builder, Listener listener) {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            listener.onError(new SecurityException("RECORD_AUDIO is not granted"));
            return false;
        }
        synchronized (RecorderUtil.class) {
            // A start while another recording runs returns false without calling onStart or
            // onError.
            if (recording != null || !listener.onStart()) {
                return false;
            }
            AudioRecord audioRecord;
            try {
                audioRecord = builder.build();
            } catch (IllegalArgumentException e) {
                // The constructor rejects bad arguments, such as a sample rate of 1, and its
                // message goes to onError.
                listener.onError(e);
                return false;
            }
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                listener.onError(new IllegalStateException("AudioRecord did not initialize"));
                return false;
            }
            audioRecord.startRecording();
            // The slot is filled before the thread starts, so its first isRunning check already
            // sees itself.
            recording = new Recording(audioRecord, listener);
            recording.start();
            return true;
        }
    }

    public static void stop() {
        Recording stopped;
        synchronized (RecorderUtil.class) {
            stopped = recording;
            recording = null;
        }
        // The join runs outside the lock, which the thread needs for its checks; it is skipped
        // when stop runs on the recording thread itself, as from onDataRead, since that thread
        // would wait on itself.
        if (stopped != null && stopped != Thread.currentThread()) {
            try {
                stopped.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static boolean isRunning(Recording r) {
        synchronized (RecorderUtil.class) {
            return recording == r;
        }
    }

    private static class Recording extends Thread {
        private final AudioRecord audioRecord;
        private final Listener listener;

        Recording(AudioRecord audioRecord, Listener listener) {
            super("RecorderUtil");
            this.audioRecord = audioRecord;
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                while (isRunning(this)) {
                    byte[] frame = new byte[listener.frameSize];
                    int size = 0;
                    // Partial reads add up: with frameSize 4, reads of 3 then 1 fill one frame,
                    // and a read of 0 just loops.
                    while (size < frame.length && isRunning(this)) {
                        int read = audioRecord.read(frame, size, frame.length - size);
                        if (read < 0) {
                            throw new IOException("AudioRecord.read failed: " + read);
                        }
                        size += read;
                    }
                    // A frame still filling when the slot is cleared is dropped, and no frame is
                    // handed on after stop.
                    if (size == frame.length && isRunning(this)) {
                        listener.onDataRead(frame, size);
                    }
                }
            } catch (Throwable e) {
                boolean ended;
                synchronized (RecorderUtil.class) {
                    // Only the current recording reports its failure and frees the slot; one
                    // already stopped fails silently.
                    ended = recording == this;
                    if (ended) {
                        recording = null;
                    }
                }
                if (ended) {
                    listener.onError(e);
                }
            } finally {
                // Runs on every exit, after stop or after an error, so the record is released by
                // its own thread.
                audioRecord.stop();
                audioRecord.release();
            }
        }
    }
}
