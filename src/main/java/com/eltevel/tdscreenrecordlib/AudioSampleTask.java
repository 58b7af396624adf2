package com.eltevel.tdscreenrecordlib;

import java.nio.ByteBuffer;

class AudioSampleTask implements WriterTask {
    final ScreenVideoWriter writer;
    final byte[] data;
    final int offset;
    final int length;
    final long timestampUs;

    AudioSampleTask(ScreenVideoWriter writer, byte[] data, int offset, int length, long timestampUs) {
        this.writer = writer;
        this.data = data;
        this.offset = offset;
        this.length = length;
        this.timestampUs = timestampUs;
    }

    @Override
    public void run() {
        if (!writer.recording || !writer.encoderReady || writer.stopping) return;
        // A timeout of 0 means the sample is dropped when no input slot is free right now.
        int inputIndex = writer.audioEncoder.dequeueInputBuffer(0);
        if (inputIndex < 0) {
            return;
        }
        ByteBuffer inputBuffer = writer.audioInputBuffers[inputIndex];
        inputBuffer.clear();
        if (data != null) {
            // Bytes offset to offset+length land at index 0 of the input slot, so 0 and length are
            // queued.
            inputBuffer.put(data, offset, length);
        }
        writer.audioEncoder.queueInputBuffer(inputIndex, 0, length,
                timestampUs, 0);
        writer.lastInputPtsUs = timestampUs;
    }
}
