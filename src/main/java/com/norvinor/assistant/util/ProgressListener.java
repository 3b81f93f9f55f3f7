package com.norvinor.assistant.util;

/**
 * Told by ZipExtractor how many bytes it has extracted so far.
 */
public interface ProgressListener {
    void onProgress(long extractedSize);
}
