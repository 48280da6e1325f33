/*
 * Asks the media scanner to index one file: the constructor connects, the connected callback scans
 * the absolute path, and completion disconnects.
 */
package com.norrerix.videoeditor.loader;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public final class SingleFileScanner implements MediaScannerConnection.MediaScannerConnectionClient {
    private MediaScannerConnection connection;
    private File file;

    public SingleFileScanner(Context ctx, File file) {
        this.file = file;
        this.connection = new MediaScannerConnection(ctx, this);
        this.connection.connect();
    }

    @Override
    public final void onMediaScannerConnected() {
        // The scan is issued here because it can start only once the connection is up.
        connection.scanFile(file.getAbsolutePath(), null);
    }

    @Override
    public final void onScanCompleted(String path, Uri uri) {
        connection.disconnect();
    }
}
