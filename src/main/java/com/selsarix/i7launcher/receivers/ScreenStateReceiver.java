/*
 * Tracks screen on and off. It mirrors the state into MyApplication.receiversRegistered and posts
 * a matching ToggleFlag on EventBus. Screen off also runs DeviceUtils.handleScreenOff after the
 * event is posted.
 */
package com.selsarix.i7launcher.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selsarix.i7launcher.MyApplication;
import com.selsarix.i7launcher.data.ToggleFlag;
import com.selsarix.i7launcher.helpers.core.logging.Logger;
import com.selsarix.i7launcher.helpers.util.DeviceUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * Other actions are ignored. A null action would throw at equals.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(action.equals(Intent.ACTION_SCREEN_ON)) {
            MyApplication.receiversRegistered = true;
            EventBus.getDefault().post(new ToggleFlag(true));
            Logger.logDebug("SCREEN ON");
        } else if(action.equals(Intent.ACTION_SCREEN_OFF)){
            MyApplication.receiversRegistered = false;
            EventBus.getDefault().post(new ToggleFlag(false));
            Logger.logDebug("SCREEN OFF");
            DeviceUtils.handleScreenOff();
        }
    }
}
