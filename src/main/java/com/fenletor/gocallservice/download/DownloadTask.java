package com.fenletor.gocallservice.download;

import com.fenletor.gocallservice.common.ConfigManager;

import java.io.File;

/**
 * One file to fetch: it is downloaded to downloadingPath, and the caller moves it to
 * destinationPath, LOCAL_PROJECT_DIR + folder + the file name of the URL.
 */
public class DownloadTask {
    public final String url;
    public final String downloadingPath;
    public final String destinationPath;

    public DownloadTask(String url, String folder) {
        this.url = url;
        String fileName = File.separator + url.substring(url.lastIndexOf('/') + 1);
        this.downloadingPath = ConfigManager.LOCAL_DOWNLOAD_DIR + fileName;
        this.destinationPath = ConfigManager.LOCAL_PROJECT_DIR + folder + fileName;
    }
}
