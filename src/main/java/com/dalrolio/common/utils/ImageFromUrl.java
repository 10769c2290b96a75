/*
 * Loads a picture from a content Uri in two decoding passes. The first pass reads only the size,
 * so a power-of-two sample can shrink the second, full decode. A final exact scale then brings the
 * result within the requested box. Any failure is printed and returns null.
 */
package com.dalrolio.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

public class ImageFromUrl {

    /**
     * Decodes the picture at uri scaled down to fit reqWidth x reqHeight, keeping its
     * proportions; null when it can't be read.
     */
    public static Bitmap getImageFromUri(Context context, Uri uri, int reqWidth, int reqHeight,
            boolean flag) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The stream is opened again for the second pass because the bounds pass has already
            // consumed it.
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            int sample = 1;
            // The sample doubles while halving again still leaves both sides at least the
            // requested size. For a 4000x3000 picture into 800x600, the sample goes 1, 2, 4 and
            // stops, since 4000/8 is less than 800. reqWidth and reqHeight are expected to be
            // positive.
            while (options.outWidth / (sample * 2) >= reqWidth
                    && options.outHeight / (sample * 2) >= reqHeight) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            // Continuing the example, the 1000x750 decode gives min(0.8, 0.8), so the picture is
            // scaled to 800x600.
            float scale = Math.min((float) reqWidth / bitmap.getWidth(),
                    (float) reqHeight / bitmap.getHeight());
            // Pictures already inside the box are returned as decoded and never enlarged.
            if (scale >= 1) {
                return bitmap;
            }
            // Math.max keeps each side at least 1 pixel even for an extreme aspect ratio.
            return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        } catch (Exception e) {
            // Reached for a missing Uri, an unreadable stream or undecodable data. In the last
            // case the null bitmap throws when it is measured.
            e.printStackTrace();
            return null;
        }
    }
}
