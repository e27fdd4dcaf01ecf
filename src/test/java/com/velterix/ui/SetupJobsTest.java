/*
 * Robolectric tests that start the app from its launcher, Activity_Main, and check what happens on
 * first start and on later starts. They cover importing a config.ini, offering the recommended
 * server and group, declining that offer, exporting the config, clearing old caches, the settings
 * and about screens, and the actions in the home screen's drawer. The launcher never shows home
 * itself: it starts FActivity_Main with the fragment class in the "ARG_Class" extra, and the tests
 * read that intent with TestApp.nextStarted. Each test builds its own screens, and the main looper
 * must be idled after a click before the resulting dialog or intent can be checked.
 */
package com.velterix.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.ListPreference;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.velterix.TestApp;
import com.velterix.lib.CMyApp;
import com.velterix.lib.DatabaseHelper;
import com.velterix.lib.Global;
import com.velterix.lib.GroupInfo;
import com.velterix.lib.MySettings;
import com.velterix.lib.MyTheme;
import com.velterix.lib.NNTPUtils;
import com.velterix.lib.NewsFilter;
import com.velterix.lib.ServerInfo;
import com.velterix.ui.activity.Activity_About;
import com.velterix.ui.activity.Activity_Main;
import com.velterix.ui.activity.Activity_Settings;
import com.velterix.ui.activity.FActivity_Main;
import com.velterix.ui.fragment.Fragment_FilterManager;
import com.velterix.ui.fragment.Fragment_ListGroups;
import com.velterix.ui.fragment.Fragment_ServerManager;

import net.velterix.newsgroup.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: first start, settings, about, the drawer and start-up housekeeping, from the launcher on. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SetupJobsTest {
    /**
     * The application object, replaced before every test so no test sees another's servers or
     * flags.
     */
    private CMyApp app;

    @Before
    public void start() {
        app = TestApp.start();
    }

    private static Activity_Main launch() {
        // setup() takes the launcher through create, start, resume and visible, so any first-start
        // dialog is already showing when this returns.
        return Robolectric.buildActivity(Activity_Main.class).setup().get();
    }

    private static AlertDialog dialog() {
        // ShadowAlertDialog gives the most recently shown dialog, or null if none has been shown,
        // so callers must check which dialog they got.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog d, int which) {
        // The click's handler may post further work, such as the next dialog or a startActivity
        // call, to the main looper.
        d.getButton(which).performClick();
        // Without idling, that posted work would not have run when the test makes its next
        // assertion.
        idle();
    }

    private static String message(AlertDialog d) {
        // This only works for dialogs built with a message; list dialogs have no such view.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static void idle() {
        // Runs only the tasks already due on the main looper; the clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The home screen the launcher opens when a server exists. */
    private FActivity_Main home() {
        // With a subscribed group a server exists, so the launcher shows no first-start dialog and
        // goes straight to the home screen.
        TestApp.subscribe(app, "local.jobs");
        Intent i = TestApp.nextStarted(launch());
        assertEquals(Fragment_ListGroups.class.getName(), i.getStringExtra("ARG_Class"));
        // Building FActivity_Main from the launcher's own intent opens the fragment that the
        // intent names, as a real start would.
        return Robolectric.buildActivity(FActivity_Main.class, i).setup().get();
    }

    /** Opens the drawer with the home button and taps the row labelled id. */
    private static void nav(FActivity_Main a, int id) {
        shadowOf(a).clickMenuItem(android.R.id.home);
        // The drawer opens with an animation that only advances when frames are drawn.
        frames(a);
        assertTrue(a.drawer_layout.isDrawerOpen(a.findViewById(R.id.FL_NavigationDrawer)));
        ListView lv = a.findViewById(R.id.FL_NavigationDrawer).findViewById(R.id.LV_MyList);
        // Each drawer row is a map whose "id" entry holds a string resource id, so the boxed id is
        // matched with equals rather than by position.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((Map<?, ?>) lv.getAdapter().getItem(i)).get("id").equals(id)) {
                // The click passes no view, and the position serves as the row id.
                lv.performItemClick(null, i, i);
                frames(a);
                return;
            }
        // The failure message shows the row's label instead of a bare resource number.
        fail("no drawer row " + a.getString(id));
    }

    /** Robolectric draws no frames; drawing some lets the drawer slide as on a device. */
    private static void frames(FActivity_Main a) {
        // A 1×1 bitmap is enough to draw onto, because only the act of drawing matters, not the
        // pixels.
        Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int k = 0; k < 3; k++) {
            // Each of the three rounds moves the clock by one second and then draws once, which
            // gives the slide three seconds of frames.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            a.getWindow().getDecorView().draw(frame);
        }
    }

    private static boolean hasTable(String name) {
        // sqlite_master lists every table, and the name is bound as a parameter so no quoting is
        // needed.
        Cursor c = DatabaseHelper.getInstance(null).GetWritableDatabase()
                .rawQuery("SELECT name FROM sqlite_master WHERE name=?", new String[]{name});
        boolean found = c.moveToFirst();
        // The cursor is closed before returning so each check leaves no cursor open on the shared
        // database.
        c.close();
        return found;
    }

    @Test
    public void firstStartImportsConfigIni() {
        ServerInfo s = new ServerInfo();
        s.Host = "localhost";
        s.Charset = "UTF-8";
        s.NiceName = "Imported Name";
        // Each record is its type's prefix plus the object's string form, ending in "\f\r\n",
        // which is the same layout the start-up export produces.
        StringBuilder ini = new StringBuilder("Host:" + s + "\f\r\n");
        for (String name : new String[]{"local.jobs", "local.test"}) {
            GroupInfo g = new GroupInfo(s);
            g._setNewsgroup(name);
            g.Charset = name.equals("local.test") ? "" : "UTF-8"; // an empty one ends the line with two tabs
            ini.append("Group:").append(g).append("\f\r\n");
        }
        NewsFilter f = new NewsFilter();
        f.Name = "Imported filter";
        f.Subject = "spam";
        f.From = f.Email = "";
        f.Group = "All";
        f.Execute = NewsFilter.EXEC_DELETE;
        f.EnableFlag = 1;
        ini.append("Filter:").append(f).append("\f\r\n");
        // The file goes into the config directory, which is where the launcher looks for it when
        // no server exists yet.
        Global.SaveFile(new File(Global.GetDir_Config(), "config.ini"), ini.toString());
        // the settings file that an export writes beside it
        ReadJobsTest.pref(app, R.string.pref_max_headline_fetch, 1000);
        MySettings.getInstance(null).Export_Settings();
        ReadJobsTest.pref(app, R.string.pref_max_headline_fetch, 300);

        Activity_Main a = launch();
        AlertDialog d = dialog();
        // With no server and a config.ini present, the first dialog offers the import.
        assertEquals(a.getString(R.string.str_ImportMsg), message(d));
        click(d, AlertDialog.BUTTON_POSITIVE);

        assertEquals(1, app.List_Server.size());
        assertEquals("Imported Name", app.List_Server.get(0).NiceName);
        // Both group lines become groups of the one imported server, including the one whose
        // charset field is empty.
        assertEquals(2, app.List_Server.get(0).List_MyGroup.size());
        for (GroupInfo g : app.List_Server.get(0).List_MyGroup)
            assertTrue(g.getNewsgroup(), hasTable(g.getTableName()));
        assertEquals("Imported filter", NNTPUtils.getInstance().List_NewsFilter.get(0).Name);
        assertEquals(1000, MySettings.getInstance(null).pref_max_headline_fetch);
        assertEquals(Fragment_ListGroups.class.getName(), TestApp.nextStarted(a).getStringExtra("ARG_Class"));
        // After the import the launcher hands over to the home screen and finishes itself.
        assertTrue(a.isFinishing());
    }

    @Test
    public void firstStartAddsRecommendedServerThenGroup() {
        Activity_Main a = launch();
        assertEquals(a.getString(R.string.str_DefaultServer), message(dialog()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The recommended server's host is the same string as the dialog message.
        assertEquals(a.getString(R.string.str_DefaultServer), app.List_Server.get(0).Host);
        assertEquals(a.getString(R.string.str_DefaultGroup), message(dialog()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);

        // The group is read back from the database, not from memory, to show that it was stored.
        ServerInfo s = DatabaseHelper.getInstance(null).Select_Host(null).get(0);
        assertEquals(a.getString(R.string.str_DefaultGroup), s.List_MyGroup.get(0).getNewsgroup());
        assertEquals(Fragment_ListGroups.class.getName(), TestApp.nextStarted(a).getStringExtra("ARG_Class"));
    }

    @Test
    public void decliningOpensServerManagerThenHome() {
        // The controller is kept so the launcher can later be paused and resumed.
        ActivityController<Activity_Main> c = Robolectric.buildActivity(Activity_Main.class).setup();
        // Declining the recommended server sends the user to the server manager without adding
        // anything.
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Fragment_ServerManager.class.getName(), TestApp.nextStarted(c.get()).getStringExtra("ARG_Class"));
        assertTrue(app.List_Server.isEmpty());
        // Back from the server manager, the launcher goes on to the home screen.
        c.pause().resume();
        assertEquals(Fragment_ListGroups.class.getName(), TestApp.nextStarted(c.get()).getStringExtra("ARG_Class"));
    }

    @Test
    public void startWithServersExportsConfigOnceAndOpensHome() {
        // With a server already present, the launcher neither imports nor offers anything.
        TestApp.subscribe(app, "local.jobs");
        Activity_Main a = launch();
        assertEquals(Fragment_ListGroups.class.getName(), TestApp.nextStarted(a).getStringExtra("ARG_Class"));
        File ini = new File(Global.GetDir_Config(), "config.ini");
        String text = Global.ReadFile(ini, "UTF8");
        // The exported server line is tab-separated and starts with the host and the default port
        // 119.
        assertTrue(text, text.startsWith("Host:localhost\t119\t"));
        assertTrue(text, text.contains("Group:localhost\tlocal.jobs\t"));

        // The file is overwritten; if a second start exported again, "kept" would be replaced.
        Global.SaveFile(ini, "kept");
        launch();
        // The text as read back ends in "\r\n".
        assertEquals("kept\r\n", Global.ReadFile(ini, "UTF8"));
    }

    @Test
    public void housekeepingDeletesOldCachesOncePerDay() {
        long day = 24 * 3600 * 1000L;
        long now = System.currentTimeMillis();
        // Attachment files aged 4 days are removed and those aged 2 days stay, so the attachment
        // cutoff lies between two and four days.
        File att = file(Global.GetDir_Att(), "old.jpg", now - 4 * day);
        File attNew = file(Global.GetDir_Att(), "new.jpg", now - 2 * day);
        // A temp file only one minute old is still removed.
        File temp = file(Global.GetDir_Temp(), "t.txt", now - 60000);
        // Work files aged 15 days are removed and those aged 13 days stay, and a group folder left
        // empty is removed as well.
        File work = file(new File(Global.GetDir_Work(), "local.jobs"), "1.News", now - 15 * day);
        File workNew = file(new File(Global.GetDir_Work(), "local.test"), "2.News", now - 13 * day);

        launch();
        // The clean-up runs off the main thread, so the test polls until the old files are gone.
        TestApp.waitFor(() -> !att.exists() && !temp.exists() && !work.exists());
        assertTrue(attNew.exists());
        assertTrue(workNew.exists());
        assertFalse(work.getParentFile().exists());

        // A second start on the same day leaves the cache alone.
        File att2 = file(Global.GetDir_Att(), "old2.jpg", now - 4 * day);
        launch();
        // There is nothing to wait for when nothing is deleted, so a fixed second stands in for
        // the time the clean-up would need.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        assertTrue(att2.exists());
    }

    private static File file(File dir, String name, long time) {
        dir.mkdirs();
        File f = new File(dir, name);
        Global.SaveFile(f, "x");
        // If the timestamp cannot be set, every age-based check below would be meaningless, so a
        // failure to set it fails the test.
        assertTrue(f.setLastModified(time));
        return f;
    }

    @Test
    public void settingsShowValuesAndChangeReachesMySettings() {
        FActivity_Main h = home();
        nav(h, R.string.str_Settings);
        ActivityController<Activity_Settings> c = Robolectric.buildActivity(Activity_Settings.class,
                TestApp.nextStarted(h)).setup();
        Activity_Settings s = c.get();
        ListPreference p = (ListPreference) s.findPreference(s.getString(R.string.pref_max_headline_fetch));
        // Summaries show the current value between backticks; 300 is the starting value that these
        // tests use.
        assertEquals("Fetch at most `300` headers", p.getSummary().toString());
        assertEquals("Show `Article and its replies`",
                s.findPreference(s.getString(R.string.pref_article_show_mode)).getSummary().toString());

        // The user taps the preference and picks 100 in its list.
        ListView lv = s.getListView();
        // The preference's row is found by identity, and clicking it opens its list of choices in
        // a dialog.
        for (int i = 0; i < lv.getCount(); i++)
            if (lv.getItemAtPosition(i) == p)
                lv.performItemClick(null, i, i);
        AlertDialog d = dialog();
        // The first entry in the list is 100, as the summary check below confirms.
        shadowOf(d).clickOnItem(0);
        // The dismissal the list posts to the dialog's window does not run under Robolectric.
        d.dismiss();
        idle();
        assertEquals("Fetch at most `100` headers", p.getSummary().toString());
        // The screen is taken down fully before the check, so the new value has reached MySettings
        // at the latest when the screen closes.
        c.pause().stop().destroy();
        assertEquals(100, MySettings.getInstance(null).pref_max_headline_fetch);
    }

    @Test
    public void settingsReopenedBeforeStartGoToTheStartScreen() throws Exception {
        // as when Android brings the settings screen back into a new process
        assertFalse(app.Initialize);
        // Only create runs here, because the screen is expected to finish during onCreate.
        Activity_Settings s = Robolectric.buildActivity(Activity_Settings.class).create().get();
        // the check Android makes after onCreate, which Robolectric leaves out
        java.lang.reflect.Field called = android.app.Activity.class.getDeclaredField("mCalled");
        called.setAccessible(true);
        assertTrue("super.onCreate not called", called.getBoolean(s));
        assertTrue(s.isFinishing());
        // The screen restarts the app through the launcher instead of showing settings without
        // initialisation.
        assertEquals(Activity_Main.class.getName(), TestApp.nextStarted(s).getComponent().getClassName());
    }

    @Test
    public void settingsExportAndImport() {
        FActivity_Main h = home();
        nav(h, R.string.str_Settings);
        Activity_Settings s = Robolectric.buildActivity(Activity_Settings.class, TestApp.nextStarted(h)).setup().get();
        ListPreference p = (ListPreference) s.findPreference(s.getString(R.string.pref_max_headline_fetch));
        // Export right after a change writes the value just chosen.
        p.setValue("1000");
        // Menu item 31 writes settings_vip.ini; its first "\f\r\n"-separated field is the headline
        // limit, here the value just chosen.
        shadowOf(s).clickMenuItem(31);
        String[] val = Global.ReadFile(new File(Global.GetDir_Config(), "settings_vip.ini"), "UTF8").split("\f\r\n");
        assertEquals("1000", val[0]);

        p.setValue("500");
        // 500 is applied to MySettings so that the import below has something to undo.
        MySettings.getInstance(null).Update_Settings();
        assertEquals(500, MySettings.getInstance(null).pref_max_headline_fetch);
        shadowOf(s).clickMenuItem(30);
        // Menu item 30 reads the file back and restores 1000.
        assertEquals(1000, MySettings.getInstance(null).pref_max_headline_fetch);
        assertTrue(s.isFinishing());
        // After an import the settings screen finishes and reopens itself, so it shows the
        // restored values.
        assertEquals(Activity_Settings.class.getName(), TestApp.nextStarted(s).getComponent().getClassName());
    }

    @Test
    public void aboutShowsVersion() {
        FActivity_Main h = home();
        nav(h, R.string.str_About);
        Activity_About a = Robolectric.buildActivity(Activity_About.class, TestApp.nextStarted(h)).setup().get();
        // The about page is HTML loaded with loadDataWithBaseURL; the shadow keeps the last data
        // that was loaded.
        String page = shadowOf((WebView) a.findViewById(R.id.WV_View)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Version 1.0<"));
        // The page links the current theme's CSS from the app's assets.
        assertTrue(page, page.contains("file:///android_asset/" + MyTheme.getInstance(null).Theme_CssName));
    }

    @Test
    public void drawerTogglesAutoRotate() {
        FActivity_Main h = home();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, MySettings.getInstance(null).pref_ScreenOrientation);
        nav(h, R.string.str_ScreenRotate);
        // The first tap switches from sensor to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, MySettings.getInstance(null).pref_ScreenOrientation);
        // The new orientation is applied to the running screen, which stays open.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, h.getRequestedOrientation());
        assertFalse(h.isFinishing());
        // Reloading from storage still gives portrait, so the choice was saved as well as applied.
        MySettings.getInstance(null).Update_Settings();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, MySettings.getInstance(null).pref_ScreenOrientation);

        nav(h, R.string.str_ScreenRotate);
        // A second tap switches back to sensor.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, h.getRequestedOrientation());
    }

    @Test
    public void drawerSwapsThemeAndReopensHome() {
        FActivity_Main h = home();
        boolean light = MyTheme.getInstance(null).isTheme_Light();
        nav(h, R.string.str_Theme);
        // Swapping the theme finishes home, because a theme only takes effect on a newly created
        // activity.
        assertTrue(h.isFinishing());
        assertEquals(!light, MyTheme.getInstance(null).isTheme_Light());
        Intent i = TestApp.nextStarted(h);
        assertEquals(Fragment_ListGroups.class.getName(), i.getStringExtra("ARG_Class"));
        FActivity_Main h2 = Robolectric.buildActivity(FActivity_Main.class, i).setup().get();
        // The reopened home screen is created with the new theme's resource id.
        assertEquals(MyTheme.getInstance(null).Theme_ID, (int) shadowOf(h2).callGetThemeResId());
    }

    @Test
    public void drawerOpensScreensAndStore() {
        FActivity_Main h = home();
        nav(h, R.string.str_GroupManager);
        assertEquals(Fragment_ServerManager.class.getName(), TestApp.nextStarted(h).getStringExtra("ARG_Class"));
        // Tapping a row also closes the drawer.
        assertFalse(h.drawer_layout.isDrawerOpen(h.findViewById(R.id.FL_NavigationDrawer)));
        nav(h, R.string.str_FilterManager);
        assertEquals(Fragment_FilterManager.class.getName(), TestApp.nextStarted(h).getStringExtra("ARG_Class"));
        nav(h, R.string.str_Settings);
        assertEquals(Activity_Settings.class.getName(), TestApp.nextStarted(h).getComponent().getClassName());
        nav(h, R.string.str_About);
        assertEquals(Activity_About.class.getName(), TestApp.nextStarted(h).getComponent().getClassName());
        nav(h, R.string.str_Upgrade);
        Intent store = TestApp.nextStarted(h);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The upgrade row opens the store page through a market: URI.
        assertEquals("market://details?id=net.velterix.NewsReader", store.getDataString());
        assertFalse(h.isFinishing());
    }

    @Test
    public void drawerExitEndsTheApp() {
        FActivity_Main h = home();
        // System.exit would end the test JVM, so a SecurityManager turns the exit into an
        // exception that the test can catch.
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            nav(h, R.string.str_Exit);
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The previous manager is restored even if the assertions fail.
            System.setSecurityManager(old);
        }
        // The screen is finished before exit is called.
        assertTrue(h.isFinishing());
    }

    @Test
    public void paidVersionDialogOnlyOpensStore() {
        Activity_Main m = launch();
        // Declining means the intent that follows opens the server manager inside FActivity_Main.
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        Intent i = TestApp.nextStarted(m);
        // Offered on about one screen start in 16 (the clock decides): open the screen until it is.
        AlertDialog d = null;
        FActivity_Main a = null;
        // With a one-in-16 chance per try, 500 tries all miss with probability (15/16)^500, about
        // e^-32.
        for (int n = 0; n < 500 && d == null; n++) {
            ActivityController<FActivity_Main> c = Robolectric.buildActivity(FActivity_Main.class, i).create();
            a = c.get();
            // An older dialog may still be the latest one, so the dialog must be showing and must
            // carry the paid-version message.
            if (dialog() != null && dialog().isShowing()
                    && message(dialog()).equals(a.getString(R.string.str_PaidMessage)))
                d = dialog();
            else
                c.destroy();
        }
        assertNotNull(d);
        click(d, AlertDialog.BUTTON_POSITIVE);
        Intent store = TestApp.nextStarted(a);
        assertEquals("market://details?id=net.velterix.NewsReader", store.getDataString());
        // Opening the store leaves the screen open.
        assertFalse(a.isFinishing());
    }
}
