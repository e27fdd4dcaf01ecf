/*
 * Holds one news server's address, login, posting identity and display order, and turns them into
 * and out of one tab-separated line. toString writes the fields in the order Valueof reads them
 * back, ending with the custom header and a trailing tab.
 */
package com.velterix.lib;

import java.util.ArrayList;

public class ServerInfo {
	public static int DEFAULT_PORT = 119;

	public String Host;
	public int Port = DEFAULT_PORT;

	public String LoginName = "";
	public String LoginPassword = "";
	public String NiceName = "";
	public String Email = "";
	public String Signature = "";
	public String Charset = "ISO-8859-1";
	public Long UpdateTime = (long) 0;
	public String ID;
	public String CustomMessageHeader = "";

	public boolean isNeedLogin = false;
	public boolean isSSL = false;
	public boolean isPlainText = false;
	public int OrderNum;
	public ArrayList<GroupInfo> List_MyGroup = null;

	public String GetFrom() {
		return "\"" + NiceName + "\"<" + Email + ">";
	}

	// 格式化数据
	public Boolean Valueof(String indata) {
		try {
			// A missing field or a non-numeric port, time or order number returns false, leaving
			// earlier fields already overwritten.
			String[] td = indata.split("\t");
			Host = td[0];
			Port = Integer.valueOf(td[1]);

			LoginName = td[2];
			LoginPassword = td[3];
			NiceName = td[4];
			Email = td[5];
			Signature = td[6];
			Charset = td[7];
			UpdateTime = Long.valueOf(td[8]);

			isNeedLogin = Boolean.valueOf(td[9]);
			isSSL = Boolean.valueOf(td[10]);
			isPlainText = Boolean.valueOf(td[11]);
			OrderNum = Integer.valueOf(td[12]);

			// split drops trailing empty strings, so an empty custom header yields only 13 fields.
			if(td.length>13)
				CustomMessageHeader = td[13];
		} catch (Exception EE) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return Host + "\t" + Port + "\t" + LoginName + "\t" + LoginPassword + "\t" + NiceName + "\t" +
				Email + "\t" + Signature + "\t" +
				Charset + "\t" + UpdateTime + "\t" +
				isNeedLogin + "\t" + isSSL + "\t" + isPlainText + "\t" + OrderNum + "\t" + CustomMessageHeader + "\t";
	}

}
