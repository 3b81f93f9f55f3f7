/*
 * Receives each package-change Message that PackageChangeReceiver relays.
 */
package com.norvinor.assistant.util;

import android.os.Message;

public interface MessageCallback {
    void onPackageChange(Message msg);
}
