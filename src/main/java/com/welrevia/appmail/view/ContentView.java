/*
 * A WebView subclass that adds nothing but the three usual constructors, so it can be built in
 * code or inflated from XML, with or without a default style.
 */
package com.welrevia.appmail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView that shows a mail body (layout activity_screen_slide, id body).
 */
public class ContentView extends WebView {

	public ContentView(Context context) {
		super(context);
	}

	public ContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ContentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
