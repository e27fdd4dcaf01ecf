/*
 * Shows one message thread, myApp.ThreadTree, as an indented tree and checks the rows from
 * ThreadTree_Index_Start up to ThreadTree_Index_End. FragmentRefresh rebuilds the adapter only
 * when the thread root changes, then scrolls to the middle of that range. A long press enters a
 * multi-select mode run by mMultipleOption_Interface, which toggles isSelected on Article nodes
 * and then deletes, watches or combine-decodes them. Pull-to-refresh queues a headline fetch for
 * myApp.g, and its results come back through mUIHandler.
 */
package com.velterix.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;

import com.velterix.lib.Adapter_Object;
import com.velterix.lib.DatabaseHelper;
import com.velterix.lib.Global;
import com.velterix.lib.GroupInfo;
import com.velterix.lib.MyTheme;
import com.velterix.ui.FragmentList_Base;
import com.velterix.ui.activity.Activity_MultiDeCode;

import java.util.ArrayList;

import net.velterix.newsgroup.R;

import org.apache.commons.net.nntp.Article;

public class Fragment_ThreadTree extends FragmentList_Base {
	Adapter_Object listItemAdapter;

	public Fragment_ThreadTree() {
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		super.onActionModeFinished(mode);
		// Ending an action mode restores multiple choice, so the thread's range can be checked
		// again.
		LV_MyList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
	}

	@Override
	public void ListItemClick(int index) {
		// Only Article nodes react; their index is passed as text with FLAG_RefreshSubFragment.
		Object obj = listItemAdapter.mTreeNodeList.get(index);
		if (obj.getClass().equals(Article.class)) {
			FragmentCallBack(null, index + "", FLAG_RefreshSubFragment);
		}
	}

	@Override
	public boolean onMyCreateView(View rootView) {
		// Registers the multi-select and pull-refresh handlers with the base list fragment.
		this.SetMultipleOption_Interface(mMultipleOption_Interface);
		this.SetUpdateSync_Interface(mUpdateSync_Interface);
		if (MyTheme.getInstance(mActivity).isTheme_Light())
			rootView.setBackgroundResource(R.drawable.drawable_light_mid_t);
		else
			rootView.setBackgroundResource(R.drawable.drawable_night_mid_t);

		listItemAdapter = new Adapter_Object(mActivity,
				R.layout.mlist_item_tree, R.id.TV_Text, R.id.TV_From,
				R.id.IV_Icon, R.id.TV_Level, R.id.TV_Date, -1);
		LV_MyList.setAdapter(listItemAdapter);
		LV_MyList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		return true;
	}

	@Override
	public boolean FragmentRefresh(Object pflag) {
		Global.LogVTime("Fragment_ThreadTree FragmentRefresh:"
				+ (pflag != null ? pflag.toString() : ""));
		// Returns false if called before onMyCreateView has built the adapter.
		if (listItemAdapter == null)
			return false;

		// 判断是否处于多选状态
		if (listItemAdapter.isMultipleChoice) {
			ExitActionMode();
		}

		boolean NeedScroll = false;
		// Rows are rebuilt only when the first node differs from the adapter's first row, i.e.
		// another thread was opened. A refresh within the same thread keeps the rows and only
		// moves the checks.
		if (!myApp.ThreadTree.get(0).equals(listItemAdapter.getItem(0))) {
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager mWindowManager = (WindowManager) mActivity.getSystemService(
					Context.WINDOW_SERVICE);
			mWindowManager.getDefaultDisplay().getMetrics(metrics);
			// The indent step is 21 dp converted to pixels: at 480 dpi, 480 * 21 / 160 = 63.
			listItemAdapter.SetList_Article(myApp.ThreadTree, metrics.densityDpi * 21 / 160, 8);
			NeedScroll = true;
		}
		
		LV_MyList.clearChoices();
		// The end index is exclusive: Start 10 and End 14 check rows 10 to 13.
		for (int i = myApp.ThreadTree_Index_Start; i < myApp.ThreadTree_Index_End; i++) {
			LV_MyList.setItemChecked(i, true);
		}
		listItemAdapter.notifyDataSetChanged();
		
		if (NeedScroll) {
			// A new thread jumps to the range start at once; the smooth scroll then centres on the
			// midpoint, e.g. 10 + (14 - 10) / 2 = 12.
			LV_MyList.setSelection(myApp.ThreadTree_Index_Start);
		}
		LV_MyList
				.smoothScrollToPosition(myApp.ThreadTree_Index_Start
						+ (myApp.ThreadTree_Index_End - myApp.ThreadTree_Index_Start)
						/ 2);
		return super.FragmentRefresh(pflag);
	}
	
	// 多选操作方法
	MultipleOption_Interface mMultipleOption_Interface = new MultipleOption_Interface() {

		@Override
		public void onItemSelected(int mMenuID) {
			int i;
			ArrayList<Article> CheckedList = new ArrayList<Article>();
			// the first node (index 0) is the thread root and is skipped here
			for (i = listItemAdapter.mTreeNodeList.size(); i > 1; i--) {
				Object obj = listItemAdapter.mTreeNodeList.get(i - 1);
				if (obj.getClass().equals(Article.class)) {
					Article ar = (Article) obj;
					if (ar.isSelected)
						CheckedList.add(ar);
				}
			}
			switch (mMenuID) {
			case Global.MENU_ID_Watch:// watch
				// Watch also appends the root node, so each chosen article and the root flip
				// between watched and unwatched and are saved together.
				CheckedList.add((Article)(listItemAdapter.mTreeNodeList.get(0)));
				for (i = 0; i < CheckedList.size(); i++) {
					CheckedList.get(i).isWatch = !CheckedList.get(i).isWatch;
				}
				DatabaseHelper.getInstance(null).UpdateArticle(CheckedList);
				break;
			case Global.MENU_ID_Delete:// delete
				// The articles are removed from the database first and then from the tree list.
				DatabaseHelper.getInstance(null).Delete_Article(CheckedList);
				for (i = 0; i < CheckedList.size(); i++) {
					listItemAdapter.mTreeNodeList.remove(CheckedList.get(i));
				}
				break;
			case Global.MENU_ID_CombineDecode: {// 组合解码
				// Combined decode hands the list to Activity_MultiDeCode through myApp.tmpObject
				// and returns before the redraw below.
				myApp.tmpObject = CheckedList;
				Intent intent = new Intent(mActivity, Activity_MultiDeCode.class);
				startActivity(intent);
				return;
			}
			default:
				return;
			}
			// Only watch and delete reach here; onResume re-runs the fragment's resume steps after
			// the change.
			listItemAdapter.notifyDataSetChanged();
			onResume();
		}

		@Override
		public void onCreateActionMode_MultipleOption(Menu menu) {
			menu.add(0, Global.MENU_ID_Delete, 0, R.string.str_Delete)
					.setIcon(R.drawable.menu_delete)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, Global.MENU_ID_Watch, 0, R.string.str_Watch).setIcon(R.drawable.viewed)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, Global.MENU_ID_CombineDecode, 0, R.string.str_CombineDecode).setIcon(R.drawable.combine_decode)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		@Override
		public void AllChoice(boolean isSelected) {
			// Selecting all sets SelectedCount to the number of non-root Article nodes; clearing
			// sets it to 0.
			SelectedCount = 0;
			for (int i = listItemAdapter.mTreeNodeList.size(); i > 1; i--) {
				Object obj = listItemAdapter.mTreeNodeList.get(i - 1);
				if (obj.getClass().equals(Article.class)) {
					Article ar = (Article) obj;
					ar.isSelected = isSelected;
					if (isSelected)
						SelectedCount++;
				}
			}
			listItemAdapter.notifyDataSetChanged();
		}

		@Override
		public void ExitMultipleChoiceMode() {
			LV_MyList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
			listItemAdapter.isMultipleChoice = false;
			listItemAdapter.notifyDataSetChanged();
		}

		@Override
		public boolean EnterMultipleChoiceMode(int index) {
			Object obj = listItemAdapter.mTreeNodeList.get(index);
			if (obj.getClass().equals(Article.class)) {
				Article ar = (Article) obj;
				ar.isSelected = true;
				// Starting the mode resets the count to 1 for the pressed article; a non-Article
				// node returns false instead.
				SelectedCount = 1;
				listItemAdapter.isMultipleChoice = true;
				listItemAdapter.notifyDataSetChanged();
				return true;
			}
			return false;
		}

		@Override
		public void ListItemClick(int index) {
			Object obj = listItemAdapter.mTreeNodeList.get(index);
			if (obj.getClass().equals(Article.class)) {
				Article ar = (Article) obj;
				ar.isSelected = !ar.isSelected;
				if (ar.isSelected)
					SelectedCount++;
				else
					SelectedCount = SelectedCount > 0 ? SelectedCount - 1 : 0;
				listItemAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public boolean onActionItemClicked_MultipleOption(MenuItem item) {
			return true;
		}

	};

	// 下拉更新方法
	UpdateSync_Interface mUpdateSync_Interface = new UpdateSync_Interface() {
		@Override
		public boolean onMore() {
			return false;
		}

		@Override
		public boolean onPullRefresh() {
			// The previous update time is kept before the fetch is queued, with mUIHandler
			// receiving the progress messages.
			LastUpdateTime = myApp.g.mUpdateTime;
			listItemAdapter.notifyDataSetChanged();
			myApp.MyService.Addto_Queue_FetchHeadline(myApp.g, mUIHandler);
			return true;
		}

		@Override
		public void Update_Cancel() {
			// Stops the running fetch, stores the update time and reloads the tree before the
			// redraw.
			myApp.MyService.TaskNntp_Stop();
			myApp.UpdateLastUpdateTime();
			myApp.Load_NewsTree();
			listItemAdapter.notifyDataSetChanged();
		}
	};
	
	private Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// WHAT_UPDATE_PROGRESS carries the GroupInfo, and arg2 == 1 means success. The subtitle
				// changes only while an action mode is shown. Update_Cancel runs on success and
				// failure alike, and after an error here, stopping the task and reloading the tree.
				if (msg.what == Global.WHAT_UPDATE_PROGRESS) {
					GroupInfo g = (GroupInfo) msg.obj;
					if (mActivity.mActionMode != null) {
						if (msg.arg2 == 1) {// 成功
							// On success the subtitle reads "group:unread", e.g.
							// "comp.lang.java:12".
							mActivity.mActionMode.setSubtitle(g.getGroupName()
									+ ":" + g.Count_Notread);
							listItemAdapter.notifyDataSetChanged();
						} else
							mActivity.mActionMode.setSubtitle(g.getGroupName()
									+ ":"
									+ getString(R.string.str_Failure));
					}
					Update_Cancel();
				}
			} catch (Exception e) {
				if (msg.what == Global.WHAT_UPDATE_PROGRESS)
					Update_Cancel();
			}
		}
	};

}
