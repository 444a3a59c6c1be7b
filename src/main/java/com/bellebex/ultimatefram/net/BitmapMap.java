/*
 * Multipart file parameters keyed by field name, where each BitmapEntry holds a file path, a
 * Bitmap or both, plus a size limit in KB. Keys compare by identity, so two keys with the same
 * text stay separate entries, and MultipartHttpStack.addFileParts turns each into its own part.
 */
package com.bellebex.ultimatefram.net;

import android.graphics.Bitmap;

import java.util.IdentityHashMap;

/**
 * HTTP文件请求参数，按键的对象标识区分，同名的键可以重复添加
 * */
public class BitmapMap extends IdentityHashMap {

    /**
     * values must have at least keys.length entries.
     */
    public BitmapMap(String[] keys, BitmapEntry[] values) {
        super();
        if (keys != null && values != null) {
            for (int i = 0; i < keys.length; i++) {
                // 新建字符串对象，保证同名键也能作为不同的键存入
                putEntry(new String(keys[i]), values[i]);
            }
        }
    }

    /**
     * Returns the entry stored before under this same key object, or null; a null key or value
     * stores nothing and also returns null.
     */
    public BitmapEntry putEntry(String key, BitmapEntry value) {
        return (key != null && value != null) ? (BitmapEntry) super.put(key, value) : null;
    }

    @Override
    public Object put(Object k, Object value) {
        return putEntry((String) k, (BitmapEntry) value);
    }

    public static class BitmapEntry {
        /**
         * 需要上传的图片文件路径
         */
        private final String path;
        /**
         * 需要上传的图像源
         */
        private final Bitmap bitmap;
        /**
         * 限制的大小kbs，如果是-1长整数，则不压缩
         * */
        private final long size;

        /**
         * The int becomes the KB limit and no Bitmap is set; -1 sends the file without
         * re-encoding.
         */
        public BitmapEntry(String url, int w) {
            this(url, null, w);
        }

        public BitmapEntry(String url, Bitmap bitmap, long size) {
            this.path = url;
            this.bitmap = bitmap;
            this.size = size;
        }

        String getPath() {
            return path;
        }

        Bitmap getBitmap() {
            return bitmap;
        }

        long getSize() {
            return size;
        }

        @Override
        public String toString() {
            return "Filepath:" + path + "\tBitmap:" + bitmap + "\tSizeKbs:" + size;
        }
    }
}
