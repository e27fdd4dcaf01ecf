package com.velterix.lib;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermisionUtils {
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	private static final String[] PERMISSIONS_STORAGE = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };

	/**
	 * Asks for external storage when either permission is missing. Before Android 6 they are
	 * granted at install.
	 */
	public static void verifyStoragePermissions(Activity activity) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return;
		for (String p : PERMISSIONS_STORAGE) {
			if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
				activity.requestPermissions(PERMISSIONS_STORAGE,
						REQUEST_EXTERNAL_STORAGE);
				return;
			}
		}
	}
}
