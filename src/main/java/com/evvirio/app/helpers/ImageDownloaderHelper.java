/*
 * Fetches an image over HTTP, decodes it into a bitmap and caches each successful decode. The
 * status code is read from an HttpURLConnection, while the image bytes come from a separate
 * HttpClient GET to the same address; both are torn down in the finally block. A non-200 status or
 * any exception gives null.
 */
package com.evvirio.app.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ImageDownloaderHelper {
    public Bitmap download(String url) {
        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        HttpClient client = null;

        try {
            if (url.startsWith("/"))
                url = NetworkHelper.API_PROTOCOL + NetworkHelper.API_HOST + url;

            Logger.d("GetImageTask", "Downloading image ...");

            URL remoteImageUrl = new URL(url.replace(" ", "%20"));
            connection = (HttpURLConnection) remoteImageUrl.openConnection();
            connection.setDoInput(true);

            HttpUriRequest request = new HttpGet(remoteImageUrl.toString());
            client = new DefaultHttpClient();
            HttpResponse response = client.execute(request);

            // getResponseCode sends the connection's own request, since connect is never called
            // explicitly.
            int status = connection.getResponseCode();

            if (status != 200) {
                Logger.d("GetImageTask", "An error occurred while attempting to download a vehicle thumbnail: " + status);
                bitmap = null;
            }
            else {
                final HttpEntity imageEntity = response.getEntity();
                byte[] imageBytes = EntityUtils.toByteArray(imageEntity);
                bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                ImageCacheHelper.add(url, bitmap);
                Logger.d("GetImageTask", "Bitmap creation achieved.");
            }
        } catch(Exception e) {
            e.printStackTrace();
            Logger.d("GetImageTask", "Bitmap creation failed.");

            bitmap = null;
        } finally {
            if (connection != null)
                connection.disconnect();
            if (client != null)
                client.getConnectionManager().shutdown();
        }

        return bitmap;
    }
}
