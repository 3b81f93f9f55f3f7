/*
 * A Handler that holds its listener through a weak reference, so queued messages do not keep the
 * listener alive. Once the listener is collected, its messages are dropped. Messages are handled
 * on the Looper of the thread that created the handler.
 */
package com.norvinor.assistant.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakHandler<T extends MessageListener> extends Handler {

    private final WeakReference<T> listenerRef;

    public WeakHandler(T listener) {
        listenerRef = new WeakReference<T>(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        MessageListener listener = listenerRef.get();
        if (listener != null) {
            if (msg != null)
                listener.onMessage(msg);
        }
    }
}
