/*
 * Holds application-wide state for the newsreader: the server list, the current group, the paged
 * list of root articles and the thread tree built from one of them. At creation it binds
 * NewsService and loads settings and HTML templates; UI_Start then runs a daily cache cleanup and
 * registers mail content handlers. Browsing articles needs SetGroup_Cur first, then Load_NewsList
 * to page in roots, then Load_NewsTree with Index_BootArticles pointing at a loaded root.
 * Export_Config and Import_Config move servers, groups and filters through config.ini and also
 * export or import the settings.
 */
package com.velterix.lib;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.velterix.ui.NewsService;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;

import net.velterix.newsgroup.R;

import org.apache.commons.net.nntp.Article;

public class CMyApp extends Application {
    /**
     * Stays null until the service connection reports in, and becomes null again on disconnect.
     */
    public NewsService MyService = null;

    /**
     * Update_ListServer replaces this with a new list, so code still holding the old reference
     * does not see the reload.
     */
    public ArrayList<ServerInfo> List_Server = new ArrayList<ServerInfo>();
    public boolean HasChange_Server = true;
    public ArrayList<Article> ThreadTree = new ArrayList<Article>();
    public int Index_ServerSelected;
    public int ThreadTree_Index_Start = 0;
    public int ThreadTree_Index_End = 0;
    public File ExternalCacheDir;
    /**
     * Root articles of the current group, added one page at a time by Load_NewsList;
     * Index_BootArticles selects the one Load_NewsTree expands.
     */
    public ArrayList<Article> List_BootArticles = new ArrayList<Article>();
    public int Index_BootArticles;
    public int ShowType;
    private final int PageSize = 30;
    private int PageIndex = 0;
    public NewsFilter Cur_NewsFilter;
    public ServerInfo Cur_ServerInfo;
    public boolean Initialize;
    public Object tmpObject = null;
    /**
     * Current group, set through SetGroup_Cur and passed to every article query.
     */
    public GroupInfo g = null;
    public String LastgID = null;
    public String mUpdateTime;
    public boolean Index_BootArticles_En = false;

    public String strFormat_Article, strFormat_Html;

    /**
     * Requires g and an Index_BootArticles within List_BootArticles. Afterwards ThreadTree refers
     * to the helper's own List_ArticleTree rather than a copy.
     */
    public void Load_NewsTree() {
        Global.LogVTime("Create_NewsTree Start");

        ThreadTree.clear();

        DatabaseHelper.getInstance(null).UpdateThreadTree(g,
                List_BootArticles.get(Index_BootArticles));
        ThreadTree = DatabaseHelper.getInstance(null).List_ArticleTree;

        Global.LogVTime("Create_NewsTree End");
    }

    /**
     * Writes one record per item as "Kind:value" ended by "\f\r\n", each server followed by its
     * groups, then all filters. Any exception makes it return false.
     */
    public boolean Export_Config() {
        try {
            StringBuilder sbuffer = new StringBuilder();
            for (ServerInfo sInfo : List_Server) {
                sbuffer.append("Host:");
                sbuffer.append(sInfo.toString());
                sbuffer.append("\f\r\n");
                for (GroupInfo gInfo : sInfo.List_MyGroup) {
                    sbuffer.append("Group:");
                    sbuffer.append(gInfo.toString());
                    sbuffer.append("\f\r\n");
                }
            }
            for (NewsFilter mNewsFilter : NNTPUtils.getInstance().List_NewsFilter) {
                sbuffer.append("Filter:");
                sbuffer.append(mNewsFilter.toString());
                sbuffer.append("\f\r\n");
            }
            Global.SaveFile(new File(Global.GetDir_Config(), "config.ini"),
                    sbuffer.toString());

            MySettings.getInstance(this).Export_Settings();

            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public boolean Import_Config() {
        try {
            File config = new File(Global.GetDir_Config(), "config.ini");
            if (config.exists()) {
                // The same three objects are reused for every line instead of being created per
                // line.
                ServerInfo sInfo = new ServerInfo();
                GroupInfo gInfo = new GroupInfo(sInfo);
                NewsFilter mNewsFilter = new NewsFilter();
                String strconfig = Global.ReadFile(config, "UTF8");
                // Each line is "<Kind>:<serialized value>"
                for (String strline : strconfig.split("\f\r\n")) {
                    // For "Host:x", tmpindex is 5 and strtmp is "Host:". A line with no colon
                    // gives tmpindex 0 and an empty prefix, so no kind matches and the line is
                    // skipped.
                    int tmpindex = strline.indexOf(":") + 1;
                    String strtmp = strline.substring(0, tmpindex);
                    if (strtmp.equals("Host:")
                            && sInfo.Valueof(strline.substring(tmpindex)))
                        DatabaseHelper.getInstance(this).Update_Host(sInfo);
                    if (strtmp.equals("Group:")
                            && gInfo.Valueof(strline.substring(tmpindex)))
                        DatabaseHelper.getInstance(this).insert_Group(gInfo);
                    if (strtmp.equals("Filter:")
                            && mNewsFilter.Valueof(strline.substring(tmpindex)))
                        DatabaseHelper.getInstance(CMyApp.this).Update_Filter(
                                mNewsFilter);
                }
                // Reloads servers and filters from the database so the in-memory lists reflect
                // what was imported.
                Update_ListServer();
                Update_Filter();
                MySettings.getInstance(this).Import_Settings();
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    public boolean Load_NewsList() {
        return Load_NewsList(ShowType);
    }

    /**
     * An empty root list resets paging, so the first call after SetGroup_Cur starts at page 0. A
     * full page of 30 returns true because more may follow; a shorter page appends and returns
     * false, and an empty page returns false without advancing PageIndex.
     */
    public boolean Load_NewsList(int ShowType) {
        boolean HasNext = false;
        this.ShowType = ShowType;
        if (List_BootArticles.size() == 0) {
            PageIndex = 0;
            Index_BootArticles = 0;
        }
        ArrayList<Article> tmpList = DatabaseHelper.getInstance(this)
                .Select_ArticleBoot(g, ShowType, PageIndex, this.PageSize);
        if (tmpList.size() == 0)
            return false;
        PageIndex++;

        for (Article mArticle : tmpList) {
            // When the license check fails, each loaded subject is replaced by a notice before the
            // article is added.
            if (!Licensing.getInstance(this).isLicenseEnable())
                mArticle.SetSubject("Illegal Software License,Please contact licensing@mail.example");
            List_BootArticles.add(mArticle);
        }

        if (tmpList.size() >= this.PageSize)
            HasNext = true;

        return HasNext;
    }

    /**
     * Search results are not paged: every match is added at once to the current roots, and it
     * returns true whenever anything was found.
     */
    public boolean Load_NewsList(String strKey, String strValue) {
        if (List_BootArticles.size() == 0) {
            PageIndex = 0;
            Index_BootArticles = 0;
        }
        ArrayList<Article> tmpList = DatabaseHelper.getInstance(this)
                .Select_ArticleBySearch(g, strKey, strValue);
        if (tmpList.size() == 0)
            return false;

        for (Article mArticle : tmpList)
            List_BootArticles.add(mArticle);
        return true;
    }

    /**
     * Stores the group in the database, then gives it its server's charset and adds it to that
     * server's in-memory group list.
     */
    public void AddTo_MyGroups(GroupInfo gInfo) {
        DatabaseHelper.getInstance(this).insert_Group(gInfo);
        gInfo.Charset = gInfo.get_Server().Charset;
        gInfo.get_Server().List_MyGroup.add(gInfo);
    }

    public void RemoveFor_MyGroups(GroupInfo gInfo) {
        DatabaseHelper.getInstance(this).RemoveFor_MyGroups(gInfo);
        gInfo.get_Server().List_MyGroup.remove(gInfo);
    }

    public boolean isWifiConnent() {
        ConnectivityManager mConnectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi.getState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * The binder cast only works because the service runs in the same process and returns its
     * MyBinder.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            NewsService.MyBinder binder = (NewsService.MyBinder) service;
            MyService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            MyService = null;
        }
    };

    public void UpdateLastUpdateTime() {
        mUpdateTime = new Date().toGMTString();
        MySettings.getInstance(this).UpdateLastUpdateTime(mUpdateTime);
    }

    /**
     * Runs the cleanup at most once per 86,400,000 ms (one day). The time is saved right after
     * starting the background thread, not after it finishes, so a cleanup that fails is not
     * retried until a day later.
     */
    public void UI_Start() {
        Licensing.getInstance(this).CheckLicense();

        mUpdateTime = MySettings.getInstance(this).Get_LastUpdateTime();
        final Long nowTs = (new Date()).getTime();
        Long lastDeleteTime = MySettings.getInstance(this).Get_LastDeleteLocalCacheTime();
        // Clean local caches at most once a day
        if (nowTs > lastDeleteTime + 3600 * 24 * 1000) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Global.DeleteFile(Global.GetDir_Att(), 3, nowTs);
                        Global.DeleteFile(Global.GetDir_Temp(), 0, nowTs);
                        Global.DeleteFile(Global.GetDir_Work(),
                                MySettings.getInstance(CMyApp.this).pref_del_buffer_days,
                                nowTs);
                    } catch (Exception e) {
                    }
                }
            }).start();
            MySettings.getInstance(this).Set_LastDeleteLocalCacheTime(nowTs);
        }

        // Registers JavaMail handlers for HTML, plain text, multipart and rfc822 content in the
        // default activation command map, so parsed messages can find a handler for those types.
        MailcapCommandMap mc = (MailcapCommandMap) CommandMap
                .getDefaultCommandMap();
        mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
        mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
        mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
        mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
        CommandMap.setDefaultCommandMap(mc);
    }

    /**
     * Clears the loaded roots; the next Load_NewsList sees the empty list and resets PageIndex.
     */
    public void SetGroup_Cur(GroupInfo g) {
        this.List_BootArticles.clear();
        this.Index_BootArticles = 0;
        this.g = g;
    }

    /**
     * Searches every server's groups by ID; if none matches, the current group stays as it was.
     */
    public void SetGroup_Cur(String strgID) {
        for (int i = 0; i < List_Server.size(); i++) {
            ServerInfo sInfo = List_Server.get(i);
            for (int j = 0; j < sInfo.List_MyGroup.size(); j++) {
                GroupInfo gInfo = sInfo.List_MyGroup.get(j);
                if (gInfo.ID.equals(strgID)) {
                    SetGroup_Cur(gInfo);
                    return;
                }
            }
        }
    }

    public void Update_Filter() {
        NNTPUtils.getInstance().List_NewsFilter = DatabaseHelper.getInstance(
                this).Select_Filter();
    }

    /**
     * Sets Index_ServerSelected to the list size, one past the last index.
     */
    public void Update_ListServer() {
        List_Server = DatabaseHelper.getInstance(this).Select_Host(null);
        Index_ServerSelected = List_Server.size();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Intent serviceIntent = new Intent();
        serviceIntent.setAction(getString(R.string.str_service_name));
        serviceIntent.setPackage(getPackageName());
        // Binding is asynchronous, so MyService is still null for the rest of onCreate. Setting
        // the package keeps the intent within this app.
        bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE);
        Initial();

        MyTheme.getInstance(this).Theme_CssName = "night_m.css";
        MyTheme.getInstance(this).Theme_ID = R.style.Theme_toNight;
        Initialize = false;
    }

    /**
     * Returns the key unchanged.
     */
    public String GetLocalString(String strKey) {
        return strKey;
    }

    /**
     * If a template fails to load, the exception is swallowed and that template stays null. The
     * attachment directory is created if it is missing.
     */
    private void Initial() {
        MySettings.getInstance(this).Update_Settings();

        try {
            strFormat_Article = Global.GetString(getAssets().open("message.html"));
            strFormat_Html = Global.GetString(getAssets().open("view.html"));
        } catch (Exception e) {
        }
        ExternalCacheDir = Global.GetDir_Att();
        if (!ExternalCacheDir.exists())
            ExternalCacheDir.mkdirs();
    }

}
