/*
 * Stores a newsreader's servers, subscribed newsgroups, message filters and downloaded article
 * headers in one SQLite database, with a separate article table for each subscribed group. One
 * shared instance serves all callers; public methods that take no SQLiteDatabase open their own
 * handle and close it before returning, while methods that take one leave opening and closing to
 * the caller. Each article row keeps thread counters (Count_Sub, Count_NotReaded) and an mLine
 * marker, and inserts, read-state changes and deletes keep them current by updating every message
 * ID in the article's reference list. UpdateThreadTree rebuilds one thread into an ordered,
 * indented list, using instance fields as working state, and writes corrected totals back to the
 * thread's root row.
 */
package com.velterix.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.apache.commons.net.nntp.Article;

/**
 * The constructor is private, so getInstance is the only way to obtain the helper, and every
 * caller shares the fields below.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Created lazily inside the synchronized getInstance, so two threads that call it first cannot
     * create two helpers.
     */
    private static DatabaseHelper single = null;
    public static String Table_Group = "Table_Group";
    public static String Table_Host = "Table_Host";
    public static String Table_Filter = "Table_Filter";
    /**
     * Working state for GetSubArticle. UpdateThreadTree sets both fields before the recursive walk
     * starts, and _db is closed once the walk ends.
     */
    SQLiteDatabase _db;
    GroupInfo _g;
    private String Filed_Answer = "_id,Charset,Count_Sub,Count_NotReaded,isNotRead,isWatch,Tag";

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (single == null) {
            // The database file is "NewsGroup" at schema version 4. Raising the version makes
            // SQLiteOpenHelper call onUpgrade on existing installs. Only the context from the
            // first call is kept; contexts passed in later calls are ignored.
            single = new DatabaseHelper(context, "NewsGroup", null, 4);
        }
        return single;
    }

    private DatabaseHelper(Context context, String name,
                           SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        // Kept only for the licensing check in onUpgrade.
        mContext = context;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // 测试

    private int testCount = 0;

    /**
     * Ends any open transaction before closing. If an exception skipped setTransactionSuccessful,
     * this call rolls the transaction back. When no transaction is open, endTransaction throws,
     * and the inner catch absorbs it. The counter exists only for the log line and is clamped so
     * that it never drops below zero.
     */
    public boolean CloseDatabase(SQLiteDatabase db) {
        try {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception e) {

                }
                db.close();
            }
            // testCount counts handles opened through the two wrappers below minus closes made
            // here. The log line shows the running balance.
            Global.LogV("CloseDatabase:" + (--testCount));
            if (testCount < 0) {
                testCount = 0;
            }
            return true;
        } catch (Exception objEx) {
            return false;
        }
    }

    // 获得可写SQLiteDatabase
    public SQLiteDatabase GetWritableDatabase() {
        // All writable opens should go through this wrapper so the open/close balance in the log
        // stays meaningful.
        SQLiteDatabase db = this.getWritableDatabase();
        testCount++;
        Global.LogV("GetWritableDatabase:" + testCount);
        return db;
    }

    // 获得可读SQLiteDatabase
    private SQLiteDatabase GetReadableDatabase() {
        SQLiteDatabase db = this.getReadableDatabase();
        testCount++;
        Global.LogV("GetReadableDatabase:" + testCount);
        return db;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // 执行SQL

    public boolean ExecSql(String strSql, SQLiteDatabase db, Object... args
    ) {
        // Overload for callers that own the handle: the handle stays open, and any failure becomes
        // a false return instead of an exception. With no varargs the bind array is empty. A
        // two-argument call such as ExecSql(sql, db) resolves here, not to the one-argument
        // overload.
        try {
            db.execSQL(strSql, args);
            return true;
        } catch (Exception objEx) {
            return false;
        }
    }

    /**
     * Self-contained overload: it opens a writable handle, runs a statement with no bind
     * arguments, logs any failure, and always closes the handle in finally.
     */
    public boolean ExecSql(String strSql) {
        SQLiteDatabase db = null;
        try {
            db = GetWritableDatabase();
            db.execSQL(strSql);
            return true;
        } catch (Exception objEx) {
            Global.LogV("ExecSql[" + strSql + "],Error:" + objEx.getMessage());
            return false;
        } finally {
            CloseDatabase(db);
        }
    }

    // "?,?,?" for an IN list of n values
    private static String Marks(int n) {
        // Builds the placeholder list for an IN clause, one "?" per value. For example, Marks(3)
        // gives "?,?,?", so "mMsgID IN (?,?,?)" takes three bind arguments.
        return TextUtils.join(",", Collections.nCopies(n, "?"));
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // 创建数据库

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates only the three fixed tables. Each group's article table is created later, when
        // insert_Group adds the group.
        if (CreateTable_Group(db)) {
            System.out.print("CreateTable_Group Success");
        }
        if (CreateTable_Host(db)) {
            System.out.print("CreateTable_Host Success");
        }
        if (CreateTable_Filter(db)) {
            System.out.print("CreateTable_Filter Success");
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // 升级数据库

    Context mContext;

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // When the licence check reports VIP, the upgrade does nothing and existing data is kept.
        // Otherwise the fixed tables are dropped and recreated empty.
        if (Licensing.getInstance(mContext).isVIP()) {
            return;
        }
        try {
            // Each drop goes through the handle-owning ExecSql, which swallows its own errors, so
            // a missing table does not stop the remaining drops or the onCreate call. Per-group
            // article tables are not in this list.
            ExecSql("drop table " + Table_Host, db);

            ExecSql("drop table " + Table_Group, db);

            ExecSql("drop table Table_ArticleTree", db);

            ExecSql("drop table " + Table_Filter, db);
        } catch (Exception ex) {
        }
        onCreate(db);
    }

    //////////////////////////////////////////////////////////////////////////////////////

    private boolean CreateTable_Article(SQLiteDatabase db, String TableName) {
        // Columns 0 to 10 mirror the fields of an overview line, and 11 to 19 hold local state.
        // mMsgID is UNIQUE, Tag keeps the raw overview line, mLine marks whether the thread still
        // has unread items, and mSubIDs holds the newest reply's date. The index statement runs
        // only if CREATE TABLE succeeded, because of &&.
        return ExecSql("CREATE TABLE IF NOT EXISTS " + TableName + " ("
				+ "_id INTEGER DEFAULT '1' NOT NULL PRIMARY KEY AUTOINCREMENT," + // 0 //db排序
				"mNumber Integer," + // 1 index

				"mSubject TEXT," + // 2
				"mFrom TEXT," + // 3
				"mDate TEXT," + // 4

				"mMsgID TEXT UNIQUE," + // 5 //添加一个唯一索引
				"mReferences TEXT," + // 6
				"mSize Integer," + // 7
				"mLine Integer," + // 8
				"mXherf TEXT," + // 9
                "mSubIDs TEXT," + // 10

                //本地
                "Charset TEXT DEFAULT ''," + // 11
                "Count_Sub Integer DEFAULT 1," + // 12
                "Count_NotReaded Integer DEFAULT 1," + // 13
                "isNotRead Integer DEFAULT 1," + // 14
                "isWatch Integer DEFAULT 0," + // 15
                "isFav Integer DEFAULT 0," + // 16
                "GroupName TEXT," + // 17
                "ServerHost TEXT," + // 18

				"Tag TEXT" + // 19
				")", db)
				&& ExecSql("CREATE INDEX RefIndex ON " + TableName + " (mMsgID,mReferences)",
                db);
    }

    /**
     * Works as insert-if-absent keyed on the message ID. The no-op update counts existing rows,
     * and a nonzero count means a duplicate, so false is returned. Otherwise the method returns
     * true, whether or not the insert succeeds.
     */
    public boolean Insert_Article(SQLiteDatabase db, Article article, String overviewLine) {
        ContentValues values = new ContentValues();
        String articleID = article.getArticleId();
        values.put("mMsgID", articleID);
        if (db.update(article.TableName, values, "mMsgID=?", new String[]{articleID}) != 0) {
            return false;
        }
        values.put("mSubject", article.getSubject());
        values.put("mFrom", article.getFrom(3));
        values.put("mDate", article.getDate(null));
        values.put("mReferences", article.GetStrReferences());
        values.put("Tag", overviewLine);
        values.put("isNotRead", article.isNotRead ? 1 : 0);
        values.put("isFav", article.isFav ? 1 : 0);
        values.put("isWatch", article.isWatch ? 1 : 0);

        // mSubIDs starts as the article's own date. The reply branch below overwrites it on each
        // ancestor, and Select_ArticleBoot sorts on that value.
        values.put("mSubIDs", article.getDate(null));

        if (db.insert(article.TableName, null, values) > 0) {
            // A reply that was inserted increments both counters on every article named in its
            // references, sets their mLine to 1, and stores the reply's date in mSubIDs. For
            // references "<a> <b>", ids holds two entries and args becomes [date, "<a>", "<b>"],
            // matching "mSubIDs=? ... IN (?,?)".
            if (article.IsReply()) {
                String[] ids = article.GetStrReferences().trim().split(" ");
                ArrayList<Object> args = new ArrayList<Object>(Arrays.asList((Object[]) ids));
                // The date goes first because mSubIDs=? comes before the IN placeholders in the
                // statement.
                args.add(0, article.getDate(null));
                String strSql = String
                        .format("UPDATE %1$s SET " + "Count_NotReaded=Count_NotReaded+1, Count_Sub=Count_Sub+1, " + "mLine=1, mSubIDs=? WHERE  mMsgID IN (%2$s)",
                                article.TableName, Marks(ids.length));
                ExecSql(strSql, db, args.toArray());
            }
        }
        return true;
    }

    public boolean Insert_Article(SQLiteDatabase db, Article article) {
        return Insert_Article(db, article, article.line);
    }

    /**
     * Parses a raw overview line into an Article. A line that does not parse is rejected with
     * false and nothing is written. A parsed article is stored as unread and unwatched in the
     * group's own table, with the group's charset.
     */
    public boolean Insert_Article(SQLiteDatabase db, GroupInfo g, String overviewLine) {
        Article article = new Article();
        if (!article.valueOf(overviewLine)) {
            return false;
        }
        article.TableName = g.getTableName();
        article.Charset = g.Charset;
        article.isNotRead = true;
        article.isWatch = false;
        return Insert_Article(db, article, overviewLine);
    }

    /**
     * Prefers the stored raw overview line (Tag). If that does not parse, it rebuilds a
     * tab-separated line from the individual columns in overview field order and parses that.
     * Local state columns are then laid over the result. Returns null if both parses fail or any
     * column read throws, and callers skip null rows.
     */
    private Article GetArticle(Cursor cursor) {
        try {
            Article article = new Article();
            if (!article.valueOf(GetValue(cursor, "Tag"))) {
                String tmp = GetValue(cursor, "mNumber") + "\t";
                tmp = tmp + GetValue(cursor, "mSubject") + "\t";
                tmp = tmp + GetValue(cursor, "mFrom") + "\t";
                tmp = tmp + GetValue(cursor, "mDate") + "\t";
                tmp = tmp + GetValue(cursor, "mMsgID") + "\t";
                tmp = tmp + GetValue(cursor, "mReferences") + "\t";
                tmp = tmp + GetValue(cursor, "mSize") + "\t";
                tmp = tmp + GetValue(cursor, "mLine") + "\t";
                tmp = tmp + GetValue(cursor, "mXherf") + "\t";
                if (!article.valueOf(tmp)) {
                    return null;
                }
            }
            article.id = GetValue(cursor, "_id");
            article.isNotRead = GetValue(cursor, "isNotRead").equals("1");
            article.isFav = GetValue(cursor, "isFav").equals("1");
            article.isWatch = GetValue(cursor, "isWatch").equals("1");
            article.Count_Notread = Global.GetInteger(GetValue(cursor, "Count_NotReaded"));
            article.Count_Sub = Global.GetInteger(GetValue(cursor, "Count_Sub"));
            article.Charset = GetValue(cursor, "Charset");
            return article;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Only an unread row is changed: the "isNotRead=1" condition makes the update match nothing
     * for an already-read or missing article, and the method returns false without touching any
     * counter. This stops a second call from counting the same read twice.
     */
    public boolean Update_News_Readed(Article article) {
        SQLiteDatabase db = null;
        try {
            db = GetWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("isNotRead", 0);
            if (db
                    .update(article.TableName, values, "_id=? AND isNotRead=1", new String[]{article.id}) == 0) {
                return false;
            }
            /**
             * 以下几步是根据当前主题的引用，更新父主题 到主题树根的信息列表
             */

            String strID = article.GetStrReferences().trim();
            // The ID list is the references plus the article itself. For references "<r> <p>" and
            // ID "<c>", the list is "<r> <p> <c>", giving three placeholders. With no references,
            // no separator is added and only the article's own ID is listed.
            if (!strID.equals("")) {
                strID = strID + " ";
            }
            strID += article.getArticleId();
            Object[] ids = strID.split(" ");
            // "Count_NotReaded>0" keeps the counters from going negative. The second statement
            // then clears mLine on every listed row whose unread count has reached zero.
            String strSql = String.format("UPDATE %1$s SET Count_NotReaded=Count_NotReaded-1 WHERE Count_NotReaded>0 AND (mMsgID IN (%2$s))",
                    article.TableName, Marks(ids.length));
            ExecSql(strSql, db, ids);
            strSql = String
                    .format("UPDATE %1$s SET mLine=0 WHERE Count_NotReaded == 0 AND (mMsgID IN (%2$s))",
                            article.TableName, Marks(ids.length));
            return ExecSql(strSql, db, ids);
        } finally {
            CloseDatabase(db);
        }

    }

    /**
     * Runs in one transaction. Each statement hits the article's row and every row whose
     * mReferences starts with its ID, which for a thread root is the whole thread. Marking unread
     * restores Count_NotReaded from Count_Sub, and marking read zeroes it. The in-memory article
     * is updated to match. ExecSql swallows per-statement errors, so the loop does not abort on
     * one bad row.
     */
    public boolean SetArticle_NotRead(ArrayList<Article> list, boolean IsNotRead) {
        SQLiteDatabase db = GetWritableDatabase();
        boolean result = true;
        try {
            db.beginTransaction();
            for (int i = 0; i < list.size(); i++) {
                Article article = list.get(i);
                String strSql;
                if (IsNotRead) {
                    strSql = String.format("UPDATE %1$s SET "
                                    + "Count_NotReaded=Count_Sub, isNotRead=1, mLine=1 "
                                    + "WHERE (mMsgID=? OR mReferences LIKE ?)"
                            , article.TableName);
                    article.isNotRead = true;
                    article.Count_Notread = article.Count_Sub;

                } else {
                    strSql = String.format("UPDATE %1$s SET " + "Count_NotReaded=0, isNotRead=0, mLine=0 "
                                    + "WHERE (mMsgID=? OR mReferences LIKE ?)"
                            , article.TableName);
                    article.isNotRead = false;
                    article.Count_Notread = 0;
                }
                ExecSql(strSql, db, article.getArticleId(), article.getArticleId() + "%");
            }
            db.setTransactionSuccessful();
            // If an exception skips these two lines, CloseDatabase ends the transaction without
            // the success mark, and all updates in the batch are rolled back.
            db.endTransaction();
        } catch (Exception ex) {
            result = false;
        }
        CloseDatabase(db);
        return result;
    }

    /**
     * Writes the in-memory watch flag and thread counters back by _id, all in one transaction.
     * mLine is cleared when the unread count is zero and left unchanged otherwise.
     * UpdateThreadTree uses this method to store corrected root totals.
     */
    public boolean UpdateArticle(ArrayList<Article> list) {
        boolean result = true;
        SQLiteDatabase db = null;
        try {
            db = GetWritableDatabase();
            db.beginTransaction();
            for (int i = 0; i < list.size(); i++) {
                Article article = list.get(i);
                ContentValues values = new ContentValues();
                values.put("isWatch", article.isWatch);
                values.put("Count_Sub", article.Count_Sub);
                values.put("Count_NotReaded", article.Count_Notread);
                if (article.Count_Notread == 0) {
                    values.put("mLine", "0");
                }
                db.update(article.TableName, values, "_id=?", new String[]{article.id});
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception ex) {
            result = false;
        }
        CloseDatabase(db);
        return result;
    }

    /**
     * Resets read state for every article in the group's table with a single statement, through
     * the ExecSql overload that opens and closes its own handle.
     */
    public boolean SetArticle_NotRead(GroupInfo g, boolean IsNotRead) {
        String strSql;
        if (IsNotRead) {
            strSql = "UPDATE " + g.getTableName() + " SET "
                    + "Count_NotReaded=Count_Sub, isNotRead=1, mLine=1";

        } else {
            strSql = "UPDATE " + g.getTableName()
                    + " SET Count_NotReaded=0, isNotRead=0, mLine=0";
        }
        return ExecSql(strSql);
    }

    public boolean UpdateCharset_Article(Article article) {
        boolean result = true;
        SQLiteDatabase db = null;
        try {
            db = GetWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("Charset", article.Charset);
            db.update(article.TableName, values, "_id=?", new String[]{article.id});
        } catch (Exception ex) {
            result = false;
        }
        CloseDatabase(db);
        return result;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // 删除文章
    public void Delete_Article_Unused(SQLiteDatabase db, GroupInfo g, int keepCount) {
        // Keeps the newest keepCount thread roots (rows with empty mReferences) by _id. LIMIT
        // keepCount,1 selects the next-older root, and every row with an _id at or below it is
        // deleted, replies included. For keepCount 100, the 101st-newest root is found and
        // everything up to its _id goes. With 100 or fewer roots, nothing is deleted. The caller
        // owns the handle.
        String strTemp = "SELECT _id FROM %1$s WHERE mReferences='' ORDER BY _id DESC";
        String strSql = String.format(strTemp, g.getTableName());
        strSql += " LIMIT " + keepCount + ",1";
        Cursor cursor = db.rawQuery(strSql, null);
        if (cursor.moveToNext()) {
            int maxID = cursor.getInt(0);
            db.delete(g.getTableName(), "_id<=?", new String[]{String.valueOf(maxID)});
        }
        cursor.close();
    }

    public boolean Delete_Article(ArrayList<Article> list) {
        // Opens through the base helper method, not the counting wrapper, while finally still
        // closes through CloseDatabase. The clamp in CloseDatabase keeps the log counter from
        // going negative.
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            for (Article article : list) {
                String strSql = String.format("DELETE FROM %1$s WHERE (mMsgID=?)",
                        article.TableName);
                // The parameterized ExecSql ignores failures, so a missing row still lets the
                // ancestor counters below be adjusted.
                ExecSql(strSql, db, article.getArticleId());
                /**
                 * 以下几步是根据当前主题的引用，更新父主题 到主题树根的信息列表
                 */
                String strID = article.GetStrReferences().trim();
                // Each ancestor in the reference list loses one from Count_Sub. An unread article
                // also takes one from Count_NotReaded, but only on ancestors whose unread count is
                // still positive. Afterwards, mLine is cleared on ancestors left with no unread
                // items. Rows that reply to the deleted article are not touched.
                if (!strID.equals("")) {
                    Object[] ids = strID.split(" ");
                    if (article.isNotRead) {// 如果是未读主题，则情况也一样
                        strSql = String
                                .format("UPDATE %1$s SET Count_Sub=Count_Sub-1,Count_NotReaded=Count_NotReaded-1 WHERE Count_NotReaded>0 AND (mMsgID IN (%2$s))",
                                        article.TableName, Marks(ids.length));
                    } else { // 如果是已读
                        strSql = String
                                .format("UPDATE %1$s SET Count_Sub=Count_Sub-1 WHERE (mMsgID IN (%2$s))",
                                        article.TableName, Marks(ids.length));
                    }
                    ExecSql(strSql, db, ids);
                    strSql = String
                            .format("UPDATE %1$s SET mLine=0 WHERE Count_NotReaded == 0 AND (mMsgID IN (%2$s))",
                                    article.TableName, Marks(ids.length));
                    ExecSql(strSql, db, ids);
                }

            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception ex) {
            return false;
        } finally {
            CloseDatabase(db);
        }
        return true;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // 查询方法

    private String GetValue(Cursor cursor, String ColName) {
        // Maps SQL NULL to "" so callers can compare with equals or parse without null checks. A
        // parse of "" still throws, and the callers' catch blocks handle that.
        String strValue = cursor.getString(cursor.getColumnIndex(ColName));
        if (strValue == null)
            strValue = "";
        return strValue;
    }

    /**
     * Reads rows from an already open handle and skips rows that do not parse. A stored charset
     * shorter than two characters is replaced by the one detected from the subject, then by the
     * group's charset. Setting TableName lets later updates find the right table. Any exception
     * ends the read and returns what was collected so far.
     */
    private ArrayList<Article> Select_ArticleList(SQLiteDatabase db, String strSql, GroupInfo g, String... args) {
        ArrayList<Article> result = new ArrayList<Article>();
        try {
            Cursor fcursor = db.rawQuery(strSql, args);
            while (fcursor.moveToNext()) {
                Article article = GetArticle(fcursor);
                if (article != null) {
                    if (article.Charset == null || article.Charset.length() < 2) {
                        article.Charset = article.GetSubjectCharset();
                        if (article.Charset == null) {
                            article.Charset = g.Charset;
                        }
                    }
                    article.TableName = g.getTableName();
                    result.add(article);
                }
            }
            fcursor.close();
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Wraps the reader above with its own readable handle, which is closed before returning.
     */
    private ArrayList<Article> Select_ArticleList(String strSql, GroupInfo g) {
        ArrayList<Article> result;
        SQLiteDatabase db = GetReadableDatabase();
        result = Select_ArticleList(db, strSql, g);
        CloseDatabase(db);
        return result;
    }

    //////////////////////////////////////////////////////////////////////////////////////

    public ArrayList<Article> Select_ArticleBySearch(GroupInfo g,
                                                     String sSubject,
                                                     String sFrom) {
        StringBuilder builder = new StringBuilder();
        // "WHERE 1" is always true, so each optional filter below can be appended as " AND ..."
        // without checking whether it is the first.
        builder.append("SELECT * FROM " + g.getTableName() + " WHERE 1 ");

        if (sSubject != null && sSubject.length() > 0) {
            // 转义单引号
            sSubject = sSubject.replace("'", "''");
            if (sSubject.contains("%") || sSubject.contains("_")) {
                builder.append(" AND mSubject LIKE '" + sSubject + "'");
            } else {
                builder.append(" AND mSubject LIKE '%" + sSubject + "%'");
            }
        }
        // The sender filter follows the same quoting and pattern rules as the subject. With both
        // filters empty, the query returns every article, newest first.
        if (sFrom != null && sFrom.length() > 0) {
            sFrom = sFrom.replace("'", "''");
            if (sFrom.contains("%") || sFrom.contains("_")) {
                builder.append(" AND mFrom LIKE '" + sFrom + "'");
            } else {
                builder.append(" AND mFrom LIKE '%" + sFrom + "%'");
            }
        }

        builder.append(" ORDER BY _id DESC");

        return Select_ArticleList(builder.toString(), g);
    }

    //////////////////////////////////////////////////////////////////////////////////////

    public ArrayList<Article> Select_ArticleBoot(GroupInfo group, int nOrder, int CurrentPage, int ShowCount) {
        String strSql;

        String strLimitCount = "";
        // Paging is zero-based: page 2 with 20 per page gives " LIMIT 40,20". A ShowCount of zero
        // or less returns all matching roots.
        if (ShowCount > 0) {
            strLimitCount = " LIMIT " + CurrentPage * ShowCount + "," + ShowCount;
        }

        // Lists only thread roots (empty mReferences). %4$s takes the extra WHERE condition and
        // %3$s the ORDER BY. The newsgroup name is passed as %2$s but the template never uses it.
        String strTemp = "SELECT * FROM %1$s WHERE  mReferences='' %4$s ORDER BY %3$s";

        if (nOrder == 3) { // 关注的主题
            String strWhere = " AND isWatch=1";
            String strOrder = "_id DESC";
            strSql = String.format(strTemp, group.getTableName(), group.getNewsgroup(), strOrder, strWhere);
        } else if (nOrder == 1) { // 未读的主题
            String strWhere = " AND Count_NotReaded>0";
            String strOrder = "_id DESC";
            strSql = String.format(strTemp, group.getTableName(), group.getNewsgroup(), strOrder, strWhere);
        } else if (nOrder == 2) { // 按最新回复排序
            String strWhere = "";
            String strOrder = "mLine DESC,mSubIDs DESC";
            strSql = String.format(strTemp, group.getTableName(), group.getNewsgroup(), strOrder, strWhere);
        } else {
            String strWhere = "";
            String strOrder = "_id DESC";
            strSql = String.format(strTemp, group.getTableName(), group.getNewsgroup(), strOrder, strWhere);
        }

        strSql += strLimitCount;

        return Select_ArticleList(strSql, group);
    }

    //////////////////////////////////////////////////////////////////////////////////////

    public ArrayList<Article> Select_ArticleNotRead_Group(GroupInfo g) {
        // Returns every unread article in the group, replies included, oldest first.
        String strTemp = "SELECT * FROM %1$s WHERE isNotRead=1 ORDER BY _id ASC";
        String strSql = String.format(strTemp, g.getTableName());
        return Select_ArticleList(strSql, g);
    }

    //////////////////////////////////////////////////////////////////////////////////////

    String _strFormat = "SELECT * FROM %1$s WHERE _id>%2$s AND mReferences LIKE ? ORDER BY _id ASC";

    /**
     * Working state for one UpdateThreadTree call, reset at its start. The LinkedHashMap keeps
     * discovery order and holds each message ID once; an article found twice replaces the earlier
     * entry but keeps its position.
     */
    private LinkedHashMap<String, Article> Map_ArticleTree = new LinkedHashMap<String, Article>();
    public ArrayList<Article> List_ArticleTree = new ArrayList<Article>();
    int count = 0;
    int count_NotReader = 0;
    boolean hasWatch = false;

    /**
     * Uses the _db and _g set by UpdateThreadTree, so it must run while that handle is open. It
     * recurses only into children whose Count_Sub is above 1, meaning they have replies of their
     * own, and it records whether any child is watched.
     */
    public boolean GetSubArticle(Article parent) {
        String strID = parent.getArticleId();
        String strSql = String.format(_strFormat, _g.getTableName(), parent.id);
        ArrayList<Article> listChild = Select_ArticleList(_db, strSql, _g, strID + " %");
        for (Article item : listChild) {
            Map_ArticleTree.put(item.getArticleId(), item);
            // 看否有关注的子贴
            if (item.isWatch) {
                hasWatch = true;
            }
            if (item.Count_Sub > 1) {
                GetSubArticle(item);
            }
        }
        return true;
    }

    /**
     * Collects the thread, then links each article to its parent, then lists the articles
     * depth-first, and finally writes back any changed root totals. The root's xNum of -1 and
     * Level 0 make AddToList start numbering and indenting from it.
     */
    public void UpdateThreadTree(GroupInfo g, Article root) {
        List_ArticleTree.clear();
        Map_ArticleTree.clear();
        hasWatch = root.isWatch;
        root.Level = 0;
        root.xNum = -1;
        Map_ArticleTree.put(root.getArticleId(), root);
        count_NotReader = 0;
        count = 0;
        _g = g;
        _db = GetReadableDatabase();
        GetSubArticle(root);
        CloseDatabase(_db);


        Iterator<String> iterator = Map_ArticleTree.keySet().iterator();
        while (iterator.hasNext()) {
            Article article = Map_ArticleTree.get(iterator.next());
            // The immediate parent is the last ID in the reference list: "<r> <p>" gives "<p>".
            // Only IDs longer than five characters are looked up, and a parent outside the
            // collected set is not linked.
            String preId = article.GetStrReferences().trim();
            int index = preId.lastIndexOf(" ");
            if (index != -1) {
                preId = preId.substring(index).trim();
            }
            if (preId.length() > 5) {
                Article father = Map_ArticleTree.get(preId);
                if (father != null) {
                    father.AddtoList_SubArticleID(article.getArticleId());
                }
            }
        }

        // The root was put into the map first, so this walk lists the whole linked tree from it in
        // depth-first order. For root R with children A and B, where A has child C, the list is R,
        // A, C, B with Levels 0, 1, 2, 1 and xNum 0 to 3.
        iterator = Map_ArticleTree.keySet().iterator();
        while (iterator.hasNext()) {
            Article article = Map_ArticleTree.get(iterator.next());
            AddToList(article);
        }

        // Count_Sub counts every collected article including the root, which matches the column
        // default of 1 for a thread with no replies. The root row is rewritten only when a recount
        // differs from its stored values.
        if (root.isWatch != hasWatch || root.Count_Sub != Map_ArticleTree.size() || root.Count_Notread != count_NotReader) {
            root.Count_Sub = Map_ArticleTree.size();
            root.Count_Notread = count_NotReader;
            root.isWatch = hasWatch;
            ArrayList<Article> list = new ArrayList<Article>();
            list.add(root);
            UpdateArticle(list);
        }
    }

    /**
     * An article is appended only while its xNum is -1. Appending gives it the next sequence
     * number, so it is never listed twice. Clearing List_SubArticleID after the children are
     * visited stops the outer map walk from visiting them again.
     */
    private void AddToList(Article article) {
        if (article.xNum == -1) {
            if (article.isNotRead) {
                count_NotReader++;
            }
            article.xNum = count++;
            List_ArticleTree.add(article);
        }

        if (article.List_SubArticleID == null) {
            return;
        }

        for (String subID : article.List_SubArticleID) {
            Article article2 = Map_ArticleTree.get(subID);
            article2.Level = article.Level + 1;
            AddToList(article2);
        }
        article.List_SubArticleID = null;
    }

    //////////////////////////////////////////////////////////////////////////////////////

    public void GetCount_FromGroup(GroupInfo g) {
        SQLiteDatabase db = GetReadableDatabase();
        try {
            // Summing over root rows only gives the group's totals, because each root already
            // holds its own thread's counts.
            String strSql = "SELECT sum(Count_NotReaded),sum(Count_Sub) FROM " + g.getTableName()
                    + " WHERE mReferences=''";
            Cursor fcursor = db.rawQuery(strSql, null);
            if (fcursor.moveToNext()) {
                g.Count_Notread = fcursor.getInt(0);
                g.Count_Sub = fcursor.getInt(1);
            }
            fcursor.close();
        } catch (Exception ex) {
        }
        CloseDatabase(db);

    }

    //////////////////////////////////////////////////////////////////////////////////////
    private boolean CreateTable_Group(SQLiteDatabase db) {
        // One row per subscribed group, keyed in practice by host and name. mNumber stores last
        // minus first article number, and each group's article table name comes from
        // GroupInfo.getTableName.
        String strSql = "CREATE TABLE " + Table_Group + " ("
                + "_id INTEGER DEFAULT '1' NOT NULL PRIMARY KEY AUTOINCREMENT," +
                "mOrderNum INTEGER DEFAULT '0'," +

                "isMy_Group INTEGER DEFAULT '0'," +
                "mName TEXT," +

                "mLastArticle Integer," + // 最后一条
                "mFirstArticle Integer," + // 第一条
                "mLastIndex Integer," +
                "mPostingPermission Integer," + // 发贴权限

                "mUpdateTime TEXT," +

                "mHost TEXT," +
                "mCharset TEXT," +
                "mNumber Integer" +
                ")";
        return ExecSql(strSql, db);
    }

    /**
     * Works as an upsert keyed on host and newsgroup name. Range, timestamp and index are updated
     * first; when no row matches, the identity and permission columns are added and a new row is
     * inserted. Only then is the group's article table created. mNumber for range 1000 to 1500 is
     * 500. Returns false only when the insert fails.
     */
    public boolean insert_Group(GroupInfo group) {
        SQLiteDatabase db = GetWritableDatabase();
        ContentValues values = new ContentValues();
        long nLastID = group.getLastArticleLong();
        values.put("mLastArticle", nLastID);
        long nFirstID = group.getFirstArticleLong();
        values.put("mFirstArticle", nFirstID);
        long number = group.getLastArticleLong() - group.getFirstArticleLong();
        values.put("mNumber", number);

        Date d = new Date();
        group.mUpdateTime = d.toGMTString();
        values.put("mUpdateTime", group.mUpdateTime);

        values.put("mLastIndex", group.LastIndex);

        values.put("isMy_Group", "true");

        String[] where = new String[]{group.getHost(), group.getNewsgroup()};
        // 如果记录不存在，返回结果表明没有更新数据，即返回更新个数为0；那么我们就执行插入操作
        if (db.update(Table_Group, values, "mHost=? AND mName=?", where) == 0) {
            values.put("mLastIndex", group.LastIndex);
            values.put("mHost", group.getHost());
            values.put("mName", group.getNewsgroup());
            values.put("mLastArticle", group.getLastArticleLong());
            values.put("mFirstArticle", group.getFirstArticleLong());
            values.put("mPostingPermission", group.getPostingPermission());
            if (db.insert(Table_Group, null, values) == -1) {
                CloseDatabase(db);
                return false;
            }

            CreateTable_Article(db, group.getTableName());
        }
        CloseDatabase(db);
        return true;
    }

    public boolean UpdateCharset_Group(GroupInfo group) {
        boolean bool;
        SQLiteDatabase db = GetWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("mCharset", group.Charset);
        // The row is matched by _id, or by host and newsgroup name in the branch taken for the
        // "-1" ID. The same choice appears in UpdateOrderNum_Group and Update_Group.
        if (group.ID != "-1") {
            bool = db.update(Table_Group, values, "_id=?", new String[]{group.ID}) > 0;
        } else {
            String[] where = new String[]{group.getHost(), group.getNewsgroup()};
            bool = db.update(Table_Group, values, "mHost=? AND mName=?", where) > 0;
        }
        CloseDatabase(db);
        return bool;
    }

    public boolean UpdateOrderNum_Group(GroupInfo group, int OrderNum) {
        boolean bool;
        SQLiteDatabase db = GetWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("mOrderNum", OrderNum);

        if (group.ID != "-1") {
            bool = db.update(Table_Group, values, "_id=?", new String[]{group.ID}) > 0;
        } else {
            String[] where = new String[]{group.getHost(), group.getNewsgroup()};
            bool = db.update(Table_Group, values, "mHost=? AND mName=?", where) > 0;
        }
        CloseDatabase(db);
        return bool;

    }

    /**
     * Refreshes the stored article range, count, update time and last index. Unlike insert_Group,
     * this method never creates a missing row; the result reports whether any row changed.
     */
    public boolean Update_Group(GroupInfo g) {
        boolean bool;
        SQLiteDatabase db = GetWritableDatabase();

        ContentValues values = new ContentValues();

        long nLastID = g.getLastArticleLong();
        values.put("mLastArticle", nLastID);

        long nFirstID = g.getFirstArticleLong();
        values.put("mFirstArticle", nFirstID);

        long number = g.getLastArticleLong() - g.getFirstArticleLong();
        values.put("mNumber", number);

        Date d = new Date();
        g.mUpdateTime = d.toGMTString();
        values.put("mUpdateTime", g.mUpdateTime);

        values.put("mLastIndex", g.LastIndex);

        if (g.ID != "-1") {
            bool = db.update(Table_Group, values, "_id=?", new String[]{g.ID}) > 0;
        } else {
            String[] where = new String[]{g.getHost(), g.getNewsgroup()};
            bool = db.update(Table_Group, values, "mHost=? AND mName=?", where) > 0;
        }
        CloseDatabase(db);
        return bool;

    }

    /**
     * Empties the group's article table but keeps the table and the group row. It then zeroes the
     * in-memory counters and article range and stores them through Update_Group, which opens its
     * own handle.
     */
    public boolean Reset_Group(GroupInfo group) {
        SQLiteDatabase db = GetWritableDatabase();
        boolean result = false;
        try {
            db.delete(group.getTableName(), null, null);
            CloseDatabase(db);

            group.Count_Sub = group.Count_Notread = 0;
            group.LastIndex = 0L;
            group._setFirstArticle(0L);
            group._setLastArticle(0L);

            Update_Group(group);
            result = true;
        } catch (Exception ex) {
        }
        CloseDatabase(db);
        return result;
    }

    /**
     * Drops the group's article table first and then deletes the group row, by name and host when
     * the ID is "-1", otherwise by _id.
     */
    public boolean RemoveFor_MyGroups(GroupInfo group) {
        boolean result = true;
        SQLiteDatabase db = null;
        try {
            db = GetWritableDatabase();
            ExecSql("drop table " + group.getTableName(), db);
            if (group.ID.equals("-1")) {
                String[] where = new String[]{group.getNewsgroup(), group.getHost(),};
                db.delete(Table_Group, "mName=? AND mHost=?", where);
            } else {
                String[] where = new String[]{group.ID,};
                db.delete(Table_Group, "_id=?", where);
            }
        } catch (Exception ex) {
            result = false;
        }
        CloseDatabase(db);
        return result;
    }

    /**
     * Numeric columns are parsed strictly, so a NULL or non-numeric value makes the whole row come
     * back as null, and Select_Groups skips it. A group charset shorter than two characters falls
     * back to the server's charset.
     */
    private GroupInfo GetGroupInfo(Cursor fcursor, ServerInfo server) {
        try {
            GroupInfo group = new GroupInfo(server);
            group.ID = GetValue(fcursor, "_id");
            group.OrderNum = Integer.valueOf(GetValue(fcursor, "mOrderNum"));
            group._setNewsgroup(GetValue(fcursor, "mName"));
            group._setLastArticle(Long.valueOf(GetValue(fcursor, "mLastArticle")));
            group._setFirstArticle(Long.valueOf(GetValue(fcursor, "mFirstArticle")));
            group.LastIndex = Long.valueOf(GetValue(fcursor, "mLastIndex"));
            group._setPostingPermission(Integer.valueOf(GetValue(fcursor, "mPostingPermission")));
            group.isMyGroup = true;
            group.mUpdateTime = GetValue(fcursor, "mUpdateTime");
            group.Charset = GetValue(fcursor, "mCharset");
            if (group.Charset == null || group.Charset.length() < 2) {
                group.Charset = server.Charset;
            }
            return group;
        } catch (Exception ex) {
            return null;
        }
    }

    public ArrayList<GroupInfo> Select_Groups(ServerInfo server) {
        ArrayList<GroupInfo> list = new ArrayList<GroupInfo>();
        SQLiteDatabase db = GetReadableDatabase();
        String strSql = "SELECT * FROM " + Table_Group + " ORDER BY mHost ASC,mOrderNum ASC,_id ASC";
        // A null host lists the groups of every server, ordered by host. Otherwise the host is
        // placed inside a quoted literal with its single quotes doubled.
        if (server.Host != null) {
            strSql = "SELECT * FROM " + Table_Group + " WHERE mHost='" + server.Host.replace("'", "''")
                    + "' ORDER BY mOrderNum ASC,_id ASC";
        }
        Cursor cursor = db.rawQuery(strSql, null);
        while (cursor.moveToNext()) {
            GroupInfo group = GetGroupInfo(cursor, server);
            if (group != null) {
                // Each group's unread and total counts are summed from its own article table as it
                // is read.
                GetCount_FromGroup(group);
                list.add(group);
            }
        }
        cursor.close();
        CloseDatabase(db);
        return list;
    }

    //////////////////////////////////////////////////////////////////////////////////////

    // 创建服务器表
    private boolean CreateTable_Host(SQLiteDatabase db) {
        // One row per server, keyed by mHost. Tag holds the custom message header.
        String strSql = "CREATE TABLE " + Table_Host + " ("
                + "_id INTEGER DEFAULT '1' NOT NULL PRIMARY KEY AUTOINCREMENT," +
                "mOrderNum INTEGER DEFAULT '0'," +
                "mName TEXT DEFAULT ''," +
                "mHost TEXT," +
                "mPort INTEGER," +

                "mCharset TEXT," +
                "isSSL INTEGER," +
                "isPlainText INTEGER," +
                "isNeedLogin INTEGER," +

                "mLoginName TEXT," +
                "mLoginPassword TEXT," +

                "mNiceName TEXT," +
                "mEmail TEXT," +
                "mSignature TEXT," +
                "Tag TEXT," +
                "mUpdateTime TEXT" +

                ")";
        return ExecSql(strSql, db);
    }

    /**
     * Returns true only if a row for this host already exists; a missing host is not created.
     */
    public boolean UpdateOrderNum_Host(ServerInfo server, int OrderNum) {
        SQLiteDatabase db = GetWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("mOrderNum", OrderNum);
        String[] where = new String[]{server.Host};
        boolean bool = db.update(Table_Host, values, "mHost=?", where) != 0;
        CloseDatabase(db);
        return bool;
    }

    /**
     * Works as an upsert keyed on host: all settings are updated first, and when no row matches,
     * mHost is added and a new row inserted.
     */
    public boolean Update_Host(ServerInfo h) {
        SQLiteDatabase db = GetWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("mPort", h.Port);
        values.put("mCharset", h.Charset);

        values.put("isSSL", h.isSSL ? 1 : 0);
        values.put("isPlainText", h.isPlainText ? 1 : 0);
        values.put("isNeedLogin", h.isNeedLogin ? 1 : 0);

        values.put("mLoginName", h.LoginName);
        values.put("mLoginPassword", h.LoginPassword);

        values.put("mNiceName", h.NiceName);
        values.put("mEmail", h.Email);
        values.put("mSignature", h.Signature);

        values.put("mUpdateTime", h.UpdateTime);

        values.put("Tag", h.CustomMessageHeader);

        String[] where = new String[]{h.Host};
        if (db.update(Table_Host, values, "mHost=?", where) == 0) {
            values.put("mHost", h.Host);
            if (db.insert(Table_Host, null, values) == 0) {
                CloseDatabase(db);
                return false;
            }
        }
        CloseDatabase(db);
        return true;
    }

    /**
     * Removes every group of the server, dropping each one's article table, before deleting the
     * server row. When server.Host is null, Select_Groups returns the groups of all servers, so
     * all of them are removed.
     */
    public boolean Delete_Host(ServerInfo server) {
        boolean result = true;
        SQLiteDatabase db = null;
        try {

            ArrayList<GroupInfo> listMy = Select_Groups(server);
            for (GroupInfo group : listMy) {
                RemoveFor_MyGroups(group);
            }

            db = GetWritableDatabase();
            String[] where = new String[]{server.Host};
            db.delete(Table_Host, "mHost=?", where);
        } catch (Exception ex) {
            result = false;
        }
        CloseDatabase(db);
        return result;
    }

    private ServerInfo GetServerInfo(Cursor fcursor) {
        ServerInfo server = new ServerInfo();
        server.ID = GetValue(fcursor, "_id");
        // mOrderNum is parsed outside the try, so a bad value there propagates to the caller.
        server.OrderNum = Integer.valueOf(GetValue(fcursor, "mOrderNum"));
        server.Host = GetValue(fcursor, "mHost");

        // A failure on any one field resets all five to defaults, including fields already parsed.
        // For example, an empty mUpdateTime also sets Port back to DEFAULT_PORT.
        try {
            server.Port = Integer.valueOf(GetValue(fcursor, "mPort"));
            server.UpdateTime = Long.valueOf(GetValue(fcursor, "mUpdateTime"));
            server.isNeedLogin = GetValue(fcursor, "isNeedLogin").equals("1");
            server.isSSL = GetValue(fcursor, "isSSL").equals("1");
            server.isPlainText = GetValue(fcursor, "isPlainText").equals("1");
        } catch (Exception ex) {
            server.Port = ServerInfo.DEFAULT_PORT;
            server.UpdateTime = 0L;
            server.isNeedLogin = false;
            server.isSSL = false;
            server.isPlainText = false;
        }

        server.Charset = GetValue(fcursor, "mCharset");

        server.LoginName = GetValue(fcursor, "mLoginName");
        server.LoginPassword = GetValue(fcursor, "mLoginPassword");
        server.NiceName = GetValue(fcursor, "mNiceName");
        server.Email = GetValue(fcursor, "mEmail");
        server.Signature = GetValue(fcursor, "mSignature");

        server.CustomMessageHeader = GetValue(fcursor, "Tag");

        return server;
    }

    public ArrayList<ServerInfo> Select_Host(String host) {
        ArrayList<ServerInfo> list = new ArrayList<ServerInfo>();
        String strTemp = "SELECT * FROM %1$s ORDER BY mOrderNum ASC,_id ASC";
        String strSql = String.format(strTemp, Table_Host);
        // A null host lists every server. Otherwise the host is placed inside a quoted literal
        // with its single quotes doubled. Each server returned carries its own group list.
        if (host != null) {
            String strTemp2 = "SELECT * FROM %1$s WHERE mHost='%2$s' ORDER BY mOrderNum ASC,_id ASC";
            strSql = String.format(strTemp2, Table_Host, host.replace("'", "''"));
        }
        SQLiteDatabase db = GetReadableDatabase();
        Cursor cursor = db.rawQuery(strSql, null);
        while (cursor.moveToNext()) {
            ServerInfo server = GetServerInfo(cursor);
            if (server != null) {
                server.List_MyGroup = Select_Groups(server);
                list.add(server);
            }
        }
        cursor.close();
        CloseDatabase(db);

        return list;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // 过滤器

    private boolean CreateTable_Filter(SQLiteDatabase db) {
        String strSql = "CREATE TABLE " + Table_Filter + " ("
                + "_id INTEGER DEFAULT '1' NOT NULL PRIMARY KEY AUTOINCREMENT," +
                "mName TEXT," +
                "mSubject TEXT," +
                "mFrom TEXT," +
                "mEmail TEXT," +
                "mGroup TEXT," +
                "mDate INTEGER," +

                "mEnableFlag INTEGER DEFAULT '0'," +
                "mExecute INTEGER DEFAULT '0'," +

                "mTag TEXT" +
                ")";
        return ExecSql(strSql, db);
    }

    /**
     * Works as an upsert keyed on filter.id. Because || short-circuits, the insert runs only when
     * the update matched no row. The mDate and mTag columns are never written here.
     */
    public boolean Update_Filter(NewsFilter filter) {
        boolean bool;
        SQLiteDatabase db = GetWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("mName", filter.Name);
        values.put("mSubject", filter.Subject);
        values.put("mFrom", filter.From);
        values.put("mEmail", filter.Email);
        values.put("mGroup", filter.Group);

        values.put("mExecute", filter.Execute);
        values.put("mEnableFlag", filter.EnableFlag);

        bool = db.update(Table_Filter, values, "_id=?", new String[]{filter.id}) != 0
                || db.insert(Table_Filter, null, values) != -1;
        CloseDatabase(db);

        return bool;
    }

    public boolean Delete_Filter(NewsFilter filter) {
        boolean result = true;
        SQLiteDatabase db = null;
        try {
            db = GetWritableDatabase();
            db.delete(Table_Filter, "_id=?", new String[]{filter.id});
        } catch (Exception ex) {
            result = false;
        }
        CloseDatabase(db);
        return result;
    }

    private NewsFilter GetNewsFilter(Cursor fcursor) {
        NewsFilter filter = new NewsFilter();

        filter.id = GetValue(fcursor, "_id");
        filter.Name = GetValue(fcursor, "mName");
        filter.Subject = GetValue(fcursor, "mSubject");
        filter.From = GetValue(fcursor, "mFrom");
        filter.Email = GetValue(fcursor, "mEmail");
        filter.Group = GetValue(fcursor, "mGroup");

        // Execute and EnableFlag are stored as integers and converted back through
        // Global.GetInteger.
        filter.Execute = Global.GetInteger(GetValue(fcursor, "mExecute"));
        filter.EnableFlag = Global.GetInteger(GetValue(fcursor, "mEnableFlag"));

        return filter;
    }

    public ArrayList<NewsFilter> Select_Filter() {
        ArrayList<NewsFilter> list = new ArrayList<NewsFilter>();
        // Lists every filter in creation order.
        String strTemp = "SELECT * FROM %1$s ORDER BY _id ASC";
        String strSql = String.format(strTemp, Table_Filter);
        SQLiteDatabase db = GetReadableDatabase();
        Cursor cursor = db.rawQuery(strSql, null);
        while (cursor.moveToNext()) {
            NewsFilter filter = GetNewsFilter(cursor);
            if (filter != null) {
                list.add(filter);
            }
        }
        cursor.close();
        CloseDatabase(db);
        return list;
    }

}
