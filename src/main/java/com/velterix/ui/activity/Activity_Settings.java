/*
 * Preference screen for the app's settings. It sends the user to Activity_Main if the application
 * is not initialized, and chooses the free or the full preference XML from Licensing. While
 * visible, it keeps each text or list preference's summary showing its current value between
 * backquotes, updating it through the shared-preference listener registered in onResume and
 * removed in onPause. The overflow menu imports or exports settings through MySettings. onDestroy
 * reapplies the font and restarts Activity_Main when the settings report a change that needs it.
 */
package com.velterix.ui.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;

import com.velterix.lib.CMyApp;
import com.velterix.lib.Global;
import com.velterix.lib.Licensing;
import com.velterix.lib.MySettings;
import com.velterix.lib.MyTheme;

import java.lang.reflect.Field;

import net.velterix.newsgroup.R;

public class Activity_Settings extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private CMyApp myApp;
	// set when the Export item reloaded MySettings after a text size change, so leaving still applies it
	private boolean isFontChanged = false;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		myApp = (CMyApp) getApplication();
		if (!myApp.Initialize) {
			// an activity always calls through to super.onCreate, even when it leaves at once
			super.onCreate(savedInstanceState);
			Intent intent = new Intent(this, Activity_Main.class);
			startActivity(intent);
			this.finish();
			return;
		}

		// The theme is set before super.onCreate so the views built afterwards use it.
		setTheme(MyTheme.getInstance(this).Theme_ID);

		super.onCreate(savedInstanceState);

		getOverflowMenu();

		setContentView(R.layout.activity_setttings);
		ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setTitle(R.string.str_Settings);
		// Dark themes get the night action bar background.
		if (!MyTheme.getInstance(this).isTheme_Light())
			actionBar.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.actionbar_bg_night));

		setTitle(R.string.str_Settings);

		Licensing myLic = Licensing.getInstance(this);
		// isADEnable true selects the reduced free preference set and shows a notice toast.
		if (myLic.isADEnable(myApp.List_Server, 0L)) {
			addPreferencesFromResource(R.xml.settings_free);
			Global.showTextToast(this, "Some functions are available only in paid version");
		} else {
			addPreferencesFromResource(R.xml.settings_vip);
		}
	}

	/**
	 * Clears ViewConfiguration's private static sHasPermanentMenuKey through reflection, so the
	 * action bar shows an overflow button even on devices with a hardware menu key; if the field
	 * is missing or refuses access, the default stays.
	 */
	private void getOverflowMenu() {

		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			// Ignore
		}
	}

	/**
	 * Shared by the context and options menus; it always returns true, but both callers return
	 * their super result instead.
	 */
	public boolean Menu_Exec(int id) {

		switch (id) {
		case android.R.id.home:
			this.finish();
			break;
		// the Import and Export items from onCreateOptionsMenu. A successful import
		// restarts this screen so the preferences reload.
		case Global.MENU_ID_Import:
			if (MySettings.getInstance(this).Import_Settings()) {
				Global.showTextToast(Activity_Settings.this, R.string.str_Success);
				this.finish();
				Intent i = new Intent(this, Activity_Settings.class);
				startActivity(i);

			} else {
				Global.showTextToast(Activity_Settings.this, R.string.str_Failure);
			}
			break;
		case Global.MENU_ID_Export:
			// Export writes MySettings' fields, so they are first reloaded with what this screen shows.
			isFontChanged |= !MySettings.getInstance(this).Update_Settings();
			if (MySettings.getInstance(this).Export_Settings()) {
				Global.showTextToast(Activity_Settings.this, R.string.str_Success);
			} else {
				Global.showTextToast(Activity_Settings.this, R.string.str_ImportFailure);

			}
			break;
		}

		return true;

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Menu_Exec(item.getItemId());

		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Menu_Exec(item.getItemId());

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, Global.MENU_ID_Import, 0, R.string.str_Import).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_NEVER);

		menu.add(0, Global.MENU_ID_Export, 0, R.string.str_Export).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_NEVER);

		return true;
	}

	@Override
	protected void onDestroy() {

		// When Update_Settings returns false, or the text size changed before an Export, the font
		// is reapplied and Activity_Main is started again.
		if (!MySettings.getInstance(this).Update_Settings() || isFontChanged) {
			MyTheme.getInstance(this).Theme_ChangeFont();

			Intent intent = new Intent();

			intent.setClass(this, Activity_Main.class);
			startActivity(intent);
		}

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The orientation is applied on every resume, but only when it differs from the current
		// request.
		int MyOrientation = MySettings.getInstance(this).pref_ScreenOrientation;
		if (this.getRequestedOrientation() != MyOrientation) {
			setRequestedOrientation(MyOrientation);
		}
		// Walks the top-level preferences and one level inside each category; groups nested deeper
		// are not visited.
		int MyCount = getPreferenceScreen().getPreferenceCount();
		for (int i = 0; i < MyCount; i++) {
			Preference pref = getPreferenceScreen().getPreference(i);
			if (pref instanceof PreferenceCategory) {
				int countC = ((PreferenceCategory) pref).getPreferenceCount();
				for (int idx = 0; idx < countC; idx++) {
					Preference p = ((PreferenceGroup) pref).getPreference(idx);
					SetSummary(p);
				}
			} else {
				SetSummary(pref);
			}
		}

		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Rewrites the text between backquotes in the existing summary. "Port `119` used" splits into
	 * ["Port ","119"," used"], so a new value of 563 gives "Port `563` used". A summary without
	 * backquotes such as "Port" becomes "Port`563`", and a later split of that yields two parts
	 * and no tail. Preferences that are neither text nor list keep their summary.
	 */
	private void SetSummary(Preference p) {
		String Summary = null;
		if (p instanceof EditTextPreference) {
			Summary = ((EditTextPreference) p).getText();
		}

		if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p;
			if (listPref.getEntry() != null) {
				Summary = listPref.getEntry().toString();
			} else {
				// A list preference with no selected entry shows an empty value between the
				// backquotes.
				Summary = "";
			}
		}

		if (Summary != null) {
			String Summary_Data = "`" + Summary + "`";

			String str[] = p.getSummary().toString().split("`");
			if (str.length > 0) {
				Summary_Data = str[0] + Summary_Data;
			}
			if (str.length > 2) {
				Summary_Data = Summary_Data + str[str.length - 1];
			}
			p.setSummary(Summary_Data);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// A key with no preference on this screen gives null, which SetSummary leaves unchanged
		// because null matches neither instanceof test.
		Preference pref = findPreference(key);

		SetSummary(pref);
	}
}
