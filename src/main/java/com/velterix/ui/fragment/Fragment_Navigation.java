/*
 * Builds the navigation drawer's list of actions and runs the chosen one. onCreateView inflates
 * the list, picks a light or night background, shows the app version and a button, and binds an
 * adapter to listItem. onResume clears and refills listItem from the current rotation setting,
 * theme and licensing state, then notifies the adapter. A click reads the tapped row's stored
 * string resource id and dispatches on it: toggle rotation, swap theme, open a manager, settings
 * or about screen, open the store page, or exit. It finishes by calling onResume so the rows match
 * the new state.
 */
package com.velterix.ui.fragment;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.velterix.lib.Global;
import com.velterix.lib.Licensing;
import com.velterix.lib.MySettings;
import com.velterix.lib.MyTheme;
import com.velterix.lib.xSimpleAdapter;
import com.velterix.ui.Fragment_Base;
import com.velterix.ui.activity.Activity_About;
import com.velterix.ui.activity.Activity_Settings;
import com.velterix.ui.activity.FActivity_Main;

import java.util.ArrayList;
import java.util.HashMap;

import net.velterix.newsgroup.R;

public class Fragment_Navigation  extends Fragment_Base
{
	protected View rootView;
	protected ListView LV_MyList;
	/**
	 * Rows shared by the adapter and the click handler, so a click position is a direct index
	 * here. Each map holds "Info" (text), an optional "Ico" (drawable) and "id" (the string
	 * resource id used as the action key).
	 */
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();;
	private SimpleAdapter mSimpleAdapter;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.layout_listview, container, false);
		
		LinearLayout contentView = (LinearLayout) rootView.findViewById(R.id.my_content_view);	
		if(MyTheme.getInstance(mActivity).isTheme_Light())
		{
			contentView.setBackgroundResource(R.drawable.drawable_light_mid_t);
		}
		else
		{
			contentView.setBackgroundResource(R.drawable.drawable_night_mid_t);
		}

		// The adapter keeps a reference to listItem itself, so onResume changes that same list in
		// place and then notifies, instead of building a new one.
		mSimpleAdapter = new xSimpleAdapter(mActivity, listItem,
				R.layout.mlist_item_nav,
				new String[] { "Info", "Ico" },
				new int[] { R.id.TV_Info, R.id.IV_Ico });
		
		
		LV_MyList = (ListView) rootView.findViewById(R.id.LV_MyList); 
		LV_MyList.setAdapter(mSimpleAdapter); 	
		LV_MyList.setDividerHeight(0);
		LV_MyList.setChoiceMode(ListView.CHOICE_MODE_NONE);
		LV_MyList.setOnItemClickListener(ItemClick);
		
		// No rows exist yet at this point, so this lookup finds the root layout's own TV_Info
		// rather than one inside a row.
		TextView IV_Rank = (TextView)rootView.findViewById(R.id.TV_Info);
		IV_Rank.setText("Version:" + Licensing.getInstance(mActivity).GetAppVersion());
		IV_Rank.setVisibility(View.VISIBLE);		

		ImageButton IB_Function1 = (ImageButton)rootView.findViewById(R.id.IB_Function1);
		IB_Function1.setBackgroundResource(R.drawable.vip);
		IB_Function1.setVisibility(View.VISIBLE);
		

		return rootView;
	}
		
	/**
	 * An iIcon of -1 leaves out the "Ico" key, so the row's image binding gets no value. The
	 * label's resource id doubles as the row's action key, so two rows with the same label would
	 * run the same action.
	 */
	private void AddItem(int iResID, int iIcon)
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("Info", getString(iResID));
		if(iIcon!=-1)
		{
			map.put("Ico", iIcon);
		}
		map.put("id", iResID);		
		listItem.add(map);	
	}
	
	@Override
	public void onResume()
	{
		Global.LogVTime("Fragment_Navigation onResume");
		
		// Clearing first stops repeated resumes from stacking duplicate rows. The order of the
		// AddItem calls below is the order of the rows.
		listItem.clear();
			
		// SCREEN_ORIENTATION_SENSOR means auto-rotate is on, and the icon shows that state.
		if(MySettings.getInstance(mActivity).pref_ScreenOrientation==ActivityInfo.SCREEN_ORIENTATION_SENSOR)
		{
			AddItem(R.string.str_ScreenRotate, R.drawable.auto_rotate_enable);
		}
		else
		{
			AddItem(R.string.str_ScreenRotate, R.drawable.auto_rotate_disable);
		}			

		
		if(MyTheme.getInstance(mActivity).isTheme_Light())
		{
			AddItem(R.string.str_Theme, R.drawable.theme_light);
		}
		else
		{
			AddItem(R.string.str_Theme, R.drawable.theme_night);
		}

		AddItem(R.string.str_GroupManager, R.drawable.transparent);
		AddItem(R.string.str_FilterManager, R.drawable.transparent);
		AddItem(R.string.str_Settings, R.drawable.settings);
		AddItem(R.string.str_About, R.drawable.vip);
		AddItem(R.string.str_Exit, R.drawable.transparent);
		
		// Added last, so the Upgrade row never shifts the positions of the other rows.
		if(Licensing.getInstance(mActivity).isVIP()==false)
		{
			AddItem(R.string.str_Upgrade, R.drawable.transparent);
		}
		
		
		mSimpleAdapter.notifyDataSetChanged();
		
		super.onResume();	
	}
	


	AdapterView.OnItemClickListener ItemClick = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id)
		{
			int mID;
			
			// Sends FLAG_CloseNavFragment before the action runs, including for actions that then
			// start another activity.
			FragmentCallBack(null, "", FLAG_CloseNavFragment);
			mID = (Integer) listItem.get(position).get("id");
			
			
			switch (mID)
			{
				case R.string.str_ScreenRotate:
				{
			        int pref_ScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	
					// Auto-rotate on: lock to the current orientation; otherwise turn sensor rotation back on
					if (MySettings.getInstance(mActivity).pref_ScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR)
					{
						// Example: auto-rotate is on and the device is turned so getRotation
						// returns ROTATION_90. LANDSCAPE is then saved, pinning that orientation.
						// An unknown rotation value falls back to SENSOR.
						int screenRotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
			            switch (screenRotation)
			            {
			                case Surface.ROTATION_0: pref_ScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; break;
	
			                case Surface.ROTATION_90: pref_ScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; break;
	
			                case Surface.ROTATION_180: pref_ScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT; break;
	
			                case Surface.ROTATION_270: pref_ScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE; break;
	
			                default: pref_ScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR; break;
			            }				
					}
					else
					{
						pref_ScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
					}
					
					

					// The new value is written to the settings singleton and persisted first.
					// FLAG_MainResume is sent only after that, so the host reads the updated
					// value.
					MySettings.getInstance(mActivity).pref_ScreenOrientation = pref_ScreenOrientation;
					MySettings.getInstance(mActivity).SaveScreenOrientation();
										
			        FragmentCallBack(null, "", FLAG_MainResume);
				}
				break;
				
				case R.string.str_Theme:
				{
					// After the theme is swapped, this activity is finished and a fresh
					// FActivity_Main is started on Fragment_ListGroups. Views are then inflated
					// again under the swapped theme.
					MyTheme.getInstance(mActivity).Theme_Swap();
					mActivity.finish();
					
					Intent intent = new Intent();
					intent.putExtra("ARG_Class", Fragment_ListGroups.class.getName());
					intent.setClass(mActivity, FActivity_Main.class);			
					startActivity(intent);
				}
				break;
				
				case R.string.str_GroupManager:
				{
					Intent intent = new Intent();
					// "ARG_Class" carries the fully qualified name of the fragment that
					// FActivity_Main should host.
					intent.putExtra("ARG_Class", Fragment_ServerManager.class.getName());
					intent.setClass(mActivity, FActivity_Main.class);
					startActivity(intent);
				}
				break;
				
				case R.string.str_FilterManager:
				{
					Intent intent = new Intent();
					intent.putExtra("ARG_Class", Fragment_FilterManager.class.getName());
					intent.setClass(mActivity, FActivity_Main.class);
					startActivity(intent);
				}
				break;					

				case R.string.str_Settings:
				{
					Intent intent = new Intent();
					intent.setClass(mActivity, Activity_Settings.class);
					startActivity(intent);
				}
				break;
				
				case R.string.str_About:
				{
					Intent intent = new Intent();
					intent.setClass(mActivity, Activity_About.class);
					startActivity(intent);
					
				}
				break;
				
				case R.string.str_Upgrade:
				{
					// Opens the app's store listing through a market: URI with ACTION_VIEW.
					Uri uri = Uri.parse("market://details?id=net.velterix.NewsReader");
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
					
				}
				break;
	
				case R.string.str_Exit:
				{
					// System.exit(0) ends the process, so the break and the onResume call after
					// the switch are not reached on this path.
					mActivity.finish();
					System.exit(0);
				}
				break;

			}		
			
			// Rebuilds the rows so that the rotation and theme icons reflect the choice just made.
			onResume();
		}
	};
	
}
