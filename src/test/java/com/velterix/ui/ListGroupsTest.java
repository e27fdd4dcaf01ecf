/*
 * Drives the home screen's group list end to end. home() seeds a subscription and a new article,
 * lets the launcher start FActivity_Main, and each test then works through that activity's
 * left-pane fragment. The helpers find the fragment, list and rows (main, list, row, counts), run
 * an update job to its end (update) and run long-press actions (multiSelect), while the assertions
 * read back both the row text and DatabaseHelper. home() sets the fields app and subject, and
 * group() and the assertions read them, so home() must run first in each test.
 */
package com.velterix.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.velterix.TestApp;
import com.velterix.lib.CMyApp;
import com.velterix.lib.DatabaseHelper;
import com.velterix.lib.GroupInfo;
import com.velterix.lib.MySettings;
import com.velterix.lib.ServerInfo;
import com.velterix.ui.activity.Activity_Main;
import com.velterix.ui.activity.FActivity_Main;
import com.velterix.ui.fragment.Fragment_ListGroups;
import com.velterix.ui.fragment.Fragment_ListThreads;

import net.velterix.newsgroup.R;

import org.apache.commons.net.nntp.Article;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The home screen (Fragment_ListGroups in FActivity_Main) reached through the launcher, against the local INN. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ListGroupsTest {
    /**
     * Group that home() subscribes and posts into; group() and the deletion check find it by this
     * name.
     */
    private static final String GROUP = "local.home";
    private CMyApp app;
    /**
     * Unique subject of the article home() posts, so searches find this run's article and not ones
     * left on the server by earlier runs.
     */
    private String subject;

    /** Subscribes GROUP, posts a new article to it, then starts the launcher and the home screen it opens. */
    private FActivity_Main home(String... otherHosts) {
        app = TestApp.start();
        TestApp.subscribe(app, GROUP);
        // Each extra host becomes its own server row with UTF-8 charset and no groups; the
        // title-navigation test passes one to get two servers.
        for (String h : otherHosts) {
            ServerInfo s = new ServerInfo();
            s.Host = h;
            s.Charset = "UTF-8";
            DatabaseHelper.getInstance(app).Update_Host(s);
        }
        subject = TestApp.unique("Home ");
        TestApp.post("Newsgroups: " + GROUP + "\nFrom: A <a@example.com>\nSubject: " + subject + "\n\nbody\n");
        // The launcher is built only after the subscription, extra hosts and article exist,
        // because it loads the server list as it starts; the intent it starts is then replayed
        // into a new FActivity_Main, which becomes the home screen.
        Activity_Main start = Robolectric.buildActivity(Activity_Main.class).setup().get();
        Intent i = TestApp.nextStarted(start);
        assertEquals(Fragment_ListGroups.class.getName(), i.getStringExtra("ARG_Class"));
        return Robolectric.buildActivity(FActivity_Main.class, i).setup().get();
    }

    /** The subscribed group as the app holds it now (the launcher reloads the server list). */
    private GroupInfo group() {
        // Looked up by name in the list the launcher rebuilt; the object returned is the instance
        // the adapter holds, which row()'s identity check needs. Null when the group is not
        // subscribed.
        for (ServerInfo s : app.List_Server)
            for (GroupInfo g : s.List_MyGroup)
                if (g.getNewsgroup().equals(GROUP))
                    return g;
        return null;
    }

    private static FragmentList_Base main(FActivity_Main a) {
        // The list fragment sits in container FL_Left; it is cast to FragmentList_Base to reach
        // isUpdating and its LV_MyList.
        return (FragmentList_Base) a.getFragmentManager().findFragmentById(R.id.FL_Left);
    }

    private static ListView list(FActivity_Main a) {
        return (ListView) main(a).getView().findViewById(R.id.LV_MyList);
    }

    private static int row(ListView lv, GroupInfo g) {
        // Matches by identity (==), not equals, so only the same GroupInfo object counts; -1 means
        // the group has no row, which the delete test asserts.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (lv.getAdapter().getItem(i) == g)
                return i;
        return -1;
    }

    /** The unread/total text the row shows. */
    private static String counts(ListView lv, int pos) {
        // Builds a new row with no recycled view, so the text reflects the adapter's current data
        // even for a row that is not on screen.
        View v = lv.getAdapter().getView(pos, null, lv);
        return ((TextView) v.findViewById(R.id.TV_Date)).getText().toString();
    }

    /** Runs menu item id (106 Update: the pull-to-refresh job; 107 Sync) and waits until the update it starts has ended. */
    private static void update(FActivity_Main a, int id) {
        shadowOf(a).clickMenuItem(id);
        // The flag must already be set when the click returns; waitFor then polls until the
        // background job clears it.
        assertTrue(main(a).isUpdating);
        TestApp.waitFor(() -> !main(a).isUpdating);
    }

    /** Long-presses the group's row (a held touch), picks the action item and confirms it. */
    private static void multiSelect(FActivity_Main a, GroupInfo g, int action) {
        ListView lv = list(a);
        int pos = row(lv, g);
        // Child index is adapter position minus the first visible position, so the row must be on
        // screen or v is null.
        View v = lv.getChildAt(pos - lv.getFirstVisiblePosition());
        float y = v.getTop() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        // Idling one second with the finger down lets the long-press timeout fire and start action
        // mode; the up event at t + 1000 then ends the press.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 50, y, 0));
        // action is the id of an action-mode item (the tests use 8 to mark read and 11 to delete);
        // the confirm dialog's positive button then carries it out.
        a.mActionMode.getMenu().performIdentifierAction(action, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void updateFetchesHeadlinesIntoCountsAndTapOpensThreadList() {
        FActivity_Main a = home();
        ListView lv = list(a);
        GroupInfo g = group();
        // Before any update the row reads "0/0": no unread and no total headlines.
        assertEquals("0/0", counts(lv, row(lv, g)));

        update(a, 106);
        assertEquals(1, DatabaseHelper.getInstance(null).Select_ArticleBySearch(g, subject, null).size());
        assertTrue(g.Count_Notread > 0);
        // Row text is unread, a slash, then total, so 3 unread of 5 headlines shows "3/5".
        assertEquals(g.Count_Notread + "/" + g.Count_Sub, counts(lv, row(lv, g)));

        // Tapping the row starts the thread list with the group's ID as ARG_Value and makes the
        // tapped group the app's current group app.g.
        shadowOf(lv).performItemClick(row(lv, g));
        Intent i = TestApp.nextStarted(a);
        assertEquals(Fragment_ListThreads.class.getName(), i.getStringExtra("ARG_Class"));
        assertEquals(g.ID, i.getStringExtra("ARG_Value"));
        FActivity_Main t = Robolectric.buildActivity(FActivity_Main.class, i).setup().get();
        assertTrue(main(t) instanceof Fragment_ListThreads);
        assertSame(g, app.g);
        ListView threads = list(t);
        // Scans every thread row for an Article with this subject; rows that are not articles fail
        // the instanceof check and are skipped.
        boolean shown = false;
        for (int k = 0; k < threads.getAdapter().getCount(); k++) {
            Object o = threads.getAdapter().getItem(k);
            shown |= o instanceof Article && subject.equals(((Article) o).getSubject());
        }
        assertTrue(shown);
    }

    @Test
    public void markReadSetsUnreadCountToZero() {
        FActivity_Main a = home();
        update(a, 106);
        GroupInfo g = group();
        assertTrue(g.Count_Notread > 0);

        multiSelect(a, g, 8);
        // Finishing the action closes action mode, so mActionMode is null again.
        assertNull(a.mActionMode);
        assertEquals(0, DatabaseHelper.getInstance(null).Select_ArticleNotRead_Group(g).size());
        // Unread drops to 0 while the total stays above 0: the articles remain, now marked read.
        assertEquals("0/" + g.Count_Sub, counts(list(a), row(list(a), g)));
        assertTrue(g.Count_Sub > 0);
    }

    @Test
    public void deleteRemovesGroupFromListAndDatabase() {
        FActivity_Main a = home();
        GroupInfo g = group();
        multiSelect(a, g, 11);
        // The group loses its row in the list and its row in the database.
        assertEquals(-1, row(list(a), g));
        for (GroupInfo o : DatabaseHelper.getInstance(null).Select_Groups(g.get_Server()))
            assertNotEquals(GROUP, o.getNewsgroup());
    }

    @Test
    public void syncDownloadsUnreadBodiesOnlyOnWifi() {
        FActivity_Main a = home();
        // Off Wi-Fi with the setting off, sync only explains why it does not run.
        shadowOf(a).clickMenuItem(107);
        assertFalse(main(a).isUpdating);
        assertEquals(app.getString(R.string.str_Notwifi_SyncDisable),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The shadow ConnectivityManager now reports a connected Wi-Fi network, which lets the
        // same menu item start a sync.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Only the newest few headlines, so earlier runs' articles on the server don't all download.
        MySettings.getInstance(app).pref_max_headline_fetch = 5;
        update(a, 107);
        GroupInfo g = group();
        ArrayList<Article> mine = DatabaseHelper.getInstance(null).Select_ArticleBySearch(g, subject, null);
        assertEquals(1, mine.size());
        // Sync fetched the article's body as well as its headline.
        assertTrue(mine.get(0).isDownLoaded());
    }

    @Test
    public void titleNavigationChoosesOneServerOrAll() {
        FActivity_Main a = home("127.0.0.1");
        ListView lv = list(a);
        Spinner sp = (Spinner) a.getActionBar().getCustomView().findViewById(R.id.SP_Spinner);
        assertEquals(3, sp.getAdapter().getCount());
        assertEquals(2, sp.getSelectedItemPosition());
        assertEquals(3, lv.getAdapter().getCount());

        // The order of List_Server is not fixed here, so local is the localhost server's spinner
        // index and 1 - local is the other server's.
        int local = app.List_Server.get(0).Host.equals("localhost") ? 0 : 1;
        sp.setSelection(1 - local);
        ShadowLooper.idleMainLooper();
        assertEquals(1, lv.getAdapter().getCount());
        // A server with no groups shows only its host string as a row.
        assertEquals("127.0.0.1", lv.getAdapter().getItem(0));
        sp.setSelection(local);
        ShadowLooper.idleMainLooper();
        assertEquals(2, lv.getAdapter().getCount());
        assertSame(group(), lv.getAdapter().getItem(1));
        sp.setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals(3, lv.getAdapter().getCount());
    }

    @Test
    public void backClosesOpenDrawerThenLeaves() {
        FActivity_Main a = home();
        DrawerLayout d = a.drawer_layout;
        // The home item opens the drawer; settle lets its slide finish before the check.
        shadowOf(a).clickMenuItem(android.R.id.home);
        settle(d);
        assertTrue(d.isDrawerOpen(GravityCompat.START));

        // The first Back only closes the open drawer; the second finishes the activity.
        back(a);
        settle(d);
        assertFalse(d.isDrawerOpen(GravityCompat.START));
        assertFalse(a.isFinishing());
        back(a);
        assertTrue(a.isFinishing());
    }

    private static void back(FActivity_Main a) {
        // Sends both key down and key up, as a real key press does.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Lets the drawer's slide run frame by frame, as the display would. */
    private static void settle(DrawerLayout d) {
        // Sixty 16 ms frames, about one second; computeScroll after each step advances the drawer
        // the way a drawn frame would.
        for (int k = 0; k < 60; k++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            d.computeScroll();
        }
    }
}
