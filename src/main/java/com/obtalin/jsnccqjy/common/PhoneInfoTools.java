/*
 * Static helpers that read device facts from a Context: the active network's extra info, screen
 * pixel size, external storage mount state and the app's version name. The two string lookups
 * return "" when the information is missing.
 */
package com.obtalin.jsnccqjy.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

public class PhoneInfoTools {

	/** 当前网络的接入点名称, lower case, "" when there is none */
	public static String getAPN(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A missing connectivity service, no active network, or no extra info each give "" rather
		// than null.
		if (info == null || info.getExtraInfo() == null) {
			return "";
		}
		return info.getExtraInfo().toLowerCase();
	}

	public static int getWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static boolean isExistSdCard() {
		// Calling equals on the constant gives false rather than throwing if the state is null.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
