/*
 * Base fragment that links itself to its host activity: on attach it requires the activity to
 * implement Fragment_Interface and sends title, list-navigation and callback requests to it,
 * switching to a do-nothing implementation on detach. It records whether it runs as a single, main
 * or sub pane and reads the ARG_VALUE string from its arguments. It shares the host activity's
 * mActionMode field, so only one action mode is started through EnterActionMode until it finishes.
 * Subclasses override the hooks, which return true by default.
 */
package com.velterix.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.velterix.lib.CMyApp;

import net.velterix.newsgroup.R;

public class Fragment_Base extends Fragment {

	/**
	 * Bundle keys; only ARG_VALUE is read here, into str_Arguments during attach.
	 */
	public final static String ARG_CLASS 	= "ARG_Class";
	public final static String ARG_VALUE 	= "ARG_Value";
	public final static String ARG_FLAG 	= "ARG_Flag";

	/**
	 * Same values as MenuItem's SHOW_AS_ACTION_NEVER, IF_ROOM and ALWAYS, so they can be passed
	 * straight to AddMenuItem.
	 */
	public static final int SHOW_AS_ACTION_NEVER 			= 0;
	public static final int SHOW_AS_ACTION_IF_ROOM 			= 1;
	public static final int SHOW_AS_ACTION_ALWAYS 			= 2;

	/**
	 * Each non-zero flag is a distinct power of two, so several can be ORed into the one int that
	 * FragmentCallBack hands to the activity.
	 */
	public static final int FLAG_None 						= 0;
	public static final int FLAG_CloseSubFragment 			= 2;
	public static final int FLAG_SwitchSubFragment 			= 4;
	public static final int FLAG_RefreshMainFragment 		= 8;
	public static final int FLAG_RefreshSubFragment 		= 16;
	public static final int FLAG_SinglePane 				= 32;
	public static final int FLAG_CloseNavFragment 			= 128;
	public static final int FLAG_MainResume 				= 256;
	
	public static final int TYPE_PANE_SINGLE 				= 0;
	public static final int TYPE_PANE_MAIN 					= 1;
	public static final int TYPE_PANE_SUB 					= 2;

	protected String str_Arguments = null;// 参数
	protected int Type_Pane		= TYPE_PANE_SINGLE;		// 0:单窗口 ; 1:主窗口 ; 2:副窗口
	protected CMyApp myApp;//应用程序实例
	protected FActivity_Base mActivity = null;// 所在Activity
	/**
	 * Only setMainPane(false) clears this, and nothing sets it back, so once false it stays false
	 * even if setTypePane later picks the main pane.
	 */
	protected boolean isMainPaneOrSinglePane = true;

	/**
	 * Changes the pane type only; isMainPaneOrSinglePane is left as it is.
	 */
	public void setTypePane(int value){
		Type_Pane = value;
	}
	public void setMainPane(boolean isMainPane){
		if(isMainPane==false){
			Type_Pane = TYPE_PANE_SUB;
			isMainPaneOrSinglePane = false;
		}
		else{
			Type_Pane = TYPE_PANE_MAIN;
		}	
	}
	
	public boolean isMainPane(){
		return Type_Pane==TYPE_PANE_MAIN;
	}

	public boolean isSubPane(){
		return Type_Pane==TYPE_PANE_SUB;
	}
	
	public boolean isSinglePane(){
		return Type_Pane==TYPE_PANE_SINGLE;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Default view for subclasses that do not build their own.
		return inflater.inflate(R.layout.activity_start, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so the options-menu callbacks are invoked for this fragment and its subclasses.
		setHasOptionsMenu(true);
	}

	/**
	 * Runs at the end of onAttach, after myApp and mActivity are set. If the fragment has no
	 * arguments, getArguments() returns null, the exception is caught and str_Arguments stays
	 * null.
	 */
	protected void onMyAttach(Activity activity) 	{

		if (!(activity instanceof Fragment_Interface)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}
		mCallbacks = (Fragment_Interface) activity;// 设定回调信息

		try{
			str_Arguments = getArguments().getString(ARG_VALUE);
		}
		catch(Exception ex){}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Both casts throw unless the application is a CMyApp and the activity a FActivity_Base.
		myApp = (CMyApp) activity.getApplication(); // 程序实例化
		mActivity = (FActivity_Base)activity;
		onMyAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Calls made after detach then reach the dummy and do nothing instead of the departed
		// activity.
		mCallbacks = sDummyCallbacks;// 脱离回调信息
	}

	/**
	 * 通过回调接口通知所在Activity
	 */
	public void FragmentCallBack(Class<?> cls, String value) {
		FragmentCallBack(cls, value, FLAG_None);
	}
	/**
	 * Only the class name crosses to the activity; for example FragmentCallBack(Foo.class, "7")
	 * arrives as onCallBack(Foo's full name, "7", FLAG_None), and a null class stays null.
	 */
	public void FragmentCallBack(Class<?> cls, String value, int flag) {
		mCallbacks.onCallBack(cls == null ? null : cls.getName(),value, flag);
	}
	/**
	 * Shows the list with its first entry selected.
	 */
	public void setListNavigation(String[] lstItem){
		mCallbacks.setListNavigation(lstItem, 0);
	}
	public void FragmentSetTitle(String value, boolean b_clickable){
		mCallbacks.SetMyTitle(value, b_clickable);
	}
	public void FragmentSetTitle(String value){
		mCallbacks.SetMyTitle(value, false);
	}
	/**
	 * Resolves the string resource through the fragment, so it needs an attached activity.
	 */
	public void FragmentSetTitle(int intRID){
		mCallbacks.SetMyTitle(getString(intRID), false);
	}
	public void setListNavigation(String[] lstItem, int selectIdx){
		mCallbacks.setListNavigation(lstItem, selectIdx);
	}
	/**
	 * 汇报ActionBar被点击
	 */
	public boolean onNavigationItemSelected_ActionBar(int itemPosition, long itemId){
		return true;
	}
	/**
	 * 回复-刷新view
	 * @param obj 传过来的数据
	 * @return 返回是否刷新原界面：true - 刷新，false - 不刷新
	 */
	public boolean FragmentRefresh(Object obj){
		return true;
	}
	protected ActionBar getActionBar()
	{
		// mActivity is null until onAttach, so this works only while attached.
		return mActivity.getActionBar(); 
	}
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return true;
	}
	/**
	 * Items go in with no group; order decides their position among other items.
	 */
	protected MenuItem AddMenuItem(Menu mMenu, int menuId,int order, CharSequence title, int showAsAction)
	{
		MenuItem mItem = mMenu.add(Menu.NONE,menuId,order,title);
		mItem.setShowAsAction(showAsAction);
		return mItem;
	}
	protected MenuItem AddMenuItem(Menu mMenu, int menuId,int order, int title_id, int showAsAction)
	{
		MenuItem mItem = mMenu.add(Menu.NONE,menuId,order,title_id);
		mItem.setShowAsAction(showAsAction);
		return mItem;
	}

	/**
	 * Returns false and starts nothing while the activity already holds a mode; otherwise stores
	 * the mode from startActionMode in the shared field.
	 */
	protected boolean EnterActionMode(android.view.ActionMode.Callback mCallback)
	{
		if(mActivity.mActionMode!=null)
			return false;
		else
		{
			mActivity.mActionMode = mActivity.startActionMode(mCallback);
		}
		return true;
	}
	public void onActionModeStarted (ActionMode mode){}
	/**
	 * Clearing the shared field lets EnterActionMode start a new mode later.
	 */
	public void onActionModeFinished (ActionMode mode){
		if(mActivity.mActionMode!=null) mActivity.mActionMode = null;
	}
	
	/**
	 * Finishes the active mode and clears the field; does nothing when none is active.
	 */
	protected void ExitActionMode()
	{
		if(mActivity.mActionMode!=null)
		{
			mActivity.mActionMode.finish();
			mActivity.mActionMode=null;
		}
	}

	/**
	 * 回调接口
	 */
	private Fragment_Interface mCallbacks = sDummyCallbacks;

	/**
	 * A dummy implementation of the {@link Fragment_Interface} interface that
	 * does nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Fragment_Interface sDummyCallbacks = new Fragment_Interface() {

		// Each method ignores its input; these run only while the fragment is detached.
		public void SetMyTitle(String value, boolean b_clickable){}
		
		public void onCallBack(String cls, String value, int flag) 
		{
		}

		public void setListNavigation(String[] lstItem, int selectIdx){}
		
	};
	
}
