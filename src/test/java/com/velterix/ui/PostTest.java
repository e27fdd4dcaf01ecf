/*
 * Writes articles through Activity_Post, lets them reach the news server on localhost port 119,
 * and checks what arrived by reading them back with NNTPClient and parsing them as MIME messages.
 * boot() starts the app and subscribes the test group; the posts are opened from the thread list,
 * from the article viewer's page bridge or from share intents, and post() presses Post and waits
 * for the screen to close. Other helpers write image files, answer gallery and camera requests and
 * read the attachment grid. Each test uses a unique subject so fetch() finds its own article among
 * earlier runs'.
 */
package com.velterix.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velterix.TestApp;
import com.velterix.lib.CMyApp;
import com.velterix.lib.DatabaseHelper;
import com.velterix.lib.Global;
import com.velterix.lib.GroupInfo;
import com.velterix.lib.MySettings;
import com.velterix.lib.ServerInfo;
import com.velterix.ui.activity.Activity_ImageZoom;
import com.velterix.ui.activity.Activity_Main;
import com.velterix.ui.activity.Activity_Post;
import com.velterix.ui.activity.FActivity_Main;
import com.velterix.ui.activity.FActivity_ViewMails;
import com.velterix.ui.fragment.Fragment_ListThreads;
import com.velterix.ui.fragment.Fragment_ServerInfo;

import net.velterix.newsgroup.R;

import org.apache.commons.net.nntp.Article;
import org.apache.commons.net.nntp.NNTPClient;
import org.apache.commons.net.nntp.NewsgroupInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PostTest {
	/**
	 * Group all posts go to and the one fetch() searches.
	 */
	private static final String GROUP = "local.write";

	private CMyApp app;
	private GroupInfo g;

	/**
	 * launch runs the launcher first; the share tests skip it to check that Activity_Post starts
	 * the app by itself.
	 */
	private void boot(boolean launch) {
		app = TestApp.start();
		if (launch)
			Robolectric.buildActivity(Activity_Main.class).setup();
		g = TestApp.subscribe(app, GROUP);
	}

	/** The article with this subject, read from the server with commons-net. */
	private static MimeMessage fetch(String subject) throws Exception {
		NNTPClient c = new NNTPClient();
		c.connect("localhost", 119);
		try {
			NewsgroupInfo info = new NewsgroupInfo();
			c.selectNewsgroup(GROUP, info);
			// Overview lines are read for at most the last 301 articles, from max(1, last - 300):
			// with last = 1000 that is 700 to 1000, and with last = 120 it is 1 to 120.
			long last = info.getLastArticleLong();
			BufferedReader r = (BufferedReader) c.retrieveArticleInfo(Math.max(1, last - 300), last);
			long num = -1;
			String l;
			// Overview lines are tab-separated with the article number first and the subject
			// second; the subject is MIME-decoded before matching, and a later match replaces an
			// earlier one, so the highest-numbered match wins.
			while ((l = r.readLine()) != null)
				if (MimeUtility.decodeText(l.split("\t")[1]).contains(subject))
					num = Long.parseLong(l.split("\t")[0]);
			assertTrue("not on server: " + subject, num > 0);
			r = (BufferedReader) c.retrieveArticle(num);
			StringBuilder sb = new StringBuilder();
			while ((l = r.readLine()) != null)
				sb.append(l).append("\r\n");
			// Lines are rejoined with CRLF and turned into bytes as ISO-8859-1, which maps each
			// char back to one byte, so the MIME parser sees the raw article.
			return new MimeMessage(Session.getInstance(new java.util.Properties()),
					new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.ISO_8859_1)));
		} finally {
			c.disconnect();
		}
	}

	private static byte[] bytes(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		// Copies until read reports end of stream; the result holds every byte read.
		while ((n = in.read(b)) > 0)
			out.write(b, 0, n);
		return out.toByteArray();
	}

	private static File image(File f, int w, int h) throws Exception {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// A single-colour bitmap compressed as PNG when the name ends in ".png", else JPEG at
		// quality 90; parent folders are created so pictures() paths can be written.
		bm.eraseColor(Color.rgb(200, 60, 20));
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			bm.compress(f.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	/** Android's media scanner as far as Intent asks it (MediaStore.scanFile) for a camera's file output. */
	public static class MediaProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Clicks the camera entry and answers as a camera app: the photo written to EXTRA_OUTPUT, RESULT_OK. */
	private File camera(Activity p, int index, int w, int h) throws Exception {
		// Registers MediaProvider so the scan after a camera result gets an answer.
		Robolectric.buildContentProvider(MediaProvider.class).create("media");
		ShadowActivity.IntentForResult cam = clickAtt(p, index);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
		// The photo is written to the path the app put in EXTRA_OUTPUT, and the result carries no
		// data intent, as with camera apps that write to EXTRA_OUTPUT.
		File shot = image(new File(((Uri) cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), w, h);
		shadowOf(p).receiveResult(cam.intent, Activity.RESULT_OK, null);
		return shot;
	}

	private static File pictures(String name) {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
	}

	private void setting(int key, boolean on) {
		// The value is written to the default preferences, then Update_Settings makes MySettings
		// read it again; without that call the new value is not used.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(key), on).commit();
		MySettings.getInstance(app).Update_Settings();
	}

	private void replyMode(int mode) {
		// The reply mode is stored as a string of its number.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_ReplyMode), "" + mode).commit();
		MySettings.getInstance(app).Update_Settings();
	}

	private Activity_Post openFromThreadList() {
		Intent i = new Intent(app, FActivity_Main.class)
				.putExtra("ARG_Class", Fragment_ListThreads.class.getName())
				.putExtra("ARG_Value", g.ID);
		FActivity_Main list = Robolectric.buildActivity(FActivity_Main.class, i).setup().get();
		// Item 1 of the thread list starts Activity_Post, which is then built from that intent.
		shadowOf(list).clickMenuItem(1);
		Intent post = TestApp.nextStarted(list);
		assertEquals(Activity_Post.class.getName(), post.getComponent().getClassName());
		return Robolectric.buildActivity(Activity_Post.class, post).setup().get();
	}

	/** The page's part: view.html polls ShowNews until the article's text replaces the progress marker. */
	private static String showNews(Object bridge, String n) throws Exception {
		// The bridge is only known as Object here, so ShowNews is found and called by reflection;
		// setAccessible allows the call even when the bridge's class is not public.
		Method m = bridge.getClass().getMethod("ShowNews", String.class, String.class);
		m.setAccessible(true);
		String[] r = new String[1];
		TestApp.waitFor(() -> {
			try {
				r[0] = (String) m.invoke(bridge, n, "0");
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
			// Keeps polling while the result still starts with the progress marker.
			return !r[0].startsWith("*~^");
		});
		return r[0];
	}

	private static void type(Activity p, String subject, String body) {
		((EditText) p.findViewById(R.id.ET_Subject)).setText(subject);
		((EditText) p.findViewById(R.id.ET_Body)).setText(body);
	}

	private static void charset(Activity p, String name) {
		Spinner sp = p.findViewById(R.id.SP_Charset);
		// Selects each matching charset name; the assertion fails when the name is absent.
		for (int i = 0; i < sp.getCount(); i++)
			if (sp.getItemAtPosition(i).equals(name))
				sp.setSelection(i);
		assertEquals(name, sp.getSelectedItem());
	}

	/** Presses Post and waits until the queued post has reported back and the screen closed. */
	private static void post(Activity p) {
		// Item 15 is Post: the progress dialog must show at once, and it must be gone once the
		// activity finishes.
		shadowOf(p).clickMenuItem(15);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		TestApp.waitFor(p::isFinishing);
		assertFalse(progress.isShowing());
	}

	private static String subject(Activity p) {
		return ((EditText) p.findViewById(R.id.ET_Subject)).getText().toString();
	}

	private static String body(Activity p) {
		return ((EditText) p.findViewById(R.id.ET_Body)).getText().toString();
	}

	private static String attInfo(Activity p) {
		return ((TextView) p.findViewById(R.id.TV_AttInfo)).getText().toString();
	}

	private static Object att(Activity p, int index, String key) {
		// Each grid cell is backed by a Map; the tests read its "Info" and "AttFile" entries.
		return ((Map<?, ?>) ((GridView) p.findViewById(R.id.GV_AttList)).getItemAtPosition(index)).get(key);
	}

	private static String info(Activity p, int index) {
		return (String) att(p, index, "Info");
	}

	/** Clicks grid entry index and answers the activity it starts with a result, as Android would. */
	private static ShadowActivity.IntentForResult clickAtt(Activity p, int index) {
		// Attachments fill the first cells, followed by the gallery entry and then the camera
		// entry, so the indices used shift as attachments are added.
		GridView gv = p.findViewById(R.id.GV_AttList);
		gv.performItemClick(null, index, index);
		return shadowOf(p).getNextStartedActivityForResult();
	}

	@Test
	public void newMimePostFromThreadList() throws Exception {
		boot(true);
		// Both archive settings are on, so the two archive headers are expected in the post.
		setting(R.string.pref_XNoArchiveEnable, true);
		setting(R.string.pref_XArchiveEnable, true);
		// A second subscribed group gives the group spinner another entry to switch to.
		TestApp.subscribe(app, "local.test");
		ServerInfo s = app.List_Server.get(0);
		s.Signature = "Tester's sig";
		DatabaseHelper.getInstance(app).Update_Host(s);
		Activity_Post p = openFromThreadList();
		Spinner groups = p.findViewById(R.id.SP_GroupName);
		// Opened from the test group's thread list, the form preselects that group.
		assertEquals(GROUP, groups.getSelectedItem());
		assertEquals("From: \"Tester\"<tester@example.com>", ((TextView) p.findViewById(R.id.TV_From)).getText().toString());
		// The server is not plain-text, so the post is MIME with the attachment as its own part.
		assertFalse(((CheckBox) p.findViewById(R.id.CB_isPlainText)).isChecked());
		File png = image(pictures("dot.png"), 40, 30);
		ShadowActivity.IntentForResult pick = clickAtt(p, 0);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(p).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		assertTrue(attInfo(p).startsWith("Attachments(1):"));

		String subj = TestApp.unique("Mime ");
		// The new text goes in front of what the form already holds; the posted text shows that
		// content as the signature block after "-- ".
		type(p, subj, "Grüße aus dem Test" + body(p));
		// another group picked and this one again: what was typed stays
		String typed = body(p);
		for (String name : new String[]{"local.test", GROUP})
			for (int i = 0; i < groups.getCount(); i++)
				if (groups.getItemAtPosition(i).equals(name)) {
					groups.setSelection(i);
					ShadowLooper.idleMainLooper();
				}
		assertEquals(typed, body(p));
		// ISO-8859-15 must then appear as the charset of the text part.
		charset(p, "ISO-8859-15");
		post(p);

		MimeMessage m = fetch(subj);
		assertEquals(subj, m.getSubject());
		// The From header differs from the form's display: no quotes around the name and a space
		// before the address.
		assertEquals("Tester <tester@example.com>", m.getHeader("From", null));
		assertEquals(GROUP, m.getHeader("Newsgroups", null));
		assertEquals("yes", m.getHeader("X-No-Archive", null));
		assertEquals("encrypt", m.getHeader("X-Archive", null));
		Multipart mp = (Multipart) m.getContent();
		assertEquals(2, mp.getCount());
		assertEquals("ISO-8859-15", new ContentType(mp.getBodyPart(0).getContentType()).getParameter("charset"));
		String text = (String) mp.getBodyPart(0).getContent();
		assertTrue(text, text.startsWith("Grüße aus dem Test\r\n-- \r\nTester's sig\r\n"));
		BodyPart att = mp.getBodyPart(1);
		assertEquals("dot.png", att.getFileName());
		// The attachment arrives byte for byte as the picked file.
		assertArrayEquals(Files.readAllBytes(png.toPath()), bytes(att.getInputStream()));
	}

	@Test
	public void plainTextPostRewrapsAndUuencodes() throws Exception {
		boot(true);
		ServerInfo s = app.List_Server.get(0);
		// A plain-text server makes the form start with the plain-text box ticked.
		s.isPlainText = true;
		DatabaseHelper.getInstance(app).Update_Host(s);
		Activity_Post p = openFromThreadList();
		assertTrue(((CheckBox) p.findViewById(R.id.CB_isPlainText)).isChecked());
		// Index 1 is the camera entry while the grid holds no attachments.
		byte[] shotBytes = Files.readAllBytes(camera(p, 1, 64, 48).toPath());

		String subj = TestApp.unique("Plain ");
		String word = "Wörter ";
		StringBuilder longLine = new StringBuilder();
		// Thirty copies of "Wörter " give one 209-character line once trimmed, far past 72, so it
		// must be wrapped.
		for (int i = 0; i < 30; i++)
			longLine.append(word);
		charset(p, "ISO-8859-1");
		type(p, subj, longLine.toString().trim());
		post(p);

		MimeMessage m = fetch(subj);
		assertEquals(subj, m.getSubject());
		assertNull(m.getHeader("X-No-Archive"));
		assertNull(m.getHeader("X-Archive"));
		// The raw body is read as ISO-8859-1 so each byte maps to one char for the indexOf and
		// substring calls.
		String body = new String(bytes(m.getRawInputStream()), "ISO-8859-1");
		// The camera photo is sent uuencoded inline as "Camera_0.jpg" after the text.
		int begin = body.indexOf("begin 644 Camera_0.jpg");
		assertTrue(body, begin > 0);
		String text = body.substring(0, begin);
		// Every text line is at most 72 chars, and with the line breaks removed the text starts
		// with the original line, so wrapping only inserted breaks.
		for (String line : text.split("\r\n"))
			assertTrue(line, line.length() <= 72);
		assertTrue(text, text.replace("\r\n", "").startsWith(longLine.toString().trim()));
		InputStream uu = MimeUtility.decode(new ByteArrayInputStream(body.substring(begin).getBytes(StandardCharsets.ISO_8859_1)), "uuencode");
		assertArrayEquals(shotBytes, bytes(uu));
	}

	@Test
	public void serverWithoutNameOrEmailOpensItsFormFirst() {
		boot(true);
		ServerInfo s = app.List_Server.get(0);
		// Emptying the email, then reloading the server list, leaves the server without a complete
		// identity.
		s.Email = "";
		DatabaseHelper.getInstance(app).Update_Host(s);
		app.Update_ListServer();
		Activity_Post p = openFromThreadList();
		// Activity_Post then finishes at once and opens that server's form instead, with flag 32,
		// and makes localhost the current server.
		assertTrue(p.isFinishing());
		Intent form = TestApp.nextStarted(p);
		assertEquals(Fragment_ServerInfo.class.getName(), form.getStringExtra("ARG_Class"));
		assertEquals(32, form.getIntExtra("ARG_Flag", 0));
		assertEquals("localhost", app.Cur_ServerInfo.Host);
	}

	@Test
	public void replyFromArticleView() throws Exception {
		boot(true);
		String orig = TestApp.unique("Question ");
		// Message IDs are built from the unique subject with spaces turned into dots; the second
		// post references the first, making a two-article thread.
		String root = "<" + orig.replace(' ', '.') + "@t>", id = "<re." + root.substring(1);
		TestApp.post("Newsgroups: " + GROUP + "\nFrom: Asker <asker@example.com>\nSubject: " + orig
				+ "\nMessage-ID: " + root + "\n\nAnyone here?\n");
		TestApp.post("Newsgroups: " + GROUP + "\nFrom: Asker <asker@example.com>\nSubject: Re: " + orig
				+ "\nMessage-ID: " + id + "\nReferences: " + root + "\n\nWhat is NNTP?\n-- \nAsker's sig\n");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The device is reported as connected over Wi-Fi before the thread list opens.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Intent i = new Intent(app, FActivity_Main.class)
				.putExtra("ARG_Class", Fragment_ListThreads.class.getName())
				.putExtra("ARG_Value", g.ID);
		FActivity_Main list = Robolectric.buildActivity(FActivity_Main.class, i).setup().get();
		// Waits until the root article is among the loaded articles, then finds its row by
		// scanning for an Article with that subject.
		TestApp.waitFor(() -> app.List_BootArticles.stream().anyMatch(a -> a.getSubject().equals(orig)));
		ListView lv = list.findViewById(R.id.LV_MyList);
		int row = 0;
		while (!(lv.getItemAtPosition(row) instanceof Article && ((Article) lv.getItemAtPosition(row)).getSubject().equals(orig)))
			row++;
		lv.performItemClick(null, row, row);
		Intent view = TestApp.nextStarted(list);
		FActivity_ViewMails v = Robolectric.buildActivity(FActivity_ViewMails.class, view).setup().get();
		// The viewer's WebView exposes a JavaScript bridge named "android"; ShowNews "0" is the
		// first article and after item 21 ShowNews "1" is the reply.
		Object bridge = shadowOf((WebView) v.findViewById(R.id.WV_View)).getJavascriptInterface("android");
		assertTrue(showNews(bridge, "0").contains("Anyone here?"));
		shadowOf(v).clickMenuItem(21);
		assertTrue(showNews(bridge, "1").contains("What is NNTP?"));
		Method reNews = bridge.getClass().getMethod("ReNews", String.class, String.class);
		reNews.setAccessible(true);
		// ReNews gets the article index and the selected text, signature included, and opens a
		// reply form.
		reNews.invoke(bridge, "1", "What is NNTP?\n-- \nAsker's sig");
		ShadowLooper.idleMainLooper();
		Intent reply = TestApp.nextStarted(v);
		Activity_Post p = Robolectric.buildActivity(Activity_Post.class, reply).setup().get();
		assertEquals("Re: " + orig, subject(p));
		// A reply keeps its group: the group spinner is disabled.
		assertFalse(p.findViewById(R.id.SP_GroupName).isEnabled());
		String b = body(p);
		// The quote starts with the author line, then each quoted line gets "> "; the signature
		// after "-- " is left out.
		assertTrue(b, b.startsWith("Asker <asker@example.com> wrote:\n> What is NNTP?\r\n\r\n"));
		assertFalse(b, b.contains("Asker's sig"));
		((EditText) p.findViewById(R.id.ET_Body)).getText().insert(((EditText) p.findViewById(R.id.ET_Body)).getSelectionStart(), "A news protocol.");
		post(p);

		MimeMessage m = fetch("Re: " + orig);
		assertEquals("Re: " + orig, m.getSubject());
		// References holds the root then the reply's ID, separated by a space.
		assertEquals(root + " " + id, m.getHeader("References", null));
		assertEquals(GROUP, m.getHeader("Newsgroups", null));
		String text = (String) ((Multipart) m.getContent()).getBodyPart(0).getContent();
		assertTrue(text, text.startsWith("Asker <asker@example.com> wrote:\r\n> What is NNTP?\r\n\r\nA news protocol."));

		Method shareMe = bridge.getClass().getMethod("ShareMe", String.class, String.class, int.class);
		shareMe.setAccessible(true);
		// ShareMe on the root opens a new post with its subject and text, where the group can be
		// changed.
		shareMe.invoke(bridge, "0", "Anyone here?", 1);
		ShadowLooper.idleMainLooper();
		Activity_Post f = Robolectric.buildActivity(Activity_Post.class, TestApp.nextStarted(v)).setup().get();
		assertEquals(orig, subject(f));
		assertTrue(body(f).startsWith("Anyone here?"));
		assertTrue(f.findViewById(R.id.SP_GroupName).isEnabled());
	}

	@Test
	public void replyModeLaysOutTheQuote() {
		boot(true);
		StringBuilder q = new StringBuilder();
		for (int i = 1; i <= 20; i++)
			q.append("line ").append(i).append("\n");
		q.append("-- \nsig of asker");
		// Reply extras as the viewer passes them: subject, quoted text, author and references; the
		// text has twenty lines and a signature.
		Intent re = new Intent(app, Activity_Post.class).putExtra(Intent.EXTRA_SUBJECT, "Topic")
				.putExtra(Intent.EXTRA_TEXT, q.toString()).putExtra("From", "Asker <a@example.com>")
				.putExtra("References", "<r@t> ");

		// Mode 5 puts four empty CRLF lines above the author line and quotes all twenty lines
		// without the signature; the subject gets "Re:" with no space.
		replyMode(5);
		Activity_Post p = Robolectric.buildActivity(Activity_Post.class, re).setup().get();
		assertEquals("Re:Topic", subject(p));
		String b = body(p);
		assertTrue(b, b.startsWith("\r\n\r\n\r\n\r\nAsker <a@example.com> wrote:\n> line 1\r\n"));
		assertTrue(b, b.endsWith("> line 20"));

		replyMode(2);
		b = body(Robolectric.buildActivity(Activity_Post.class, re).setup().get());
		assertTrue(b, b.startsWith("Asker <a@example.com> wrote:\n> line 1\r\n"));
		assertTrue(b, b.contains("> line 10\r\n"));
		assertFalse(b, b.contains("line 12"));

		// Mode 0 quotes the signature too and ends with a blank line.
		replyMode(0);
		b = body(Robolectric.buildActivity(Activity_Post.class, re).setup().get());
		assertTrue(b, b.contains("> line 20\r\n> -- \r\n> sig of asker\r\n\r\n"));

		// Mode 6 leaves out the quote, leaving only the four empty lines.
		replyMode(6);
		b = body(Robolectric.buildActivity(Activity_Post.class, re).setup().get());
		assertEquals("\r\n\r\n\r\n\r\n", b);
	}

	@Test
	public void shareTextAndImageStartsTheApp() throws Exception {
		boot(false);
		assertFalse(app.Initialize);
		File png = image(pictures("shared.png"), 20, 20);
		String subj = TestApp.unique("Shared ");
		// A share of one image with subject and text, as another app sends it; the stream becomes
		// the first attachment.
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").setClass(app, Activity_Post.class)
				.putExtra(Intent.EXTRA_SUBJECT, subj).putExtra(Intent.EXTRA_TEXT, "Look at this")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png));
		Activity_Post p = Robolectric.buildActivity(Activity_Post.class, send).setup().get();
		// Opening the form initialised the app, which boot(false) had left uninitialised.
		assertTrue(app.Initialize);
		assertEquals(subj, subject(p));
		assertTrue(body(p).startsWith("Look at this"));
		assertTrue(attInfo(p).startsWith("Attachments(1):"));
		post(p);

		MimeMessage m = fetch(subj);
		Multipart mp = (Multipart) m.getContent();
		assertTrue(((String) mp.getBodyPart(0).getContent()).startsWith("Look at this"));
		assertEquals("shared.png", mp.getBodyPart(1).getFileName());
	}

	@Test
	public void shareSeveralImages() throws Exception {
		boot(false);
		ArrayList<Uri> uris = new ArrayList<>();
		uris.add(Uri.fromFile(image(pictures("one.png"), 10, 10)));
		uris.add(Uri.fromFile(image(pictures("two.jpg"), 12, 10)));
		// Several images shared at once become attachments in the order given, each its own part
		// after the text.
		Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").setClass(app, Activity_Post.class)
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		Activity_Post p = Robolectric.buildActivity(Activity_Post.class, send).setup().get();
		assertTrue(attInfo(p).startsWith("Attachments(2):"));
		String subj = TestApp.unique("Album ");
		type(p, subj, "two pictures");
		post(p);

		Multipart mp = (Multipart) fetch(subj).getContent();
		assertEquals(3, mp.getCount());
		assertEquals("one.png", mp.getBodyPart(1).getFileName());
		assertEquals("two.jpg", mp.getBodyPart(2).getFileName());
	}

	@Test
	public void attachmentsFromGalleryAndCameraZoomedAndRemoved() throws Exception {
		boot(true);
		Activity_Post p = openFromThreadList();
		File big = image(pictures("big.jpg"), 3000, 2000);
		ShadowActivity.IntentForResult pick = clickAtt(p, 0);
		shadowOf(p).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
		// A 3000x2000 picture is attached as 2121x1414, smaller with the same 3:2 ratio (3000 *
		// 1414 / 2000 = 2121).
		assertTrue(info(p, 0), info(p, 0).endsWith("[2121x1414]"));

		// With one attachment, the camera entry is at index 2.
		camera(p, 2, 640, 480);
		assertTrue(info(p, 1), info(p, 1).endsWith("[640x480]"));

		Bitmap noise = Bitmap.createBitmap(700, 600, Bitmap.Config.ARGB_8888);
		// Random opaque pixels from a fixed seed compress poorly and repeatably, so the PNG is
		// large and the total passes 1 MB.
		int[] px = new Random(1).ints(700 * 600).map(c -> c | 0xFF000000).toArray();
		noise.setPixels(px, 0, 700, 0, 0, 700, 600);
		File gone = pictures("gone.png");
		try (FileOutputStream out = new FileOutputStream(gone)) {
			noise.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// With two attachments, index 2 is the gallery entry.
		pick = clickAtt(p, 2);
		shadowOf(p).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
		GridView gv = p.findViewById(R.id.GV_AttList);
		long total = 0;
		for (int i = 0; i < 3; i++)
			total += new File((String) att(p, i, "AttFile")).length();
		assertTrue(total > 1000000);
		// The summary shows megabytes with one decimal: 2,345,678 bytes give 2 and 3, so "2.3M".
		assertEquals("Attachments(3):" + total / 1000000 + "." + total / 100000 % 10 + "M", attInfo(p));
		ShadowLooper.idleMainLooper();
		// one row of thumbnails and buttons: the grid is as wide as its columns, a cell a column wide
		assertEquals(gv.getCount() * gv.getColumnWidth(), gv.getWidth());
		assertEquals(gv.getColumnWidth(), gv.getChildAt(2).getWidth());
		// A long press on the third cell removes that attachment.
		gv.getChildAt(2).performLongClick();
		assertTrue(attInfo(p).startsWith("Attachments(2):"));

		// Tapping an attachment opens Activity_ImageZoom for its file with request code
		// REQ_FROM_PHOTOEDIT.
		ShadowActivity.IntentForResult zoomReq = clickAtt(p, 0);
		assertEquals(Activity_Post.REQ_FROM_PHOTOEDIT, zoomReq.requestCode);
		File att0 = new File(zoomReq.intent.getStringExtra("mfile"));
		long before = att0.length();
		Activity_ImageZoom zoom = Robolectric.buildActivity(Activity_ImageZoom.class, zoomReq.intent).setup().get();
		shadowOf(zoom).clickMenuItem(Global.MENU_ID_View);
		shadowOf(zoom).clickMenuItem(Global.MENU_ID_OK);
		assertTrue(zoom.isFinishing());
		// The zoom screen's result is passed back; the attachment is now 1060x707 and its file
		// smaller.
		shadowOf(p).receiveResult(zoomReq.intent, shadowOf(zoom).getResultCode(), shadowOf(zoom).getResultIntent());
		assertTrue(info(p, 0), info(p, 0).endsWith("[1060x707]"));
		assertTrue(att0.length() < before);

		File cam0 = new File((String) att(p, 1, "AttFile"));
		// The summary is recomputed from the two files' current sizes.
		assertEquals("Attachments(2):" + Global.Format_Size("" + (att0.length() + cam0.length())), attInfo(p));
		String subj = TestApp.unique("Pictures ");
		type(p, subj, "see attached");
		post(p);

		Multipart mp = (Multipart) fetch(subj).getContent();
		assertEquals(3, mp.getCount());
		assertEquals("big.jpg", mp.getBodyPart(1).getFileName());
		// Parts arrive in grid order, byte for byte as the files on disk.
		assertArrayEquals(Files.readAllBytes(att0.toPath()), bytes(mp.getBodyPart(1).getInputStream()));
		assertArrayEquals(Files.readAllBytes(cam0.toPath()), bytes(mp.getBodyPart(2).getInputStream()));
	}

	@Test
	public void unreadableAttachmentShowsFailureThatBackCloses() throws Exception {
		boot(true);
		File notes = pictures("notes.txt");
		Files.write(notes.toPath(), "notes".getBytes(StandardCharsets.US_ASCII));
		Intent send = new Intent(Intent.ACTION_SEND).setClass(app, Activity_Post.class)
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(notes));
		Activity_Post p = Robolectric.buildActivity(Activity_Post.class, send).setup().get();
		assertTrue(attInfo(p).startsWith("Attachments(1):"));
		// The attached file is deleted before posting, so reading it fails.
		notes.delete();
		type(p, TestApp.unique("Gone "), "see the notes");
		shadowOf(p).clickMenuItem(15);
		Dialog fail = ShadowDialog.getLatestDialog();
		assertTrue(fail.isShowing());
		// Back closes the failure dialog and leaves the form open for another try.
		fail.onBackPressed();
		assertFalse(fail.isShowing());
		assertFalse(p.isFinishing());
	}

	@Test
	public void emptySubjectRefusedEmptyBodyPostedLeavingAsks() throws Exception {
		boot(true);
		Activity_Post p = openFromThreadList();
		// An empty subject makes the post fail after the progress dialog closes, with a message
		// naming the subject.
		type(p, "", "no subject here");
		shadowOf(p).clickMenuItem(15);
		Dialog progress = ShadowDialog.getLatestDialog();
		TestApp.waitFor(() -> !progress.isShowing());
		AlertDialog fail = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(progress, fail);
		assertTrue(shadowOf(fail).getMessage().toString(), shadowOf(fail).getMessage().toString().contains("Subject"));
		assertFalse(p.isFinishing());
		fail.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Back with text in the form asks before leaving; the negative button stays.
		p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog warn = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.str_WarningMsg), shadowOf(warn).getMessage().toString());
		warn.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(p.isFinishing());

		String subj = TestApp.unique("Empty ");
		type(p, subj, "");
		post(p);
		// The posted body is the emptied one; the earlier text is gone.
		String text = (String) ((Multipart) fetch(subj).getContent()).getBodyPart(0).getContent();
		assertFalse(text, text.contains("no subject here"));
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void big5PostFromChineseLocaleIsTraditional() throws Exception {
		// The config qualifier sets the default locale to simplified Chinese for this test.
		assertEquals("zh_CN", Locale.getDefault().toString());
		boot(true);
		ServerInfo s = app.List_Server.get(0);
		s.NiceName = "简体";
		DatabaseHelper.getInstance(app).Update_Host(s);
		Activity_Post p = openFromThreadList();
		charset(p, "Big5");
		String subj = TestApp.unique("Big5 ");
		// Subject, body and nice name are written in simplified characters and must arrive in
		// traditional ones once posted as Big5.
		type(p, subj + " 简体中文", "这是简体字");
		post(p);

		MimeMessage m = fetch(subj);
		assertEquals(subj + " 簡體中文", m.getSubject());
		assertTrue(m.getHeader("From", null), MimeUtility.decodeText(m.getHeader("From", null)).startsWith("簡體"));
		String text = (String) ((Multipart) m.getContent()).getBodyPart(0).getContent();
		assertTrue(text, text.startsWith("這是簡體字"));
	}
}
