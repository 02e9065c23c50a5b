/*
 * Sends a multipart POST to a path relative to the fixed host, with an Authorization header built
 * from NetworkHelper's token, and records the status code and reason phrase in an ApiResponse.
 * Only the background request is defined here; the constructor passes the other settings on to
 * ApiTask.
 */
package com.evvirio.app.tasks;

import com.evvirio.app.helpers.NetworkHelper;

import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class MultipartApiTask extends ApiTask {
    protected MultipartEntity _multipartEntity;

    public MultipartApiTask(Handler handler, int responseKey, String url, MultipartEntity mpe) {
        super(handler, responseKey, url, true);
        _multipartEntity = mpe;
    }

    @Override
    protected ApiResponse doInBackground(Void... voids) {
        ApiResponse response = new ApiResponse();
        // -1 remains when no status line arrives, which separates a network failure from an HTTP
        // error code.
        response.responseCode = -1;

        HttpClient httpClient = new DefaultHttpClient();

        try {
            URL url = new URL("https://evvirio.com" + _url);
            HttpPost post = new HttpPost(url.toString());
            post.addHeader("Authorization", "Spider " + NetworkHelper.getToken());
            post.setEntity(_multipartEntity);

            HttpResponse httpResponse = httpClient.execute(post);
            StatusLine line = httpResponse.getStatusLine();
            response.responseCode = line.getStatusCode();
            response.message = line.getReasonPhrase();
            // Any status other than 200, including other 2xx codes, counts as failure.
            response.success = response.responseCode == 200;
        } catch (Exception e) {
            e.printStackTrace();
            response.success = false;
            response.message = e.getMessage();
        } finally {
            // Runs on every path so the client's connections are released.
            httpClient.getConnectionManager().shutdown();
        }

        return response;
    }
}
