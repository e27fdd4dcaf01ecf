/*
 * Keeps one Apache Commons Net NNTPClient for the whole app and uses it to post articles, save
 * article bodies to files, load overview headers into SQLite and list newsgroups. Each public
 * operation first calls NNTP_Connect, which reuses the open connection when the host is unchanged.
 * LastHost and Lastgroup record the open connection and its selected group, and NNTP_DisConnect
 * clears both so that the next call reconnects and selects again. ReplyString gathers server and
 * error text across a connection attempt, and isDoing marks a running operation for Stop.
 */
package com.velterix.lib;

import android.database.sqlite.SQLiteDatabase;

import com.sun.mail.util.ASCIIUtility;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.nntp.Article;
import org.apache.commons.net.nntp.NNTPClient;
import org.apache.commons.net.nntp.NNTPReply;
import org.apache.commons.net.nntp.NewsgroupInfo;

/**
 * Reached only through getInstance, so every caller shares the one client, its connection and its
 * selected group.
 */
public class NNTPUtils {
    /**
     * Name of the group selected on the current connection; it is empty after a disconnect, so the
     * next download selects the group again.
     */
    private String Lastgroup = "";
    public boolean isDoing;
    /**
     * Filters run by NNTPUpdate_NewsTree after new headers are inserted; that loop reads size()
     * without a null check, so this must be set before the first update.
     */
    public ArrayList<NewsFilter> List_NewsFilter;
    /**
     * Reset to empty by each NNTP_Connect and then added to with the greeting, the login result
     * and exception messages; NNTPUpdate_News copies it into strPre when connecting fails.
     */
    private String ReplyString = null;
    /**
     * Host of the open connection, compared by NNTP_Connect to decide whether the connection can
     * be reused.
     */
    private String LastHost = "";
    private NNTPClient client = new NNTPClient();

    private static final NNTPUtils single = new NNTPUtils();

    private NNTPUtils() {
    }

    /**
     * A manual stop always disconnects; otherwise the connection is dropped only while an
     * operation is marked running. The flag is cleared either way.
     */
    public void Stop(boolean is_manual) {
        if (is_manual)
            NNTP_DisConnect();
        else if (isDoing)
            NNTP_DisConnect();

        isDoing = false;
    }

    public String GetReplyString() {
        return ReplyString;
    }


    public static NNTPUtils getInstance() {

        return single;
    }

    /**
     * Sends the bytes in out as one article and returns "Success", the server's reply text, "NNTP
     * Connect Fail" or the text of an exception.
     */
    public String NNTP_Post(ServerInfo host, ByteArrayOutputStream out) {
        isDoing = true;
        Global.LogVTime("NNTP_Post to :" + host.Host);
        String result = "";
        // Echoes commands and replies to standard output for this post only; it is removed again
        // after the try block.
        PrintCommandListener listener = new PrintCommandListener(new PrintWriter(System.out), true);
        try {
            boolean isok = NNTP_Connect(host);
            if (!isok) {
                NNTP_DisConnect();
                return "NNTP Connect Fail";
            }

            client.addProtocolCommandListener(listener);

            if (client.isAllowedToPost()) {
                Writer writer = client.postArticle();
                if (writer != null) {
                    // Each byte becomes one char, so the prepared article bytes reach the writer
                    // as characters with the same codes.
                    ByteArrayInputStream stream = new ByteArrayInputStream(out.toByteArray());
                    String content = ASCIIUtility.toString(stream);
                    writer.write(content);
                    writer.close();
                    // Reads the server's final reply to the posted text; the reply code tested
                    // below comes from this step.
                    client.completePendingCommand();
                }
            }
            // When posting is not allowed, or postArticle returns null, the client's last reply
            // is returned as the failure.
            if (!client.isAllowedToPost() || !NNTPReply.isPositiveCompletion(client.getReplyCode()))
                result = client.getReplyString();
            else
                result = "Success";
            out.close();
        } catch (Exception e) {
            // The exception text becomes the result, and the connection is dropped so the next
            // call starts a fresh one.
            result = e.toString();
            NNTP_DisConnect();
        }
        client.removeProtocolCommandListener(listener);
        isDoing = false;
        Global.LogVTime("NNTP_Post End:" + result);
        return result;
    }

    /**
     * Downloads the body of article a into its file through SaveNews, keeping a.strPre as a status
     * string for the caller.
     */
    public boolean NNTPUpdate_News(GroupInfo group, Article a) {
        isDoing = true;
        Global.LogVTime("NNTP_下载邮件:" + a.getArticleId());
        a.strPre = "*~^" + "Connecting";
        if (!NNTP_Connect(group.get_Server())) {
            a.strPre = ReplyString;

            return false;
        }
        try {

            // The group is selected only when it differs from the one already selected on this
            // connection.
            if (!Lastgroup.equals(group.getNewsgroup())) {
                client.selectNewsgroup(group.getNewsgroup(), new NewsgroupInfo());
                Lastgroup=group.getNewsgroup();
            }
            // If the server returns no reader, SaveNews fails on its first read, deletes the file
            // and returns false.
            BufferedReader reader = (BufferedReader) client.retrieveArticle(a.getArticleNumber());
            boolean result = SaveNews(a, reader);
            Global.LogVTime("NNTP_下载邮件完成,结果为:" + result);
            isDoing = false;
            return result;
        } catch (Exception e) {

            // The exception message is appended to whatever status strPre already holds.
            a.strPre = a.strPre + e.getMessage();
            NNTP_DisConnect();
        }
        Global.LogVTime("NNTP_下载邮件完成,结果为:失败");
        isDoing = false;

        return false;
    }

    /**
     * readLine strips line endings, so each line is written back as ISO-8859-1 bytes followed by
     * CRLF. Size counts content bytes only, without the added CRLFs: lines of 10 and 20 bytes give
     * 30, compared against a.getSize().
     */
    private boolean SaveNews(Article a, BufferedReader articleReader) {
        BufferedOutputStream bout = null;
        File file = new File(a.GetFilePath());
        try {
            Global.LogVTime("NNTP_保存邮件开始:" +a.GetFilePath());
            FileOutputStream out = new FileOutputStream(file);
            bout = new BufferedOutputStream(out);
            byte[] crlf = {'\r', '\n'};
            int size = 0;
            String line = articleReader.readLine();
            while (line != null) {
                byte[] ll = line.getBytes("ISO-8859-1");
                size += ll.length;
                bout.write(ll);
                bout.write(crlf);
                line = articleReader.readLine();
                // Progress is refreshed after every line so a reader of strPre can follow the
                // download.
                a.strPre = "*~^" + "Loading[" + size + "/" + a.getSize() + "]";

            }
            Global.LogVTime("NNTP_保存邮件进度:" +size+"/"+a.getSize());
            bout.flush();
            bout.close();
            // Nulling bout stops the finally block from closing it a second time.
            bout=null;
            out.flush();
            out.close();
            return true;
        } catch (Exception ex) {
            Global.LogVTime("NNTP_保存邮件异常:" + ex.getMessage());
            a.strPre = "*~^" + ex.getMessage() + "\r\n" + "Trying again";
            // The partly written file is removed so that no cut-off article stays on disk.
            file.delete();
        }finally {
            try {
                if(bout!=null)
                    bout.close();
            } catch (IOException e) {
            }
        }
        return false;
    }

    /**
     * Selects the group, fetches overview lines for new articles, inserts them in one transaction,
     * trims with limitcount, applies the filters, and then stores the server's first and last
     * numbers and LastIndex on the group.
     */
    public boolean NNTPUpdate_NewsTree(GroupInfo g, int maxindex, int limitcount) {
        isDoing = true;
        Global.LogVTime("更新邮件索引树 Start:" + g.getGroupName());
        boolean isok = NNTP_Connect(g.get_Server());
        SQLiteDatabase writedb = null;
        if (!isok)
            return false;
        try {
            writedb = DatabaseHelper.getInstance(null).GetWritableDatabase();
            NewsgroupInfo info = new NewsgroupInfo();

            client.selectNewsgroup(g.getNewsgroup(), info);
            // The server's current group is now this one, for NNTPUpdate_News.
            Lastgroup = g.getNewsgroup();
            Global.LogVTime("选中新闻组 OK" );

            Long last = info.getLastArticleLong();
            Long start = g.LastIndex;
            // Fetch at most maxindex of the newest headers
            if (last > start + maxindex)
                start = last - maxindex;

            if (start < last) {
                BufferedReader reader = client.retrieveArticleInfo(start, last);
                // A null reader means the overview request was refused; the method returns without
                // changing the group.
                if (reader == null) {
                    isDoing = false;
                    DatabaseHelper.getInstance(null).CloseDatabase(writedb);
                    return false;
                }
                Global.LogVTime("开始接收邮件头" );
                // The inserts, the deletion and the filter statements commit together when
                // setTransactionSuccessful is reached.
                writedb.beginTransaction();
                String data_line = reader.readLine();
                int i = 0;
                while (data_line != null) {
                    Article a = new Article();
                    // Lines that valueOf cannot parse are skipped and not counted in i.
                    if (a.valueOf(data_line)) {
                        a.TableName = g.getTableName();
                        a.Charset = g.Charset;
                        ++i;
                        a.isNotRead = true;
                        a.isWatch = false;
                        DatabaseHelper.getInstance(null).Insert_Article(writedb, a, data_line);
                    }
                    data_line = reader.readLine();
                }
                reader.close();
                Global.LogVTime("插入邮件完成,共插入=" + i);
                DatabaseHelper.getInstance(null).Delete_Article_Unused(writedb, g, limitcount);
                Global.LogVTime("已删除无用的邮件");
                for (int j = 0; j < List_NewsFilter.size(); ++j) {
                    NewsFilter filter = List_NewsFilter.get(j);
                    String sql = filter.GetSql(g);

                    // Filter statements shorter than three characters, such as an empty one, are
                    // not executed.
                    if (sql.length() > 2)
                        DatabaseHelper.getInstance(null).ExecSql(sql, writedb, filter.GetSqlArgs());
                }

                Global.LogVTime("过滤邮件完成");
                writedb.setTransactionSuccessful();
                writedb.endTransaction();
                DatabaseHelper.getInstance(null).CloseDatabase(writedb);

            }
            Global.LogVTime("更新邮件树完成");
            // Runs even when no headers were fetched, so LastIndex always follows the server's
            // last article after a successful select.
            g._setFirstArticle(info.getFirstArticleLong());
            g._setLastArticle(last);
            g.LastIndex = last;
            DatabaseHelper.getInstance(null).Update_Group(g);
            Global.LogVTime("更新群信息状态完成");
        } catch (Exception e) {
            NNTP_DisConnect();
            isok = false;
        }
        isDoing = false;
        DatabaseHelper.getInstance(null).CloseDatabase(writedb);
        return isok;
    }


    /**
     * Returns up to 3000 groups matching filter. A GroupInfo already in server.List_MyGroup is
     * returned in place of a new one when equ matches, so those groups keep their stored state.
     */
    public ArrayList<GroupInfo> NNTP_Get_ListAllGroups(ServerInfo server, String filter) {
        isDoing = true;
        Global.LogVTime("NNTP_更新所有新闻组列表:" +filter);
        java.util.ArrayList<GroupInfo> result = new java.util.ArrayList<GroupInfo>();
        
        boolean isok = NNTP_Connect(server);
        if (!isok)
            return result;
        // The matching loops read this copy rather than server.List_MyGroup itself.
        ArrayList<GroupInfo> tempList = new ArrayList<GroupInfo>();
        for( GroupInfo item:server.List_MyGroup)
        {
        	 tempList.add(item );
        }

        int maxindex = 0;
        String pattern = "";
        if (!filter.equals("")) {
            // Wildcard pattern, re-encoded to the server's charset
            pattern = filter;
            // A filter without a wildcard is wrapped: "linux" becomes "*linux*", while "comp.*" is
            // kept as it is.
            if (!pattern.contains("*"))
                pattern = "*" + pattern + "*";
            pattern= Global.ReEncode2(pattern, server.Charset,"ISO-8859-1");

        }


        try {
            // The wildmat list command raises IOException when the server rejects it, which leads
            // to the fallback below.
            Iterator i = client.iterateNewsgroups(pattern).iterator();
            while (i.hasNext()) {
                GroupInfo c = new GroupInfo(server);

                NewsgroupInfo info = (NewsgroupInfo) i.next();

                if (c.valueOf(info)) {
                    boolean isfind = false;

                    for (int j = 0; j < tempList.size(); ++j) {
                        GroupInfo k = tempList.get(j);

                        if (k.equ(c)) {
                            isfind = true;
                            result.add(k);
                            break;
                        }
                    }

                    if (!isfind)
                        result.add(c);

                    // Only entries that parsed into a GroupInfo count toward the 3000 limit.
                    if (++maxindex >= 3000)
                        return result;
                }
            }
            isDoing = false;
            return result;

        } catch (IOException e) {
        	// Fallback: any partial result is dropped, the full list is fetched, and groups are
        	// kept when their name contains the raw filter as a plain substring, with no wildcard
        	// or re-encoding.
        	result.clear();
        	Iterator i;
			try {
				i = client.iterateNewsgroups().iterator();
            while (i.hasNext()) {
                GroupInfo c = new GroupInfo(server);

                NewsgroupInfo info = (NewsgroupInfo) i.next();

                if (c.valueOf(info)&&c.getNewsgroup().contains(filter)) {
                    boolean isfind = false;

                    for (int j = 0; j < tempList.size(); ++j) {
                        GroupInfo k = tempList.get(j);

                        if (k.equ(c)) {
                            isfind = true;
                            result.add(k);
                            break;
                        }
                    }

                    if (!isfind)
                        result.add(c);

                    if (++maxindex >= 3000)
                        return result;
                }
            }
            isDoing = false;
            return result;

        } catch (Exception e1) {
            // The error is appended to ReplyString so the caller can show it.
            ReplyString = ReplyString + "\r\n" + e1.getMessage();
            NNTP_DisConnect();
		}
        } catch (Exception ex) {
            ReplyString = ReplyString + "\r\n" + ex.getMessage();
            NNTP_DisConnect();
        }
        isDoing = false;

        return result;
    }


    /**
     * LastHost and Lastgroup are cleared before disconnecting, so even if disconnect throws, the
     * next connect opens a new connection and selects the group again.
     */
    public boolean NNTP_DisConnect() {

        try {
            LastHost = "";
            Lastgroup="";
            Global.LogVTime("断开NNTP网络连接:" +client.getRemoteAddress());
            if (client.isConnected()) {

                 client.disconnect();
            }

            return true;
        } catch (Exception ex) {
            isDoing = false;
            return false;
        }
    }

    /**
     * Returns false on a greeting that is not 2xx or on an exception. A failed login still returns
     * true, with the failure text added to ReplyString.
     */
    public boolean NNTP_Connect(ServerInfo host) {
        try {
            Global.LogVTime("NNTP_开始网络连接:" + host.Host);
            ReplyString = "";
            if (client.isConnected()) {
                if (LastHost.equals(host.Host)) {
                    Global.LogVTime("NNTP_网络连接完成");
                    return true;
                } else
                    NNTP_DisConnect();
            }
            // Set before connecting; if the attempt fails, NNTP_DisConnect clears it again.
            LastHost = host.Host;
            client.setConnectTimeout(5000);
            // The socket factory must be set before connect to take effect for this connection.
            client.setSocketFactory(host.isSSL ? javax.net.ssl.SSLSocketFactory.getDefault() : javax.net.SocketFactory.getDefault());
            client.connect(host.Host, host.Port);
            // Applies a 60 000 ms read timeout to the socket that connect just opened.
            client.setSoTimeout(60 * 1000);
            ReplyString = client.getReplyString();

            // Any 2xx greeting passes, for example 200 and also 201, which the server sends when
            // posting is not allowed.
            if (!NNTPReply.isPositiveCompletion(client.getReplyCode())) {
                System.err.println(ReplyString);
                NNTP_DisConnect();
                return false;
            }

            if (host.isNeedLogin) {
                if (client.authenticate(host.LoginName, host.LoginPassword)) {
                    ReplyString = ReplyString + "\r\n" + "Authentication succeeded";
                    Global.LogVTime("身份验证成功");

                } else {
                    ReplyString = ReplyString + "\r\n" + "Authentication failed, error =" + client.getReplyString();
                    Global.LogVTime("身份验证失败:"+client.getReplyString());
                }
            }

            Global.LogVTime("NNTP_网络连接完成");
            return true;
        } catch (Exception ex) {

            Global.LogVTime("NNTP_网络连接失败："+ ex.getMessage());
            ReplyString = ReplyString + "\r\n" + ex.getMessage();
            NNTP_DisConnect();
            return false;
        }
    }
}
