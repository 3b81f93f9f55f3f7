/*
 * Gets each non-null Message that a WeakHandler handles, on that handler's thread.
 */
package com.norvinor.assistant.util;

import android.os.Message;

public interface MessageListener {
    void onMessage(Message msg);
}
