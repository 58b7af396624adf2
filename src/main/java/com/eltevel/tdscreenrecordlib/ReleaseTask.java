package com.eltevel.tdscreenrecordlib;

class ReleaseTask implements WriterTask {
    final ScreenVideoWriter writer;

    ReleaseTask(ScreenVideoWriter writer) {
        this.writer = writer;
    }

    @Override
    public void run() {
        // Runs releaseWriter on the worker, where the codecs and EGL were created.
        writer.releaseWriter();
    }
}
