/*
 * Process-wide bitmap cache keyed by string, capped by pixel count per image and by number of
 * entries; the static Hashtable synchronizes each single call.
 */
package com.evvirio.app.helpers;

import android.graphics.Bitmap;

import java.util.Hashtable;

public class ImageCacheHelper {
    private static final int _maxCachedBitmapSize = 600 * 600;
    private static final int _maxCachedBitmapCount = 6;
    private static Hashtable<String, Bitmap> _imageCache = new Hashtable<String, Bitmap>();
    public static Bitmap get(String key) {
        Bitmap bitmap = null;
        if (key != null && !key.equals(""))
            bitmap = _imageCache.get(key);

        return bitmap;
    }

    public static boolean contains(String key) {
        return _imageCache.containsKey(key);
    }

    public static void add(String key, Bitmap image) {
        // Images over 360,000 pixels, such as 700 by 600, are silently not cached.
        if (image.getWidth() * image.getHeight() > _maxCachedBitmapSize)
            return;

        Bitmap existing = _imageCache.get(key);
        if (existing != null) {
            _imageCache.remove(key);
        }

        // The old entry is removed first, so replacing a key in a full cache doesn't clear it;
        // adding a seventh distinct key wipes all six and leaves one.
        int count = count();

        if (count >= _maxCachedBitmapCount)
            clear();

        _imageCache.put(key, image);
    }

    public static void recycle(Bitmap image) {
        _imageCache.values().remove(image);
        image.recycle();
        System.gc();
    }

    public static void clear() {
        _imageCache.clear();
        System.gc();
    }

    public static int count() {
        return _imageCache.size();
    }
}
