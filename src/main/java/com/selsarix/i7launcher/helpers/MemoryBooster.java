/*
 * Frees memory by killing background processes and records boost statistics in preferences. boost
 * captures the running processes and the free memory on the calling thread. A BoostTask on a new
 * thread then kills the packages of low-priority processes and passes the change in available
 * memory to the callback from that thread.
 */
package com.selsarix.i7launcher.helpers;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.selsarix.i7launcher.helpers.core.logging.Logger;
import com.selsarix.i7launcher.helpers.util.PreferencesHelper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class MemoryBooster {
	
	public static void boost(Context ctx, BoostCallback callback) {
		ActivityManager manager = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		
		// Measured before any kill, so that the difference afterwards is the amount freed in MB.
		// That amount can be zero or negative.
		long startAvailMem = availableMemMb(manager);
		
		new Thread(new BoostTask(manager, processes, startAvailMem, callback)).start();
		
	}
	
	private static long readTotalMemMb() {
		long totalMem = -1;
		try {

		FileReader reader = new FileReader("/proc/meminfo");
		BufferedReader bufferedReader = new BufferedReader(reader, 8192);
	
		String line = bufferedReader.readLine();
		String[] split = line.split("\\s+");
		for(String str : split)
		{
			Log.i(line, str + "\t");
		}
	
		// The first /proc/meminfo line has the form "MemTotal: N kB", so split[1] is N. For N =
		// 2048000 this gives 2097152000 bytes, or 2000 MB. On IOException the result stays -1.
		long totalBytes = Integer.valueOf(split[1]) * 1024L; // value in kB
			
		bufferedReader.close();
		totalMem = totalBytes / (1024 * 1024);
		} catch (IOException e) {

		}
		return totalMem;
	}
	
	private static long totalMemMb(ActivityManager.MemoryInfo info) {
		// MemoryInfo.totalMem exists only from API 16, so API 15 reads /proc/meminfo instead.
		return Build.VERSION.SDK_INT == 15 ? 
				readTotalMemMb() : (info.totalMem / (1024 * 1024));
	}
	
	private static long availableMemMb(ActivityManager manager) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		manager.getMemoryInfo(info);
		return info.availMem / (1024 * 1024);
	}
	
	public static float availableMemPercent(ActivityManager manager) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		manager.getMemoryInfo(info);
		// Both values are rounded down to whole MB before dividing: 512 MB available out of 2000
		// MB gives 25.6.
		return (float) (info.availMem / (1024 * 1024)) / totalMemMb(info) * 100f;
	}
	
	/**
	 * The time and the percentage overwrite the previous values, while freed is added to a running
	 * total: 300 saved plus 50 freed gives 350.
	 */
	public static void saveBoostStats(long freed, long boostTime, int availMemPercent) {
		PreferencesHelper.putPref("keyLastBoostTime", boostTime);
		PreferencesHelper.putPref("keyLastBoostPercentage", availMemPercent);
		long savedFreedAmount = PreferencesHelper.getLong("keyLastBoostFreed", 0);
		PreferencesHelper.putPref("keyLastBoostFreed", savedFreedAmount + freed);
	}
	
	/**
	 * interval is in milliseconds. When no boost has been saved, the last boost time reads as 0,
	 * so a boost is due.
	 */
	public static boolean isBoostDue(long interval) {
		long now = System.currentTimeMillis();
		long lastBoosted = PreferencesHelper.getLong("keyLastBoostTime", 0);
		
		return (now - lastBoosted) > interval;
	}
	
	public static interface BoostCallback {
		void onFreed(Long amountFreed);
	}
	
	private static class BoostTask implements Runnable {
		ActivityManager manager;
		List<ActivityManager.RunningAppProcessInfo> processes;
		BoostCallback callback;
		long startAvailMem;
		int i;
		ActivityManager.RunningAppProcessInfo process;
		
		public BoostTask(ActivityManager manager, List<ActivityManager.RunningAppProcessInfo> processes, long startAvailMem, BoostCallback callback) {
			this.manager = manager;
			this.processes = processes;
			this.startAvailMem = startAvailMem;
			this.callback = callback;
		}

		@Override
		public void run() {
			
			while (i < processes.size()) {
				process = processes.get(i);
				int importance = process.importance;
				i++;
				// Higher importance values mean less important processes, so only processes ranked
				// below visible have their packages killed.
				if (importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
					// A process name may carry a suffix, as "pkg:remote"; the kill takes package names.
					for (String packageName : process.pkgList)
						manager.killBackgroundProcesses(packageName);
				}
			}
			
			final long endAvailMem = availableMemMb(manager);
			long freed = endAvailMem - startAvailMem;
			Logger.logDebug("freed amount by boost:  " + freed + "MB");
			callback.onFreed(freed);		
		}
	}
	
}
