/*
 * Shows the about page in a WebView. The page comes from the about.html asset, used as a format
 * template that receives the theme's CSS name and the app version. If reading or formatting fails,
 * an empty page is shown.
 */
package com.velterix.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

import com.velterix.lib.Global;
import com.velterix.lib.Licensing;
import com.velterix.lib.MyTheme;
import com.velterix.ui.FActivity_Base;

import net.velterix.newsgroup.R;

public class Activity_About extends FActivity_Base {
    WebView WV_View;

    @Override
    public void onMyCreate(Bundle savedInstanceState) {
        super.SetLayoutResID(R.layout.activity_webview);
        super.onMyCreate(savedInstanceState);
        mActionBar.setTitle(R.string.str_About);
        SetMyTitle(R.string.str_app_name);

        WV_View = (WebView) findViewById(R.id.WV_View);
        WV_View.setBackgroundColor(Color.TRANSPARENT);
        WV_View.setScrollbarFadingEnabled(true);
        WV_View.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        String body = "";
        try {
            String template = Global.GetString(this.getAssets().open("about.html"));
            body = String.format("", Licensing.getInstance(this).GetAppVersion());
            // The first format argument is the theme's CSS name and the second is the app version,
            // so the placeholders in about.html must expect them in that order.
            body = String.format(template, MyTheme.getInstance(this).Theme_CssName, Licensing.getInstance(this).GetAppVersion());
        } catch (Exception e) {
            body = "";
        }
        // Loading with the work directory as base URL lets relative references inside the page
        // resolve against files stored there.
        String path = "file:///" + Global.GetDir_Work();
        WV_View.loadDataWithBaseURL(path, body, "text/html", "utf-8", null);
    }
}
