package com.eltevel.tdscreenrecordlib;

class EncoderSetupTask implements WriterTask {
    final ScreenVideoWriter writer;

    EncoderSetupTask(ScreenVideoWriter writer) {
        this.writer = writer;
    }

    @Override
    public void run() {
        // Repeat copies queued by later frames return here once encoderReady is set.
        if(!writer.recording || writer.stopping || writer.encoderReady) return;
        try{
            writer.configureCodecs();
        } catch (Exception e) {
            e.printStackTrace();
            //configure codec err
            if (writer.callback != null) {
                writer.callback.onStartRecordingFailedCallback(1);
            }
            writer.recording = false;
            writer.starting = false;
            return;
        }
        try{
            writer.initEgl();
        } catch (Exception e) {
            //init egl err
            if (writer.callback != null) {
                writer.callback.onStartRecordingFailedCallback(2);
            }
            writer.recording = false;
            writer.starting = false;
            return;
        }
        writer.encoderReady = true;
    }
}
