/*
 * Loads a bitmap from a content URI through the current activity's content resolver. The
 * descriptor's length picks the path: small files decode at full size, and larger ones decode
 * straight from the descriptor with a sample size. Errors are printed and give a null result, and
 * the descriptor is closed whenever one was opened.
 */
package com.evvirio.app.helpers;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.evvirio.app.state.AppState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileHelper {

    public static Bitmap safeGetBitmap(Uri uri) {
        Bitmap bitmap = null;
        AssetFileDescriptor descriptor = null;

        Activity activity = AppState.currentActivity;
        try {
            descriptor = activity.getContentResolver().openAssetFileDescriptor(uri, "r");
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } finally {
            try {
                // A failed open leaves descriptor null, which counts as 0 bytes and takes the
                // full-size path.
                long bytes = descriptor != null ? descriptor.getLength() : 0;
                long maxBytes = 2457600L;
                if (bytes <= maxBytes) {
                    bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
                    if (bitmap == null)
                        bitmap = BitmapFactory.decodeFile(uri.getPath());
                }
                else {
                    // Large files are downsampled in proportion to their size
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Integer truncation of the ratio: 5,000,000 bytes gives 2, but 3,000,000
                    // bytes gives 1, so no reduction.
                    options.inSampleSize = (int)((double)bytes / (double)maxBytes);

                    bitmap = BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor(), null, options);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (descriptor != null)
                        descriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }
}
