/*
 * Chooses one of six light or night style resources from the time window and text size in
 * MySettings, and maps the chosen style to a CSS file name. Theme_ID is the shared state:
 * CheckTheme, Theme_Swap() and Theme_ChangeFont compute a new ID through Theme_Swap(int,int), then
 * call Theme_Exec, which sets Theme_CssName and replaces unknown IDs.
 */
package com.velterix.lib;

import android.content.Context;

import java.util.Date;

import net.velterix.newsgroup.R;

public class MyTheme
{
	public String			Theme_CssName;
	Context					mContext;
	public int				Theme_ID;

	/**
	 * Theme_Swap flips the family it is given, so the window gives light and outside it gives
	 * night. For example, with 7:00-19:00 at 12:30, 45000 s lies between 25200 and 68400, so the
	 * result is light for the current size. Equal start and end always give night. A window
	 * crossing midnight, such as 19:00-7:00, is night from end to start inclusive.
	 */
	public boolean CheckTheme()
	{
		int H_Start = MySettings.getInstance(mContext).pref_Theme_H_Start;
		int M_Start = MySettings.getInstance(mContext).pref_Theme_M_Start;
		int H_End = MySettings.getInstance(mContext).pref_Theme_H_End;
		int M_End = MySettings.getInstance(mContext).pref_Theme_M_End;
		int Text_Size = MySettings.getInstance(mContext).pref_Text_Size;

		Date cald = new Date();
		int time_now = cald.getHours() * 60 * 60 + cald.getMinutes() * 60;
		int time_start = H_Start * 60 * 60 + M_Start * 60;
		int time_end = H_End * 60 * 60 + M_End * 60;

		if (time_start == time_end)
		{
			Theme_ID = Theme_Swap(R.style.Theme_toLight_M, Text_Size);
		}
		else if (time_start < time_end)
		{
			if (time_now >= time_start && time_now < time_end)
				Theme_ID = Theme_Swap(R.style.Theme_toNight_M, Text_Size);
			else
				Theme_ID = Theme_Swap(R.style.Theme_toLight_M, Text_Size);
		}
		else
		{
			if (time_now <= time_start && time_now >= time_end)
				Theme_ID = Theme_Swap(R.style.Theme_toLight_M, Text_Size);
			else
				Theme_ID = Theme_Swap(R.style.Theme_toNight_M, Text_Size);
		}

		Theme_Exec();

		return true;
	}

	public boolean isTheme_Light()
	{
		int theme = Theme_ID;
		if (theme == R.style.Theme_toNight_S)
			return false;
		if (theme == R.style.Theme_toNight_M)
			return false;
		if (theme == R.style.Theme_toNight_L)
			return false;
		return true;
	}

	public void Theme_Exec()
	{
		switch (Theme_ID)
		{
		case R.style.Theme_toNight_S:
			Theme_CssName = "night_s.css";
			break;
		case R.style.Theme_toNight_M:
			Theme_CssName = "night_m.css";
			break;
		case R.style.Theme_toNight_L:
			Theme_CssName = "night_l.css";
			break;
		case R.style.Theme_toLight_S:
			Theme_CssName = "light_s.css";
			break;
		case R.style.Theme_toLight_M:
			Theme_CssName = "light_m.css";
			break;
		case R.style.Theme_toLight_L:
			Theme_CssName = "light_l.css";
			break;
		// Any unrecognised ID is reset to Theme_toNight_S so that Theme_ID and the CSS name stay
		// in agreement.
		default:
			Theme_CssName = "night_s.css";
			Theme_ID = R.style.Theme_toNight_S;
		}
		Global.LogV(Theme_CssName);
	}

	public int Theme_Swap()
	{
		int Text_Size = MySettings.getInstance(mContext).pref_Text_Size;

		Theme_ID = Theme_Swap(Theme_ID, Text_Size);
		Theme_Exec();

		return Theme_ID;
	}

	public void Theme_ChangeFont()
	{
		int Text_Size = MySettings.getInstance(mContext).pref_Text_Size;

		// Two flips return to the same light or night family, so only the size variant changes to
		// the current pref_Text_Size.
		Theme_ID = Theme_Swap(Theme_ID, Text_Size);
		Theme_ID = Theme_Swap(Theme_ID, Text_Size);
		Theme_Exec();
	}

	/**
	 * Returns the opposite family at the given size; a size outside 0-2 or an unknown ID gives
	 * Theme_toNight_M.
	 */
	public int Theme_Swap(int ID, int size)
	{
		switch (ID)
		{
		case R.style.Theme_toNight_S:
		case R.style.Theme_toNight_M:
		case R.style.Theme_toNight_L:
			if (size == 0)
				return R.style.Theme_toLight_S;
			if (size == 1)
				return R.style.Theme_toLight_M;
			if (size == 2)
				return R.style.Theme_toLight_L;
			break;
		case R.style.Theme_toLight_S:
		case R.style.Theme_toLight_M:
		case R.style.Theme_toLight_L:
			if (size == 0)
				return R.style.Theme_toNight_S;
			if (size == 1)
				return R.style.Theme_toNight_M;
			if (size == 2)
				return R.style.Theme_toNight_L;
			break;
		default:
			return R.style.Theme_toNight_M;
		}
		return R.style.Theme_toNight_M;
	}

	private static MyTheme	single	= null;

	public static synchronized MyTheme getInstance(Context context)
	{
		if (single == null)
		{
			single = new MyTheme(context);
		}
		return single;
	}

	private MyTheme(Context context)
	{
		mContext = context;
	}
}
