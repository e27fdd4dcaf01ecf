/*
 * Keeps one process-wide instance that reads the default SharedPreferences and decides whether to
 * show ads and upgrade prompts. A click lasting between 3 and 50 seconds is stored as the last ad
 * click, which then suppresses ads for two days. isShowUpgrade reuses that check without a click.
 * The instance comes only from getInstance, which keeps the Context of the first call.
 */
package com.velterix.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Date;

public class Licensing {

	/**
	 * Preference key under which the last ad click time is persisted.
	 */
	private static final String KEY_ClickAD_LastTime = "Time_ClickAD_Last";

	private SharedPreferences settings;
	private Context mContext;
	/**
	 * Loaded once in the constructor and afterwards updated in memory and in preferences together.
	 */
	private long Time_ClickAD_Last;

	public void CheckLicense() {
	}

	private Licensing(Context context) {
		mContext = context;
		settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		Time_ClickAD_Last = settings.getLong(KEY_ClickAD_LastTime, 0);
	}

	private static Licensing single;

	/**
	 * synchronized so concurrent first calls build a single instance; contexts passed later are
	 * ignored.
	 */
	public static synchronized Licensing getInstance(Context context) {
		if (single == null)
			single = new Licensing(context);

		return single;
	}

	public boolean isLicenseEnable() {
		return true;
	}

	public boolean isVIP() {
		return false;
	}

	/**
	 * 是否显示广告;点击时长在3到50秒之间时记录点击时间并返回false
	 * 
	 * @param servers
	 * @param ClickDuration
	 * @return
	 */
	public boolean isADEnable(ArrayList<ServerInfo> servers, long ClickDuration) {

		// 只有这一个服务器时不显示
		if (servers.size() == 1
				&& servers.get(0).Host.equals("news.newsfan.net"))
			return false;
		// 需要不小于2天的间隔
		Long now = new Date().getTime();
		// Both bounds are exclusive: exactly 3000 ms or 50000 ms does not count as a click.
		if (ClickDuration > 3 * 1000 && ClickDuration < 50 * 1000) {
			// 修改时间
			Time_ClickAD_Last = now;
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong(KEY_ClickAD_LastTime, Time_ClickAD_Last);
			editor.commit();
			return false;
		}

		// 24*60*60*1000*2 = 172,800,000 ms fits in int; with no stored click the time is 0, so ads
		// show from the start.
		if (now > Time_ClickAD_Last + 24 * 60 * 60 * 1000 * 2) {
			return true;
		}
		return false;
	}

	/**
	 * 用当前时间对16取模,来确定升级要不要显示.
	 * @param servers
	 * @return
	 */
	public boolean isShowUpgrade(ArrayList<ServerInfo> servers) {
		// Passing 0 as the duration never records a click; the millisecond clock modulo 16 gives
		// about one chance in 16 per call.
		return isADEnable(servers, 0) && new Date().getTime() % 16 == 0;
	}

	/**
	 * Reads versionName for a fixed package name; if that package is not found, it returns "None".
	 */
	public String GetAppVersion() {
		try {
			PackageInfo pi = mContext.getPackageManager().getPackageInfo(
					"net.velterix.newsgroup", PackageManager.GET_ACTIVITIES);
			return pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return "None";
	}
}
