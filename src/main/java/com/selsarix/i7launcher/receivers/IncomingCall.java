/*
 * Accepts broadcasts without acting on them, since onReceive does nothing.
 */
package com.selsarix.i7launcher.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IncomingCall extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
