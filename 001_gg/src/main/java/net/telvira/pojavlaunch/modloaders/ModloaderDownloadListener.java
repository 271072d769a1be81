/*
 * Receives a loader download's outcome: the file, no data available, or a failure.
 */
package net.telvira.pojavlaunch.modloaders;

import java.io.File;

public interface ModloaderDownloadListener {
    void onDownloadFinished(File downloadedFile);
    void onDataNotAvailable();
    void onDownloadError(Exception e);
}
