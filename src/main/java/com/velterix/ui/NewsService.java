/*
 * Bound service that runs news work on three single-thread pools, each created on first use: one
 * decodes articles, one inserts rows into the database, and one runs header fetches, article
 * downloads and posts in turn. Each task reports back by sending a message to the Handler it was
 * given, when that Handler is not null. The volatile ID fields let callers skip queuing an article
 * that is being decoded or downloaded right now. Clients reach the instance through
 * MyBinder.getService, and onDestroy shuts the pools down.
 */
package com.velterix.ui;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.velterix.lib.CMyApp;
import com.velterix.lib.DatabaseHelper;
import com.velterix.lib.Global;
import com.velterix.lib.GroupInfo;
import com.velterix.lib.MySettings;
import com.velterix.lib.NNTPUtils;
import com.velterix.lib.News;
import com.velterix.lib.ServerInfo;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.velterix.newsgroup.R;

import org.apache.commons.net.nntp.Article;

public class NewsService extends Service {

	/**
	 * Set in both onCreate and onStart; used to build News and to check Wi-Fi.
	 */
	private CMyApp myApp;

	private final IBinder binder = new MyBinder();
	public class MyBinder extends Binder{
		public NewsService getService(){
			return NewsService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Global.LogV("NewsService:onCreate");
		myApp = (CMyApp) getApplication();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		Global.LogV("NewsService:onStart");
		myApp = (CMyApp) getApplication();
	}

	@Override
	public void onDestroy() {
		Global.LogV("NewsService:onDestroy");
		// the workers end once their current task is done
		for (ExecutorService pool : new ExecutorService[]{pool_nntp, pool_decode, pool_database})
			if (pool != null) pool.shutdown();
		super.onDestroy();
	}


	//事件队列
	private News news;
	/**
	 * All pools stay null until the first matching Addto_ call; pool_nntp is used by download,
	 * header-fetch and post tasks alike.
	 */
	public ExecutorService pool_decode = null;
	/**
	 * Each queue is the work queue of its pool, so clearing it drops tasks still waiting but not
	 * the one running.
	 */
	LinkedBlockingQueue<Runnable> Queue_Decode = new LinkedBlockingQueue<Runnable>();  
	
	public ExecutorService pool_database = null;
	LinkedBlockingQueue<Runnable> Queue_database = new LinkedBlockingQueue<Runnable>();  
	
	public ExecutorService pool_nntp = null;
	LinkedBlockingQueue<Runnable> Queue_Download = new LinkedBlockingQueue<Runnable>();  
	// written by the workers and read by the callers
	public volatile String ArticleID_Decoding = "";
	
	/**
	 * Holds "-1" between tasks and "" before the first one, so neither matches a real article ID.
	 */
	public volatile String ArticleID_Downloading = "";


	/**
	 * 加入数据库写入队列
	 * @param db 数据库
	 * @param group 新闻组
	 * @param line 要写入的数据行
	 */
	public void Addto_Queue_Database(SQLiteDatabase db, GroupInfo group, String line) {				
		if(pool_database==null)
		{
			// One worker and an unbounded queue keep inserts in submission order; the caller-runs
			// policy acts only on rejection, and after shutdown it drops the task.
			pool_database = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, 
	        		Queue_database, 
	        		new ThreadPoolExecutor.CallerRunsPolicy());
		}
		Runnable mRunnable = new Thread_Database(db, group,line);
		pool_database.execute(mRunnable);			
	}
	
	/**
	 * 调用线程池解码文章
	 * @param article
	 * @param handler
	 */
	public void Addto_Queue_Decode(Article article,Handler handler) 
	{
		Addto_Queue_Decode(article,handler, false);
	}
	/**
	 * 调用线程池解码文章
	 * @param article
	 * @param handler
	 * @param blnAddforce 是否先清空队列
	 */
	public void Addto_Queue_Decode(Article article,Handler handler, boolean blnAddforce) 
	{
		// Same single-worker setup as the database pool, so articles are decoded one at a time.
		if(pool_decode==null)
		{
			pool_decode = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, 
	        		Queue_Decode, 
	        		new ThreadPoolExecutor.CallerRunsPolicy());
		}
		// One News instance is shared by every decode task.
		if(news==null)
		{
			news = new News(myApp);
		}
				
		// Skips only the article being decoded at this moment; the same article can still be
		// queued more than once while it waits.
		if(ArticleID_Decoding.equals(article.getArticleId())) return;
		
		// With the force flag, waiting decodes are dropped so this article runs right after the
		// current one.
		if(blnAddforce) Queue_Decode.clear();
		
		Global.LogVTime("加入解码队列:[" + article.xNum + "]");
		Runnable mRunnable = new Thread_Decode(article,handler);
		pool_decode.execute(mRunnable);			
	}
	
	/**
	 * Subclasses Thread but is never started; the pool worker calls its run().
	 */
	private class Thread_Decode extends Thread
	{
		Article article = null;
		Handler handler = null;
		
		public Thread_Decode(Article i_article, Handler i_handler) {
			super();
			
			article = i_article;
			handler=i_handler;
		}

		@Override
		public void interrupt() {
			super.interrupt();
			
		}
		
		public void Exec()
		{
			// Checks this task object's own interrupt flag, not the worker's; it is set only if
			// interrupt() is called on this object.
			if(this.isInterrupted())
				return;
			
			// An article that already has a body sends no message at all, even with a handler.
			if(article.strBody!=null)
			{
				//已解码
				return;
			}
			Global.LogVTime("解码开始:[" + article.xNum + "]");
			try{
				if(news.LoadFile_News(article,true))
				{
					article.strBody=news.getBody();
					article.HeaderLine_newsgrous = news.getHeadLine_Newsgroups();
					Global.LogVTime("解码成功:[" + article.xNum + "]");
					// The handler gets WHAT_DECODE_DONE after a successful load and WHAT_DECODE_FAIL
					// otherwise, both with arg1 = xNum.
					if(handler!= null)
					{
						// Cleared before the message goes out, so a handler that queues the same
						// article again is not skipped.
						ArticleID_Decoding = "-1";
						handler.obtainMessage(Global.WHAT_DECODE_DONE, article.xNum, 0).sendToTarget();
					}
				}
				else
				{
					if(handler!= null)
					{
						ArticleID_Decoding = "-1";
						handler.obtainMessage(Global.WHAT_DECODE_FAIL, article.xNum, 0).sendToTarget();
					}
				}
			}
			catch(Exception ex)
			{
				// a failed load is reported as one
				if(handler!= null)
					handler.obtainMessage(Global.WHAT_DECODE_FAIL, article.xNum, 0).sendToTarget();
			}
		}
		
		@Override
		public void run() {
			// Set before the work and reset after it, so the check in Addto_Queue_Decode matches
			// only while this task runs.
			ArticleID_Decoding = article.getArticleId();
			Exec();
			ArticleID_Decoding = "-1";
		}
	}	
	
	/**
	 * 下载文章
	 * @param article
	 * @param handler
	 * @param AutoDownload 是否自动下载 0 否 1 是
	 */
	public void Addto_Queue_Download(Article article,Handler handler,String AutoDownload) 
	{
		Addto_Queue_Download(article,handler,AutoDownload,false);
	}
	/**
	 * 下载文章
	 * @param article
	 * @param handler
	 * @param AutoDownload 是否自动下载 0 否 1 是
	 * @param addforce 是否先清空队列
	 */
	public void Addto_Queue_Download(Article article,Handler handler,String AutoDownload, boolean addforce) 
	{
		if(pool_nntp==null)
		{
			pool_nntp = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, 
	        		Queue_Download, 
	        		new ThreadPoolExecutor.CallerRunsPolicy());
		}
		// Already downloaded, or being downloaded now, means nothing is queued.
		if(article.isDownLoaded()) return;
		if(ArticleID_Downloading.equals(article.getArticleId())) return;
		
		if(addforce) Queue_Download.clear();
		
		Global.LogVTime("加入下载队列:[" + article.getArticleId() + "]");
		// Zero means no size limit. A limit applies only off Wi-Fi and when AutoDownload is "0",
		// e.g. a limit of 50000 with an article size of 80000 skips the fetch.
		int intsizelimit = 0;
		if(!myApp.isWifiConnent()){
			if(AutoDownload.equals("0") && !article.isDownLoaded()){
				intsizelimit = MySettings.getInstance(null).pref_fetch_article_size_notwifi;
			}
		}
		Runnable mRunnable = new Thread_Download(article, handler,intsizelimit);
		pool_nntp.execute(mRunnable);			
	}
		
	private class Thread_Download extends Thread
	{
		Article article = null;
		Handler handler = null;
		int SizeLimit;
		
		public Thread_Download(Article i_article, Handler i_handler, int intSizeLimit) {
			super();
			
			article = i_article;
			handler=i_handler;
			SizeLimit = intSizeLimit;
		}

		@Override
		public void interrupt() {
			super.interrupt();		
		}
		/**
		 * Same interrupt check as the decode task; an already downloaded article returns before
		 * any message.
		 */
		private void Exec()
		{
			if(this.isInterrupted())
				return;
			
			try{
				
				if(article.isDownLoaded())
				{
					return;
				}		
				Global.LogVTime("下载开始:[" + article.getArticleId() + "]");
				
				if(handler!= null)
				{
					// Sent before any network work, with arg1 = xNum; the completion message
					// WHAT_SYNC_PROGRESS carries the article itself.
					handler.obtainMessage(Global.WHAT_SYNC_START, article.xNum, 0).sendToTarget();
				}
										
				// Too large: the body is not fetched and strPre holds a notice whose link calls
				// Loading_ID with the article number and '2'.
				if(SizeLimit>0 && Global.GetInteger(article.getSize())>SizeLimit){
					article.strPre = getString(R.string.strFormat_SizeTooBig,
							"<font color='#3333ff' onclick=\"Loading_ID('"+article.xNum + "','2')\">", "</font>");
				}
				else{
					// Fetch through the shared NNTP helper; if the article is still not
					// downloaded, a failure notice whose link passes '1' is put in front of the
					// existing strPre.
					NNTPUtils.getInstance().NNTPUpdate_News(article.g, article);
					if(!article.isDownLoaded()){
						article.strPre = getString(R.string.strFormat_LoadFail,
								"<font color='#3333ff' onclick=\"Loading_ID('"+article.xNum + "','1')\">", "</font>")+"<br/><br/>"+article.strPre;
					}
				}
										
				Global.LogVTime("下载完成:[" + article.getArticleId() + "]");
				
				if(handler!= null)
				{
					// Reset before sending, so the handler can queue the same article again at
					// once.
					ArticleID_Downloading="-1";
					handler.obtainMessage(Global.WHAT_SYNC_PROGRESS, article).sendToTarget();
				}
			}catch(Exception ex){
				// the article, not downloaded, still comes back
				if(handler!= null)
					handler.obtainMessage(Global.WHAT_SYNC_PROGRESS, article).sendToTarget();
			}
		}
		
		@Override
		public void run() {			
			// Marks the article as in progress for Addto_Queue_Download during this run.
			ArticleID_Downloading=article.getArticleId();
			Exec();
			ArticleID_Downloading="-1";	
		}
	}	
	
	/**
	 * 获取消息头
	 * @param group
	 * @param handler
	 */
	public void Addto_Queue_FetchHeadline(GroupInfo group, Handler handler) {
		// Shares the one NNTP worker and queue with downloads and posts, so a header fetch waits
		// behind any queued downloads.
		if(pool_nntp==null)
		{
			pool_nntp = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, 
					Queue_Download, 
	        		new ThreadPoolExecutor.CallerRunsPolicy());
		}
		
		Global.LogVTime("加入获取消息头队列:[" + group.getGroupName() + "]");
		Runnable mRunnable = new Thread_FetchHeadline(group, handler);
		pool_nntp.execute(mRunnable);			
	}
	private class Thread_FetchHeadline extends Thread
	{
		GroupInfo group;
		Handler handler;
		public Thread_FetchHeadline(GroupInfo group, Handler handler)
		{
			super();
			this.group =group;
			this.handler = handler;
		}
		@Override
		public void interrupt() {
			super.interrupt();
		}
		
		@Override
		public void run() {
			
			if(this.isInterrupted())
				return;
			
			try{
				// The fetch limit and the day count come from the app settings.
				boolean suc = NNTPUtils.getInstance().NNTPUpdate_NewsTree(group,
						MySettings.getInstance(null).pref_max_headline_fetch,
						MySettings.getInstance(null).pref_del_article_days);
				if(suc)
				{
					// Group counts are refreshed only after a successful fetch.
					DatabaseHelper.getInstance(null).GetCount_FromGroup(group);
				}
				Global.LogVTime("获取消息头成功:[" + group.getGroupName() + "]");
				
				if(handler != null)
				{
					// arg2 is 1 on success and 0 on failure; obj is the group.
					handler.obtainMessage(Global.WHAT_UPDATE_PROGRESS, 0, suc?1:0, group).sendToTarget();					
				}
			}
			catch(Exception ex)
			{
				// reported as a failed fetch
				if(handler != null)
					handler.obtainMessage(Global.WHAT_UPDATE_PROGRESS, 0, 0, group).sendToTarget();
			}

		}
		
	}
	
	/**
	 * 发送文章
	 * @param serv 服务器
	 * @param baos 文章内容
	 * @param handler
	 */
	public void Addto_Queue_Post(ServerInfo serv,ByteArrayOutputStream baos,Handler handler) 
	{
		if(pool_nntp==null)
		{
			pool_nntp = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, 
					Queue_Download, 
	        		new ThreadPoolExecutor.CallerRunsPolicy());
		}
		// Every waiting NNTP task, downloads and header fetches included, is dropped so the post
		// runs right after the current task.
		Queue_Download.clear();
		
		Global.LogVTime("加入发送邮件队列:[" + serv.Host + "]");
		
		Runnable mRunnable = new Thread_PostMessage(serv,baos, handler);
		pool_nntp.execute(mRunnable);	
	}
	private class Thread_PostMessage extends Thread
	{
		ServerInfo serv;
		Handler handler;
		ByteArrayOutputStream baos;
		
		public Thread_PostMessage(ServerInfo i_serv, ByteArrayOutputStream i_baos,Handler i_handler)
		{
			super();
			serv = i_serv;
			baos = i_baos;
			handler = i_handler;
		}
		
		@Override
		public void interrupt() {
			super.interrupt();
		}
		
		@Override
		public void run() 
		{
			if(this.isInterrupted()) return;
			
			try
			{
				String sStatus = "";
				// 最多尝试3次
				for(int i=0;i<3;i++)
				{
					// Stops at the first "Success"; otherwise the status of the third attempt is
					// the one reported, e.g. fail, fail, Success reports "Success" after three
					// calls.
					sStatus = NNTPUtils.getInstance().NNTP_Post(serv, baos);
					if(sStatus.equals("Success"))
					{
						break;
					}
				}
				Global.LogVTime("发送邮件完成:[" + sStatus + "]");
				
				if(handler != null)
				{
					
					// obj is the status text from the last attempt.
					handler.obtainMessage(Global.WHAT_POST_DONE, 0, 0, sStatus).sendToTarget();					
				}
			}
			catch(Exception ex)
			{
				// the error is the status
				if(handler != null)
					handler.obtainMessage(Global.WHAT_POST_DONE, 0, 0, ex.toString()).sendToTarget();
			}
		}
	}	
	
	/**
	 * Does nothing if no NNTP task was ever queued; otherwise drops waiting tasks and then calls
	 * Stop(true) on the shared NNTP helper.
	 */
	public void TaskNntp_Stop() 
	{
		if(pool_nntp==null) return;
		
		Queue_Download.clear();
		NNTPUtils.getInstance().Stop(true);
	}

	/**
	 * 数据库写入线程
	 * @param db
	 * @param group
	 * @param line
	 */
	private class Thread_Database extends Thread{

		SQLiteDatabase db;
		GroupInfo group;
		String line;
		
		public Thread_Database(
				SQLiteDatabase i_db,
				GroupInfo i_group,
				String i_line) 
		{
			super();
			db = i_db;
			group = i_group;
			line = i_line;
		}

		@Override
		public void interrupt() {
			super.interrupt();
		}
		
		@Override
		public void run() 	
		{	
			DatabaseHelper.getInstance(null).Insert_Article(db, group,line);
		}
	}
}
