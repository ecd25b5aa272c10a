/*
 * Refreshes the unread-count widget whenever the system asks for an update.
 */
package com.welrevia.appmail.provider;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.welrevia.appmail.utl.Utility;

/**
 * Home-screen widget with the unread count; UpdWidgetService builds and pushes its views.
 */
public class NewMailAppWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// Only the context is passed on; the widget ids given here are not used.
		Utility.updWidget(context);
	}
}
