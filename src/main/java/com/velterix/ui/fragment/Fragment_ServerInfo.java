/*
 * Form for adding or editing a news server's connection settings. onCreateView binds the views,
 * parses an optional "host:port" argument and calls FragmentRefresh, which runs InitValue.
 * InitValue fills the form from myApp.Cur_ServerInfo when it is set, with the host locked;
 * otherwise it uses the parsed host and port. It then loads the charset spinner and attaches the
 * SSL listener. The OK menu item saves the form into Cur_ServerInfo or a new ServerInfo, stores it
 * through DatabaseHelper and reloads the app's server list. The Test button connects with a
 * throwaway ServerInfo on a background thread, and myHandler shows the server's reply in a dialog.
 */
package com.velterix.ui.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.velterix.lib.DatabaseHelper;
import com.velterix.lib.Global;
import com.velterix.lib.NNTPUtils;
import com.velterix.lib.ServerInfo;
import com.velterix.ui.Fragment_Base;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.velterix.newsgroup.R;

public class Fragment_ServerInfo extends Fragment_Base
{
	CheckBox CB_NeedLogin, CB_CustomHeader;

	private Spinner SP_Charset;
	
	private List<String> List_Spinner = new ArrayList<String>();
	private ArrayAdapter<String> Adapter_Spinner;

	EditText ET_LoginName, ET_LoginPassword, ET_NiceName, ET_Email, ET_Signature, ET_MessageHeader, ET_Host, ET_Port;

	CheckBox CB_SSL;
	CheckBox CB_isPlainText;
	/**
	 * Shared by the Test click, the dialog's Cancel button and myHandler. myHandler shows a result
	 * only while this dialog is still showing, so a cancelled test produces no result dialog.
	 */
	ProgressDialog xh_pDialog;
	
	/**
	 * Host and port taken from the fragment argument, used only when no current server is set.
	 */
	String strHost = "", strPort = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.activety_serverinfo, container, false);

		
		SP_Charset = (Spinner)rootView.findViewById(R.id.SP_Charset);
		
		Button BT_Test = (Button)rootView.findViewById(R.id.BT_Test);
		BT_Test.setOnClickListener(OnClick_Test);
		
		if(str_Arguments!=null)
		{
			// Appending ":119" supplies a default port. For example, "srv:563" becomes
			// "srv:563:119", giving host "srv" and port "563", while "srv" becomes "srv:119",
			// giving port "119". Any parts after the second are ignored.
			String [] separated = (str_Arguments+":119").split(":");
			strHost = separated[0];	
			strPort = separated[1];
		}
		
		CB_SSL = (CheckBox)rootView.findViewById(R.id.CB_SSL);
		CB_isPlainText = (CheckBox)rootView.findViewById(R.id.CB_isPlainText);

		ET_Host = (EditText)rootView.findViewById(R.id.ET_Host);
		ET_Port = (EditText)rootView.findViewById(R.id.ET_Port);
		
		ET_LoginName = (EditText)rootView.findViewById(R.id.ET_LoginName);
		ET_LoginPassword = (EditText)rootView.findViewById(R.id.ET_LoginPassword);
		
		ET_NiceName = (EditText)rootView.findViewById(R.id.ET_NiceName);
		ET_Email = (EditText)rootView.findViewById(R.id.ET_Email);
		ET_Signature = (EditText)rootView.findViewById(R.id.ET_Signature);	

		final LinearLayout LL_NeedLogin = (LinearLayout)rootView.findViewById(R.id.LL_NeedLogin);
		// The login section starts hidden. Its listener is attached before InitValue runs
		// setChecked, so restoring isNeedLogin=true also reveals the section.
		LL_NeedLogin.setVisibility(View.GONE);
		CB_NeedLogin = (CheckBox)rootView.findViewById(R.id.CB_NeedLogin);
		CB_NeedLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean ischecked)
			{
				if(ischecked)
				{
					LL_NeedLogin.setVisibility(View.VISIBLE);
				}
				else
				{
					LL_NeedLogin.setVisibility(View.GONE);
				}
				
			}
        });
		

		ET_MessageHeader = (EditText)rootView.findViewById(R.id.ET_MessageHeader);
		LinearLayout LL_MessageHeader = (LinearLayout)rootView.findViewById(R.id.LL_MessageHeader);
		// The header row and its checkbox are hidden. The checkbox state still decides whether
		// OnClick_Save keeps the header.
		LL_MessageHeader.setVisibility(View.GONE);
		CB_CustomHeader = (CheckBox)rootView.findViewById(R.id.CB_CustomHeader);
		CB_CustomHeader.setVisibility(View.GONE);
		
		// A null filter keeps the host and port already parsed from the arguments.
		FragmentRefresh(null);
		
		return rootView;
	}
	
	private void InitValue()
	{
		String Cur_Charset = getString(R.string.str_DefaultCharset);
		
		if(myApp.Cur_ServerInfo!=null)
		{
			ServerInfo Cur_ServerInfo = myApp.Cur_ServerInfo;

			ET_Host.setText(Cur_ServerInfo.Host);
			// The host field is read-only for an existing entry, but OnClick_Save still copies it
			// back from the field.
			ET_Host.setEnabled(false);
			
			getActionBar().setTitle(Cur_ServerInfo.Host);
			FragmentSetTitle(Cur_ServerInfo.Host);
			
			ET_Port.setText(String.valueOf(Cur_ServerInfo.Port));
			
			ET_LoginName.setText(Cur_ServerInfo.LoginName);
			ET_LoginPassword.setText(Cur_ServerInfo.LoginPassword);
			ET_NiceName.setText(Cur_ServerInfo.NiceName);
			ET_Email.setText(Cur_ServerInfo.Email);
			ET_Signature.setText(Cur_ServerInfo.Signature);
			
			CB_NeedLogin.setChecked(Cur_ServerInfo.isNeedLogin);
			CB_SSL.setChecked(Cur_ServerInfo.isSSL);
			CB_isPlainText.setChecked(Cur_ServerInfo.isPlainText);

			ET_MessageHeader.setText(Cur_ServerInfo.CustomMessageHeader);
			// A header counts as custom only when it is longer than 5 characters. A shorter one
			// leaves the box unchecked, and OnClick_Save then saves it as "".
			if(Cur_ServerInfo.CustomMessageHeader.length()>5)
			{
				CB_CustomHeader.setChecked(true);
			}
			
			Cur_Charset = Cur_ServerInfo.Charset;
			
			ET_NiceName.requestFocus();
		}
		else
		{
			getActionBar().setTitle(R.string.str_Add);
			FragmentSetTitle(R.string.str_Add);
			
			ET_Host.setText(strHost);
			ET_Host.setEnabled(true);	
			
			ET_Port.setText(strPort);
			
			
			
			// "Plain text" is checked when the advanced-reading default resource is "false".
			CB_isPlainText.setChecked(getString(R.string.AdvancedReadingDefault).equals("false"));	
			
			ET_Host.requestFocus();
		}	
		
		GetAllCharSets(Cur_Charset);
		
		// Attached only after CB_SSL.setChecked above, so restoring a saved isSSL does not
		// overwrite the saved port with 563 or 119.
		CB_SSL.setOnCheckedChangeListener(OnCheckedChange_SSL);
	}
	
	@Override
	public boolean FragmentRefresh(Object objFilter)
	{
		// Any exception is swallowed, leaving the form partly filled. A "host" argument with no
		// ":port" gets port 119, as in onCreateView.
		try
		{
			if(objFilter!=null)
			{
				String [] separated = (objFilter.toString()+":119").split(":");
				strHost = separated[0];	
				strPort = separated[1];				
			}			
			
			InitValue();
		}
		catch(Exception e)
		{
		}
		
		return true;
	}	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
	    super.onCreateOptionsMenu(menu, inflater);
	    AddMenuItem(menu, Global.MENU_ID_OK, 1, R.string.str_OK, MenuItem.SHOW_AS_ACTION_ALWAYS).setIcon(android.R.drawable.ic_menu_save);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		if (menuItem.getItemId() == Global.MENU_ID_OK)
		{
			OnClick_Save();			
		}
	    return super.onOptionsItemSelected(menuItem);
	}
		
	@SuppressLint("NewApi")
	private void GetAllCharSets(String DefaultCharset)
	{
		List_Spinner.clear();
		// Each call builds a new adapter over the cleared list, so refreshing does not add
		// duplicate charsets.
		Adapter_Spinner = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, List_Spinner);
		Adapter_Spinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		SP_Charset.setAdapter(Adapter_Spinner);	
		
		String workingCharSet;
		try
		{
			// Maps the stored name to its canonical display name so it can match spinner entries.
			// A null or unknown name falls back to ISO-8859-1.
			workingCharSet = Charset.forName(DefaultCharset).displayName();		
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			workingCharSet = "ISO-8859-1";
		}
		
	    Collection<Charset> charsets = Charset.availableCharsets().values();
	    int index = 0;
	    int selectIndex = 0;
	    // Only registered charsets are listed. index counts listed entries only, so selectIndex
	    // lines up with spinner positions. If nothing matches, the first entry stays selected.
	    for (Charset charset : charsets)
	    {
	    	if (charset.isRegistered())
	    	{
	    		List_Spinner.add(charset.displayName());
	    		if(charset.displayName().equals(workingCharSet))
	    		{
	    			selectIndex = index;
	    		}
	    		
	    		index++;
	        }
	    }
	    
	    SP_Charset.setSelection(selectIndex);
	    
	    Adapter_Spinner.notifyDataSetChanged();
	}	
		
	public void OnClick_Save()	
	{		
		ServerInfo nUsenetSite;
		if(myApp.Cur_ServerInfo!=null)
		{
			// An existing server is edited in place, so the shared Cur_ServerInfo object changes
			// even before it is stored.
			nUsenetSite = myApp.Cur_ServerInfo;
		}
		else
		{
			nUsenetSite = new ServerInfo();
		}	
			
		nUsenetSite.Host = ET_Host.getText().toString().trim();	
		
		try
		{
			// A blank or unparsable port falls back to ServerInfo.DEFAULT_PORT.
			nUsenetSite.Port = Global.GetInteger(ET_Port.getText().toString().trim());
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			nUsenetSite.Port = ServerInfo.DEFAULT_PORT;
		}
		
		// Assumes the spinner has a selection, which GetAllCharSets provides whenever any
		// registered charset exists.
		nUsenetSite.Charset =  SP_Charset.getSelectedItem().toString().trim();
		nUsenetSite.isNeedLogin = CB_NeedLogin.isChecked();
		nUsenetSite.isSSL = CB_SSL.isChecked();
		nUsenetSite.isPlainText = CB_isPlainText.isChecked();
		nUsenetSite.LoginName = ET_LoginName.getText().toString();
		nUsenetSite.LoginPassword =ET_LoginPassword.getText().toString();
		nUsenetSite.NiceName = ET_NiceName.getText().toString();
		nUsenetSite.Email = ET_Email.getText().toString();
		nUsenetSite.Signature = ET_Signature.getText().toString();
		nUsenetSite.UpdateTime = 0L;
		
		if(CB_CustomHeader.isChecked())
		{
			nUsenetSite.CustomMessageHeader = ET_MessageHeader.getText().toString();
		}
		else
		{
			nUsenetSite.CustomMessageHeader = "";
		}
		
		DatabaseHelper db = DatabaseHelper.getInstance(null);
		// Stores the server, then reloads myApp's server list from it before the index below is
		// computed.
		db.Update_Host(nUsenetSite);

		myApp.Update_ListServer();
		
		// Passes the index of the last entry in the reloaded list as a string. This is -1 if the
		// list is empty.
		FragmentCallBack(null, "" + (myApp.List_Server.size()-1));
		
		Global.showTextToast(mActivity, R.string.str_Success);		
	}
	
	private Handler myHandler = new Handler()
	{
	    public void handleMessage(Message msg)
	    {
	    	// The reply comes from the shared NNTPUtils instance, not from the message. It is
	    	// re-decoded from ISO-8859-1 into the charset the test used, which the worker passes
	    	// in msg.obj.
	    	String strTestResult = NNTPUtils.getInstance().GetReplyString();
	    	strTestResult = Global.ReEncode2(strTestResult, "ISO-8859-1", (String) msg.obj);
	    	
    		if (xh_pDialog != null && xh_pDialog.isShowing())
    		{
    			xh_pDialog.cancel();
    			
    			new AlertDialog.Builder(mActivity).setTitle("Test Completed")
				.setMessage(strTestResult)
				.setPositiveButton(R.string.str_OK, null)
				.show();
    		}
	    }
	};
	
    
	private CompoundButton.OnCheckedChangeListener OnCheckedChange_SSL = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean ischeck)
		{
			if (ischeck)
			{
				// 563 and 119 are the standard ports for NNTP over TLS and plain NNTP.
				ET_Port.setText("563");
			}
			else
			{
				ET_Port.setText("119");
			}
		}
	};

	
	private View.OnClickListener OnClick_Test = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Closes any open session on the shared NNTPUtils instance before testing.
			NNTPUtils.getInstance().NNTP_DisConnect();
			
			// Built only for this test. It is not stored, and myApp.Cur_ServerInfo is left
			// untouched.
			final ServerInfo s = new ServerInfo();
			s.Host = ET_Host.getText().toString().trim();	
			
			try
			{
				s.Port = Global.GetInteger(ET_Port.getText().toString().trim());
			} 
			catch (Exception e)
			{
				s.Port = ServerInfo.DEFAULT_PORT;
			}
			
			s.Charset =  SP_Charset.getSelectedItem().toString().trim();
			s.isNeedLogin = CB_NeedLogin.isChecked();
			s.isSSL = CB_SSL.isChecked();
			s.isPlainText = CB_isPlainText.isChecked();
			s.LoginName = ET_LoginName.getText().toString();
			s.LoginPassword =ET_LoginPassword.getText().toString();
			s.NiceName = ET_NiceName.getText().toString();
			s.Email = ET_Email.getText().toString();
			s.Signature = ET_Signature.getText().toString();
			s.UpdateTime = 0L;
			
			
			
			xh_pDialog = new ProgressDialog(mActivity);
			xh_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			xh_pDialog.setIcon(android.R.drawable.ic_popup_sync);
			xh_pDialog.setIndeterminate(true);
			xh_pDialog.setCancelable(false);
			xh_pDialog.setTitle("Testing");
			xh_pDialog.setMessage("Connecting to " + s.Host);
			// The dialog's only button acts as Cancel. It closes the dialog, which hides any later
			// result, and drops the connection.
			xh_pDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.str_Cancel), new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					xh_pDialog.cancel();
					NNTPUtils.getInstance().NNTP_DisConnect();
				}
			});
			xh_pDialog.show();	
			
			
			// The connection runs off the UI thread. Once NNTP_Connect returns, the test charset
			// is posted to myHandler, which handles it on the thread that created it.
			new Thread(new Runnable()
	        {
	            @Override
	            public void run()
	            {
	            	NNTPUtils.getInstance().NNTP_Connect(s);
	            	Message msg = new Message();
	            	msg.obj = s.Charset;
	            	myHandler.sendMessage(msg);
	            }
	        }).start();
			
			
		}
	};


}
