package com.velterix.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velterix.lib.Adapter_Object;
import com.velterix.lib.DatabaseHelper;
import com.velterix.lib.Global;
import com.velterix.lib.GroupInfo;
import com.velterix.lib.MySettings;
import com.velterix.ui.FragmentList_Base;
import com.velterix.ui.activity.Activity_MultiDeCode;
import com.velterix.ui.activity.Activity_Post;
import com.velterix.ui.activity.FActivity_ViewMails;

import java.util.ArrayList;
import java.util.Date;

import net.velterix.newsgroup.R;

import org.apache.commons.net.nntp.Article;

public class Fragment_ListThreads extends FragmentList_Base {
    public static final int TYPE_ALL = 0;
    public static final int TYPE_NOTREAD = 1;
    public static final int TYPE_SORT_RELAY = 2;
    public static final int TYPE_WATCH = 3;
    ArrayList<Article> ArticleList;
    int Article_MaxNum;
    private String gID;
    private Adapter_Object listItemAdapter;
    private boolean isSearch = false;
    int ShowType = TYPE_ALL;
    private boolean isSyncEnable = false;
    private boolean isManExit = false;
    private SubMenu viewFilterMenu;
    MultipleOption_Interface mMultipleOption_Interface = new MultipleOption_Interface() {
        @Override
        public void onCreateActionMode_MultipleOption(Menu menu) {
            menu.add(0, Global.MENU_ID_Watch, 0, R.string.str_Watch)
                    .setIcon(R.drawable.viewed);
            menu.add(0, Global.MENU_ID_MarkasRead, 0, R.string.str_MarkasRead)
                    .setIcon(R.drawable.down_read);
            menu.add(0, Global.MENU_ID_MarkasUnread, 0, R.string.str_MarkasUnread)
                    .setIcon(R.drawable.down_notread);
            menu.add(0, Global.MENU_ID_Delete, 0, R.string.str_Delete)
                    .setIcon(R.drawable.menu_delete);
            menu.add(0, Global.MENU_ID_CombineDecode, 0, R.string.str_CombineDecode)
                    .setIcon(R.drawable.combine_decode);
        }

        @Override
        public void onItemSelected(int resId) {
            // Only exact Article instances are collected; other node types in mTreeNodeList are
            // skipped.
            ArrayList<Article> tmpArticleList = new ArrayList<Article>();
            Object o;
            for (int i = 0; i < listItemAdapter.mTreeNodeList.size(); i++) {
                o = listItemAdapter.mTreeNodeList.get(i);
                if (o.getClass().equals(Article.class)) {
                    Article a = (Article) o;
                    if (a.isSelected) {
                        tmpArticleList.add(a);
                    }

                }
            }
            switch (resId) {
                case Global.MENU_ID_MarkasRead:
                    DatabaseHelper.getInstance(null).SetArticle_NotRead(
                            tmpArticleList, false);
                    break;
                case Global.MENU_ID_MarkasUnread:
                    DatabaseHelper.getInstance(null).SetArticle_NotRead(
                            tmpArticleList, true);
                    break;
                case Global.MENU_ID_Watch: {
                    for (int i = 0; i < tmpArticleList.size(); i++) {
                        // Watch is toggled for each article separately, so a mixed selection swaps
                        // states rather than setting all to one value.
                        tmpArticleList.get(i).isWatch = !tmpArticleList.get(i).isWatch;
                    }
                    DatabaseHelper.getInstance(null).UpdateArticle(tmpArticleList);
                }
                break;
                case Global.MENU_ID_Delete:
                    // Articles are removed from the database first and then from the adapter's
                    // list, so the rows vanish without a reload.
                    DatabaseHelper.getInstance(null).Delete_Article(
                            tmpArticleList);
                    for (int i = 0; i < tmpArticleList.size(); i++) {
                        listItemAdapter.mTreeNodeList.remove(tmpArticleList
                                .get(i));
                    }
                    break;
                case Global.MENU_ID_CombineDecode: {
                    // The selection is handed to the decode activity through the shared
                    // application object. The method returns early, so no list refresh happens for
                    // this action.
                    myApp.tmpObject = tmpArticleList;
                    Intent intent = new Intent(mActivity,
                            Activity_MultiDeCode.class);
                    startActivity(intent);
                }
                return;
                default:
                    return;
            }
            listItemAdapter.notifyDataSetChanged();
            // onResume runs FragmentRefresh with the current group id, which takes the same-group
            // path and rebinds the list.
            Fragment_ListThreads.this.onResume();
        }

        @Override
        public boolean onActionItemClicked_MultipleOption(MenuItem item) {
            return true;
        }

        @Override
        public void AllChoice(boolean bChecked) {
            SelectedCount = 0;
            Object o;
            for (int i = 0; i < listItemAdapter.mTreeNodeList.size(); i++) {
                o = listItemAdapter.mTreeNodeList.get(i);
                if (o.getClass().equals(Article.class)) {
                    Article a = (Article) o;
                    a.isSelected = bChecked;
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
            Object o = listItemAdapter.mTreeNodeList.get(position);
            if (o.getClass().equals(Article.class)) {
                // Entering multiple choice also remembers the pressed row as the current position.
                myApp.Index_BootArticles = position;
                ((Article) o).isSelected = true;
                SelectedCount = 1;
                listItemAdapter.isMultipleChoice = true;
                listItemAdapter.notifyDataSetChanged();
                return true;
            }
            return false;
        }

        @Override
        public void ListItemClick(int position) {
            Object o = listItemAdapter.mTreeNodeList.get(position);
            if (o.getClass().equals(Article.class)) {
                Article a = (Article) o;
                a.isSelected = !a.isSelected;
                if (a.isSelected) {
                    SelectedCount++;
                } else {
                    // The count never goes below zero when an article is deselected.
                    SelectedCount = SelectedCount > 0 ? --SelectedCount : 0;
                }
                listItemAdapter.notifyDataSetChanged();
            }
        }

    };
    private TextView mFooterTextView;
    UpdateSync_Interface mUpdateSync_Interface = new UpdateSync_Interface() {

        @Override
        public boolean onPullRefresh() {
            isSearch = false;
            // LastUpdateTime is taken before the fetch starts, so the previous update time is what
            // is compared or shown while fetching.
            LastUpdateTime = myApp.g.mUpdateTime;
            listItemAdapter.notifyDataSetChanged();
            myApp.MyService.Addto_Queue_FetchHeadline(myApp.g,
                    mUIHandler);
            return true;
        }

        @Override
        public void Update_Cancel() {
            // This stops the NNTP task, records the update time, leaves search and sync mode, and
            // reloads the list from the database.
            myApp.MyService.TaskNntp_Stop();
            myApp.UpdateLastUpdateTime();
            isSearch = false;
            isSyncEnable = false;
            ReLoad_NewsList();
            FragmentCallBack(null, myApp.g.ID + "", FLAG_RefreshMainFragment);
        }

        @Override
        public boolean onMore() {
            // While search results are shown, paging is refused so unfiltered articles are not
            // appended to them.
            if (isSearch) {
                return false;
            }
            MoreLoading = true;
            mFooterTextView.setText(R.string.str_TipUpdate);
            if (myApp.Load_NewsList(ShowType)) {
                mFooterTextView.setText(R.string.str_More_Thread);
            } else {
                mFooterTextView.setText(R.string.str_NotMore_Thread);
            }
            listItemAdapter.notifyDataSetChanged();
            MoreLoading = false;
            // MoreLoading is reset just above, so this always returns false; loading happens
            // synchronously inside the call.
            return MoreLoading;
        }

    };
    int IndexArticle = 0;
    /**
     * Messages are ignored unless an update is in progress. Headline completion (what 2) may start
     * a chain of body downloads, and each finished download (what 4) queues the next, so only one
     * download is outstanding at a time. Any exception thrown while handling a message is caught
     * and dropped.
     */
    private Handler mUIHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                if (!isUpdating) {
                    return;
                }
                switch (msg.what) {
                    // an article finished downloading
                    case Global.WHAT_SYNC_PROGRESS:
                        Article a = (Article) msg.obj;
                        Global.LogVTime("消息处理-同步进度:[" + a.getArticleId() + "]:"
                                + IndexArticle + "/" + ArticleList.size());
                        // IndexArticle is the next article to queue, not the one that just
                        // finished. With three pending articles, the first is queued on the
                        // headline message and the rest follow one per download message. The
                        // message after the last article ends the sync through Update_Cancel.
                        if (IndexArticle < ArticleList.size()) {
                            myApp.MyService.Addto_Queue_Download(
                                    ArticleList.get(IndexArticle++), mUIHandler,
                                    "1");
                            if (mActivity.mActionMode != null) {
                                // Count_NotDownLoad is decremented before display, so the subtitle
                                // shows how many remain after this article. The group comes from
                                // a.g, which must have been set when the list was built.
                                mActivity.mActionMode.setSubtitle(a.g
                                        .getGroupName() + ":" + --a.g.Count_NotDownLoad);
                            }

                        } else {
                            ArticleList = null;
                            Update_Cancel();
                        }
                        break;
                    // headline fetch for the group finished
                    case Global.WHAT_UPDATE_PROGRESS:
                        GroupInfo g = (GroupInfo) msg.obj;
                        Global.LogVTime("消息处理-更新消息头完成:["
                                + g.getGroupName() + "]:" + msg.arg2);
                        if (mActivity.mActionMode != null) {
                            // arg2 == 1 marks a successful headline fetch; any other value shows
                            // the failure text instead of a count.
                            if (msg.arg2 == 1) {
                                mActivity.mActionMode.setSubtitle(g.getGroupName()
                                        + ":" + g.Count_Notread);
                                listItemAdapter.notifyDataSetChanged();

                            } else {
                                mActivity.mActionMode.setSubtitle(g.getGroupName()
                                        + ":" + getString(R.string.str_Failure));
                            }
                        }
                        ArticleList = null;
                        // Only a sync (menu item 107) goes on to fetch bodies. It collects unread
                        // articles that are not yet downloaded and attaches the group to each so
                        // the download messages can name it. A plain refresh, or a sync with
                        // nothing left to download, stops here through Update_Cancel.
                        if (isSyncEnable) {
                            ArticleList = new ArrayList<Article>();
                            ArrayList<Article> tmpList = DatabaseHelper
                                    .getInstance(null).Select_ArticleNotRead_Group(g);
                            if (tmpList.size() > 0) {
                                for (Article a0 : tmpList) {
                                    if (!a0.isDownLoaded()) {
                                        a0.g = g;
                                        ArticleList.add(a0);
                                    }
                                }
                            }
                            g.Count_NotDownLoad = ArticleList.size();
                            IndexArticle = 0;
                            if (IndexArticle < ArticleList.size()) {
                                myApp.MyService.Addto_Queue_Download(
                                        ArticleList.get(IndexArticle++),
                                        mUIHandler, "1");
                            } else {
                                Update_Cancel();
                            }
                        } else {
                            Update_Cancel();
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
            }
        }
    };

    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
        // Leaving multiple choice restores single choice so the current row can be highlighted
        // again.
        LV_MyList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void ListItemClick(int position) {
        Object o;
        o = listItemAdapter.mTreeNodeList.get(position);
        if (o.getClass().equals(Article.class)) {
            Article a = (Article) o;
            Global.LogVTime("打开主贴:" + position);
            // The thread tree is cleared so the viewer builds it fresh for this root article.
            myApp.ThreadTree.clear();
            // The position and flag are kept so that returning to this list highlights and scrolls
            // to the opened thread.
            myApp.Index_BootArticles = position;
            myApp.Index_BootArticles_En = true;
            Intent intent = new Intent();
            intent.setClass(mActivity, FActivity_ViewMails.class);
            startActivity(intent);
        }
    }

    @Override
    public boolean onMyCreateView(View view) {
        // In the main pane this fragment closes its activity instead of building a view, and
        // returns false to stop setup.
        if (isMainPane()) {
            Global.LogVTime("Fragment_ListThreads 竖屏变横屏，退出");
            mActivity.finish();
            return false;
        }
        LV_MyList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        SetMultipleOption_Interface(mMultipleOption_Interface);
        SetUpdateSync_Interface(mUpdateSync_Interface);
        RelativeLayout mLoadMoreView = (RelativeLayout) LayoutInflater
                .from(mActivity).inflate(R.layout.pulldown_footer, null);
        mFooterTextView = (TextView) mLoadMoreView
                .findViewById(R.id.pulldown_footer_text);
        mFooterTextView.setText(R.string.str_More_Thread);
        // The footer is added before setAdapter, since older Android versions reject addFooterView
        // after an adapter is set.
        LV_MyList.addFooterView(mLoadMoreView);
        // The preference values line up with the TYPE_ constants: 1 means unread, 3 means watched.
        ShowType = MySettings.getInstance(mActivity).pref_article_list_default;
        listItemAdapter = new Adapter_Object(mActivity,
                R.layout.mlist_item_news, R.id.TV_Title, R.id.TV_From,
                R.id.IV_State, R.id.TV_Info, R.id.TV_Date, R.id.IV_Watch);
        LV_MyList.setAdapter(listItemAdapter);
        gID = this.str_Arguments;
        return true;
    }

    private void MakeAsReaded_AllArticle() {
        if (myApp.g != null) {
            // The whole group is marked read on exit only when the preference says so; counts are
            // refreshed either way.
            if (MySettings.getInstance(mActivity).pref_readed_with_exit) {
                DatabaseHelper.getInstance(mActivity).SetArticle_NotRead(
                        myApp.g, false);
            }
            DatabaseHelper.getInstance(mActivity).GetCount_FromGroup(
                    myApp.g);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MakeAsReaded_AllArticle();
            isManExit = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // Clearing the handler makes later service messages for this fragment have nowhere to go.
        mUIHandler = null;
        Global.LogVTime("Fragment_ListThreads onDestroy");
        // The current group is cleared only when the user left through Back or Home. After a
        // configuration change the group survives, and FragmentRefresh takes the same-group path.
        if (isManExit) {
            myApp.g = null;
            myApp.LastgID = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        FragmentRefresh(gID);
        super.onResume();
    }

    @Override
    public boolean FragmentRefresh(Object id) {
        isSearch = false;
        gID = (id != null ? id.toString() : "");
        Global.LogVTime("Fragment_ListThreads FragmentRefresh:" + gID);

        // If the same group is still loaded, for example after returning from an article or after
        // the fragment is recreated, the cached list is only rebound and no fetch is made.
        if (gID.equals(myApp.LastgID) && myApp.g != null) {
            Global.LogVTime("还是同一个群组，刷新位置");
            listItemAdapter.SetList_Article(myApp.List_BootArticles);
            if (isMainPaneOrSinglePane) {
                getActionBar().setTitle(myApp.g.getGroupName());
                FragmentSetTitle(myApp.g.getGroupName());
            }
            // The saved position can point past the end if the list shrank, for example after a
            // delete. It falls back to the first row.
            if (myApp.Index_BootArticles >= listItemAdapter.getCount()) {
                myApp.Index_BootArticles = 0;
            }
            LV_MyList.clearChoices();
            // The row is highlighted only after an article was actually opened. Index_BootArticles
            // is also set when multiple choice starts, which must not highlight a row.
            if (myApp.Index_BootArticles_En) {
                LV_MyList.setItemChecked(myApp.Index_BootArticles, true);
            }

            listItemAdapter.notifyDataSetChanged();

            LV_MyList.smoothScrollToPosition(myApp.Index_BootArticles);
            return false;
        }
        myApp.LastgID = gID;
        myApp.Index_BootArticles_En = false;
        Global.LogVTime("新的群组:" + gID);
        boolean isUpdate = true;
        ExitActionMode();
        // Leaving a group first applies the exit rules to the previous group: it may be marked
        // read, and its counts are refreshed. This has to happen before SetGroup_Cur replaces
        // myApp.g.
        if (myApp.g != null) {
            MakeAsReaded_AllArticle();
            DatabaseHelper.getInstance(mActivity).GetCount_FromGroup(myApp.g);
        }
        myApp.SetGroup_Cur(gID);
        LV_MyList.clearChoices();
        // SetGroup_Cur leaves myApp.g null when the id matches no group, so nothing is shown or
        // fetched.
        if (myApp.g == null) {
            return false;
        }
        if (isMainPaneOrSinglePane) {
            getActionBar().setTitle(myApp.g.getGroupName());
            FragmentSetTitle(myApp.g.getGroupName());
        }
        listItemAdapter.SetList_Article(myApp.List_BootArticles);
        ReLoad_NewsList();
        try {
            // If the group was updated less than 10 minutes ago, the automatic fetch is skipped.
            // For example, 9 minutes gives 540000 ms, below 600000, so no fetch. If the time
            // cannot be parsed, isUpdate stays true and a fetch is made.
            Long t1 = Global.GetDate(myApp.g.mUpdateTime).getTime();
            Long t2 = new Date().getTime();
            // skip the automatic fetch if the group was updated within the last 10 minutes
            if (t2 - t1 < 10 * 60 * 1000) {
                isUpdate = false;
            }
        } catch (Exception excp) {

            excp.printStackTrace();
        }
        Article_MaxNum = MySettings.getInstance(mActivity).pref_max_headline_fetch;
        // An empty local list always triggers a headline fetch, whatever the network type.
        // Otherwise a fetch needs Wi‑Fi or the non‑Wi‑Fi preference. When no fetch is made,
        // callback code 8 is sent, the same one Update_Cancel sends.
        if (myApp.List_BootArticles.size() == 0) {
            isSyncEnable = false;
            onPullRefresh();
        } else {
            if (isUpdate) {
                if (myApp.isWifiConnent()) {
                    isSyncEnable = false;
                    onPullRefresh();
                } else if (MySettings.getInstance(mActivity).pref_fetch_headline_enable_notwifi) {
                    isSyncEnable = false;
                    onPullRefresh();
                } else {
                    FragmentCallBack(null, myApp.g.ID + "", FLAG_RefreshMainFragment);
                }
            } else {
                FragmentCallBack(null, myApp.g.ID + "", FLAG_RefreshMainFragment);
            }
        }
        listItemAdapter.notifyDataSetChanged();
        LV_MyList.smoothScrollToPosition(0);
        return super.FragmentRefresh(id);
    }

    private void ReLoad_NewsList() {
        Global.LogVTime("Fragment_ListThreads ReLoad_NewsList");
        isSearch = false;
        myApp.Index_BootArticles = 0;
        myApp.List_BootArticles.clear();
        mUpdateSync_Interface.onMore();
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Items added by the base class are cleared so that only this fragment's items appear.
        menu.clear();

        MenuItem mi = AddMenuItem(menu, Global.MENU_ID_New, 2,
                R.string.str_NewArticle, MenuItem.SHOW_AS_ACTION_ALWAYS);
        mi.setIcon(R.drawable.ic_menu_write);
        mi = AddMenuItem(menu, 106, 1,
                R.string.str_Update, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        mi.setIcon(R.drawable.ic_menu_refresh);
        mi = AddMenuItem(menu, Global.MENU_ID_Search, 3, R.string.str_Search, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        mi.setIcon(android.R.drawable.ic_menu_search);
        AddMenuItem(menu, 107, 4, R.string.str_Sync, MenuItem.SHOW_AS_ACTION_NEVER);
        String tmpString = getString(R.string.str_ViewAll);
        if (MySettings.getInstance(mActivity).pref_article_list_default == TYPE_WATCH) {
            tmpString = getString(R.string.str_ViewWatch);
        }
        // The submenu title reflects the default filter preference, not the current ShowType;
        // choosing a filter later rewrites the title.
        viewFilterMenu = menu.addSubMenu(Menu.NONE, Global.MENU_ID_View, 5, "-->" +
                (MySettings.getInstance(mActivity).pref_article_list_default == TYPE_NOTREAD ?
                        getString(R.string.str_ViewNotRead) : tmpString)
        );
        viewFilterMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        viewFilterMenu.add(3, Global.MENU_ID_ViewAll, Menu.NONE,
                R.string.str_ViewAll);
        viewFilterMenu.add(3, Global.MENU_ID_ViewNotRead, Menu.NONE,
                R.string.str_ViewNotRead);
        viewFilterMenu.add(3, Global.MENU_ID_ViewWatch, Menu.NONE,
                R.string.str_ViewWatch);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                MakeAsReaded_AllArticle();
                isManExit = true;
                break;
            case Global.MENU_ID_New:
                Intent intent = new Intent();
                intent.setClass(mActivity, Activity_Post.class);
                startActivity(intent);
                break;
            case Global.MENU_ID_Search: {
                final View contentView = mActivity.getLayoutInflater().inflate(
                        R.layout.layout_filter,
                        (ViewGroup) mActivity.findViewById(R.id.LL_Filter));
                final LinearLayout LL_FilterSubject = (LinearLayout) contentView
                        .findViewById(R.id.LL_FilterSubject);
                final LinearLayout LL_FilterFrom = (LinearLayout) contentView
                        .findViewById(R.id.LL_FilterFrom);
                final EditText ET_FilterSubject = (EditText) contentView
                        .findViewById(R.id.ET_FilterSubject);
                final EditText ET_FilterFrom = (EditText) contentView
                        .findViewById(R.id.ET_FilterFrom);
                final CheckBox CB_FilterSubject = (CheckBox) contentView
                        .findViewById(R.id.CB_FilterSubject);
                CB_FilterSubject.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton btn,
                                                 boolean ischecked) {
                        if (ischecked) {
                            LL_FilterSubject.setVisibility(View.VISIBLE);
                        } else {
                            LL_FilterSubject.setVisibility(View.GONE);
                        }
                    }
                });
                final CheckBox CB_FilterFrom = (CheckBox) contentView
                        .findViewById(R.id.CB_FilterFrom);
                CB_FilterFrom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton btn,
                                                 boolean ischecked) {
                        if (ischecked) {
                            LL_FilterFrom.setVisibility(View.VISIBLE);
                        } else {
                            LL_FilterFrom.setVisibility(View.GONE);
                        }
                    }
                });
                new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.str_Search)
                        .setView(contentView)
                        .setNegativeButton(R.string.str_Cancel, null)
                        .setPositiveButton(R.string.str_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // An unchecked filter is passed as null rather than as its field
                                // text.
                                String FilterSubject = null;
                                String FilterFrom = null;
                                if (CB_FilterSubject.isChecked()) {
                                    FilterSubject = ET_FilterSubject.getText()
                                            .toString();
                                }
                                if (CB_FilterFrom.isChecked()) {
                                    FilterFrom = ET_FilterFrom.getText()
                                            .toString();
                                }
                                // Search mode blocks paging until the next refresh, view choice or
                                // group change resets isSearch.
                                isSearch = true;
                                myApp.Index_BootArticles = 0;
                                myApp.List_BootArticles.clear();
                                myApp.Load_NewsList(FilterSubject, FilterFrom);
                                listItemAdapter.notifyDataSetChanged();
                            }
                        }).show();

            }
            break;
            case Global.MENU_ID_ViewNotRead:
                viewFilterMenu.getItem().setTitle("-->" + getString(R.string.str_ViewNotRead));
                ShowType = TYPE_NOTREAD;
                ReLoad_NewsList();
                break;
            case Global.MENU_ID_ViewWatch:
                viewFilterMenu.getItem().setTitle("-->" + getString(R.string.str_ViewWatch));
                ShowType = TYPE_WATCH;
                ReLoad_NewsList();
                break;
            case Global.MENU_ID_ViewAll:
                viewFilterMenu.getItem().setTitle("-->" + getString(R.string.str_ViewAll));
                ShowType = TYPE_ALL;
                ReLoad_NewsList();
                break;
            case 106:
                isSyncEnable = false;
                onPullRefresh();
                break;
            case 107:
                // Without Wi‑Fi, a sync runs only after confirmation, and only if the non‑Wi‑Fi
                // sync preference allows it; otherwise the dialog just explains why not.
                if (!myApp.isWifiConnent()) {
                    if (MySettings.getInstance(mActivity).pref_fetch_sync_enable_notwifi) {
                        new AlertDialog.Builder(mActivity)
                                .setTitle(R.string.str_Sync)
                                .setMessage(
                                        getResources().getString(
                                                R.string.str_Notwifi_SyncEnable))
                                .setPositiveButton(R.string.str_OK,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                isSyncEnable = true;
                                                onPullRefresh();
                                            }
                                        }
                                )
                                .setNegativeButton(R.string.str_Cancel, null)
                                .show();
                    } else {
                        new AlertDialog.Builder(mActivity)
                                .setTitle(R.string.str_Sync)
                                .setMessage(
                                        getResources().getString(
                                                R.string.str_Notwifi_SyncDisable))
                                .setPositiveButton(R.string.str_OK, null)
                                .show();
                    }
                } else {
                    isSyncEnable = true;
                    onPullRefresh();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
