package com.velterix.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.velterix.lib.Adapter_Server;
import com.velterix.lib.CMyApp;
import com.velterix.lib.DatabaseHelper;
import com.velterix.lib.Global;
import com.velterix.lib.GroupInfo;
import com.velterix.lib.MySettings;
import com.velterix.lib.MyTheme;
import com.velterix.lib.NNTPUtils;
import com.velterix.lib.ServerInfo;
import com.velterix.ui.NewsService.MyBinder;
import com.velterix.ui.activity.Activity_About;
import com.velterix.ui.activity.Activity_Settings;
import com.velterix.ui.activity.FActivity_Main;
import com.velterix.ui.fragment.Fragment_FilterManager;
import com.velterix.ui.fragment.Fragment_ListThreads;
import com.solo.pulldown.PullDownView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.velterix.newsgroup.R;

import org.apache.commons.net.nntp.Article;
import org.apache.commons.net.nntp.NewsgroupInfo;

public class Activity_NewsGroups extends Activity implements PullDownView.OnPullDownListener, OnItemClickListener {

	private Adapter_Server mAdapter_ListGroup;

	private static boolean HasShowPair = false;

	private static final int WHAT_DID_REFRESH = 1;
	private static final int WHAT_UPDATE_PROGRESS = 2;
	private static final int WHAT_SYNC_START = 3;
	private static final int WHAT_SYNC_PROGRESS = 4;
	private ProgressDialog xh_pDialog;

	private List<String> List_Spinner = new ArrayList<String>();
	private ArrayAdapter<String> Adapter_Spinner;
	private Spinner SP_Select;
	private PullDownView mPullDownView;
	private ListView LV_MyList;
	TextView TV_Title;
	boolean Updating = false;
	private Long TimeInMillis_Start;
	private NewsService MyService = null;
	private CMyApp myApp;
	String mUpdateTime = " Unknown";

	GroupInfo SelectedGroupInfo = null;

	/**
	 * MyService is null until this callback runs. Most handlers below dereference it without a
	 * check, so they rely on the bind having completed.
	 */
	private ServiceConnection conn = new ServiceConnection() {// 连接上服务调用

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MyBinder binder = (MyBinder) service;
			MyService = binder.getService();

			if (MyService != null) {
				myApp.Update_ListServer();
				myApp.Update_Filter();

				// config.ini is exported only when absent, so an existing file is never
				// overwritten here.
				File f = new File(Global.GetDir_Config(), "config.ini");
				if (!f.exists())// 如果服务器配置文件不存在，就创建它
				{
					myApp.Export_Config();
				}

				mAdapter_ListGroup = new Adapter_Server(Activity_NewsGroups.this, R.layout.mlist_item_info, R.id.TV_Name, R.layout.mlist_item_news, R.id.TV_Name, R.id.TV_From, R.id.IV_State,
						R.id.TV_Info, R.id.TV_Date);

				mAdapter_ListGroup.UpdateList(myApp.List_Server, "");
				LV_MyList.setAdapter(mAdapter_ListGroup);

				ListServer_Refresh();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			MyService = null;
		}
	};

	private OnItemSelectedListener SpinnerOnItemSelected = new OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			myApp.Index_ServerSelected = position;
			ListMyGroup_Refresh();
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	boolean Add_DefaultServer = true;

	DialogInterface.OnClickListener ShowVIP = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			Uri uri = Uri.parse("market://details?id=net.velterix.NewsReader");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		}
	};

	DialogInterface.OnClickListener Add_Group_ymyfc = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// 加入默认的主Group
			GroupInfo g = new GroupInfo(myApp.List_Server.get(0));
			String GroupName = getString(R.string.str_DefaultGroup);
			GroupName = Global.ReEncode2(GroupName, g.get_Server().Charset, "ISO-8859-1");

			g._setNewsgroup(GroupName);
			g._setArticleCount(100);
			g._setFirstArticle(0);
			g._setLastArticle(100);
			g.LastIndex = 0L;
			g._setPostingPermission(NewsgroupInfo.PERMITTED_POSTING_PERMISSION);
			DatabaseHelper.getInstance(null).insert_Group(g);

			myApp.Update_ListServer();

			myApp.Index_ServerSelected = 0;
			ListServer_Refresh();
		}
	};

	DialogInterface.OnClickListener Add_Group_Cancel = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			myApp.Index_ServerSelected = 0;
			ListServer_Refresh();
		}
	};

	DialogInterface.OnClickListener Add_Server_newsfan = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {

			// 加入默认的主机
			ServerInfo s = new ServerInfo();
			s.Host = getString(R.string.str_DefaultServer);
			s.Charset = getString(R.string.str_DefaultCharset);
			DatabaseHelper.getInstance(null).Update_Host(s);

			myApp.Update_ListServer();

			String st = getString(R.string.str_DefaultGroup);
			// Same two-character rule as the default server: a shorter group string skips the
			// recommendation.
			if (st != null && st.trim().length() > 2) {
				new AlertDialog.Builder(Activity_NewsGroups.this).setTitle(R.string.str_Recommend).setMessage(R.string.str_DefaultGroup).setPositiveButton(R.string.str_OK, Add_Group_ymyfc).setNegativeButton(
						R.string.str_Cancel, Add_Group_Cancel).show();
			}
		}
	};

	DialogInterface.OnClickListener DownLoad_All = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			Update_AllNews(true);
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (CMyApp) getApplication();

		// setTheme has to run before setContentView to take effect. That is why a theme change
		// below restarts the activity.
		setTheme(MyTheme.getInstance(this).Theme_ID);
		MyTheme.getInstance(this).Theme_Exec();

		// The custom title feature must be requested before setContentView, and its layout set
		// after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_news_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title);

		ImageButton IB_LogoImg = (ImageButton) findViewById(R.id.IB_LogoImg);
		IB_LogoImg.setBackgroundResource(MyTheme.getInstance(this).isTheme_Light() ? R.drawable.theme_light : R.drawable.theme_night);
		IB_LogoImg.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (Updating) {
					Global.showTextToast(getApplicationContext(), R.string.str_Updating);
				} else {
					// The new theme only applies to a new instance, so this one finishes and a
					// fresh one is started.
					MyTheme.getInstance(myApp).Theme_ID = MyTheme.getInstance(myApp).Theme_Swap(MyTheme.getInstance(myApp).Theme_ID, MySettings.getInstance(myApp).pref_Text_Size);
					finish();

					Intent i = new Intent(Activity_NewsGroups.this, Activity_NewsGroups.class);
					startActivity(i);
				}
			}
		});

		ImageButton IB_Update = (ImageButton) findViewById(R.id.IB_Function);
		IB_Update.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (Updating) {
					Global.showTextToast(getApplicationContext(), R.string.str_Updating);
				} else {
					Update_AllNews(false);
				}
			}
		});

		ProgressBar PB_ProgressBar = (ProgressBar) findViewById(R.id.PB_ProgressBar);
		PB_ProgressBar.setVisibility(View.INVISIBLE);

		SP_Select = (Spinner) findViewById(R.id.SP_Select);
		SP_Select.setVisibility(View.INVISIBLE);
		Adapter_Spinner = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, List_Spinner);
		Adapter_Spinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		SP_Select.setAdapter(Adapter_Spinner);

		TV_Title = (TextView) findViewById(R.id.TV_Title);

		Button BT_Drop = (Button) findViewById(R.id.BT_Drop);
		BT_Drop.setVisibility(View.VISIBLE);
		BT_Drop.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				SP_Select.performClick();
			}
		});

		mPullDownView = (PullDownView) findViewById(R.id.pull_down_view);
		mPullDownView.setOnPullDownListener(this);
		LV_MyList = mPullDownView.getListView();
		LV_MyList.setOnItemClickListener(this);
		mPullDownView.setHideFooter();
		mPullDownView.enableAutoFetchMore(false, 1);
		mPullDownView.setShowHeader();

		LV_MyList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
				if (Updating) {
					Global.showTextToast(getApplicationContext(), R.string.str_Updating);
				} else {
					AdapterContextMenuInfo acm = (AdapterContextMenuInfo) menuInfo;
					// ListView positions run one ahead of the adapter's node list, so one is
					// subtracted before looking the row up.
					int SelectedIndex = acm.position - 1;
					Object o = mAdapter_ListGroup.getItem(SelectedIndex);

					// Only group rows get a context menu. Item ids 3 to 6 must match the cases in
					// onContextItemSelected.
					if (o.getClass().equals(GroupInfo.class)) {
						SelectedGroupInfo = (GroupInfo) o;

						menu.setHeaderIcon(android.R.drawable.ic_dialog_alert);
						menu.setHeaderTitle(SelectedGroupInfo.getGroupName());
						menu.add(0, 3, 2, R.string.str_MarkasRead);
						menu.add(0, 4, 3, R.string.str_MarkasUnread);
						menu.add(0, 5, 4, R.string.str_GroupReset);
						menu.add(0, 6, 5, R.string.str_Delete);
					}
				}
			}
		});

		// MyService is always null in a fresh instance. Binding is asynchronous, and
		// service-dependent setup happens in onServiceConnected.
		if (MyService == null) {
			Intent intent_s = new Intent();
			intent_s.setAction("VelteRix.NewsGroup");
			// a service is bound by an explicit intent
			intent_s.setPackage(getPackageName());
			bindService(intent_s, conn, BIND_AUTO_CREATE);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 3:
			DatabaseHelper.getInstance(null).SetArticle_NotRead(SelectedGroupInfo, false);

			DatabaseHelper.getInstance(null).GetCount_FromGroup(SelectedGroupInfo);
			break;
		case 4:
			DatabaseHelper.getInstance(null).SetArticle_NotRead(SelectedGroupInfo, true);

			DatabaseHelper.getInstance(null).GetCount_FromGroup(SelectedGroupInfo);
			break;
		case 5:
			DatabaseHelper.getInstance(null).Reset_Group(SelectedGroupInfo);

			DatabaseHelper.getInstance(null).GetCount_FromGroup(SelectedGroupInfo);
			break;
		case 6:
			// The group is removed from the app, from its server's list and from the adapter's
			// flattened list, so the row disappears without rebuilding the adapter.
			myApp.RemoveFor_MyGroups(SelectedGroupInfo);
			SelectedGroupInfo.get_Server().List_MyGroup.remove(SelectedGroupInfo);
			mAdapter_ListGroup.mTreeNodeList.remove(SelectedGroupInfo);
			break;
		}
		mAdapter_ListGroup.notifyDataSetChanged();

		return super.onContextItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (MyService != null && !Updating) {
			ListServer_Refresh();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Pairs with the bindService call in onCreate.
		unbindService(conn);
		super.onDestroy();
	}

	private void ListServer_Refresh() {
		// The listener is detached while the spinner is refilled and reselected, so setSelection
		// below does not fire SpinnerOnItemSelected. It is reattached only in the else branch;
		// after the no-server prompt it stays detached.
		SP_Select.setOnItemSelectedListener(null);

		List_Spinner.clear();
		for (ServerInfo s : myApp.List_Server) {
			List_Spinner.add(s.Host);
		}
		// The "all my groups" entry always sits last, at index List_Server.size().
		// ListMyGroup_Refresh treats that index as "no server filter".
		List_Spinner.add(getString(R.string.str_AllmyGroups));
		Adapter_Spinner.notifyDataSetChanged();

		// A size of one means only the "all my groups" entry exists, i.e. no server is configured.
		// Add_DefaultServer limits this prompt to once per activity instance.
		if (List_Spinner.size() == 1 && Add_DefaultServer) {
			String st = getString(R.string.str_DefaultServer);
			// A default-server string of two characters or fewer counts as "no default". The user
			// is then sent straight to the add screen.
			if (st != null && st.trim().length() > 2) {
				new AlertDialog.Builder(Activity_NewsGroups.this).setTitle(R.string.str_Recommend).setMessage(R.string.str_DefaultServer).setPositiveButton(R.string.str_OK, Add_Server_newsfan)
						.setNegativeButton(R.string.str_Cancel, null).show();
			} else {
				// 加入新 Server
				Intent intent = new Intent();
				// The selected index is set one past the last server before the add screen opens.
				myApp.Index_ServerSelected = myApp.List_Server.size();
				intent.setClass(Activity_NewsGroups.this, Activity_NewsGroups_Add.class);
				startActivity(intent);
			}

			Add_DefaultServer = false;
		} else {
			// Spinner Reset
			if (myApp.Index_ServerSelected > List_Spinner.size() - 1) {
				myApp.Index_ServerSelected = List_Spinner.size() - 1;
			}
			SP_Select.setSelection(myApp.Index_ServerSelected, true);
			ListMyGroup_Refresh();
			SP_Select.setOnItemSelectedListener(SpinnerOnItemSelected);

			// HasShowPair is static, so the paid prompt appears at most once per process, even
			// across the theme-swap restart. The millisecond clock modulo 16 shows it on roughly
			// one refresh in sixteen.
			if (!HasShowPair)
			{
				long t=new Date().getTime();
				if ((t % 16)==0) {
					HasShowPair = true;
					new AlertDialog.Builder(this).setTitle(R.string.str_PaidTitle).setMessage(getString(R.string.str_PaidMessage)).setPositiveButton(R.string.str_OK, ShowVIP).setNegativeButton(R.string.str_Cancel, null).show();
				}
			}
		}
	}

	private void ListMyGroup_Refresh() {
		String keyWord = SP_Select.getSelectedItem().toString();
		TV_Title.setText(keyWord);

		if (myApp.Index_ServerSelected >= myApp.List_Server.size()) {
			keyWord = "";
		}
		mAdapter_ListGroup.UpdateList(myApp.List_Server, keyWord);
		mAdapter_ListGroup.notifyDataSetChanged();

		mPullDownView.SetString_LastUpdateTime(getString(R.string.str_LastUpdate) + Global.getString_LocaleTime(mUpdateTime));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) { // 初始Menu
		menu.add(Menu.NONE, Menu.FIRST + 2, 1, getString(R.string.str_Sync)).setIcon(R.drawable.ic_menu_save);
		menu.add(Menu.NONE, Menu.FIRST + 1, 2, getString(R.string.str_FilterManager)).setIcon(android.R.drawable.ic_menu_crop);
		menu.add(Menu.NONE, Menu.FIRST + 3, 3, getString(R.string.str_About)).setIcon(R.drawable.ic_menu_help);
		menu.add(Menu.NONE, Menu.FIRST + 4, 4, getString(R.string.str_AddGroups)).setIcon(R.drawable.ic_menu_add);
		menu.add(Menu.NONE, Menu.FIRST + 5, 5, getString(R.string.str_AddServer)).setIcon(R.drawable.ic_menu_adds);
		menu.add(Menu.NONE, Menu.FIRST + 6, 6, getString(R.string.str_Settings)).setIcon(R.drawable.ic_menu_manage);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Menu.FIRST + 1:
			// Filter Set
			Intent intent = new Intent();
			intent.setClass(this, FActivity_Main.class).putExtra("ARG_Class", Fragment_FilterManager.class.getName());
			startActivity(intent);
			break;
		case Menu.FIRST + 2:
			// Sync News
			if (myApp.isWifiConnent()) {
				Update_AllNews(true);
			} else {
				if (MySettings.getInstance(this).pref_fetch_sync_enable_notwifi) {
					new AlertDialog.Builder(Activity_NewsGroups.this).setTitle(R.string.str_Sync).setMessage(getString(R.string.str_Notwifi_SyncEnable)).setPositiveButton(R.string.str_OK,
							DownLoad_All).setNegativeButton(R.string.str_Cancel, null).show();
				} else {
					new AlertDialog.Builder(Activity_NewsGroups.this).setTitle(R.string.str_Sync).setMessage(getString(R.string.str_Notwifi_SyncDisable)).setPositiveButton(R.string.str_OK,
							null).show();
				}
			}
			break;
		case Menu.FIRST + 3:
			// About
			Intent intentAbout = new Intent();
			intentAbout.setClass(this, Activity_About.class);
			startActivity(intentAbout);
			break;
		case Menu.FIRST + 4:
			// Add Newsgroups
			Intent intentAddGroups = new Intent();
			// An index on the "all my groups" entry, or beyond it, is reset to the first server
			// before groups are added.
			if (myApp.Index_ServerSelected >= myApp.List_Server.size()) {
				myApp.Index_ServerSelected = 0;
			}
			intentAddGroups.setClass(Activity_NewsGroups.this, Activity_NewsGroups_Add.class);
			startActivity(intentAddGroups);
			break;
		case Menu.FIRST + 5:
			// Add Server
			Intent intentAddServer = new Intent();
			// Same convention as the first-run path: an index equal to the server count before
			// opening the add screen.
			myApp.Index_ServerSelected = myApp.List_Server.size();
			intentAddServer.setClass(Activity_NewsGroups.this, Activity_NewsGroups_Add.class);
			startActivity(intentAddServer);
			break;
		case Menu.FIRST + 6:
			// Settings
			Intent intentSettings = new Intent();
			intentSettings.setClass(this, Activity_Settings.class);
			startActivity(intentSettings);
			break;
		}
		return false;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	private boolean isCancel = false;

	private void Update_AllNews(final boolean syncEn) {

		// Updating blocks re-entry. It is cleared only by WHAT_DID_REFRESH or by the back key.
		if (!Updating) {
			TimeInMillis_Start = new Date().getTime();
			Updating = true;
			isCancel = false;
			// Refresh all News
			if (syncEn) {
				// 看是否需要更新
				try {
					Long last = Global.GetDate(mUpdateTime).getTime();
					Long now = new Date().getTime();
					Long diff = now - last;
					// If the last update was under two minutes ago (120000 ms), the headline fetch
					// is skipped and only articles are synced. A parse failure falls through to a
					// full update. Updating stays true until Sync_AllNews posts WHAT_DID_REFRESH.
					if (diff < 120000)
					{
						Sync_AllNews();
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// 是否同步
				xh_pDialog = new ProgressDialog(this);
				xh_pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				xh_pDialog.setIcon(R.drawable.icon);
				xh_pDialog.setIndeterminate(false);
				xh_pDialog.setProgress(0);
				xh_pDialog.setCancelable(true);
				xh_pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						isCancel = true;

						// Closing the connection makes a blocking NNTP call in the worker return,
						// instead of waiting for it to finish.
						NNTPUtils.getInstance().NNTP_DisConnect();// 直接关闭

					}
				});
				xh_pDialog.setMessage(getString(R.string.str_Fetching_Headline));
				xh_pDialog.setTitle(R.string.str_Syncing);
				xh_pDialog.show();

			}
			// Update All
			final int Article_MaxNum = MySettings.getInstance(this).pref_max_headline_fetch;
			mPullDownView.Show_Refreshing();

			new Thread(new Runnable() {
				public void run() {
					try {
						int index = 0;
						// Runs on a background thread. UI changes go through mUIHandler, except
						// the pull-down refresh call below.
						for (Object O : mAdapter_ListGroup.mTreeNodeList) {
							if (!isCancel) {
								// Non-group nodes are skipped but still counted, so index is the
								// node's position in mTreeNodeList, not a group count.
								if (O.getClass().equals(GroupInfo.class)) {
									GroupInfo g = (GroupInfo) O;
									myApp.SetGroup_Cur(g);
									boolean ret = NNTPUtils.getInstance().NNTPUpdate_NewsTree(g, Article_MaxNum, MySettings.getInstance(myApp).pref_del_article_days);
									if (ret) {
										DatabaseHelper.getInstance(null).GetCount_FromGroup(g);
									}
									if (!isCancel) {
										Message msg = mUIHandler.obtainMessage(WHAT_UPDATE_PROGRESS);
										msg.arg1 = index;
										msg.arg2 = (ret) ? 1 : 0;
										msg.obj = g;
										msg.sendToTarget();

										// Written from the worker. It ends up holding the time of
										// the last group processed.
										mUpdateTime = g.mUpdateTime;

									} else {
										break;
									}

								}
								index++;
							} else {
								break;
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					mPullDownView.RefreshComplete(getString(R.string.str_LastUpdate) + Global.getString_LocaleTime(mUpdateTime));

					Message msg;
					// A sync-enabled update that was not cancelled goes on to article download
					// through WHAT_SYNC_START. Otherwise the update ends here.
					if (syncEn && !isCancel) {
						msg = mUIHandler.obtainMessage(WHAT_SYNC_START);
					} else {
						msg = mUIHandler.obtainMessage(WHAT_DID_REFRESH);
					}
					msg.sendToTarget();
				}
			}).start();

		}
	}

	private void Sync_AllNews() {
		// Sync_AllNews never calls show() itself. The first WHAT_SYNC_PROGRESS message puts the
		// dialog on screen.
		xh_pDialog = new ProgressDialog(this);
		xh_pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		xh_pDialog.setIcon(R.drawable.icon);
		xh_pDialog.setIndeterminate(false);
		xh_pDialog.setProgress(0);
		xh_pDialog.setCancelable(true);
		isCancel = false;
		xh_pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				isCancel = true;
				NNTPUtils.getInstance().NNTP_DisConnect();// 直接关闭
			}
		});

		new Thread(new Runnable() {
			public void run() {
				try {
					for (Object O : mAdapter_ListGroup.mTreeNodeList) {
						if (!isCancel) {
							if (O.getClass().equals(GroupInfo.class)) {
								GroupInfo g = (GroupInfo) O;
								myApp.SetGroup_Cur(g);
								int i = 0;
								// The maximum is reset to 100 with progress 0 while a group
								// starts. It becomes the unread count once the list is loaded.
								// Example: 40 unread articles give steps 1 to 40 of 40.
								xh_pDialog.setMax(100);
								Message msg = mUIHandler.obtainMessage(WHAT_SYNC_PROGRESS);
								msg.obj = i;
								msg.sendToTarget();

								ArrayList<Article> ArticleList = DatabaseHelper.getInstance(null).Select_ArticleNotRead_Group(g);
								if (ArticleList.size() > 0) {
									xh_pDialog.setMax(ArticleList.size());
									for (Article a : ArticleList) {
										if (!a.isDownLoaded()) {
											NNTPUtils.getInstance().NNTPUpdate_News(g, a);
										}
										// Progress also advances for articles already downloaded,
										// so the bar reaches the unread count.
										if (!isCancel) {
											msg = mUIHandler.obtainMessage(WHAT_SYNC_PROGRESS);
											msg.obj = ++i;
											msg.sendToTarget();
										} else {
											break;
										}
									}
								}
							}
						} else {
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Posted even after cancel or an exception, so Updating is always cleared.
				Message msg = mUIHandler.obtainMessage(WHAT_DID_REFRESH);
				msg.sendToTarget();
			}
		}).start();
	}

	private Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_DID_REFRESH:// 同步刷新新闻
				// Dismisses whichever progress dialog is open, headline or sync.
				if (xh_pDialog != null) {
					xh_pDialog.cancel();
				}
				Updating = false;
				break;
			case WHAT_UPDATE_PROGRESS:// 更新Group 进度
				GroupInfo gi = (GroupInfo) msg.obj;
				// arg2 is 1 only when NNTPUpdate_NewsTree returned true, in which case the unread
				// count was refreshed first.
				if (msg.arg2 == 1)// 更新返回成功
				{
					mAdapter_ListGroup.notifyDataSetChanged();
					Global.showTextToast(getApplicationContext(), gi.getGroupName() + ":" + gi.Count_Notread);
				} else {
					Global.showTextToast(getApplicationContext(), gi.getGroupName() + ":" + getString(R.string.str_Failure));
				}

				break;
			case WHAT_SYNC_START:
				// The headline dialog is closed before Sync_AllNews creates its own; dismiss, as
				// its cancel listener would cancel the sync.
				if (xh_pDialog != null) {
					xh_pDialog.dismiss();
				}
				Sync_AllNews();
				break;
			case WHAT_SYNC_PROGRESS:
				Integer i = (Integer) msg.obj;
				// The host and group shown come from the app's current group rather than
				// from the message.
				GroupInfo g = myApp.g;

				xh_pDialog.setProgress(i);
				xh_pDialog.setMessage(g.getHost() + "\r\n\r\n" + g.getGroupName());
				xh_pDialog.setTitle(R.string.str_Syncing);
				xh_pDialog.show();
				break;
			}
		}
	};

	/**
	 * ListView 点击 事件
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (Updating) {
			Global.showTextToast(getApplicationContext(), R.string.str_Updating);
		} else {
			// Same one-position offset as the context menu: position 1 is the adapter's first
			// node.
			int px = position - 1;
			Object O = mAdapter_ListGroup.mTreeNodeList.get(px);
			if (O.getClass().equals(GroupInfo.class)) {
				GroupInfo g = (GroupInfo) O;
				myApp.SetGroup_Cur(g);

				Intent intent = new Intent();
				intent.setClass(this, FActivity_Main.class).putExtra("ARG_Class", Fragment_ListThreads.class.getName()).putExtra("ARG_Value", g.ID);
				startActivity(intent);
			}
		}
	}

	/**
	 * 下拉刷新
	 */
	public void onRefresh() {
		Update_AllNews(false);
	}

	/**
	 * 上拉加载更多
	 */
	public void onMore() {
	}

	public void onRefreshCancel() {
		if (Updating) {
			isCancel = true;
			NNTPUtils.getInstance().NNTP_DisConnect();// 直接关闭
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Cancelling clears Updating at once without waiting for the worker, and the activity
			// stays open. A second back press finishes it.
			if (Updating) {
				Global.showTextToast(getApplicationContext(), getString(R.string.str_Cancel) + ":" + getString(R.string.str_Update));

				isCancel = true;
				NNTPUtils.getInstance().NNTP_DisConnect();// 直接关闭
				Updating = false;

			} else {
				finish();
			}
		}
		return false;

	}

}
