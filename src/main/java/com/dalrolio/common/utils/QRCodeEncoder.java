/*
 * Encodes data with ZXing's MultiFormatWriter into a BitMatrix at the requested size. It then
 * copies each module into an ARGB bitmap as a black or white pixel, row by row. The format string
 * selects the BarcodeFormat by its constant name.
 */
package com.dalrolio.common.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/** Draws data as a black and white barcode (QR_CODE at the one caller) through ZXing. */
public class QRCodeEncoder {

    private String data;
    private String format;
    private int dimension;

    public QRCodeEncoder(String data, Bundle bundle, String type, String format, int dimension) {
        this.data = data;
        this.format = format;
        this.dimension = dimension;
    }

    public Bitmap encodeAsBitmap() throws WriterException {
        // BarcodeFormat.valueOf throws IllegalArgumentException unless format is exactly a
        // constant name such as "QR_CODE". The width and height are then read from the matrix
        // rather than taken from dimension.
        BitMatrix matrix = new MultiFormatWriter().encode(data, BarcodeFormat.valueOf(format),
                dimension, dimension);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixels are stored row by row. With a width of 200, the point x=3, y=2 lands at
                // index 403.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The stride equals width because the array holds exactly one bitmap row per matrix row.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
