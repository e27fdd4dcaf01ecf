/*
 * Holds one article filter rule and applies it in two ways. GetSql builds a SQL statement that
 * applies the rule's action to matching rows of a group's table, with GetSqlArgs giving the value
 * for its placeholder. Filter tests a single article in memory and returns the action code.
 * Enabled criteria are combined with AND, and a Group other than "All" limits the rule to one
 * newsgroup. Valueof and toString convert the rule to and from one tab-separated line.
 */
package com.velterix.lib;

import org.apache.commons.net.nntp.Article;

public class NewsFilter {
	public static final int EXEC_NO_ACTION = 0;
	public static final int EXEC_DELETE = 1;
	public static final int EXEC_MARKREAD = 2;
	public static final int EXEC_WATCH = 3;
	public String id = "-1";
	public String Name;
	public String Subject;
	public String From;
	public String Email;
	public String Group;
	public int Execute = EXEC_NO_ACTION;
	/**
	 * Bit 1 enables the subject test, bit 2 the sender test, bit 4 the address test.
	 */
	public int EnableFlag = 0;
	/**
	 * Rebuilds EnableFlag from the subject (1) and sender (2) choices.
	 */
	public void SetEnableFlag(boolean bSubject,boolean bFrom,boolean bEmail) {
		EnableFlag = 0;
		EnableFlag += bSubject ? 1 : 0;
		EnableFlag += bFrom ? 2 : 0;
	}

	/**
	 * E.g. flag 3 with group "All" gives "|Subject|From|".
	 */
	public String GetStr_FilterEnable() {
		String str = "|";
		str += getFilterEnable_Subject() ? "Subject|" : "";
		str += getFilterEnable_From() ? "From|" : "";
		str += getFilterEnable_Email() ? "Email|" : "";
		str += getFilterEnable_Group() ? "Group|" : "";
		return str;
	}

	public boolean getFilterEnable_Subject() {
		return (EnableFlag & 1) > 0;
	}
	public boolean getFilterEnable_From() {
		return (EnableFlag & 2) > 0;
	}
	public boolean getFilterEnable_Email() {
		return (EnableFlag & 4) > 0;
	}
	public boolean getFilterEnable_Group() {
		return !Group.equals("All");
	}


	// 返回删除、阅读、观察过滤的sql语句
	public String GetSql(GroupInfo gi) {
		// 不适合本组，直接返回
		if (getFilterEnable_Group()) {
			if (!gi.getNewsgroup().equals(Group))
				return "";
		}

		StringBuilder sb = new StringBuilder();
		if (Execute == EXEC_NO_ACTION)
			return "";

		if (Execute == EXEC_DELETE) {
			sb.append("DELETE FROM  " + gi.getTableName() + " WHERE 1 ");
		}

		if (Execute == EXEC_MARKREAD) {
			sb.append("UPDATE " + gi.getTableName()
					+ " SET Count_NotReaded=0,isNotRead=0 WHERE 1 ");
		}
		if (Execute == EXEC_WATCH) {
			sb.append("UPDATE " + gi.getTableName()
					+ " SET isWatch=1 WHERE 1 ");
		}
		if (getFilterEnable_Subject()) {
			// 单引号加倍，避免破坏SQL语句
			String strSubject = Subject.replace("'", "''");
			// Text that has LIKE wildcards is used as the whole pattern; other text matches
			// anywhere, e.g. "java" becomes '%java%'.
			if (Subject.contains("%") || Subject.contains("_")) {
				sb.append(" AND mSubject LIKE '" + strSubject + "'");
			} else {
				sb.append(" AND mSubject LIKE '%" + strSubject + "%'");
			}
		}
		if (getFilterEnable_From()) {
			String strFrom = From.replace("'", "''");
			if (From.contains("%") || From.contains("_")) {
				sb.append(" AND mFrom LIKE '" + strFrom + "'");
			} else {
				sb.append(" AND mFrom LIKE '%" + strFrom + "%'");
			}
		}
		if (getFilterEnable_Email()) {
			// the address is part of the stored From line; its value is in GetSqlArgs
			sb.append(" AND mFrom LIKE ?");
		}

		return sb.toString();
	}

	// the values for the ? of GetSql
	public Object[] GetSqlArgs() {
		return getFilterEnable_Email() ? new Object[]{"%" + Email + "%"} : new Object[0];
	}

	/**
	 * Returns Execute only when every enabled criterion matches and at least one is enabled. The
	 * contains tests are case-sensitive.
	 */
	public int Filter(GroupInfo gi, Article Articles) {
		// 不存在字符串，立即返回
		boolean is_Filter_OK = false;
		// 起始的条件
		if (getFilterEnable_Group()) {
			if (!gi.getNewsgroup().equals(Group))
				return EXEC_NO_ACTION;
			is_Filter_OK = true;
		}
		// 再加入主题的条件
		if (getFilterEnable_Subject()) {
			if (!Articles.getSubject().contains(Subject))
				return EXEC_NO_ACTION;
			is_Filter_OK = true;
		}
		if (getFilterEnable_From()) {
			if (!Articles.getFrom(1).contains(From))
				return EXEC_NO_ACTION;
			is_Filter_OK = true;
		}
		if (getFilterEnable_Email()) {
			if (!Articles.getFrom(2).contains(Email))
				return EXEC_NO_ACTION;
			is_Filter_OK = true;
		}
		if (is_Filter_OK) {// 满足所有启用的过滤器，才可以执行
			return Execute;
		}
		return EXEC_NO_ACTION;
	}

	/**
	 * Reads the toString format. Fields 0 to 6 are required and the id is optional. A missing or
	 * non-numeric field returns false, keeping the fields set before it.
	 */
	public Boolean Valueof(String strValue) {
		try {
			String[] strfields = strValue.split("\t");
			Name = strfields[0];
			Subject = strfields[1];

			From = strfields[2];
			Email = strfields[3];

			Group = strfields[4];
			Execute = Integer.valueOf(strfields[5]);
			EnableFlag = Integer.valueOf(strfields[6]);
			if (strfields.length > 7)
				id = strfields[7];
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Fields are tab-separated with a trailing tab, which Valueof's split drops when reading the
	 * line back.
	 */
	public String toString() {
		return new StringBuilder().append(Name).append("\t")
				.append(Subject).append("\t").append(From).append("\t")
				.append(Email).append("\t").append(Group).append("\t")
				.append(Execute).append("\t").append(EnableFlag).append("\t")
				.append(id).append("\t").toString();
	}
}
