package com.selsarix.i7launcher.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selsarix.i7launcher.data.Token;

import org.greenrobot.eventbus.EventBus;

/** Date, time and time-zone changes: posts a Token so MainActivity refreshes the calendar cell. */
public class DateTimeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new Token());
    }
}
