/*
 * Plays the caller's side of the writer from one thread. It fakes free space, registers callbacks
 * that count down latches, and starts recording. Then, for each 40 ms frame, it sets the pts,
 * hands the frame and queues audio with the same pts. Finally it stops and destroys the writer.
 * The latches carry the worker's callbacks back to the test thread.
 */
package com.eltevel.tdscreenrecordlib.example;

import android.os.Environment;

import com.eltevel.tdscreenrecordlib.ScreenVideoWriter;
import com.eltevel.tdscreenrecordlib.TDScreenRecorderCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A game's GL thread recording one second of frames and a tone into target/example.mp4.
 * Run it with: mvn -q test -Dtest=RecordingExample
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingExample {

    @Test
    public void record() throws Exception {
        // The host's part: 100 MB free on external storage.
        int blocks = 100 * 256;
        // 25600 blocks is 100 MB, enough for startRecording, which throws under 30 MB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);

        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch stopped = new CountDownLatch(1);
        ScreenVideoWriter writer = new ScreenVideoWriter();
        writer.setSize(1280, 720);
        writer.setCallback(new TDScreenRecorderCallback() {
            @Override
            public void onStartRecordingSuccessCallback(String path) {
                System.out.println("recording started: " + path);
                started.countDown();
            }

            @Override
            public void onStartRecordingFailedCallback(int errorCode) {
                System.out.println("recording failed to start: " + errorCode);
            }

            @Override
            public void onRecordingStoppedCallback(String outputPath, String filePath, int status,
                    int durationSec, int stopReason) {
                System.out.println("recording stopped: " + outputPath + ", status " + status + ", "
                        + durationSec + " s, reason " + stopReason);
                stopped.countDown();
            }
        });

        File file = new File("target/example.mp4");
        writer.startRecording(file.getAbsolutePath());

        int textureId = 1;  // the texture the game rendered its frame into
        long ptsUs = 0;
        int framesRecorded = 0;
        // Loops until 25 frames are counted after the start, one second at 40 ms each, or gives up
        // after 500 frames if the start never comes.
        for (int frame = 0; framesRecorded < 25 && frame < 500; frame++) {
            // 256 samples of a 16-bit 440 Hz tone: 512 bytes, one input buffer. The writer reads
            // the array later, on its worker, so each frame takes a new one.
            byte[] pcm = new byte[512];
            for (int i = 0; i < 256; i++) {
                // Sample n = frame * 256 + i at 24000 Hz and amplitude 8000; for example, frame 1,
                // i 0 is n 256.
                short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * (frame * 256 + i) / 24000));
                // Little-endian: the low byte comes first, then the high byte.
                pcm[2 * i] = (byte) sample;
                pcm[2 * i + 1] = (byte) (sample >> 8);
            }
            writer.setPresentationTime(ptsUs);
            writer.onFrameReady(textureId, null);
            writer.queueAudioBytes(pcm, 0, pcm.length, ptsUs);
            ptsUs += 40000;
            // Waits up to 40 ms while not yet started, then returns true at once; only frames
            // after the start are counted.
            if (started.await(40, TimeUnit.MILLISECONDS)) {
                framesRecorded++;
            }
        }
        writer.stopRecording(0);
        // Waits up to 10 s for the worker's stop callback before destroying the writer.
        stopped.await(10, TimeUnit.SECONDS);
        writer.destroy();
        System.out.println(file.getPath() + ": " + file.length() + " bytes");
    }
}
