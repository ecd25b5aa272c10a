/*
 * Public fields hold one mail list row's views together with its position, date text and display
 * flags; the class has no logic, so the code that fills it keeps these consistent.
 */
package com.welrevia.appmail;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ListMailsViewHolder {
	public String sNowDate;
	
	public View vClick_CheckBox;	//多選 checkbox
	public View vClick_Star;
	
	public TextView tvFolder;
	
	public ImageView ivCheckItem;
	public ImageView ivState; //re/fw狀態
	public ImageView ivAtt;
	public ImageView ivStar;
	
	public TextView tvSender;
	public TextView tvRecDate;
	public boolean bShowTo;
	public TextView tvSubject;
	public TextView tvSummary;
	
	public int position;
	public boolean bVirtual; //虛擬資料夾,不一定是系統提供的
	
	public RelativeLayout rlMailItems;
}
