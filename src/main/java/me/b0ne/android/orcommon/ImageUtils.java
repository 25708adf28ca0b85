/*
 * Prepares images for upload in two stages. optimizeBitmap decodes a content uri with power-of-two
 * subsampling and then scales the result exactly to the longest-side limit;
 * optimizeBitmapToInputStream then compresses the bitmap to JPEG at quality 90, in memory. The
 * camera helpers work as a pair: getCameraFileValues chooses the file path and names, and
 * saveImageFile turns those values into a MediaStore row whose uri it returns.
 */
package me.b0ne.android.orcommon;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmap helpers: scaling down to a longest side, JPEG streams for upload, and the files and
 * MediaStore rows of camera shots.
 */
public class ImageUtils {
    // Longest side when the caller gives none.
    private static final int DEFAULT_MAX_SIZE = 2048;

    /**
     * Scales bitmap down, keeping its aspect, so that neither side exceeds maxSize. A bitmap that
     * already fits is returned as it is.
     */
    public static Bitmap optimizeBitmap(Bitmap bitmap, int maxSize) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxSize && height <= maxSize) {
            return bitmap;
        }
        // Example: 4000x3000 with maxSize 2048 gives a scale of 0.512, so the result is 2048x1536.
        // Math.max(1, ...) keeps a very thin image, such as 10000x2, from rounding a side down to
        // 0, which createScaledBitmap rejects.
        float scale = (float) maxSize / Math.max(width, height);
        // The final true turns on filtering, giving smoother downscaling.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
    }

    public static Bitmap optimizeBitmap(ContentResolver resolver, Uri uri) {
        return optimizeBitmap(resolver, uri, DEFAULT_MAX_SIZE);
    }

    /**
     * Reads the image at uri and scales it so that neither side exceeds maxSize. Returns null
     * when the image cannot be read.
     */
    public static Bitmap optimizeBitmap(ContentResolver resolver, Uri uri, int maxSize) {
        try {
            // The first pass reads only the size, so a large image is decoded at a sample size
            // that still leaves its longest side at maxSize or more.
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeStream returns null and fills in only outWidth
            // and outHeight.
            options.inJustDecodeBounds = true;
            InputStream is = resolver.openInputStream(uri);
            BitmapFactory.decodeStream(is, null, options);
            is.close();
            int longest = Math.max(options.outWidth, options.outHeight);
            int sampleSize = 1;
            // Example: longest 9000 with maxSize 2048. 9000/2 = 4500 is at least 2048, giving 2;
            // 9000/4 = 2250, giving 4; 9000/8 = 1125 stops the loop. The image is decoded at a
            // quarter size with longest side 2250, and the final step scales that to 2048. If the
            // size could not be read, out values are -1 and the sample size stays 1.
            while (longest / (sampleSize * 2) >= maxSize) {
                sampleSize *= 2;
            }

            // New Options are used so that inJustDecodeBounds is off. The stream is opened again
            // because the first one has been read through.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            is = resolver.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();
            // decodeStream returns null for data it cannot decode, and that null is passed on to
            // the caller.
            return bitmap == null ? null : optimizeBitmap(bitmap, maxSize);
        } catch (IOException e) {
            Log.e("orcommon", "ImageUtils:" + e.getMessage());
            return null;
        }
    }

    /**
     * The bitmap, scaled to the default longest side, as JPEG bytes.
     */
    public static InputStream optimizeBitmapToInputStream(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Whatever maxSize was used earlier, the bytes produced here never exceed DEFAULT_MAX_SIZE
        // on either side. The whole JPEG is held in memory.
        optimizeBitmap(bitmap, DEFAULT_MAX_SIZE).compress(Bitmap.CompressFormat.JPEG, 90, bos);
        return new ByteArrayInputStream(bos.toByteArray());
    }

    public static InputStream optimizeBitmapToInputStream(ContentResolver resolver, Uri uri) {
        return optimizeBitmapToInputStream(optimizeBitmap(resolver, uri));
    }

    public static InputStream optimizeBitmapToInputStream(ContentResolver resolver, Uri uri, int maxSize) {
        return optimizeBitmapToInputStream(optimizeBitmap(resolver, uri, maxSize));
    }

    /**
     * MediaStore values for a new camera shot in the pictures directory dirName, named after the
     * current time in milliseconds. The directory is created; DATA holds the file's path.
     */
    public static HashMap<String, String> getCameraFileValues(String dirName) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), dirName);
        // An existing directory is left as it is.
        dir.mkdirs();
        // Example name: 1234567890123.jpg. Two calls within the same millisecond produce the same
        // name.
        String fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";

        HashMap<String, String> values = new HashMap<>();
        values.put(MediaStore.MediaColumns.TITLE, fileName);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        // DATA is the file path MediaStore records for the row; TITLE and DISPLAY_NAME both carry
        // the bare file name.
        values.put(MediaStore.MediaColumns.DATA, new File(dir, fileName).getPath());
        return values;
    }

    /**
     * Registers the image file described by values in MediaStore and returns its content uri.
     */
    public static Uri saveImageFile(ContentResolver resolver, HashMap<String, String> values) {
        ContentValues contentValues = new ContentValues();
        // Every entry is stored as a string column, in whatever order the HashMap yields.
        for (Map.Entry<String, String> entry : values.entrySet()) {
            contentValues.put(entry.getKey(), entry.getValue());
        }
        // insert returns null when the row cannot be created, and that null is returned as is.
        return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
    }
}
