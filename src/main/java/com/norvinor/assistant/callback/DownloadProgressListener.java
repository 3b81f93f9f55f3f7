package com.norvinor.assistant.callback;

/**
 * Download progress, told on the main thread. progress is a fraction from 0 to 1, and 1 means the
 * file is whole; networkSpeed is in bytes a second.
 */
public interface DownloadProgressListener {
    void onProgress(long currentSize, long totalSize, float progress, float networkSpeed);
}
