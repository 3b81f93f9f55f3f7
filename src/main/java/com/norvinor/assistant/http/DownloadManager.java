/*
 * Runs each request on a new thread and posts the outcome through a handler on the main looper.
 * The entity form reads the whole body as UTF-8 and lets the entity parse it. The file form
 * streams the body to disk and reports size, fraction and average speed after each buffer. cancel
 * marks a URL in a shared synchronized set, which both the copy loop and the posted reports check;
 * a new download of the same URL clears the mark. open and copy serve both forms.
 */
package com.norvinor.assistant.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.norvinor.assistant.Entity.BaseEntity;
import com.norvinor.assistant.callback.DownloadProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * HTTP requests off the main thread, with their results told on the main thread.
 */
public class DownloadManager {
    /**
     * One shared instance, created on first use. The Context passed in is not kept.
     */
    private static DownloadManager instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by URL, so two downloads of the same URL are cancelled together.
     */
    private final Set<String> cancelledUrls = Collections.synchronizedSet(new HashSet<String>());

    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * Fetches the url with params as its query, fills entity with parseResponse and tells the
     * callback; a failed request tells it null.
     */
    public <T extends BaseEntity> void request(final T entity, final String url, final Map<String, String> params, final NoticeCallback<T> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                T result;
                try {
                    HttpURLConnection connection = open(url, params);
                    try {
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        // With no progress callback, copy reads until the end of the stream.
                        copy(connection.getInputStream(), body, null);
                        entity.parseResponse(body.toString("UTF-8"));
                        result = entity;
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    result = null;
                }
                final T notice = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onNotice(notice);
                    }
                });
            }
        }).start();
    }

    /**
     * Downloads the url to filePath, telling the listener as it goes and with progress 1 once the
     * file is whole. A failed or cancelled download leaves no file and tells nothing more.
     */
    public void request(final String url, final String filePath, final Map<String, String> params, final DownloadProgressListener listener) {
        // Clears an earlier cancel of this URL so a restarted download is not stopped at once.
        cancelledUrls.remove(url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(filePath);
                try {
                    HttpURLConnection connection = open(url, params);
                    try {
                        // getContentLength gives -1 when the server sends no length. The fraction
                        // is then reported as 0 until the final report.
                        final long total = connection.getContentLength();
                        final long start = SystemClock.elapsedRealtime();
                        file.getParentFile().mkdirs();
                        OutputStream out = new FileOutputStream(file);
                        try {
                            copy(connection.getInputStream(), out, new Progress() {
                                @Override
                                public boolean onCopied(final long current) {
                                    // Elapsed time is at least 1 ms, so the speed never divides by
                                    // zero. For example, 2,000,000 bytes after 4,000 ms reports
                                    // 500,000 bytes a second.
                                    final float seconds = Math.max(SystemClock.elapsedRealtime() - start, 1) / 1000f;
                                    report(url, listener, current, total, total > 0 ? (float) current / total : 0, current / seconds);
                                    // Returning false makes copy stop reading. The check after the
                                    // copy then deletes the partial file.
                                    return !cancelledUrls.contains(url);
                                }
                            });
                        } finally {
                            // The file is closed before the cancel check, so it is released before
                            // being deleted.
                            out.close();
                        }
                        if (cancelledUrls.contains(url)) {
                            file.delete();
                            return;
                        }
                        // The final report uses the size on disk as both current and total, with
                        // fraction 1 and speed 0, which marks completion.
                        report(url, listener, file.length(), file.length(), 1, 0);
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    file.delete();
                }
            }
        }).start();
    }

    /**
     * Stops the download of url.
     */
    public void cancel(String url) {
        cancelledUrls.add(url);
    }

    /**
     * Checks the cancel set when the report runs on the main thread, not when it is posted, so a
     * cancel also drops reports already queued.
     */
    private void report(final String url, final DownloadProgressListener listener, final long current, final long total, final float progress, final float speed) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelledUrls.contains(url)) {
                    listener.onProgress(current, total, progress, speed);
                }
            }
        });
    }

    private interface Progress {
        /** Returns false to stop. */
        boolean onCopied(long current);
    }

    /**
     * Appends each param URL-encoded, starting with '?' unless the url already has one. For
     * example, url a/b with q = "x y" becomes a/b?q=x+y. Any status other than 200 disconnects and
     * throws, so callers only ever read successful bodies.
     */
    private static HttpURLConnection open(String url, Map<String, String> params) throws IOException {
        StringBuilder address = new StringBuilder(url);
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                address.append(address.indexOf("?") < 0 ? '?' : '&')
                        .append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(address.toString()).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // getResponseCode sends the request, so the connection is live once open returns.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code);
        }
        return connection;
    }

    /**
     * Closes the input in every case, even when progress stops it early. The output is left for
     * the caller to close.
     */
    private static void copy(InputStream in, OutputStream out, Progress progress) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            long copied = 0;
            for (int length = in.read(buffer); length != -1; length = in.read(buffer)) {
                out.write(buffer, 0, length);
                copied += length;
                if (progress != null && !progress.onCopied(copied)) {
                    return;
                }
            }
        } finally {
            in.close();
        }
    }
}
