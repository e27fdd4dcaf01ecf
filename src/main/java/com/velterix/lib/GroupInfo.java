/*
 * Extends the Apache Commons Net NewsgroupInfo record with per-group state: the owning server, the
 * read position LastIndex, counters and display order. Server listings enter through valueOf.
 * Saved state round-trips through toString, which writes eight tab-separated fields, and Valueof,
 * which reads them back. getTableName derives a cached identifier from host and group, and Valueof
 * clears that cache because it can change both.
 */
package com.velterix.lib;

import org.apache.commons.net.nntp.NewsgroupInfo;

public  class GroupInfo extends NewsgroupInfo {
	/**
	 * server must not be null; its Host string is copied here, and Valueof may later replace it.
	 */
	public GroupInfo(ServerInfo server){
		set_Server(server);
		Host=server.Host;
	}
	private String Host="";
	public String mUpdateTime;
	public String Charset;
	public Long LastIndex=0L;
	public boolean isMyGroup=false;
	public int Count_Sub=0;
	public int Count_Notread=0;
	public String ID = "-1";
	public int OrderNum=0;
	public int Count_NotDownLoad=0;
	public boolean isSelected=false;
	private ServerInfo myServer;
	public ServerInfo get_Server() {
		return myServer;
	}
	public void set_Server(ServerInfo server) {
		this.myServer = server;
	}

	public  String getHost(){
		return Host; 
	} 
	private String TableName=null;
	/**
	 * Joins host and group with no separator, turns '.', '-' and '+' into '_', and prefixes N when
	 * the result starts with a digit. Example: host "h1" and group "comp.lang-x" give
	 * h1comp_lang_x. An empty host and group make charAt(0) throw.
	 */
	public  String getTableName(){
		if(TableName==null){
			TableName=Host+super.getNewsgroup();
			TableName=TableName.replace('.', '_');
			TableName=TableName.replace('-', '_');
			TableName=TableName.replace('+', '_');
			if(Character.isDigit(TableName.charAt(0))) TableName="N"+TableName;
		}
		return TableName; 
	}	
	/**
	 * Uses the server's Charset, not this group's own Charset field.
	 */
	public  String getGroupName(){
		return Global.ReEncode(super.getNewsgroup(),myServer.Charset);
	}
	/**
	 * Copies a server listing entry and resets LastIndex to 0, so the article count becomes the
	 * last article number (last 5000 gives 5000); returns false if any getter or setter throws.
	 */
	public  boolean valueOf(NewsgroupInfo newsgroup){
		try{
			super._setNewsgroup(newsgroup.getNewsgroup());
			Long lastArticleLong=newsgroup.getLastArticleLong();
			super._setLastArticle(lastArticleLong);
			super._setFirstArticle(newsgroup.getFirstArticleLong());
			LastIndex=0L;
			super._setPostingPermission(newsgroup.getPostingPermission());
			super._setArticleCount(lastArticleLong-LastIndex);
			return true;
		} catch (Exception e) {
		}
		return false;
	}
	/**
	 * Matches on host and raw group name only; counters and read position are ignored.
	 */
	public boolean equ(GroupInfo groupinfo){
		if(!groupinfo.Host.equals(this.Host))
			return false;
		if(!groupinfo.getNewsgroup().equals(super.getNewsgroup()))
			return false;
		return true;
	}
	/**
	 * Counts articles beyond the read position: last 5000 with LastIndex 4800 gives 200.
	 */
	@Override
	public long getArticleCountLong() {
		return super.getLastArticleLong()-LastIndex;
	}
	/**
	 * The range the server reports, last minus first article number, regardless of read position.
	 */
	public long getArticleCountLong_Totle() {
		return super.getLastArticleLong()-super.getFirstArticleLong();
	}
	/**
	 * Reads the layout written by toString: host, group, update time, LastIndex, isMyGroup,
	 * posting permission, order and charset. A malformed number returns false, but fields set
	 * before it keep their new values.
	 */
	public Boolean  Valueof(String line){
		try {
			// -1 keeps a trailing empty Charset
			String[] fields = line.split("\t", -1);
			Host=fields[0];
			TableName=null;
			super._setNewsgroup(fields[1]);
			mUpdateTime=fields[2];
			LastIndex=Long.valueOf(fields[3]);
			isMyGroup=Boolean.valueOf(fields[4]);
			super._setPostingPermission(Integer.valueOf(fields[5]));
			OrderNum=Integer.valueOf(fields[6]);
			Charset=fields[7];
			
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	/**
	 * The trailing tab leaves an empty ninth field after the split in Valueof, which ignores it.
	 */
	@Override
	public String toString(){
		return Host+"\t"+super.getNewsgroup()+"\t"+mUpdateTime+"\t"+LastIndex+"\t"
				+isMyGroup+"\t"+getPostingPermission()+"\t"+OrderNum+"\t"
				+Charset+"\t";
	}
}
