package com.welrevia.appmail.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.welrevia.appmail.utl.Utility;

/**
 * Pop-up for a pushed bulletin, started by FCMListenerService (extras t, c, p, id, lMailId,
 * isScreenOn, logout). It shows the bulletin dialog, also over the lock screen.
 */
public class BulletinNotice extends Activity {

	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		if (!extras.getBoolean("isScreenOn", true)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}
		dialog = Utility.createBulletinDialog(this, extras, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BulletinNotice.this, BulletinBoard.class);
				intent.putExtra("lMailId", extras.getLong("lMailId", 0));
				startActivity(intent);
				finish();
			}
		});
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		dialog.dismiss();
		super.onDestroy();
	}
}
