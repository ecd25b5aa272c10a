/*
 * Shows a small popup that, when tapped, asks CalendarController to launch event creation with the
 * stored start time, all-day flag and group id, then dismisses itself. The constructor inflates
 * the layout into a focusable, outside-touchable PopupWindow. show sizes the window and places it
 * centered over the given span, half its height above top.
 */
package com.welrevia.appmail;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welrevia.appmail.controller.CalendarController;

public class CalendarCreatePopup {
    
	/**
	 * These are static, so the first constructor converts Height and Width from dp to pixels, and
	 * mScale being non-zero stops any later instance from scaling them again.
	 */
	private static float mScale = 0;
	private static float Height = 45;
	private static float Width = 60;  
	private long lMailId;
	private Activity mActivity;
	private Fragment mFragment;
	private CalendarController mController;
	
	private TextView mPopup;
	private PopupWindow mWindow;
	private View mView;

	private long startMills;
	private boolean allDayEvent;
	private long defaultGroupId;
	
    private View.OnClickListener onClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mController.launchCreateEvent(mActivity, mFragment, lMailId, startMills, allDayEvent, defaultGroupId);
			dismiss(); 
		}
	};

	public CalendarCreatePopup(long lMailId, Activity activity, Fragment f, CalendarController controller, long startMills, boolean allDayEvent, long defaultGroupId){
		this.lMailId = lMailId;
    	mActivity = activity;
    	mFragment = f;
    	mController = controller;

		this.startMills = startMills;
		this.allDayEvent = allDayEvent;
		this.defaultGroupId = defaultGroupId;
    	
    	mWindow = new PopupWindow(activity);

    	mWindow.setOutsideTouchable(true);
    	mWindow.setFocusable(true);

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.calendar_popup, null);
        mPopup = (TextView)mView.findViewById(R.id.popup_new);
        
        setContentView(mView);

    	if (mScale == 0){
    		mScale = mActivity.getResources().getDisplayMetrics().density;
    		if (mScale != 1.0f){
    			Height = Height * mScale;
    			Width = Width * mScale;
    		}
    	}
    	mPopup.setOnClickListener(onClickListener);
    }
    
    public void setContentView(View root) {
        mWindow.setContentView(root);
    }
    
    protected void preShow() {
        mWindow.setWidth(LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(LayoutParams.WRAP_CONTENT);
        
        // On older platform versions a PopupWindow only dismisses on outside touches when it has a
        // background, hence the empty BitmapDrawable.
        mWindow.setBackgroundDrawable(new BitmapDrawable());        
    }
    
    public void show(View anchor, int left, int top, int width) {
    	preShow();
    	
    	// Example: with left 100, width 200 and top 300 at density 2 (Width 120, Height 90), x =
    	// 100 + 100 - 60 = 140 and y = 300 - 45 = 255.
    	mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, (int)(left + width/2 - Width/2), top - (int)(Height/2f));
    }

    public void dismiss() {
    	mWindow.dismiss();
    }
}
