package com.bridetra.platform.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;

/**
 * 图片的磁盘缓存，文件名为url的hashCode
 */
public class ImageFileCache {
    public static final String CACHE_DIR = new File(Environment.getExternalStorageDirectory(), "bridetra/images")
            .getPath();

    /**
     * Decodes the file fileName in dir with the given options.
     * 
     * @return the bitmap, or null if fileName is null or there is no such file
     */
    public static Bitmap loadBitmap(String dir, String fileName, BitmapFactory.Options options) {
        if (fileName == null)
            return null;
        File file = new File(dir, fileName);
        if (!file.isFile())
            return null;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
