package com.velterix.ui;

import android.app.AlertDialog;
import android.widget.TextView;

import com.velterix.TestApp;
import com.velterix.lib.CMyApp;
import com.velterix.ui.activity.Activity_Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;

/**
 * The app's start in its host here: the launcher activity through the real CMyApp, with the real
 * NewsService bound as Android binds it. Prints the screen it reached (README: how to start).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartTest {
    @Test
    public void launcherReachesFirstScreen() {
        CMyApp app = TestApp.start();
        assertNotNull(app.MyService);
        Activity_Main a = Robolectric.buildActivity(Activity_Main.class).setup().get();
        assertTrue(app.Initialize);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String message = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        System.out.println("Reached " + a.getClass().getSimpleName() + ", " + a.getString(
                net.velterix.newsgroup.R.string.str_Recommend) + ": " + message);
        assertEquals(a.getString(net.velterix.newsgroup.R.string.str_DefaultServer), message);
    }
}
