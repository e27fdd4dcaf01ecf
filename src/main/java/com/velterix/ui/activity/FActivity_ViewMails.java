/*
 * Shows a newsgroup's thread tree beside its mail view, or as a slide-out drawer over the mail
 * view on narrow screens. Both fragments get the same group ID bundle. onMyCreate picks the layout
 * from mTwoPane. Fragments then report user actions through onCallBack as bit flags, and the
 * activity turns them into drawer, pane and refresh actions.
 */
package com.velterix.ui.activity;

import android.os.Bundle;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.velterix.ui.Fragment_Base;
import com.velterix.ui.fragment.Fragment_ThreadTree;
import com.velterix.ui.fragment.Fragment_ViewMails;

import net.velterix.newsgroup.R;

public class FActivity_ViewMails extends FActivity_WebView_Base {

	@Override
	public void onMyCreate(Bundle savedInstanceState) {
        // The layout ID is set before the base create step runs; mTwoPane and drawer_layout are
        // read only after that step.
        SetLayoutResID(R.layout.activity_viewmails);
		super.onMyCreate(savedInstanceState);
        
		String str_GroupID=getIntent().getStringExtra("ARG_Value");

        Bundle args = new Bundle();
        args.putString("ARG_Value", str_GroupID);
		
		// Two-pane: thread tree in FL_Left and mail view in FL_Right. Single-pane: the tree moves
		// into the drawer and the mail view takes FL_Left.
		if (mTwoPane) {
			
			Fragment_Main = new Fragment_ThreadTree();
			Fragment_Main.setMainPane(true);
			Fragment_Main.setArguments(args);
			getFragmentManager().beginTransaction().replace(R.id.FL_Left, Fragment_Main).commit();
			
			Fragment_Sub = new Fragment_ViewMails();
			Fragment_Sub.setMainPane(false);
			Fragment_Sub.setArguments(args);
			getFragmentManager().beginTransaction().replace(R.id.FL_Right,Fragment_Sub).commit();
		} else {

			// The drawer is unlocked so it can be swiped open, and it is unlocked again each time
			// it closes.
			drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			Fragment_Main = new Fragment_ThreadTree();
			Fragment_Main.setMainPane(true);
			Fragment_Main.setArguments(args);
			getFragmentManager().beginTransaction().replace(R.id.FL_NavigationDrawer, Fragment_Main).commit();
			
			drawer_layout.setDrawerListener(new DrawerLayout.DrawerListener() {
				@Override
				public void onDrawerStateChanged(int newState) { }
				@Override
				public void onDrawerSlide(View drawerView, float slideOffset) { }
				@Override
				public void onDrawerOpened(View drawerView) { }
				@Override
				public void onDrawerClosed(View drawerView) {
					drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				}
			});
			
			Fragment_Sub = new Fragment_ViewMails();
			Fragment_Sub.setMainPane(false);
			Fragment_Sub.setArguments(args);
			getFragmentManager().beginTransaction().replace(R.id.FL_Left,Fragment_Sub).commit();
			
		}

	}

	@Override
	public void onCallBack(String StartClass, String strValue, int Flags) {
		
		// back: close the drawer or leave the activity
		if ((Flags & Fragment_Base.FLAG_CloseNavFragment) > 0) {
			// With no drawer_layout, this flag does nothing, not even finish.
			if (drawer_layout != null) {
				if (drawer_layout.isDrawerOpen(FL_Drawer_view)) 
					drawer_layout.closeDrawer(FL_Drawer_view);
				else
					finish();
			}
		}
		// toggle the left pane or the drawer
		if ((Flags & Fragment_Base.FLAG_SwitchSubFragment) > 0) {
			if (mTwoPane) {
				View vL = findViewById(R.id.FL_Left);
				// Any state but GONE counts as shown, so an INVISIBLE pane becomes GONE.
				if (vL.getVisibility() != View.GONE) {
					vL.setVisibility(View.GONE);
				} else {
					vL.setVisibility(View.VISIBLE);
				}
			} else if (drawer_layout != null){
				if (drawer_layout.isDrawerOpen(FL_Drawer_view)) 
					drawer_layout.closeDrawer(FL_Drawer_view);
				else
					drawer_layout.openDrawer(FL_Drawer_view);
			}
		}
		// refresh the thread tree
		if ((Flags & Fragment_Base.FLAG_RefreshMainFragment) > 0) {
			Fragment_Main.FragmentRefresh(strValue);
		}
		// refresh the mail view
		if ((Flags & Fragment_Base.FLAG_RefreshSubFragment) > 0) {
			// In single-pane mode the drawer covers the mail view, so it is closed before the mail
			// view is refreshed with strValue.
			if (drawer_layout != null){
				if (drawer_layout.isDrawerOpen(FL_Drawer_view)) 
					drawer_layout.closeDrawer(FL_Drawer_view);
			}
			Fragment_Sub.FragmentRefresh(strValue);
		}
	}
}
