/*
 * Makes sure only one thread downloads a given URL at a time while other callers for that URL
 * wait, then serves all of them from the image cache. A per-URL semaphore in _downloading acts as
 * a gate; the cache check and the semaphore registration happen under one lock, so two callers
 * can't both start the same download.
 */
package com.evvirio.app.helpers;

import android.graphics.Bitmap;

import java.util.Hashtable;
import java.util.concurrent.Semaphore;

/*
    This class retrieves and delegates image loading/lookup methods.

    Plain and simple :
        - If an image is downloading, use the downloaded version.
        - If the image is downloaded, use the cached version.
 */
public class ImageRetrieverHelper {

    private static final Hashtable<String, Semaphore> _downloading = new Hashtable<String, Semaphore>();
    private static final ImageDownloaderHelper _downloader = new ImageDownloaderHelper();
    private static final int MAX_PARALLEL_REQUESTS = 255;

    public static Bitmap retrieveImage(String url) {
        if (url == null)
            return null;
        boolean downloadedByMe = false;
        Semaphore semaphore = null;

        synchronized (_downloading) {
            boolean isCached = ImageCacheHelper.contains(url);
            if (!isCached) {
                boolean isDownloading = _downloading.containsKey(url);
                if (isDownloading)
                    semaphore = _downloading.get(url);
                else {
                    downloadedByMe = true;
                    // All 255 permits are taken at once, so the gate stays closed until
                    // release(255).
                    semaphore = new Semaphore(MAX_PARALLEL_REQUESTS);
                    try {
                        semaphore.acquire(MAX_PARALLEL_REQUESTS);
                    } catch (Exception ignored) { }

                    _downloading.put(url, semaphore);
                }
            }
        }

        if (downloadedByMe) {
            Bitmap image = _downloader.download(url);
            if (image != null)
                ImageCacheHelper.add(url, image);

            semaphore.release(MAX_PARALLEL_REQUESTS);
            synchronized (_downloading) {
                _downloading.remove(url);
            }

        } else if (semaphore != null){
            // Wait until the downloading thread releases the permits
            try {
                // Blocks until the downloader releases its permits, then gives back the one taken
                // so later waiters also pass; an interrupt skips the wait.
                semaphore.acquire(1);
            } catch (Exception ignored) { }

            semaphore.release(1);
        }

        // A failed download leaves nothing cached, so the downloader and its waiters all get null.
        return ImageCacheHelper.get(url);
    }
}
