/*
 * On its broadcast, loads offers through AdManager when the device has a network connection.
 * Otherwise it shows the no-internet toast and loads nothing.
 */
package com.selsarix.i7launcher.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.datamanager.AdManager;
import com.selsarix.i7launcher.helpers.util.DeviceUtils;

public class OffersBroadcastReceiver extends BroadcastReceiver {
    public OffersBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DeviceUtils.isNetworkAvailable(context)) {
            AdManager.loadOffers(context);
        } else {
            DeviceUtils.showToast(context, R.string.no_internet);
        }
    }

}
