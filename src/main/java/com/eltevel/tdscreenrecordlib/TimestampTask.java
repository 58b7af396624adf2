package com.eltevel.tdscreenrecordlib;

class TimestampTask implements WriterTask {
    final ScreenVideoWriter writer;
    final long timestampUs;

    TimestampTask(ScreenVideoWriter writer, long timestampUs) {
        this.writer = writer;
        this.timestampUs = timestampUs;
    }

    @Override
    public void run() {
        // Written only on the worker, which is the thread that reads it in draw.
        writer.videoPtsUs = timestampUs;
    }
}
