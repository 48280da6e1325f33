/*
 * Runs one HTTP GET on its own thread and passes the status code and body bytes to the callback. A
 * failure is reported instead as status 0 with a short message as the body, which
 * ImageResponseHandler treats as a failed request.
 */
package com.norrerix.videoeditor.loader;

import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

final class HttpFetchThread extends Thread {
    final String url;
    final HttpCallback callback;

    HttpFetchThread(String url, HttpCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        HttpGet httpGet = new HttpGet(url);
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            if (url.startsWith("http://")) {
                HttpResponse httpResponse = httpClient.execute(httpGet);
                callback.onResponse(httpResponse.getStatusLine().getStatusCode(),
                        EntityUtils.toByteArray(httpResponse.getEntity()));
            } else {
                throw new RuntimeException("Failure of public resources\u00ef\u00bc\u0152uri: " + url);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            // Status 0 is not an HTTP code, so callers can tell a failed fetch from a server
            // reply.
            callback.onResponse(0, "Network Anomal".getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            callback.onResponse(0, "Network Anomaly".getBytes());
        } catch (Exception e) {
            Log.i("OFHttpProxy", e.getMessage());
            e.printStackTrace();
            callback.onResponse(0, "Network Anomaly".getBytes());
        }
    }
}
