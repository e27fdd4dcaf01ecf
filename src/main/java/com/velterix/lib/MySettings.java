/*
 * Holds the app's preferences as public fields loaded from the default SharedPreferences, and
 * copies them to and from a plain-text file in the config directory. Update_Settings is the only
 * place that assigns the SharedPreferences handle and refreshes the fields, so it must run before
 * any other method that reads or writes settings; Import_Settings calls it after committing.
 * Numeric preferences are stored as strings and parsed by getInt_Setting, while booleans are
 * stored natively. Export_Settings and Import_Settings share one fixed field order, so a new
 * setting must go at the same index in both.
 */
package com.velterix.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;

import java.io.File;

import net.velterix.newsgroup.R;

public class MySettings
{
	/**
	 * Context kept from the first getInstance call; later calls with a different context do not
	 * replace it.
	 */
	private Context				mContext;
	/**
	 * Index that MyTheme uses to pick the _S, _M or _L style variant for 0, 1 or 2; any other
	 * value makes MyTheme fall back to Theme_toNight_M.
	 */
	public int					pref_Text_Size			= 0;

	public int					pref_max_headline_fetch;
	public int					pref_article_show_mode;
	public int					pref_del_article_days;
	public int					pref_del_buffer_days;
	/**
	 * Start and end of the daily window, parsed in Update_Settings from the pref_Theme string;
	 * MyTheme compares them against the current clock time.
	 */
	public int					pref_Theme_H_Start;
	public int					pref_Theme_M_Start;
	public int					pref_Theme_H_End;
	public int					pref_Theme_M_End;
	public int					pref_article_list_default;
	public boolean				pref_readed_with_exit;
	public boolean				pref_fetch_sync_enable_notwifi;
	public boolean				pref_fetch_headline_enable_notwifi;
	public int					pref_fetch_article_size_notwifi;
	public int					pref_ReplyMode;
	public boolean				pref_HideMoreQuotedText;
	public boolean				pref_SmartMergeLines;
	public boolean				pref_AnimationEnable;
	public boolean				pref_NavigationButtonEnable;
	public boolean				pref_TouchNavigationEnable;
	public boolean				pref_XNoArchiveEnable;
	public boolean				pref_isMonospaced;
	public String				pref_NavigationButton;

	public int					pref_ScreenOrientation;
	public boolean				pref_XArchiveEnable;

	/**
	 * Null until Update_Settings runs, and every reader and writer below dereferences it.
	 */
	private SharedPreferences	settings;

	private static MySettings	single	= null;

	/**
	 * Synchronized so concurrent first calls still create one instance; its fields stay at Java
	 * defaults until Update_Settings is called.
	 */
	public static synchronized MySettings getInstance(Context context)
	{
		if (single == null)
		{
			single = new MySettings(context);
		}
		return single;
	}

	private MySettings(Context context)
	{
		mContext = context;
	}

	private String getString(int id)
	{
		return mContext.getString(id);
	}

	/**
	 * List-style preferences are kept as strings, so the stored text is parsed; a non-numeric
	 * value such as "abc", or a key stored under another type, falls back to default_value.
	 */
	private int getInt_Setting(String pref, int default_value)
	{
		try
		{
			return Integer.valueOf(settings.getString(pref, String.valueOf(default_value)));
		}
		catch (Exception e)
		{
			return default_value;
		}
	}

	/**
	 * Written as a string so that getInt_Setting can parse it back; commit writes synchronously.
	 */
	public void SaveScreenOrientation()
	{
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(getString(R.string.pref_ScreenOrientation), pref_ScreenOrientation + "");
		editor.commit();
	}

	// 导出配置文件
	public boolean Export_Settings()
	{
		try
		{
			int max_headline_fetch = pref_max_headline_fetch;
			int article_show_mode = pref_article_show_mode;
			int del_article_days = pref_del_article_days;
			int del_buffer_days = pref_del_buffer_days;
			int article_list_default = pref_article_list_default;
			boolean readed_with_exit = pref_readed_with_exit;
			boolean fetch_sync_enable_notwifi = pref_fetch_sync_enable_notwifi;
			boolean fetch_headline_enable_notwifi = pref_fetch_headline_enable_notwifi;
			int fetch_article_size_notwifi = pref_fetch_article_size_notwifi;
			int ReplyMode = pref_ReplyMode;
			boolean HideMoreQuotedText = pref_HideMoreQuotedText;
			boolean SmartMergeLines = pref_SmartMergeLines;
			boolean AnimationEnable = pref_AnimationEnable;
			boolean NavigationButtonEnable = pref_NavigationButtonEnable;
			boolean TouchNavigationEnable = pref_TouchNavigationEnable;
			boolean XNoArchiveEnable = pref_XNoArchiveEnable;
			int Text_Size = pref_Text_Size;
			// Read as the raw "H:MM-H:MM" string because the fields only keep its four parsed
			// parts.
			String Theme = settings.getString(getString(R.string.pref_Theme),
											"7:00-19:00");
			String NavigationButton = pref_NavigationButton;
			int ScreenOrientation = pref_ScreenOrientation;
			boolean XArchiveEnable = pref_XArchiveEnable;
			boolean isMonospaced = pref_isMonospaced;
			// Values are joined with form feed plus CRLF in a fixed order; Import_Settings reads
			// them back by index, 0 through 21.
			String content = max_headline_fetch + "\f\r\n"
								+ article_show_mode + "\f\r\n"
								+ del_article_days + "\f\r\n"
								+ del_buffer_days + "\f\r\n"
								+ article_list_default + "\f\r\n"
								+ readed_with_exit + "\f\r\n"
								+ fetch_sync_enable_notwifi + "\f\r\n"
								+ fetch_headline_enable_notwifi + "\f\r\n"
								+ fetch_article_size_notwifi + "\f\r\n"
								+ ReplyMode + "\f\r\n"
								+ HideMoreQuotedText + "\f\r\n"
								+ SmartMergeLines + "\f\r\n"
								+ AnimationEnable + "\f\r\n"
								+ NavigationButtonEnable + "\f\r\n"
								+ TouchNavigationEnable + "\f\r\n"
								+ XNoArchiveEnable + "\f\r\n"
								+ Text_Size + "\f\r\n"
								+ Theme + "\f\r\n"
								+ NavigationButton + "\f\r\n"
								+ ScreenOrientation + "\f\r\n"
								+ XArchiveEnable + "\f\r\n"
								+ isMonospaced;

			// A failure from the config directory lookup or from writing the file is caught below
			// and reported as false.
			File ini_file = new File(Global.GetDir_Config(), "settings_vip.ini");
			Global.SaveFile(ini_file, content);
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}

	// 从配置文件恢复设置
	public boolean Import_Settings()
	{
		try
		{
			File ini_file = new File(Global.GetDir_Config(), "settings_vip.ini");
			// A missing file returns false and leaves the stored preferences untouched.
			if (ini_file.exists())
			{
				String str = Global.ReadFile(ini_file, "UTF8");
				String[] val = str.split("\f\r\n");
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(getString(R.string.pref_max_headline_fetch),
								val[0]);
				editor.putString(getString(R.string.pref_article_show_mode),
								val[1]);
				editor.putString(getString(R.string.pref_del_article_days),
								val[2]);
				editor.putString(getString(R.string.pref_del_buffer_days),
								val[3]);
				editor.putString(getString(R.string.pref_article_list_default),
								val[4]);
				// Any text other than exactly "true" imports as false.
				editor.putBoolean(getString(R.string.pref_readed_with_exit),
								val[5].equals("true"));
				editor.putBoolean(getString(R.string.pref_fetch_sync_enable_notwifi),
								val[6].equals("true"));
				editor.putBoolean(getString(R.string.pref_fetch_headline_enable_notwifi),
								val[7].equals("true"));
				editor.putString(getString(R.string.pref_fetch_article_size_notwifi),
								val[8]);
				editor.putString(getString(R.string.pref_ReplyMode), val[9]);
				editor.putBoolean(getString(R.string.pref_HideMoreQuotedText),
								val[10].equals("true"));
				editor.putBoolean(getString(R.string.pref_SmartMergeLines),
								val[11].equals("true"));
				editor.putBoolean(getString(R.string.pref_AnimationEnable),
								val[12].equals("true"));
				editor.putBoolean(getString(R.string.pref_NavigationButtonEnable),
								val[13].equals("true"));
				editor.putBoolean(getString(R.string.pref_TouchNavigationEnable),
								val[14].equals("true"));
				editor.putBoolean(getString(R.string.pref_XNoArchiveEnable),
								val[15].equals("true"));
				editor.putString(getString(R.string.pref_TextSize), val[16]);
				editor.putString(getString(R.string.pref_Theme), val[17]);
				// The last four fields are optional. With an 18-field file the index exception is
				// swallowed here, entries put before it stay in the editor, and the import still
				// commits.
				try
				{
					editor.putString(getString(R.string.pref_NavigationButton),
									val[18]);
					editor.putString(getString(R.string.pref_ScreenOrientation),
									val[19]);
					editor.putBoolean(getString(R.string.pref_XArchiveEnable),
									val[20].equals("true"));
					editor.putBoolean(getString(R.string.pref_isMonospaced),
									val[21].equals("true"));
				}
				catch (Exception e)
				{}

				// Commit first so that Update_Settings reloads the imported values into the
				// fields.
				editor.commit();
				Update_Settings();
				return true;
			}
		}
		catch (Exception e)
		{}

		// Reached when the file is missing or when reading it or one of the first 18 fields fails
		// before commit, so nothing is written.
		return false;
	}

	public boolean Update_Settings()
	{
		// Kept so the return value can tell the caller whether the text size changed.
		int OldTextSize = pref_Text_Size;

		boolean AdvancedReadingDefault = getString(R.string.AdvancedReadingDefault).equals("true");
		int ReplyModeDefault = Global.GetInteger(getString(R.string.ReplyModeDefault));

		// Fetched on every call; this is what makes the other accessors usable.
		settings = PreferenceManager.getDefaultSharedPreferences(mContext);

		pref_max_headline_fetch = getInt_Setting(getString(R.string.pref_max_headline_fetch),
						300);
		pref_article_show_mode = getInt_Setting(getString(R.string.pref_article_show_mode),
						1);
		pref_del_article_days = getInt_Setting(getString(R.string.pref_del_article_days),
						360);
		pref_del_buffer_days = getInt_Setting(getString(R.string.pref_del_buffer_days),
						14);
		pref_article_list_default = getInt_Setting(getString(R.string.pref_article_list_default),
						0);

		// Clamped to 0..2, so a stored 5 becomes 2 and -1 becomes 0.
		if (pref_article_list_default < 0)
			pref_article_list_default = 0;
		if (pref_article_list_default > 2)
			pref_article_list_default = 2;

		pref_readed_with_exit = settings.getBoolean(getString(R.string.pref_readed_with_exit),
						false);
		pref_fetch_sync_enable_notwifi = settings.getBoolean(getString(R.string.pref_fetch_sync_enable_notwifi),
						false);
		pref_fetch_headline_enable_notwifi = settings.getBoolean(getString(R.string.pref_fetch_headline_enable_notwifi),
						false);
		pref_fetch_article_size_notwifi = getInt_Setting(getString(R.string.pref_fetch_article_size_notwifi),
						10000);

		pref_ReplyMode = getInt_Setting(getString(R.string.pref_ReplyMode),
						ReplyModeDefault);
		// Always set to true; the stored and imported value is never read back.
		pref_HideMoreQuotedText = true;
		pref_SmartMergeLines = settings.getBoolean(getString(R.string.pref_SmartMergeLines),
						AdvancedReadingDefault);
		pref_AnimationEnable = settings.getBoolean(getString(R.string.pref_AnimationEnable),
						true);
		pref_NavigationButtonEnable = settings.getBoolean(getString(R.string.pref_NavigationButtonEnable),
						true);
		pref_TouchNavigationEnable = settings.getBoolean(getString(R.string.pref_TouchNavigationEnable),
						true);
		pref_XNoArchiveEnable = settings.getBoolean(getString(R.string.pref_XNoArchiveEnable),
						false);
		pref_Text_Size = getInt_Setting(getString(R.string.pref_TextSize), 0);

		pref_NavigationButton = settings.getString(getString(R.string.pref_NavigationButton),
						"LRTUD");
		// With no stored value, the sensor decides the orientation.
		pref_ScreenOrientation = getInt_Setting(getString(R.string.pref_ScreenOrientation),
						ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		pref_XArchiveEnable = settings.getBoolean(getString(R.string.pref_XArchiveEnable),
						false);

		pref_isMonospaced = settings.getBoolean(getString(R.string.pref_isMonospaced),
						false);

		String _Theme = settings.getString(getString(R.string.pref_Theme),
										"7:00-19:00");
		// "7:00-19:00" splits into 7, 0, 19 and 0; a malformed string with a missing part or
		// non-number falls back to those same values.
		try
		{
			String[] TH = _Theme.split("-");
			String[] THS = TH[0].split(":");
			String[] THE = TH[1].split(":");

			pref_Theme_H_Start = Integer.valueOf(THS[0]);
			pref_Theme_M_Start = Integer.valueOf(THS[1]);
			pref_Theme_H_End = Integer.valueOf(THE[0]);
			pref_Theme_M_End = Integer.valueOf(THE[1]);
		}
		catch (Exception e)
		{
			pref_Theme_H_Start = 7;
			pref_Theme_M_Start = 0;
			pref_Theme_H_End = 19;
			pref_Theme_M_End = 0;
		}

		// Returns false only when pref_Text_Size changed, so callers can react to a new font size.
		return (OldTextSize == pref_Text_Size);

	}

	public String Get_LastUpdateTime()
	{
		// The default carries a leading space.
		return settings.getString("LastUpdateTime", " Unknown");
	}

	public void UpdateLastUpdateTime(String Time)
	{
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("LastUpdateTime", Time);
		editor.commit();
	}

	/**
	 * 0 means no cleanup time has been recorded.
	 */
	public Long Get_LastDeleteLocalCacheTime()
	{
		return settings.getLong("LastDeleteLocalCacheTime", 0L);
	}

	public void Set_LastDeleteLocalCacheTime(Long Time)
	{
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("LastDeleteLocalCacheTime", Time);
		editor.commit();
	}

}
