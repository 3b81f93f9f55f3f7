/*
 * Turns this app's own numbered broadcasts into android.os.Message objects and passes them to a
 * MessageCallback. The constructor registers for actions built by getActionName. Each broadcast is
 * posted through a WeakHandler, and onMessage hands it to the listener. unregister stops the
 * receiver and drops the listener.
 */
package com.norvinor.assistant.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Message;

/**
 * 包更新监听
 */
public class PackageChangeReceiver implements MessageListener {

    /** Context.RECEIVER_NOT_EXPORTED (API 33) */
    private static final int RECEIVER_NOT_EXPORTED = 0x4;

    private MessageCallback listener;

    public void setListener(MessageCallback listener) {
        this.listener = listener;
    }

    private final Context context;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action with the package name removed must leave a whole number. For package
            // com.example, action com.example7 gives what = 7; anything else throws
            // NumberFormatException.
            int type = Integer.parseInt(intent.getAction().replaceFirst(context.getPackageName(), ""));

            Message msg = new Message();
            msg.what = type;
            msg.arg1 = intent.getIntExtra("extra_arg1", 0);
            msg.arg2 = intent.getIntExtra("extra_arg2", 0);
            String aName = intent.getStringExtra("aName");
            // For removed or replaced packages, obj is the package-name string; otherwise it is
            // the serializable extra, which may be null.
            if (!StringUtils.isEmpty(aName) && (aName.equals("android.intent.action.PACKAGE_REMOVED") || aName.equals("android.intent.action.PACKAGE_REPLACED")))
                msg.obj = intent.getStringExtra("pName");
            else
                msg.obj = intent.getSerializableExtra("extra_object");
            handler.sendMessage(msg);
        }
    };

    private final WeakHandler<MessageListener> handler;

    public PackageChangeReceiver(Context context, int[] observeCodes) {
        this.context = context;
        // The handler binds to the Looper of the constructing thread, so construction must happen
        // on a thread that has one.
        this.handler = new WeakHandler<MessageListener>(this);
        IntentFilter filter = new IntentFilter();
        for (int i = 0; i < observeCodes.length; i++) {
            filter.addAction(getActionName(this.context, observeCodes[i]));
        }
        if (Build.VERSION.SDK_INT >= 33) {
            // Android 13 and up require an export flag here; as not exported, the receiver gets
            // only this app's broadcasts.
            this.context.registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(receiver, filter);
        }
    }

    public void unregister() {
        try {
            this.context.unregisterReceiver(receiver);
        } catch (Exception e) { }
        listener = null;
    }

    public static String getActionName(Context context, int observeCode) {
        if (context == null || StringUtils.isEmpty(context.getPackageName())) {
            // Senders must build their actions the same way; without a package name, this fixed
            // prefix is used.
            return "com.norvinor.market" + observeCode;
        }
        return context.getPackageName() + observeCode;
    }

    @Override
    public void onMessage(Message msg) {
        // The listener is null after unregister, so messages still queued are dropped.
        if (listener != null)
            listener.onPackageChange(msg);
    }

}
