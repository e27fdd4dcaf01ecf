/*
 * Shows one thread of news articles as HTML in a WebView and moves through it and between threads.
 * FragmentRefresh takes the root article at myApp.Index_BootArticles, then reuses or reloads
 * myApp.ThreadTree. GetRange and its neighbours set the shared half-open window
 * [ThreadTree_Index_Start, ThreadTree_Index_End) on myApp, and Show_NewsTree renders that window,
 * so the range must be set before each redraw. Page script calls AndroidBridge, whose ShowNews
 * starts Load_News; the service queues downloads or decodes and reports back to mUIHandler, which
 * keeps loading the following articles.
 */
package com.velterix.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.velterix.lib.DatabaseHelper;
import com.velterix.lib.Global;
import com.velterix.lib.MySettings;
import com.velterix.lib.MyTheme;
import com.velterix.ui.Fragment_Base;
import com.velterix.ui.activity.Activity_HeaderInfo;
import com.velterix.ui.activity.Activity_Post;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import net.velterix.newsgroup.R;

import org.apache.commons.net.nntp.Article;

@SuppressLint("SetJavaScriptEnabled")
public class Fragment_ViewMails extends Fragment_Base {
	/**
	 * Values compared with pref_article_show_mode in GetRange and GetRange_Prev: the rest of the
	 * tree, the subtree under the start article, or a single article.
	 */
	private static final int MODE_SHOW_ALL = 0;
	private static final int MODE_SHOW_SUB = 1;
	private static final int MODE_SHOW_ONE = 2;

	private ImageView IV_Image;
	private WebView WV_View;

	/**
	 * Touch-down position and time, compared on touch-up so that only a gesture finished within
	 * 500 ms counts as a swipe.
	 */
	private float lastTouchX;
	private float lastTouchY;
	private long downTime;
	private String myTitle = null;
	/**
	 * Starts from the settings value; the MENU key flips it, and onCreateOptionsMenu builds
	 * buttons only while it is true.
	 */
	private boolean ShowNavigationBarEnable = true;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ShowNavigationBarEnable = MySettings.getInstance(mActivity).pref_NavigationButtonEnable;
		View v = inflater.inflate(R.layout.activity_webview, container, false);

		Global.LogV("Activity_MessageView:onCreate");

		IV_Image = (ImageView) v.findViewById(R.id.IV_Image);
		WV_View = (WebView) v.findViewById(R.id.WV_View);
		WV_View.setBackgroundColor(Color.TRANSPARENT);
		WV_View.setScrollbarFadingEnabled(true);
		WV_View.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);
		WV_View.getSettings().setJavaScriptEnabled(true);
		WV_View.getSettings().setSupportZoom(true);
		// Exposes AndroidBridge to page script as "android"; its calls arrive off the UI thread,
		// so most of its methods post their work to handler.
		WV_View.addJavascriptInterface(new AndroidBridge(), "android");

		WV_View.setOnTouchListener(OnTouch_WebView);
		WV_View.setClickable(true);
		WV_View.setLongClickable(true);
		WV_View.setDrawingCacheEnabled(true);

        // Draws the current thread at once, using the arguments held by the base class.
        FragmentRefresh(str_Arguments);
		return v;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Each navigation item animates only when its Switch call reports that the window or
		// thread actually changed.
		case Global.MENU_ID_UP:
			if (this.Switch_Up())
				PlayAnimation(R.anim.push_down_out, R.anim.push_down_in);
			break;
		case Global.MENU_ID_DOWN:
			if (this.Switch_Down())
				PlayAnimation(R.anim.push_up_out, R.anim.push_up_in);
			break;
		case Global.MENU_ID_LEFT:
			if (this.Switch_Left())
				PlayAnimation(R.anim.right_out, R.anim.right_in);
			break;
		case Global.MENU_ID_RIGHT:
			if (this.Switch_Right()) {
				PlayAnimation(R.anim.left_out, R.anim.left_in);
			}
			break;
		case Global.MENU_ID_TREE:
			FragmentCallBack(null, "", FLAG_SwitchSubFragment);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clearing first stops items from doubling when invalidateOptionsMenu rebuilds the menu.
		menu.clear();

		if (ShowNavigationBarEnable) {
			// Each letter of the preference, in any case, adds one button, with its position as
			// the order; unknown letters take no slot, and at most five buttons are made. Example:
			// "lxrt" gives Left order 1, Right order 2, Tree order 3.
			char[] MyButtons = MySettings.getInstance(mActivity).pref_NavigationButton
					.toUpperCase(Locale.ENGLISH).toCharArray();
			int count = 0;
			for (char mc : MyButtons) {
				count++;
				if (count > 5)
					break;
				switch (mc) {
				case 'L':
					AddMenuItem(menu, Global.MENU_ID_LEFT, count, "Pre Thread", MenuItem.SHOW_AS_ACTION_ALWAYS).setIcon(
							R.drawable.left);
					break;
				case 'R':
					AddMenuItem(menu, Global.MENU_ID_RIGHT, count, "Next Thread", MenuItem.SHOW_AS_ACTION_ALWAYS).setIcon(
							R.drawable.right);
					break;
				case 'U':
					AddMenuItem(menu, Global.MENU_ID_UP, count, "Up", MenuItem.SHOW_AS_ACTION_ALWAYS).setIcon(R.drawable.up);
					break;
				case 'D':
					AddMenuItem(menu, Global.MENU_ID_DOWN, count, "Down", MenuItem.SHOW_AS_ACTION_ALWAYS).setIcon(
							R.drawable.down);
					break;
				case 'T':
					AddMenuItem(menu, Global.MENU_ID_TREE, count, "Tree", MenuItem.SHOW_AS_ACTION_ALWAYS).setIcon(
							R.drawable.tree);
					break;
				default:
					count--;
					break;

				}
			}
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// MENU only toggles the buttons; BACK asks the host to close and returns false, while
		// every other key returns true.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			this.ShowNavigationBarEnable = !this.ShowNavigationBarEnable;
			mActivity.invalidateOptionsMenu();
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.FragmentCallBack(null, "KEYCODE_BACK", FLAG_CloseNavFragment);
			return false;
		}
		return true;
	}

	@Override
	public void onResume() {
		// Another screen can hand an Article back through myApp.tmpObject. If its hasChange flag
		// is set, its body and Last_Id are reset so the page reloads it, and the window restarts
		// at that article. tmpObject is cleared either way, so this runs once per hand-over.
		if (myApp.MyService != null && myApp.tmpObject != null && myApp.tmpObject.getClass().equals(Article.class)) {
			Article me = (Article) myApp.tmpObject;
			if (me.hasChange) {
				Last_Id = "-1";
				me.strBody = null;

				GetRange(me.xNum);
				Show_NewsTree();
			}
			myApp.tmpObject = null;
		}

		super.onResume();
	}
	@Override
	public void onDestroy() {
		Global.LogV("Activity_MessageView:onDestroy");
		// Drops this fragment's handler reference and stops the service's NNTP task.
		mUIHandler = null;

		myApp.MyService.TaskNntp_Stop();

		super.onDestroy();
	}

	/**
	 * A sync start or a finished decode advances index_loading and loads that article, and a
	 * failed decode retries the index in arg1. A finished download with no body goes to the decode
	 * queue, except the window's first article, which is requested again with RequestLoad set.
	 */
	private Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Global.WHAT_SYNC_START:
				Global.LogVTime("消息处理-下载开始:[" + msg.arg1 + "]");
				Load_News(++index_loading);
				break;
			case Global.WHAT_DECODE_FAIL:
				Global.LogVTime("消息处理-解码失败:[" + msg.arg1 + "]");
				Load_News(msg.arg1);
				break;
			case Global.WHAT_DECODE_DONE:
				Global.LogVTime("消息处理-解码完成:[" + msg.arg1 + "]");
				Load_News(++index_loading);
				break;
			case Global.WHAT_SYNC_PROGRESS:
				Article art = (Article) msg.obj;
				Global.LogVTime("消息处理-下载完成:[" + art.xNum + "]");
				if (art.strBody == null)
					if (art.xNum == myApp.ThreadTree_Index_Start)
						Load_News(art.xNum, "1", true);
					else
						myApp.MyService.Addto_Queue_Decode(art, mUIHandler);
				break;
			}
		};
	};
	/**
	 * Tree index of the article most recently handed to the service by Load_News.
	 */
	private int index_loading = 0;

    @Override
    public boolean FragmentRefresh(Object Arguments) {
        Global.LogVTime("Fragment_ViewMails FragmentRefresh:" + (Arguments != null ? Arguments.toString() : ""));
        // Index_BootArticles must be a valid index into List_BootArticles.
        Article mg = myApp.List_BootArticles.get(myApp.Index_BootArticles);
        myTitle = mg.getSubject();

        // When the cached tree already starts with this root, only the window moves: a numeric
        // argument chooses the start, otherwise the previous start is kept. Otherwise the tree is
        // reloaded, the window is reset to 0..0, and GetRange_Next starts it at the first unread
        // article or at 0.
        if ((myApp.ThreadTree.size() != 0) && (myApp.ThreadTree.get(0).equals(mg))) {
            if (Arguments != null && !Arguments.equals("")) {
                GetRange(Global.GetInteger(Arguments.toString()));
            } else
                GetRange(myApp.ThreadTree_Index_Start);
        } else {
            myApp.Load_NewsTree();
            myApp.ThreadTree_Index_Start = 0;
            myApp.ThreadTree_Index_End = 0;
            GetRange_Next();
        }
        Show_NewsTree();
        return true;
    }

	@SuppressLint("JavascriptInterface")
	private class AndroidBridge {

		/**
		 * Opens the post editor as a reply; References is the article's reference chain followed
		 * by its own id, and the newsgroups header is passed only when non-empty.
		 */
		@JavascriptInterface
		public void ReNews(final String mNumber, final String strText) {
			handler.post(new Runnable() {
				public void run() {
					Article a = GetArticle(mNumber);
					if (a != null) {
						Intent intent = new Intent();
						intent.putExtra(Intent.EXTRA_SUBJECT, a.getSubject());
						intent.putExtra(Intent.EXTRA_TEXT, strText);
						intent.putExtra("References", a.GetStrReferences()+ a.getArticleId());
						intent.putExtra("From", a.getFrom(3));

						if (a.HeaderLine_newsgrous != null&& !a.HeaderLine_newsgrous.equals(""))
							intent.putExtra("HeaderLine_newsgrous",a.HeaderLine_newsgrous);
						intent.setClass(mActivity, Activity_Post.class);
						startActivity(intent);
					}
				}
			});
		}

		@JavascriptInterface
		public void ShareMe(final String mNumber, final String strText, final int target) {
			handler.post(new Runnable() {
				public void run() {
					Article a = GetArticle(mNumber);
					if (a != null) {
						ArrayList<Uri> images = GetAttFile(a);

						Intent intent = null;
						if (images.size() > 1) {
							intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
							intent.setType("image/*");
							intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);
						} else {
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							if (images.size() > 0)
								intent.putExtra(Intent.EXTRA_STREAM,images.get(0));
						}

						intent.putExtra(Intent.EXTRA_SUBJECT, a.getSubject());
						intent.putExtra(Intent.EXTRA_TEXT, strText);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						if (target == 1) {
							intent.setClass(mActivity, Activity_Post.class);
							startActivity(intent);
						} else
							startActivity(Intent.createChooser(intent,getResources().getString(R.string.str_Share)));
					}
				}
			});
		}

		@JavascriptInterface
		public void OpenFile(final String AttFile) {
			handler.post(new Runnable() {
				public void run() {
					// only a file of the cache folder itself
					File f = new File(myApp.ExternalCacheDir, new File(AttFile).getName());
					if (f.exists())
						openFile(f);
				}
			});
		}

		@JavascriptInterface
		public void SaveFile(final String AttFile, final String xFileName) {
			handler.post(new Runnable() {
				public void run() {
					File f = new File(myApp.ExternalCacheDir, new File(AttFile).getName());
					if (f.exists()) {
						// keep only the file names so the copy goes from the cache folder and stays inside the download folder
						Global.CopyFile(f, new File(Global.GetDir_DownLoad(), new File(xFileName).getName()));
						// The "/mnt/" prefix is removed only from the path shown in the toast.
						Global.showTextToast(mActivity, getString(R.string.str_SaveTo, Global.GetDir_DownLoad().getPath() .replace("/mnt/", "")));
					}
				}
			});
		}

		@JavascriptInterface
		public void HeaderInfo(final String mNumber) {
			handler.post(new Runnable() {
				public void run() {
					Article a = GetArticle(mNumber);
					// Only downloaded articles open; the article travels through myApp.tmpObject,
					// which onResume checks again on return.
					if (a != null && a.isDownLoaded()) {
						myApp.tmpObject = a;
						Intent intent = new Intent();
						intent.setClass(mActivity, Activity_HeaderInfo.class);
						startActivity(intent);
					}
				}
			});
		}

		@JavascriptInterface
		public void OpenNews(final String mNumber) {
			handler.post(new Runnable() {
				public void run() {
					// Restarts the window at the given tree index and redraws; an index outside
					// the tree keeps the old range but still redraws.
					GetRange(Global.GetInteger(mNumber));
					Show_NewsTree();
				}
			});
		}

		@JavascriptInterface
		public void Refresh(final String mNumber) {
			handler.post(new Runnable() {
				public void run() {
					// Forces a fresh fetch: it clears body and preview, deletes the article file,
					// its "m" companion and its cached attachments, and resets Last_Id so the next
					// ShowNews requests a load. Errors while listing the cache folder are ignored.
					Article a = GetArticle(mNumber);
					if (a != null) {
						a.strBody = null;
						a.strPre = null;
						Last_Id = "-1";
						File f = new File(a.GetFilePath() + "m");
						if (f.exists())
							f.delete();
						f = new File(a.GetFilePath());
						if (f.exists())
							f.delete();
						try {
							for (File f2 : myApp.ExternalCacheDir.listFiles()) {
								if (f2.isFile() &&f2.getName().startsWith(a.getArticleNumber() + "_"))
									f2.delete();
							}
						} catch (Exception e) {
						}
						WV_View.clearCache(true);
					}
				}
			});
		}

		@JavascriptInterface
		public String ShowNews(final String number, final String flag) {
			Article a = GetArticle(number);
			if (!flag.equals("0")) {
				a.strBody = null;
				Last_Id = "-1";
			}
			if (a.strBody != null) {
				Last_Id = "-1";
				a.strPre = null;

				if (a.isNotRead) {
					a.isNotRead = false;
					DatabaseHelper.getInstance(null).Update_News_Readed(a);
					if (myApp.List_BootArticles.get(myApp.Index_BootArticles).Count_Notread > 0)myApp.List_BootArticles.get(myApp.Index_BootArticles).Count_Notread--;
				}
				return myApp.GetLocalString(a.strBody);
			} else {
				if (!number.equals(Last_Id)) {
					Last_Id = number;
					int xNum = Global.GetInteger(number);
					Load_News(xNum, flag, true);
				}
			}
			if (a.strPre != null)
				return a.strPre;
			else
				return "*~^";
		}
	}

	/**
	 * True only for Start <= Index < End, the same half-open window that Show_NewsTree draws.
	 */
	private boolean inRange(int Index) {
		if (Index < myApp.ThreadTree_Index_Start)
			return false;
		if (Index < myApp.ThreadTree_Index_End)
			return true;
		return false;
	}

	private boolean Load_News(int Index) {
		return Load_News(Index, "1", false);
	}

	/**
	 * When the article at Index already has a body, loading skips to the first unread article
	 * after it; for example, with 1 loaded, 2 read and 3 unread, index_loading becomes 3. An
	 * article the service is already decoding or downloading is not queued again. Returns true
	 * only when a request was queued or is already running.
	 */
	private boolean Load_News(int Index, String Flag, boolean RequestLoad) {
		if (Index < myApp.ThreadTree.size()) {
			Article a = myApp.ThreadTree.get(Index);
			if (a.strBody != null) {
				Index++;
				if (Index >= myApp.ThreadTree.size())
					return false;

				Index = GetRange_Next_NotRead(Index);
				if (Index == -1)
					return false;
				a = myApp.ThreadTree.get(Index);
			}
			index_loading = Index;
			a.g = myApp.g;
			if (a.strBody == null) {
				Global.LogVTime("加载帖子:[" + index_loading + "]");
				if ((myApp.MyService.ArticleID_Decoding) == a.getArticleId()) {
					Global.LogVTime("帖子正在解码:[" + index_loading + "]");
					return true;
				}
				if ((myApp.MyService.ArticleID_Downloading) == a.getArticleId()) {
					Global.LogVTime("帖子正在下载:[" + index_loading + "]");
					return true;
				}
				if (a.isDownLoaded()) {
					myApp.MyService.Addto_Queue_Decode(a, mUIHandler, RequestLoad);
				} else {
					myApp.MyService.Addto_Queue_Download(a, mUIHandler, Flag, RequestLoad);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * An index outside the tree returns false and leaves the range alone. SHOW_ONE ends after
	 * Index, SHOW_ALL ends at the tree's end, and SHOW_SUB on a level-0 article shows just that
	 * article. Otherwise the window grows over deeper articles until a shallower one or a rise
	 * back up. Example: levels [0,1,3,2] with GetRange(1) takes index 2 and stops at 3, because 2
	 * is above the previous 3, so End is 3.
	 */
	private boolean GetRange(int Index) {
		if (Index >= myApp.ThreadTree.size())
			return false;
		if (Index < 0)
			return false;

		myApp.ThreadTree_Index_Start = Index;
		int myLevel_Start = myApp.ThreadTree.get(Index).Level;

		if (MySettings.getInstance(mActivity).pref_article_show_mode == MODE_SHOW_ONE) {
			myApp.ThreadTree_Index_End = (Index + 1);
			return true;
		}
		if (MySettings.getInstance(mActivity).pref_article_show_mode == MODE_SHOW_ALL) {
			myApp.ThreadTree_Index_End = (myApp.ThreadTree.size());
			return true;
		}
		if (MySettings.getInstance(mActivity).pref_article_show_mode == MODE_SHOW_SUB) {
			if (myLevel_Start == 0) {
				myApp.ThreadTree_Index_End = (Index + 1);
				return true;
			}
		}

		int lastLevel = myLevel_Start;
		Index++;
		while (Index < myApp.ThreadTree.size()) {
			int nowLevel = myApp.ThreadTree.get(Index).Level;
			if (nowLevel > myLevel_Start) {
				if (lastLevel > nowLevel) {
					break;
				}
				lastLevel = nowLevel;
			} else
				break;
			Index++;
		}

		myApp.ThreadTree_Index_End = (Index);
		return true;
	}

	/**
	 * First unread index at or after Index, or -1 when there is none.
	 */
	private int GetRange_Next_NotRead(int Index) {
		while (Index < myApp.ThreadTree.size()) {
			if (myApp.ThreadTree.get(Index).isNotRead)
				return Index;
			Index++;
		}
		return -1;
	}

	/**
	 * The next window starts at the first unread article from the current End, or at End itself;
	 * at the tree's end GetRange returns false, and Switch_Down then moves to the next thread.
	 */
	private boolean GetRange_Next() {
		int Index = GetRange_Next_NotRead(myApp.ThreadTree_Index_End);
		if (Index == -1)
			Index = myApp.ThreadTree_Index_End;
		return GetRange(Index);
	}

	/**
	 * When an unread article lies before Start, the window restarts there. Otherwise the window
	 * ends at the old Start and walks backward over deeper articles; the 10000 seed always accepts
	 * the first step. Example: levels [0,1,2,1] with Start 3 accepts 2, stops at level 1 at index
	 * 1, and gives the window [1,3).
	 */
	private boolean GetRange_Prev() {
		if (myApp.ThreadTree_Index_Start <= 0)
			return false;

		int Index = myApp.ThreadTree_Index_Start - 1;
		while (Index >= 0) {
			if (myApp.ThreadTree.get(Index).isNotRead)
				return GetRange(Index);
			Index--;
		}

		myApp.ThreadTree_Index_End = myApp.ThreadTree_Index_Start;
		if (MySettings.getInstance(mActivity).pref_article_show_mode == MODE_SHOW_ONE) {
			myApp.ThreadTree_Index_Start = (myApp.ThreadTree_Index_Start -1);
			return true;
		}

		int myLevel_Start = myApp.ThreadTree.get(myApp.ThreadTree_Index_Start).Level;
		int lastLevel = 10000;
		Index = myApp.ThreadTree_Index_Start - 1;
		while (Index >= 0) {
			int nowLevel = myApp.ThreadTree.get(Index).Level;
			if (nowLevel > myLevel_Start) {
				if (lastLevel < nowLevel) {
					Index++;
					break;
				}
				lastLevel = nowLevel;
			} else
				break;
			Index--;
		}
		myApp.ThreadTree_Index_Start = (Index);
		return true;
	}

	/**
	 * The number is parsed as a tree index, so it must name an existing article.
	 */
	private Article GetArticle(String mNumber) {
		return myApp.ThreadTree.get(Global.GetInteger(mNumber));
	}

	@Override
	public boolean onNavigationItemSelected_ActionBar(int arg0, long arg1) {
		this.FragmentCallBack(null, "", FLAG_SwitchSubFragment);
		return true;
	}

	/**
	 * Fills myApp.strFormat_Article with the index, escaped subject, size, sender, date, a
	 * placeholder that registers the index with page script, and the fav class. A sender
	 * containing '@' gets a mailto link whose address and subject are URI-encoded and then
	 * HTML-escaped. Any exception yields "Error".
	 */
	private String addListItem(int Index) {
		Article mg = myApp.ThreadTree.get(Index);
		try {
			String strID = String.format("<script>add_ID('%1$s','0');</script>Waiting...", Index);
			String isFav = mg.isFav ? "fav_on" : "fav_off";
			String rawSubject = mg.getSubject();
			String pSubject = htmlText(rawSubject);
			String pFrom = mg.getFrom(2);
			String pFrom_Default = htmlText(mg.getFrom(1));
			if (pFrom != null && pFrom.contains("@")) {
				pFrom = "<a href='mailto:" + htmlText(Uri.encode(pFrom, "@")) + "?subject="
						+ htmlText(Uri.encode(rawSubject == null ? "" : rawSubject)) + "'>"
						+ "<img class='sbutton' src='file:///android_asset/mailto.png'/></a>" + pFrom_Default;
			} else {
				pFrom = pFrom_Default;
			}
			String pDate = htmlText(mg.getDate(null));
			String pSize = Global.Format_Size(mg.getSize());

			return String.format(myApp.strFormat_Article, Index, pSubject, pSize, pFrom, pDate, strID, isFav);
		} catch (Exception Ex) {
		}
		return "Error";
	}

	/**
	 * Null becomes an empty string, so format arguments never print "null".
	 */
	private static String htmlText(String s) {
		return s == null ? "" : TextUtils.htmlEncode(s);
	}

	/**
	 * Every article's isDisplay flag is cleared and then set only inside the window. The title
	 * reads Start+1, End and tree size, e.g. Start 2, End 5 and nine articles give "[3-5/9]". The
	 * work-folder base URL lets relative page resources resolve, and the host is told the new
	 * start index.
	 */
	private void Show_NewsTree() {
		WV_View.clearCache(true);
		WV_View.destroyDrawingCache();
		StringBuilder sb = new StringBuilder();

        FragmentSetTitle("[" + (myApp.ThreadTree_Index_Start + 1) + "-"+ myApp.ThreadTree_Index_End + "/"
                + myApp.ThreadTree.size() + "] "+ myApp.GetLocalString(myTitle), true);

		// 清除标志
		for (int i = 0; i < myApp.ThreadTree.size(); i++) {
			myApp.ThreadTree.get(i).isDisplay = false;
		}

		for (int i = myApp.ThreadTree_Index_Start; i < myApp.ThreadTree_Index_End; i++) {
			myApp.ThreadTree.get(i).isDisplay = true;
			sb.append(addListItem(i));
		}
		String html = String.format(myApp.strFormat_Html, MyTheme.getInstance(mActivity).Theme_CssName, sb.toString());
		html = myApp.GetLocalString(html);

		String baseUrl = "file:///" + Global.GetDir_Work();
		WV_View.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);

		FragmentCallBack(null, "" + myApp.ThreadTree_Index_Start, FLAG_RefreshMainFragment);

	}

	/**
	 * 获取文章的附件文件
	 * 
	 * @param a
	 *            文章对象
	 * @return 文件名Uri集合
	 */
	private ArrayList<Uri> GetAttFile(Article a) {
		// A failure while listing the cache folder leaves the list empty.
		ArrayList<Uri> myUris = new ArrayList<Uri>();
		try {
			File[] files = myApp.ExternalCacheDir.listFiles();

			File fi;
			for (int i = 0; i < files.length; i++) {
				fi = files[i];
				if (fi.isFile()) {
					if (fi.getName().startsWith(a.getArticleNumber() + "_"))
						myUris.add(Uri.fromFile(fi));
				}
			}
		} catch (Exception e) {
		}
		return myUris;
	}

	/**
	 * 打开文件
	 */
	private void openFile(File file) {
		Intent intent = new Intent();
		// 设置intent的Action属性
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		// 获取文件file的MIME类型
		String type = getMIMEType(file);
		// 设置intent的data和type属性
		intent.setDataAndType(Uri.fromFile(file), type);
		// 跳转
		startActivity(intent);

	}

	/**
	 * 根据文件后缀名获得对应的MIME类型。
	 */
	private String getMIMEType(File file) {

		String type = "*";
		String fName = file.getName();
		// 获取后缀名
		final int dotIndex = fName.lastIndexOf(".");
		String end = fName.substring(dotIndex + 1, fName.length()).toLowerCase(Locale.ENGLISH);

		if (end.equals("m4a") || end.equals("mp3") || end.equals("mid") || end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
			type = "audio";
		} else if (end.equals("3gp") || end.equals("mp4")) {
			type = "video";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png") || end.equals("jpeg") || end.equals("bmp")) {
			type = "image";
		} else if (end.equals("apk")) {
			type = "application/vnd.android.package-archive";
		} else if (end.equals("txt")) {
			type = "text";
		} else {
			type = "*";
		}
		if (end.equals("apk")) {
		} else {
			type += "/*";
		}
		return type;
	}

	/**
	 * At the first root this shows a toast and returns false, leaving the thread unchanged.
	 */
	public boolean Switch_Left() {
		if (myApp.Index_BootArticles == 0) {
            Toast.makeText(mActivity, R.string.str_NotMore_Thread, Toast.LENGTH_SHORT).show();
            return false;
		}

		myApp.Index_BootArticles--;
		FragmentRefresh(null);
		return true;
	}

	/**
	 * On the last root this tries Load_NewsList and moves on when it succeeds or the list grew;
	 * otherwise it shows a toast and returns false.
	 */
	public boolean Switch_Right() {
		// 如果是最后一个
		if (myApp.Index_BootArticles == myApp.List_BootArticles.size() - 1) {
            // 如果下载成功则跳转
            if (!myApp.Load_NewsList() && myApp.Index_BootArticles == myApp.List_BootArticles.size() - 1) {
                Toast.makeText(mActivity, R.string.str_NotMore_Thread, Toast.LENGTH_SHORT).show();
                return false;
            }
		}
		myApp.Index_BootArticles++;
		FragmentRefresh(null);
		return true;
	}

	/**
	 * When no earlier window exists in this thread, it falls back to the previous thread.
	 */
	public boolean Switch_Up() {
		if (GetRange_Prev()) {
			Show_NewsTree();
			return true;
		} else {
			return Switch_Left();
		}
	}

	// 跳转到下一页
	public boolean Switch_Down() {
		// When no later window exists, it falls back to the next thread, which may fetch more
		// roots.
		if (GetRange_Next()) {
			Show_NewsTree();
			return true;
		} else {
			return Switch_Right();
		}
	}

	/**
	 * A snapshot of the WebView is placed in IV_Image and animated out while the WebView animates
	 * in; nothing happens when animations are off.
	 */
	private void PlayAnimation(int out, int in) {
		if (MySettings.getInstance(mActivity).pref_AnimationEnable) {
			WV_View.buildDrawingCache();
			Bitmap bmp = WV_View.getDrawingCache();
			IV_Image.setImageBitmap(bmp);

			Animation rAnim = AnimationUtils.loadAnimation(mActivity, out);
			IV_Image.startAnimation(rAnim);
			rAnim = AnimationUtils.loadAnimation(mActivity, in);
			WV_View.startAnimation(rAnim);

		}
	}

	/**
	 * Last_Id holds the number ShowNews last requested; "-1" lets the next ShowNews request a load
	 * again.
	 */
	private String Last_Id = "";
	private final Handler handler = new Handler();
	private long UpTime = 0;

	private boolean IsTop = false;
	private boolean IsBottom = false;

	/**
	 * Vertical paging needs the view at the same scroll edge at both touch-down and touch-up, so a
	 * swipe that only scrolls to the edge does not turn the page. Returning false keeps normal
	 * scrolling and clicks.
	 */
	private View.OnTouchListener OnTouch_WebView = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean mIsBottom = ((int) (WV_View.getContentHeight() * WV_View.getScale()) <= WV_View.getHeight()
					+ WV_View.getScrollY() + 10);
			boolean mIsTop = (WV_View.getScrollY() == 0);

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastTouchX = event.getX();
				lastTouchY = event.getY();
				downTime = event.getEventTime();
				IsTop = mIsTop;
				IsBottom = mIsBottom;
				break;
			case MotionEvent.ACTION_UP:
				float x = event.getX();
				float y = event.getY();
				float moveX = Math.abs(lastTouchX - x);
				float moveY = Math.abs(lastTouchY - y);
				long time = event.getEventTime();
				// 无效点击
				if (time - downTime > 500) {
					break;
				}
				// 如果不支持滑动翻页则
				if (!MySettings.getInstance(mActivity).pref_TouchNavigationEnable&& MySettings.getInstance(mActivity).pref_NavigationButtonEnable) {
					break;
				}
				{
					// Vertical paging needs more than 200 px of travel. Horizontal switching needs
					// 200 px with vertical travel at most half the horizontal: moving 300 px right
					// and 100 px down goes to the previous thread.
					if (moveY > 200) {
						if (y < lastTouchY && mIsBottom && IsBottom) {
							if (Switch_Down())
								PlayAnimation(R.anim.push_up_out, R.anim.push_up_in);
						}
						// 上滑
						if (y > lastTouchY && mIsTop && IsTop) {
							if (Switch_Up())
								PlayAnimation(R.anim.push_down_out, R.anim.push_down_in);
						}
					}
					// 横向滑动切换主题
					if (moveY <= moveX / 2) {
						if (lastTouchX < x && moveX > 200) {
							if (Switch_Left())
								PlayAnimation(R.anim.right_out, R.anim.right_in);
						}
						if (lastTouchX > x && moveX > 200) {
							if (Switch_Right())
								PlayAnimation(R.anim.left_out, R.anim.left_in);
						}
					}
				}
				break;
			default:
				break;
			}
			return false;
		}
	};
}
