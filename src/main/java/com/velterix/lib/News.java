/*
 * Turns a stored news article into HTML for an Android web view. LoadFile_News parses the article
 * file into a MimeMessage and resets the per-article state. getBody then walks the MIME tree
 * through parseMail, which sends text parts to parsePlainText or typeHtml_Exec and saves other
 * parts as files in the cache directory, with the results collected in the shared BodyBuffer.
 * Plain text goes through GetHtml_Text, which escapes each line, nests quoted lines in blockquote
 * tags and joins wrapped lines, while uuencoded and yEnc blocks inside the text are decoded to
 * files and shown as attachment rows. getBody reads mime, so LoadFile_News must succeed first.
 */
package com.velterix.lib;

import com.velterix.lib.yenc.YEncDecoder;
import com.velterix.lib.yenc.YEncException;
import com.sun.mail.util.LineInputStream;
import com.sun.mail.util.UUDecoderStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.apache.commons.net.nntp.Article;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

import android.text.TextUtils;

//互联网消息类
public class News {
	/**
	 * Message of the current article, set by LoadFile_News and read by getBody and
	 * getHeadLine_Newsgroups.
	 */
	public MimeMessage mime = null;
	private String ArticleNumber = null;
	public int xNum = -1;
	/**
	 * Charset passed to Global.ReEncode for file names and text lines. LoadFile_News takes it from
	 * the article, then the Content-Type charset of the message and of each multipart child
	 * overrides it as parsing goes on.
	 */
	public String strEncoding = "ISO-8859-1";

	/**
	 * Set when a long line was joined to the next one with a space, so that a following line which
	 * starts a new paragraph first gets the break it was owed. It is not reset between
	 * GetHtml_Text calls.
	 */
	private boolean MustAddBR = false;
	/**
	 * Second result of get_QuotedLevel: the number of '>' markers on the line last passed to it.
	 */
	private int Quoted_Level_Cur = 0;
	/**
	 * Numbers the collapsible quote blocks so that their element ids differ; GetHtml_Text resets
	 * it at its start.
	 */
	private int quoted_count;
	/**
	 * HTML for the whole article. getBody creates it before parsing, so the parse methods rely on
	 * getBody having run.
	 */
	private StringBuilder BodyBuffer = null;
	/**
	 * Attachment index used in cache file names, reset per article by LoadFile_News.
	 */
	private int Att_Num = 0;
	/**
	 * %1 is the escaped image path and %2 the stored name passed to OpenFile.
	 */
	private static String strFormat_Image = "<div align=\"center\"><img src=\"%1$s\" alt=\"%2$s\" onclick=\"window.android.OpenFile('%2$s');\" onload=\"AutoZoom(this);\"/></div>";
	/**
	 * %1 size text, %2 stored name to open, %3 original name shown, %4 original name passed to
	 * SaveFile.
	 */
	private static String strFormat_Att = "<table class=\"attachment\"><tr><td class=\"td_filename\" onclick=\"window.android.OpenFile('%2$s');\"><div class=\"div_text\">%3$s</div><span class=\"span_size\">%1$s</span></td><td class=\"td_save\" onclick=\"window.android.SaveFile('%2$s','%4$s')\"><img class=\"button\" src=\"file:///android_asset/save.png\"></td></tr></table>";
	/**
	 * %1 block id, %2 visible preview, %3 full quote, hidden until the more image is tapped.
	 */
	private static String strFormat_ReplyLong = "<div id=\"ReBody_%1$s\">%2$s<br><br/><img src=\"file:///android_asset/more.png\" onclick=\"ShowReFull('%1$s')\"><div id=\"ReFull_%1$s\" style=\"display:none;\">%3$s</div></div>";
	
	// what an article's own HTML may keep: no script, event handlers or script links
	private static Safelist HtmlSafelist = Safelist.relaxed().addAttributes(":all", "style", "class")
			.addAttributes("blockquote", "type").addProtocols("img", "src", "cid");
	
	/**
	 * Created on the first load and reused for later articles.
	 */
	private Session session = null;
	private CMyApp myApp;

	public News(CMyApp app) {
		myApp = app;
	}

	/**
	 * Escapes text for HTML, keeps double spaces and line breaks visible, then turns URLs into
	 * links. The ampersand has to go first, or the entities made by the later steps would be
	 * escaped again. Example: "a  <b>\n" becomes "a &nbsp;&lt;b&gt;<br>".
	 */
	public String Html_filter(String source) {
		if (source == null)
			return null;
		if (source.length() == 0)
			return source;
		String str = source.replaceAll("&", "&amp;");
		str = str.replaceAll("<", "&lt;");
		str = str.replaceAll(">", "&gt;");
		str = str.replaceAll("  ", " &nbsp;");
		str = str.replaceAll("'", "&#39;");
		str = str.replaceAll("\"", "&quot;");
		str = str.replaceAll("\r\n", "<br>");
		str = str.replaceAll("\n", "<br>");
		return Html_ConvertURL(str);
	}

	public String Html_ConvertURL(String str) {
		if (str == null)
			return str;
		if (str.length() == 0)
			return str;

		try {
			StringBuffer strBuf = new StringBuffer();
			int iLen = str.length();
			int iStart = 0;
			int iFind_http = 0;
			int iFind_Start = 0;
			int iFind_End = 0;
			while (iFind_http >= 0) {
				iFind_http = str.indexOf("http", iStart);
				if (iFind_http < 0)
					break;

				iFind_Start = iFind_http + 7;
				iFind_End = str.length();

				// 查找网址的结束位置：空格、&lt;、&gt;、&nbsp;、<br>、&quot;
				int iFind = str.indexOf(" ", iFind_Start);
				if (iFind > 0 && iFind < iFind_End)
					iFind_End = iFind;
				iFind = str.indexOf("&lt;", iFind_Start);
				if (iFind > 0 && iFind < iFind_End)
					iFind_End = iFind;
				iFind = str.indexOf("&gt;", iFind_Start);
				if (iFind > 0 && iFind < iFind_End)
					iFind_End = iFind;
				iFind = str.indexOf("&nbsp;", iFind_Start);
				if (iFind > 0 && iFind < iFind_End)
					iFind_End = iFind;
				iFind = str.indexOf("<br>", iFind_Start);
				if (iFind > 0 && iFind < iFind_End)
					iFind_End = iFind;
				iFind = str.indexOf("&quot;", iFind_Start);
				if (iFind > 0 && iFind < iFind_End)
					iFind_End = iFind;
				strBuf.append(str.substring(iStart, iFind_http));
				strBuf.append("<a href =\"");
				strBuf.append(str.substring(iFind_http, iFind_End));
				strBuf.append("\">");
				strBuf.append(str.substring(iFind_http, iFind_End));
				strBuf.append("</a>");

				iStart = iFind_End;
			}

			// After the loop iFind_End is the end of the last link, or 0 when none was found, so
			// the rest of the text or the whole of it is appended.
			strBuf.append(str.substring(iFind_End, iLen));

			return strBuf.toString();
		} catch (Exception e) {
		}

		// On any exception the text is returned without links.
		return str;
	}

	/**
	 * When hiding is on, makes a quote collapsible. Quotes over 300 characters show a
	 * 200-character preview. Shorter ones with at least 13 <br/> show the text up to the 13th.
	 * Anything else is returned whole.
	 */
	private String GetHtml_QuotedText(String strQuoted)
	{
		if(!MySettings.getInstance(null).pref_HideMoreQuotedText) return strQuoted;
		int iNum_BR = 0;
		int iFind = 0;
		if (strQuoted.length() > 300) {
			// the preview ends before a tag or an entity that the cut would split
			String strShort = strQuoted.substring(0, 200);
			int iCut = strShort.lastIndexOf('<');
			if (iCut > strShort.lastIndexOf('>')) strShort = strShort.substring(0, iCut);
			// E.g. a preview ending in "a &lt" is cut to "a ", since its last & comes after its
			// last ;.
			iCut = strShort.lastIndexOf('&');
			if (iCut > strShort.lastIndexOf(';')) strShort = strShort.substring(0, iCut);
			// The id combines the article number and the counter, so blocks from different
			// articles and from the same article stay distinct.
			return String.format(strFormat_ReplyLong, ArticleNumber+"_"+(quoted_count++),
					strShort, strQuoted);
		}
		for (iNum_BR = 0; iNum_BR < 13; iNum_BR++) {
			iFind = iFind + 1;
			iFind = strQuoted.indexOf("<br/>", iFind);
			if (iFind == -1)
				break;
		}
		if (iFind != -1) {
			return String.format(strFormat_ReplyLong, ArticleNumber+"_"+(quoted_count++),
					strQuoted.substring(0, iFind), strQuoted);
		}
		return strQuoted;
	}
	
	/**
	 * Counts the leading '>' markers, allowing spaces between them, stores the count in
	 * Quoted_Level_Cur and returns the text after the last marker. Example: "> >hi" gives level 2
	 * and "hi". A line that does not start with '>' has level 0.
	 */
	private String get_QuotedLevel(String strLine) {
		Quoted_Level_Cur = 0;
		if (!strLine.startsWith(">"))
			return strLine;

		int iStart = 0;
		for (int i = 0; i < strLine.length(); i++) {
			char ch = strLine.charAt(i);
			if (ch == ' ') {
				continue;
			} else if (ch == '>') {
				iStart = i + 1;
				Quoted_Level_Cur++;
			} else {
				break;
			}
		}

		return strLine.substring(iStart);
	}

	/**
	 * Converts plain text to reading HTML: a hidden div holding the text only escaped, then a
	 * formatted copy. Quoted lines are collected in strQuotedBuf and sent through
	 * GetHtml_QuotedText at the first unquoted line or at the end. Unquoted lines are escaped one
	 * by one, and long lines without closing punctuation may be joined with the next.
	 */
	private String GetHtml_Text(String orgtext) {
		quoted_count = 0;
		Global.LogVTime("正文变成Html，阅读优化开始：");
		String text;
	    StringBuilder sb = new StringBuilder();
	    sb.append("<div id=\"MsgText_" + xNum + "\" style=\"display:none;\">");
	    sb.append(Html_filter(orgtext));
	    sb.append("</div>");
		text = orgtext;
		text = text.replace("\r\n", "\n");
		text = text.replace("\r", "\n");// 魔鬼换行

		if(MySettings.getInstance(null).pref_SmartMergeLines)
		{
			// Each pass turns three newlines into one without rescanning its output, so it is
			// repeated. E.g. seven newlines become three after one pass and one after two.
			text = text.replace("\n\n\n", "\n");// 连续3个换行，只显示1个
			text = text.replace("\n\n\n", "\n");// 有时候需要2次
			text = text.replace("\n\n\n", "\n");// 有时候需要3次
		}
		
		// Only one or two leading spaces are removed; with more, the line stays unquoted, since
		// get_QuotedLevel needs '>' first.
		text = text.replace("\n >", "\n>");// 去掉引用符号前的空格
		text = text.replace("\n  >", "\n>");

		// 分析引文层次
		String[] sText = text.split("\n");
		int iQuotedLevel_Pre = 0;
		int iQuotedLevel_Cur = 0;
		boolean isQuoted = false;
		StringBuilder strQuotedBuf = new StringBuilder();
		String strCurLine;
		for (String sLine : sText) {
		
			strCurLine = get_QuotedLevel(sLine);
			iQuotedLevel_Cur = Quoted_Level_Cur;	//经过get_QuotedLevel以后，Quoted_Level_Cur就是本行的嵌套引用级别

			// 引文放在单独的缓冲区里，由GetHtml_QuotedText单独处理
			// 当引用级别发生变化时，增加或关闭blockquote标签
			while(iQuotedLevel_Cur != iQuotedLevel_Pre){
			if(iQuotedLevel_Cur > iQuotedLevel_Pre){
				iQuotedLevel_Pre++;
				strQuotedBuf.append("<blockquote class=\'c"+iQuotedLevel_Pre+"\'>");
			} else if(iQuotedLevel_Cur < iQuotedLevel_Pre) {
				iQuotedLevel_Pre--;
				strQuotedBuf.append("</blockquote>");
			}}

			// 引文行加入引文缓冲区
			if (iQuotedLevel_Cur != 0) {
				isQuoted = true;
				strQuotedBuf.append(Html_filter(strCurLine));
				strQuotedBuf.append("<br/>");
				continue;
			}

			if (isQuoted) {
				isQuoted = false;
				sb.append(GetHtml_QuotedText(strQuotedBuf.toString()));
				strQuotedBuf = new StringBuilder();
			}

			if (strCurLine.equals("")) {
				sb.append("<br/>");
				MustAddBR = false;
				continue;
			}

			// 以空格或常见标点符号开头的行，视为新一行的开始
			String strBegin = strCurLine.substring(0, 1);
			
			if (STARTchar.contains(strBegin))
			{
				// 1、开头字符为空格：至少2个空格开头时，补充1个<BR>
				if (strBegin.equals(" ")) {
					if (strCurLine.startsWith("  ") && MustAddBR) {
						MustAddBR = false;
						sb.append("<br/>");// 补充1个<BR>
					}
				} else {
					// 2、其他常见标点符号开头，肯定是1行文字的开始，因此补充<BR>
					if (MustAddBR) {
						MustAddBR = false;
						sb.append("<br/>");// 补充1个<BR>
					}
				}
			}

			sb.append(Html_filter(strCurLine));

			// 下面开始：智能换行
			if(MySettings.getInstance(null).pref_SmartMergeLines)
			{
				// 长度不超过25的短句子,应该是用户刻意换行的内容,不应该去掉换行
				String strEnd = strCurLine.substring(strCurLine.length() - 1);
				if (strCurLine.length() > 25 && !ENDchar.contains(strEnd))// 不以ENDchar中的字符结尾
				{
					// 智能换行：需要MustAddBR=true
					MustAddBR = true;
					sb.append(" ");// 以空格替代换行	
					continue;
				}
			}

			// 正常换行
			MustAddBR = false;
			sb.append("<br/>");
		}
		// At the end of the text no unquoted line has closed the open levels, so they are closed
		// here before the flush.
		if (isQuoted) {
			while(iQuotedLevel_Pre > 0){
				iQuotedLevel_Pre--;
				strQuotedBuf.append("</blockquote>");
			}	
			sb.append(GetHtml_QuotedText(strQuotedBuf.toString()));
		}

	    String result = sb.toString();
		Global.LogVTime("正文变成Html，阅读优化结束:");
	    return result;
	}


	/**
	 * Cleans the article's HTML with the safelist and emits it twice, first in the hidden MsgText
	 * div and then for display. If it holds a blockquote, everything from the first one on goes
	 * through GetHtml_QuotedText. Before that, each "<blockquote " tag loses its attributes to
	 * class cN, with N counting tags in order from 1 rather than by nesting depth.
	 */
	private String typeHtml_Exec(String body) {
		body = Jsoup.clean(body, "", HtmlSafelist, new Document.OutputSettings().prettyPrint(false));
		// Makes the lowercase searches below match tags written in upper case.
		body = body.replace("BLOCKQUOTE", "blockquote");

	    StringBuilder sb = new StringBuilder();
	    sb.append("<div id=\"MsgText_" + xNum + "\" style=\"display:none;\">");
	    sb.append(body);
	    sb.append("</div>");
	    
	    int iFind = body.indexOf("<blockquote");
		if(iFind == -1){
			sb.append(body);
			return sb.toString();
		}
		
		//iFind存在，说明存在不规则的引用标签，需要进一步解析
		String strQuoted   = body.substring(iFind);
		String strUnQuoted = body.substring(0, iFind);
	
		// Only tags with attributes are matched; a bare "<blockquote>" keeps its text.
		int iTagStart = strQuoted.indexOf("<blockquote ");
		int iLevel = 1;
		while(iTagStart != -1){
			//查找“>”，尝试截断
			int iTagEnd = strQuoted.indexOf(">", iTagStart);
			String strOldTag = strQuoted.substring(iTagStart,iTagEnd);
			String strNewTag = "<blockquote class=\'c"+iLevel+"\'";
			strQuoted = strQuoted.substring(0, iTagStart) + strNewTag + strQuoted.substring(iTagStart + strOldTag.length());
			// The search resumes after the new tag, so that tag is not matched again.
			iTagStart = strQuoted.indexOf("<blockquote ", iTagStart + strNewTag.length());
			iLevel = iLevel+1;
		}
		sb.append(strUnQuoted);
		sb.append(GetHtml_QuotedText(strQuoted));
		return sb.toString();
	}

	// 重新设定附件名称，避免出现不规则的文件名
	private String GetAttFileName(String orgFileName, int AttEnd) {
		// The name is the article number, the attachment index and the hash of the original name,
		// with only the lowercased extension kept. E.g. "Photo.JPG" as attachment 2 of article 123
		// becomes 123_2_<hash>.jpg. A name with no dot uses the whole name as the extension.
		String strEnd = orgFileName.substring(orgFileName.lastIndexOf(".") + 1, orgFileName.length());
		strEnd = strEnd.toLowerCase(Locale.ENGLISH);
		return ArticleNumber+"_"+AttEnd+"_"+orgFileName.hashCode()+"."+strEnd;
	}

	/**
	 * Returns an empty string if the saved file is missing. Image files get an inline preview
	 * above the attachment row.
	 */
	private	String GetHtml_Att(File att,String orgFileName)
	{
		String strAtt = "";
		if (att.exists() == false)
			return strAtt;
		
		// 如果是图片直接显示
		if (Global.isImageFile(att.getName())){		
			strAtt += String.format(strFormat_Image, TextUtils.htmlEncode(att.getPath()), Html_Arg(att.getName()));
		}
		// 提供打开、保存图标
		strAtt += String.format(strFormat_Att, Global.Format_Size(att.length()+""), Html_Arg(att.getName()),
				TextUtils.htmlEncode(orgFileName), Html_Arg(orgFileName));
	    return strAtt;
	}

	// a name as a quoted script argument in an HTML attribute
	private static String Html_Arg(String name) {
		// Backslashes are doubled before quotes are escaped, so the added escapes are not doubled
		// again.
		return TextUtils.htmlEncode(name.replace("\\", "\\\\").replace("'", "\\'"));
	}


	// 解析最终部分—文本部分
	public  void  parsePlainText(Part part) {
		try {
			//首先查看是否为内嵌的纯文本附件
			String  att = part.getHeader("Content-Disposition")[0];
			if(att != null){
				Global.LogVTime("Content-Disposition:"+att);
				String FileName0 = part.getFileName();
				FileName0 = Global.ReEncode(FileName0, strEncoding);
				// 系统调整后缀名
				String FileName = GetAttFileName(FileName0, Att_Num++);
				InputStream is = part.getDataHandler().getInputStream();
				Global.SaveFile(myApp.ExternalCacheDir, FileName, is);

				BodyBuffer.append(GetHtml_Att(new File(myApp.ExternalCacheDir, FileName), FileName0));
				return;
			}
		} catch (Exception e) {
		}
		// 纯文本
		try {
			StringBuilder strBuf = new StringBuilder();
			InputStream part_is = part.getInputStream();
			UUDecoderStream part_ud = new UUDecoderStream(part_is);
			//处理yenc编码
			YEncDecoder ydec = new YEncDecoder();
			// The line reader and both decoders share part_is, so each decoder reads the lines
			// right after its header and the reader goes on after the block.
			ydec.setInputStream(part_is);
			
			LineInputStream L=new LineInputStream(part_is);

			for(String strLine=L.readLine();strLine!=null;strLine=L.readLine()){
				// The pattern needs a three-digit octal mode and a name, e.g. "begin 644 a.zip".
				if (strLine.startsWith("begin ") && strLine.matches("begin [0-7]{3} .+"))// uuencode编码的附件
				{
					if (strBuf.length() > 0) {
						BodyBuffer.append(GetHtml_Text(strBuf.toString()));
						strBuf = new StringBuilder();
					}
					// The line reader has already consumed the begin line, so it is put back in
					// front of the stream for UUDecoderStream to parse the header.
					part_ud = new UUDecoderStream(new SequenceInputStream(new ByteArrayInputStream((strLine+"\r\n").getBytes("ISO-8859-1")), part_is));
					String FileName0 = part_ud.getName();
					FileName0 = Global.ReEncode(FileName0, strEncoding);
					// 系统调整后缀名
					String FileName = GetAttFileName(FileName0, Att_Num++);
					
					File f = new File(myApp.ExternalCacheDir, FileName);
					if(!f.exists())
						Global.SaveFile(myApp.ExternalCacheDir, FileName, part_ud);
					else
					{
						// An existing file is kept; the data is still read and dropped so that the
						// stream moves past the encoded block.
						byte[] b = new byte[128];
						while(part_ud.read(b) == b.length);
					}
					
					BodyBuffer.append(GetHtml_Att(f, FileName0));
					part_ud.close();
					part_ud = new UUDecoderStream(part_is);
				} else if(ydec.processHeader(strLine)){
				  //处理yenc编码
					if (strBuf.length() > 0) {
						BodyBuffer.append(GetHtml_Text(strBuf.toString()));
						strBuf = new StringBuilder();
					}
				  try {
					  String FileName0 = ydec.getFileName();
					  FileName0 = Global.ReEncode(FileName0, strEncoding);

					  // 系统调整后缀名
					  String FileName = GetAttFileName(FileName0, Att_Num++);

					  File f = new File(myApp.ExternalCacheDir, FileName);
					  //如果已经有同名文件，就丢弃解码出来的数据
					  if(!f.exists()){
						  ydec.setOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
						  try {
							  ydec.decode();
						  } catch (YEncException e) {
							  // a failed decode leaves no partial file behind
							  f.delete();
							  throw e;
						  }
					  } else {
						  ydec.setOutputStream(new OutputStream() {
							  @Override
							  public void write(int b) throws IOException {
							  }
						  });
						  ydec.decode();
					  }

					  BodyBuffer.append(GetHtml_Att(f, FileName0));
										
				  } catch (YEncException e) {
				  	System.err.println(e.getMessage());
				  }
				  // Clears the header state so that a later yEnc block in the same part can be
				  // detected.
				  ydec.reset();
				} else {
					strBuf.append(Global.ReEncode(strLine, strEncoding));
					strBuf.append("\r\n");
				}
			}
			
			if (strBuf.length() > 0) {
				BodyBuffer.append(GetHtml_Text(strBuf.toString()));
			}
		} catch (Exception e) {
			// On failure the exception message is shown in the body.
			BodyBuffer.append(e.getMessage());
		}
	}
	// 从Content-Type中取得Java字符集名称
	private String getCharset(String inStr) {
	  try {
		String type = new ContentType(inStr).getParameter("charset");
		if (type == null) {
			// not found charset,return default us-ascii:
			type = "us-ascii";
		}
		return MimeUtility.javaCharset(type);
	  } catch (Exception e) {
		  
	  }
	  return null;
	}
	

	// 解析 邮件
	public   void parseMail(Part part) {
		
		try {
			// 解析正文
			if (part.isMimeType("text/html")) {
				Global.LogVTime("parseMail:text/html");
				String str = (String) part.getContent();
				BodyBuffer.append(typeHtml_Exec(str));
			} else if (part.isMimeType("text/*")) {
				Global.LogVTime("parseMail:text/*");
				parsePlainText(part);
			}else if (part.isMimeType("multipart/alternative")) {
				Global.LogVTime("multipart/alternative");
				// multipart/alternative表示邮件正文的各种可替代格式，如纯文本，HTML或RTF等格式
				Multipart mpart =(Multipart)part.getContent();   
				// By MIME convention the last alternative is the preferred format, and only that
				// one is rendered.
				parseMail(mpart.getBodyPart(mpart.getCount()-1));	
			} else if (part.isMimeType("multipart/*")) {
				Global.LogVTime("multipart/*");				
				Multipart mpart =(Multipart)part.getContent();   
				int count =mpart.getCount();
				for(int i=0;i < count;i++){
					BodyPart bp = mpart.getBodyPart(i);
					// get content type
					try
					{
						String strcharset = getCharset(bp.getHeader("Content-Type")[0]);
						if(strcharset != null) strEncoding = strcharset;
					} catch (Exception e) {
						
					}
					parseMail(bp);
				}
			} else if (part.isMimeType("message/*")) // message/rfc822:
			{
				Global.LogVTime("message/*");
				try
				{
					parseMail((Message) part.getContent());
				} catch (SecurityException e) {
					try
					{
						parseMail((MimeMessage) part.getContent());
					} catch (Exception e2) {
						System.out.println(e2);
					}
				}
			} else if (part.isMimeType("application/*")) {
				Global.LogVTime("application/*");
				String FileName0 = part.getFileName();
				// 系统调整后缀名
				String FileName = GetAttFileName(FileName0, Att_Num++);
			
				InputStream is = part.getDataHandler().getInputStream();
				Global.SaveFile(myApp.ExternalCacheDir, FileName, is);
				BodyBuffer.append(GetHtml_Att(new File(myApp.ExternalCacheDir, FileName), FileName0));
				
			} else if (part.isMimeType("image/*")) {
				Global.LogVTime("image/*");
				String FileName0 = part.getFileName();
				// an inline image may come with a Content-ID only
				if (FileName0 == null) FileName0 = "image." + new ContentType(part.getContentType()).getSubType();
				// 系统调整后缀名
				String FileName = GetAttFileName(FileName0, Att_Num++);

				InputStream is = part.getDataHandler().getInputStream();
				Global.SaveFile(myApp.ExternalCacheDir, FileName, is);
				
				
				// 查找html中是否内嵌图片
				try {
					// The Content-ID, minus its first and last characters (its angle brackets), is
					// looked up in the HTML built so far. On a hit, the cid: reference becomes the
					// cached file path with tap and zoom handlers, and no attachment row is added.
					// This only works when the HTML part came before the image.
					String att = part.getHeader("Content-ID")[0];
					if (att != null) {
						if (att.length() > 3) {
							String cid = att.substring(1, att.length() - 1);
							String strBody = BodyBuffer.toString();
							int iFind = strBody.indexOf(cid);
							if (iFind != -1) {
								// 在html中找到了对应的图片
								strBody = strBody.replace("cid:" + cid + "\"",
										TextUtils.htmlEncode(myApp.ExternalCacheDir.getPath()
												+ "/" + FileName) + "\""
												+" onclick=\"window.android.OpenFile('"+Html_Arg(FileName)+"')\" onload=\"AutoZoom(this);\"");
								BodyBuffer = new StringBuilder();
								BodyBuffer.append(strBody);
								return;
							}
						}
					}
				} catch (Exception e) {
				}
				BodyBuffer.append(GetHtml_Att(new File(myApp.ExternalCacheDir, FileName), FileName0));
			} else {// 其他		 
				parsePlainText(part);
			}
		} catch (Exception e) {
			BodyBuffer.append(e.getMessage());
		}
	}


	/**
	 * A long line whose last character is in this set keeps its line break.
	 */
	private static String ENDchar="~!)}]>:;'\".?。？！；：’”》）】-*=※┐┘…";
    /**
     * A line whose first character is in this set starts a new line, so a pending merged break is
     * emitted before it.
     */
    private static String STARTchar="({[<>@#$%'\"‘“《（【he-*=1234567890\u3000※|┌└";

	/**
	 * Returns the display name of a Java charset, or null when the name is unknown or unsupported.
	 */
	private String getCharsetName(String strEncoding) {
	  try {
		Charset cs = Charset.forName(strEncoding);
		return cs.displayName();
	  } catch (Exception e) {
		  
	  }
	  return null;
	}


	/**
	 * Rebuilds BodyBuffer on each call, so repeated calls give the same body. The result is
	 * wrapped in pre when any tab appears or the monospace setting is on.
	 */
	public String getBody() {
		  try {
			String strcharset = getCharset(mime.getHeader("Content-Type")[0]);
			if(strcharset != null) strEncoding = strcharset;
		  } catch (Exception e) {
				
		  }
		  BodyBuffer = new StringBuilder();
		  parseMail(mime);
		  String strBody;
		  if(BodyBuffer.toString().contains("\t") || 
				  MySettings.getInstance(null).pref_isMonospaced)
		  {
			  strBody = "<pre>" +BodyBuffer.toString() +"</pre>";
		  }
		  else
		  {
			  strBody = BodyBuffer.toString();
		  }
		  return strBody;
	}

	/**
	 * Joins all Newsgroups headers with commas; returns an empty string when there are none.
	 */
	public String getHeadLine_Newsgroups() {
		String newsgroups = "";
		try
		{
			String[] strNewsgroups = mime.getHeader("Newsgroups");
			if(strNewsgroups.length>0){
				  newsgroups = strNewsgroups[0];
				  for(int i=1;i<strNewsgroups.length;i++){
						  newsgroups += ","+strNewsgroups[i];
				  }}
		}catch (Exception e) {
		}
		return newsgroups;
	}
	public boolean LoadFile_News(Article Articles) {
		return LoadFile_News(Articles,false);
	}
	/**
	 * With isNotOrg, the file whose path has "m" appended is used if present. Files under 200
	 * bytes, or whose message has no Message-ID, are deleted and false is returned. The previous
	 * message's stream is closed and the per-article state reset before parsing.
	 */
	public boolean LoadFile_News(Article Articles,boolean isNotOrg) {
		try {
			Global.LogVTime("加载邮件开始(LoadFile_News):["+Articles.getArticleId()+"]");
			File FileArticles;
			if(isNotOrg){
				FileArticles = new File(Articles.GetFilePath()+"m");
				if(!FileArticles.exists())
					FileArticles = new File(Articles.GetFilePath());
			}else{
				FileArticles = new File(Articles.GetFilePath());
			}
			
			if (FileArticles.exists()) {
				if(FileArticles.length() < 200){
					Global.LogVTime("加载邮件失败(LoadFile_News):["+Articles.getArticleId()+"]:FileArticles.length() < 200");
					FileArticles.delete();
					return false;
				}
				if(mime != null){
					mime.getInputStream().close();
					mime = null;
					BodyBuffer = null;
				}
				
				if(session == null){
				  Properties props = new Properties();   
				  session = Session.getDefaultInstance(props, null); 
				}
				
				Att_Num = 0;
				strEncoding = Articles.Charset;
				ArticleNumber = Articles.getArticleNumber();
				xNum = Articles.xNum;
				
				InputStream is=new  FileInputStream(FileArticles);
				mime = new MimeMessage(session, is);
				// the message has read the whole file
				is.close();
				if(mime.getMessageID() == null){	
					Global.LogVTime("加载邮件失败(LoadFile_News):["+Articles.getArticleId()+"]:mime.getMessageID() == null");
					FileArticles.delete();
					return false;
				}

				
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
}
