package com.eltevel.tdscreenrecordlib;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * 存储工具类
 */
public class StorageUtils {

    /**
     * Free external storage in whole megabytes. For example, 5000 blocks of 4096 bytes give 19 MB.
     */
    public static long availableMegabytes() {
        File dir = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(dir.getPath());
        int blockSize = stat.getBlockSize();
        long blocks = stat.getAvailableBlocks();
        // blocks is a long, so the product is computed in long arithmetic.
        return (blocks * blockSize) / 1024 / 1024;
    }
}
