/*
 * Loads a bitmap from a path on a background thread through ImageRetrieverHelper and hands it,
 * with a caller-supplied extra value of any type, to a handler on the UI thread.
 */
package com.evvirio.app.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.evvirio.app.helpers.ImageRetrieverHelper;

public class GetImageTask<T>  extends AsyncTask<Void, Void, Bitmap> {
    public interface  Handler<T> {
        void onBitmapDownloadComplete(Bitmap b, T extraValues);
    }

    private Handler<T> _handler;
    private String _bitmapPath;
    /**
     * Passed back untouched, so the caller can tell which request a bitmap belongs to.
     */
    private T _extra;

    public GetImageTask(Handler<T> handler, String bitmapPath, T extra) {
        _handler = handler;
        _bitmapPath = bitmapPath;
        _extra = extra;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        return ImageRetrieverHelper.retrieveImage(_bitmapPath);
    }

    protected void onPostExecute(Bitmap b) {
        try {
            // Exceptions thrown by the handler are printed rather than left to crash the UI
            // thread.
            _handler.onBitmapDownloadComplete(b, _extra);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
