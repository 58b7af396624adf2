package com.eltevel.tdscreenrecordlib;

class StartTask implements WriterTask {
    final ScreenVideoWriter writer;
    final String path;

    StartTask(ScreenVideoWriter writer, String path) {
        this.writer = writer;
        this.path = path;
    }

    @Override
    public void run() {
        // The second start throws here on the worker. starting stays true until a drain starts the
        // muxer.
        if (writer.recording) {
            throw new RuntimeException("video writer is already started.");
        }
        writer.outputPath = path;
        writer.recording = true;
        writer.starting = true;
        writer.startTimeSec = System.currentTimeMillis() / 1000;
    }
}
