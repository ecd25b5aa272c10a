/*
 * Abstract preview bubble for an Event; subclasses decide what tapping the bubble (launchEvent)
 * and its delete icon (deleteEvent) do. The constructor inflates the layout, records the screen
 * size and scales the static dp sizes. show calls preShow, which fills in the title and time
 * texts, moves the pointer triangle under the event's horizontal center and reveals delete for
 * editable events. show then places the window above the anchor point.
 */
package com.welrevia.appmail;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welrevia.appmail.controller.CalendarController;
import com.welrevia.appmail.utl.CalendarUtils;
import com.nineoldandroids.view.ViewHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public abstract class CalendarPreviewPopup {
    
	private static float mScale = 0;
	private static float Height = 120;
	private static float Width = 240;  
	private static float Blank;  
	private static float triangleWidth = 30;
	private long lMailId;
	private Activity mActivity;
	private Event mEvent;
	
	private View triangleView;
	private TextView mTitleView;
	private TextView mTimeStartView;
	private TextView mTimeEndView;
	private ImageView mDeleteView;
	
	private PopupWindow mWindow;
	private View mView;
	
	private int screenWidth;
	private int screenHeight;
	
    public CalendarPreviewPopup(long lMailId, Activity activity, CalendarController cal, Event event){
    	this.lMailId = lMailId;
    	mActivity = activity;
    	mEvent = event;
    	
    	mWindow = new PopupWindow(mActivity);

    	mWindow.setAnimationStyle(R.style.calendar_preview_popup);
    	mWindow.setFocusable(false);
    	mWindow.setOutsideTouchable(true);

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Display display = activity.getWindowManager().getDefaultDisplay(); // 取得螢幕寬、高用的
        Point screenSize = new Point();
        display.getSize(screenSize);
        screenWidth = screenSize.x;
        screenHeight = screenSize.y;
        
        mView = inflater.inflate(R.layout.calendar_preview_popup, null);
        triangleView = mView.findViewById(R.id.popup_triangle);
        mTitleView = (TextView)mView.findViewById(R.id.popup_title);
        mTimeStartView = (TextView)mView.findViewById(R.id.popup_time_start);
        mTimeEndView = (TextView)mView.findViewById(R.id.popup_time_end);
        mDeleteView = (ImageView)mView.findViewById(R.id.popup_image);

        setContentView(mView);

    	// Scaling runs only while mScale is 0, so the static sizes are converted once and reused
    	// by every later instance.
    	if (mScale == 0){
    		mScale = mActivity.getResources().getDisplayMetrics().density;
    		if (mScale != 1.0f){
    			Height = Height * mScale;
    			Width = Width * mScale;
    			Blank = Blank * mScale;
    			triangleWidth = triangleWidth * mScale;
    		}
    	}
    	mView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				launchEvent();
			}
		});
    }
    
    public void setContentView(View root) {
        mWindow.setContentView(root);
    }
    
    protected void preShow() {
        mWindow.setWidth(LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(LayoutParams.WRAP_CONTENT);
        
        mWindow.setBackgroundDrawable(new BitmapDrawable());
        
        mTitleView.setText(mEvent.getTitle());
        mTitleView.setTextColor(mEvent.color);
        if (mEvent.isAllDay()) {
        	// Counts whole days, truncated, with 86400000 ms per day. Example: an end 172800000 ms
        	// after the start gives day 2, and the end text passes 3 to total_days.
        	int day = (int)((mEvent.endMillis - mEvent.startMillis)/86400000L);
        	if (day > 0){
	        	// A UTC offset suffix is added to both dates unless both zones are Asia/Taipei.
	        	boolean different = !"Asia/Taipei".equals(mEvent.getStartTimezone()) || !"Asia/Taipei".equals(mEvent.getEndTimezone());
	        	mTimeStartView.setText(getTime("MM/dd", mEvent.startMillis, mEvent.getStartTimezone(), different));
	        	mTimeEndView.setText(getTime("MM/dd", mEvent.endMillis, mEvent.getEndTimezone(), different)+"  "+mActivity.getResources().getString(R.string.total_days, day+1));
        	}else{
        		// A single-day all-day event shows the all-day label and only the start date, so
        		// only the start zone decides the suffix.
        		boolean different = !"Asia/Taipei".equals(mEvent.getStartTimezone());
            	mTimeStartView.setText(mActivity.getResources().getString(R.string.calendar_accessibility_all_day));
            	mTimeEndView.setText(getTime("MM/dd", mEvent.startMillis, mEvent.getStartTimezone(), different));
        	}
        }else{
        	// Same rule as the multi-day case: the suffix appears unless both zones are
        	// Asia/Taipei.
        	boolean different = !("Asia/Taipei".equals(mEvent.getStartTimezone()) && "Asia/Taipei".equals(mEvent.getEndTimezone()));
        	mTimeStartView.setText(getTime("MM/dd HH:mm", mEvent.startMillis, mEvent.getStartTimezone(), different));
        	mTimeEndView.setText(getTime("MM/dd HH:mm", mEvent.endMillis, mEvent.getEndTimezone(), different));
        }
        
        // The triangle follows the event center c = left + (right - left) / 2. Near the left edge
        // (c < Width/2) it sits at c; near the right edge it sits at Width minus the distance from
        // c to the screen edge; otherwise it sits mid-bubble. Each position is shifted back by
        // half the triangle width. Example at density 1: c = 50 gives 50 - 15 = 35.
        if ((int)(mEvent.left + (mEvent.right-mEvent.left)/2f) < Width/2f) {
        	ViewHelper.setTranslationX(triangleView, (int)(mEvent.left + (mEvent.right-mEvent.left)/2f)-triangleWidth/2f );
        }else if(screenWidth - (int)(mEvent.left + (mEvent.right-mEvent.left)/2f) < Width/2f) {
        	ViewHelper.setTranslationX(triangleView, Width-(screenWidth - (int)(mEvent.left + (mEvent.right-mEvent.left)/2f))-triangleWidth/2f );
        }else {
        	ViewHelper.setTranslationX(triangleView, Width/2f-triangleWidth/2f );
        }
        
        // Here the delete icon is only ever made visible; for non-editable events it keeps
        // whatever visibility the layout gives it.
        if (mEvent.isEditable()){
        	mDeleteView.setVisibility(View.VISIBLE);
            mDeleteView.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				deleteEvent();
    			}
    		});
        }
    }
    
    /**
     * Formats millis in the named zone; with buildZone it adds the zone's raw offset in hours
     * through CalendarUtils.getUTCString. For example, 19800000 ms becomes 5.5. The raw offset
     * leaves out daylight saving.
     */
    private String getTime(String pattern, long millis, String timeZone, boolean buildZone){
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        TimeZone targetTimeZone = TimeZone.getTimeZone(timeZone);
        sdf.setTimeZone(targetTimeZone);
    	String date = sdf.format(new Date(millis));
    	
    	if (buildZone){
    		float localTime = targetTimeZone.getRawOffset()/1000/60/60f;
    		date = date + " " + CalendarUtils.getUTCString(localTime);
    	}
    	return date;
    }
    
    public void show(View anchor, int left, int top, int width) {
    	preShow();
    	
    	// Centers the bubble on the span and raises it by half its height plus Blank. Example at
    	// density 1: left 100, width 200, top 300 gives x = 100 + 100 - 120 = 80 and y = 300 - 60
    	// - Blank.
    	mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, (int)(left + width/2 - Width/2f), top - (int)(Height/2f) - (int)Blank);
    }

    public void dismiss() {
    	mWindow.dismiss();
    }
    
    protected abstract void launchEvent();
    
    protected abstract void deleteEvent();
}
