/*
 * Composes a Usenet article and queues it with the app service for posting. onMyCreate reads the
 * launching intent and seeds the attachment grid with two picker entries. onServiceConnected fills
 * the group spinner, adds shared files and calls UpdateUI, which via UpdateFrom sets sender,
 * charsets and the plain-text flag, then prefills subject and body for a new post, forward or
 * reply. The send menu item calls Post, which serializes the article as plain text with uuencoded
 * attachments or as MIME multipart and queues the bytes, and mUIHandler closes the activity on a
 * "Success" result. listItem is shared by the grid listeners, onActivityResult and Post.
 */
package com.velterix.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velterix.lib.DatabaseHelper;
import com.velterix.lib.GBK2BIG5;
import com.velterix.lib.Global;
import com.velterix.lib.GroupInfo;
import com.velterix.lib.ImageDispose;
import com.velterix.lib.Licensing;
import com.velterix.lib.MySettings;
import com.velterix.lib.MyTheme;
import com.velterix.lib.ServerInfo;
import com.velterix.lib.xSimpleAdapter;
import com.velterix.ui.FActivity_Base;
import com.velterix.ui.Fragment_Base;
import com.velterix.ui.fragment.Fragment_ServerInfo;
import com.sun.mail.util.UUEncoderStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.velterix.newsgroup.R;

import org.apache.commons.net.nntp.Article;

public class Activity_Post extends FActivity_Base {

	/**
	 * Group names shown by SP_GroupName, kept index-aligned with GroupList so that a spinner
	 * position maps straight to a GroupInfo.
	 */
	private List<String> ListGroup_Spinner = new ArrayList<String>();
	/**
	 * Charset display names for SP_Charset; GetAllCharSets clears and refills it each time
	 * UpdateFrom runs.
	 */
	private List<String> List_Spinner = new ArrayList<String>();

	private ArrayAdapter<String> AdapterGroup_Spinner;
	private ArrayAdapter<String> Adapter_Spinner;

	private Spinner SP_GroupName;

	private Spinner SP_Charset;
	CheckBox CB_isPlainText;
	EditText ET_Subject;
	EditText ET_Body;
	TextView TV_AttInfo;
	TextView TV_From;
	String str_From, str_Subject, str_QuotedText, str_References;
	String HeaderLine_newsgrous;
	GridView GV_AttList;

	/**
	 * Attachment grid rows, each with "AttFile" and "Info". Real attachments store a file path
	 * String under AttFile, while the two picker entries at the end store drawable resource
	 * Integers, and the code tells them apart by that type.
	 */
	ArrayList<HashMap<String, Object>> listItem;
	SimpleAdapter listItemAdapter;
	ArrayList<GroupInfo> GroupList = new ArrayList<GroupInfo>();
	private GroupInfo currentGroup;
	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on them, so each must
	 * stay distinct.
	 */
	public final static int REQ_FROM_PHOTO = 1;
	public final static int REQ_FROM_CAMERA = 2;
	public final static int REQ_FROM_PHOTOEDIT = 3;

	public final static int REQ_FROM_SETUP = 4;

	/**
	 * Counter for the camera output name Camera_N.jpg. The click handler builds the name from the
	 * current value and onActivityResult rebuilds the same name before incrementing, so both must
	 * read it in that order.
	 */
	int CameraPhoto_Num = 0;
	/**
	 * Grid position of the attachment last opened for editing, read back when REQ_FROM_PHOTOEDIT
	 * returns so that row's Info can be refreshed.
	 */
	int AttIndex = 0;

	/**
	 * Reply layout bit flags from settings. Bit 1 puts the signature above the quote with the
	 * cursor at the top, bit 2 shortens the quote and bit 4 strips the quoted signature; with bit
	 * 1 clear and bits 2 and 4 both set, only the signature is inserted.
	 */
	int ReplyMode = 0;

	/**
	 * Makes the first subscribed group of the first server current, and does nothing when there is
	 * no server or that server has no groups.
	 */
	public void SetDefaultGroup(){
		if (myApp.List_Server.size()>0){
			if (myApp.List_Server.get(0).List_MyGroup.size()>0)
				myApp.SetGroup_Cur(myApp.List_Server.get(0).List_MyGroup.get(0));    
		}
    }
	
	/**
	 * Startup steps for when the activity is opened before the app is initialized. The server list
	 * must be loaded before SetDefaultGroup can pick from it; the filter and theme follow, and the
	 * app is then marked initialized.
	 */
	@Override
	public boolean onAppNotInitialize(){
		myApp.UI_Start();
		myApp.Update_ListServer();
        SetDefaultGroup();
        myApp.Update_Filter();
        MyTheme.getInstance(this).CheckTheme();
        myApp.Initialize = true;
        return false;
	}
	
	@Override
	public void onMyCreate(Bundle savedInstanceState) {
		super.SetLayoutResID(R.layout.activity_post);
		super.onMyCreate(savedInstanceState);
		
		SP_GroupName = (Spinner) findViewById(R.id.SP_GroupName);
		AdapterGroup_Spinner = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, ListGroup_Spinner);
		AdapterGroup_Spinner
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		SP_GroupName.setAdapter(AdapterGroup_Spinner);

		TV_AttInfo = (TextView) findViewById(R.id.TV_AttInfo);
		TV_From = (TextView) findViewById(R.id.TV_From);
		ET_Subject = (EditText) findViewById(R.id.ET_Subject);
		ET_Body = (EditText) findViewById(R.id.ET_Body);
		if (MySettings.getInstance(this).pref_isMonospaced)
			ET_Body.setTypeface(Typeface.MONOSPACE);
		CB_isPlainText = (CheckBox) findViewById(R.id.CB_isPlainText);
		Intent mIntent = this.getIntent();
		// A non-null str_From later marks this as a reply, and a null one as a new article or
		// forward. The quoted text is tried from EXTRA_TEXT, then "sms_body", then a generic
		// extras lookup.
		str_Subject = mIntent.getStringExtra(Intent.EXTRA_SUBJECT);
		str_QuotedText = mIntent.getStringExtra(Intent.EXTRA_TEXT);
		if (str_QuotedText == null)
			str_QuotedText = mIntent.getStringExtra("sms_body");
		if (str_QuotedText == null)
			try {
				// The generic Bundle lookup turns a non-String value into text with toString; with
				// no extras or no such key the exception leaves the text null.
				str_QuotedText = mIntent.getExtras().get(Intent.EXTRA_TEXT).toString();
			} catch (Exception e) {
			}

		if (str_QuotedText != null) {
			// UTF-8 encoding of the non-breaking space
			byte[] temp = { (byte) 0xC2, (byte) 0xA0 };
			String replace_string = null;
			try {
				replace_string = new String(temp, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Each non-breaking space becomes an ordinary space before the text is quoted or
			// posted.
			str_QuotedText = str_QuotedText.replace(replace_string, " ");

		}

		str_References = mIntent.getStringExtra("References");
		str_From = mIntent.getStringExtra("From");

		// When present, this newsgroups header is posted as is; otherwise onOptionsItemSelected
		// falls back to the current group.
		HeaderLine_newsgrous = mIntent
				.getStringExtra("HeaderLine_newsgrous");

		// 生成动态数组，加入数据
		GV_AttList = (GridView) findViewById(R.id.GV_AttList);
		listItem = new ArrayList<HashMap<String, Object>>();
		listItemAdapter = new xSimpleAdapter(this, listItem,
				R.layout.mlist_item_att, new String[] { "AttFile", "Info" },
				new int[] { R.id.IV_Att, R.id.TV_Info });
		GV_AttList.setAdapter(listItemAdapter);
		// The two picker entries are added here and add_AttFile always inserts before them, so
		// gallery stays at count-2 and camera at count-1, the positions the click handlers test.
		HashMap<String, Object> map_AddAttach_FromPhoto = new HashMap<String, Object>();
		map_AddAttach_FromPhoto.put("AttFile", R.drawable.photo);
		map_AddAttach_FromPhoto.put("Info", getResources().getString(
				R.string.str_AddAttach_FromPhoto));
		listItem.add(map_AddAttach_FromPhoto);

		HashMap<String, Object> map_AddAttach_FromCamera = new HashMap<String, Object>();
		map_AddAttach_FromCamera.put("AttFile", R.drawable.camera);
		map_AddAttach_FromCamera.put("Info", getResources().getString(
				R.string.str_AddAttach_FromCamera));
		listItem.add(map_AddAttach_FromCamera);

		GV_AttList.setOnItemLongClickListener(OnLongClick_AttItem);
		GV_AttList.setOnItemClickListener(OnClich_AttItem);

		mActionBar.setTitle("Post");
		this.SetMyTitle("Post");

		// Permits all operations on this thread, so the disk work in add_AttFile and Post can run
		// on the UI thread without StrictMode penalties.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

	}

	AdapterView.OnItemLongClickListener OnLongClick_AttItem = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
				int index, long arg3) {
			// Positions from count-2 on are the picker entries and return false, so they are never
			// removed. With 3 attachments the count is 5, and only indices 0 to 2 are removed.
			if (index < arg0.getCount() - 2) {
				listItem.remove(index);
				notifyDataSetChanged_Att();
				return true;
			}
			return false;
		}

	};

	AdapterView.OnItemClickListener OnClich_AttItem = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int index,
				long arg3) {

			// Last position is the camera: the photo is written to the temp directory under the
			// current CameraPhoto_Num, which is advanced only in onActivityResult.
			if (index == arg0.getCount() - 1) {
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				File mFile = Global.GetDir_Temp();
				String s= "Camera_" + CameraPhoto_Num
								+ ".jpg";

				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(mFile, s)));
				startActivityForResult(intent, REQ_FROM_CAMERA);
			} else if (index == arg0.getCount() - 2) {

				// 打开ACTION_PICK
				Intent intent_photo = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

				intent_photo.setType("image/*");
				startActivityForResult(intent_photo, REQ_FROM_PHOTO);
			} else {
				// Non-image attachments ignore the click. Images open in the zoom screen, and
				// AttIndex tells onActivityResult which row to refresh.
				AttIndex = index;
				HashMap<String, Object> map = listItem.get(index);
				String att = (String) map.get("AttFile");
				if (Global.isImageFile(att)) {
					Intent intent = new Intent(
							Activity_Post.this,
							Activity_ImageZoom.class);
					intent.putExtra("mfile", att);
					startActivityForResult(intent,REQ_FROM_PHOTOEDIT);
				}
			}
		}
	};

	/**
	 * currentGroup is picked by position in GroupList, which matches the spinner order built in
	 * onServiceConnected.
	 */
	private AdapterView.OnItemSelectedListener SpinnerOnItemSelected = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view,
				int pos, long id) {
			currentGroup = GroupList.get(pos);
			// the sender and charsets follow the group; the body, built once, keeps what was typed
			Activity_Post.this.UpdateFrom();
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	@Override
	public void onServiceConnected() {
		// When myApp.g is null, the server list is reloaded and it is set to the first group of
		// the first server before being copied into currentGroup.
		if (myApp.g == null) {
			myApp.Update_ListServer();
			myApp.g = myApp.List_Server.get(0).List_MyGroup.get(0);
			myApp.SetGroup_Cur(myApp.g);
		}
		this.currentGroup = myApp.g;
		// ReplyMode is read here, before UpdateUI uses it to arrange a reply body.
		ReplyMode = MySettings.getInstance(this).pref_ReplyMode;

		int cur=0;
		ListGroup_Spinner.clear();
		GroupList.clear();
		int i=0;
		// i counts across all servers, so it matches the flattened GroupList index. With server A
		// holding 2 groups and server B holding 3, B's second group is position 3. If several
		// groups match, cur ends at the last match.
		for (ServerInfo s : myApp.List_Server) {
			for (GroupInfo g : s.List_MyGroup) {
				GroupList.add(g);
				ListGroup_Spinner.add(g.getGroupName());
				if (g.equ(myApp.g)){
					cur=i;
				}
				i++;
			}
		}
		AdapterGroup_Spinner.notifyDataSetChanged();
		SP_GroupName.setSelection(cur,true);
		SP_GroupName.setOnItemSelectedListener(SpinnerOnItemSelected);
		// =======================================================

		ArrayList<String> paths = this.getShareFilePathList();
		for (String p : paths) {
			add_AttFile(new File(p));
		}
		UpdateUI();
		notifyDataSetChanged_Att();

	}

	/**
	 * Rebuilds the charset spinner. It falls back to ISO-8859-1 when DefaultCharset is null or
	 * unknown, since Charset.forName throws for those. It lists only IANA-registered charsets in
	 * availableCharsets' sorted order and selects the one whose display name matches the default,
	 * or position 0 if none does.
	 */
	private void GetAllCharSets(String DefaultCharset) {

		SP_Charset = (Spinner) findViewById(R.id.SP_Charset);
		Adapter_Spinner = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, List_Spinner);
		Adapter_Spinner
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		SP_Charset.setAdapter(Adapter_Spinner);
		List_Spinner.clear();

		Charset cs = Charset.forName("ISO-8859-1");
		try{
			cs= Charset.forName(DefaultCharset);
		}catch(Exception e){
			
		}
		
		SortedMap<String, Charset> scs = Charset.availableCharsets();

		String currentDefualt = cs.displayName();
		int index = 0;
		int posIndex = 0;

		// index counts only registered charsets, so posIndex is a spinner position; an
		// unregistered charset that sorts first is skipped and does not shift later positions.
		Iterator<Charset> it = scs.values().iterator();
		while (it.hasNext()) {
			cs = it.next();
			if (cs.isRegistered()) {
				List_Spinner.add(cs.displayName());
				if (cs.displayName().equals(currentDefualt)) {
					posIndex = index;
				}
				index++;
			}
		}
		SP_Charset.setSelection(posIndex);
		Adapter_Spinner.notifyDataSetChanged();

	}

	/**
	 * A SEND intent gives one stream and SEND_MULTIPLE gives a list. A Uri that GetPath cannot
	 * resolve, or that points into the app's data directory, is dropped, and any other action
	 * gives an empty list.
	 */
	private ArrayList<String> getShareFilePathList() {
		ArrayList<String> pathList = new ArrayList<String>();

		final Intent intent = getIntent();
		if (Intent.ACTION_SEND.equals(intent.getAction())) {
			Bundle extras = intent.getExtras();
			if (extras.containsKey(Intent.EXTRA_STREAM)) {
				Parcelable object = extras.getParcelable(Intent.EXTRA_STREAM);
				// single file
				String filePath = GetPath((Uri) object);
				if (filePath != null) {
					pathList.add(filePath);
				}
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
			Bundle extras = intent.getExtras();
			if (extras.containsKey(Intent.EXTRA_STREAM)) {
				// multiple files
				ArrayList<Parcelable> list = extras
						.getParcelableArrayList(Intent.EXTRA_STREAM);
				for (Parcelable parcel : list) {
					String filePath = GetPath((Uri) parcel);
					if (filePath != null) {
						pathList.add(filePath);
					}
				}
			}
		}
		return pathList;
	}

	private void notifyDataSetChanged_Att() {
		int attSize = 0;
		// All items sit in one horizontal row: each column is 90% of the grid height, and the grid
		// is as wide as count times that. With a height of 200 px, columns are 180 px, and one
		// attachment plus the two pickers gives a width of 540 px.
		GV_AttList.setNumColumns(listItem.size());
		ViewGroup.LayoutParams linearParams = GV_AttList
				.getLayoutParams();
		int width = (int) (linearParams.height * 0.9);
		linearParams.width = listItem.size() * width;
		GV_AttList.setLayoutParams(linearParams);
		GV_AttList.setColumnWidth(width);
		listItemAdapter.notifyDataSetChanged();
		int AttCount = 0;
		for (HashMap hm : listItem) {
			Object Att = hm.get("AttFile");
			if (Att.getClass() == String.class) {
				String p = (String) Att;
				File f = new File(p);
				AttCount++;
				attSize += f.length();
			}
			// 坑：最后一项是Integer型，如果不强制转换为String，会强制关闭程序。
		}
		// Only String entries are counted and summed. Files of 1000 and 2500 bytes show "(2):"
		// followed by Format_Size("3500").
		TV_AttInfo.setText(getResources().getString(R.string.str_Attach) + "("
				+ AttCount + "):" + Global.Format_Size(String.valueOf(attSize)));
		if (AttCount > 0)
			GV_AttList.requestFocus();
	}

	/**
	 * Images are first measured by bounds only, without decoding pixels. The attachment then
	 * refers to a copy in the temp directory, which is downscaled when too large and plainly
	 * copied otherwise.
	 */
	private void add_AttFile(File s) {
		try {
			if (s != null) {
				String strDimension = "";
				if (Global.isImageFile(s.getName())) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(s.getPath(), opts);
					int width = opts.outWidth;
					int height = opts.outHeight;
					File mFile = Global.GetDir_Temp();
					File mImageFile = new File(mFile, s.getName());
					// The limit is 1500*1500 = 2,250,000 pixels, and the zoom factor uses integer
					// division. A 4000x3000 image gives 12,000,000 / 2,250,000 = 5, and a
					// 2000x1500 image gives 1.
					if (width * height > 1500 * 1500) {
						ImageDispose.ZoomBitmapFromFile(s, mImageFile, width
								* height / (1500 * 1500));
						Toast.makeText(this, R.string.str_ImageTooBig,
								Toast.LENGTH_SHORT).show();
					} else if (!s.equals(mImageFile))
						Global.CopyFile(s, mImageFile);
					s = mImageFile;
					opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(mImageFile.getPath(), opts);
					// Dimensions and size are read from the temp copy, so they reflect any
					// downscaling.
					strDimension = "[" + opts.outWidth + "x" + opts.outHeight + "]";

				}

				String strName = s.getName();

				// Names longer than 11 characters are cut to "..." plus their last 9 characters,
				// so "holiday_photo.jpg" becomes "...photo.jpg"; the CRLF puts the size on a
				// second line.
				if (strName.length() > "1234567890x".length()) {
					strName = "..."
							+ strName.substring(strName.length()
									- ("1234567890".length() - 1));
				}
				strName = strName + "\r\n";

				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("AttFile", s.getPath());// 键、值对

				long len = s.length();
				map.put("Info", strName + Global.Format_Size(String.valueOf(len)) + strDimension);

				// Inserting at size-2 keeps the two picker entries last.
				listItem.add(listItem.size() - 2, map);

			}
		} catch (Exception e) {
		}
		notifyDataSetChanged_Att();

	}

	/**
	 * Builds and queues the article. The charset and plain-text choice come from the spinner and
	 * checkbox, not from parameters, and the attachments are every String entry of listItem. Any
	 * exception shows a failure dialog instead of queueing.
	 */
	public void Post(ServerInfo ThServerInfo, String HeaderLine_newsgrous,
			String Subject, String Message, String References) {
		try {
			Properties prop = new Properties();

			// The session is only used to build and serialize the message; the bytes are sent by
			// the service, not by a transport here.
			Session session = Session.getInstance(prop, null);
			// Debug:
			session.setDebug(true);

			MimeMessage message = new MimeMessage(session);
			// ======================================
			// 新闻组地址
			message.setRecipients(MimeMessage.RecipientType.NEWSGROUPS,
					HeaderLine_newsgrous);
			// ======================================
			// oraganize
			message.setHeader("Organization", ThServerInfo.Host);
			message.setHeader("X-Newsreader", this.getString(R.string.str_service_name)+":"+Licensing.getInstance(this).GetAppVersion());

			boolean noArchive = MySettings.getInstance(this).pref_XNoArchiveEnable;
			if (noArchive)
				message.setHeader("X-No-Archive", "yes");
			
			boolean withArchive = MySettings.getInstance(this).pref_XArchiveEnable;
			if (withArchive)
				message.setHeader("X-Archive", "encrypt");

			if (References != null)
				message.setHeader("References", References);
			// 包含 邮件 正文的 BodyPart 对象
			MimeBodyPart Text_BodyPart = new MimeBodyPart();

			// ======================================
			// 发件人地址
			String m_From = ThServerInfo.GetFrom();
			// ======================================
			// 邮件附件
			Multipart multipart = null;
			// ============================
			// 邮件正文字符集编码
			String charset = SP_Charset.getSelectedItem().toString();
			boolean isPlainText = CB_isPlainText.isChecked();

			// CRLF is turned into LF first so the second replace cannot double it. "a\nb\r\nc"
			// becomes "a\r\nb\r\nc".
			Message = Message.replace("\r\n", "\n").replace("\n", "\r\n");

			if (isPlainText) {
				Message = Global.AutoReLine(Message);
			}

			// =================================
			if (Licensing.getInstance(this).isADEnable(
					this.myApp.List_Server, 0)) {
				Message += "\r\n\r\n";
				Message += "----Android NewsGroup Reader----\r\n";
				Message += "https://downloads.example/usenet/index.html\r\n";
			}

			// With the zh_CN locale and a BIG5 charset selected, From, subject and body are
			// converted with GBK2BIG5 before any of them is encoded.
			if (Locale.getDefault().toString().equals("zh_CN")
					&& SP_Charset.getSelectedItem().toString()
							.toUpperCase().startsWith("BIG5")) {
				m_From = GBK2BIG5.toTraditional(m_From);
				Subject = GBK2BIG5.toTraditional(Subject);
				Message = GBK2BIG5.toTraditional(Message);
			}
			// ============================

			File AttFile = null;
			ArrayList<File> AttFileList = new ArrayList<File>();

			// Attachment files are gathered in grid order by the same String type test that
			// notifyDataSetChanged_Att uses.
			for (HashMap<String, Object> map : listItem) {
				Object Att = map.get("AttFile");
				if (Att.getClass() == String.class) {
					String p = (String) Att;
					AttFile = new File(p);
					AttFileList.add(AttFile);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Plain-text path: the message gets an empty text body and is written first, giving
			// only the headers and the blank separator line. The encoded body and the uuencoded
			// attachments are then appended raw to the same stream.
			if (isPlainText) {

				message.setSubject(Subject, charset);
				InternetAddress fromAddr = new InternetAddress(m_From);
				fromAddr.setPersonal(fromAddr.getPersonal(), charset);
				message.setFrom(fromAddr);
				message.setText("", charset);
				message.setSentDate(new Date());
				// saveChanges fills the derived headers, including a Message-ID, which is removed
				// afterwards so the written article carries none.
				message.saveChanges();
				message.removeHeader("Message-ID");
				byte[] mBinary = Message.getBytes(charset);
				// Any byte with the high bit set marks the body as 8bit; "é" in UTF-8 encodes to
				// 0xC3 0xA9, and either byte triggers it.
				for (byte b : mBinary) {
					if ((b & 0x80) != 0) {
						message.setHeader("Content-Transfer-Encoding", "8bit");
						break;
					}
				}
				try{
					// ISO-8859-1 maps each byte 0–255 to one char and back, so the
					// getBytes("ISO-8859-1") below writes exactly the bytes produced in the chosen
					// charset.
					Message=new String(mBinary,"ISO-8859-1");
				}catch(Exception e){
					
				}
				message.writeTo(out);
				out.write(Message.getBytes("ISO-8859-1"));

				if (AttFileList.size() > 0) {
					// Each attachment is uuencoded under its file name after the body, one after
					// another in grid order.
					for (File f : AttFileList) {
						FileInputStream fins = new FileInputStream(f);
						UUEncoderStream uue = new UUEncoderStream(out,
								f.getName());
						int outByte;
						while ((outByte = fins.read()) != -1) {
							uue.write(outByte);
						}
						fins.close();
						uue.close();
					}

				}

			} else {
				// MIME path: the body becomes the first part in the selected charset, and each
				// attachment follows as its own part.
				message.setSubject(Subject, charset);
				InternetAddress fromAddr = new InternetAddress(m_From);
				fromAddr.setPersonal(fromAddr.getPersonal(), charset);
				message.setFrom(fromAddr);
				// MIME类型的邮件 BODY 内容
				Text_BodyPart.setText(Message, charset);

				// MimeMultipart 继承自 Multipart 类，包含 BodyPart 对象
				multipart = new MimeMultipart();
				// 把 包含 邮件 内容 和 邮件 附件 的 BodyPart 加入到 Multipart 中
				multipart.addBodyPart(Text_BodyPart);

				for (File f : AttFileList) {
					MimeBodyPart AttFile_BodyPart = new MimeBodyPart();
					AttFile_BodyPart.attachFile(f);
					multipart.addBodyPart(AttFile_BodyPart);
				}

				// 把 multipart 作为消息的内容

				message.setContent(multipart);
				message.setSentDate(new Date());
				message.saveChanges();
				message.removeHeader("Message-ID");

				message.writeTo(out);
			}

			// MyDialog keeps the progress dialog so mUIHandler can dismiss it when the service
			// reports back on that handler.
			MyDialog = ProgressDialog.show(
					this,
					getResources().getString(R.string.str_PleaseWait),
					getResources().getString(R.string.str_Posting));
			this.myApp.MyService.Addto_Queue_Post(ThServerInfo, out, mUIHandler);

		} catch (Exception e) {
			// nothing is posted, so Back closes the message
			MyDialog = ProgressDialog.show(
					this,
					getResources().getString(R.string.str_Failure),
					e.getMessage(), false, true);
		}
	}

	ProgressDialog MyDialog = null;

	/**
	 * Uses the Uri's path directly when a file exists there; otherwise it queries the MediaStore
	 * DATA column, and any failure in that query gives null. A path inside the app's own data
	 * directory also becomes null, so callers treat it like an unresolvable Uri.
	 */
	private String GetPath(Uri uri) {
		String strFilePath = uri.getPath();
		File f = new File(strFilePath);
		if (f.exists())
			strFilePath = f.getPath();
		else {
			try {
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = managedQuery(uri, proj, null, null, null);
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				strFilePath = cursor.getString(column_index);
			} catch (Exception e) {
				strFilePath = null;
			}
		}
		if (strFilePath != null && isInAppDataDir(new File(strFilePath)))
			strFilePath = null;
		return strFilePath;
	}

	/**
	 * Canonical paths resolve ".." and symlinks before comparing. With base "/data/data/app",
	 * "/data/data/app/files/a.jpg" is inside, but "/data/data/app2/a.jpg" is not, because base
	 * plus a separator is required. A path that cannot be resolved counts as inside.
	 */
	private boolean isInAppDataDir(File f) {
		try {
			String base = new File(getApplicationInfo().dataDir)
					.getCanonicalPath();
			String path = f.getCanonicalPath();
			return path.equals(base)
					|| path.startsWith(base + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored, so CameraPhoto_Num only advances after a completed
		// capture.
		if (resultCode != RESULT_OK) {
			return;
		}

		if (requestCode == this.REQ_FROM_CAMERA) {
			File mFile = Global.GetDir_Temp();
			// Post-increment rebuilds the name used at capture time; the first photo is
			// Camera_0.jpg and the counter becomes 1. A zero-length file is not attached.
			String s = "Camera_" + CameraPhoto_Num++ + ".jpg";
			File f = new File(mFile, s);
			if (f.length() > 0)
				add_AttFile(f);
		}
		if (requestCode == REQ_FROM_PHOTO) {

			Uri uri = data.getData();
			String strFilePath = GetPath(uri);
			if (strFilePath == null)
				return;
			File f = new File(strFilePath);
			add_AttFile(f);
		}
		if (requestCode == REQ_FROM_PHOTOEDIT) {
			// Refreshes the edited row in place, with shortened name, new size and new dimensions,
			// using the same rules as add_AttFile.
			HashMap<String, Object> map = listItem.get(AttIndex);
			String att = (String) map.get("AttFile");
			File f = new File(att);
			if (Global.isImageFile(f.getName())) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(f.getPath(), opts);
				String strDimension = "[" + opts.outWidth + "x" + opts.outHeight
						+ "]";

				String strName = f.getName();

				if (strName.length() > "1234567890x".length()) {
					strName = "..."
							+ strName.substring(strName.length()
									- ("1234567890".length() - 1));
				}
				strName = strName + "\r\n";

				map.put("Info",
						strName + Global.Format_Size(String.valueOf(f.length()))
								+ strDimension);

				listItem.set(AttIndex, map);

			}
			notifyDataSetChanged_Att();

		}

	}

	/**
	 * Signature is taken before the check. An empty nickname or email makes that server current,
	 * opens its settings screen and finishes this activity, which skips the charset and sender
	 * setup. Otherwise it rebuilds the charset spinner from the group's charset and copies the
	 * server's plain-text default and From line.
	 */
	private void UpdateFrom() {
		String m_NiceName = currentGroup.get_Server().NiceName;
		String m_Email = currentGroup.get_Server().Email;
		Signature = currentGroup.get_Server().Signature;
		if ((m_NiceName.length() == 0) || (m_Email.length() == 0)) {
			myApp.Cur_ServerInfo = currentGroup.get_Server();
			Toast.makeText(this, R.string.str_Must_NiceName_Email,
					Toast.LENGTH_LONG).show();
			Intent mintent = this.StartNewActivity(Fragment_ServerInfo.class.getName(), "", Fragment_Base.FLAG_SinglePane);
			this.startActivityForResult(mintent, REQ_FROM_SETUP);
			this.finish();
			return;
		}
		GetAllCharSets(currentGroup.Charset);
		CB_isPlainText.setChecked(currentGroup.get_Server().isPlainText);
		TV_From.setText(getResources().getString(
				R.string.str_From, currentGroup.get_Server().GetFrom()));

	}

	String Signature = "";
	
	/**
	 * With no signature it returns two CRLFs. Otherwise it returns "\r\n-- \r\n", the signature
	 * and two CRLFs; that "-- " line is what Add_QuotedText looks for when it strips a quoted
	 * signature.
	 */
	private String Add_Signature() {

		if ("".equals(Signature)) {
			return "\r\n\r\n";
		} else {
			return "\r\n-- \r\n" + Signature + "\r\n\r\n";
		}
	}

	/**
	 * Returns the attribution "<From> <wrote text>" followed by the quoted original, whose line
	 * breaks are first normalized to LF.
	 */
	private String Add_QuotedText(boolean cut, boolean signature) {

		StringBuilder sbFrom = new StringBuilder();
		sbFrom.append(str_From + " ");
		String sWrote = getResources().getString(R.string.str_WroteInMessage);
		sbFrom.append(sWrote);

		// 准备引用正文

		String msg = str_QuotedText;

		if (msg != null) {
			// 去除回车
			msg = msg.replace("\r\n", "\n").replace("\r", "\n");

			if (signature) {
				// Everything from the last "\n-- " onward is dropped, which removes the quoted
				// article's signature block.
				int breakPosition = msg.lastIndexOf("\n-- ");
				if (breakPosition != -1)
					msg = msg.substring(0, breakPosition);
			}
			// 引用正文加">"

			msg = "> " + msg.replace("\n", "\r\n> ");
			msg = msg.replace("\n> >", "\n>>");

			// 全文
			if (!cut) {
				sbFrom.append(msg);
			} else {
				// 减半
				int lineAmount = 10;
				int index = msg.indexOf("\r\n", 0);
				int lineIndex = 0;
				int StepLength = 100;
				// Walks at most 10 CRLFs, stopping once the current break lies past position 100.
				// In a long quote of 7-character lines the breaks fall at 7, 16, … 97, so 11 lines
				// are kept. A 150-character first line gives index 150, so the loop never runs and
				// that whole line is kept.
				while ((lineIndex < lineAmount) && (index != -1)
						&& (index <= 100)) {
					index = msg.indexOf("\r\n", index + 2);
					lineIndex++;
				}
				// The walk ran out of breaks, so the first 100 characters are used, or the whole
				// quote if it is shorter.
				if (index == -1) {

					if (msg.length() > StepLength)
						sbFrom.append(msg.substring(0, StepLength));
					else
						sbFrom.append(msg);
				} else {

					sbFrom.append(msg.substring(0, index));
				}
			}
		}

		return new String(sbFrom.toString());
	}

	/**
	 * Without a From extra this is a new article or forward: subject and text come from the share
	 * extras and the body is that text plus the signature. With a From extra it is a reply: the
	 * group is locked, "Re:" is prefixed unless the subject starts with "re:" in any case, and
	 * ReplyMode arranges the body.
	 */
	private void UpdateUI() {
		StringBuilder sbMessage = new StringBuilder();
		UpdateFrom();
		int index = 0;

		if (str_From == null) {
			mActionBar.setTitle(R.string.str_NewArticle);
			this.SetMyTitle(R.string.str_NewArticle);
			ET_Subject.setSelection(0);
			ET_Subject.requestFocus();
			ET_Subject.setSelection(0);

			if (str_Subject != null) {
				ET_Subject.setText(str_Subject);
				mActionBar.setTitle(R.string.str_Forwards);
				this.SetMyTitle(R.string.str_Forwards);
				SP_GroupName.requestFocus();
			}

			if (str_QuotedText != null) {
				sbMessage.append(str_QuotedText);
				mActionBar.setTitle(R.string.str_Forwards);
				this.SetMyTitle(R.string.str_Forwards);
				SP_GroupName.requestFocus();
			}

			sbMessage.append(Add_Signature());

			ET_Body.setText(sbMessage.toString());
		}

		if (str_From != null) {
			mActionBar.setTitle(R.string.str_Reply);
			this.SetMyTitle(R.string.str_Reply);
			SP_GroupName.setEnabled(false); // not change if reply
			if (str_Subject != null) {
				if (str_Subject.toLowerCase().startsWith("re:"))
					ET_Subject.setText(str_Subject);
				else
					ET_Subject.setText("Re:" + str_Subject);
			}

			// Bit 1: two blank lines and the signature come first and the quote follows, with the
			// cursor at position 0.
			if ((ReplyMode & 1) > 0) {
				sbMessage.append("\r\n\r\n");
				sbMessage.append(Add_Signature());
				sbMessage.append(Add_QuotedText(
						(ReplyMode & 2) > 0,
						(ReplyMode & 4) > 0));
				ET_Body.setText(sbMessage.toString());
				ET_Body.setFocusable(true);
				ET_Body.setSelection(0);
				ET_Body.requestFocus();
				ET_Body.setSelection(0);

			} else {
				// Bits 2 and 4 together give only blank lines and the signature. Otherwise the
				// quote comes first, and index marks the position after its blank lines so the
				// cursor lands just before the signature; with ReplyMode 0 the quote is uncut and
				// keeps its signature.
				if ((ReplyMode & 6) == 6) {
					sbMessage.append("\r\n\r\n");
					sbMessage.append(Add_Signature());

				} else {
					sbMessage.append(Add_QuotedText(
							(ReplyMode & 2) > 0,
							(ReplyMode & 4) > 0));

					sbMessage.append("\r\n\r\n");
					index = sbMessage.toString().length();
					sbMessage.append(Add_Signature());

				}

				ET_Body.setText(sbMessage.toString());
				ET_Body.setFocusable(true);
				ET_Body.setSelection(index);
				ET_Body.requestFocus();
				ET_Body.setSelection(index);

			}

		}

	}

	/**
	 * OK button of the exit confirmation dialog.
	 */
	DialogInterface.OnClickListener myExit = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	};

	/**
	 * Static, so it is shared by every instance; the Timer resets it on a background thread after
	 * 3000 ms.
	 */
	private static Boolean isExit = false;

	/**
	 * Only the send item acts: it copies the current subject and body text into str_Subject and
	 * str_QuotedText, then posts to the current group's server. Every path ends in the superclass
	 * call.
	 */
	public boolean onOptionsItemSelected(MenuItem item) { // 选择菜单项
		int mID = item.getItemId();
		if (mID == Global.MENU_ID_OK) {

			str_Subject = ET_Subject.getText().toString();
			str_QuotedText = ET_Body.getText().toString();

			if ((str_Subject == null) || (str_QuotedText == null))
				return super.onOptionsItemSelected(item);
			// Once filled from the current group, the header stays set for later sends from this
			// screen.
			if (HeaderLine_newsgrous == null)
				HeaderLine_newsgrous = this.currentGroup.getNewsgroup();

			Post(this.currentGroup.get_Server(), HeaderLine_newsgrous,
					str_Subject, str_QuotedText, str_References);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem post = AddMenuItem(menu, Global.MENU_ID_OK, 1, "Post",
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		post.setIcon(android.R.drawable.ic_menu_send);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to exitBy2Click instead of the superclass handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitBy2Click(); // 调用双击退出函数
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The first Back press sets isExit for three seconds and asks for confirmation, where OK
	 * finishes through myExit. A second Back press within that window finishes directly, without a
	 * dialog.
	 */
	private void exitBy2Click() {
		Timer tExit = null;
		if (isExit == false) {
			isExit = true; // 准备退出
			tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
				}
			}, 3000); // 3秒后取消退出状态
			new AlertDialog.Builder(this)
					.setTitle(R.string.str_Warning)// 设置警告对话框标题
					.setMessage(
							this.getResources().getString(
									R.string.str_WarningMsg))// 设置显示的内容
					.setPositiveButton(R.string.str_OK, myExit)// 添加按钮
					.setNegativeButton(R.string.str_Cancel, null)// 添加取消
					.show(); // 显示对话框
		} else {
			finish(); // 退出
		}
	}

	/**
	 * Any result other than "Success" keeps the form open and shows the text, re-encoded with the
	 * server charset, in a failure dialog so the user can retry.
	 */
	private Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				// Only WHAT_POST_DONE is handled. obj holds the result text, and only
				// "Success" closes the activity.
				if (msg.what == Global.WHAT_POST_DONE) {
					MyDialog.dismiss();
					String strResult = (String) msg.obj;
					if (strResult.equals("Success")) {
						// A non-empty References marks a reply: the article at
						// myApp.Index_BootArticles in List_BootArticles gets isWatch set and is
						// written back through DatabaseHelper before the activity closes.
						if (str_References != null) {
							if (str_References.length() > 0) {
								Article a=myApp.List_BootArticles
										.get(myApp.Index_BootArticles);
								if(a!=null){
									a.isWatch=true;
									ArrayList<Article> ListArticle=new ArrayList<Article>();
									ListArticle.add(a);
									DatabaseHelper.getInstance(null).UpdateArticle(ListArticle);
								}
								

							}
						}
						finish();
					} else {
						onResume();
						new AlertDialog.Builder(Activity_Post.this)
								.setTitle(R.string.str_Failure)
								.setMessage(
										Global.ReEncode(strResult,
												currentGroup.get_Server().Charset))
								.setPositiveButton(R.string.str_OK, null)
								.show();

					}

				}

			
			} catch (Exception e) {
			}

		}
	};
}
