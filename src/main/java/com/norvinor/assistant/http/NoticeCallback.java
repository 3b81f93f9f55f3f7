package com.norvinor.assistant.http;

/**
 * Told on the main thread with the filled entity, or with null when the request failed.
 */
public class NoticeCallback<T> {
    public void onNotice(T result) {
    }
}
