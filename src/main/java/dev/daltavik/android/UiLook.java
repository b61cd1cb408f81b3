/*
 * Imports an image the user picked as the UI background. It reads the image size first, picks a
 * power-of-two down-sampling step, decodes at that step and saves the result as a JPEG at the
 * fixed path from backgroundFile.
 */
package dev.daltavik.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class UiLook {
    private UiLook() {
    }

    // The user's chosen background image, kept in app storage.
    public static File backgroundFile(final Context context) {
        // Each successful pick overwrites this same file.
        return new File(context.getFilesDir(), "ui_background.jpg");
    }

    // Decode down-sampled, never upscaled, then save as JPEG
    public static boolean pickBackground(final Context context, final Uri uri) {
        try {
            final BitmapFactory.Options bounds = new BitmapFactory.Options();
            // This first pass reads only the size, without decoding pixels.
            bounds.inJustDecodeBounds = true;
            try (final InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            // A width of 0 or less means the stream could not be read as an image.
            if (bounds.outWidth <= 0) return false;

            // The step doubles while halving again would still leave the long side at 1920 or
            // more. For example, a 5000-pixel side gives 2, since 5000 / 4 = 1250 falls below
            // 1920. Images under 3840 keep step 1.
            int sample = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 1920) sample *= 2;

            final BitmapFactory.Options sized = new BitmapFactory.Options();
            sized.inSampleSize = sample;
            final Bitmap image;
            try (final InputStream in = context.getContentResolver().openInputStream(uri)) {
                image = BitmapFactory.decodeStream(in, null, sized);
            }
            if (image == null) return false;

            try (final FileOutputStream out = new FileOutputStream(backgroundFile(context))) {
                // Quality is 88 on the 0 to 100 JPEG scale.
                image.compress(Bitmap.CompressFormat.JPEG, 88, out);
            }
            image.recycle();
            return true;
        } catch (final IOException | RuntimeException ignored) {
            return false;
        }
    }
}
