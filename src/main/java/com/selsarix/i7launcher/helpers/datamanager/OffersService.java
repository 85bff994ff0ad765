package com.selsarix.i7launcher.helpers.datamanager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.selsarix.i7launcher.helpers.datamanager.ads.AdUtils;

public class OffersService extends Service{

    /**
     * Static, so the count survives service restarts within the process; it is reset after a
     * successful refresh and when polling gives up.
     */
    private static int pollCount;
    private final int pollInterval = 30 * 1000;
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            Context context = getApplicationContext();
            if (AdUtils.isOnline(context)) {
                pollCount = 0;
                AdManager.refreshAds(context, false);
                // Stops once online. refreshAds with false starts this service again an hour
                // later.
                stopSelf();
            }
            else if (AdManager.noAdsLoaded() && pollCount < 120){ //1hour
                pollCount++;
                handler.postDelayed(this, pollInterval);
            }
            else {
                // Offline with ads already loaded, or after an hour of polling: nothing is left to do.
                pollCount = 0;
                stopSelf();
            }
        }
    };

    private Handler handler;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // One handler and one poll chain for the service, however often it is started.
        if (handler == null) handler = new Handler();
        handler.removeCallbacks(pollRunnable);
        handler.post(pollRunnable);
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending poll so it cannot run after the service is destroyed.
        if (handler != null)
            handler.removeCallbacks(pollRunnable);
    }
}
