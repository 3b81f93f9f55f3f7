package com.norvinor.assistant.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvinor.assistant.util.PackageChangeReceiver;

/**
 * Relays the system's package broadcasts to PackageChangeReceiver's action names: 7 added, 12
 * removed, 13 replaced or changed. "aName" carries the system action and "pName" the package.
 */
public class AppStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        int code;
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            code = 7;
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            code = 12;
        } else {
            code = 13;
        }
        Intent relay = new Intent(PackageChangeReceiver.getActionName(context, code));
        relay.putExtra("aName", action);
        relay.putExtra("pName", intent.getData() == null ? null : intent.getData().getSchemeSpecificPart());
        context.sendBroadcast(relay);
    }
}
