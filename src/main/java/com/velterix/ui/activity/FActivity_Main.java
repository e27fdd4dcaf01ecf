/*
 * Hosts the fragment named by the ARG_Class extra and passes it ARG_Value. The navigation drawer
 * is enabled only when that fragment is Fragment_ListGroups; for every other fragment it stays
 * locked closed. onCallBack is the route back from fragments. Depending on flag bits, it refreshes
 * through onResume, closes the drawer or the activity, clears or refreshes panes in two-pane mode,
 * and then opens the requested class. In two-pane mode the class goes into the right pane;
 * otherwise it opens as a new activity. Action modes lock the drawer while they run.
 */
package com.velterix.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.velterix.lib.Global;
import com.velterix.lib.Licensing;
import com.velterix.ui.FActivity_Base;
import com.velterix.ui.Fragment_Base;
import com.velterix.ui.fragment.Fragment_ListGroups;
import com.velterix.ui.fragment.Fragment_Navigation;

import net.velterix.newsgroup.R;

public class FActivity_Main extends FActivity_Base {

  	/**
  	 * Null unless the drawer was set up, which onOptionsItemSelected checks for.
  	 */
  	ActionBarDrawerToggle mDrawerToggle;
	Fragment_Navigation Fragment_Nav;
	boolean Has_drawer_layout = false;

	
	@Override
	public void onMyCreate(Bundle savedInstanceState) {
		
		Intent i = getIntent();
		
		String strCLS=i.getStringExtra("ARG_Class");
		String strVal=i.getStringExtra("ARG_Value");
		// A missing flag reads as 0, which keeps the default layout.
		int flag=i.getIntExtra("ARG_Flag", 0);
		
		Global.LogV("FActivity_Main:"+strCLS+","+strVal+","+flag);
		
		// Chosen before super.onMyCreate, which runs in both branches below.
		if(flag==Fragment_Base.FLAG_SinglePane){
			SetLayoutResID(R.layout.activity_1pane_main);
		}
		
		// A missing class name falls to the else branch, because equals(null) is false.
		if(Fragment_ListGroups.class.getName().equals(strCLS)){
			setDisplayHomeAsUpEnabled(false);
			super.onMyCreate(savedInstanceState);
			
			drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			
			Fragment_Nav = new Fragment_Navigation();
			getFragmentManager().beginTransaction().replace(R.id.FL_NavigationDrawer, Fragment_Nav).commit();

		 	mDrawerToggle = new ActionBarDrawerToggle(this, drawer_layout, R.drawable.ic_drawer, R.string.str_Open, R.string.str_Cancel) {
			        public void onDrawerClosed(View view) {
			            super.onDrawerClosed(view);
			        }

			        public void onDrawerOpened(View drawerView) {
			        	super.onDrawerOpened(drawerView);
			        }
			    };
			// syncState is posted to the drawer's queue, so it runs after the current setup has
			// finished.
			drawer_layout.post(new Runnable() {
			      @Override
			      public void run() {
			        mDrawerToggle.syncState();
			      }
			    });
			
			drawer_layout.setDrawerListener(mDrawerToggle);
			drawer_layout.closeDrawer(findViewById(R.id.FL_NavigationDrawer));
			
			Has_drawer_layout = true;
		}else{
			super.onMyCreate(savedInstanceState);
			drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			Has_drawer_layout=false;
		}
		
	    Bundle bundle = new Bundle();
	    bundle .putString("ARG_Value", strVal);
		// getObjectByClassName creates the fragment from its class name; its arguments are set
		// before the commit.
		Fragment_Main=(Fragment_Base)getObjectByClassName(strCLS);

		if (mTwoPane) {
			Fragment_Main.setMainPane(true);
		}

	    Fragment_Main.setArguments(bundle);
		getFragmentManager().beginTransaction().replace(R.id.FL_Left, Fragment_Main).commit();

		//判断版本是否到期
		if(Licensing.getInstance(this).isShowUpgrade(myApp.List_Server)){
			new AlertDialog.Builder(FActivity_Main.this)
			.setTitle(R.string.str_Warning)
			.setMessage(getString(R.string.str_PaidMessage))
			.setPositiveButton(R.string.str_OK,ShowVIP )
			.setNegativeButton(R.string.str_Cancel, null).show();
		}			
			
	}
    /**
     * Opens the market page through an ACTION_VIEW intent when the upgrade dialog is accepted.
     */
    DialogInterface.OnClickListener ShowVIP=new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			Uri uri1 = Uri.parse("market://details?id=net.velterix.NewsReader");
			Intent browser_Intent1 = new Intent(Intent.ACTION_VIEW, uri1);
			startActivity(browser_Intent1);

		}
	};

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the clicks that open or close the drawer; all other items go to the
        // base class.
        if (mDrawerToggle != null) {
            boolean isOK =mDrawerToggle.onOptionsItemSelected(item);
            if(isOK){
            	return true;
            }

        }
        return super.onOptionsItemSelected(item);
    }
	@Override
	public void onCallBack(String StartClass, String strValue,
			int Flags) {

		// FLAG_MainResume only refreshes through onResume and ignores the other bits.
		if((Flags&Fragment_Base.FLAG_MainResume)>0){
			onResume();
			return;
		}
		
		//FLAG_CloseNavFragment 为退出回调
		if((Flags&Fragment_Base.FLAG_CloseNavFragment)>0){
			if(drawer_layout!=null){
				if(drawer_layout.isDrawerOpen(FL_Drawer_view)){
					drawer_layout.closeDrawer(FL_Drawer_view);
				}else{
					this.finish();
				}
			}
		}
		
		// Clearing the right pane puts an empty Fragment_Base there and forgets Fragment_Sub, so
		// the next request for any class creates a new fragment.
		if (mTwoPane) {
			//清空右面板
			if((Flags&Fragment_Base.FLAG_CloseSubFragment)>0){
				getFragmentManager().beginTransaction().replace(R.id.FL_Right, new Fragment_Base()).commit();
				Fragment_Sub=null;
			}
			//更新左面板
			if ((Flags & Fragment_Base.FLAG_RefreshMainFragment) > 0) {
				Fragment_Main.FragmentRefresh(strValue);
			}
		}

		// An unknown class name yields null, and nothing is opened.
		Class<?> cls = getClassByClassName(StartClass);

		if (cls != null) {
			if (mTwoPane) {
				Bundle bundle = new Bundle();
				bundle.putString("ARG_Value", strValue);
				try {
					// Requesting the class already in the right pane refreshes it with the new
					// value instead of replacing it.
					if (Fragment_Sub != null
							&& Fragment_Sub.getClass().equals(cls)) {
						Fragment_Sub.FragmentRefresh(strValue);
					} else {
						// newInstance needs a public no-argument constructor; if it throws, the
						// right pane is not replaced.
						Fragment_Sub = (Fragment_Base) cls.newInstance();
						Fragment_Sub.setArguments(bundle);
						Fragment_Sub.setMainPane(false);
						getFragmentManager().beginTransaction()
						.replace(R.id.FL_Right, Fragment_Sub).commit();
					}

				} catch (Exception e1) {
				}

			} else {
				// Only the SinglePane bit is forwarded; Flags of SinglePane plus
				// RefreshMainFragment passes just SinglePane, which selects activity_1pane_main in
				// the new activity.
				Intent i = StartNewActivity(cls.getName(), strValue, (Flags & Fragment_Base.FLAG_SinglePane));
				startActivity(i);
			}
		}

	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		super.onActionModeFinished(mode);
		// Only a screen that set up the drawer unlocks it again, so other screens stay locked
		// closed after an action mode.
		if (drawer_layout != null&&Has_drawer_layout) {
			drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		}
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {
		super.onActionModeStarted(mode);
		if (drawer_layout != null) {
			drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}
}
