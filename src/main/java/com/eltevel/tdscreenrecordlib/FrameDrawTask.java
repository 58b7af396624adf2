package com.eltevel.tdscreenrecordlib;

class FrameDrawTask implements WriterTask {
    final ScreenVideoWriter writer;

    FrameDrawTask(ScreenVideoWriter writer) {
        this.writer = writer;
    }

    @Override
    public void run() {
        // Frames queued before a stop do nothing once stopping or not recording.
        if (!writer.recording || writer.stopping) return;
        writer.onDrawFrame();
    }
}
