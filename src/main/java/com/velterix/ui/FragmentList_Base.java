/*
 * List fragment with pull-to-refresh, loading more at the bottom of the list and multi-select by
 * long press, with each mode shown as an action mode in the hosting FActivity_Base. Refresh, more
 * and cancel go through UpdateSync_Interface, and selection work goes through
 * MultipleOption_Interface; both must be set by the subclass before the list receives gestures.
 * isUpdating and isMultipleChoice record which mode is active, and mActivity.mActionMode being
 * non-null blocks starting another. onActionModeFinished undoes whichever mode was running,
 * re-enables swipe and restores the list's choice mode.
 */
package com.velterix.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velterix.lib.Global;

import net.velterix.newsgroup.R;

public class FragmentList_Base extends Fragment_Base{
	
	/**
	 * True from the start of a pull refresh until Update_Cancel; while set, item clicks are
	 * ignored and further refreshes return at once.
	 */
	protected boolean isUpdating=false;
	protected boolean MoreLoading=false;
	
	/**
	 * Governs whether swipe refresh is enabled at creation and again after an action mode ends.
	 */
	private boolean PullRefresh_Enable=true;
	
	protected ListView LV_MyList;
	protected Spinner SP_Spinner;
	
	protected UpdateSync_Interface mUpdateSync_Interface;
	
	/**
	 * onPullRefresh returns whether an update actually started; Update_Cancel is called whenever
	 * the refresh ends or is cancelled here.
	 */
	public interface UpdateSync_Interface {
	       
	   boolean onPullRefresh();
	   
	   boolean onMore();
	   
	   void Update_Cancel();
	}	
	
	protected void SetUpdateSync_Interface(UpdateSync_Interface _UpdateSync_Interface)
	{
		mUpdateSync_Interface=_UpdateSync_Interface;
	}
	
	protected MultipleOption_Interface mMultipleOption_Interface;	
	/**
	 * Implemented by the subclass to keep the selection state; the base class shows SelectedCount
	 * as the mode title after clicks and all-choice toggles.
	 */
	public interface MultipleOption_Interface {		      
		
		   boolean EnterMultipleChoiceMode(int position);
		   
		   boolean onActionItemClicked_MultipleOption(MenuItem item);	
		   
		   void onCreateActionMode_MultipleOption(Menu menu);
		   
		   void AllChoice(boolean isAllChoic);
		   
		   void ListItemClick(int position);
		   
		   void ExitMultipleChoiceMode();
		   
		   void onItemSelected(int resId);
	      
	}

    protected void SetMultipleOption_Interface(MultipleOption_Interface _MultipleOption_Interface)
	{
		mMultipleOption_Interface=_MultipleOption_Interface;
	}

	
	protected boolean isMultipleChoice;
	/**
	 * Flipped by the "All" action item, and reset to false on each new long-press selection.
	 */
	private boolean isAllChoice=false;
	
	
	protected String LastUpdateTime="";
	/**
	 * Shown as the multi-select title; the base class only reads it.
	 */
	protected int SelectedCount=0;
	
	protected void MultipleOption(int resId,int StringResId) 
	{
		MultipleOption(resId,getString(StringResId));
	}	
	
	/**
	 * Asks for confirmation, with Title inserted into the message; only OK passes resId to
	 * onItemSelected, and Cancel simply closes the dialog.
	 */
	protected void MultipleOption(final int resId,String Title) 
	{
		AlertDialog.Builder ab=new AlertDialog.Builder(mActivity).
		setTitle(R.string.str_Warning).
		setMessage(getString(R.string.str_MultipleOption_Message, Title))
		.setPositiveButton(R.string.str_OK, new DialogInterface.OnClickListener() { //设置一个PositiveButton
    
        public void onClick(DialogInterface dialog, int which) {  
        	mMultipleOption_Interface.onItemSelected(resId);
        }  
    }); 
           
		ab.setNegativeButton(R.string.str_Cancel, null);  
		ab.show();
	}
    
	
	
	/**
	 * Swipe is disabled while any action mode is open, so a pull cannot start a refresh mode on
	 * top of it.
	 */
	public void onActionModeStarted(ActionMode mode) 
	{
      swipeLayout.setEnabled(false);
	}
	
    /**
     * Handles both the refresh mode and the multi-select mode, checking each flag in turn.
     */
    public void onActionModeFinished(ActionMode mode) 
    {
    	 super.onActionModeFinished(mode);
    	 
    	 
    	 if(isMultipleChoice)
    	 {    	 
    		 ExitMultipleChoiceMode();
    	 }
    	 
    	 if(isUpdating)
    	 {
    		 Update_Cancel();
    	 }
    	 if(PullRefresh_Enable)
    	 {
    		 swipeLayout.setEnabled(true); 
    	 }

    	 // Single pane uses no choice highlighting, while two pane keeps the selected row checked
    	 // beside the detail pane.
    	 LV_MyList.setChoiceMode(isSinglePane()?AbsListView.CHOICE_MODE_NONE:AbsListView.CHOICE_MODE_SINGLE);
    	 
    	 
    	 
    }
	
	/**
	 * Leaves multi-select when the fragment returns to the foreground, for example after another
	 * screen was shown.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		if(isMultipleChoice)
		{
			ExitMultipleChoiceMode();
		}
	}
    
	/**
	 * Ends the action mode first, then clears the all-choice state through the interface.
	 */
	private void ExitMultipleChoiceMode() 
	{
		ExitActionMode();
		isMultipleChoice=false;
		mMultipleOption_Interface.AllChoice(false);
		mMultipleOption_Interface.ExitMultipleChoiceMode();
	}

	/**
	 * Returns true when already updating or when the update started, and false when another action
	 * mode is open or the interface declines.
	 */
	protected boolean onPullRefresh()
 	{   
		if(isUpdating)
			return true;
		
		// Only one action mode at a time, so the swipe spinner is stopped and the pull is ignored.
		if(mActivity.mActionMode!=null)
		{
			swipeLayout.setRefreshing(false);
			return false;
		}
			
		

        // Flags and spinner are set before entering the mode so that clicks are blocked while the
        // mode opens.
        isUpdating=true;
        swipeLayout.setRefreshing(true);
        
        LV_MyList.clearChoices();
        
    	if(EnterActionMode(mCallback_UpdateSync))
    	{
    		
            // Subtitle shows LastUpdateTime formatted by Global.getString_LocaleTime.
            if(mUpdateSync_Interface.onPullRefresh())
            {
            	mActivity.mActionMode.setSubtitle(getString(R.string.str_LastUpdate)+
    			Global.getString_LocaleTime(LastUpdateTime));
				return true;
            }
            // The interface declined, so the mode and spinner opened above are undone.
            Update_Cancel();
    	}
    	
		return false;

	}
	
	/**
	 * Clears isUpdating before telling the interface, so a later onActionModeFinished does not
	 * cancel a second time.
	 */
	protected void Update_Cancel()
	{
    	ExitActionMode();
       isUpdating=false;
       swipeLayout.setRefreshing(false);
       
       mUpdateSync_Interface.Update_Cancel();
	}
	
	private SwipeRefreshLayout swipeLayout;
	private View rootView;
    /**
     * Default does nothing; subclasses override it for taps outside multi-select.
     */
    protected void ListItemClick(int position)
    {
    	
    }   
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		
		rootView = inflater.inflate(R.layout.activity_listview, container, false);

		SP_Spinner=(Spinner)rootView.findViewById(R.id.SP_Charset);
		
		swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){

			@Override
			public void onRefresh() {				
				onPullRefresh();
			}			
		});
		
		LV_MyList=(ListView)rootView.findViewById(R.id.LV_MyList);
        // Same choice mode rule as in onActionModeFinished.
        LV_MyList.setChoiceMode(isSinglePane()?AbsListView.CHOICE_MODE_NONE:AbsListView.CHOICE_MODE_SINGLE);
		
        // Subclass hook, called after the list exists but before its listeners are set.
        onMyCreateView(rootView);
        
		
		LV_MyList.setOnScrollListener(new AbsListView.OnScrollListener() 
		{
			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{
				// Checked only when scrolling stops. With 20 items, last visible position 19
				// equals 20-1, so onMore is asked for the next page; an empty list also matches,
				// since -1 equals 0-1.
				if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
				{
					// 当滑动到最下端时开始加载下一页数据
					if(view.getLastVisiblePosition()==view.getCount()-1)
					{
						mUpdateSync_Interface.onMore();
					}
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {


			}
			
		});
		
		
		
		LV_MyList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		 {
			 
     	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
     	    {
     	    	 // Taps are ignored during an update.
     	    	 if(!isUpdating)
     	    	 {  
     	    		 if(isMultipleChoice)
     	    		 {
     	    			mMultipleOption_Interface.ListItemClick(position);
     	    			mActivity.mActionMode.setTitle(""+SelectedCount);
     	    		 }
     	    		 else
     	    		 {
     	    			 ListItemClick(position);
     	    		 }
     	    	 }
     	     }
         });
						         
		// Starts multi-select only when no action mode is open. isMultipleChoice is set before
		// asking the interface and reset if it refuses, and a true return consumes the press so no
		// click follows.
		LV_MyList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
								
				if(mActivity.mActionMode==null)
				{
					isAllChoice=false;
					mMultipleOption_Interface.AllChoice(isAllChoice);								

				    isMultipleChoice=true;
					LV_MyList.clearChoices();
					if(mMultipleOption_Interface.EnterMultipleChoiceMode(position))
					{
						return EnterActionMode(mCallback_MultipleChoice);
					}
					else
					{
					    isMultipleChoice=false;
					}					
				}
		  		return false; 
			}
		 });
		
	
		// Applied last, after listeners are set.
		swipeLayout.setEnabled(PullRefresh_Enable);
		
		return rootView;
	}
	
	/**
	 * Returns super's result; on success the list loses its highlight mode 300 ms later.
	 */
	@Override
	public boolean EnterActionMode(ActionMode.Callback callback)
	{
		if(super.EnterActionMode(callback))
		{
			
			// On the UI thread, and only while the mode is still open: onActionModeFinished
			// restores the choice mode.
			LV_MyList.postDelayed(new Runnable(){

				public void run() {
					if(mActivity.mActionMode!=null)
			        LV_MyList.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
					
				}
				
			}, 300);
			
			return true;
		}
		return false;
	}
	
		
	
	protected boolean onMyCreateView(View rootView)
	{
		return true;
	}
	
	/**
	 * Shared by every multi-select session; the title shows SelectedCount.
	 */
	private ActionMode.Callback mCallback_MultipleChoice = new ActionMode.Callback() {

	      @Override
	      public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	    	  // Called each time the action mode is shown. Always called after
	    	  // onCreateActionMode, but
	    	  // may be called multiple times if the mode is invalidated.

	    	  Global.LogV("onPrepareActionMode MultipleChoice");


	          return false; // Return false if nothing is done
	        
	      }

	      // Called when the user exits the action mode
	      @Override
	      public void onDestroyActionMode(ActionMode mode) {
	            Global.LogV("onDestroyActionMode MultipleChoice");
	      
	      }

	      @Override
	      public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	         // called when the action mode is created; startActionMode() was called
	            
	    	  Global.LogV("onCreateActionMode MultipleChoice");
	    	  
	    	  mode.setTitle(""+SelectedCount);
	    	  mode.setSubtitle("");
	    	  // The fixed "All" item with id 82 is added before the subclass adds its own items.
	    	  menu.add(0, 82, 0,"All").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    	  mMultipleOption_Interface.onCreateActionMode_MultipleOption(menu);
	         return true;
	      }

	      @Override
	      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	         // Called when the user selects a contextual menu item
	          Global.LogV("onActionItemClicked MultipleChoice:"+item.getItemId());
	          
	          // The subclass sees each item first and can stop default handling by returning
	          // false.
	          if(mMultipleOption_Interface.onActionItemClicked_MultipleOption(item)==false)
	        	  return false;
	          
	          
	    	  switch (item.getItemId()) {
	          // The charset item opens the charset spinner.
	          case Global.MENU_ID_Charset:
	            { 
	            	SP_Spinner.performClick();
	              break;
	            }
	    	  // Toggles all-choice and refreshes the count.
	    	  case 82:
	    	  {
	    		  isAllChoice=!isAllChoice;
	    		  mMultipleOption_Interface.AllChoice(isAllChoice);
	    		  mActivity.mActionMode.setTitle(""+SelectedCount);
	    		  break;
	    	  }
	    	  // Any other item, including the subclass's, goes through the confirmation dialog.
	    	  default:
	    	  {
                MultipleOption(item.getItemId(),item.getTitle().toString());
	    	  }
	    	  
	          }
	          
	        // Returning false leaves the mode open; it ends only through Back or ExitActionMode.
	        return false;
	      }
	    };
	    
	    
	    
	    
	    /**
	     * Mode shown during pull refresh, with a single Cancel item.
	     */
	    private ActionMode.Callback mCallback_UpdateSync = new ActionMode.Callback() {

		      @Override
		      public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		    	  // Called each time the action mode is shown. Always called after
		    	  // onCreateActionMode, but
		    	  // may be called multiple times if the mode is invalidated.

		    	  Global.LogV("onPrepareActionMode");


		          return false; // Return false if nothing is done
		        
		      }

		      // Called when the user exits the action mode
		      @Override
		      public void onDestroyActionMode(ActionMode mode) {
		    	  Global.LogV("onDestroyActionMode");

		      }

		      @Override
		      public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		         // called when the action mode is created; startActionMode() was called
		            
		    	  Global.LogV("onCreateActionMode");
		    	  
		    	  mode.setTitle(R.string.str_TipUpdate);
		          
		          // Item id 46 is the only one handled in onActionItemClicked below.
		          menu.add(0, 46, 0, R.string.str_Cancel);

		          return true;
		      }

		      @Override
		      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		         // Called when the user selects a contextual menu item
		    	  Global.LogV("onActionItemClicked:"+item.getItemId());
		        
		    	  switch (item.getItemId()) {
		          case 46: {
		        	  // Update_Cancel runs before finish, so isUpdating is already false when the
		        	  // mode-finished callbacks arrive.
		        	  Update_Cancel();
		        	  mode.finish();
		            break;
		          }
		        
		           
		    	  }

		        return false;
		      }
		    };    
	
	
}
