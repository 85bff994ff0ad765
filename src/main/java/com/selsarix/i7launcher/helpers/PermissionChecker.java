/*
 * Checks runtime permissions against the application context held by AppContext.
 */
package com.selsarix.i7launcher.helpers;

import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.selsarix.i7launcher.helpers.core.AppContext;

public class PermissionChecker {

	/**
	 * Returns true if all given permissions are granted. False otherwise.
	 */
	public static boolean areAllPermissionsGranted(String... permissions) {
		// Stops at the first permission that is not granted. With no arguments the loop is skipped
		// and the result is true.
		for(String permission : permissions) {
			if(!isPermissionGranted(permission)) return false;
		}
		return true;
	}
	
	private static boolean isPermissionGranted(String permission) {
		return ContextCompat.checkSelfPermission(AppContext.getInstance().getContext(), permission)
			== PackageManager.PERMISSION_GRANTED;
	}
	
}
