/*
 * Drives ScreenVideoWriter under Robolectric. The callbacks come from the worker thread and fill
 * blocking queues, which each test polls with a timeout. The muxer starts only after frames
 * arrive, so tests hand frames in a loop until the start callback comes. Free space faked through
 * ShadowStatFs steers the writer's storage checks. The tests expect each file to hold exactly the
 * audio bytes queued, in order.
 */
package com.eltevel.tdscreenrecordlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Environment;
import android.view.Surface;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreenVideoWriterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final BlockingQueue<String> started = new LinkedBlockingQueue<>();
    private final BlockingQueue<Integer> failed = new LinkedBlockingQueue<>();
    private final BlockingQueue<Object[]> stopped = new LinkedBlockingQueue<>();
    /**
     * volatile because it is set on the worker, in the start callback, and read by the test
     * thread.
     */
    private volatile Thread worker;
    private ScreenVideoWriter writer;

    private final TDScreenRecorderCallback callback = new TDScreenRecorderCallback() {
        @Override
        public void onStartRecordingSuccessCallback(String path) {
            worker = Thread.currentThread();
            started.add(path);
        }

        @Override
        public void onStartRecordingFailedCallback(int errorCode) {
            failed.add(errorCode);
        }

        @Override
        public void onRecordingStoppedCallback(String outputPath, String filePath, int status,
                int durationSec, int stopReason) {
            stopped.add(new Object[] {outputPath, filePath, status, durationSec, stopReason});
        }
    };

    @Before
    public void setUp() {
        // Every test begins with 100 MB free, above the 30 MB that a start needs.
        setFreeMegabytes(100);
        writer = new ScreenVideoWriter();
        writer.setSize(320, 240);
        writer.setCallback(callback);
    }

    @After
    public void tearDown() {
        writer.destroy();
    }

    private static void setFreeMegabytes(int megabytes) {
        // 256 blocks per megabyte at the shadow's 4096-byte blocks: 100 MB is 25600 blocks.
        int blocks = megabytes * 256;
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    private String path(String name) {
        return new File(folder.getRoot(), name).getPath();
    }

    private static byte[] pcm(int length, int seed) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // Byte i is seed + 7i, wrapped to a byte (seed 2 gives 2, 9, 16, ...), so buffers
            // differ and a wrong offset shows.
            bytes[i] = (byte) (seed + i * 7);
        }
        return bytes;
    }

    /** Hands frames at ptsUs until the muxer has started; frames before the start are dropped. */
    private String framesUntilStarted(long ptsUs) throws InterruptedException {
        // 100 tries of 100 ms each, about 10 s in all, before giving up.
        for (int i = 0; i < 100; i++) {
            frame(ptsUs);
            String path = started.poll(100, TimeUnit.MILLISECONDS);
            if (path != null) {
                return path;
            }
        }
        throw new AssertionError("the muxer did not start");
    }

    private void frame(long ptsUs) {
        // The pts is set just before each frame is handed.
        writer.setPresentationTime(ptsUs);
        writer.onFrameReady(1, null);
    }

    private Object[] awaitStop() throws InterruptedException {
        // The stop is reported on the worker, so the test waits up to 10 s.
        Object[] stop = stopped.poll(10, TimeUnit.SECONDS);
        assertNotNull("no stop callback", stop);
        return stop;
    }

    @Test
    public void recordsFramesAndAudioBytes() throws Exception {
        String path = path("frames-and-bytes.mp4");
        writer.startRecording(path);
        // Taken before the encoder is ready: dropped.
        writer.queueAudioBytes(pcm(64, 99), 0, 64, 0);
        assertEquals(path, framesUntilStarted(0));
        byte[] first = pcm(512, 1);
        byte[] second = pcm(300, 2);
        writer.queueAudioBytes(first, 0, 512, 0);
        frame(40000);
        // Offset 100, length 200: the file should end with second[100..299].
        writer.queueAudioBytes(second, 100, 200, 40000);
        writer.stopRecording(4);

        Object[] stop = awaitStop();
        assertEquals(path, stop[0]);
        assertEquals(path, stop[1]);
        assertEquals(1, stop[2]);
        // Whole seconds, and a recording this short may give 0.
        assertTrue((Integer) stop[3] >= 0);
        assertEquals(4, stop[4]);
        assertTrue("one start only", started.isEmpty());
        assertTrue("no failure", failed.isEmpty());
        // 512 + 200 = 712 bytes; the 64 early bytes are absent.
        ByteBuffer expected = ByteBuffer.allocate(712).put(first).put(second, 100, 200);
        assertArrayEquals(expected.array(), Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void recordsAudioFromByteBuffer() throws Exception {
        String path = path("byte-buffer.mp4");
        writer.startRecording(path);
        framesUntilStarted(0);
        byte[] bytes = pcm(256, 3);
        writer.queueAudioBuffer(ByteBuffer.wrap(bytes), bytes.length, 0);
        writer.stopRecording(0);

        assertEquals(path, awaitStop()[0]);
        assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void recordsVideoOnly() throws Exception {
        String path = path("video-only.mp4");
        writer.setAudioEnabled(false);
        writer.startRecording(path);
        assertEquals(path, framesUntilStarted(0));
        writer.queueAudioBytes(pcm(128, 4), 0, 128, 0);
        writer.stopRecording(2);

        Object[] stop = awaitStop();
        assertEquals(path, stop[0]);
        assertEquals(2, stop[4]);
        // Length 0: audio queued while audio is off never reaches the file.
        assertEquals(0, new File(path).length());
    }

    @Test
    public void framesCloserThanTheFrameIntervalAreSkipped() throws Exception {
        writer.setFrameRate(10);
        writer.startRecording(path("pacing.mp4"));
        framesUntilStarted(0);
        // At 10 fps the interval is 100 ms, so 4.99 s is far enough past 0 to be encoded.
        frame(4990000);
        // 10 MB would stop a recording past five seconds, as the self-stop test shows.
        setFreeMegabytes(10);
        // 50 ms after the last encoded frame at 10 fps: skipped, so no storage check stops it.
        frame(5040000);
        writer.stopRecording(7);

        // Reason 7 and not 3 shows that the 5.04 s frame was never checked.
        assertEquals(7, awaitStop()[4]);
        // The next recording's first frame passes again, though its pts is under the last one's.
        setFreeMegabytes(100);
        writer.startRecording(path("again.mp4"));
        framesUntilStarted(0);
    }

    @Test
    public void bitrateUnder200kbpsThrows() {
        // 199999 bps throws; 200000 is the lowest accepted.
        assertThrows(RuntimeException.class, () -> writer.setBitrate(199999));
        writer.setBitrate(200000);
    }

    @Test
    public void audioChoiceIsRefusedWhileRecording() throws Exception {
        String path = path("audio.mp4");
        writer.startRecording(path);
        framesUntilStarted(0);
        // Refused mid-recording, so the bytes below are still written.
        writer.setAudioEnabled(false);
        byte[] bytes = pcm(128, 5);
        writer.queueAudioBytes(bytes, 0, 128, 0);
        writer.stopRecording(0);

        awaitStop();
        assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void startIsRefusedWithUnder30MegabytesFree() {
        // One megabyte under the limit; the throw happens on the caller's thread, at once.
        setFreeMegabytes(29);
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> writer.startRecording(path("low.mp4")));
        assertEquals("the external storage space is not enough", e.getMessage());
    }

    @Test
    public void secondStartLeavesTheFirstRecordingGoing() throws Exception {
        String first = path("first.mp4");
        String second = path("second.mp4");
        writer.startRecording(first);
        framesUntilStarted(0);
        // A second start while recording neither restarts nor creates second.mp4, and the stop
        // ends the first.
        writer.startRecording(second);
        writer.stopRecording(0);

        Object[] stop = awaitStop();
        assertEquals(first, stop[0]);
        assertEquals(first, stop[1]);
        assertFalse(new File(second).exists());
    }

    @Test
    public void stopBeforeTheMuxerStartsThrows() {
        // No frame has been handed, so the muxer has not started and stop throws right away.
        writer.startRecording(path("early.mp4"));
        RuntimeException e = assertThrows(RuntimeException.class, () -> writer.stopRecording(0));
        assertEquals("video writer is not started", e.getMessage());
    }

    @Test
    public void stopsItselfOnLowStoragePastFiveSeconds() throws Exception {
        String path = path("low.mp4");
        writer.startRecording(path);
        framesUntilStarted(0);
        // 19 MB together with a frame past 5 s makes the writer stop itself with reason 3.
        setFreeMegabytes(19);
        frame(5040000);

        Object[] stop = awaitStop();
        assertEquals(path, stop[0]);
        assertEquals(3, stop[4]);
    }

    @Test
    public void stopReasonIsTakenFromASingleArgumentOnly() throws Exception {
        writer.startRecording(path("reason.mp4"));
        framesUntilStarted(0);
        // The two-argument stop reports reason 0, neither 5 nor 6.
        writer.stopRecording(5, 6);

        assertEquals(0, awaitStop()[4]);
    }

    @Test
    public void videoCodecThatCannotBeConfiguredIsReported() throws Exception {
        final BlockingQueue<String> sizes = new LinkedBlockingQueue<>();
        // A video/avc encoder whose configure records the size it was given and then throws.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(512, 512,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface,
                            MediaCrypto crypto, int flags) {
                        sizes.add(format.getInteger(MediaFormat.KEY_WIDTH) + "x"
                                + format.getInteger(MediaFormat.KEY_HEIGHT));
                        throw new IllegalArgumentException("unsupported format");
                    }
                }));
        writer.startRecording(path("failed.mp4"));
        Integer code = null;
        // The failure is awaited the same way a start is, by handing frames while polling.
        for (int i = 0; i < 100 && code == null; i++) {
            frame(0);
            code = failed.poll(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(Integer.valueOf(1), code);
        // The codec was given the 320x240 from setUp.
        assertEquals("320x240", sizes.poll());
        assertNull(started.poll());
        // The failure ends the recording, so the writer can start again.
        ShadowMediaCodec.clearCodecs();
        writer.startRecording(path("retry.mp4"));
        framesUntilStarted(0);
    }

    @Test
    public void destroyReleasesOnTheWorkerAndEndsIt() throws Exception {
        writer.startRecording(path("destroy.mp4"));
        framesUntilStarted(0);
        writer.destroy();

        // worker was taken in the start callback; destroy must end that thread within 10 s.
        worker.join(10000);
        assertFalse(worker.isAlive());
        // The release cleared the recording, so there is nothing left to stop.
        assertThrows(RuntimeException.class, () -> writer.stopRecording(0));
    }

    @Test
    public void availableMegabytesCountsWholeMegabytes() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 5000, 5000);
        // 5000 blocks of 4096 bytes is 20,480,000 bytes, about 19.53 MB, cut down to 19.
        assertEquals(19, StorageUtils.availableMegabytes());
    }
}
