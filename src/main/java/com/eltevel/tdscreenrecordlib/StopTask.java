package com.eltevel.tdscreenrecordlib;

import android.media.MediaCodec;

import com.ykcloud.sdk.platformtools.Log;

class StopTask implements WriterTask {
    final ScreenVideoWriter writer;
    final int stopReason;

    StopTask(ScreenVideoWriter writer, int stopReason) {
        this.writer = writer;
        this.stopReason = stopReason;
    }

    @Override
    public void run() {
        Log.i("TDScreenVideoWriter", "stop media write");
        // The flags flip first so queued frame and audio tasks return without touching the codecs.
        writer.stopping = true;  //停止给编码器送数据
        writer.recording = false;  //停止接受线程新数据

        //送出最后一帧音频
        boolean add_audio_success = true;
        if (writer.audioEnabled) {
            // Waits at most 100 us for an input slot. If none is free, audio end-of-stream is
            // skipped.
            int inputId = writer.audioEncoder.dequeueInputBuffer(100);
            if (inputId < 0) {
                Log.e("TDScreenVideoWriter", "no input buffer avalible");
                add_audio_success = false;
            }
            if (add_audio_success) {
                writer.audioInputBuffers[inputId].clear();
                // End of stream is an empty buffer stamped with the last input pts, so the audio
                // timeline does not run backwards.
                writer.audioEncoder.queueInputBuffer(inputId, 0, 0, writer.lastInputPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
        }

        //等待编码器剩余数据
        writer.videoEncoder.signalEndOfInputStream();
        writer.drainEncoder(writer.videoTrackIndex, writer.videoEncoder);
        if (writer.audioEnabled) {
            writer.drainEncoder(writer.audioTrackIndex, writer.audioEncoder);
        }

        //释放编码器与混合器
        writer.releaseWriter();
        if (writer.callback != null) {
            long endTimeSec = System.currentTimeMillis() / 1000;
            // The duration is in whole seconds, measured from the wall clock at StartTask.
            long duration = endTimeSec - writer.startTimeSec;
            writer.callback.onRecordingStoppedCallback(writer.outputPath, writer.outputPath, 1, (int)duration, stopReason);
        }
    }
}
