package com.eltevel.tdscreenrecordlib;

/**
 * One step of work handed to the writer's worker thread through post or execute.
 */
public interface WriterTask {
    void run ();
}
