/*
 * Forwards one text message, taken from the "msg" extra, to every connected wearable node through
 * PlayService. onHandleIntent stores the message and starts the client connection, and onConnected
 * sends it once the connection is up.
 */
package com.cyrovik.wecker.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cyrovik.wecker.ContextWrapper;
import com.cyrovik.wecker.MyApplication;
import com.cyrovik.wecker.Var;

public class MessageSendService extends PlayService {

    private static final String TAG = "MessageSendService";

    /**
     * Written on the IntentService worker thread and read in onConnected on the callback thread;
     * volatile makes the write visible there.
     */
    private volatile String msg;

    public MessageSendService(String name) {
        super(name);
        // Only this constructor makes a failed connection stop the service; the no-argument one
        // keeps the default false.
        stopIfNoConnection = true;
    }

    public MessageSendService() {
        super("MessageSendService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // msg is read before the client connection is started here, because onConnected may run
        // on the main thread before this method goes on.
        this.msg = intent != null ? intent.getStringExtra("msg") : null;
        super.onHandleIntent(intent);
        Log.d(TAG, "onHandleIntent " + intent);
        if(this.msg == null || this.msg.isEmpty()) {
            stopSelf();
        }
    }

    @Override
    public void onConnected() {
        super.onConnected();
        Log.d(TAG, "onConnected");
        if(this.msg != null && !this.msg.isEmpty()) {
            sendMessageAndStop(this.msg);
        }
        // Runs right after the sending thread is started, without waiting for it to finish.
        stopSelf();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ContextWrapper.wrap(base, Var.getLocaleFromString(MyApplication.language)));
    }

}
