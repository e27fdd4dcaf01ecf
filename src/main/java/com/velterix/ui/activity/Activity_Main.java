/*
 * Launcher that decides the first screen. Setup runs from onResume through onServiceConnected,
 * which loads servers, filters and theme and requests storage permission. With no servers, it
 * offers to import config.ini when that file exists; otherwise it proposes a default server from
 * resources, then a default group, or opens the server manager. With servers, it exports
 * config.ini if that file is missing and then opens the group list. isAddServer makes the return
 * from the server manager go straight to the group list.
 */
package com.velterix.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.velterix.lib.CMyApp;
import com.velterix.lib.DatabaseHelper;
import com.velterix.lib.Global;
import com.velterix.lib.GroupInfo;
import com.velterix.lib.MyTheme;
import com.velterix.lib.PermisionUtils;
import com.velterix.lib.ServerInfo;
import com.velterix.ui.fragment.Fragment_ListGroups;
import com.velterix.ui.fragment.Fragment_ServerManager;

import java.io.File;

import net.velterix.newsgroup.R;

import org.apache.commons.net.nntp.NewsgroupInfo;

public class Activity_Main extends Activity {
    /**
     * Set when the server manager is opened without finishing this activity, so the next onResume
     * skips setup.
     */
    boolean isAddServer = false;
    private CMyApp myApp;
    /**
     * Adds the default group to the first server, which on this path is the one just created; the
     * group name is re-encoded from the server's charset to ISO-8859-1, and the group is stored
     * with 100 articles, range 0 to 100, LastIndex 0 and posting permitted.
     */
    DialogInterface.OnClickListener Add_Group_ymyfc = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            GroupInfo GroupSelect;
            GroupSelect = new GroupInfo(myApp.List_Server.get(0));
            GroupSelect._setNewsgroup(Global.ReEncode2(getString(R.string.str_DefaultGroup), GroupSelect.get_Server().Charset, "ISO-8859-1"));
            GroupSelect._setArticleCount(100);
            GroupSelect._setFirstArticle(0);
            GroupSelect._setLastArticle(100);
            GroupSelect.LastIndex = 0L;
            GroupSelect._setPostingPermission(NewsgroupInfo.PERMITTED_POSTING_PERMISSION);
            DatabaseHelper.getInstance(null).insert_Group(GroupSelect);
            myApp.Update_ListServer();
            Exec_UI_Main();
        }
    };
    /**
     * Declining the group still opens the main screen, leaving the new server without groups.
     */
    DialogInterface.OnClickListener Add_Group_Cancel = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            Exec_UI_Main();
        }
    };

    /**
     * Saves the default host and charset from resources as a new server, reloads the server list,
     * then offers the default group.
     */
    DialogInterface.OnClickListener Add_Server_newsfan = (new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            ServerInfo newFavServer = new ServerInfo();
            newFavServer.Host = getString(R.string.str_DefaultServer);
            newFavServer.Charset = getString(R.string.str_DefaultCharset);
            DatabaseHelper.getInstance(null).Update_Host(newFavServer);
            myApp.Update_ListServer();
            String DefaultGroup = getString(R.string.str_DefaultGroup);
            // A trimmed length of 2 or less counts as no default group, so an empty or very short
            // resource skips the offer.
            if (DefaultGroup != null && DefaultGroup.trim().length() > 2) {
                new AlertDialog.Builder(Activity_Main.this).setTitle(R.string.str_Recommend).setMessage(R.string.str_DefaultGroup)
                        .setPositiveButton(R.string.str_OK, Add_Group_ymyfc)
                        .setNegativeButton(R.string.str_Cancel, Add_Group_Cancel).show();
            } else
                Exec_UI_Main();
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApp = (CMyApp) getApplication();
        setContentView(R.layout.activity_start);

    }

    void Exec_UI_Main() {
        myApp.Index_ServerSelected = 0xFFFF;
        Intent i;
        i = new Intent();
        i.putExtra("ARG_Class", Fragment_ListGroups.class.getName());
        i.setClass(this, FActivity_Main.class);
        // Together with finish(), this keeps the launcher out of the back stack.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    /**
     * Unlike Exec_UI_Main this does not finish, so returning from the server manager resumes this
     * activity and onResume sees isAddServer.
     */
    void Exec_UI_AddServer() {
        isAddServer = true;
        myApp.Index_ServerSelected = 0xFFFF;
        Intent i;
        i = new Intent();
        i.putExtra("ARG_Class", Fragment_ServerManager.class.getName());
        i.setClass(this, FActivity_Main.class);
        startActivity(i);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isAddServer) {
            Exec_UI_Main();
        } else {
            onServiceConnected();
        }
    }

    private void AddDefaultServer() {
        String DefaultServer = getString(R.string.str_DefaultServer);
        // Same length rule as for the default group: a trimmed value of 2 characters or fewer
        // means there is no default server, and the server manager opens directly.
        if (DefaultServer != null && DefaultServer.trim().length() > 2) {
            new AlertDialog.Builder(Activity_Main.this).setTitle(R.string.str_Recommend).setMessage(R.string.str_DefaultServer)
                    .setPositiveButton(R.string.str_OK, Add_Server_newsfan)
                    .setNegativeButton(R.string.str_Cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Exec_UI_AddServer();
                        }
                    }).show();
        } else {
            Exec_UI_AddServer();
        }
    }

    public void onServiceConnected() {
        myApp.UI_Start();
        myApp.Update_ListServer();
        myApp.Update_Filter();
        MyTheme.getInstance(this).CheckTheme();
        // Initialize is set only after servers, filters and theme have been loaded.
        myApp.Initialize = true;
        PermisionUtils.verifyStoragePermissions(this);
        if (myApp.List_Server.size() == 0) {
            File cfgFile = new File(Global.GetDir_Config(), "config.ini");
            if (cfgFile.exists()) {
                new AlertDialog.Builder(this).setTitle(R.string.str_Import).setMessage(R.string.str_ImportMsg)
                        .setPositiveButton(R.string.str_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Only a successful import moves on to the main screen; if
                                // Import_Config returns false nothing further happens here.
                                if (myApp.Import_Config()) {
                                    Exec_UI_Main();
                                }
                            }
                        }).setNegativeButton(R.string.str_Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        AddDefaultServer();
                    }
                }).show();
            } else {
                AddDefaultServer();
            }
        } else {
            File cfgFile = new File(Global.GetDir_Config(), "config.ini");
            // With servers present, the config is exported only when config.ini is absent, so an
            // existing file is not overwritten here.
            if (!cfgFile.exists()) {
                myApp.Export_Config();
            }
            Exec_UI_Main();
        }
    }


}
