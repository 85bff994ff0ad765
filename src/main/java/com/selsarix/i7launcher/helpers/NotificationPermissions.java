/*
 * Reports whether this app may post notifications by asking AppOpsManager, through reflection, for
 * the mode of the notification op for the app's uid and package.
 */
package com.selsarix.i7launcher.helpers;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class NotificationPermissions {

	public static boolean isNotificationAllowed(Context ctx) {
	    boolean allowed = true;
	    // Below KitKat no check is made and the result is true.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        AppOpsManager appOps = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
	        ApplicationInfo appInfo = ctx.getApplicationInfo();
	        String pkg = ctx.getApplicationContext().getPackageName();
	        int uid = appInfo.uid;
	        Class appOpsClass = null;
	        try {
	        	
	            appOpsClass = Class.forName(AppOpsManager.class.getName());
	            @SuppressWarnings({"rawtypes","unchecked"})
	            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", new Class[] {Integer.TYPE, Integer.TYPE, String.class});
	            // The op constant and checkOpNoThrow are not public API, so both are found by
	            // name. Any failure in the lookup or the call yields false.
	            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

	            // For a static field, the argument passed to get is ignored.
	            int value = (int) opPostNotificationValue.get(Integer.class);
	            // Only MODE_ALLOWED counts as allowed; any other mode, such as MODE_IGNORED or
	            // MODE_ERRORED, gives false.
	            allowed = ((int) checkOpNoThrowMethod.invoke(appOps, new Object[]{value, uid, pkg}) == AppOpsManager.MODE_ALLOWED);
	            
	        } catch (Exception e) {
	            e.printStackTrace();
	            allowed = false;
	        }
	    }
	    return allowed;
	}
	
}
