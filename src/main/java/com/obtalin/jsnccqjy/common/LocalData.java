/*
 * Stores small per-user values in SharedPreferences, each in its own private preferences file
 * named after its key, and reads them back. Getters return "" or 0 when nothing was saved, which
 * Configuration.init and WelcomeActivity treat as unset. Savers use commit, so the write has
 * finished when they return.
 */
package com.obtalin.jsnccqjy.common;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalData {
	
    public static void saveIp(Context context, String ip){
        SharedPreferences.Editor preferences = context.getSharedPreferences("ip", Context.MODE_PRIVATE).edit();
        preferences.putString("ip", ip);
        preferences.commit();
    }
    /**
     * Returns "" when no address was saved.
     */
    public static String getIp(Context context){
        SharedPreferences preferences = context.getSharedPreferences("ip", Context.MODE_PRIVATE);
        String ip = preferences.getString("ip", "");
        return ip;
    }

	/**
	 * Read back at startup by Configuration.init into Global.ACCESSTOKEN.
	 */
	public static void saveAccesstoken(Context context, String accesstoken){
		SharedPreferences.Editor preferences = context.getSharedPreferences("accesstoken", Context.MODE_PRIVATE).edit();
		preferences.putString("accesstoken", accesstoken);
		preferences.commit();
	}

	public static void saveAccount(Context context, String account){
		SharedPreferences.Editor preferences = context.getSharedPreferences("account", Context.MODE_PRIVATE).edit();
		preferences.putString("account", account);

		preferences.commit();
	}

	/**
	 * WelcomeActivity's accept button writes 1 here.
	 */
	public static void saveIsAccept(Context context, int isAccept) {
		SharedPreferences.Editor preferences = context.getSharedPreferences("IsAccept", Context.MODE_PRIVATE).edit();
		preferences.putInt("IsAccept", isAccept);

		preferences.commit();
	}

	/**
	 * 0 when never saved; WelcomeActivity skips the agreement dialog only when this is exactly 1.
	 */
	public static int getIsAccept(Context context){
		SharedPreferences preferences = context.getSharedPreferences("IsAccept", Context.MODE_PRIVATE);
		int isAccept = preferences.getInt("IsAccept", 0);
		return isAccept;
	}

	public static void saveUserFlag(Context context, int userFlag) {
		SharedPreferences.Editor preferences = context.getSharedPreferences("userflag", Context.MODE_PRIVATE).edit();
		preferences.putInt("userflag", userFlag);

		preferences.commit();
	}
	/**
	 * WelcomeActivity sends 1 and 2 to separate main screens and everything else, including this
	 * default 0, to login.
	 */
	public static int getUserFlag(Context context){
		SharedPreferences preferences = context.getSharedPreferences("userflag", Context.MODE_PRIVATE);
		int userFlag = preferences.getInt("userflag", 0);
		return userFlag;
	}
	public static void saveAppUnitId(Context context, String appunitId){
		SharedPreferences.Editor preferences = context.getSharedPreferences("appUnitId", Context.MODE_PRIVATE).edit();
		preferences.putString("appUnitId", appunitId);

		preferences.commit();
	}
	public static String getAccesstoken(Context context){
		SharedPreferences preferences = context.getSharedPreferences("accesstoken", Context.MODE_PRIVATE);
		String accesstoken = preferences.getString("accesstoken", "");
		return accesstoken;
	}

	public static String getAccount(Context context){
		SharedPreferences preferences = context.getSharedPreferences("account", Context.MODE_PRIVATE);
		String account = preferences.getString("account", "");
		return account;
	}

	public static String getAppUnitId(Context context){
		SharedPreferences preferences = context.getSharedPreferences("appUnitId", Context.MODE_PRIVATE);
		String appUnitId = preferences.getString("appUnitId", "");
		return appUnitId;
	}

	/**
	 * Clears the whole accesstoken file; since only the token key lives there, getAccesstoken then
	 * returns "".
	 */
	public static void delAccesstoken(Context context){
		SharedPreferences.Editor preferences = context.getSharedPreferences("accesstoken", Context.MODE_PRIVATE).edit();
		preferences.clear();
		preferences.commit();
	}
	public static void saveVersion(Context context, String version){
		SharedPreferences.Editor preferences = context.getSharedPreferences("version", Context.MODE_PRIVATE).edit();
		preferences.putString("version", version);
		preferences.commit();
	}
	public static String getVersion(Context context){
		SharedPreferences preferences = context.getSharedPreferences("version", Context.MODE_PRIVATE);
		String version= preferences.getString("version", "");
		return version;
	}

	/**
	 * Holds the title response as JSON text; Configuration.init parses it back into a TitleRes.
	 */
	public static void saveTitle(Context context, String title){
		SharedPreferences.Editor preferences = context.getSharedPreferences("title", Context.MODE_PRIVATE).edit();
		preferences.putString("title", title);
		preferences.commit();
	}
	public static String getTitle(Context context){
		SharedPreferences preferences = context.getSharedPreferences("title", Context.MODE_PRIVATE);
		String title= preferences.getString("title", "");
		return title;
	}
}
