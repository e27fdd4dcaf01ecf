/*
 * Lets the user manage NNTP servers and choose groups for each server. The spinner lists each
 * saved server's host and then a final "add server" entry, and the selected index is kept in the
 * app as Index_ServerSelected. ListServer_Refresh rebuilds the spinner, the keyword box and the
 * list from that index. The add-server entry puts the screen in server mode: the box takes a host
 * and the list shows servers. A real server puts it in group mode: the box takes a filter and the
 * list shows that server's groups. The refresh button either fetches matching groups in the
 * background with Update_List_AllGroup or tests a new host with Test_Server, whose success opens
 * the server info screen.
 */
package com.velterix.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.velterix.lib.Adapter_Object;
import com.velterix.lib.CMyApp;
import com.velterix.lib.DatabaseHelper;
import com.velterix.lib.Global;
import com.velterix.lib.GroupInfo;
import com.velterix.lib.MyTheme;
import com.velterix.lib.NNTPUtils;
import com.velterix.lib.ServerInfo;
import com.velterix.ui.activity.FActivity_Main;
import com.velterix.ui.fragment.Fragment_ServerInfo;

import java.util.ArrayList;
import java.util.List;

import net.velterix.newsgroup.R;

import org.apache.commons.net.nntp.NNTPClient;

public class Activity_NewsGroups_Add extends Activity {

    Button BT_Refresh;
    EditText ET_KeyWord;

    LinearLayout LL_Filter;

    /**
     * Prefilled texts for the keyword box. The handlers compare the box against these to tell
     * whether the user has typed anything yet.
     */
    private static final String DefaultHost = "news.YourUsenetHost";
    private static final String DefaultFilter = "For example:alt.books";

    /**
     * Backs Adapter_Spinner. It holds one host per server plus the add-server label, so the last
     * index equals List_Server.size().
     */
    private List<String> List_Spinner = new ArrayList<String>();
    private Spinner SP_Select;
    private ArrayAdapter<String> Adapter_Spinner;

    TextView TV_Title;
    TextView TV_Answer;
    ProgressBar PB_ProgressBar;
    ImageButton IB_Setup;

    TextView TV_TopInfo;

    /**
     * Filter handed to NNTP_Get_ListAllGroups. The refresh click sets it to the lower-cased box
     * text, or to empty when the box still shows DefaultFilter.
     */
    String strKeyWord = "MyGroups";

    private NewsService MyService = null;
    private CMyApp myApp;

    boolean isBackEnable = true;

    Adapter_Object listItemAdapter; // ListView 的adapter

    private ListView LV_classify;

    private ServiceConnection conn = new ServiceConnection() { // 服务连接
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MyService = ((NewsService.MyBinder) service).getService();

            // The first fill of the screen happens here. On first start onResume runs while
            // MyService is still null, so it skips the refresh.
            ListServer_Refresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            MyService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApp = (CMyApp) getApplication();

        // 设置主题对话框风格
        setTheme(MyTheme.getInstance(this).Theme_ID);

        // Android requires requestWindowFeature before setContentView; setFeatureInt below must
        // come after it.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);// 设置对话框标题为自定义
        setContentView(R.layout.activity_newsgroup_select);

        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.layout_title);

        IB_Setup = (ImageButton) findViewById(R.id.IB_Function);
        IB_Setup.setBackgroundResource(R.drawable.bt_ok);
        IB_Setup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity_NewsGroups_Add.this.finish();
            }
        });
        ImageButton IB_LogoImg = (ImageButton) findViewById(R.id.IB_LogoImg);
        IB_LogoImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity_NewsGroups_Add.this.finish();
            }
        });

        PB_ProgressBar = (ProgressBar) this.findViewById(R.id.PB_ProgressBar);

        ET_KeyWord = (EditText) findViewById(R.id.ET_KeyWord);
        BT_Refresh = (Button) findViewById(R.id.BT_Refresh);
        BT_Refresh.setOnClickListener(OnClick_Refresh);

        TV_TopInfo = (TextView) findViewById(R.id.TV_TopInfo);
        TV_Answer = (TextView) findViewById(R.id.TV_Answer);

        LL_Filter = (LinearLayout) findViewById(R.id.LL_Filter);

        SP_Select = (Spinner) findViewById(R.id.SP_Select);
        // The spinner itself stays hidden. BT_Drop opens its drop-down through performClick.
        SP_Select.setVisibility(View.INVISIBLE);
        Adapter_Spinner = new ArrayAdapter<String>(Activity_NewsGroups_Add.this,
                android.R.layout.simple_spinner_item, List_Spinner);
        Adapter_Spinner.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);

        SP_Select.setAdapter(Adapter_Spinner);
        SP_Select.setOnItemSelectedListener(SpinnerOnItemSelected);

        TV_Title = (TextView) findViewById(R.id.TV_Title);
        Button BT_Drop = (Button) findViewById(R.id.BT_Drop);
        BT_Drop.setVisibility(View.VISIBLE);
        BT_Drop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SP_Select.performClick();
            }
        });
        Button BT_Import = (Button) findViewById(R.id.BT_Import);
        BT_Import.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myApp.Import_Config()) {
                    // 0xffff (65535) is above any server count, so ListServer_Refresh clamps it to
                    // List_Server.size() and the add-server entry is selected. For example, with 3
                    // servers it becomes 3, the last spinner entry.
                    myApp.Index_ServerSelected = 0xffff;
                    ListServer_Refresh();
                    Global.showTextToast(Activity_NewsGroups_Add.this,
                            R.string.str_Success);

                } else {
                    Global.showTextToast(Activity_NewsGroups_Add.this,
                            R.string.str_Failure);
                }
            }
        });
        Button BT_Export = (Button) findViewById(R.id.BT_Export);
        BT_Export.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myApp
                        .Export_Config()) {
                    Global.showTextToast(Activity_NewsGroups_Add.this,
                            R.string.str_Success);

                } else {
                    Global.showTextToast(Activity_NewsGroups_Add.this,
                            R.string.str_ImportFailure);
                }
            }
        });

        LV_classify = (ListView) this.findViewById(R.id.LV_MyList);
        LV_classify.setOnItemClickListener(Classify_OnClick);
        LV_classify.setOnItemLongClickListener(Classify_OnLongClick);

        listItemAdapter = new Adapter_Object(this, R.layout.mlist_item_news,// ListItem的XML实现
                R.id.TV_Name, R.id.TV_From, R.id.IV_State, R.id.TV_Info,
                R.id.TV_Date, R.id.IV_Watch);

        LV_classify.setAdapter(listItemAdapter);

        // BIND_AUTO_CREATE starts the service if it is not running; the binder arrives later in
        // conn.onServiceConnected.
        if (MyService == null) {
            // 启动后台服务,通过Intent
            Intent intent_s = new Intent();
            intent_s.setAction("VelteRix.NewsGroup");
            // a service is bound by an explicit intent
            intent_s.setPackage(getPackageName());
            bindService(intent_s, conn, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Later resumes refresh here, which picks up servers or groups changed on other screens.
        if (MyService != null)
            ListServer_Refresh();
    }

    /**
     * 刷新列表
     */
    private void ListServer_Refresh() {
        // The listener is detached so that setSelection below cannot fire SpinnerOnItemSelected,
        // which would call this method again. It is reattached near the end.
        SP_Select.setOnItemSelectedListener(null);

        List_Spinner.clear();
        for (ServerInfo s : myApp.List_Server)
            List_Spinner.add(s.Host);
        List_Spinner.add(getResources().getString(R.string.str_AddServer));

        Adapter_Spinner.notifyDataSetChanged();

        // The stored index can exceed the list after a server is deleted or a config is imported.
        // A value equal to size() means the add-server entry, so larger values are pulled down to
        // it.
        if (myApp.Index_ServerSelected > myApp.List_Server
                .size())
            myApp.Index_ServerSelected = myApp.List_Server
                    .size();
        SP_Select.setSelection(myApp.Index_ServerSelected, true);

        // Server mode: the add-server entry is selected.
        if (myApp.Index_ServerSelected >= myApp.List_Server
                .size()) {
            TV_TopInfo.setText(R.string.str_ServerHost);
            ET_KeyWord.setText(DefaultHost);
            // These listeners replace the ones set by earlier refreshes. When the box still holds
            // DefaultHost, it becomes "news." and the cursor goes to 5, just after the dot.
            ET_KeyWord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ET_KeyWord.getText().toString().equals(DefaultHost)) {
                        ET_KeyWord.setText("news.");
                        ET_KeyWord.setSelection(5);
                    }
                }
            });
            ET_KeyWord.setOnFocusChangeListener(
                    new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus && ET_KeyWord.getText().toString()
                                    .equals(DefaultHost)) {
                                ET_KeyWord.setText("news.");
                                ET_KeyWord.setSelection(5);
                            }
                        }
                    });

            TV_Answer.setText(getString(R.string.str_Server_Exist,
                    myApp.List_Server.size()));

            // The list shows the servers in List_Server order, so a list position is also a
            // List_Server index, as Classify_OnClick relies on.
            listItemAdapter.SetList_ServerInfo(myApp.List_Server);

        } else {
            // Group mode: the index is below size(), so get() is in range.
            ServerInfo s = myApp.List_Server
                    .get(myApp.Index_ServerSelected);

            TV_TopInfo.setText(R.string.str_Info_GroupFilter);
            ET_KeyWord.setText(DefaultFilter);
            ET_KeyWord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ET_KeyWord.getText().toString().equals(DefaultFilter)) {
                        ET_KeyWord.setText("");
                    }
                }
            });
            ET_KeyWord.setOnFocusChangeListener(
                    new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus && ET_KeyWord.getText().toString()
                                    .equals(DefaultFilter)) {
                                ET_KeyWord.setText("");
                            }
                        }
                    });

            // The count shown is the number of groups already chosen for this server.
            TV_Answer.setText(getString(R.string.str_Group_Exist,
                    s.List_MyGroup.size()));

            listItemAdapter.SetList_GroupInfo(s.List_MyGroup);
        }
        // One notify covers either list that was just set.
        listItemAdapter.notifyDataSetChanged();

        SP_Select.setOnItemSelectedListener(SpinnerOnItemSelected);
        // List_Spinner has size()+1 entries, so the clamped index is always a valid position here.
        TV_Title.setText(List_Spinner.get(myApp.Index_ServerSelected));
    }

    @Override
    protected void onDestroy() {
        unbindService(conn);
        super.onDestroy();
    }

    /**
     * Takes a host and a port string, tries to connect with a 5-second timeout, and disconnects
     * again. It returns "Success" or the exception text, and onPostExecute branches on that
     * string.
     */
    private class Test_Server extends AsyncTask<String, Object, String> {

        @Override
        protected void onPreExecute() {
            IB_Setup.setVisibility(View.INVISIBLE);
            PB_ProgressBar.setVisibility(View.VISIBLE);
            BT_Refresh.setEnabled(false);
        }

        String Host = null;
        int port = ServerInfo.DEFAULT_PORT;

        @Override
        protected String doInBackground(String... params) {
            Host = params[0];
            try {
                // A port that cannot be parsed falls back to ServerInfo.DEFAULT_PORT instead of
                // failing the test.
                port = Global.GetInteger(params[1]);
            } catch (Exception e) {
                port = ServerInfo.DEFAULT_PORT;
            }

            String oneLine;
            boolean ping = true;

            NNTPClient client = new NNTPClient();
            try {
                client.setConnectTimeout(5000);
                client.connect(Host, port);
            } catch (Exception e) {
                e.printStackTrace();
                // the socket may be open when the greeting failed
                try { client.disconnect(); } catch (Exception e2) { }
                oneLine = e.toString();
                return oneLine;
            }
            try {
                if (client.isConnected())
                    client.disconnect();

                oneLine = ping ? "Success" : "Ping Fail";
            } catch (Exception e) {
                e.printStackTrace();
                oneLine = e.toString();
            }
            return oneLine;
        }

        @Override
        protected void onProgressUpdate(Object... value) {
        }

        @Override
        protected void onPostExecute(String err) {
            PB_ProgressBar.setVisibility(View.INVISIBLE);
            IB_Setup.setVisibility(View.VISIBLE);
            BT_Refresh.setEnabled(true);

            // Any result other than the literal "Success" is an exception text and is shown in the
            // dialog.
            if (err.equals("Success")) {
                // The new host is not saved here. Its "host:port" string goes as ARG_Value to
                // Fragment_ServerInfo, hosted by FActivity_Main.
                myApp.Cur_ServerInfo = null;

                Intent intent = new Intent();
                intent.putExtra("ARG_Class", Fragment_ServerInfo.class.getName());
                intent.putExtra("ARG_Value", Host + ":" + port);
                intent.setClass(Activity_NewsGroups_Add.this,
                        FActivity_Main.class);
                startActivity(intent);

            } else {
                new AlertDialog.Builder(Activity_NewsGroups_Add.this)
                        .setTitle(R.string.str_ConnentFail).setMessage(err)
                        .setPositiveButton(R.string.str_OK, null).show();
            }
        }
    }

    /**
     * Shared by the refresh click, which clears it; by the background fetch, which fills it; and
     * by onPostExecute, which shows it.
     */
    private ArrayList<GroupInfo> tmpGroupList = null;

    private class Update_List_AllGroup
            extends
                AsyncTask<String, Object, Integer> {
        @Override
        protected void onPreExecute() {
            IB_Setup.setVisibility(View.INVISIBLE);
            PB_ProgressBar.setVisibility(View.VISIBLE);
            BT_Refresh.setEnabled(false);

            TV_Answer.setText(R.string.str_Updating);
        }

        @Override
        protected Integer doInBackground(String... params) {
            // The server is looked up again through Index_ServerSelected on the background thread,
            // not from the host passed in params.
            ServerInfo s = myApp.List_Server
                    .get(myApp.Index_ServerSelected);
            tmpGroupList = NNTPUtils.getInstance().NNTP_Get_ListAllGroups(s,
                    strKeyWord);
            return 0;
        }

        @Override
        protected void onProgressUpdate(Object... value) {
        }

        @Override
        protected void onPostExecute(Integer err) {

            // onPostExecute runs on the UI thread, so the adapter and views can be updated here.
            listItemAdapter.SetList_GroupInfo(tmpGroupList);
            listItemAdapter.notifyDataSetChanged();

            TV_Answer.setText(
                    getString(R.string.str_Group_Exist, tmpGroupList.size()));

            PB_ProgressBar.setVisibility(View.INVISIBLE);
            IB_Setup.setVisibility(View.VISIBLE);
            BT_Refresh.setEnabled(true);
        }
    }

    // ------------------------监听----------------------------
    private View.OnClickListener OnClick_Refresh = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The last adapter entry is the add-server label. For example, with 2 servers the
            // count is 3 and max is 2: positions 0 and 1 fetch groups, and position 2 adds a
            // server.
            int position = SP_Select.getSelectedItemPosition();

            int max = Adapter_Spinner.getCount() - 1;
            if (position < max) {
                ServerInfo s = myApp.List_Server
                        .get(position);

                strKeyWord = ET_KeyWord.getText().toString().toLowerCase();
                if (strKeyWord.equalsIgnoreCase(DefaultFilter))
                    strKeyWord = "";

                // Empties the list right away so groups from an earlier fetch do not stay visible
                // while the new one runs.
                tmpGroupList = null;

                listItemAdapter.SetList_GroupInfo(tmpGroupList);
                listItemAdapter.notifyDataSetChanged();

                new Update_List_AllGroup().execute(s.Host);

            } else {// Add Server

                String s = ET_KeyWord.getText().toString().trim();

                // Text of 5 characters or fewer, such as the bare "news." prefix, is ignored.
                // ":119" is appended so split always yields a port. For example, "news.abc"
                // becomes "news.abc:119", giving port "119", while "news.abc:563" becomes
                // "news.abc:563:119", giving ss[1] = "563".
                if (s.length() > 5) {
                    s = s + ":119";
                    String[] ss = s.split(":");
                    String Host = ss[0];
                    String Port = ss[1];
                    new Test_Server().execute(Host, Port);
                }
            }
        }
    };

    private AdapterView.OnItemSelectedListener SpinnerOnItemSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                int position, long id) {
            // Stored in the app so the choice is kept across refreshes and screens.
            myApp.Index_ServerSelected = position;
            // Rebuilds the keyword box, the list and the title for the new selection, and switches
            // between server mode and group mode.
            ListServer_Refresh();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private AdapterView.OnItemLongClickListener Classify_OnLongClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                int position, long id) {

            // Only server items react, and only after the dialog is confirmed. The server is
            // deleted from the database and from List_Server, then the screen is rebuilt.
            final Object obj = listItemAdapter.getItem(position);
            // 长按列表项
            if (obj.getClass() == ServerInfo.class) {
                final ServerInfo s = (ServerInfo) obj;
                new AlertDialog.Builder(Activity_NewsGroups_Add.this)
                        .setTitle(R.string.str_Warning)
                        .setMessage(getResources().getString(
                                R.string.str_ReMove_Message, s.Host))
                        .setPositiveButton(R.string.str_OK,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        DatabaseHelper.getInstance(null).Delete_Host(
                                                s);
                                        myApp.List_Server
                                                .remove(s);
                                        ListServer_Refresh();
                                    }
                                })
                        .setNegativeButton(R.string.str_Cancel, null).show();

                return true;
            }

            // Returning true consumes the long press, so no item click follows it for any item
            // type.
            return true;
        }
    };

    private AdapterView.OnItemClickListener Classify_OnClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            Object obj = listItemAdapter.getItem(position);
            // In server mode, list positions match List_Server indexes, so the clicked server is
            // taken from the app list. Its host and port go to the server info screen.
            if (obj.getClass() == ServerInfo.class) {
                myApp.Cur_ServerInfo = myApp.List_Server
                        .get(position);

                Intent intent = new Intent();
                intent.putExtra("ARG_Class", Fragment_ServerInfo.class.getName()).putExtra("ARG_Value", myApp.Cur_ServerInfo.Host + ":" + myApp.Cur_ServerInfo.Port);
                intent.setClass(Activity_NewsGroups_Add.this,
                        FActivity_Main.class);
                startActivity(intent);
            }
            // Toggles group membership through the app and mirrors the change in isMyGroup. The
            // notify then redraws the item's state.
            if (obj.getClass() == GroupInfo.class) {
                GroupInfo g = (GroupInfo) obj;

                if (g.isMyGroup) {
                    myApp.RemoveFor_MyGroups(g);
                    g.isMyGroup = false;
                } else {
                    myApp.AddTo_MyGroups(g);
                    g.isMyGroup = true;
                }
                listItemAdapter.notifyDataSetChanged();

            }

        }
    };
}
