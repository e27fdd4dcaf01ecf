/*
 * Lists groups from myApp.List_Server through Adapter_Server, filtered by the server picked in the
 * title navigation, and keeps the row of the open group (gID) checked. Multiple-choice mode marks,
 * resets or deletes the selected groups through DatabaseHelper and myApp. An update walks a
 * snapshot of the shown groups one task at a time: Next_Task queues a headline fetch or an article
 * download on myApp.MyService, and mUIHandler receives each finished task and calls Next_Task
 * again. With isSyncEnable set, each fetched group's unread bodies that are not on disk are
 * downloaded before the next group's headlines. Update_Cancel ends the chain, whether the queue
 * runs dry or the user cancels.
 */
package com.velterix.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.velterix.lib.Adapter_Server;
import com.velterix.lib.DatabaseHelper;
import com.velterix.lib.Global;
import com.velterix.lib.GroupInfo;
import com.velterix.lib.MySettings;
import com.velterix.ui.FragmentList_Base;

import java.util.ArrayList;

import net.velterix.newsgroup.R;

import org.apache.commons.net.nntp.Article;

/**
 * Home screen: the subscribed groups under their servers. The title navigation picks one server or
 * all of them (last entry, index List_Server.size()).
 */
public class Fragment_ListGroups extends FragmentList_Base {
    private Adapter_Server listItemAdapter;
    private String[] List_Spinner;
    /**
     * ID of the group whose thread list was last opened; FragmentRefresh checks its row, and null
     * leaves no row checked.
     */
    private String gID;
    /**
     * Must be set before onPullRefresh, because mUIHandler reads it on every headline reply to
     * decide whether bodies are downloaded too.
     */
    private boolean isSyncEnable = false;
    /**
     * Snapshot of the groups visible when the update started; IndexGroup is the next one whose
     * headlines are fetched.
     */
    private ArrayList<GroupInfo> GroupList;
    private int IndexGroup = 0;
    /**
     * Bodies still to download for the group fetched last; IndexArticle is the next one to queue.
     */
    private ArrayList<Article> ArticleList;
    private int IndexArticle = 0;

    MultipleOption_Interface mMultipleOption_Interface = new MultipleOption_Interface() {
        @Override
        public void onCreateActionMode_MultipleOption(Menu menu) {
            menu.add(0, Global.MENU_ID_MarkasRead, 0, R.string.str_MarkasRead)
                    .setIcon(R.drawable.down_read);
            menu.add(0, Global.MENU_ID_MarkasUnread, 0, R.string.str_MarkasUnread)
                    .setIcon(R.drawable.down_notread);
            menu.add(0, Global.MENU_ID_Reset, 0, R.string.str_GroupReset);
            menu.add(0, Global.MENU_ID_Delete, 0, R.string.str_Delete)
                    .setIcon(R.drawable.menu_delete);
        }

        @Override
        public void onItemSelected(int resId) {
            // Server rows in the tree are skipped, so only selected GroupInfo nodes are acted on.
            for (Object o : listItemAdapter.mTreeNodeList) {
                if (!(o instanceof GroupInfo) || !((GroupInfo) o).isSelected) {
                    continue;
                }
                GroupInfo g = (GroupInfo) o;
                switch (resId) {
                    case Global.MENU_ID_MarkasRead:
                    case Global.MENU_ID_MarkasUnread:
                        // Both menu ids share one call; the boolean is true only for MarkasUnread.
                        DatabaseHelper.getInstance(null).SetArticle_NotRead(g, resId == Global.MENU_ID_MarkasUnread);
                        break;
                    case Global.MENU_ID_Reset:
                        DatabaseHelper.getInstance(null).Reset_Group(g);
                        break;
                    case Global.MENU_ID_Delete:
                        myApp.RemoveFor_MyGroups(g);
                        // The group open on the right is gone: clear that pane and forget it.
                        if (g == myApp.g) {
                            myApp.g = null;
                            myApp.LastgID = null;
                            FragmentCallBack(null, null, FLAG_CloseSubFragment);
                        }
                        // continue skips the recount below, since the group has just been removed
                        // from myApp.
                        continue;
                    default:
                        // An unknown id leaves at the first selected group, before the action mode
                        // exits or the list is refreshed.
                        return;
                }
                // After a mark or reset the group's counts are fetched again so the list shows the
                // new state.
                DatabaseHelper.getInstance(null).GetCount_FromGroup(g);
            }
            ExitActionMode();
            FragmentRefresh(gID);
        }

        @Override
        public boolean onActionItemClicked_MultipleOption(MenuItem item) {
            return true;
        }

        @Override
        public void AllChoice(boolean bChecked) {
            // Counts only GroupInfo nodes, matching what onItemSelected acts on; deselecting all
            // leaves zero.
            SelectedCount = 0;
            for (Object o : listItemAdapter.mTreeNodeList) {
                if (o instanceof GroupInfo) {
                    ((GroupInfo) o).isSelected = bChecked;
                    if (bChecked) {
                        SelectedCount++;
                    }
                }
            }
            listItemAdapter.notifyDataSetChanged();
        }

        @Override
        public void ExitMultipleChoiceMode() {
            listItemAdapter.isMultipleChoice = false;
            listItemAdapter.notifyDataSetChanged();
        }

        @Override
        public boolean EnterMultipleChoiceMode(int position) {
            Object o = listItemAdapter.getItem(position);
            if (o instanceof GroupInfo) {
                ((GroupInfo) o).isSelected = true;
                SelectedCount = 1;
                listItemAdapter.isMultipleChoice = true;
                listItemAdapter.notifyDataSetChanged();
                return true;
            }
            return false;
        }

        @Override
        public void ListItemClick(int position) {
            Object o = listItemAdapter.getItem(position);
            if (o instanceof GroupInfo) {
                GroupInfo g = (GroupInfo) o;
                g.isSelected = !g.isSelected;
                if (g.isSelected) {
                    SelectedCount++;
                } else {
                    // Keeps the count from going below zero if it was already out of step.
                    SelectedCount = SelectedCount > 0 ? --SelectedCount : 0;
                }
                listItemAdapter.notifyDataSetChanged();
            }
        }
    };

    UpdateSync_Interface mUpdateSync_Interface = new UpdateSync_Interface() {
        @Override
        public boolean onPullRefresh() {
            // Takes myApp.mUpdateTime at the start of the update.
            LastUpdateTime = myApp.mUpdateTime;
            // The groups shown now are fetched one at a time; each reply queues the next.
            GroupList = new ArrayList<GroupInfo>();
            for (Object o : listItemAdapter.mTreeNodeList) {
                if (o instanceof GroupInfo) {
                    GroupList.add((GroupInfo) o);
                }
            }
            IndexGroup = 0;
            ArticleList = new ArrayList<Article>();
            IndexArticle = 0;
            // With no group shown nothing is queued, and false is returned.
            if (GroupList.size() == 0) {
                return false;
            }
            Next_Task();
            return true;
        }

        @Override
        public void Update_Cancel() {
            myApp.MyService.TaskNntp_Stop();
            myApp.UpdateLastUpdateTime();
            // Cleared so the next update fetches only headlines unless the Sync item sets it
            // again.
            isSyncEnable = false;
            FragmentRefresh(gID);
        }

        @Override
        public boolean onMore() {
            return false;
        }
    };

    /**
     * Queues the next body download of the current group, else the next group's headlines, else
     * ends the update.
     */
    private void Next_Task() {
        // Bodies of the current group come first, then the next group. Example: group A's headline
        // reply leaves 3 bodies, so the next three calls queue downloads and the fourth queues
        // group B's headlines; after the last group the update is cancelled.
        if (IndexArticle < ArticleList.size()) {
            myApp.MyService.Addto_Queue_Download(ArticleList.get(IndexArticle++), mUIHandler, "1");
        } else if (IndexGroup < GroupList.size()) {
            myApp.MyService.Addto_Queue_FetchHeadline(GroupList.get(IndexGroup++), mUIHandler);
        } else {
            Update_Cancel();
        }
    }

    private Handler mUIHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                // Replies arriving after the update has ended are dropped, so they cannot restart
                // the chain.
                if (!isUpdating) {
                    return;
                }
                switch (msg.what) {
                    // an article body finished downloading
                    case Global.WHAT_SYNC_PROGRESS:
                        Article a = (Article) msg.obj;
                        if (mActivity.mActionMode != null) {
                            mActivity.mActionMode.setSubtitle(a.g.getGroupName() + ":"
                                    + --a.g.Count_NotDownLoad);
                        }
                        Next_Task();
                        break;
                    // headline fetch for a group finished: arg2 == 1 on success
                    case Global.WHAT_UPDATE_PROGRESS:
                        GroupInfo g = (GroupInfo) msg.obj;
                        if (mActivity.mActionMode != null) {
                            mActivity.mActionMode.setSubtitle(g.getGroupName() + ":"
                                    + (msg.arg2 == 1 ? g.Count_Notread : getString(R.string.str_Failure)));
                        }
                        listItemAdapter.notifyDataSetChanged();
                        // Reset on each headline reply, even when sync is off, so Next_Task moves
                        // straight on to the next group instead of reusing the previous group's
                        // list.
                        ArticleList = new ArrayList<Article>();
                        IndexArticle = 0;
                        if (isSyncEnable) {
                            // isDownLoaded checks for the body's file on disk, so only articles
                            // without a file are queued.
                            for (Article a0 : DatabaseHelper.getInstance(null).Select_ArticleNotRead_Group(g)) {
                                if (!a0.isDownLoaded()) {
                                    // Download replies are handled by WHAT_SYNC_PROGRESS, which
                                    // reads the group from a.g, so it is set here.
                                    a0.g = g;
                                    ArticleList.add(a0);
                                }
                            }
                            // Starting value of the countdown shown in the subtitle as bodies
                            // finish.
                            g.Count_NotDownLoad = ArticleList.size();
                        }
                        Next_Task();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
            }
        }
    };

    @Override
    public boolean onMyCreateView(View view) {
        SetMultipleOption_Interface(mMultipleOption_Interface);
        SetUpdateSync_Interface(mUpdateSync_Interface);
        listItemAdapter = new Adapter_Server(mActivity, R.layout.mlist_item_info, R.id.TV_Name,
                R.layout.mlist_item_news, R.id.TV_Name, R.id.TV_From, R.id.IV_State,
                R.id.TV_Info, R.id.TV_Date);
        LV_MyList.setAdapter(listItemAdapter);
        return true;
    }

    @Override
    public void ListItemClick(int position) {
        Object o = listItemAdapter.getItem(position);
        if (o instanceof GroupInfo) {
            // Remembered so FragmentRefresh keeps this row checked.
            gID = ((GroupInfo) o).ID;
            FragmentCallBack(Fragment_ListThreads.class, gID);
        }
    }

    @Override
    public void onResume() {
        // In two-pane mode the thread list left open (e.g. before a rotation) goes back on the right.
        if (!isSinglePane() && myApp.g != null && myApp.LastgID != null) {
            gID = myApp.LastgID;
            // Reopens the previously shown group's threads on the right after the fragment
            // resumes.
            FragmentCallBack(Fragment_ListThreads.class, gID);
        }
        FragmentRefresh(gID);
        super.onResume();
    }

    @Override
    public boolean FragmentRefresh(Object id) {
        // The given id replaces gID; a null id clears the checked row.
        gID = (id != null ? id.toString() : null);
        int size = myApp.List_Server.size();
        // Index size means all servers; anything above is clamped to it. Example: with 3 servers a
        // stored index of 5 becomes 3, the last entry.
        if (myApp.Index_ServerSelected > size) {
            myApp.Index_ServerSelected = size;
        }
        // New server objects (or a new title bar): rebuild the navigation; its selection calls
        // onNavigationItemSelected_ActionBar.
        if (myApp.HasChange_Server || List_Spinner == null) {
            myApp.HasChange_Server = false;
            // One entry per server host plus a final entry for all groups, so entry indexes match
            // Index_ServerSelected.
            List_Spinner = new String[size + 1];
            for (int i = 0; i < size; i++) {
                List_Spinner[i] = myApp.List_Server.get(i).Host;
            }
            List_Spinner[size] = getString(R.string.str_AllmyGroups);
            setListNavigation(List_Spinner, myApp.Index_ServerSelected);
        }
        // An empty host is passed when all servers are selected.
        listItemAdapter.UpdateList(myApp.List_Server, myApp.Index_ServerSelected >= size ? ""
                : myApp.List_Server.get(myApp.Index_ServerSelected).Host);
        // Clears any old check first, so at most the rows of gID end up checked.
        LV_MyList.clearChoices();
        for (int i = 0; i < listItemAdapter.getCount(); i++) {
            Object o = listItemAdapter.getItem(i);
            if (o instanceof GroupInfo && ((GroupInfo) o).ID.equals(gID)) {
                LV_MyList.setItemChecked(i, true);
            }
        }
        listItemAdapter.notifyDataSetChanged();
        return super.FragmentRefresh(id);
    }

    @Override
    public boolean onNavigationItemSelected_ActionBar(int itemPosition, long itemId) {
        // Stored in myApp, so the choice survives this fragment being rebuilt.
        myApp.Index_ServerSelected = itemPosition;
        FragmentRefresh(gID);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In two-pane mode Back goes on to the right pane (unless it closes the drawer).
        if (keyCode == KeyEvent.KEYCODE_BACK && (isSinglePane() || mActivity.drawer_layout
                .isDrawerOpen(mActivity.findViewById(R.id.FL_NavigationDrawer)))) {
            // Back is handed on through FLAG_CloseNavFragment, and false is returned to the
            // caller.
            FragmentCallBack(null, "KEYCODE_BACK", FLAG_CloseNavFragment);
            return false;
        }
        return true;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Ids 106 and 107 are literals; the thread list uses the same ids, which is why the check
        // below goes first.
        MenuItem mi = AddMenuItem(menu, 106, 1, R.string.str_Update, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        mi.setIcon(R.drawable.ic_menu_refresh);
        AddMenuItem(menu, 107, 2, R.string.str_Sync, MenuItem.SHOW_AS_ACTION_NEVER);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // A thread list on the right replaces this menu with its own items of the same ids.
        if (getFragmentManager().findFragmentById(R.id.FL_Right) instanceof Fragment_ListThreads) {
            return super.onOptionsItemSelected(item);
        }
        switch (item.getItemId()) {
            case 106:
                // Update fetches headlines only, so sync is switched off before starting.
                isSyncEnable = false;
                onPullRefresh();
                break;
            case 107:
                // Without Wi-Fi, a sync runs only after confirmation, and only if the setting
                // allows it.
                if (myApp.isWifiConnent()) {
                    isSyncEnable = true;
                    onPullRefresh();
                } else if (MySettings.getInstance(mActivity).pref_fetch_sync_enable_notwifi) {
                    new AlertDialog.Builder(mActivity)
                            .setTitle(R.string.str_Sync)
                            .setMessage(R.string.str_Notwifi_SyncEnable)
                            .setPositiveButton(R.string.str_OK,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Sync is enabled only when the user confirms; Cancel
                                            // leaves isSyncEnable as it was and starts nothing.
                                            isSyncEnable = true;
                                            onPullRefresh();
                                        }
                                    })
                            .setNegativeButton(R.string.str_Cancel, null)
                            .show();
                } else {
                    new AlertDialog.Builder(mActivity)
                            .setTitle(R.string.str_Sync)
                            .setMessage(R.string.str_Notwifi_SyncDisable)
                            .setPositiveButton(R.string.str_OK, null)
                            .show();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
