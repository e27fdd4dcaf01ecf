package com.velterix.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.velterix.lib.CMyApp;
import com.velterix.lib.Global;
import com.velterix.lib.MySettings;
import com.velterix.lib.MyTheme;

import java.util.Date;

import net.velterix.newsgroup.R;

/**
 * Launcher screen: binds the news service, picks the theme from the time of day, then hands off to
 * the group list.
 */
public class Activity_Main extends Activity {

	// ---------------------服务--------------------------
	private NewsService MyService = null;
	private ServiceConnection conn = new ServiceConnection() { // 服务连接
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MyService = ((NewsService.MyBinder) service).getService();

			if (MyService != null) {
				((CMyApp) getApplication()).UI_Start();
				// CheckTheme runs only once the service is connected.
				CheckTheme();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			MyService = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (MyService == null) {
			// 启动后台服务,通过Intent
			Intent intent_s = new Intent();
			intent_s.setAction("VelteRix.NewsGroup");
			// a service is bound by an explicit intent
			intent_s.setPackage(getPackageName());
			bindService(intent_s, conn, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * 检测Theme
	 */
	private boolean CheckTheme() {
		// 根据时间切换夜间模式
		MySettings settings = MySettings.getInstance(this);
		int theme = R.style.Theme_toNight;
		int h = (new Date()).getHours();
		int m = (new Date()).getMinutes();
		boolean isAfterStart = (h > settings.pref_Theme_H_Start)
				|| ((h == settings.pref_Theme_H_Start) && (m >= settings.pref_Theme_M_Start));
		// A window whose start comes after its end wraps past midnight: light from the start until
		// the end on the next day.
		boolean isWrap = settings.pref_Theme_H_Start * 60 + settings.pref_Theme_M_Start
				> settings.pref_Theme_H_End * 60 + settings.pref_Theme_M_End;
		if (isAfterStart || isWrap)
			theme = MyTheme.getInstance(this).Theme_Swap(R.style.Theme_toNight_M,
					settings.pref_Text_Size);

		// This check runs last, so once the end has passed the night theme wins, unless a wrapping
		// window has started again.
		if (((h > settings.pref_Theme_H_End)
				|| ((h == settings.pref_Theme_H_End) && (m >= settings.pref_Theme_M_End)))
				&& !(isWrap && isAfterStart))
			theme = MyTheme.getInstance(this).Theme_Swap(R.style.Theme_toLight_M,
					settings.pref_Text_Size);

		// Set before starting the next screen, whose onCreate applies MyTheme's Theme_ID.
		MyTheme.getInstance(this).Theme_ID = theme;

		Intent i = new Intent(this, Activity_NewsGroups.class);
		this.startActivity(i);
		// Finished so that Back does not return to this blank launcher.
		this.finish();
		return true;
	}

	@Override
	protected void onDestroy() {
		// Pairs with the bindService call in onCreate.
		unbindService(conn);
		super.onDestroy();
	}
}
