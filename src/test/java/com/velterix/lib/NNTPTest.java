/*
 * Runs the app's NNTP jobs against a local news server and checks what lands in the database and
 * in the app's in-memory lists. Each test starts a fresh app, loads the filters and subscribes
 * local.nntp. It then posts articles under a unique word so that earlier runs' articles on the
 * shared server do not disturb the counts. Service jobs are queued on app.MyService and awaited
 * through a main-looper Handler that keeps the first message with the expected what code: 2 for a
 * headline fetch, 4 for a download and 9 for a post. Direct NNTPUtils calls cover the listing,
 * login and connection-error paths.
 */
package com.velterix.lib;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velterix.TestApp;

import org.apache.commons.net.nntp.Article;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import static org.junit.Assert.*;

/**
 * The NNTP jobs against the local INN (group local.nntp): listing groups, fetching headlines through
 * the service with filters and counts, downloading, posting, logging in, bad hosts, and the overview
 * parsing and thread tree built from fetched articles.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NNTPTest {
    private static final String GROUP = "local.nntp";
    /**
     * Set anew in every setUp, so no test sees another test's app object.
     */
    private CMyApp app;
    /**
     * The subscribed local.nntp group, as held in the app's first server's List_MyGroup.
     */
    private GroupInfo g;

    @Before
    public void setUp() {
        app = TestApp.start();
        app.Update_Filter(); // as Activity_Main.onServiceConnected does
        g = TestApp.subscribe(app, GROUP);
    }

    @Test
    public void listsGroupsWithAndWithoutPattern() {
        // The server object that g belongs to, so the calls use the app's saved settings.
        ServerInfo s = g.get_Server();
        ArrayList<String> all = names(NNTPUtils.getInstance().NNTP_Get_ListAllGroups(s, ""));
        assertTrue(all.contains(GROUP) && all.contains("local.test"));

        // A pattern matches as a substring, so "nntp" finds local.nntp but not local.test.
        ArrayList<GroupInfo> found = NNTPUtils.getInstance().NNTP_Get_ListAllGroups(s, "nntp");
        assertEquals(GROUP, found.get(0).getNewsgroup());
        assertFalse(names(found).contains("local.test"));
        assertSame("a subscribed group comes back as the app's own object", g, found.get(0));

        // INN refuses a wildmat with a space (501): the full LIST is read and matched as plain text.
        assertTrue(NNTPUtils.getInstance().NNTP_Get_ListAllGroups(s, "nntp x").isEmpty());
        // Asks again after the refused wildmat to show the client still answers normally on the
        // same server.
        assertEquals(GROUP, NNTPUtils.getInstance().NNTP_Get_ListAllGroups(s, "nntp").get(0).getNewsgroup());
    }

    @Test
    public void fetchesHeadlinesWithFiltersAndCounts() {
        String u = TestApp.unique("Fetch");
        // Deletes articles whose subject contains u+"Drop" in every group ("All").
        DatabaseHelper.getInstance(app).Update_Filter(filter(u + "Drop", null, "All", NewsFilter.EXEC_DELETE));
        // Marks read the articles from an address containing "bot"+u, only in local.nntp.
        DatabaseHelper.getInstance(app).Update_Filter(filter(null, "bot" + u, GROUP, NewsFilter.EXEC_MARKREAD));
        // a filter on the address alone, as an imported config holds it
        NewsFilter mail = new NewsFilter();
        // Valueof parses a tab-separated filter record and returns true when it accepts it; here
        // the address sits in the fourth field and the subject and sender fields are the text
        // "null".
        assertTrue(mail.Valueof("t4\tnull\tnull\tspam" + u + "@example.com\tAll\t" + NewsFilter.EXEC_DELETE + "\t4\t"));
        DatabaseHelper.getInstance(app).Update_Filter(mail);
        app.Update_Filter();
        // This first fetch brings g up to date, so the deltas below count only the five articles
        // posted next.
        assertTrue(fetch());
        // Snapshots before posting; the assertions compare against these values.
        int sub = g.Count_Sub, unread = g.Count_Notread;
        // The highest article number seen so far; the five new posts must raise it by at least
        // four.
        long last = g.LastIndex;

        String root = "<root" + u + "@t4.example>";
        post("Message-ID: " + root, "Subject: " + u, "From: A <a@example.com>");
        post("References: " + root, "Subject: Re: " + u, "From: B <b@example.com>");
        post("Subject: " + u + "Drop spam", "From: A <a@example.com>");
        post("Subject: " + u + " news", "From: Bot <bot" + u + "@example.com>");
        post("Subject: " + u + " offer", "From: S <spam" + u + "@example.com>");
        assertTrue(fetch());

        assertTrue(g.LastIndex >= last + 4);
        // Of the five posts, the "Drop" and spam ones are deleted by filters, leaving root, reply
        // and the bot's article: +3.
        assertEquals("root with its reply, plus the bot's article", sub + 3, g.Count_Sub);
        // Root and reply arrive unread, while the bot's article is marked read by its filter: +2.
        assertEquals("the bot's article is marked read", unread + 2, g.Count_Notread);
        assertTrue(DatabaseHelper.getInstance(app).Select_ArticleBySearch(g, u + "Drop", null).isEmpty());
        assertTrue(DatabaseHelper.getInstance(app).Select_ArticleBySearch(g, u + " offer", null).isEmpty());
        assertFalse(find(u + " news").isNotRead);
        Article r = find(u);
        // The root's counts include the root itself, so one reply gives 2.
        assertEquals(2, r.Count_Sub);
        assertEquals(2, r.Count_Notread);
    }

    @Test
    public void downloadsArticleToItsFileWithinMobileLimit() {
        String u = TestApp.unique("Down");
        post("Subject: " + u + " small", "From: A <a@example.com>", "", "line " + u);
        StringBuilder big = new StringBuilder();
        // 160 lines of 70 digits plus a newline make a body of 11,360 bytes, which must exceed the
        // mobile download limit.
        for (int i = 0; i < 160; i++)
            big.append("0123456789012345678901234567890123456789012345678901234567890123456789\n");
        post("Subject: " + u + " big", "From: A <a@example.com>", "", big.toString());
        assertTrue(fetch());
        // Robolectric reports no Wi-Fi, so the mobile limit is the one that applies.
        assertFalse(app.isWifiConnent());

        Article a = find(u + " small");
        // Download needs the article's group set; find returns the article without it.
        a.g = g;
        download(a, "0");
        assertTrue("an article under the mobile limit is fetched", a.isDownLoaded());
        String text = Global.ReadFile(new File(a.GetFilePath()), "ISO-8859-1");
        // The saved file holds the raw article with CRLF line ends, headers included.
        assertTrue(text.contains("Message-ID: " + a.getArticleId() + "\r\n"));
        assertTrue(text.contains("\r\n\r\nline " + u + "\r\n"));

        Article b = find(u + " big");
        b.g = g;
        download(b, "0");
        assertFalse(b.isDownLoaded());
        // In place of the article, strPre holds a notice whose Loading_ID link carries the article
        // number and flag '2'.
        assertTrue(b.strPre.contains("Loading_ID('" + b.xNum + "','2')"));
        // Flag "2" is what that link asks for, and with it the big article is fetched despite the
        // limit.
        download(b, "2"); // the notice's link
        assertTrue(b.isDownLoaded());
    }

    @Test
    public void postsArticleOrReturnsServerRefusal() {
        String u = TestApp.unique("Post");
        assertEquals("Success", postThroughService("Newsgroups: " + GROUP + "\nFrom: A <a@example.com>\nSubject: " + u + "\n\nhello\n"));
        assertTrue(fetch());
        assertEquals("A <a@example.com>", find(u).getFrom(3));
        // Without a Newsgroups header the server refuses, and its 441 reply text comes back
        // instead of "Success".
        String r = postThroughService("From: A <a@example.com>\nSubject: " + u + "\n\nno group\n");
        assertTrue(r, r.startsWith("441"));
    }

    @Test
    public void logsInWhereServerAsks() {
        // scripts/news-server.sh makes connections to 127.0.0.2 log in as tester/secret.
        ServerInfo s = new ServerInfo();
        s.Host = "127.0.0.2";
        s.isNeedLogin = true;
        s.LoginName = "tester";
        s.LoginPassword = "wrong";
        // With the wrong password the list is empty, and the reason is kept in the reply string.
        assertTrue(NNTPUtils.getInstance().NNTP_Get_ListAllGroups(saved(s), GROUP).isEmpty());
        String reply = NNTPUtils.getInstance().GetReplyString();
        assertTrue(reply, reply.contains("Authentication failed, error =481"));

        // The same saved server object is updated and saved again with the right password.
        s.LoginPassword = "secret";
        assertEquals(GROUP, NNTPUtils.getInstance().NNTP_Get_ListAllGroups(saved(s), GROUP).get(0).getNewsgroup());
        assertTrue(NNTPUtils.getInstance().GetReplyString().endsWith("Authentication succeeded"));
    }

    @Test
    public void wrongHostOrPortEndsInReplyText() {
        ServerInfo s = new ServerInfo();
        // The .invalid top-level domain never resolves, so the connect fails in name lookup.
        s.Host = "no-such-host.invalid";
        assertTrue(NNTPUtils.getInstance().NNTP_Get_ListAllGroups(s, "").isEmpty());
        assertTrue(NNTPUtils.getInstance().GetReplyString().contains("no-such-host.invalid"));

        s.Host = "127.0.0.1";
        // Nothing listens on port 1, so the connect is refused.
        s.Port = 1;
        // An empty article is enough, because the call fails before anything is sent.
        assertEquals("NNTP Connect Fail", NNTPUtils.getInstance().NNTP_Post(s, new ByteArrayOutputStream()));
        assertTrue(NNTPUtils.getInstance().GetReplyString().contains("Connection refused"));

        // Changes the port on g's own server object, so the service fetch fails and reports arg2
        // other than 1.
        g.get_Server().Port = 1;
        assertFalse(fetch());
    }

    @Test
    public void parsesOverviewWithCharsets() {
        String u = TestApp.unique("Parse");
        String id = "<parse" + u + "@t4.example>";
        // The subject and sender go out as raw UTF-8 bytes with no encoded words.
        post("Message-ID: " + id, utf8("Subject: Grüße " + u), utf8("From: Jörg Müller <jm@example.com>"));
        // The reply's subject is an ISO-8859-1 encoded word, which must decode to the same
        // "Grüße".
        post("References: " + id, "Subject: =?ISO-8859-1?Q?Re:_Gr=FC=DFe?= " + u, "From: B <b@example.com>");
        assertTrue(fetch());

        ArrayList<Article> l = DatabaseHelper.getInstance(app).Select_ArticleBySearch(g, u, null);
        // The search is taken to list the reply before the root.
        Article reply = l.get(0), root = l.get(1);
        assertEquals("Grüße " + u, root.getSubject());
        // getFrom(1) is the display name, getFrom(2) the address and getFrom(3) both together.
        assertEquals("Jörg Müller", root.getFrom(1));
        assertEquals("jm@example.com", root.getFrom(2));
        assertEquals("Jörg Müller <jm@example.com>", root.getFrom(3));
        // The date is shown as yyyy-MM-dd HH:mm.
        assertTrue(root.getDate(null).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertTrue(Integer.parseInt(root.getSize()) > 0);
        // An article with no References header gives an empty string.
        assertEquals("", root.GetStrReferences());

        assertEquals("Re: Grüße " + u, reply.getSubject());
        // Each reference is followed by one space.
        assertEquals(id + " ", reply.GetStrReferences());
        assertEquals(id, root.getArticleId());
    }

    @Test
    public void buildsThreadTreeWithUnreadCounts() {
        String u = TestApp.unique("Tree");
        // ids may hold a quote, as in <o'neil...>
        String r = "<o'neil" + u + "@t4.example>", a = "<d'arcy" + u + "@t4.example>";
        post("Message-ID: " + r, "Subject: " + u);
        post("Message-ID: " + a, "References: " + r, "Subject: Re: " + u + " a");
        // Article b references the root and then a, so it sits one level below a.
        post("References: " + r + " " + a, "Subject: Re: " + u + " b");
        // The orphan's second reference names an article that was never posted; the tree puts it
        // at level 0.
        post("References: " + r + " <gone" + u + "@t4.example>", "Subject: Re: " + u + " orphan");
        assertTrue(fetch());

        app.SetGroup_Cur(g);
        // Loads the root articles of the current group; the loop then advances the index to this
        // test's root.
        app.Load_NewsList(0);
        while (!app.List_BootArticles.get(app.Index_BootArticles).getArticleId().equals(r))
            app.Index_BootArticles++;
        app.Load_NewsTree();
        // Each entry is "level subject" in tree order, with a at 1 under the root and b at 2 under
        // a.
        assertEquals("[0 " + u + ", 1 Re: " + u + " a, 2 Re: " + u + " b, 0 Re: " + u + " orphan]", tree());
        Article root = app.ThreadTree.get(0);
        // The tree's first entry is the same object as the selected root, so counts set on it are
        // seen in the root list.
        assertSame(app.List_BootArticles.get(app.Index_BootArticles), root);
        // Four articles in the thread, the root counted too, and all four are still unread.
        assertEquals(4, root.Count_Sub);
        assertEquals(4, root.Count_Notread);

        // Marks the orphan, the tree's fourth entry, as read in the database; reloading the tree
        // brings the unread count to 3.
        DatabaseHelper.getInstance(app).Update_News_Readed(app.ThreadTree.get(3));
        app.Load_NewsTree();
        assertEquals(3, root.Count_Notread);
        // The stored root carries the new count as well, not only the in-memory tree.
        assertEquals(3, find(u).Count_Notread);

        ArrayList<Article> del = new ArrayList<>();
        del.add(find("Re: " + u + " orphan"));
        assertTrue(DatabaseHelper.getInstance(app).Delete_Article(del));
        // Deleting the orphan lowers the stored thread size from 4 to 3.
        assertEquals(3, find(u).Count_Sub);
    }

    @Test
    public void downloadAfterAnotherGroupsFetchReadsItsOwnGroup() {
        String u = TestApp.unique("Reselect");
        post("Subject: " + u + " one");
        post("Subject: " + u + " two");
        // Gives local.test2 an article, so its fetch selects that group on the server.
        TestApp.post("Newsgroups: local.test2\nFrom: T <t@example.com>\nSubject: " + u + "\n\nbody\n");
        assertTrue(fetch());
        Article one = find(u + " one"), two = find(u + " two");
        one.g = two.g = g;
        // The first download runs while local.nntp is the selected group.
        download(one, "1");
        TestApp.subscribe(app, "local.test2");
        GroupInfo other = null;
        for (GroupInfo x : app.List_Server.get(0).List_MyGroup)
            if (x.getNewsgroup().equals("local.test2"))
                other = x;
        GroupInfo o = other;
        // Fetches the other group through the service; arg2 1 means the fetch succeeded.
        assertEquals(1, await(2, h -> app.MyService.Addto_Queue_FetchHeadline(o, h)).arg2);
        // The second download comes after the other group's fetch, so it must select local.nntp
        // again to get its own article.
        download(two, "1");
        assertTrue(two.isDownLoaded());
        // The file's Message-ID shows that the download read two itself and not an article of
        // local.test2.
        assertTrue(Global.ReadFile(new File(two.GetFilePath()), "ISO-8859-1").contains("Message-ID: " + two.getArticleId() + "\r\n"));
    }

    /** The server as the app holds it once Fragment_ServerInfo has saved it. */
    private ServerInfo saved(ServerInfo s) {
        // Saving and reloading the server list gives back the app's own object, which the NNTP
        // calls then use.
        DatabaseHelper.getInstance(app).Update_Host(s);
        app.Update_ListServer();
        for (ServerInfo x : app.List_Server)
            if (x.Host.equals(s.Host))
                return x;
        // Reached only when no server in the reloaded list has this host.
        throw new AssertionError(s.Host);
    }

    private String tree() {
        ArrayList<String> l = new ArrayList<>();
        for (Article x : app.ThreadTree)
            l.add(x.Level + " " + x.getSubject());
        return l.toString();
    }

    private static ArrayList<String> names(ArrayList<GroupInfo> groups) {
        ArrayList<String> l = new ArrayList<>();
        for (GroupInfo x : groups)
            l.add(x.getNewsgroup());
        return l;
    }

    private static NewsFilter filter(String subject, String from, String group, int execute) {
        NewsFilter f = new NewsFilter();
        f.Name = "t4";
        f.Subject = subject;
        f.From = from;
        f.Group = group;
        f.Execute = execute;
        // Matching is enabled only on the fields that were given; the third flag stays off.
        f.SetEnableFlag(subject != null, from != null, false);
        return f;
    }

    /** UTF-8 bytes as one char each, the way TestApp.post sends them. */
    private static String utf8(String s) {
        // Each UTF-8 byte becomes one char; the ISO-8859-1 encoding in TestApp.post turns them
        // back into the same bytes. For example, "ü" becomes two chars, C3 and BC.
        return new String(s.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
    }

    /** Header lines (a blank one starts the body) into local.nntp. */
    private static void post(String... lines) {
        // The Newsgroups line comes first, so any From line the caller gives is preceded by a
        // newline.
        StringBuilder b = new StringBuilder("Newsgroups: " + GROUP + "\n");
        boolean body = false;
        for (String l : lines) {
            b.append(l).append("\n");
            // An empty line marks the start of the body.
            body |= l.isEmpty();
        }
        if (!b.toString().contains("\nFrom: "))
            b.append("From: T <t@example.com>\n");
        // Without a blank line, the article gets a blank line and the body text "body".
        TestApp.post(body ? b.toString() : b + "\nbody\n");
    }

    /** The article of g with subject s. */
    private Article find(String s) {
        // The search matches substrings, so the exact subject check below picks, for example, u
        // rather than u+" news".
        for (Article x : DatabaseHelper.getInstance(app).Select_ArticleBySearch(g, s, null))
            if (x.getSubject().equals(s))
                return x;
        throw new AssertionError(s);
    }

    /** Runs a service job and returns the message with what it answers on the main looper. */
    private Message await(int what, java.util.function.Consumer<Handler> job) {
        Message[] got = new Message[1];
        Handler h = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Other what codes are ignored; only the first matching message is kept, and later
                // ones overwrite it.
                if (msg.what == what)
                    got[0] = Message.obtain(msg);
            }
        };
        job.accept(h);
        TestApp.waitFor(() -> got[0] != null);
        return got[0];
    }

    private boolean fetch() {
        Message m = await(2, h -> app.MyService.Addto_Queue_FetchHeadline(g, h));
        // The fetch answers with the group it worked on.
        assertSame(g, m.obj);
        // arg2 1 marks a successful fetch.
        return m.arg2 == 1;
    }

    private void download(Article a, String flag) {
        // The download answers with the article object it was given.
        assertSame(a, await(4, h -> app.MyService.Addto_Queue_Download(a, h, flag, true)).obj);
    }

    private String postThroughService(String article) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The service is handed CRLF line ends and one byte per char.
        byte[] b = article.replace("\n", "\r\n").getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
        // The post answers with the server's result text in obj.
        return (String) await(9, h -> app.MyService.Addto_Queue_Post(g.get_Server(), out, h)).obj;
    }
}
