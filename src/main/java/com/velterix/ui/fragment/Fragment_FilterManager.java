/*
 * Lists the saved news filters and is the entry point for creating, opening, deleting, importing
 * and exporting them. The list comes from NNTPUtils' List_NewsFilter and is reloaded on every
 * resume. Creating or opening a filter sets or clears myApp.Cur_NewsFilter before handing off to
 * Fragment_FilterInfo, which reads that field to decide between new and edit. Deletes and imports
 * go through myApp and then redraw the list.
 */
package com.velterix.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velterix.lib.Adapter_Object;
import com.velterix.lib.DatabaseHelper;
import com.velterix.lib.Global;
import com.velterix.lib.NNTPUtils;
import com.velterix.lib.NewsFilter;
import com.velterix.ui.Fragment_Base;

import net.velterix.newsgroup.R;

public class Fragment_FilterManager extends Fragment_Base {

	EditText ET_KeyWord;
	Button BT_Next;
	LinearLayout LL_Filter;
	TextView TV_TopInfo;
	TextView TV_Answer;

	String strKeyWord = "MyGroups";
	private ListView LV_MyList;
	
	/**
	 * Placeholder text shown in the name field until the user first taps or focuses it.
	 */
	private static final String DefaultFilterName = "Filter_Name";
	Adapter_Object listItemAdapter;
	boolean isBackEnable = true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
	    View v = inflater.inflate(R.layout.activity_newsgroup_select, container, false);

	    ET_KeyWord = (EditText) v.findViewById(R.id.ET_KeyWord);
	    ET_KeyWord.setText(DefaultFilterName);
	    // Click and focus-gain run the same check, so the placeholder is swapped for the "Filter_"
	    // prefix however the field is entered. Selection 7 puts the cursor after that
	    // seven-character prefix.
	    ET_KeyWord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ET_KeyWord.getText().toString().equals(DefaultFilterName)) {
					ET_KeyWord.setText("Filter_");
					ET_KeyWord.setSelection(7);
				}
			}
		});
	    
	    ET_KeyWord.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (ET_KeyWord.getText().toString().equals(DefaultFilterName)) {
						ET_KeyWord.setText("Filter_");
						ET_KeyWord.setSelection(7);
					}
				}
			}
		});
	    
	    BT_Next = (Button) v.findViewById(R.id.BT_Refresh);
        BT_Next.setOnClickListener(OnClick_Next);
	    
	    TV_TopInfo = (TextView) v.findViewById(R.id.TV_TopInfo);
	    TV_TopInfo.setText(R.string.str_CreateFilter);
	    TV_Answer = (TextView) v.findViewById(R.id.TV_Answer);
	    
        LL_Filter = (LinearLayout)v.findViewById(R.id.LL_Filter);
        
        LV_MyList = (ListView) v.findViewById(R.id.LV_MyList);
        LV_MyList.setOnItemClickListener(Classify_OnClick);
        LV_MyList.setOnItemLongClickListener(Classify_OnLongClick);
        
        listItemAdapter = new Adapter_Object( mActivity, R.layout.mlist_item_news,
				R.id.TV_Title, R.id.TV_From, R.id.IV_State, R.id.TV_Info, R.id.TV_Date, R.id.IV_Watch);
		
		LV_MyList.setAdapter(listItemAdapter);
	    // Rows stay highlighted only when this list shares the screen with the detail pane.
	    LV_MyList.setChoiceMode( isSinglePane() ? ListView.CHOICE_MODE_NONE : ListView.CHOICE_MODE_SINGLE );
	    
		getActionBar().setTitle(R.string.str_FilterManager);
		FragmentSetTitle(R.string.str_FilterManager);
	    
	    return v;
	}
	

	@Override
	public void onResume() {
		 super.onResume();
	     // Reloading on every resume keeps the list current after the detail pane saves a filter.
	     FragmentRefresh(null);
	}
	
	private View.OnClickListener OnClick_Next = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clearing the current filter makes Fragment_FilterInfo treat this as a new filter and
			// use the typed text as its name.
			myApp.Cur_NewsFilter=null;
			FragmentCallBack(Fragment_FilterInfo.class,ET_KeyWord.getText().toString());
		}
	};
	
	@Override
	public boolean FragmentRefresh(Object callBackObj) {
		listItemAdapter.SetList_Filter(NNTPUtils.getInstance().List_NewsFilter);
		ListNewsFilter_Refresh();
		return super.FragmentRefresh(callBackObj);
	}

	private AdapterView.OnItemClickListener Classify_OnClick = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> adapterView, View v, int position,long id) {
			
			Object o = listItemAdapter.getItem(position);
			// Only NewsFilter rows open the editor, and the exact class is compared, so subclasses
			// are skipped.
			if (o.getClass() == NewsFilter.class) {
				NewsFilter e = (NewsFilter) o;
				myApp.Cur_NewsFilter = e;
				// The editor fills itself from Cur_NewsFilter, so the Subject passed here is not
				// used for its fields.
				FragmentCallBack(Fragment_FilterInfo.class,e.Subject);
			}
		}
	};

	private AdapterView.OnItemLongClickListener Classify_OnLongClick = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View v, int position,	long id) {
			// The open detail pane is closed first, so it cannot keep showing a filter about to be
			// deleted.
			FragmentCallBack(null,"",FLAG_CloseSubFragment);
			Object o = listItemAdapter.getItem(position);
			if (o.getClass() == NewsFilter.class) {
				final NewsFilter e = (NewsFilter) o;
				new AlertDialog.Builder(mActivity).setTitle(R.string.str_Warning).setMessage(
						getResources().getString(R.string.str_ReMove_Message, e.Name)).setPositiveButton(
								R.string.str_OK,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int which) {
								// After the delete, myApp reloads the filters before the list is
								// redrawn, so the removed entry disappears.
								DatabaseHelper.getInstance(null).Delete_Filter(e);
								myApp.Update_Filter();
								ListNewsFilter_Refresh();
							}
						}).setNegativeButton(R.string.str_Cancel, null).show();
			}
				

			// Returning true consumes the long press, so the normal item click does not also open
			// the editor.
			return true;
		}
	};
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		AddMenuItem(menu,Global.MENU_ID_Import,Menu.NONE,R.string.str_Import,MenuItem.SHOW_AS_ACTION_NEVER);
		AddMenuItem(menu,Global.MENU_ID_Export,Menu.NONE,R.string.str_Export,MenuItem.SHOW_AS_ACTION_NEVER);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			case Global.MENU_ID_Import:
				// The list is redrawn only when the import succeeds.
				if (myApp.Import_Config()){
	        		ListNewsFilter_Refresh();
	        		Global.showTextToast(mActivity,R.string.str_Success);
	        	}else
	        		Global.showTextToast( mActivity,R.string.str_Failure);
				break;
				
			case Global.MENU_ID_Export:
				if (myApp.Export_Config())
	        		Global.showTextToast( mActivity,R.string.str_Success);
	        	else
	        		Global.showTextToast( mActivity,R.string.str_ImportFailure);
				break;
		}
			
		return super.onOptionsItemSelected(item);
	}

	private void ListNewsFilter_Refresh() {
        
        TV_Answer.setText("");
		// The count message is shown only for a non-empty list; otherwise the text stays cleared.
		if (NNTPUtils.getInstance().List_NewsFilter.size() > 0)
        	TV_Answer.setText(getResources().getString(R.string.str_Filter_Exist,
                	""+NNTPUtils.getInstance().List_NewsFilter.size()));
		
		// The list is handed to the adapter again before notifying, so the adapter always shows
		// the current List_NewsFilter object.
		listItemAdapter.SetList_Filter(NNTPUtils.getInstance().List_NewsFilter);
		listItemAdapter.notifyDataSetChanged();
	}
}
