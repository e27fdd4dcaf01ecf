/*
 * Base activity that lays out one or two panes, sets up the themed action bar and passes
 * activity-level events on to up to two hosted fragments, Fragment_Main and Fragment_Sub. onCreate
 * sends the user to Activity_Main when CMyApp reports it is not initialized. Otherwise it applies
 * the theme and action bar, and onMyCreate then picks the layout from the orientation preference
 * and detects two-pane mode from the presence of FL_Right. Subclasses must call
 * setDisplayHomeAsUpEnabled and SetLayoutResID before super.onCreate, because both values are read
 * there. The first onResume calls onServiceConnected once, and key presses, navigation selections
 * and action-mode start and finish are handed to the fragments before the default handling.
 */
package com.velterix.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.drawerlayout.widget.DrawerLayout;

import com.velterix.lib.CMyApp;
import com.velterix.lib.Global;
import com.velterix.lib.MySettings;
import com.velterix.lib.MyTheme;
import com.velterix.ui.activity.Activity_Main;
import com.velterix.ui.activity.FActivity_Main;

import java.lang.reflect.Field;

import net.velterix.newsgroup.R;

public class FActivity_Base extends Activity implements Fragment_Interface,ActionBar.OnNavigationListener {


	protected CMyApp myApp=null;
	
	/**
	 * True once the inflated layout contains FL_Right; stays false for single-pane layouts.
	 */
	protected boolean mTwoPane = false;
	
	/**
	 * Either fragment may be null; every forwarding method below checks each one before calling
	 * it.
	 */
	protected Fragment_Base Fragment_Main = null;
	protected Fragment_Base Fragment_Sub = null;
	
	protected ActionBar mActionBar;
	/**
	 * Read in onCreate and again when Home is pressed, so it must be set before super.onCreate to
	 * affect the Up arrow.
	 */
	protected boolean isHomeAsUpEnabled=true;

	/**
	 * Left at activity_main, it lets onMyCreate choose a one- or two-pane layout from the
	 * orientation preference; any other value set through SetLayoutResID is used as is.
	 */
	private int mLayoutResID=R.layout.activity_main;
	
	
    /**
     * Returns null both for a null name and for any lookup failure, so callers cannot tell the two
     * cases apart.
     */
    public  Class getClassByClassName(String ClassName){
    	Class c=null;
    	
    	if(ClassName==null){
    		return c;
    	}
        
    	try {
    	
    		c = Class.forName(ClassName);
            
		} catch (Exception e) {;}
		
	   return c;
    }
    
    
    /**
     * The constructor is matched by the exact runtime class of each argument, so an Integer
     * argument will not match a constructor declared with an int or a supertype parameter. In that
     * case, and also for a null array or null element, the exception is swallowed and null is
     * returned.
     */
    public  Object getObjectByClassName(String ClassName,Object[] parma){
    	
		Object obj=null;
		Class c;
		
		
        
    	try {
    	
			c = Class.forName(ClassName);
			
			Class[] cP = new Class[parma.length];
			
	        for (int i = 0, j = parma.length; i < j; i++) {  
	             cP[i] = parma[i].getClass();
	        }
			
	        
			obj=c.getConstructor(cP).newInstance(parma);
	        
 		
		} catch (Exception e) {;}
		
	   return obj;
    }
    
    
    /**
     * Needs a public no-argument constructor; any failure yields null.
     */
    public  Object getObjectByClassName(String ClassName){
    	
		Object obj=null;
		Class c;
		
        
    	try {
    	
			c = Class.forName(ClassName);
			
		    obj=c.newInstance();

	        
 		
		} catch (Exception e) {;}
		
	   return obj;
    }
	
	
	/**
	 * Same values as MenuItem's SHOW_AS_ACTION_NEVER, IF_ROOM and ALWAYS, so they can be passed
	 * straight to AddMenuItem.
	 */
	public static final int SHOW_AS_ACTION_NEVER=0;
	public static final int SHOW_AS_ACTION_IF_ROOM=1;
	public static final int SHOW_AS_ACTION_ALWAYS=2;
	
	
	
	
	static private int ScreenOrientation=-1;
	/**
	 * Copied from MySettings in onCreate before onMyCreate runs, which uses it to choose the
	 * layout.
	 */
	private int pref_ScreenOrientation;
	
	
	
	protected View FL_Drawer_view;

	public DrawerLayout drawer_layout;
	
	/**
	 * Only builds the Intent and does not start it; the caller passes it to startActivity. A flag
	 * of 0 is sent as ARG_Flag.
	 */
	protected Intent StartNewActivity(String _ClassName, String _Value){
		return StartNewActivity(_ClassName,_Value,0);
	}
	
	/**
	 * Every request targets FActivity_Main, which receives the class name, value and flag as
	 * extras.
	 */
	protected Intent StartNewActivity(String _ClassName, String _Value,int flag){
		Intent intent = new Intent();
		intent.putExtra("ARG_Class",_ClassName);		
		intent.putExtra("ARG_Value", _Value);
		intent.putExtra("ARG_Flag",flag);
		
        intent.setClass(this, FActivity_Main.class);
   	    return intent;
	}
	
	
	/**
	 * Returning true makes onCreate stop before theme, action bar and layout are set up.
	 */
	protected boolean onAppNotInitialize()
	{

		startActivity(new Intent(this,Activity_Main.class));

		finish();
		
		return true;
	}

	protected void setDisplayHomeAsUpEnabled(boolean _isHomeAsUpEnabled)
	{
		isHomeAsUpEnabled=_isHomeAsUpEnabled;
	}
	
	
	protected void SetLayoutResID(int layoutResID)
	{
		mLayoutResID=layoutResID;
	}
	
	
	/**
	 * Runs at the end of onCreate, after theme and action bar exist. Subclasses overriding it
	 * still depend on setContentView happening here.
	 */
	protected void onMyCreate(Bundle savedInstanceState) 
	{	
		
		// Portrait and reverse portrait pick activity_1pane_main, while landscape and reverse
		// landscape pick activity_2pane_main; any other preference keeps activity_main.
		if(mLayoutResID==R.layout.activity_main)
		{

			if(pref_ScreenOrientation==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
				mLayoutResID=R.layout.activity_1pane_main;
			if(pref_ScreenOrientation==ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
				mLayoutResID=R.layout.activity_1pane_main;
			if(pref_ScreenOrientation==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
				mLayoutResID=R.layout.activity_2pane_main;
			if(pref_ScreenOrientation==ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
				mLayoutResID=R.layout.activity_2pane_main;
			
		}
		
		setContentView(mLayoutResID);
		
        // Two-pane mode is inferred from the layout, not from the preference, so a custom layout
        // with FL_Right also counts.
        if(findViewById(R.id.FL_Right)!=null)
		{
		    mTwoPane=true;
		}
		
        
        FL_Drawer_view = findViewById(R.id.FL_NavigationDrawer);
        
        
        drawer_layout=(DrawerLayout)findViewById(R.id.drawer_layout);
        
        if(drawer_layout!=null)
        {
        	
        	// locked closed, so the drawer cannot be swiped open
        	drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        	// With state saving off, the drawer's open or closed state is not restored across
        	// recreation.
        	drawer_layout.setSaveEnabled(false);
        	drawer_layout.setSaveFromParentEnabled(false);
        	
        }
		
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
				
		// Passing null means the framework restores no saved fragments, so fragments are always
		// built fresh.
		super.onCreate(null);
		
		
        myApp=(CMyApp)getApplication();
		
		// An early return here skips everything below, including mActionBar, so no other method
		// may touch the action bar in that case.
		if(!myApp.Initialize)
			if(onAppNotInitialize())
				return;
		
		
		
		// The theme has to be applied before onMyCreate inflates the layout, or the views would
		// use the previous theme.
		setTheme(MyTheme.getInstance(this).Theme_ID);
		
		
        getOverflowMenu();
		
		
        
		pref_ScreenOrientation=MySettings.getInstance(this).pref_ScreenOrientation;
		
		Global.LogV("设置的屏幕方向:"+pref_ScreenOrientation);
		
		
        mActionBar = getActionBar();
        // Uses the value current at this moment; later calls to setDisplayHomeAsUpEnabled change
        // only the Home handling, not the arrow.
        mActionBar.setDisplayHomeAsUpEnabled(isHomeAsUpEnabled);
        mActionBar.setDisplayShowHomeEnabled(true);
		if(MyTheme.getInstance(this).isTheme_Light())
            mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));
        else
            mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg_night));
		
         
		onMyCreate(savedInstanceState);
		
	}
	
	
	/**
	 * In two pane, when no Fragment_Sub is set, a plain Fragment_Base fills FL_Right so the right
	 * pane is not empty.
	 */
	protected void onServiceConnected()
	{
		if(mTwoPane&&Fragment_Sub==null)
		{
	        
	        getFragmentManager().beginTransaction().replace(R.id.FL_Right,new Fragment_Base() ).commit();
	        
 		}
		
	}

	
	@Override
	public void setRequestedOrientation(int requestedOrientation)
	{
		Global.LogV("设置屏幕方向:"+pref_ScreenOrientation);
		
		super.setRequestedOrientation(requestedOrientation);	
			
	}
	
	@Override
	protected void onResume()
	{
		// When the requested orientation differs from the stored preference, for example after a
		// change in the drawer, it is requested again.
		int _ActivityInfo=getRequestedOrientation();
		
		Global.LogV("当前的屏幕方向:"+_ActivityInfo);
		
		// Read fresh from MySettings, so a change made on this screen (the drawer) is applied.
		if(_ActivityInfo!=MySettings.getInstance(this).pref_ScreenOrientation)
		{
		  ScreenOrientation=-1;
		  setRequestedOrientation(MySettings.getInstance(this).pref_ScreenOrientation);
		}
		
		super.onResume();
		// isFirst makes onServiceConnected run on the first resume only, after the activity has
		// resumed.
		if(isFirst)
		{
			onServiceConnected();
			isFirst=false;
		}

	}
	
	
	
	 /**
	  * If either fragment returns false, the activity returns false and the default handling in
	  * super is skipped. Fragment_Sub is not asked when Fragment_Main already returned false.
	  */
	 public boolean onKeyDown(int keyCode, KeyEvent event) 
	 {
		 
			if(Fragment_Main!=null&&!Fragment_Main.onKeyDown(keyCode, event))
				return false;
			if(Fragment_Sub!=null&&!Fragment_Sub.onKeyDown(keyCode, event))
				return false;
			return super.onKeyDown(keyCode, event);

	 }


 
	// Forces the overflow menu to show even on devices with a hardware menu key
	private void getOverflowMenu() {

			
		 // Any exception, such as the field not existing on this platform, is ignored and the menu
		 // key setting is left unchanged.
		 try {
	            ViewConfiguration config = ViewConfiguration.get(this);
	            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	            if(menuKeyField != null) {
	                menuKeyField.setAccessible(true);
	                menuKeyField.setBoolean(config, false);
	            }
	        } catch (Exception e) {
	        }			 
		 
		
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		
		  switch (item.getItemId()) {
		    // Respond to the action bar's Up/Home button
		    case android.R.id.home:
		    	// When Up is disabled, Home does nothing here but is still passed to super.
		    	if(isHomeAsUpEnabled)
		    	{
		            finish();
		    	}
		    	break;
		    default:
		    	break;
		  }		
		return super.onOptionsItemSelected(item);
	}

	
	/**
	 * Both fragments get the same position and id, and the selection is always reported as
	 * handled.
	 */
	@Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) 
    {
		
		if(Fragment_Main!=null)
		{
			Fragment_Main.onNavigationItemSelected_ActionBar(itemPosition,itemId);
		}
		if(Fragment_Sub!=null)
		{
			Fragment_Sub.onNavigationItemSelected_ActionBar(itemPosition,itemId);
		}
         return true;
     }
	 
   public void SetMyTitle(int resId)
   {
	   SetMyTitle(getString(resId),false);
   }

   public void SetMyTitle(String Title) 
   {
	   SetMyTitle(Title,false);

   }
   
   
   /**
    * Replaces the action bar title with a freshly inflated title bar on each call. A clickable
    * title shows the drop arrow and reports a click as navigation position 0, id 0.
    */
   public void SetMyTitle(String Title,boolean b_clickable) 
   {
	   
       mActionBar.setDisplayShowTitleEnabled(false);
      
       LayoutInflater li=getLayoutInflater();
       View v=li.inflate(R.layout.layout_title_bar, null);
       
       Button BT=(Button)v.findViewById(R.id.BT_Drop);
       ImageView IV=(ImageView)v.findViewById(R.id.IV_Drop);
       
       BT.setText(Title);
       
       if(b_clickable)
       {
    	   BT.setClickable(true);
    	   IV.setVisibility(View.VISIBLE);
    	   
    	   BT.setOnClickListener(new View.OnClickListener(){

   			public void onClick(View v) {
   	            onNavigationItemSelected(0,0);			
   			}
   	    });
    	   
       }
       else
       {
    	   BT.setClickable(false);
    	   IV.setVisibility(View.GONE);
       }
       
              
       mActionBar.setCustomView(v);
       mActionBar.setDisplayShowCustomEnabled(true);

       // Keeps the activity title in step, which setListNavigation reads back when called without
       // an array.
       setTitle(Title);
       
   }	
	
   /**
    * With an array, the button shows the spinner's current item and opens the spinner when tapped.
    * Without one, it shows the current title and reports taps as position 0.
    */
   public void setListNavigation(String[] Array,int SelectedPoint)
   {
	   
       mActionBar.setDisplayShowTitleEnabled(false);
      

       LayoutInflater li=getLayoutInflater();
       View v=li.inflate(R.layout.layout_title_bar, null);
       
       final Button BT_Drop=(Button)v.findViewById(R.id.BT_Drop);

       final Spinner SP_Spinner=(Spinner)v.findViewById(R.id.SP_Spinner);
      
       if(Array!=null)
       {

    	   ArrayAdapter<Object> aa=new ArrayAdapter<Object>(this,android.R.layout.simple_spinner_item,Array);
    	   aa.setDropDownViewResource(android.R.layout.simple_list_item_1);
    	   
    	   SP_Spinner.setAdapter(aa);
       
           // Fires on each selection change, so for Array {"A","B"} and SelectedPoint 1 the button
           // reads "B" and onNavigationItemSelected receives position 1 and the adapter's id,
           // which for ArrayAdapter is also 1.
           SP_Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

   			public void onItemSelected(AdapterView<?> av, View v, int position,
   					long id) {
   				BT_Drop.setText(av.getSelectedItem().toString());
   	            onNavigationItemSelected(position,id);
   			}

   			public void onNothingSelected(AdapterView<?> arg0) {
   			}
   	    	
   	     });
       
           BT_Drop.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
	            SP_Spinner.performClick();			
			}
	    });

         // Setting the selection makes the spinner report it through the listener, so fragments
         // get the initial position too.
         SP_Spinner.setSelection(SelectedPoint);
    	   
       }
       else
       {
    	   BT_Drop.setText(mActionBar.getTitle());
    	   
           BT_Drop.setOnClickListener(new View.OnClickListener(){

   			public void onClick(View v) {
   	            onNavigationItemSelected(0,0);			
   			}
   	    });	   
       }
       
       
       mActionBar.setCustomView(v);
       mActionBar.setDisplayShowCustomEnabled(true);
   	   

   }
   
   
   /**
    * Items go into group 0; ShowAsAction takes the SHOW_AS_ACTION constants above.
    */
   protected MenuItem AddMenuItem(Menu menu,int ItemId,int Order,CharSequence title,int ShowAsAction)
   {
	   MenuItem mi=menu.add(0, ItemId, Order, title);
	   mi.setShowAsAction(ShowAsAction);
	   return mi;
   }
   
   protected MenuItem AddMenuItem(Menu menu,int ItemId,int Order,int TitleId,int ShowAsAction)
   {
	   MenuItem mi=menu.add(0, ItemId, Order, TitleId);
	   mi.setShowAsAction(ShowAsAction);
	   return mi;
   }
   
   
   
   /**
    * Read by the list fragments to tell whether an action mode is open; null means none.
    */
   public ActionMode mActionMode;

   
   /**
    * Fragments are told before super so they can reset their own state as the mode ends.
    */
   @Override
   public void onActionModeFinished(ActionMode mode) 
   {
	   //取消了QuickAction模式时被调用
	   Global.LogV("ActionModeFinished");
	   
	   if(Fragment_Main!=null)
		   Fragment_Main.onActionModeFinished(mode);	  
	   if(Fragment_Sub!=null)
		   Fragment_Sub.onActionModeFinished(mode);	
	   
	   super.onActionModeFinished(mode);
   }

   @Override
   public void onActionModeStarted(ActionMode mode) 
   {

	   
	   Global.LogV("ActionModeStarted");
	   
	   if(Fragment_Main!=null)
		   Fragment_Main.onActionModeStarted(mode);
	   if(Fragment_Sub!=null)
		   Fragment_Sub.onActionModeStarted(mode);
	   
	   super.onActionModeStarted(mode);
   }   


	/**
	 * Empty default; subclasses override it to receive class, value and flag from fragments.
	 */
	@Override
	public void onCallBack(String Arg_Class, String Arg_Value,int Flag) {
		
	}

    /**
     * Cleared after the first onResume so onServiceConnected is not repeated.
     */
    private boolean isFirst=true;
	
}
