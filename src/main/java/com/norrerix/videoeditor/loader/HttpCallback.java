package com.norrerix.videoeditor.loader;

/**
 * Describe the http GET handler interface
 * 
 * @ClassName: HttpCallback
 */
public interface HttpCallback {
    /**
     * Status 0 means no response arrived; the bytes then hold an error text.
     */
    public void onResponse(final int statusCode, final byte[] bytes);
}
