package com.eltevel.tdscreenrecordlib;

/**
 * What the writer reports to its caller. The calls come from the writer's worker thread.
 */
public interface TDScreenRecorderCallback {
    /** The muxer has started writing to path. */
    void onStartRecordingSuccessCallback(String path);

    /** 1: the codecs could not be configured, 2: EGL could not be set up, 5: a track could not be added to the muxer. */
    void onStartRecordingFailedCallback(int errorCode);

    /** The recording at outputPath (given twice) has stopped after durationSec whole seconds, for stopReason; status is 1. */
    void onRecordingStoppedCallback(String outputPath, String filePath, int status, int durationSec, int stopReason);
}
