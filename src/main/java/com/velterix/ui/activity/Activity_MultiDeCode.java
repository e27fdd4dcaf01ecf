/*
 * Shows a list of articles handed over through myApp.tmpObject. The user can reorder them by
 * dragging, or remove them by swiping or by a long press and a confirmation. The OK menu item
 * queues every article not yet downloaded and shows a spinner. mUIHandler counts down the shared
 * field count as each download reports progress. When count reaches zero, decode writes one
 * combined file from the first article's headers and every listed article's body, then opens
 * FActivity_ViewMails. The list must be filled by onServiceConnected before OK is pressed, because
 * decode reads aList.
 */
package com.velterix.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velterix.lib.Adapter_Object;
import com.velterix.lib.DraggableListView;
import com.velterix.lib.Global;
import com.velterix.lib.News;
import com.velterix.ui.FActivity_Base;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;

import net.velterix.newsgroup.R;

import org.apache.commons.net.nntp.Article;

public class Activity_MultiDeCode extends FActivity_Base {
	ArrayList<Article> ArticleList;
	private DraggableListView LV_classify;
	TextView TV_Answer;
	/**
	 * Set only in onServiceConnected, and only when tmpObject is an ArrayList; decode and its copy
	 * loop index into it.
	 */
	ArrayList<Article> aList;

	Adapter_Object listItemAdapter;
	/**
	 * Non-cancelable spinner kept for the whole sync; mUIHandler only decodes while it is still
	 * showing.
	 */
	ProgressDialog xh_pDialog;

	@Override
	public void onMyCreate(Bundle savedInstanceState) {
		// The layout id is given before super.onMyCreate, and every view looked up below comes
		// from this layout.
		super.SetLayoutResID(R.layout.activity_newsgroup_select);
		super.onMyCreate(savedInstanceState);

		((EditText) findViewById(R.id.ET_KeyWord)).setVisibility(View.GONE);
		((Button) findViewById(R.id.BT_Refresh)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.TV_TopInfo)).setVisibility(View.GONE);

		TV_Answer = (TextView) findViewById(R.id.TV_Answer);

		LV_classify = (DraggableListView) findViewById(R.id.LV_MyList);
		LV_classify.setOnItemClickListener(Classify_OnClick);
		LV_classify.setOnItemLongClickListener(Classify_OnLongClick);
		LV_classify.setDropListener(onDrop);
		LV_classify.setRemoveListener(onRemove);

		listItemAdapter = new Adapter_Object(this,
				R.layout.mlist_item_news, R.id.TV_Title, R.id.TV_From,
				R.id.IV_State, R.id.TV_Info, R.id.TV_Date, R.id.IV_Watch);
		LV_classify.setAdapter(listItemAdapter);

		mActionBar.setTitle(R.string.str_CombineDecode);
		SetMyTitle(R.string.str_CombineDecode);
	}

	/**
	 * Moves an item by removing it and inserting it again; with [A,B,C], dragging 0 to 2 removes A
	 * and then inserts it at index 2 of [B,C], giving [B,C,A].
	 */
	private DraggableListView.DropListener onDrop = new DraggableListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			Object item = listItemAdapter.getItem(from);

			listItemAdapter.remove(item);
			listItemAdapter.insert(item, to);
			listItemAdapter.notifyDataSetChanged();
		}
	};

	private DraggableListView.RemoveListener onRemove = new DraggableListView.RemoveListener() {
		@Override
		public void remove(int which) {
			listItemAdapter.remove(listItemAdapter.getItem(which));
		}
	};

	/**
	 * Downloads still pending: set by OnClick_Decode, decremented once per WHAT_SYNC_PROGRESS
	 * message.
	 */
	int count = 0;

	private AdapterView.OnItemLongClickListener Classify_OnLongClick = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int index, long id) {
			Object tmpObj = listItemAdapter.getItem(index);

			// The exact-class test matches only Article itself, not subclasses; returning true
			// consumes the press so no click follows.
			if (tmpObj.getClass() == Article.class) {
				Article t = (Article) tmpObj;

				new AlertDialog.Builder(Activity_MultiDeCode.this)
						.setTitle(R.string.str_Warning)
						.setMessage(
								getResources().getString(
										R.string.str_ReMove_Message,
										t.getSubject()))
						.setPositiveButton(R.string.str_OK,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// index is the position captured at long-press time.
										listItemAdapter.remove(listItemAdapter.getItem(index));
										listItemAdapter.notifyDataSetChanged();
									}
								}).setNegativeButton(R.string.str_Cancel, null)
						.show();

			}
			return true;
		}
	};
	private AdapterView.OnItemClickListener Classify_OnClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index,
				long id) {
			listItemAdapter.getItem(index).getClass();
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuid = item.getItemId();
		switch (menuid) {
		// the OK item added in onCreateOptionsMenu
		case Global.MENU_ID_OK:
			this.OnClick_Decode();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem menuItem = null;

		menuItem = AddMenuItem(menu, Global.MENU_ID_OK, 0, R.string.str_OK,
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		menuItem.setIcon(R.drawable.ok);

		return true;
	}

	@Override
	public void onServiceConnected() {
		// Any other kind of tmpObject leaves the list empty.
		if (myApp.tmpObject.getClass().equals(ArrayList.class)) {
			@SuppressWarnings("unchecked")
			ArrayList<Article> g = (ArrayList<Article>) myApp.tmpObject;
			aList = g;
			TV_Answer.setText(getString(R.string.str_Group_Exist,
					aList.size() + ""));

			listItemAdapter.SetList_Article(aList);
			// Turns on the IV_Drop drag handle in each row.
			listItemAdapter.setDropisEnable(R.id.IV_Drop);
			listItemAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1, then closes only the input, so the caller
	 * can keep appending to the same output.
	 */
	public void copyInputStream(InputStream in, OutputStream out)
			throws IOException {
		byte[] buffer = new byte[1024];
		int len;

		while ((len = in.read(buffer)) >= 0) {
			out.write(buffer, 0, len);
		}

		in.close();

	}

	private void decode() {
		BufferedOutputStream FileBufOut = null;

		// The combined file sits beside the first article's file, with "m" appended to its path,
		// for example "a.txt" becomes "a.txtm"; an earlier result is deleted first.
		String strFile = aList.get(0).GetFilePath();

		try {
			File f = new File(strFile + "m");
			if (f.exists()) {
				f.delete();
			}
			FileOutputStream fos = new FileOutputStream(f);
			FileBufOut = new BufferedOutputStream(fos);

			// 混合Headerline
			News n = new News(myApp);

			// Each header line of the first article is written with CRLF, and one empty CRLF line
			// ends the header block, in the usual MIME message layout.
			if (n.LoadFile_News(aList.get(0))) {
				Enumeration l = n.mime.getAllHeaderLines();
				if (l != null) {
					while (l.hasMoreElements()) {
						FileBufOut.write(l.nextElement().toString().getBytes());
						FileBufOut.write("\r\n".getBytes());
					}
					FileBufOut.write("\r\n".getBytes());
				}
			}
			// Body
			int tSize = listItemAdapter.getCount();

			// Bodies are appended from the last list position to the first, the same order
			// Sync_AllNews queued them in; an article that fails to load is skipped.
			for (int idx = tSize - 1; idx >= 0; idx--) {
				Article article;
				article = (Article) listItemAdapter.getItem(idx);

				if (n.LoadFile_News(article, false)) {
					InputStream is = n.mime.getInputStream();
					copyInputStream(is, FileBufOut);
				}
			}
			// The output is flushed and closed here, before the first article is loaded again
			// below.
			FileBufOut.flush();
			FileBufOut.close();

			if (n.LoadFile_News(aList.get(0), true)) {
				aList.get(0).strBody = n.getBody();
				aList.get(0).HeaderLine_newsgrous = n
						.getHeadLine_Newsgroups();

				// Every other article gets the first article's body and newsgroups line, so aList
				// must hold at least as many entries as the adapter.
				for (int idx = 1; idx < listItemAdapter.getCount(); idx++) {
					aList.get(idx).strBody = aList.get(0).strBody;
					aList.get(idx).HeaderLine_newsgrous = aList
							.get(0).HeaderLine_newsgrous;
				}
			}

			// 转向到 查看界面
			Intent intent = new Intent();
			intent.setClass(this, FActivity_ViewMails.class);
			startActivity(intent);

			// Finishing keeps Back from returning to this screen after the viewer opens.
			this.finish();


		} catch (Exception e) {

		} finally {
			try {
				if (FileBufOut != null) {
					FileBufOut.close();
				}
			} catch (IOException ioe) {
			}
		}

	}

	/**
	 * With no pending downloads, decode runs at once. Otherwise the spinner stays up until
	 * mUIHandler sees count reach zero.
	 */
	public void OnClick_Decode() {
		count = Sync_AllNews();
		xh_pDialog = new ProgressDialog(this);

		xh_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		xh_pDialog.setIcon(android.R.drawable.ic_popup_sync);
		xh_pDialog.setIndeterminate(true);
		// The back key cannot dismiss the spinner; only its button can.
		xh_pDialog.setCancelable(false);
		xh_pDialog.setTitle("DeCodeing");
		xh_pDialog.setMessage("Sync Article:" + count);

		xh_pDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(R.string.str_Cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// After a cancel the dialog is no longer showing, so later progress
						// messages never start decode.
						myApp.MyService.TaskNntp_Stop();
						xh_pDialog.cancel();
					}
				});
		xh_pDialog.show();
		// Nothing to download: the parts are joined at once.
		if (count == 0) {
			xh_pDialog.hide();
			decode();
		}
	}

	int IndexArticle = 0;

	/**
	 * Created on the activity's thread, so download callbacks update the dialog there.
	 */
	private Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// one download finished
			if (msg.what == Global.WHAT_SYNC_PROGRESS) {
				// With three articles queued, count goes 3, 2, 1, 0, and decode runs only on the
				// message that brings it to 0.
				count--;
				xh_pDialog.setMessage("Sync Article:" + count);

				if (count == 0) {
					// 取消对话框显示
					if (xh_pDialog != null && xh_pDialog.isShowing()) {
						xh_pDialog.hide();
						decode();
					}

				}
			}
		}
	};

	/**
	 * Collects the not-downloaded articles in reverse list order, queues each with mUIHandler as
	 * the callback and returns how many there are.
	 */
	private int Sync_AllNews() {
		ArrayList<Article> mArticleList = new ArrayList<Article>();

		// Walks the adapter from its last position to its first, the same order decode uses for
		// bodies.
		for (int idx = listItemAdapter.getCount() - 1; idx >= 0; idx--) {
			Article article;
			article = (Article) listItemAdapter.getItem(idx);

			// 提取出需要下载的新闻
			if (!article.isDownLoaded()) {
				article.g = myApp.g;

				mArticleList.add(article);
			}
		}

		myApp.g.Count_NotDownLoad = mArticleList.size();

		IndexArticle = 0;

		int tSize = mArticleList.size();

		// Each article is queued with mUIHandler, which later receives its WHAT_SYNC_PROGRESS
		// message; "1" is passed as it stands.
		while (IndexArticle < tSize) {
			myApp.MyService.Addto_Queue_Download(
					mArticleList.get(IndexArticle++), mUIHandler, "1");
		}

		// Zero when every listed article is already downloaded.
		return tSize;
	}
}
