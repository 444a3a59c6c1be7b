/*
 * Closes streams while swallowing IOException, and JPEG-compresses bitmaps either into a new
 * ByteArrayOutputStream or into one the caller supplies.
 */
package com.bellebex.ultimatefram.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;

/**
 * 流的关闭与图像压缩
 */
public final class IoUtils {

    private IoUtils() {
    }

    /**
     * 安静地关闭流, null或关闭失败都忽略
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * 以JPEG按指定质量(0-100)压缩到新的字节输出流
     */
    public static ByteArrayOutputStream compress(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        compress(bitmap, quality, out);
        return out;
    }

    /**
     * 以JPEG按指定质量(0-100)压缩并写入给定的输出流. JPEG才会随质量变小, 调用方靠它逐步降低质量
     */
    public static void compress(Bitmap bitmap, int quality, ByteArrayOutputStream out) {
        // Bytes are appended to out without resetting it. A caller that retries at lower quality
        // has to reset the stream first, or the outputs pile up.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
    }
}
