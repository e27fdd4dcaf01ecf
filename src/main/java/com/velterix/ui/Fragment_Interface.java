/*
 * Host-activity callbacks through which Fragment_Base sets titles, list navigation and forwards
 * events.
 */
package com.velterix.ui;

public interface Fragment_Interface {
	public void SetMyTitle(String value, boolean b_clickable);
	public void onCallBack(String cls, String value, int flag);
	public void setListNavigation(String[] lstItem, int selectIdx);
}
