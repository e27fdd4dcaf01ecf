/*
 * Shows the current server's List_MyGroup in a draggable list, lets the user fetch the server's
 * groups filtered by a keyword, and adds or removes a group from that list when its row is tapped.
 * onCreateView wires the views, listeners and one shared adapter, then ListServer_Refresh fills
 * the adapter from myApp.Cur_ServerInfo. The refresh button starts Update_List_AllGroup, which
 * fetches groups on a background thread into tmpGroupList and hands them to the same adapter on
 * the UI thread. Dragging a group rewrites the stored order number of every row, and the Import
 * and Export menu items load or save the configuration.
 */
package com.velterix.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velterix.lib.Adapter_Object;
import com.velterix.lib.DatabaseHelper;
import com.velterix.lib.DraggableListView;
import com.velterix.lib.Global;
import com.velterix.lib.GroupInfo;
import com.velterix.lib.NNTPUtils;
import com.velterix.lib.ServerInfo;
import com.velterix.ui.Fragment_Base;

import java.util.ArrayList;

import net.velterix.newsgroup.R;

public class Fragment_GroupManager extends Fragment_Base {
	/**
	 * The hint text also acts as a sentinel: if the field still holds it, a refresh sends an empty
	 * keyword, and clicking or focusing the field clears it.
	 */
	private static final String DefaultFilter = "For example:alt.books";//过滤条件;
	EditText ET_KeyWord;
	Button BT_Refresh;
	TextView TV_TopInfo;
	TextView TV_Answer;
	private DraggableListView LV_MyList;

	/**
	 * Overwritten by every refresh click before it is used.
	 */
	String strKeyWord="MyGroups";
	Adapter_Object listItemAdapter;

	private DraggableListView.DropListener onDrop = new DraggableListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// A move is done as remove then insert, so dragging index 3 to 0 shifts the rows that
			// were at 0, 1 and 2 down to 1, 2 and 3.
			Object item = listItemAdapter.getItem(from);
			listItemAdapter.remove(item);
			listItemAdapter.insert(item, to);
			listItemAdapter.notifyDataSetChanged();
			// Only the moved item's class is checked; the loop then casts every row to GroupInfo.
			if (item.getClass() == GroupInfo.class){
				// Persist the new order of all groups
				for(int i=0;i<listItemAdapter.getCount();i++) {
					GroupInfo g=(GroupInfo)listItemAdapter.getItem(i);
					DatabaseHelper.getInstance(null).UpdateOrderNum_Group(g,i);
				}
			}
		}
	};

	private DraggableListView.RemoveListener onRemove = new DraggableListView.RemoveListener() {
		@Override
		public void remove(int which) {
			// The row is removed from the adapter only; this listener writes nothing to the
			// database.
			listItemAdapter.remove(listItemAdapter.getItem(which));
		}
	};

	private View.OnClickListener OnClick_Refresh = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			strKeyWord = ET_KeyWord.getText().toString().toLowerCase();
			// equalsIgnoreCase still matches the mixed-case hint after the lowercasing above.
			if (strKeyWord.equalsIgnoreCase(DefaultFilter))strKeyWord="";
			// A new task is created on each click because an AsyncTask instance can be executed
			// only once.
			new Update_List_AllGroup().execute(strKeyWord);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_newsgroup_select, container,false);
		ET_KeyWord=(EditText)view.findViewById(R.id.ET_KeyWord);
		BT_Refresh=(Button) view.findViewById(R.id.BT_Refresh);
		BT_Refresh.setOnClickListener(OnClick_Refresh);
		TV_TopInfo=(TextView)view.findViewById(R.id.TV_TopInfo);
		TV_Answer=(TextView)view.findViewById(R.id.TV_Answer);
		LV_MyList = (DraggableListView)view.findViewById(R.id.LV_MyList);
		LV_MyList.setOnItemClickListener(Classify_OnClick);

		LV_MyList.setDropListener(onDrop);
		LV_MyList.setRemoveListener(onRemove);

		listItemAdapter=new Adapter_Object(mActivity, R.layout.mlist_item_news, R.id.TV_Title,
				R.id.TV_From, R.id.IV_State, R.id.TV_Info, R.id.TV_Date,R.id.IV_Watch
		);
		LV_MyList.setAdapter(listItemAdapter);
		// In single-pane layouts no row stays selected; with two panes the tapped row stays
		// checked.
		LV_MyList.setChoiceMode(isSinglePane() ?AbsListView.CHOICE_MODE_NONE:AbsListView.CHOICE_MODE_SINGLE);
		FragmentRefresh(null);
		return view;
	}

	@Override
	public boolean FragmentRefresh(Object Param) {
		ListServer_Refresh();
		// The action bar and the fragment title both show the current server's host.
		getActionBar().setTitle(myApp.Cur_ServerInfo.Host);
		FragmentSetTitle(myApp.Cur_ServerInfo.Host);
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Only the main or single pane adds Import and Export, so the items appear once when two
		// panes are shown.
		if (!isMainPaneOrSinglePane)return;
		AddMenuItem(menu, Global.MENU_ID_Import, 1, R.string.str_Import, MenuItem.SHOW_AS_ACTION_NEVER);
		AddMenuItem(menu, Global.MENU_ID_Export, 2, R.string.str_Export, MenuItem.SHOW_AS_ACTION_NEVER);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (!isMainPaneOrSinglePane)return super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case Global.MENU_ID_Import:
				if (myApp.Import_Config()){
					// The selected server index is reset before the list is rebuilt from the
					// imported configuration.
					myApp.Index_ServerSelected=0xffff;
					ListServer_Refresh();
					Global.showTextToast(mActivity, R.string.str_Success);
				}
				else Global.showTextToast(mActivity, R.string.str_Failure);
				break;
			case Global.MENU_ID_Export:
				if (myApp.Export_Config())
					Global.showTextToast(mActivity, R.string.str_Success);
				else Global.showTextToast(mActivity,R.string.str_ImportFailure);
				break;
		}
		// The superclass is called even after an item has been handled here.
		return super.onOptionsItemSelected(item);
	}



	/**
	 * Each call puts the hint back in the filter field, installs the field's listeners again,
	 * shows the group count, rebinds the adapter to the current server's list and turns on the
	 * IV_Drop drag handle.
	 */
	private void ListServer_Refresh() {
		ServerInfo cServerInfo = myApp.Cur_ServerInfo;
		TV_TopInfo.setText(R.string.str_Info_GroupFilter);
		ET_KeyWord.setText(DefaultFilter);
		ET_KeyWord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ET_KeyWord.getText().toString().equals(DefaultFilter))ET_KeyWord.setText("");
			}
		});
		ET_KeyWord.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && ET_KeyWord.getText().toString().equals(DefaultFilter))
					ET_KeyWord.setText("");
			}
		});
		TV_Answer.setText(getString(R.string.str_Group_Exist, ""+cServerInfo.List_MyGroup.size()));
		listItemAdapter.SetList_GroupInfo(cServerInfo.List_MyGroup);
		listItemAdapter.setDropisEnable(R.id.IV_Drop);
		listItemAdapter.notifyDataSetChanged();
	}

	/**
	 * Written in doInBackground and read in onPostExecute, which runs on the UI thread after the
	 * background work.
	 */
	private ArrayList<GroupInfo> tmpGroupList = null;
	private class Update_List_AllGroup extends AsyncTask<String, Object, Integer> {
		@Override
		protected void onPreExecute() {
			// The button stays disabled until onPostExecute, so a second fetch cannot start while
			// one is running.
			BT_Refresh.setEnabled(false);
			TV_Answer.setText(R.string.str_PleaseWait);
		}
		@Override
		protected Integer doInBackground(String... params) {
			ServerInfo cServerInfo = myApp.Cur_ServerInfo;
			tmpGroupList= NNTPUtils.getInstance().NNTP_Get_ListAllGroups(cServerInfo, params[0]);
			return 0;
		}
		@Override
		protected void onProgressUpdate(Object... values) {
		}
		@Override
		protected void onPostExecute(Integer result) {
			// A non-empty result replaces the displayed list; an empty one leaves the list
			// unchanged and shows the server's last reply text instead.
			if (tmpGroupList.size()>0) {
				listItemAdapter.SetList_GroupInfo(tmpGroupList);
				listItemAdapter.notifyDataSetChanged();
				TV_Answer.setText(getString(R.string.str_Group_Exist, ""+tmpGroupList.size()));
			}else TV_Answer.setText(NNTPUtils.getInstance().GetReplyString().trim());
			BT_Refresh.setEnabled(true);
		}
	}

	private AdapterView.OnItemClickListener Classify_OnClick =  new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			Object o = listItemAdapter.getItem(position);
			// Tapping a group in the list toggles it: removal first asks for confirmation, while
			// adding happens at once; isMyGroup is updated in both cases so the redrawn row shows
			// its new state.
			if (o.getClass() == GroupInfo.class) {
				final GroupInfo g = (GroupInfo) o;
				if (g.isMyGroup) {
					new AlertDialog.Builder(mActivity).setTitle(R.string.str_Warning)
							.setMessage(getResources().getString(R.string.str_ReMove_Message,
									g.getGroupName()))
							.setPositiveButton(R.string.str_OK, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									myApp.RemoveFor_MyGroups(g);
									g.isMyGroup=false;
									listItemAdapter.notifyDataSetChanged();
								}
							})
							.setNegativeButton(R.string.str_Cancel, null).show();
				}else{
					myApp.AddTo_MyGroups(g);
					g.isMyGroup=true;
					listItemAdapter.notifyDataSetChanged();
				}
			}
		}
	};

}
