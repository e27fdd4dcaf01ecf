/*
 * Posts articles to local.mail in several encodings and reads each one back as the reader does, by
 * fetching headlines, downloading and decoding through NewsService. The checks then look at the
 * HTML body and the cache files for attachments. A single main-looper Handler counts the service's
 * replies by their what code in got, and read waits on codes 2, 4 and 8 in turn before resetting
 * them for the next article. Two tests post through Activity_Post instead, sharing a file into it,
 * and then read the article back the same way.
 */
package com.velterix.lib;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.EditText;

import com.velterix.TestApp;
import com.velterix.ui.activity.Activity_Post;

import net.velterix.newsgroup.R;

import org.apache.commons.net.nntp.Article;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Articles posted to local.mail, fetched, downloaded and decoded through NewsService as the reader
 * does, and the two article forms Activity_Post builds, read back from the server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NewsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private CMyApp app;
	private GroupInfo g;
	/**
	 * Holds one counter per what code, so the service's replies must use codes below 10.
	 */
	private final int[] got = new int[10];
	private Handler h;

	@Before
	public void setUp() {
		app = TestApp.start();
		g = TestApp.subscribe(app, "local.mail");
		app.Update_Filter();
		h = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				// A what code of 10 or more would throw here on the main looper.
				got[m.what]++;
			}
		};
	}

	@Test
	public void plainTextShowsQuoteLevelsLinksAndNewsgroups() {
		String s = TestApp.unique("plain");
		// The body goes out as raw UTF-8 bytes, and the lines starting with "> " and "> > " give
		// quote levels 1 and 2.
		TestApp.post(head(s, "text/plain; charset=UTF-8") + "\n" + utf8("Grüße, see http://example.com/a?b=1 now\n"
				+ "> quoted once\n> > quoted twice\nback\n"));
		Article a = read(s);
		assertTrue(a.strBody, a.strBody.contains("Grüße, see <a href =\"http://example.com/a?b=1\">http://example.com/a?b=1</a> now"));
		// Quote levels nest as blockquotes with classes c1 and c2, each closed where the quoting
		// ends.
		assertTrue(a.strBody, a.strBody.contains("<blockquote class='c1'> quoted once<br/><blockquote class='c2'> quoted twice<br/></blockquote></blockquote>back<br/>"));
		assertEquals("local.mail", a.HeaderLine_newsgrous);
	}

	@Test
	public void mimeMultipartSavesAttachedImage() throws Exception {
		String s = TestApp.unique("mime");
		// The path is relative to the module directory that the tests run from.
		byte[] png = Files.readAllBytes(new File("src/main/res/drawable/icon.png").toPath());
		TestApp.post(head(s, "multipart/mixed; boundary=\"XB\"") + "MIME-Version: 1.0\n\n--XB\n"
				+ "Content-Type: text/plain; charset=UTF-8\nContent-Transfer-Encoding: 8bit\n\n" + utf8("Bild anbei: Grüße\n")
				+ "--XB\nContent-Type: image/png; name=\"icon.png\"\nContent-Transfer-Encoding: base64\n"
				+ "Content-Disposition: attachment; filename=\"icon.png\"\n\n"
				+ Base64.getMimeEncoder().encodeToString(png) + "\n--XB--\n");
		Article a = read(s);
		assertTrue(a.strBody, a.strBody.contains("Bild anbei: Grüße"));
		// Locates the cache file through the SaveFile link shown for "icon.png".
		File f = attachment(a.strBody, "icon.png");
		assertArrayEquals(png, Files.readAllBytes(f.toPath()));
		// An attached image is also shown inline from its cache file.
		assertTrue(a.strBody, a.strBody.contains("<img src=\"" + f.getPath() + "\""));
	}

	@Test
	public void htmlArticleKeepsItsMarkupWithoutScriptAndShowsInlineImage() throws Exception {
		String s = TestApp.unique("html");
		byte[] png = Files.readAllBytes(new File("src/main/res/drawable/icon.png").toPath());
		// The HTML part refers to the image by its Content-ID through a cid: URL.
		TestApp.post(head(s, "multipart/related; boundary=\"XB\"") + "MIME-Version: 1.0\n\n--XB\n"
				+ "Content-Type: text/html; charset=UTF-8\n\n"
				+ "<p onclick=\"this.style.color='red'\">Hi <b>there</b></p><script>var seen = 1;</script>"
				+ "<img src=\"cid:logo@t4\"><blockquote type=\"cite\">earlier words</blockquote>\n"
				+ "--XB\nContent-Type: image/png\nContent-ID: <logo@t4>\nContent-Transfer-Encoding: base64\n\n"
				+ Base64.getMimeEncoder().encodeToString(png) + "\n--XB--\n");
		Article a = read(s);
		assertTrue(a.strBody, a.strBody.contains("Hi <b>there</b>"));
		assertTrue(a.strBody, a.strBody.contains("<blockquote class='c1'>earlier words</blockquote>"));
		// The script element and the onclick attribute are both dropped, while the other markup
		// stays.
		assertFalse(a.strBody, a.strBody.contains("seen") || a.strBody.contains("style.color"));
		Matcher m = Pattern.compile("<img src=\"([^\"]+)\" onclick=\"window.android.OpenFile\\('([^']+)'\\)").matcher(a.strBody);
		assertTrue(a.strBody, m.find());
		// The inline image's src is the cache file that its OpenFile handler names.
		assertEquals(new File(app.ExternalCacheDir, m.group(2)).getPath(), m.group(1));
		assertArrayEquals(png, Files.readAllBytes(new File(m.group(1)).toPath()));
	}

	@Test
	public void attachmentNameWithQuotesReachesSaveFileWhole() throws Exception {
		String s = TestApp.unique("quote");
		// Apostrophes in the file name must survive quoting inside the page's script handler.
		String name = "O'Brien's notes.txt";
		TestApp.post(head(s, "multipart/mixed; boundary=\"XB\"") + "MIME-Version: 1.0\n\n--XB\n"
				+ "Content-Type: text/plain\n\nsee the notes\n--XB\nContent-Type: text/plain\n"
				+ "Content-Disposition: attachment; filename=\"" + name + "\"\n\nnotes\n--XB--\n");
		Article a = read(s);
		org.jsoup.nodes.Element td = org.jsoup.Jsoup.parse(a.strBody).selectFirst("td.td_save");
		assertEquals(name, td.parent().selectFirst("div.div_text").text());
		// the handler as the page's script reads it: SaveFile('cache file','name'), \' inside a quoted name
		Matcher m = Pattern.compile("window\\.android\\.SaveFile\\('([^'\\\\]+)','((?:[^'\\\\]|\\\\.)*)'\\)").matcher(td.attr("onclick"));
		assertTrue(td.attr("onclick"), m.matches());
		// Undoing each backslash escape must give the name back unchanged.
		assertEquals(name, m.group(2).replaceAll("\\\\(.)", "$1"));
		assertEquals("notes", new String(Files.readAllBytes(new File(app.ExternalCacheDir, m.group(1)).toPath())).trim());
	}

	@Test
	public void yEncBlocksDecodeAndDamagedOnesAreLeftOut() throws Exception {
		String s = TestApp.unique("yenc");
		byte[] data = new byte[700];
		// i*7 wraps past 255, so every byte value appears, including those that yEnc must escape.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		CRC32 crc = new CRC32();
		crc.update(data);
		String sum = Long.toHexString(crc.getValue());
		// Flipping the lowest bit gives a checksum that never matches.
		String bad = Long.toHexString(crc.getValue() ^ 1);
		// Three blocks follow: a good one, one with a bad CRC, and a one-part block whose 500 data
		// bytes fall short of the declared 700.
		TestApp.post(head(s, "text/plain; charset=ISO-8859-1") + "\nfirst\n"
				+ "=ybegin line=128 size=700 name=good.bin\n" + yenc(data, 700) + "=yend size=700 crc32=" + sum + "\n"
				+ "middle\n"
				+ "=ybegin line=128 size=700 name=badcrc.bin\n" + yenc(data, 700) + "=yend size=700 crc32=" + bad + "\n"
				+ "=ybegin part=1 total=1 line=128 size=700 name=short.bin\n=ypart begin=1 end=700\n"
				+ yenc(data, 500) + "=yend size=700 part=1 pcrc32=" + sum + "\n"
				+ "last\n");
		Article a = read(s);
		assertArrayEquals(data, Files.readAllBytes(attachment(a.strBody, "good.bin").toPath()));
		assertFalse(a.strBody, a.strBody.contains("badcrc.bin"));
		assertFalse(a.strBody, a.strBody.contains("short.bin"));
		// The text around the blocks stays in order, and only the valid block shows as an
		// attachment.
		assertTrue(a.strBody, a.strBody.matches("(?s).*first.*good\\.bin.*middle.*last.*"));
	}

	@Test
	public void plainTextPostWithUuencodedFileReadsBack() throws Exception {
		byte[] data = new byte[300];
		// Bytes 0 to 255 and then 0 to 43.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		Article a = postAndRead(true, "data.bin", data);
		assertArrayEquals(data, Files.readAllBytes(attachment(a.strBody, "data.bin").toPath()));
	}

	@Test
	public void mimePostWithAttachedFileReadsBack() throws Exception {
		// CRLF line ends inside the file must survive the MIME round trip byte for byte.
		byte[] data = "notes\r\nline two\r\n".getBytes(StandardCharsets.US_ASCII);
		Article a = postAndRead(false, "notes.txt", data);
		assertArrayEquals(data, Files.readAllBytes(attachment(a.strBody, "notes.txt").toPath()));
	}

	/** Posts through Activity_Post's Post button with one shared file, from a non-ASCII name; checks subject, sender and body. */
	private Article postAndRead(boolean plain, String name, byte[] data) throws Exception {
		ServerInfo sv = app.List_Server.get(0);
		// A non-ASCII display name checks that the From header is encoded and decoded correctly.
		sv.NiceName = "Jürgen Tester";
		DatabaseHelper.getInstance(app).Update_Host(sv);
		File f = tmp.newFile(name);
		Files.write(f.toPath(), data);
		// Shares the file into Activity_Post the way another app would, through EXTRA_STREAM.
		Intent in = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
		Activity_Post p = Robolectric.buildActivity(Activity_Post.class, in).setup().get();
		String s = TestApp.unique("post") + " Grüße";
		((EditText) p.findViewById(R.id.ET_Subject)).setText(s);
		((EditText) p.findViewById(R.id.ET_Body)).setText("Hallo Grüße\nzweite Zeile");
		((CheckBox) p.findViewById(R.id.CB_isPlainText)).setChecked(plain);
		shadowOf(p).clickMenuItem(15);
		// The activity finishes once the post is done, so the article is on the server before read
		// runs.
		TestApp.waitFor(p::isFinishing);
		// The search uses only the unique word before the space, which is plain ASCII.
		Article a = read(s.substring(0, s.indexOf(' ')));
		assertEquals(s, a.getSubject());
		assertEquals("Jürgen Tester", a.getFrom(1));
		// The two body lines come back as HTML lines.
		assertTrue(a.strBody, a.strBody.contains("Hallo Grüße<br/>zweite Zeile<br/>"));
		return a;
	}

	/** Fetches the headlines, downloads and decodes the article whose subject holds key, as the reader does. */
	private Article read(String key) {
		app.MyService.Addto_Queue_FetchHeadline(g, h);
		// Each wait is on the counter for that step's reply code, so a step starts only after the
		// previous one has answered.
		TestApp.waitFor(() -> got[2] > 0);
		// Takes the first article matching the key; the unique word makes it the only one.
		Article a = DatabaseHelper.getInstance(app).Select_ArticleBySearch(g, key, null).get(0);
		a.g = g;
		app.MyService.Addto_Queue_Download(a, h, "1");
		TestApp.waitFor(() -> got[4] > 0);
		app.MyService.Addto_Queue_Decode(a, h);
		TestApp.waitFor(() -> got[8] > 0);
		// Resets the counters so that the next read waits for fresh replies.
		got[2] = got[4] = got[8] = 0;
		return a;
	}

	/** The cache file behind the attachment block shown for the original file name. */
	private File attachment(String body, String name) {
		// The first argument is the cache file name; the second must be exactly the original name.
		Matcher m = Pattern.compile("SaveFile\\('([^']+)','" + Pattern.quote(name) + "'\\)").matcher(body);
		assertTrue(body, m.find());
		return new File(app.ExternalCacheDir, m.group(1));
	}

	private static String head(String subject, String type) {
		// No blank line ends the header, so callers add either "\n" or further headers and then
		// the blank line.
		return "From: Tester <tester@example.com>\nNewsgroups: local.mail\nSubject: " + subject
				+ "\nContent-Type: " + type + "\n";
	}

	/** UTF-8 text as the one-char-per-byte string TestApp.post sends. */
	private static String utf8(String t) {
		return new String(t.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
	}

	private static String yenc(byte[] d, int n) {
		StringBuilder sb = new StringBuilder();
		int col = 0;
		for (int i = 0; i < n; i++) {
			// yEnc adds 42 modulo 256; d[i] is signed, so for byte 214 (-42) the result is 0.
			int c = (d[i] + 42) & 0xFF;
			// NUL, LF, CR and '=' are always escaped, and so is '.' at the start of a line.
			if (c == 0 || c == '\n' || c == '\r' || c == '=' || (col == 0 && c == '.')) {
				sb.append('=');
				// An escaped byte is written as '=' followed by the value plus 64, so 0 becomes
				// "=@".
				c = (c + 64) & 0xFF;
			}
			sb.append((char) c);
			// col counts input bytes, breaking the line after each 128 of them.
			if (++col >= 128) {
				sb.append('\n');
				col = 0;
			}
		}
		// Adds a final line break only when the last line is partly filled, so 700 bytes end with
		// a line of 60.
		return col > 0 ? sb.append('\n').toString() : sb.toString();
	}
}
