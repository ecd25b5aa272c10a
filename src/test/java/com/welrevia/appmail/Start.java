/*
 * Runs as a JUnit test only so that Robolectric can host the real app. The WebMail server starts
 * before the launcher activity is built, and the main looper is drained before the screen is read.
 * Then print walks the decor view for its text, the same view is drawn into a PNG, and the server
 * is stopped last.
 */
package com.welrevia.appmail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import webmail.WebMailServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): the WebMail stand-in on 127.0.0.1, then the launcher activity that the
 * manifest names, hosted by Robolectric. Prints the text on the screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// The port comes from the webmail.port system property; when it is unset it is 0, so a
		// free port is bound and getPort reports which one. A null data file selects the default
		// file.
		WebMailServer server = WebMailServer.start(Integer.getInteger("webmail.port", 0), null);
		System.out.println("WebMail stand-in: host 127.0.0.1, port " + server.getPort() + ", accounts in stubs/webmail/data.json");
		Context ctx = RuntimeEnvironment.getApplication();
		// This is null when the manifest names no launcher activity, and then the next line fails
		// with a NullPointerException.
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Runs the work that setup posted to the main looper, so the text and the screenshot show
		// the screen after it.
		shadowOf(activity.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		System.out.println("Screen of " + launcher.getSimpleName() + ":");
		print(root);
		// Each side is at least 1 because createBitmap throws for a zero width or height, which a
		// decor view that was never laid out reports.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist
		// or the stream throws FileNotFoundException.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
		server.stop();
	}

	/**
	 * Walks the tree depth first, printing each visible TextView's text, or its hint in
	 * parentheses when the text is empty. Buttons and edit fields count because they are
	 * TextViews. A view that is not VISIBLE is skipped together with all its children. For
	 * example, an empty field with the hint Password prints "(Password)".
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String text = t.getText().length() > 0 ? t.getText().toString() : t.getHint() == null ? "" : "(" + t.getHint() + ")";
			if (text.length() > 0)
				System.out.println("  " + text);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
