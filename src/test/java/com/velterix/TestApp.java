package com.velterix;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import androidx.test.platform.app.InstrumentationRegistry;

import com.velterix.lib.CMyApp;
import com.velterix.lib.DatabaseHelper;
import com.velterix.lib.Global;
import com.velterix.lib.GroupInfo;
import com.velterix.lib.Licensing;
import com.velterix.lib.MySettings;
import com.velterix.lib.MyTheme;
import com.velterix.lib.NNTPUtils;
import com.velterix.lib.ServerInfo;
import com.velterix.ui.NewsService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part that Robolectric leaves out: binds the real NewsService to the real CMyApp
 * the way Android does. Test classes using it carry {@code @LazyApplication(LazyApplication.LazyLoad.ON)}
 * so the application is created only here, after the binding is registered.
 */
public final class TestApp {
    private TestApp() {
    }

    public static CMyApp start() {
        try {
            // A new test is a new app process: drop what the previous test's app left in statics.
            for (Class<?> c : new Class<?>[]{DatabaseHelper.class, MySettings.class, MyTheme.class, Licensing.class})
                forget(c, "single");
            forget(Global.class, "external_SDCard");
            forget(Global.class, "toast");
            NewsService service = new NewsService();
            Intent intent = new Intent("VelteRix.NewsGroup").setPackage("net.velterix.newsgroup");
            ShadowInstrumentation instrumentation = shadowOf(InstrumentationRegistry.getInstrumentation());
            Method bind = ShadowInstrumentation.class.getDeclaredMethod(
                    "setComponentNameAndServiceForBindServiceForIntent", Intent.class, ComponentName.class, IBinder.class);
            bind.setAccessible(true);
            bind.invoke(instrumentation, intent, new ComponentName("net.velterix.newsgroup", NewsService.class.getName()),
                    service.onBind(intent));
            CMyApp app = (CMyApp) RuntimeEnvironment.getApplication();
            ServiceController.of(service, intent).create();
            ShadowLooper.idleMainLooper();
            return app;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void forget(Class<?> c, String field) throws ReflectiveOperationException {
        java.lang.reflect.Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Adds the local news server and subscribes its group, as Fragment_ServerInfo and Fragment_GroupManager do. */
    public static GroupInfo subscribe(CMyApp app, String group) {
        ServerInfo s = new ServerInfo();
        s.Host = "localhost";
        s.Charset = "UTF-8";
        s.NiceName = "Tester";
        s.Email = "tester@example.com";
        DatabaseHelper.getInstance(app).Update_Host(s);
        app.Update_ListServer();
        s = app.List_Server.get(0);
        GroupInfo g = null;
        for (GroupInfo c : NNTPUtils.getInstance().NNTP_Get_ListAllGroups(s, group))
            if (c.getNewsgroup().equals(group))
                g = c;
        app.AddTo_MyGroups(g);
        app.Update_ListServer();
        return app.List_Server.get(0).List_MyGroup.get(0);
    }

    /** Posts a raw article (header lines, blank line, body) to the local server through the app's own NNTPUtils. */
    public static void post(String article) {
        ServerInfo s = new ServerInfo();
        s.Host = "localhost";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = article.replace("\r\n", "\n").replace("\n", "\r\n").getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
        String r = NNTPUtils.getInstance().NNTP_Post(s, out);
        if (!r.equals("Success"))
            throw new AssertionError(r);
    }

    /** A text unique to this run, to tell this test's articles from earlier ones on the server. */
    public static String unique(String word) {
        return word + System.nanoTime();
    }

    /** Runs the main looper until cond holds, letting the service's worker threads finish. */
    public static void waitFor(java.util.function.BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 30000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activity the given one started last, as Android would start it. */
    public static Intent nextStarted(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }
}
