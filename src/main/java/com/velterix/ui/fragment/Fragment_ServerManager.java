/*
 * Lists the NNTP servers held in myApp.List_Server in a draggable list and lets the user add,
 * open, edit, reorder, delete, import and export them. A host typed in ET_KeyWord, with an
 * optional port, is sent as a "host:port" string to Fragment_ServerInfo. Tapping a row stores that
 * server in myApp.Cur_ServerInfo and opens Fragment_GroupManager. The context menu saves the
 * long-pressed row in SelectedServer, which onContextItemSelected and the delete dialog read
 * later. ListServer_Refresh pushes List_Server into the adapter and the count label after each
 * change.
 */
package com.velterix.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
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
import com.velterix.lib.ServerInfo;
import com.velterix.ui.Fragment_Base;

import net.velterix.newsgroup.R;

public class Fragment_ServerManager extends Fragment_Base {
	/**
	 * Placeholder host shown at start; the click and focus handlers swap it for the bare "news."
	 * prefix.
	 */
	private static final String DefaultHost = "news.Host.com";
	EditText ET_KeyWord;
	Button BT_Refresh;
	TextView TV_TopInfo;
	TextView TV_Answer;
	private DraggableListView LV_MyList;
	Adapter_Object listItemAdapter;
	/**
	 * Row whose context menu was opened last; the edit and delete handlers act on it.
	 */
	private ServerInfo SelectedServer = null;

	private View.OnClickListener OnClick_Refresh = new View.OnClickListener() {
		public void onClick(View view) {
			String host = ET_KeyWord.getText().toString().trim();
			// A length over 5 rejects the bare "news." prefix, which is exactly 5 characters.
			if (host.length() > 5) {
				// default NNTP port, used when the entry has none
				host += ":119";
				// Splitting after the append keeps a port the user typed: "news.a.org:563" becomes
				// "news.a.org:563:119", so index 1 is "563"; without a port, index 1 is "119".
				String[] HostArray = host.split(":");
				host = HostArray[0];
				String port = HostArray[1];
				// Clearing the current server means Fragment_ServerInfo gets no existing entry,
				// only the host:port string.
				myApp.Cur_ServerInfo = null;
				FragmentCallBack(Fragment_ServerInfo.class, host + ":" + port);
			}
		}
	};

	private DraggableListView.DropListener onDrop = new DraggableListView.DropListener() {
		public void drop(int from, int to) {
			// Moves the item by removing it and reinserting it at the target position, then
			// redraws.
			Object item = listItemAdapter.getItem(from);
			listItemAdapter.remove(item);
			listItemAdapter.insert(item, to);
			listItemAdapter.notifyDataSetChanged();

			// After a server is moved, every row's order number is rewritten to its new index,
			// e.g. dragging row 0 to 2 in A,B,C gives B,C,A stored as 0,1,2.
			if (item.getClass() == ServerInfo.class) {
				for (int i = 0; i < listItemAdapter.getCount(); i++) {
					DatabaseHelper.getInstance(null).UpdateOrderNum_Host(
							(ServerInfo) listItemAdapter.getItem(i), i);
				}
			}
		}
	};

	private DraggableListView.RemoveListener onRemove = new DraggableListView.RemoveListener() {
		public void remove(int which) {
			// Removes the row from the adapter only; no database call is made here.
			listItemAdapter.remove(listItemAdapter.getItem(which));
		}
	};

	private AdapterView.OnItemClickListener Classify_OnClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position indexes List_Server directly, so the adapter rows must follow that
			// list's order.
			myApp.Cur_ServerInfo = myApp.List_Server.get(position);
			FragmentCallBack(Fragment_GroupManager.class, "");
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.activity_newsgroup_select, container, false);

		ET_KeyWord = (EditText) rootView.findViewById(R.id.ET_KeyWord);
		ET_KeyWord.setText(DefaultHost);
		// Tapping or focusing the field while it still shows the placeholder leaves just "news."
		// with the cursor at its end (position 5), ready for the rest of the name.
		ET_KeyWord.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String host = ET_KeyWord.getText().toString();
				if (host.equals(DefaultHost)) {
					ET_KeyWord.setText("news.");
					ET_KeyWord.setSelection(5);
				}
			}
		});
		ET_KeyWord.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					String host = ET_KeyWord.getText().toString();
					if (host.equals(DefaultHost)) {
						ET_KeyWord.setText("news.");
						ET_KeyWord.setSelection(5);
					}
				}
			}
		});

		BT_Refresh = (Button) rootView.findViewById(R.id.BT_Refresh);
		BT_Refresh.setOnClickListener(OnClick_Refresh);
		TV_TopInfo = (TextView) rootView.findViewById(R.id.TV_TopInfo);
		TV_TopInfo.setText(R.string.str_AddServer);

		TV_Answer = (TextView) rootView.findViewById(R.id.TV_Answer);
		LV_MyList = (DraggableListView) rootView.findViewById(R.id.LV_MyList);

		LV_MyList.setOnItemClickListener(Classify_OnClick);
		LV_MyList.setDropListener(onDrop);
		LV_MyList.setRemoveListener(onRemove);

		// ListServer_Refresh later fills this adapter with servers and turns on the IV_Drop drag
		// handle.
		listItemAdapter = new Adapter_Object(mActivity,
				R.layout.mlist_item_news, R.id.TV_Title, R.id.TV_From,
				R.id.IV_State, R.id.TV_Info, R.id.TV_Date, R.id.IV_Watch);
		LV_MyList.setAdapter(listItemAdapter);

		LV_MyList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				// Closes any open sub-fragment before the menu is built, then records the pressed
				// server for the menu handlers.
				FragmentCallBack(null, "", FLAG_CloseSubFragment);
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				int index = info.position;
				SelectedServer = myApp.List_Server.get(index);
				menu.setHeaderIcon(android.R.drawable.ic_dialog_alert);
				menu.setHeaderTitle(SelectedServer.Host);
				// Item id 1 means Edit here and is handled as case 1 in onContextItemSelected.
				menu.add(0, 1, 1, R.string.str_Edit);
				menu.add(0, Global.MENU_ID_Delete, 2, R.string.str_Delete);
			}
		});
		// In single-pane layout no row stays checked; otherwise one row can stay checked.
		LV_MyList.setChoiceMode(isSinglePane() ? AbsListView.CHOICE_MODE_NONE
				: AbsListView.CHOICE_MODE_SINGLE);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sets the change flag before asking the application to rebuild List_Server, then
		// refreshes with a null flag so row 0 is selected.
		myApp.HasChange_Server = true;
		myApp.Update_ListServer();
		FragmentRefresh(null);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:// Edit
			myApp.Cur_ServerInfo = SelectedServer;
			String host = myApp.Cur_ServerInfo.Host;
			int port = myApp.Cur_ServerInfo.Port;
			// Edit sends the stored host and port, e.g. "news.a.org:119", with Cur_ServerInfo set
			// to the chosen server.
			FragmentCallBack(Fragment_ServerInfo.class, host + ":" + port);
			break;
		case Global.MENU_ID_Delete:// delete
			// Deletion waits for OK; it then removes the server from the database and from
			// List_Server and redraws the list. Cancel does nothing.
			AlertDialog.Builder Dlg_Warning = new AlertDialog.Builder(
					mActivity);
			Dlg_Warning
					.setTitle(R.string.str_Warning)
					.setMessage(
							getResources().getString(
									R.string.str_ReMove_Message,
									SelectedServer.Host))
					.setPositiveButton(R.string.str_OK,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									DatabaseHelper.getInstance(null)
											.Delete_Host(SelectedServer);
									myApp.List_Server
											.remove(SelectedServer);
									ListServer_Refresh();
								}
							}).setNegativeButton(R.string.str_Cancel, null)
					.show();
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean FragmentRefresh(Object pflag) {
		ListServer_Refresh();
		int idx_Server = 0;
		if (pflag != null) {
			String flag = pflag.toString();
			// A non-null flag is parsed to a row index, so "3" selects row 3; null keeps row 0. No
			// selection is made on an empty list.
			idx_Server = Global.GetInteger(flag);
		}

		if (!listItemAdapter.isEmpty()) {
			LV_MyList.setSelection(idx_Server);
		}
		getActionBar().setTitle(R.string.str_GroupManager);
		FragmentSetTitle(R.string.str_GroupManager);
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.clear();
		AddMenuItem(menu, Global.MENU_ID_Import, 1, R.string.str_Import, MenuItem.SHOW_AS_ACTION_NEVER);
		AddMenuItem(menu, Global.MENU_ID_Export, 2, R.string.str_Export, MenuItem.SHOW_AS_ACTION_NEVER);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String host;
		switch (item.getItemId()) {
		// Id 1 repeats the add-button logic, including the default port and the length check.
		case 1:// Add
		{
			host = ET_KeyWord.getText().toString().trim();
			if (host.length() > 5) {
				host += ":119";
				String[] HostArray = host.split(":");
				host = HostArray[0];
				String port = HostArray[1];
				myApp.Cur_ServerInfo = null;
				FragmentCallBack(Fragment_ServerInfo.class, host + ":" + port);
			}
		}
			break;
		case Global.MENU_ID_Import:// 导入配置
			if (myApp.Import_Config()) {
				// After a successful import the selected index is set to 65535, and the list is
				// redrawn from List_Server.
				this.myApp.Index_ServerSelected = 65535;
				ListServer_Refresh();
				Global.showTextToast(mActivity, R.string.str_Success);
			} else
				Global.showTextToast(mActivity, R.string.str_Failure);
			break;
		case Global.MENU_ID_Export:// 导出订阅表
			if (myApp.Export_Config())
				Global.showTextToast(mActivity, R.string.str_Success);
			else
				Global.showTextToast(mActivity, R.string.str_ImportFailure);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void ListServer_Refresh() {
		// Shows the server count in the str_Server_Exist text, then hands List_Server to the
		// adapter and enables dragging by the IV_Drop view.
		TV_Answer.setText(getString(R.string.str_Server_Exist, ""
				+ myApp.List_Server.size()));
		listItemAdapter.SetList_ServerInfo(myApp.List_Server);
		listItemAdapter.setDropisEnable(R.id.IV_Drop);
		listItemAdapter.notifyDataSetChanged();
	}

}
