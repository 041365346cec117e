/*
 * Tests the recorder module through host lines against Robolectric's fake microphone. The tests
 * check streamed frames, refusals, a failing read, how options map onto the built AudioRecord, and
 * the build-time query. The source provider records every AudioRecord it serves, in order, so a
 * test can read back its settings and, after release, its state.
 */
package com.calreza.recorder.android;

import android.Manifest;
import android.media.AudioFormat;
import android.media.AudioRecord;

import host.HostTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecorderModuleTest extends HostTest {
    private final List<AudioRecord> built = new ArrayList<>();
    private final byte[] microphone = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    /**
     * Bytes the microphone has given so far, counted across every read of every record.
     */
    private int heard;
    private boolean broken;

    /** The microphone gives its bytes once, then silence; it is asked once a read. */
    private void grantMicrophone() {
        shadowOf(host.page.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSourceProvider(audioRecord -> {
            if (!built.contains(audioRecord)) {
                built.add(audioRecord);
            }
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                    if (broken) {
                        return AudioRecord.ERROR_INVALID_OPERATION;
                    }
                    // With frameSize 4 the reads answer 4, 4 and 2 bytes, then 0 forever, so the
                    // last 2 bytes never fill a frame.
                    int size = Math.min(sizeInBytes, microphone.length - heard);
                    System.arraycopy(microphone, heard, audioData, offsetInBytes, size);
                    heard += size;
                    return size;
                }
            };
        });
    }

    @Test
    public void startStreamsFramesUntilStopOrDestroy() {
        grantMicrophone();
        List<Object> printed = call("RecorderModule start [{'frameSize':4}]");
        printed.addAll(call("RecorderModule stop []"));
        // The return line is removed wherever it falls, since the test does not pin down its place
        // among the frame lines from the recording thread; exactly the two full frames must
        // remain.
        assertTrue(printed.removeAll(json("{'from':'RecorderModule.start','return':true}")));
        assertEquals(json("{'from':'RecorderModule.start','invokeAndKeepAlive':{'data':'AQIDBA==','size':4}}",
                "{'from':'RecorderModule.start','invokeAndKeepAlive':{'data':'BQYHCA==','size':4}}"), printed);
        // After stop the first record has been released, which leaves it uninitialized.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, built.get(0).getState());

        // The slot is free again after stop, and host.destroy leaves the second record released as
        // well.
        assertEquals(json("{'from':'RecorderModule.start','return':true}"), call("RecorderModule start [{'frameSize':4}]"));
        host.destroy();
        assertEquals(AudioRecord.STATE_UNINITIALIZED, built.get(1).getState());
    }

    @Test
    public void startRefusesWithoutPermissionOrAudioRecordOrWhileRecording() {
        assertEquals(json("{'from':'RecorderModule.start','invoke':{'error':'RECORD_AUDIO is not granted'}}",
                "{'from':'RecorderModule.start','return':false}"), call("RecorderModule start [{'frameSize':4}]"));
        grantMicrophone();
        // A sample rate of 1 passes the permission check and is refused by the AudioRecord
        // constructor, whose message reaches the page.
        assertEquals(json("{'from':'RecorderModule.start','invoke':{'error':'Invalid sample rate 1'}}",
                "{'from':'RecorderModule.start','return':false}"), call("RecorderModule start [{'frameSize':4,'sampleRate':1}]"));

        call("RecorderModule start [{'frameSize':4}]");
        // While a recording runs, a second start prints only false, with no error callback.
        assertEquals(json("{'from':'RecorderModule.start','return':false}"), call("RecorderModule start [{'frameSize':4}]"));
        call("RecorderModule stop []");
    }

    @Test
    public void aFailedReadEndsTheRecordingWithAnError() {
        grantMicrophone();
        broken = true;
        // Every read fails, so the thread ends the recording with the read's code and releases the
        // record, though start still returned true.
        List<Object> printed = call("RecorderModule start [{'frameSize':4}]");
        assertTrue(printed.removeAll(json("{'from':'RecorderModule.start','return':true}")));
        assertEquals(json("{'from':'RecorderModule.start','invoke':{'error':'AudioRecord.read failed: -3'}}"), printed);
        assertEquals(AudioRecord.STATE_UNINITIALIZED, built.get(0).getState());
    }

    @Test
    public void optionsChooseRateChannelsAndEncoding() {
        grantMicrophone();
        String[] options = {"{'frameSize':2}", "{'frameSize':2,'sampleRate':8000,'isSingleChannel':true,'encodingBit':8}",
                "{'frameSize':2,'isSingleChannel':false,'encodingBit':16}", "{'frameSize':2,'encodingBit':24}"};
        for (String option : options) {
            call("RecorderModule start [" + option + "]");
            call("RecorderModule stop []");
        }
        // Single channel and 8 bits map to mono 8-bit PCM at the given rate. isSingleChannel false
        // with 16 bits gives stereo 16-bit at 44100, the same as no options, and an encodingBit of
        // 24 falls back to 16-bit.
        int[][] expected = {
                {44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT},
                {8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_8BIT},
                {44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT},
                {44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT}};
        // One record per option, since every start is stopped before the next.
        assertEquals(expected.length, built.size());
        for (int i = 0; i < expected.length; i++) {
            AudioRecord record = built.get(i);
            assertEquals(options[i], expected[i][0], record.getSampleRate());
            assertEquals(options[i], expected[i][1], record.getChannelConfiguration());
            assertEquals(options[i], expected[i][2], record.getAudioFormat());
        }
    }

    @Test
    public void getBuildTimeAnswersTheBuildTime() {
        assertEquals(json("{'from':'RecorderModule.getBuildTime','return':{'buildTime':'20211201_163434'}}"),
                call("RecorderModule getBuildTime []"));
    }
}
