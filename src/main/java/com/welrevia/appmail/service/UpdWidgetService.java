/*
 * Redraws the home-screen unread-mail widget from values stored in Config, then stops the service.
 * Each start builds the views synchronously on the calling thread, shows or hides the unread
 * count, points the click at the unread or inbox list, sets the title and pushes the result to
 * every widget of NewMailAppWidgetProvider.
 */
package com.welrevia.appmail.service;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.welrevia.appmail.R;
import com.welrevia.appmail.provider.NewMailAppWidgetProvider;
import com.welrevia.appmail.utl.Config;
import com.welrevia.appmail.utl.Utility;

/***
 * UpdWidgetService
 * update UnreadMails Widget of home desktop
 *
 */
public class UpdWidgetService extends Service
{
	private static final String TAG = UpdWidgetService.class.getSimpleName();

	@Override
	public void onDestroy()
	{
		Log.i(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onCreate()
	{
		Log.i(TAG, "onCreate");
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.i(TAG, "onStartCommand");
        buildUpdate();
        // stopSelf(startId) stops the service only if no newer start has arrived in the meantime.
        stopSelf(startId);
        return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		Log.i(TAG, "onBind");
		return null;
	}

	private void buildUpdate()
	{
		Context context = this;
		// The count is the value last stored by the mail checks, not a live query.
		int iWidgetNewMails = Utility.safeLongToInt((new Config(context)).getWidgetUnreadNum());
		Log.i(TAG, "buildUpdate::nCurrentUnreadNum = " + iWidgetNewMails);
		ComponentName thisWidget = new ComponentName(context, NewMailAppWidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_unread_mails_layout);

		//新信件數目
		if( iWidgetNewMails > 0 ) {
			updateViews.setTextViewText(R.id.tvNewMailsNum, String.valueOf(iWidgetNewMails) );
			updateViews.setViewVisibility(R.id.tvNewMailsNum, View.VISIBLE);
		} else {
			updateViews.setViewVisibility(R.id.tvNewMailsNum, View.GONE);
		}
		//Widget 點擊
		updateViews.setOnClickPendingIntent( R.id.widgetLayoutNewMails,
				Utility.getNotifyClickIntent(context, (iWidgetNewMails > 0)? ".Unread": "INBOX") );

		/**
		 * 顯示在widget上面的標題
		 */
		String title = new Config(context).get(Config.Type.Widget_Title_unread_mails, "");
		// An empty stored title falls back to the app name.
		if( "".equals(title) ) {
			updateViews.setTextViewText(R.id.tvTitle, getString(R.string.app_name));
		} else {
			updateViews.setTextViewText(R.id.tvTitle, title);
		}

		manager.updateAppWidget(thisWidget, updateViews);
	}
}
