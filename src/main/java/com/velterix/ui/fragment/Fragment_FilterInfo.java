/*
 * Edit form for one news filter, covering name, subject and sender match, execute action and
 * target group. FragmentRefresh fills the form from myApp.Cur_NewsFilter, or sets defaults for a
 * new filter. onOkClick writes the form back, saves it through DatabaseHelper and asks the host to
 * refresh the main pane and close this one. The group spinner and GroupList are rebuilt together,
 * so a spinner position maps onto a list index.
 */
package com.velterix.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.velterix.lib.DatabaseHelper;
import com.velterix.lib.Global;
import com.velterix.lib.GroupInfo;
import com.velterix.lib.NewsFilter;
import com.velterix.lib.ServerInfo;
import com.velterix.ui.Fragment_Base;

import java.util.ArrayList;
import java.util.List;

import net.velterix.newsgroup.R;

public class Fragment_FilterInfo extends Fragment_Base {

	private Spinner SP_Execute;
	private Spinner SP_FilterGroup;
	
	EditText ET_FilterName;
	EditText ET_FilterSubject;
	EditText ET_FilterFrom;
	
	LinearLayout LL_FilterSubject;
	LinearLayout LL_FilterFrom;
	
	CheckBox CB_FilterSubject;
	CheckBox CB_FilterFrom;
	
    /**
     * Holds the same groups as the group spinner minus its first entry, so spinner position p is
     * GroupList index p-1.
     */
    ArrayList<GroupInfo> GroupList = new ArrayList<>();
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activety_filter, container, false);

        SP_Execute = (Spinner) v.findViewById(R.id.SP_Execute);
        SP_FilterGroup = (Spinner) v.findViewById(R.id.SP_FilterGroup);
        
        ET_FilterName = (EditText)v.findViewById(R.id.ET_FilterName);
        ET_FilterSubject = (EditText)v.findViewById(R.id.ET_FilterSubject);
        ET_FilterFrom = (EditText)v.findViewById(R.id.ET_FilterFrom);

        LL_FilterSubject = (LinearLayout)v.findViewById(R.id.LL_FilterSubject);
        LL_FilterFrom = (LinearLayout)v.findViewById(R.id.LL_FilterFrom);
        
        CB_FilterSubject = (CheckBox) v.findViewById(R.id.CB_FilterSubject);
        // Ticking a box shows the input row it controls, and unticking hides it.
        CB_FilterSubject.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) LL_FilterSubject.setVisibility(View.VISIBLE);
				else LL_FilterSubject.setVisibility(View.GONE);
			}
		});
        
        CB_FilterFrom = (CheckBox) v.findViewById(R.id.CB_FilterFrom);
        CB_FilterFrom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) LL_FilterFrom.setVisibility(View.VISIBLE);
				else LL_FilterFrom.setVisibility(View.GONE);
			}
		});
		
        // Must run after every view above is bound, because FragmentRefresh writes into them.
        FragmentRefresh(str_Arguments);
		
		return v;
	}

	@Override
	public boolean FragmentRefresh(Object Arguments) {
		// Defaults for a new filter: the first execute entry and the "all my groups" label.
		// SelectGroup matches that label to no group unless a newsgroup has that exact name.
		int Execute = 0;
        String SelectName = getString(R.string.str_AllmyGroups);
        // When Cur_NewsFilter is set, the form edits that object and the Arguments value is not
        // used for the name.
        if (myApp.Cur_NewsFilter != null){
        	NewsFilter e = myApp.Cur_NewsFilter;
    		getActionBar().setTitle(e.Name);
    		FragmentSetTitle(e.Name);
    		
    		ET_FilterName.setText(e.Name);
    		ET_FilterSubject.setText(e.Subject);
    		ET_FilterFrom.setText(e.From);
    		CB_FilterFrom.setChecked(e.getFilterEnable_From());
    		CB_FilterSubject.setChecked(e.getFilterEnable_Subject());
    		
    		Execute = e.Execute;
    		SelectName = e.Group;
    		
        } else {
        	
    		getActionBar().setTitle(R.string.str_FilterManager);
    		FragmentSetTitle(R.string.str_FilterManager);
    		
        	// For a new filter, the argument passed in becomes the proposed name.
        	if (Arguments != null)
        		ET_FilterName.setText(Arguments.toString());
        	else
        		ET_FilterName.setText("New Filter");
        	
        }
    	SelectExec(Execute);
    	SelectGroup(SelectName);
        return super.FragmentRefresh(Arguments);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		MenuItem item = AddMenuItem(menu,Global.MENU_ID_OK,1,R.string.str_OK,MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setIcon(android.R.drawable.ic_menu_save);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case Global.MENU_ID_OK:
        	onOkClick();
            break;
        }
		return super.onOptionsItemSelected(item);
	}

	/**
	 * An existing filter is changed in place, so myApp.Cur_NewsFilter itself holds the edits even
	 * before the database update.
	 */
	public void onOkClick() {
		NewsFilter e;
    	if (myApp.Cur_NewsFilter != null)
    		e = myApp.Cur_NewsFilter;
    	else
			e = new NewsFilter();
    
    	e.Execute = SP_Execute.getSelectedItemPosition();
    	// Only the name is trimmed. Subject and sender text are stored exactly as typed.
    	e.Name = ET_FilterName.getText().toString().trim();
    	e.Subject = ET_FilterSubject.getText().toString();
    	e.From = ET_FilterFrom.getText().toString();
		int position = SP_FilterGroup.getSelectedItemPosition();
		// position 0 is "all my groups", the rest map onto GroupList
		if (position == 0)
			e.Group = "All";
		else
			e.Group = GroupList.get(position-1).getNewsgroup();
		
    	// The group match is enabled only when a specific group was picked.
    	e.SetEnableFlag(CB_FilterSubject.isChecked(), CB_FilterFrom.isChecked(), position>0);
    	
    	// The filter is saved first, then the app reloads its filters, then the host is told to
    	// refresh the main pane with the filter id and close this pane.
    	DatabaseHelper.getInstance(null).Update_Filter(e);
    	myApp.Update_Filter();
    	FragmentCallBack(null,e.id,FLAG_RefreshMainFragment|FLAG_CloseSubFragment);
    	Global.showTextToast( mActivity,R.string.str_Success);
		
	}
	
    private void SelectExec(int Select) {
        // The adapter is recreated on each refresh. Select is a position in
        // filter_execute_entries, so a stored Execute value outside that array's range is not
        // clamped here.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mActivity, R.array.filter_execute_entries, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        SP_Execute.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        SP_Execute.setSelection(Select, true);
    }
	
    /**
     * Builds the spinner from the groups of every server in List_Server, in order, after a leading
     * "all my groups" entry. Example: servers with 2 and 1 groups give positions 1, 2 and 3, and
     * the third group is at GroupList index 2. With no group named group_Name, the selection stays
     * at 0.
     */
    private void SelectGroup(String group_Name) {
    	List<String> list = new ArrayList<>();
		ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		SP_FilterGroup.setAdapter(adapter);

    	GroupList.clear();
    	list.clear();
    	
    	int Select=0;
    	int pos=1;
    	list.add(getString(R.string.str_AllmyGroups));
    	for (ServerInfo Si : myApp.List_Server){
        	for (GroupInfo Gi : Si.List_MyGroup){
        		GroupList.add(Gi);
	        	list.add(Gi.getGroupName());
	        	// With duplicate newsgroup names, the last match wins.
	        	if (Gi.getNewsgroup().equals(group_Name)) Select=pos;
	        	pos++;
        	}
    	}
    	adapter.notifyDataSetChanged();
    	SP_FilterGroup.setSelection(Select, true);
	}
}
