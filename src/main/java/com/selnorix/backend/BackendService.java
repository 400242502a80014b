package com.selnorix.backend;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.selnorix.application.models.Settings;
import com.selnorix.backend.models.BackendManager;

/**
 * Runs the background polling: creating BackendManager starts its loop, and the loop sends its
 * requests while a user is logged in.
 */
public class BackendService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BackendManager manager = BackendManager.getInstance();
        if (Settings.isUserLogin()) {
            manager.start();
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
