/*
 * Holds one newsgroup's name, article count, first and last article numbers and posting
 * permission. Each package-private setter forwards to its public underscore twin, so both setter
 * paths write the same five fields, and the getters return them unchanged.
 */
package org.apache.commons.net.nntp;

/**
 * The program's own NewsgroupInfo: not final, with public _set* setters for GroupInfo. The
 * package-private setters are the ones commons-net's NNTPClient fills it through.
 */
public class NewsgroupInfo {
	/**
	 * The posting-permission codes; only these four values are named, though the setters store any
	 * int they are given.
	 */
	public static final int UNKNOWN_POSTING_PERMISSION = 0;
	public static final int MODERATED_POSTING_PERMISSION = 1;
	public static final int PERMITTED_POSTING_PERMISSION = 2;
	public static final int PROHIBITED_POSTING_PERMISSION = 3;

	private String newsgroup;
	/**
	 * All three counts stay 0 until a setter runs.
	 */
	private long articleCount, firstArticle, lastArticle;
	/**
	 * A group that is never given a permission reports UNKNOWN_POSTING_PERMISSION (0).
	 */
	private int postingPermission = UNKNOWN_POSTING_PERMISSION;

	public void _setNewsgroup(String newsgroup) {
		this.newsgroup = newsgroup;
	}
	public void _setArticleCount(long count) {
		articleCount = count;
	}
	public void _setFirstArticle(long first) {
		firstArticle = first;
	}
	public void _setLastArticle(long last) {
		lastArticle = last;
	}
	public void _setPostingPermission(int permission) {
		postingPermission = permission;
	}
	/**
	 * The rule lives in the underscore setter, so a change there applies to both paths.
	 */
	void setNewsgroup(String newsgroup) {
		_setNewsgroup(newsgroup);
	}
	void setArticleCount(long count) {
		_setArticleCount(count);
	}
	void setFirstArticle(long first) {
		_setFirstArticle(first);
	}
	void setLastArticle(long last) {
		_setLastArticle(last);
	}
	void setPostingPermission(int permission) {
		_setPostingPermission(permission);
	}

	public String getNewsgroup() {
		return newsgroup;
	}
	public long getArticleCountLong() {
		return articleCount;
	}
	public long getFirstArticleLong() {
		return firstArticle;
	}
	public long getLastArticleLong() {
		return lastArticle;
	}
	public int getPostingPermission() {
		return postingPermission;
	}
}
