/*
 * Picasso target that saves a loaded image as a JPEG named after the current time in milliseconds,
 * in the public Downloads directory. It then adds a media store entry through ImageUtils and shows
 * a success toast. All toasts and the content resolver come from the fragment's context field, so
 * that field must already be set when the bitmap arrives. If the file cannot be written, a
 * permission message is shown instead. If the load itself fails, the error is only logged.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.orcommon.ImageUtils;
import me.b0ne.android.orcommon.Utils;

public final class ImageSaveTarget implements Target {

    final String imageUrl;

    /**
     * Only this fragment's context is read, for toasts and the content resolver.
     */
    final ViewFullImageFragment fragment;

    public ImageSaveTarget(ViewFullImageFragment fragment, String url) {
        this.fragment = fragment;
        this.imageUrl = url;
    }

    @Override
    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
        // For example, a clock reading of 1234 ms gives the name 1234.jpg.
        String fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
        // This string is the same directory as the file's parent and is used only to build the
        // DATA path below.
        String directoryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
        try {
            FileOutputStream stream = new FileOutputStream(file);
            // JPEG quality 88 on Android's 0 to 100 scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 88, stream);
            stream.close();
        } catch (Exception e) {
            Log.e("beeter", "ViewFullImageFragment:" + e.getMessage());
            // Nothing was saved, so neither the media store entry nor the success toast follows.
            Utils.showShortToast(fragment.context, fragment.context.getString(R.string.permission_denied_to_write_storage));
            return;
        }

        HashMap<String, String> values = new HashMap<>();
        values.put(MediaStore.Images.Media.TITLE, fileName);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        // DATA holds the absolute file path, directory and name joined with a slash.
        values.put(MediaStore.Images.Media.DATA, directoryPath + "/" + fileName);
        ImageUtils.saveImageFile(fragment.context.getContentResolver(), values);

        Utils.showShortToast(fragment.context, fragment.context.getString(R.string.saved_image_msg));
    }

    /**
     * Load failures show no toast; the user gets no feedback.
     */
    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        Log.e("beeter", "ViewFullImageFragment:onBitmapFailed");
    }

    /**
     * Nothing is shown while the load is pending.
     */
    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {

    }
}
