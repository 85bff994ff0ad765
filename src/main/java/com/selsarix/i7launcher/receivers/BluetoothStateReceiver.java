/*
 * Turns Bluetooth adapter state broadcasts into EventBus events. A StateFlag(false) is posted once
 * the adapter is off and a StateFlag(true) once it is on. The two transitional states are only
 * logged.
 */
package com.selsarix.i7launcher.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selsarix.i7launcher.data.StateFlag;
import com.selsarix.i7launcher.helpers.core.logging.Logger;

import org.greenrobot.eventbus.EventBus;

public class BluetoothStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
            // A missing extra defaults to BluetoothAdapter.ERROR, which matches no case, so
            // nothing is logged or posted.
            switch(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)){
                case BluetoothAdapter.STATE_OFF:
                    Logger.logDebug("Bluetooth off");
                    EventBus.getDefault().post(new StateFlag(false));
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    Logger.logDebug("Turning Bluetooth off...");
                    break;
                case BluetoothAdapter.STATE_ON:
                    Logger.logDebug("Bluetooth on");
                    EventBus.getDefault().post(new StateFlag(true));
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    Logger.logDebug("Turning Bluetooth on...");
                    break;
            }
        }
    }
}
