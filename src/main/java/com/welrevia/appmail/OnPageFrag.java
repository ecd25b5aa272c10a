/*
 * Contract between page fragments and their host. The host supplies the login key, mail id, mail
 * items by position, the current page and download and cache actions. Fragments register
 * page-change listeners keyed by their fragment id.
 */
package com.welrevia.appmail;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;

import com.welrevia.appmail.fragments.ScreenSlidePageFragment;
import com.welrevia.appmail.store.PkgAccBoxMail;

public interface OnPageFrag {
	
	public String getKey();
	public void pageFragUpdList(MailItem mailItem);
	public long getMailId();
	public int getCurrentPage();
	public PkgAccBoxMail getPkgAccBoxMail(String sKey, long lMailId);
	public void setNeedClearCache(boolean bNeed);
	public void addPageSelectChangedListener(int fragId, ScreenSlidePageFragment.ScreenSlidePageFragmentListener listener);
	/**
	 * Takes the same fragId that was passed to addPageSelectChangedListener.
	 */
	public void removePageSelectChangedListener(int fragId);
	public CharSequence getPage(int position);
	public MailItem getMailItem(int nPos);
	public void doDownloadFile(int nPos, String sDirName,
			long lMailId, String sFolder, String sUid, boolean bFull);
	/**
	 * 
	 * @param nVisible 0=View.VISIBLE；8=View.GONE
	 */
	public void onPageBarVisibleChanged(int nVisible);
	public void updMailItem(MailItem newMailItem);
	public int getCacheBoxNumTotal();
	public Drawable getClickedBgDrawable();
	public void setCurrentPage(int setPageNum);
	public LayoutInflater getPageFragSystemService();
}
