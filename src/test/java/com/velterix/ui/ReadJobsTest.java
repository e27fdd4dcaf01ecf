/*
 * Robolectric tests for the thread list of one subscribed group. Each test posts raw articles
 * through TestApp and opens FActivity_Main on Fragment_ListThreads with threads(). It then checks
 * ListView rows, menu and action-mode commands, and database counts. setUp gives every test a
 * fresh app on Wi-Fi with GROUP subscribed. open, menu and leave share the screen field, so a test
 * must call open before menu or leave, and leave before opening again.
 */
package com.velterix.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velterix.TestApp;
import com.velterix.lib.CMyApp;
import com.velterix.lib.DatabaseHelper;
import com.velterix.lib.GroupInfo;
import com.velterix.lib.MySettings;
import com.velterix.ui.activity.Activity_Main;
import com.velterix.ui.activity.Activity_Post;
import com.velterix.ui.activity.FActivity_Main;
import com.velterix.ui.activity.FActivity_ViewMails;
import com.velterix.ui.fragment.Fragment_ListThreads;

import net.velterix.newsgroup.R;

import org.apache.commons.net.nntp.Article;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Date;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10, job 1: the thread list of a subscribed group (Fragment_ListThreads in FActivity_Main). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReadJobsTest {
    static final String GROUP = "local.read";
    private CMyApp app;
    private GroupInfo g;
    /**
     * Controller from the latest open(); menu and leave act on whatever activity it holds.
     */
    private ActivityController<FActivity_Main> screen;

    @Before
    public void setUp() throws Exception {
        // The app must exist before group() can subscribe and launch, and the group object it
        // returns is the one the app itself updates.
        app = freshApp();
        g = group(app, GROUP);
    }

    /** A fresh app process that starts on Wi-Fi. */
    static CMyApp freshApp() {
        CMyApp app = TestApp.start();
        // Wi-Fi starts connected, so an open() in a test fetches headlines unless the test turns
        // it off.
        wifi(app, true);
        return app;
    }

    /** Subscribes the group and starts the app from its launcher; returns the group object the app now holds. */
    static GroupInfo group(CMyApp app, String name) {
        TestApp.subscribe(app, name);
        Activity_Main start = Robolectric.buildActivity(Activity_Main.class).setup().get();
        while (TestApp.nextStarted(start) != null) ;
        // Searches only the first server's group list; a name not found there fails with an
        // AssertionError carrying that name.
        for (GroupInfo x : app.List_Server.get(0).List_MyGroup)
            if (x.getNewsgroup().equals(name))
                return x;
        throw new AssertionError(name);
    }


    /** The network state as the host reports it. */
    static void wifi(Context c, boolean on) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the detailed and the coarse state flip together, while the network stays marked
        // available, so only the connection state differs between on and off.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** A preference as Activity_Settings stores it; leaving that screen reloads MySettings. */
    static void pref(Context c, int key, Object value) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(c).edit();
        // Booleans are stored as booleans and every other value as its toString, so pref(c, key,
        // 31) stores the string "31".
        if (value instanceof Boolean)
            e.putBoolean(c.getString(key), (Boolean) value);
        else
            e.putString(c.getString(key), value.toString());
        // commit writes synchronously, so the Update_Settings call below already sees the new
        // value.
        e.commit();
        MySettings.getInstance(c).Update_Settings();
    }

    /** Posts an article to group and returns its Message-ID. */
    static String post(String group, String subject, String from, String refs, String body) {
        // A unique Message-ID per post keeps articles from repeated runs or tests apart; the same
        // id can be passed as refs for replies.
        String id = "<" + TestApp.unique("t10.") + "@example.com>";
        // Builds the raw article with one header per line, a References header only when refs is
        // non-null, then a blank line and the body.
        TestApp.post("Newsgroups: " + group + "\nFrom: " + from + "\nSubject: " + subject + "\nMessage-ID: " + id
                + (refs == null ? "" : "\nReferences: " + refs) + "\n\n" + body + "\n");
        return id;
    }

    /** Opens the group's threads the way Fragment_ListGroups does, and waits until a fetch it starts is done. */
    static ActivityController<FActivity_Main> threads(CMyApp app, GroupInfo grp) {
        Intent i = new Intent(app, FActivity_Main.class).putExtra("ARG_Class", Fragment_ListThreads.class.getName())
                .putExtra("ARG_Value", grp.ID);
        ActivityController<FActivity_Main> c = Robolectric.buildActivity(FActivity_Main.class, i).setup();
        // A null mActionMode is what the tests take as the end of any fetch the screen began on
        // opening.
        TestApp.waitFor(() -> c.get().mActionMode == null);
        return c;
    }

    private FActivity_Main open() {
        screen = threads(app, g);
        return screen.get();
    }

    /** Back, as the user leaves the list. */
    private void leave() {
        FActivity_Main a = screen.get();
        // Both halves of the key press are sent, and the screen must then be finishing. The
        // controller is then driven to destroy, so any exit handling runs before the next open().
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        screen.pause().stop().destroy();
    }

    static ListView list(android.app.Activity a) {
        // The list lives inside the FL_Left pane of the activity.
        return (ListView) a.findViewById(R.id.FL_Left).findViewById(R.id.LV_MyList);
    }

    /**
     * Returns the adapter position of the first Article whose subject matches exactly, skipping
     * non-Article rows, or -1 when none matches.
     */
    static int row(ListView lv, String subject) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            if (o instanceof Article && ((Article) o).getSubject().equals(subject))
                return i;
        }
        return -1;
    }

    static String text(ListView lv, int pos, int id) {
        // Builds a fresh row view from the adapter instead of reading a laid-out child, so it
        // works for rows that are off screen.
        View v = lv.getAdapter().getView(pos, null, lv);
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void menu(int id) {
        shadowOf(screen.get()).clickMenuItem(id);
    }

    static void ok() {
        // Idling the main looper after the positive click lets work posted by the dialog's handler
        // finish before the test asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** Long-presses the first subject's row, taps the others' rows, then picks action id and confirms. */
    static void select(android.app.Activity a, ListView lv, int action, String... subjects) {
        int p = row(lv, subjects[0]);
        // The long press must come first because it creates the activity's mActionMode, whose menu
        // carries the action; the position also stands in as the row id.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, p, p);
        for (int k = 1; k < subjects.length; k++)
            lv.performItemClick(null, row(lv, subjects[k]), 0);
        ((com.velterix.ui.FActivity_Base) a).mActionMode.getMenu().performIdentifierAction(action, 0);
        ok();
    }

    @Test
    public void openingGroupFetchesRootThreadsWithCounts() {
        String r = TestApp.unique("Root "), s = TestApp.unique("Other ");
        String rid = post(GROUP, r, "Ann <ann@example.com>", null, "root");
        String r1 = post(GROUP, "Re: " + r, "Bob <bob@example.com>", rid, "one");
        post(GROUP, "Re: " + r, "Cid <cid@example.com>", rid + " " + r1, "two");
        post(GROUP, s, "Dan <dan@example.com>", null, "other");
        FActivity_Main a = open();
        ListView lv = list(a);
        int pr = row(lv, r), ps = row(lv, s);
        // The root posted later (s) sits above the earlier one (r), and replies never get rows of
        // their own.
        assertTrue(ps >= 0 && pr > ps);
        assertEquals(-1, row(lv, "Re: " + r));
        // Root plus two replies, all unread, shows as "3/3".
        assertEquals("3/3", text(lv, pr, R.id.TV_Info));
        // Only the display name of the From header is shown, not the address.
        assertEquals("Ann", text(lv, pr, R.id.TV_From));
        menu(1);
        // Menu item 1 starts Activity_Post.
        assertEquals(Activity_Post.class.getName(), TestApp.nextStarted(a).getComponent().getClassName());
    }

    @Test
    public void fetchesAgainOnWifiOrWhenAllowed() {
        post(GROUP, TestApp.unique("First "), "Ann <ann@example.com>", null, "x");
        open();
        leave();
        String later = TestApp.unique("Later ");
        post(GROUP, later, "Ann <ann@example.com>", null, "x");
        // Eleven minutes before now. The opens below trace the rule the test expects. An old stamp
        // with Wi-Fi off gives no fetch, and a fresh stamp with Wi-Fi on gives none either. An old
        // stamp with Wi-Fi on fetches, and an old stamp off Wi-Fi fetches only once
        // pref_fetch_headline_enable_notwifi is set.
        String old = new Date(System.currentTimeMillis() - 11 * 60 * 1000).toGMTString();
        g.mUpdateTime = old;
        wifi(app, false);
        assertEquals(-1, row(list(open()), later));
        leave();
        g.mUpdateTime = new Date().toGMTString();
        wifi(app, true);
        assertEquals(-1, row(list(open()), later));
        leave();
        g.mUpdateTime = old;
        assertTrue(row(list(open()), later) >= 0);
        leave();
        String last = TestApp.unique("Last ");
        post(GROUP, last, "Ann <ann@example.com>", null, "x");
        g.mUpdateTime = old;
        wifi(app, false);
        pref(app, R.string.pref_fetch_headline_enable_notwifi, true);
        assertTrue(row(list(open()), last) >= 0);
    }

    @Test
    public void pagesThirtyThreadsAtATimeInListAndView() {
        String p = TestApp.unique("Page ");
        for (int i = 0; i < 31; i++)
            post(GROUP, p + "-" + i, "Ann <ann@example.com>", null, "x");
        // Allows 31 headlines to be fetched, yet the list still pages 30 at a time, so the oldest
        // post "-0" is left for the second page.
        pref(app, R.string.pref_max_headline_fetch, 31);
        FActivity_Main a = open();
        ListView lv = list(a);
        assertEquals(30, app.List_BootArticles.size());
        assertEquals(-1, row(lv, p + "-0"));
        lv.setSelection(lv.getCount() - 1);
        // Lets the selection's posted layout work run before the idle scroll event that triggers
        // loading the next page, which puts "-0" at position 30.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(30, row(lv, p + "-0"));
        TextView more = lv.findViewById(R.id.pulldown_footer_text);
        assertEquals(a.getString(R.string.str_NotMore_Thread), more.getText().toString());
        leave();
        lv = list(open());
        // Reopening starts again from one page of 30. Row 29 opens the viewer, whose menu item 23
        // must reach "-0", so paging also works from inside the viewer.
        assertEquals(30, app.List_BootArticles.size());
        lv.performItemClick(null, 29, 29);
        ActivityController<FActivity_ViewMails> v = Robolectric.buildActivity(FActivity_ViewMails.class, TestApp.nextStarted(screen.get())).setup();
        shadowOf(v.get()).clickMenuItem(23);
        WebView wv = v.get().findViewById(R.id.WV_View);
        assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains(p + "-0"));
    }

    @Test
    public void latestReplyOrderPutsAnsweredThreadFirst() {
        String a1 = TestApp.unique("Asked "), b1 = TestApp.unique("Quiet ");
        String aid = post(GROUP, a1, "Ann <ann@example.com>", null, "q");
        post(GROUP, b1, "Bob <bob@example.com>", null, "q");
        post(GROUP, "Re: " + a1, "Cid <cid@example.com>", aid, "a");
        // With default list order 2, the answered thread a1 must appear, with b1 either absent or
        // below it.
        pref(app, R.string.pref_article_list_default, 2);
        ListView lv = list(open());
        int pb = row(lv, b1);
        assertTrue(row(lv, a1) >= 0 && (pb == -1 || pb > row(lv, a1)));
        // In these tests menu item 82 brings back rows a view or filter had hidden; here b1 then
        // sits above a1.
        menu(82);
        assertTrue(row(lv, b1) >= 0 && row(lv, a1) > row(lv, b1));
    }

    @Test
    public void searchesBySubjectAndSender() {
        String s1 = TestApp.unique("Needle "), s2 = TestApp.unique("Hay ");
        String who = TestApp.unique("zed");
        post(GROUP, s1, "Ann <ann@example.com>", null, "x");
        post(GROUP, s2, "Zed <" + who + "@example.com>", null, "x");
        FActivity_Main a = open();
        ListView lv = list(a);
        // The subject filter alone keeps s1 and drops s2. A later sender-only search replaces it,
        // leaving s2 as the single row and single loaded article.
        search(s1, null);
        assertTrue(row(lv, s1) >= 0);
        assertEquals(-1, row(lv, s2));
        search(null, who);
        assertEquals(-1, row(lv, s1));
        assertEquals(0, row(lv, s2));
        assertEquals(1, app.List_BootArticles.size());
        menu(82);
        assertTrue(row(lv, s1) >= 0 && row(lv, s2) >= 0);
    }

    private void search(String subject, String from) {
        // Menu item 2 opens the filter dialog; each non-null argument ticks its checkbox and fills
        // its field, and null leaves that field untouched.
        menu(2);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (subject != null) {
            ((CheckBox) d.findViewById(R.id.CB_FilterSubject)).setChecked(true);
            ((EditText) d.findViewById(R.id.ET_FilterSubject)).setText(subject);
        }
        if (from != null) {
            ((CheckBox) d.findViewById(R.id.CB_FilterFrom)).setChecked(true);
            ((EditText) d.findViewById(R.id.ET_FilterFrom)).setText(from);
        }
        ok();
    }

    @Test
    public void selectedThreadsAreWatchedReadUnreadAndDeleted() {
        String w = TestApp.unique("Watch "), r = TestApp.unique("Read "), d = TestApp.unique("Drop ");
        String rid = post(GROUP, r, "Ann <ann@example.com>", null, "x");
        post(GROUP, "Re: " + r, "Ann <ann@example.com>", rid, "y");
        post(GROUP, w, "Ann <ann@example.com>", null, "x");
        post(GROUP, d, "Ann <ann@example.com>", null, "x");
        FActivity_Main a = open();
        ListView lv = list(a);
        // Action 10 on w makes it the one row menu 83 shows, while r is hidden.
        select(a, lv, 10, w);
        menu(83);
        assertTrue(row(lv, w) >= 0);
        assertEquals(-1, row(lv, r));
        menu(82);
        // After action 8, the first number in r's info drops from 2 to 0, and menu 81 then hides r
        // but keeps w.
        select(a, lv, 8, r);
        assertEquals("0/2", text(lv, row(lv, r), R.id.TV_Info));
        menu(81);
        assertEquals(-1, row(lv, r));
        assertTrue(row(lv, w) >= 0);
        menu(82);
        // After action 9, menu 81 shows r again with "2/2".
        select(a, lv, 9, r);
        menu(81);
        assertEquals("2/2", text(lv, row(lv, r), R.id.TV_Info));
        menu(82);
        // Action 11 on d and w removes both rows, and menu 82 does not bring d back.
        select(a, lv, 11, d, w);
        assertEquals(-1, row(lv, d));
        assertEquals(-1, row(lv, w));
        menu(82);
        assertEquals(-1, row(lv, d));
        assertTrue(row(lv, r) >= 0);
    }

    @Test
    public void syncDownloadsUnreadBodies() {
        String s = TestApp.unique("Sync ");
        String id = post(GROUP, s, "Ann <ann@example.com>", null, "x");
        post(GROUP, "Re: " + s, "Ann <ann@example.com>", id, "y");
        // Ten headlines are enough here for both articles of this thread.
        pref(app, R.string.pref_max_headline_fetch, 10);
        FActivity_Main a = open();
        // Indexes List_BootArticles by the adapter row, which holds as long as the two share
        // order; the root's body is not downloaded yet.
        assertFalse(app.List_BootArticles.get(row(list(a), s)).isDownLoaded());
        // Menu item 107 runs the sync; afterwards both unread articles of this thread, root and
        // "Re: " reply, must have bodies.
        menu(107);
        TestApp.waitFor(() -> a.mActionMode == null);
        int n = 0;
        for (Article x : DatabaseHelper.getInstance(app).Select_ArticleNotRead_Group(g))
            if (x.getSubject().endsWith(s)) {
                assertTrue(x.isDownLoaded());
                n++;
            }
        assertEquals(2, n);
        // A second sync, with nothing left unread to fetch, must still finish and clear the action
        // mode.
        menu(107);
        TestApp.waitFor(() -> a.mActionMode == null);
    }

    @Test
    public void leavingMarksGroupReadOnlyWhenSet() {
        post(GROUP, TestApp.unique("Unread "), "Ann <ann@example.com>", null, "x");
        open();
        leave();
        // GetCount_FromGroup refreshes g.Count_Notread from the database. Leaving keeps unread
        // articles until pref_readed_with_exit is set, after which leaving brings the count to 0.
        DatabaseHelper.getInstance(app).GetCount_FromGroup(g);
        assertTrue(g.Count_Notread > 0);
        pref(app, R.string.pref_readed_with_exit, true);
        open();
        leave();
        DatabaseHelper.getInstance(app).GetCount_FromGroup(g);
        assertEquals(0, g.Count_Notread);
    }
}
