package com.velterix.ui;

import com.velterix.TestApp;
import com.velterix.lib.CMyApp;
import com.velterix.lib.DatabaseHelper;
import com.velterix.lib.GroupInfo;
import com.velterix.lib.NNTPUtils;
import com.velterix.ui.activity.Activity_Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartTest {
    @Test
    public void launcherReachesFirstScreen() {
        CMyApp app = TestApp.start();
        assertNotNull(app.MyService);
        Activity_Main a = Robolectric.buildActivity(Activity_Main.class).setup().get();
        assertTrue(app.Initialize);
        GroupInfo g = TestApp.subscribe(app, "local.test");
        String subj = TestApp.unique("Hello ");
        TestApp.post("Newsgroups: local.test\nFrom: A <a@example.com>\nSubject: " + subj + "\n\nbody\n");
        assertTrue(NNTPUtils.getInstance().NNTPUpdate_NewsTree(g, 300, 360));
        DatabaseHelper.getInstance(null).GetCount_FromGroup(g);
        System.out.println("count " + g.Count_Sub + " " + g.Count_Notread);
        assertTrue(g.Count_Sub > 0);
    }
}
