package org.apache.commons.net.nntp;

import com.velterix.lib.Global;
import com.velterix.lib.GroupInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;

/**
 * The program's own Article: one overview line (number, subject, from, date, msgid, references,
 * bytes, lines[, xref]) plus its row in the group table and its place in the thread tree. Subject
 * and From stay as the server sent them (one char per byte) and are decoded with Charset on use.
 */
public class Article {
	public String line, TableName, id, Charset, strPre, strBody, HeaderLine_newsgrous;
	public GroupInfo g;
	public boolean isNotRead, isWatch, isFav, isSelected, isDisplay, hasChange, downLoaded;
	public int Count_Notread, Count_Sub, Level, xNum = -1;
	public ArrayList<String> List_SubArticleID, AllHeaderLines;

	private String number = "", subject = "", from = "", date = "", articleId, size = "", references = "";
	private String shownSubject;
	// The line DatabaseHelper rebuilds from its columns has no number and holds decoded text.
	private boolean isDecoded;
	private static final Pattern ENCODED_WORD = Pattern.compile("=\\?([^?*]+)[^?]*\\?[BbQq]\\?");

	public boolean valueOf(String line) {
		String[] f = line.split("\t", -1);
		if (f.length < 5 || f[4].trim().length() == 0)
			return false;
		this.line = line;
		number = f[0].trim();
		subject = f[1];
		from = f[2];
		date = f[3];
		articleId = f[4].trim();
		references = "";
		if (f.length > 5)
			addReference(f[5]);
		size = f.length > 6 ? f[6].trim() : "";
		isDecoded = number.length() == 0;
		return true;
	}

	private String Raw(String s) {
		return isDecoded || Charset == null ? s : Global.ReEncode(s, Charset);
	}

	private String Decode(String s) {
		s = Raw(s);
		if (isDecoded)
			return s;
		try {
			return MimeUtility.decodeText(s);
		} catch (Exception e) {
			return s;
		}
	}

	public String getArticleId() {
		return articleId;
	}

	public String getArticleNumber() {
		return number;
	}

	public String getSubject() {
		return shownSubject != null ? shownSubject : Decode(subject);
	}

	public void SetSubject(String subject) {
		shownSubject = subject;
	}

	/** 1 = display name (else the address), 2 = address, 3 = the whole From, decoded. */
	public String getFrom(int type) {
		if (type != 3)
			try {
				InternetAddress a = new InternetAddress(Raw(from), false);
				String name = a.getPersonal();
				return type == 1 && name != null && name.length() > 0 ? name : a.getAddress();
			} catch (Exception e) {
			}
		return Decode(from);
	}

	/** Local "yyyy-MM-dd HH:mm" (sorts as text) when pattern is null; the raw date if it does not parse. */
	public String getDate(String pattern) {
		Date d = Global.GetDate(date);
		if (d == null)
			return date.replace('\'', ' ');
		return new SimpleDateFormat(pattern == null ? "yyyy-MM-dd HH:mm" : pattern, Locale.US).format(d);
	}

	public String getSize() {
		return size.length() == 0 ? "0" : size;
	}

	/** "<a> <b> ", or "" when there are none. */
	public String GetStrReferences() {
		return references;
	}

	public boolean IsReply() {
		return references.length() > 0;
	}

	public String GetSubjectCharset() {
		Matcher m = ENCODED_WORD.matcher(subject);
		return m.find() ? MimeUtility.javaCharset(m.group(1)) : null;
	}

	public String GetFilePath() {
		File dir = new File(Global.GetDir_Work(), TableName);
		dir.mkdirs();
		return new File(dir, number + Global.FILE_exNews).getAbsolutePath();
	}

	public boolean isDownLoaded() {
		return downLoaded = new File(GetFilePath()).exists();
	}

	public void AddtoList_SubArticleID(String articleId) {
		if (List_SubArticleID == null)
			List_SubArticleID = new ArrayList<String>();
		List_SubArticleID.add(articleId);
	}

	// Used by commons-net's NNTPClient.parseArticleEntry
	public void setArticleNumber(long number) {
		this.number = String.valueOf(number);
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setArticleId(String articleId) {
		this.articleId = articleId;
	}

	public void addReference(String msgIds) {
		for (String r : msgIds.trim().split("\\s+"))
			if (r.length() > 0)
				references += r + " ";
	}
}
