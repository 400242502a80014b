/*
 * Starts BackendService on any broadcast it receives, without checking the intent's action.
 */
package com.selnorix.backend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, BackendService.class));
    }
}
