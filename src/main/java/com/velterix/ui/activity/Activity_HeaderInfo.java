/*
 * Lists every header line of the article passed in through myApp.tmpObject as name/value rows, and
 * decodes the values with a charset the user picks from the action bar navigation list. Once the
 * service connects, UpdateHeader reads the headers from the stored news file and caches them on
 * the article. On its first run it also builds the charset list, with the article's charset
 * preselected, and each later pick runs UpdateHeader again. OK saves a changed charset to the
 * article and the database. Another menu item starts a filter built from the article's sender and
 * subject.
 */
package com.velterix.ui.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velterix.lib.DatabaseHelper;
import com.velterix.lib.Global;
import com.velterix.lib.News;
import com.velterix.lib.NewsFilter;
import com.velterix.ui.FActivity_Base;
import com.velterix.ui.Fragment_Base;
import com.velterix.ui.fragment.Fragment_FilterInfo;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import net.velterix.newsgroup.R;

import org.apache.commons.net.nntp.Article;

public class Activity_HeaderInfo extends FActivity_Base {
    /**
     * Display names of the registered charsets, in navigation order, so a navigation position
     * indexes straight into this list; it stays empty until the first UpdateHeader fills it.
     */
    List<String> List_Spinner = new ArrayList<>();
    /**
     * The charset currently chosen; after the first UpdateHeader pass it holds the article's
     * stored charset, then whatever the user picks.
     */
    String mCharset = "";
    /**
     * Article taken from myApp.tmpObject; it stays null when that object is not exactly an
     * Article, and onServiceConnected then closes the activity.
     */
    Article aTmp;
    private ListView LV_classify;
    ArrayList<HashMap<String, Object>> listItem;
    SimpleAdapter listItemAdapter;

    @Override
    public void onMyCreate(Bundle savedInstanceState) {
        super.SetLayoutResID(R.layout.activity_listview);
        super.onMyCreate(savedInstanceState);
        SwipeRefreshLayout mSwipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeContainer.setEnabled(false);

        listItem = new ArrayList<>();
        LV_classify = (ListView) findViewById(R.id.LV_MyList);
        listItemAdapter = new SimpleAdapter(this, listItem,
                R.layout.mlist_item_headerinfo,
                new String[]{"Name", "Value"},
                new int[]{R.id.TV_Title, R.id.TV_Info});
        LV_classify.setAdapter(listItemAdapter);
        LV_classify.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Name keeps its colon, so joining the two rebuilds the header line, e.g.
                // "Subject:" + " Hi" gives "Subject: Hi"; returning false leaves the long press
                // unconsumed.
                cmb.setText(listItem.get(i).get("Name").toString() + listItem.get(i).get("Value").toString());
                Global.showTextToast(Activity_HeaderInfo.this, R.string.str_CopyToClipboard);
                return false;
            }
        });
        mActionBar.setTitle(R.string.str_HeaderInfo);
        SetMyTitle(R.string.str_HeaderInfo);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case Global.MENU_ID_OK:
                // The article is flagged and written to the database only when the chosen charset
                // differs from the stored one; either way the activity closes.
                if (!mCharset.equals(aTmp.Charset)) {
                    aTmp.hasChange = true;
                    aTmp.Charset = mCharset;
                    DatabaseHelper.getInstance(null).UpdateCharset_Article(aTmp);
                }
                finish();
                break;
            // Stores the prefilled filter in myApp.Cur_NewsFilter before starting the activity
            // that hosts Fragment_FilterInfo in single-pane mode.
            case 1:
                NewsFilter newFilter = new NewsFilter();
                newFilter.From = aTmp.getFrom(3);
                newFilter.Subject = aTmp.getSubject();
                newFilter.SetEnableFlag(true, true, false);
                newFilter.Name = "New Filter";
                myApp.Cur_NewsFilter = newFilter;
                startActivity(StartNewActivity(Fragment_FilterInfo.class.getName(), "", Fragment_Base.FLAG_SinglePane));
                break;
            default:
                break;
        }
        // Both handled ids still fall through to the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuItem item;
        // Item ids 1 and MENU_ID_OK must match the cases in onOptionsItemSelected.
        item = AddMenuItem(menu, 1, 0, R.string.str_CreateFilter, MenuItem.SHOW_AS_ACTION_NEVER);

        item = AddMenuItem(menu, Global.MENU_ID_OK, 1, R.string.str_OK, MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ok);
        return true;
    }

    @Override
    public void onServiceConnected() {
        UpdateHeader(mCharset);
        if (aTmp == null)
            finish();
    }

    private void UpdateHeader(String Charset) {
        // The exact class is compared, so a subclass of Article is rejected like any other object
        // and leaves aTmp unchanged.
        if (myApp.tmpObject.getClass().equals(Article.class)) {
            aTmp = (Article) myApp.tmpObject;
        } else {
            return;
        }
        // Headers are parsed only on first view and cached on the article, so later charset
        // switches reuse them; if LoadFile_News returns false or throws before the list is
        // created, the field stays null and the next call tries again.
        if (aTmp.AllHeaderLines == null) {
            try {
                News news = new News(myApp);
                if (news.LoadFile_News(aTmp)) {
                    aTmp.AllHeaderLines = new ArrayList<>();
                    Enumeration<String> en = news.mime.getAllHeaderLines();
                    String Line;
                    if (en != null) {
                        while (en.hasMoreElements()) {
                            Line = en.nextElement();
                            aTmp.AllHeaderLines.add(Line);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
        listItem.clear();
        if (aTmp.AllHeaderLines != null) {
            for (String Line : aTmp.AllHeaderLines) {
                // Lines without a colon are dropped, and the split is at the first colon, e.g.
                // "Subject: Re: x" gives "Subject:" and " Re: x".
                int pos = Line.indexOf(':');
                if (pos != -1) {
                    String strName = Line.substring(0, pos + 1);
                    String strValue = Line.substring(pos + 1);
                    // Each pass decodes from the raw cached line, so switching charsets repeatedly
                    // never compounds conversions.
                    strValue = Global.ReEncode(strValue, Charset);
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("Name", strName);
                    map.put("Value", strValue);
                    listItem.add(map);
                }
            }
        }
        listItemAdapter.notifyDataSetChanged();
        // Only the first pass builds the navigation list; later passes come from
        // onNavigationItemSelected and must not rebuild the list while the user is choosing.
        if (List_Spinner.size() == 0) {
            mCharset = aTmp.Charset;
            GetAllCharSets(mCharset);
        }
    }

    private void GetAllCharSets(String CharsetName) {
        List_Spinner.clear();
        int sel = 0;
        // Fallback used when Charset.forName throws, as it does for a null, malformed or
        // unsupported name.
        String curCharset = "ISO-8859-1";
        try {
            curCharset = Charset.forName(CharsetName).displayName();
        } catch (Exception ignored) {
        }
        // i counts only registered charsets, so it matches positions in List_Spinner; with no
        // match sel stays 0 and the first entry is selected.
        int i = 0;
        for (Charset value : Charset.availableCharsets().values()) {
            if (value.isRegistered()) {
                List_Spinner.add(value.displayName());
                if (value.displayName().equals(curCharset)) {
                    sel = i;
                }
                i++;
            }
        }
        setListNavigation(List_Spinner.toArray(new String[0]), sel);
        mActionBar.setDisplayShowTitleEnabled(true);
    }

    @Override
    public boolean onNavigationItemSelected(int i, long l) {
        // The display name is used both for decoding and as the value later saved to the article
        // on OK.
        mCharset = List_Spinner.get(i);
        UpdateHeader(mCharset);
        return true;
    }
}
