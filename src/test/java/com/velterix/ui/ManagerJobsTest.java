/*
 * Exercises the server manager, server form, group manager, filter manager and filter form, each
 * opened as an FActivity_Main whose ARG_Class extra names the fragment, and checks results both on
 * screen and through DatabaseHelper. start() gives each test a newly started app; screen() and
 * groupManager() chain the launcher and manager screens, and helpers type into fields, drag rows,
 * open context menus and answer dialogs. Most UI steps end with idle(), which advances the main
 * looper one second so posted work and dialog changes settle before the next assertion. The last
 * test posts articles and checks what stored filters do to them during a headline fetch.
 */
package com.velterix.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velterix.TestApp;
import com.velterix.lib.CMyApp;
import com.velterix.lib.DatabaseHelper;
import com.velterix.lib.Global;
import com.velterix.lib.GroupInfo;
import com.velterix.lib.NewsFilter;
import com.velterix.lib.ServerInfo;
import com.velterix.ui.activity.Activity_Main;
import com.velterix.ui.activity.FActivity_Main;
import com.velterix.ui.fragment.Fragment_FilterInfo;
import com.velterix.ui.fragment.Fragment_FilterManager;
import com.velterix.ui.fragment.Fragment_GroupManager;
import com.velterix.ui.fragment.Fragment_ListGroups;
import com.velterix.ui.fragment.Fragment_ServerInfo;
import com.velterix.ui.fragment.Fragment_ServerManager;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: the server, group and filter managers, opened as the launcher and drawer open them. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ManagerJobsTest {
    /**
     * Set anew before every test by start().
     */
    private CMyApp app;

    @Before
    public void start() {
        app = TestApp.start();
    }

    private static void idle() {
        // Moves the main looper's clock forward one second, running tasks posted within that
        // window, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static AlertDialog dialog() {
        // The most recently shown AlertDialog, so callers read it straight after the step that
        // shows it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String message(AlertDialog d) {
        // The dialog's message text, read from its android.R.id.message view.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static FActivity_Main open(Intent i) {
        FActivity_Main a = Robolectric.buildActivity(FActivity_Main.class, i).setup().get();
        idle();
        return a;
    }

    /** The launcher starts the app, then the screen opens as the drawer opens it. */
    private FActivity_Main screen(Class<?> fragment) {
        // The launcher runs first, so the app is initialised as it is when a user opens the
        // drawer, before the named screen is opened.
        Robolectric.buildActivity(Activity_Main.class).setup();
        return open(new Intent(app, FActivity_Main.class).putExtra("ARG_Class", fragment.getName()));
    }

    private static <T extends View> T view(FActivity_Main a, int id) {
        return a.findViewById(id);
    }

    private static void type(FActivity_Main a, int id, String text) {
        EditText e = view(a, id);
        // The field gets focus before its text is set, as it would when a user taps into it.
        e.requestFocus();
        e.setText(text);
    }

    private static String row(ListView lv, int position, int id) {
        // Inflates a new row for the position, so text is read even when that row is not laid out.
        return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(id)).getText().toString();
    }

    /** Drags row from by its IV_Drop handle and releases it over row to, as a finger would. */
    private static void drag(ListView lv, int from, int to) {
        // from and to are child indices, so both rows must be on screen; the drag starts only on
        // the IV_Drop handle, which has to be visible.
        View handle = lv.getChildAt(from).findViewById(R.id.IV_Drop);
        assertEquals(View.VISIBLE, handle.getVisibility());
        Rect r = new Rect();
        handle.getDrawingRect(r);
        // Moves the handle's rectangle into the list's coordinates so the down event lands on the
        // handle's centre.
        lv.offsetDescendantRectToMyCoords(handle, r);
        View target = lv.getChildAt(to);
        float y = (target.getTop() + target.getBottom()) / 2f;
        long t = SystemClock.uptimeMillis();
        // Down on the handle, a move to the target row's vertical centre 100 ms later and an up at
        // 200 ms; x stays the same so only the vertical drag counts.
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, r.centerX(), y, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, r.centerX(), y, 0));
        idle();
    }

    /** Long-presses a row and picks an item of its context menu. */
    private static void contextMenu(ListView lv, int position, int item) {
        // The long press shows the row's context menu as a dialog; item is an index in it (the
        // server test uses 0 to edit and 1 to remove).
        lv.getChildAt(position).performLongClick();
        idle();
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    private static ArrayList<String> hosts() {
        ArrayList<String> l = new ArrayList<>();
        // Select_Host(null) yields every stored server in database order, which the reorder test
        // compares.
        for (ServerInfo s : DatabaseHelper.getInstance(null).Select_Host(null))
            l.add(s.Host);
        return l;
    }

    private ServerInfo server(String host) {
        // Stores a server with only its host set; other fields keep ServerInfo's defaults.
        ServerInfo s = new ServerInfo();
        s.Host = host;
        DatabaseHelper.getInstance(app).Update_Host(s);
        return s;
    }

    private static void select(Spinner sp, String item) {
        // Selects each matching entry; the assertion fails when the name is not in the spinner.
        for (int i = 0; i < sp.getCount(); i++)
            if (sp.getItemAtPosition(i).equals(item))
                sp.setSelection(i);
        assertEquals(item, sp.getSelectedItem());
    }

    @Test
    public void serverAddedAsHostOrHostPortAndSavedFromForm() {
        // With no server stored, the launcher shows a dialog whose negative button opens the
        // server manager.
        Activity_Main m = Robolectric.buildActivity(Activity_Main.class).setup().get();
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        FActivity_Main sm = open(TestApp.nextStarted(m));
        type(sm, R.id.ET_KeyWord, "localhost");
        view(sm, R.id.BT_Refresh).performClick();
        // A bare host gets port 119 in the form's argument, so "localhost" becomes
        // "localhost:119"; a given "host:port" keeps its port.
        assertEquals("localhost:119", TestApp.nextStarted(sm).getStringExtra("ARG_Value"));
        type(sm, R.id.ET_KeyWord, "localhost:563");
        view(sm, R.id.BT_Refresh).performClick();
        Intent i = TestApp.nextStarted(sm);
        assertEquals(Fragment_ServerInfo.class.getName(), i.getStringExtra("ARG_Class"));

        FActivity_Main f = open(i);
        assertEquals("localhost", ((EditText) view(f, R.id.ET_Host)).getText().toString());
        EditText port = view(f, R.id.ET_Port);
        assertEquals("563", port.getText().toString());
        select(view(f, R.id.SP_Charset), "ISO-8859-1");
        // Ticking SSL leaves the typed 563; unticking it sets 119, which is what gets saved.
        view(f, R.id.CB_SSL).performClick();
        assertEquals("563", port.getText().toString());
        view(f, R.id.CB_SSL).performClick();
        assertEquals("119", port.getText().toString());
        view(f, R.id.CB_NeedLogin).performClick();
        assertEquals(View.VISIBLE, view(f, R.id.LL_NeedLogin).getVisibility());
        type(f, R.id.ET_LoginName, "reader");
        type(f, R.id.ET_LoginPassword, "secret");
        type(f, R.id.ET_NiceName, "Job Tester");
        type(f, R.id.ET_Email, "jobs@example.com");
        type(f, R.id.ET_Signature, "-- jobs");
        // Item 15 saves the form; the stored row read below shows the result.
        shadowOf(f).clickMenuItem(15);

        ServerInfo s = DatabaseHelper.getInstance(null).Select_Host("localhost").get(0);
        assertEquals(119, s.Port);
        assertEquals("ISO-8859-1", s.Charset);
        assertFalse(s.isSSL);
        assertTrue(s.isNeedLogin);
        assertEquals("reader", s.LoginName);
        assertEquals("secret", s.LoginPassword);
        // GetFrom puts the nice name in quotes and the email in angle brackets with no space
        // between.
        assertEquals("\"Job Tester\"<jobs@example.com>", s.GetFrom());
        assertEquals("-- jobs", s.Signature);
        // Saving leaves exactly one server in app.List_Server.
        assertEquals(1, app.List_Server.size());
    }

    @Test
    public void testConnectionReportsGreetingOrError() {
        FActivity_Main sm = screen(Fragment_ServerManager.class);
        type(sm, R.id.ET_KeyWord, "localhost");
        view(sm, R.id.BT_Refresh).performClick();
        FActivity_Main f = open(TestApp.nextStarted(sm));

        view(f, R.id.BT_Test).performClick();
        // Waits until the latest dialog is no longer the progress dialog, which means the test
        // connection has reported.
        TestApp.waitFor(() -> !(dialog() instanceof ProgressDialog));
        // 200 is the NNTP greeting code for a server ready for posting; the greeting text follows
        // it.
        assertTrue(message(dialog()), message(dialog()).startsWith("200 "));

        // Nothing listens on port 1, so the connection is refused.
        type(f, R.id.ET_Port, "1");
        view(f, R.id.BT_Test).performClick();
        TestApp.waitFor(() -> !(dialog() instanceof ProgressDialog));
        assertTrue(message(dialog()), message(dialog()).contains("Connection refused"));
        // Testing a connection does not store the server.
        assertTrue(DatabaseHelper.getInstance(null).Select_Host(null).isEmpty());
    }

    @Test
    public void serverEditedAndDeletedFromContextMenu() {
        // subscribe stores localhost with nice name Tester, which the edit form shows below.
        GroupInfo g = TestApp.subscribe(app, "local.jobs");
        FActivity_Main sm = screen(Fragment_ServerManager.class);
        ListView lv = view(sm, R.id.LV_MyList);

        contextMenu(lv, 0, 0);
        Intent i = TestApp.nextStarted(sm);
        assertEquals("localhost:119", i.getStringExtra("ARG_Value"));
        FActivity_Main f = open(i);
        // An existing server's host field is disabled in its form.
        assertFalse(view(f, R.id.ET_Host).isEnabled());
        assertEquals("Tester", ((EditText) view(f, R.id.ET_NiceName)).getText().toString());
        type(f, R.id.ET_NiceName, "Renamed");
        shadowOf(f).clickMenuItem(15);
        assertEquals("Renamed", DatabaseHelper.getInstance(null).Select_Host(null).get(0).NiceName);
        // Saving an edited server updates its row instead of adding one.
        assertEquals(1, hosts().size());

        contextMenu(lv, 0, 1);
        // Remove asks first, naming the host; after OK the server, its list row and its groups are
        // gone and the count line shows 0.
        assertEquals(sm.getString(R.string.str_ReMove_Message, "localhost"), message(dialog()));
        ok();
        assertTrue(hosts().isEmpty());
        assertEquals(0, lv.getCount());
        assertTrue(DatabaseHelper.getInstance(null).Select_Groups(g.get_Server()).isEmpty());
        assertEquals(sm.getString(R.string.str_Server_Exist, "0"),
                ((TextView) view(sm, R.id.TV_Answer)).getText().toString());
    }

    @Test
    public void serversReorderedByDragAndDrop() {
        server("news.first.example");
        server("news.second.example");
        FActivity_Main sm = screen(Fragment_ServerManager.class);
        ListView lv = view(sm, R.id.LV_MyList);
        // Dragging the first row onto the second swaps them on screen and in the stored order.
        drag(lv, 0, 1);
        assertEquals("news.second.example", row(lv, 0, R.id.TV_Title));
        assertEquals("[news.second.example, news.first.example]", hosts().toString());
    }

    @Test
    public void configExportedAndImported() {
        TestApp.subscribe(app, "local.jobs");
        FActivity_Main sm = screen(Fragment_ServerManager.class);
        File ini = new File(Global.GetDir_Config(), "config.ini");
        // Removing any old file makes the content check read this export.
        ini.delete();
        // Item 31 exports the configuration to config.ini; each subscription is written as
        // "Group:" + host, a tab, the group name and a tab.
        shadowOf(sm).clickMenuItem(31);
        assertEquals(sm.getString(R.string.str_Success), ShadowToast.getTextOfLatestToast());
        assertTrue(Global.ReadFile(ini, "UTF8").contains("Group:localhost\tlocal.jobs\t"));

        // Only the database row is removed; item 30 then imports from the file, restoring the
        // server with its subscription and refreshing the list.
        DatabaseHelper.getInstance(null).Delete_Host(app.List_Server.get(0));
        shadowOf(sm).clickMenuItem(30);
        assertEquals(sm.getString(R.string.str_Success), ShadowToast.getTextOfLatestToast());
        ServerInfo s = DatabaseHelper.getInstance(null).Select_Host(null).get(0);
        assertEquals("Tester", s.NiceName);
        assertEquals("local.jobs", s.List_MyGroup.get(0).getNewsgroup());
        assertEquals("localhost", row(view(sm, R.id.LV_MyList), 0, R.id.TV_Title));
    }

    private FActivity_Main groupManager() {
        FActivity_Main sm = screen(Fragment_ServerManager.class);
        ListView lv = view(sm, R.id.LV_MyList);
        // Tapping the first server row opens that server's group manager.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        Intent i = TestApp.nextStarted(sm);
        assertEquals(Fragment_GroupManager.class.getName(), i.getStringExtra("ARG_Class"));
        return open(i);
    }

    private static void search(FActivity_Main gm, String filter) {
        type(gm, R.id.ET_KeyWord, filter);
        view(gm, R.id.BT_Refresh).performClick();
        // Refresh is disabled while the list loads, so waiting until it is enabled again means the
        // results are in.
        TestApp.waitFor(() -> view(gm, R.id.BT_Refresh).isEnabled());
    }

    @Test
    public void groupsListedFilteredSubscribedAndUnsubscribed() {
        server("localhost");
        FActivity_Main gm = groupManager();
        ListView lv = view(gm, R.id.LV_MyList);
        // A server with no subscriptions starts with an empty list.
        assertEquals(0, lv.getCount());

        // An import puts the example back in the box; Refresh then lists every group.
        shadowOf(gm).clickMenuItem(31);
        shadowOf(gm).clickMenuItem(30);
        assertTrue(((EditText) view(gm, R.id.ET_KeyWord)).getText().toString().startsWith("For example"));
        // Refresh with the example text in the box lists the server's groups, which must include
        // both test groups.
        view(gm, R.id.BT_Refresh).performClick();
        TestApp.waitFor(() -> view(gm, R.id.BT_Refresh).isEnabled());
        ArrayList<String> all = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++)
            all.add(row(lv, i, R.id.TV_Title));
        assertTrue(all.toString(), all.contains("local.jobs") && all.contains("local.test"));

        // Matching ignores case: "JOBS" yields only names containing "jobs", and the index of
        // local.jobs is kept for the clicks below.
        search(gm, "JOBS");
        int jobs = -1;
        for (int i = 0; i < lv.getCount(); i++) {
            assertTrue(row(lv, i, R.id.TV_Title).contains("jobs"));
            if (row(lv, i, R.id.TV_Title).equals("local.jobs"))
                jobs = i;
        }
        assertTrue(jobs >= 0);
        // A trailing * matches by prefix, so every row starts with "local.t"; the count line
        // reports how many matched.
        search(gm, "local.t*");
        assertTrue(lv.getCount() >= 2);
        for (int i = 0; i < lv.getCount(); i++)
            assertTrue(row(lv, i, R.id.TV_Title).startsWith("local.t"));
        assertEquals(gm.getString(R.string.str_Group_Exist, "" + lv.getCount()),
                ((TextView) view(gm, R.id.TV_Answer)).getText().toString());

        // The lower-case search rebuilds the list that jobs indexes, and a tap on an unsubscribed
        // group subscribes it at once, storing it as the server's first group.
        search(gm, "jobs");
        lv.performItemClick(null, jobs, jobs);
        assertEquals(gm.getString(R.string.str_isMyGroup), row(lv, jobs, R.id.TV_From));
        ServerInfo s = DatabaseHelper.getInstance(null).Select_Host(null).get(0);
        assertEquals("local.jobs", s.List_MyGroup.get(0).getNewsgroup());

        // Tapping a subscribed group asks first; OK unsubscribes it and clears the stored list.
        lv.performItemClick(null, jobs, jobs);
        ok();
        assertEquals(gm.getString(R.string.str_NotMyGroup), row(lv, jobs, R.id.TV_From));
        assertTrue(DatabaseHelper.getInstance(null).Select_Host(null).get(0).List_MyGroup.isEmpty());
    }

    @Test
    public void subscribedGroupsReorderedByDragAndDrop() {
        TestApp.subscribe(app, "local.jobs");
        TestApp.subscribe(app, "local.test");
        FActivity_Main gm = groupManager();
        ListView lv = view(gm, R.id.LV_MyList);
        // The group manager first lists the subscribed groups in subscription order.
        assertEquals("local.jobs", row(lv, 0, R.id.TV_Title));
        drag(lv, 0, 1);
        ArrayList<String> names = new ArrayList<>();
        for (GroupInfo g : DatabaseHelper.getInstance(null).Select_Host(null).get(0).List_MyGroup)
            names.add(g.getNewsgroup());
        assertEquals("[local.test, local.jobs]", names.toString());
    }

    @Test
    public void filterCreatedEditedAndDeleted() {
        TestApp.subscribe(app, "local.jobs");
        Robolectric.buildActivity(Activity_Main.class).setup();
        // The controller is kept so pause().resume() can reload the filter list after each save in
        // the form.
        ActivityController<FActivity_Main> c = Robolectric.buildActivity(FActivity_Main.class,
                new Intent(app, FActivity_Main.class).putExtra("ARG_Class", Fragment_FilterManager.class.getName()));
        FActivity_Main fm = c.setup().get();
        ListView lv = view(fm, R.id.LV_MyList);
        view(fm, R.id.ET_KeyWord).performClick();
        // Appends "jobs" to whatever the box holds after the click; Refresh then opens the form
        // for a new filter named "Filter_jobs".
        type(fm, R.id.ET_KeyWord, ((EditText) view(fm, R.id.ET_KeyWord)).getText() + "jobs");
        view(fm, R.id.BT_Refresh).performClick();
        Intent i = TestApp.nextStarted(fm);
        assertEquals(Fragment_FilterInfo.class.getName(), i.getStringExtra("ARG_Class"));

        FActivity_Main f = open(i);
        assertEquals("Filter_jobs", ((EditText) view(f, R.id.ET_FilterName)).getText().toString());
        // Ticking a field's checkbox shows its input row.
        view(f, R.id.CB_FilterSubject).performClick();
        assertEquals(View.VISIBLE, view(f, R.id.LL_FilterSubject).getVisibility());
        type(f, R.id.ET_FilterSubject, "spam");
        view(f, R.id.CB_FilterFrom).performClick();
        type(f, R.id.ET_FilterFrom, "bot");
        select(view(f, R.id.SP_Execute), "Watch");
        select(view(f, R.id.SP_FilterGroup), "local.jobs");
        shadowOf(f).clickMenuItem(15);
        NewsFilter e = DatabaseHelper.getInstance(null).Select_Filter().get(0);
        // All stored fields are checked at once as one joined string.
        assertEquals("Filter_jobs|spam|bot|local.jobs|3|3",
                e.Name + "|" + e.Subject + "|" + e.From + "|" + e.Group + "|" + e.Execute + "|" + e.EnableFlag);

        // Pausing and resuming the manager reloads its list from the database.
        c.pause().resume();
        idle();
        assertEquals("Filter_jobs", row(lv, 0, R.id.TV_Title));
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        f = open(TestApp.nextStarted(fm));
        assertEquals("spam", ((EditText) view(f, R.id.ET_FilterSubject)).getText().toString());
        assertEquals("local.jobs", ((Spinner) view(f, R.id.SP_FilterGroup)).getSelectedItem());
        assertTrue(((CheckBox) view(f, R.id.CB_FilterFrom)).isChecked());
        select(view(f, R.id.SP_Execute), "Delete");
        shadowOf(f).clickMenuItem(15);
        // Saving a filter opened from the list updates it; there is still one row, now set to
        // delete.
        assertEquals(1, DatabaseHelper.getInstance(null).Select_Filter().size());
        assertEquals(NewsFilter.EXEC_DELETE, DatabaseHelper.getInstance(null).Select_Filter().get(0).Execute);

        c.pause().resume();
        idle();
        // The date column of a filter row shows its action name.
        assertEquals("Delete", row(lv, 0, R.id.TV_Date));
        // A long press asks to delete; OK removes the filter from database and list.
        lv.getChildAt(0).performLongClick();
        idle();
        ok();
        assertTrue(DatabaseHelper.getInstance(null).Select_Filter().isEmpty());
        assertEquals(0, lv.getCount());
    }

    private static void filter(String group, String subject, String from, int execute) {
        NewsFilter f = new NewsFilter();
        // The name joins subject and from, so subject "x-del" with empty from is named "x-del".
        f.Name = subject + from;
        f.Subject = subject;
        f.From = from;
        f.Group = group;
        f.Execute = execute;
        // Subject and from checks are enabled only when their text is not empty; the third flag
        // stays off.
        f.SetEnableFlag(!subject.isEmpty(), !from.isEmpty(), false);
        DatabaseHelper.getInstance(null).Update_Filter(f);
    }

    @Test
    public void headlineFetchAppliesFilters() {
        TestApp.subscribe(app, "local.jobs");
        String tag = TestApp.unique("filter");
        // Four filters: delete by subject in all groups, mark read in local.jobs, watch by sender
        // in all groups, and a delete set for local.test only.
        filter("All", tag + "-del", "", NewsFilter.EXEC_DELETE);
        filter("local.jobs", tag + "-read", "", NewsFilter.EXEC_MARKREAD);
        filter("All", "", tag + "watcher", NewsFilter.EXEC_WATCH);
        filter("local.test", tag + "-keep", "", NewsFilter.EXEC_DELETE);
        // Posts one article per filter to local.jobs; only "watch" comes from the watched sender,
        // the rest from "poster".
        for (String s : new String[]{"del", "read", "watch", "keep"})
            TestApp.post("From: " + (s.equals("watch") ? tag + "watcher" : "poster") + " <p@example.com>\n"
                    + "Newsgroups: local.jobs\nSubject: " + tag + "-" + s + "\n\nbody\n");

        Activity_Main m = Robolectric.buildActivity(Activity_Main.class).setup().get();
        Intent i = TestApp.nextStarted(m);
        assertEquals(Fragment_ListGroups.class.getName(), i.getStringExtra("ARG_Class"));
        FActivity_Main home = open(i);
        // mUpdateTime changes when the update triggered by item 106 ends, so the wait covers the
        // whole headline fetch.
        String before = app.mUpdateTime;
        shadowOf(home).clickMenuItem(106);
        TestApp.waitFor(() -> !before.equals(app.mUpdateTime));

        GroupInfo g = app.List_Server.get(0).List_MyGroup.get(0);
        assertTrue(DatabaseHelper.getInstance(null).Select_ArticleBySearch(g, tag + "-del", null).isEmpty());
        Article read = DatabaseHelper.getInstance(null).Select_ArticleBySearch(g, tag + "-read", null).get(0);
        assertFalse(read.isNotRead);
        Article watch = DatabaseHelper.getInstance(null).Select_ArticleBySearch(g, tag + "-watch", null).get(0);
        assertTrue(watch.isWatch);
        Article keep = DatabaseHelper.getInstance(null).Select_ArticleBySearch(g, tag + "-keep", null).get(0);
        // The local.test filter does not act on a local.jobs article, which stays unread and
        // unwatched.
        assertTrue(keep.isNotRead);
        assertFalse(keep.isWatch);
    }
}
