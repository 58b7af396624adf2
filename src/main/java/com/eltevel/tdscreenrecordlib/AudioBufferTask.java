/*
 * Feeds one PCM sample to the audio encoder on the writer's worker, using the writer's shared
 * flags, encoder and input buffer array. It does nothing while the writer is stopping, not
 * recording or before its encoder is ready, so samples queued then are dropped, not held.
 */
package com.eltevel.tdscreenrecordlib;

import java.nio.ByteBuffer;

class AudioBufferTask implements WriterTask {
    final ScreenVideoWriter writer;
    final ByteBuffer buffer;
    final int size;
    final long timestampUs;

    AudioBufferTask(ScreenVideoWriter writer, ByteBuffer buffer, int size, long timestampUs) {
        this.writer = writer;
        this.buffer = buffer;
        this.size = size;
        this.timestampUs = timestampUs;
    }

    @Override
    public void run() {
        if (writer.stopping) return;
        if (!writer.recording || !writer.encoderReady) return;
        // A timeout of 0 means the sample is dropped when no input slot is free right now.
        int inputIndex = writer.audioEncoder.dequeueInputBuffer(0);
        if (inputIndex < 0) {
            return;
        }
        ByteBuffer inputBuffer = writer.audioInputBuffers[inputIndex];
        inputBuffer.clear();
        if (buffer != null) {
            // put copies the remaining bytes and advances the caller buffer's position. size is
            // queued exactly as given.
            inputBuffer.put(buffer);
        }
        // Flags 0 queue plain data, never an end of stream.
        writer.audioEncoder.queueInputBuffer(inputIndex, 0, size,
                timestampUs, 0);
        writer.lastInputPtsUs = timestampUs;
    }
}
