/*
 * Posts a BoolFlag on EventBus when Wi-Fi becomes enabled (true) or disabled (false). The
 * enabling, disabling and unknown states post nothing. It then reads the active network from
 * ConnectivityManager.
 */
package com.selsarix.i7launcher.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.selsarix.i7launcher.data.BoolFlag;

import org.greenrobot.eventbus.EventBus;

public class WifiStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The extra is read before the action is checked. When it is missing, the default
        // WIFI_STATE_UNKNOWN matches neither branch below.
        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
        if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                EventBus.getDefault().post(new BoolFlag(true));
            } else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                EventBus.getDefault().post(new BoolFlag(false));
            }
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            }
        }
    }
}
