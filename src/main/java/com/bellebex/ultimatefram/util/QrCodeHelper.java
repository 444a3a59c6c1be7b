/*
 * Encodes a non-empty string as a UTF-8 QR code with ZXing, turns the bit matrix into an ARGB
 * bitmap, shows it in every given ImageView and returns it. Empty content or an encoding exception
 * returns null and leaves the views unchanged.
 */
package com.bellebex.ultimatefram.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;

public class QrCodeHelper {
    /**
     * 生成二维码
     */
    public static Bitmap createQrBitmap(String content, ImageView... imageViews) {
        if (ValueUtils.isAnyEmpty(content)) {
            return null;
        }
        Hashtable hashtable = new Hashtable();
        hashtable.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix matrix = null;
        try {
            // Requests a 1100 by 1100 matrix, and the bitmap takes its width and height from the
            // returned matrix.
            matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, 1100, 1100, hashtable);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] data = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    // Set modules become opaque black, while unset pixels stay 0, which is fully
                    // transparent in ARGB_8888.
                    data[y * width + x] = 0xff000000;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(data, 0, width, 0, 0, width, height);
        for (ImageView iv : imageViews) {
            iv.setImageBitmap(bitmap);
        }
        return bitmap;
    }
}
