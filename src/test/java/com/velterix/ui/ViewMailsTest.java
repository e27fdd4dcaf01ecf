/*
 * Robolectric tests of the thread viewer FActivity_ViewMails and the screens it leads to. Articles
 * are posted to a test group through helpers statically imported from ReadJobsTest, and each
 * viewer is opened from the thread list, as a user would open it. The tests then drive the
 * viewer's page through its JavaScript object "android", called by reflection, and through menu
 * items, swipes and the drawer's article tree. view() and decodeAndShow() set the fields a, viewer
 * and wv, so page, bridge, show, tree and swipe can only be used after one of them. Further tests
 * cover the header screen and combining multi-part uuencoded and yEnc binaries.
 */
package com.velterix.ui;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.ads.AdView;
import com.sun.mail.util.UUEncoderStream;
import com.velterix.TestApp;
import com.velterix.lib.CMyApp;
import com.velterix.lib.DatabaseHelper;
import com.velterix.lib.Global;
import com.velterix.lib.GroupInfo;
import com.velterix.ui.activity.Activity_HeaderInfo;
import com.velterix.ui.activity.Activity_MultiDeCode;
import com.velterix.ui.activity.Activity_Post;
import com.velterix.ui.activity.FActivity_Main;
import com.velterix.ui.activity.FActivity_ViewMails;
import com.velterix.ui.fragment.Fragment_FilterInfo;

import net.velterix.newsgroup.R;

import org.apache.commons.net.nntp.Article;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.velterix.ui.ReadJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10, jobs 2, 3 and 5: a thread in FActivity_ViewMails (tree, page, bridge), its headers and tree actions. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ViewMailsTest {
    private CMyApp app;
    private GroupInfo g;
    /**
     * t and u are the subjects of the two threads; tid and t1id are the message ids of T's root
     * and of its first reply, as returned by post.
     */
    private String t, u, tid, t1id;
    private FActivity_ViewMails a;
    /**
     * The controller is kept so the viewer can be paused and resumed later.
     */
    private ActivityController<FActivity_ViewMails> viewer;
    private WebView wv;

    @Before
    public void setUp() throws Exception {
        app = freshApp();
        g = group(app, GROUP);
    }

    /** Thread T (root, a reply, a reply to the reply with a uuencoded note.txt) posted after thread U. */
    private void postThreads() throws Exception {
        u = TestApp.unique("Thread U ");
        t = TestApp.unique("Thread T ");
        post(GROUP, u, "Uma <uma@example.com>", null, "u body");
        tid = post(GROUP, t, "Ann <ann@example.com>", null, "Hello root\n\nsee http://example.com/x");
        // The reply refers to the root only, so it sits at level 1 in the tree.
        t1id = post(GROUP, "Re: " + t, "Bob <bob@example.com>", tid, "> Hello root\nfirst reply");
        // note.txt is uuencoded and appended after the body text of the third article.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        UUEncoderStream uu = new UUEncoderStream(b, "note.txt");
        uu.write("attached text\n".getBytes(StandardCharsets.US_ASCII));
        uu.close();
        // That article refers to both the root and the first reply, so it sits at level 2.
        post(GROUP, "Re: " + t, "Cid <cid@example.com>", tid + " " + t1id, "see the note\n" + b);
    }

    /** Opens the thread list and taps the thread's row, as the user opens a thread. */
    private FActivity_ViewMails view(String subject) {
        FActivity_Main m = threads(app, g).get();
        ListView lv = list(m);
        // row finds the list position of the subject, and clicking it starts the viewer's intent.
        lv.performItemClick(null, row(lv, subject), 0);
        Intent v = TestApp.nextStarted(m);
        assertEquals(FActivity_ViewMails.class.getName(), v.getComponent().getClassName());
        viewer = Robolectric.buildActivity(FActivity_ViewMails.class, v);
        // setup() loads the first page before the test looks at the WebView.
        a = viewer.setup().get();
        wv = a.findViewById(R.id.WV_View);
        return a;
    }

    private String page() {
        // This is the HTML of the last loadDataWithBaseURL call, that is, the page as it now
        // stands.
        return shadowOf(wv).getLastLoadDataWithBaseURL().data;
    }

    /** The page's script calling window.android.method(args). */
    private Object bridge(String method, Object... args) throws Exception {
        // The bridge is the object registered under "android". Methods are matched by name only,
        // so the arguments must fit the first method of that name that is found.
        Object b = shadowOf(wv).getJavascriptInterface("android");
        for (Method m : b.getClass().getDeclaredMethods())
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                Object r = m.invoke(b, args);
                // Calls such as OpenNews post their page change to the main thread, so the looper
                // is idled before the result is returned.
                ShadowLooper.idleMainLooper();
                return r;
            }
        throw new AssertionError(method);
    }

    /** What the page's poll() does for one article: ShowNews until it is no longer "*~^" (in progress). */
    private String show(String n, String flag) throws Exception {
        // The first call passes the caller's flag and later polls pass "0". The one-element array
        // lets the lambda store the latest reply.
        String[] r = {(String) bridge("ShowNews", n, flag)};
        TestApp.waitFor(() -> {
            try {
                return !(r[0] = (String) bridge("ShowNews", n, "0")).startsWith("*~^");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return r[0];
    }

    private ListView tree() {
        // The article tree is the list inside the navigation drawer.
        return (ListView) a.findViewById(R.id.FL_NavigationDrawer).findViewById(R.id.LV_MyList);
    }

    private void swipe(float x0, float y0, float x1, float y1) {
        long t0 = SystemClock.uptimeMillis();
        // The down and up events are 100 ms apart with no moves between them, so the gesture is a
        // fling from the first point to the second.
        wv.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        wv.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 100, MotionEvent.ACTION_UP, x1, y1, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void openingThreadShowsTreeAndPageAndShowNewsReadsArticle() throws Exception {
        postThreads();
        view(t);
        LinearLayout ad = a.findViewById(R.id.LL_AD);
        // The ad container's first child is the ad view.
        assertTrue(ad.getChildAt(0) instanceof AdView);
        assertEquals(3, tree().getAdapter().getCount());
        // The tree holds three rows, and the row at position 2 is the reply to the reply at level
        // 2.
        assertEquals(2, ((Article) tree().getAdapter().getItem(2)).Level);
        assertTrue(page().contains(t));
        // The first page lists only the root article, number 0.
        assertTrue(page().contains("add_ID('0','0')"));
        assertFalse(page().contains("add_ID('1','0')"));
        Article root = app.ThreadTree.get(0);
        assertTrue(root.isNotRead);
        String html = show("0", "0");
        assertTrue(html, html.contains("Hello root"));
        // The plain URL in the body becomes a link.
        assertTrue(html.contains("<a href =\"http://example.com/x\">"));
        assertFalse(root.isNotRead);
        // Reading the root marks it read; its Count_Notread of 2 counts the two unread replies.
        assertEquals(2, root.Count_Notread);
        for (Article x : DatabaseHelper.getInstance(app).Select_ArticleBySearch(g, t, null)) {
            // Only the root is stored as read; the message argument names the article id if the
            // check fails.
            assertEquals(x.getArticleId(), !x.getArticleId().equals(tid), x.isNotRead);
            if (x.getArticleId().equals(tid))
                assertEquals(2, x.Count_Notread);
        }
    }

    @Test
    public void buttonsAndSwipesMoveBetweenPagesAndThreads() throws Exception {
        postThreads();
        view(t);
        // Menu item 21 moves to a page with articles 1 and 2, and 20 moves back to the root.
        shadowOf(a).clickMenuItem(21);
        assertTrue(page().contains("add_ID('1','0')") && page().contains("add_ID('2','0')"));
        assertFalse(page().contains("add_ID('0','0')"));
        shadowOf(a).clickMenuItem(20);
        assertTrue(page().contains("add_ID('0','0')"));
        // Menu item 23 shows the older thread U, and 22 returns to T.
        shadowOf(a).clickMenuItem(23);
        assertTrue(page().contains(u));
        shadowOf(a).clickMenuItem(22);
        assertTrue(page().contains(t));
        shadowOf(a).clickMenuItem(24);
        // Menu item 24 opens the drawer; twenty frames 100 ms apart let it finish sliding.
        for (int k = 0; k < 20; k++) {
            a.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(a.drawer_layout.isDrawerOpen(a.findViewById(R.id.FL_NavigationDrawer)));
        // Tapping the tree's third row shows a page with article 2 only.
        tree().performItemClick(null, 2, 2);
        assertTrue(page().contains("add_ID('2','0')"));
        assertFalse(page().contains("add_ID('1','0')"));
        // A leftward fling moves to thread U, and a rightward one returns to T.
        swipe(400, 300, 50, 300);
        assertTrue(page().contains(u));
        swipe(50, 300, 400, 300);
        assertTrue(page().contains(t));
        // An upward fling moves to the next page, which holds article 1.
        swipe(200, 500, 200, 100);
        assertTrue(page().contains("add_ID('1','0')"));
    }

    @Test
    public void refreshReloadsArticleAndOpenNewsShowsFromIt() throws Exception {
        postThreads();
        view(t);
        show("0", "0");
        Article root = app.ThreadTree.get(0);
        // Showing the article wrote its body to this file.
        File f = new File(root.GetFilePath());
        assertTrue(f.exists());
        // Refresh deletes the stored file and drops the body kept in memory.
        bridge("Refresh", "0");
        assertFalse(f.exists());
        assertNull(root.strBody);
        // The flag "1" fetches the article again, which writes the file back.
        assertTrue(show("0", "1").contains("Hello root"));
        assertTrue(f.exists());
        // OpenNews moves the page to article 1 and the articles after it.
        bridge("OpenNews", "1");
        assertTrue(page().contains("add_ID('1','0')") && page().contains("add_ID('2','0')"));
        assertFalse(page().contains("add_ID('0','0')"));
    }

    @Test
    public void attachmentOpensSavesAndShares() throws Exception {
        postThreads();
        view(t);
        bridge("OpenNews", "2");
        String html = show("2", "0");
        // The attachment link calls OpenFile with a path in single quotes, and the regex captures
        // that path.
        Matcher m = Pattern.compile("OpenFile\\('([^']+)'\\)").matcher(html);
        assertTrue(html, m.find());
        String att = m.group(1);
        bridge("OpenFile", att);
        // OpenFile starts a view intent for the decoded file, with a text type.
        Intent open = TestApp.nextStarted(a);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/*", open.getType());
        assertEquals("attached text\n", new String(Files.readAllBytes(new File(open.getData().getPath()).toPath())));
        // SaveFile copies the attachment into the download folder under the given name.
        bridge("SaveFile", att, "note.txt");
        File saved = new File(Global.GetDir_DownLoad(), "note.txt");
        assertEquals("attached text\n", new String(Files.readAllBytes(saved.toPath())));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved to"));
        // With flag 0, ShareMe opens a chooser around a send intent carrying the subject, the text
        // and the same file URI.
        bridge("ShareMe", "2", "see the note", 0);
        Intent share = TestApp.nextStarted(a);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Re: " + t, send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("see the note", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(open.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // With flag 1, ShareMe opens the post screen instead.
        bridge("ShareMe", "2", "see the note", 1);
        assertEquals(Activity_Post.class.getName(), TestApp.nextStarted(a).getComponent().getClassName());
    }

    @Test
    public void reNewsStartsReplyWithQuoteReferencesAndGroups() throws Exception {
        postThreads();
        view(t);
        bridge("OpenNews", "1");
        show("1", "0");
        // ReNews replies to article 1 and passes in the quoted text.
        bridge("ReNews", "1", "first reply");
        Intent r = TestApp.nextStarted(a);
        assertEquals(Activity_Post.class.getName(), r.getComponent().getClassName());
        assertEquals("Re: " + t, r.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("first reply", r.getStringExtra(Intent.EXTRA_TEXT));
        // References hold the replied article's own references followed by its id.
        assertEquals(tid + " " + t1id, r.getStringExtra("References"));
        // The newsgroups extra key is used exactly as spelled.
        assertEquals(GROUP, r.getStringExtra("HeaderLine_newsgrous"));
        assertEquals("Bob <bob@example.com>", r.getStringExtra("From"));
    }

    @Test
    public void headersRedecodeInChosenCharsetAndMakeFilter() throws Exception {
        String h = TestApp.unique("Header ");
        // raw holds the UTF-8 bytes of "Grüße", one char per byte, which is what those bytes look
        // like when decoded as ISO-8859-1.
        String raw = new String("Grüße".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
        TestApp.post("Newsgroups: " + GROUP + "\nFrom: Ann <ann@example.com>\nSubject: " + h + "\nOrganization: " + raw + "\n\n" + raw + "\n");
        view(h);
        show("0", "0");
        bridge("HeaderInfo", "0");
        ActivityController<Activity_HeaderInfo> c = Robolectric.buildActivity(Activity_HeaderInfo.class, TestApp.nextStarted(a)).setup();
        Activity_HeaderInfo hi = c.get();
        ShadowLooper.idleMainLooper();
        ListView lv = hi.findViewById(R.id.LV_MyList);
        // Decoded as UTF-8 by default, the header shows the intended text; values keep the space
        // after the colon.
        assertEquals(" Grüße", header(lv, "Organization:"));
        assertEquals(" " + h, header(lv, "Subject:"));
        int sr = headerRow(lv, "Subject:");
        // A long press copies the header line, name and value, to the clipboard.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, sr, sr);
        assertEquals("Subject: " + h, ((ClipboardManager) hi.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        Spinner sp = hi.getActionBar().getCustomView().findViewById(R.id.SP_Spinner);
        // Choosing ISO-8859-1 in the spinner decodes the headers again, giving the raw form.
        for (int i = 0; i < sp.getCount(); i++)
            if (sp.getItemAtPosition(i).equals("ISO-8859-1"))
                sp.setSelection(i);
        ShadowLooper.idleMainLooper();
        assertEquals(" " + raw, header(lv, "Organization:"));
        // Menu item 1 makes a filter from this article's subject and sender and opens the filter
        // screen.
        shadowOf(hi).clickMenuItem(1);
        Intent f = TestApp.nextStarted(hi);
        assertEquals(Fragment_FilterInfo.class.getName(), f.getStringExtra("ARG_Class"));
        assertEquals(h, app.Cur_NewsFilter.Subject);
        assertEquals("Ann <ann@example.com>", app.Cur_NewsFilter.From);
        // Menu item 15 closes the screen; reloading the tree shows the chosen charset was saved on
        // the article.
        shadowOf(hi).clickMenuItem(15);
        assertTrue(hi.isFinishing());
        app.ThreadTree.clear();
        app.Load_NewsTree();
        assertEquals("ISO-8859-1", app.ThreadTree.get(0).Charset);
        // Resuming the viewer shows the body again in the saved charset.
        viewer.pause().resume();
        assertTrue(show("0", "0").contains(raw));
    }

    private static int headerRow(ListView lv, String name) {
        // Header rows are maps with "Name" and "Value" entries, and -1 means the header was not
        // found.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((java.util.Map<?, ?>) lv.getAdapter().getItem(i)).get("Name").equals(name))
                return i;
        return -1;
    }

    private static String header(ListView lv, String name) {
        return (String) ((java.util.Map<?, ?>) lv.getAdapter().getItem(headerRow(lv, name))).get("Value");
    }

    @Test
    public void treeActionsDeleteWatchAndCombineSelectedArticles() throws Exception {
        postThreads();
        view(t);
        // Action 10, applied to the selected reply subjects, marks the first two tree articles as
        // watched and not the third.
        select(a, tree(), 10, "Re: " + t);
        app.ThreadTree.clear();
        app.Load_NewsTree();
        assertTrue(app.ThreadTree.get(0).isWatch && app.ThreadTree.get(1).isWatch);
        assertFalse(app.ThreadTree.get(2).isWatch);
        ListView lv = tree();
        int p = 2;
        // Action 11, run from the action mode that the long press opens on row 2, deletes that
        // article once it is confirmed.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, p, p);
        a.mActionMode.getMenu().performIdentifierAction(11, 0);
        ok();
        assertEquals(2, lv.getAdapter().getCount());
        app.ThreadTree.clear();
        app.Load_NewsTree();
        assertEquals(2, app.ThreadTree.size());
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
        // Action 12 on one article opens the combine screen, which gets the selected articles
        // through tmpObject.
        a.mActionMode.getMenu().performIdentifierAction(12, 0);
        ok();
        assertEquals(Activity_MultiDeCode.class.getName(), TestApp.nextStarted(a).getComponent().getClassName());
        assertEquals(1, ((java.util.List<?>) app.tmpObject).size());
    }

    /** Bytes of a binary to post in parts. */
    private static byte[] data(int n) {
        byte[] d = new byte[n];
        // Seeding the generator with n makes the same length give the same bytes on every run.
        new java.util.Random(n).nextBytes(d);
        return d;
    }

    /** yEnc part (1-based) of total for d[from, to). */
    private static String yPart(String name, byte[] d, int part, int total, int from, int to) {
        // This follows yEnc: lines of 128 characters, a 1-based begin and an inclusive end, so
        // bytes 400 to 800 give begin=401 end=800.
        StringBuilder sb = new StringBuilder("=ybegin part=" + part + " total=" + total + " line=128 size=" + d.length
                + " name=" + name + "\n=ypart begin=" + (from + 1) + " end=" + to + "\n");
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        // pcrc32 is the CRC-32 of this part's bytes only.
        crc.update(d, from, to - from);
        for (int i = from, col = 0; i < to; i++) {
            // Each byte is shifted by 42 modulo 256.
            int c = (d[i] + 42) & 0xFF;
            // NUL, LF, CR and '=' are escaped, and so is '.' at the start of a line, where NNTP
            // would otherwise treat it as a dot line.
            if (c == 0 || c == '\n' || c == '\r' || c == '=' || c == '.' && col == 0) {
                sb.append('=');
                // An escaped byte is written as '=' followed by the byte plus 64; for example the
                // byte 214 becomes 0, which is written as "=@".
                c = (c + 64) & 0xFF;
            }
            sb.append((char) c);
            // A line ends after 128 characters and also after the last byte of the part.
            if (++col >= 128 || i == to - 1) {
                sb.append('\n');
                col = 0;
            }
        }
        return sb + "=yend size=" + (to - from) + " part=" + part + " pcrc32=" + Long.toHexString(crc.getValue());
    }

    /** Opens the group's list, selects the subjects' rows (the first by long press) and picks Combine & Decode. */
    private Activity_MultiDeCode combine(GroupInfo grp, boolean sync, String... subjects) {
        FActivity_Main m = threads(app, grp).get();
        if (sync) {
            // With sync set, menu item 107 runs first and the test waits until its action mode has
            // closed before selecting.
            shadowOf(m).clickMenuItem(107);
            TestApp.waitFor(() -> m.mActionMode == null);
        }
        // Action 12 on the selected rows starts the combine screen, which is built from that
        // intent.
        select(m, list(m), 12, subjects);
        return Robolectric.buildActivity(Activity_MultiDeCode.class, TestApp.nextStarted(m)).setup().get();
    }

    /** OK in Activity_MultiDeCode; waits for the article view it opens and returns the page it shows. */
    private String decodeAndShow(Activity_MultiDeCode d) throws Exception {
        // Menu item 15 starts the decode, and the screen finishes once decoding is done.
        shadowOf(d).clickMenuItem(15);
        TestApp.waitFor(d::isFinishing);
        Intent v = TestApp.nextStarted(d);
        assertEquals(FActivity_ViewMails.class.getName(), v.getComponent().getClassName());
        viewer = Robolectric.buildActivity(FActivity_ViewMails.class, v);
        a = viewer.setup().get();
        wv = a.findViewById(R.id.WV_View);
        // The combined article is shown as article 0 of the new viewer.
        return show("0", "0");
    }

    /** As decodeAndShow, and returns the shown attachment's bytes. */
    private byte[] decodeAndOpen(Activity_MultiDeCode d) throws Exception {
        Matcher m = Pattern.compile("OpenFile\\('([^']+)'\\)").matcher(decodeAndShow(d));
        assertTrue(m.find());
        // Attachment paths in the page are relative to the app's external cache directory.
        return Files.readAllBytes(new File(app.ExternalCacheDir, m.group(1)).toPath());
    }

    @Test
    public void combinesUuencodedPartsReorderedAndTrimmedByUser() throws Exception {
        GroupInfo bin = group(app, "local.binaries");
        byte[] d = data(3000);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        UUEncoderStream uu = new UUEncoderStream(b, "data.bin");
        uu.write(d);
        uu.close();
        // The encoded text is split into lines and shared out into three parts.
        String[] lines = b.toString("ISO-8859-1").split("\n");
        int third = lines.length / 3;
        String name = TestApp.unique("data.bin ");
        String stray = TestApp.unique("Stray ");
        // A stray article is posted and selected too, so it can be removed on the combine screen.
        post(bin.getNewsgroup(), stray, "Ann <ann@example.com>", null, "x");
        // Posting the parts in the order 2, 1, 3 means their server order does not match part
        // order.
        for (int p : new int[]{2, 1, 3}) {
            int to = p == 3 ? lines.length : p * third;
            post(bin.getNewsgroup(), name + "(" + p + "/3)", "Ann <ann@example.com>", null,
                    String.join("\n", java.util.Arrays.asList(lines).subList((p - 1) * third, to)));
        }
        Activity_MultiDeCode md = combine(bin, false, name + "(3/3)", name + "(1/3)", name + "(2/3)", stray);
        ListView lv = md.findViewById(R.id.LV_MyList);
        assertEquals(4, lv.getAdapter().getCount());
        // A long press followed by confirming removes one row, leaving three.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 3, 3);
        ok();
        assertEquals(3, lv.getAdapter().getCount());
        // Part 2/3 is dragged to row 1, and the output only equals the original data if the order
        // and the set of parts are right.
        drag(lv, 2, 1);
        assertEquals(name + "(2/3)", ((Article) lv.getAdapter().getItem(1)).getSubject());
        assertArrayEquals(d, decodeAndOpen(md));
    }

    /** The user drags row from by its handle onto row to. */
    private static void drag(ListView lv, int from, int to) {
        // Idling lays out the rows so they have positions to touch.
        ShadowLooper.idleMainLooper();
        // Child views are indexed from the first visible row, and the drag starts on the row's
        // handle.
        View h = lv.getChildAt(from - lv.getFirstVisiblePosition()).findViewById(R.id.IV_Drop);
        android.graphics.Rect r = new android.graphics.Rect();
        h.getDrawingRect(r);
        // The handle's rect is converted into the list's coordinates, where touch events are
        // delivered.
        lv.offsetDescendantRectToMyCoords(h, r);
        View target = lv.getChildAt(to - lv.getFirstVisiblePosition());
        long t0 = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        // The move and the release land 2 px below the target row's top, inside that row.
        lv.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 50, MotionEvent.ACTION_MOVE, r.centerX(), target.getTop() + 2, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 100, MotionEvent.ACTION_UP, r.centerX(), target.getTop() + 2, 0));
    }

    @Test
    public void combinesDownloadedYencPartsIntoOneAttachment() throws Exception {
        GroupInfo bin = group(app, "local.binaries");
        byte[] d = data(1000);
        String name = TestApp.unique("ydata ");
        // The cut points split the 1000 bytes into parts of 400, 400 and 200.
        int[] cut = {0, 400, 800, 1000};
        for (int p : new int[]{1, 3})
            post(bin.getNewsgroup(), name + "(" + p + "/3)", "Ann <ann@example.com>", null,
                    yPart("ydata.bin", d, p, 3, cut[p - 1], cut[p]));
        // The headline limit is lowered to 10 for the synced combines that follow.
        pref(app, R.string.pref_max_headline_fetch, 10);
        // part 2 missing: no attachment, and no partial file left to hide the complete one
        assertFalse(decodeAndShow(combine(bin, true, name + "(3/3)", name + "(1/3)")).contains("OpenFile"));
        post(bin.getNewsgroup(), name + "(2/3)", "Ann <ann@example.com>", null, yPart("ydata.bin", d, 2, 3, 400, 800));
        // Once part 2 is posted, all three parts are combined again.
        Activity_MultiDeCode md = combine(bin, true, name + "(3/3)", name + "(2/3)", name + "(1/3)");
        // Row 0 is dragged onto row 1 so the parts are reordered before decoding.
        drag(md.findViewById(R.id.LV_MyList), 0, 1);
        assertArrayEquals(d, decodeAndOpen(md));
    }
}
