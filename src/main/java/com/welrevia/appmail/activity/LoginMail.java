/*
 * Signs a user in to a mail server and then opens the folder screen. onCreate reads a stored login
 * flag through isLogin, which also handles a logout request by clearing credentials and starting
 * background logout and cache deletion. If the flag is set, FolderMails opens at once; otherwise
 * the form is built from Config and doAuthTask tries a silent login. A manual login is validated
 * in clickLogin and saved through saveCfg before doAuth, because doAuth reads only Config. Host
 * and email fields autocomplete from recent login records, and the HTTPS switch swaps port values
 * cached per protocol.
 */
package com.welrevia.appmail.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.welrevia.appmail.CacheData;
import com.welrevia.appmail.R;
import com.welrevia.appmail.RecentLoginInfo;
import com.welrevia.appmail.RecentLoginPref;
import com.welrevia.appmail.store.PkgLogout;
import com.welrevia.appmail.utl.BaseApp;
import com.welrevia.appmail.utl.CmdOper;
import com.welrevia.appmail.utl.Config;
import com.welrevia.appmail.utl.Utility;
import com.belrodor.api.shared.LoginResult;

/**
 * The view fields are assigned only in openLoginMail, so code that touches them assumes the login
 * form has been built; on the already-logged-in path they stay null.
 */
public class LoginMail extends Activity {

	// Tag for Debug
	private static final String TAG = "LoginMail";
	/**
	 * Folder handed to FolderMails when the launching intent names none.
	 */
	private static final String DEFAULT_FOLDER = "INBOX";
	/**
	 * Intent extra key; when true, isLogin performs a logout before deciding, and onCreate also
	 * sets it when no version has been stored.
	 */
	public static final String LOGOUT = "logout";
    /**
     * Extra key telling FolderMails whether it was reached by a manual login (true) or an existing
     * session (false).
     */
    public static final String CLICK_LOGIN = "clickLogin";

    /**
     * Request code for RecentLogin, matched in onActivityResult.
     */
    public static final int RECENT_LOGIN_RECORD = 1;

	private EditText etHost;
	private EditText etPort;
	private EditText etEmail;
	private EditText etPw;
	private Switch switch_https;
	private LinearLayout imgButton_recent;
	private CheckBox checkBox_remember;
	private CheckBox checkBox_bulletin;

	private Button sign_in_button;
	private TextView view_loginButtonText;
	/**
	 * Port text kept for the protocol not currently selected while the HTTPS switch is toggled;
	 * null means nothing is cached, so the field is restored blank.
	 */
	private String httpPortCache;
	private String httpsPortCache;

	/**
	 * True while DeleteAccountTask runs; openLoginMail keeps the sign-in button disabled until
	 * that task's onPostExecute clears it.
	 */
	private boolean waitForDeleteCache = false;
	/**
	 * Overwritten from intent extras in isLogin and forwarded to FolderMails.
	 */
	private String sNotifyingFolder = "INBOX";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		
		Config cfg = new Config(this);

		Utility.askForWritePermission(this);

		// VERSION is written only by a successful doAuth, so its absence forces the logout path
		// and clears every notification this app shows.
		if (!cfg.contains(Config.Type.VERSION)) {
			getIntent().putExtra(LOGOUT, true);
			
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancelAll();
		}
		
		//登入->打開主畫面；非登入->確認登入(自動登入或顯示登入畫面)
		if (isLogin(savedInstanceState, cfg)) {
			// A stored session skips the form and the login request entirely.
			openFolderMails(false);
		} else {
			// The network setup and the silent login with false, which suppresses error dialogs,
			// happen only when no session is stored.
			Utility.setNetwork();
			openLoginMail(cfg);
			// 登入MailServer
			new doAuthTask().executeOnExecutor(Utility.getExecutor(),
					new Boolean[] { false });
		}
	}
	
	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
	}
		
	/**
	 * Also called with a null view from the password Enter key, so v must not be used.
	 */
	public void clickLogin(View v) {
		String sHost = etHost.getText().toString();
		String sPort = etPort.getText().toString();
		String sEmail = etEmail.getText().toString();		
		String sPw = etPw.getText().toString();
		boolean bHttps = switch_https.isChecked();
		boolean bRemember = checkBox_remember.isChecked();
		boolean bBulletinAnyTime = checkBox_bulletin.isChecked();
		
		// An empty port falls back to the hint, which follows the HTTPS state, for example "8080"
		// while HTTPS is off.
		if(sPort.length()==0){
			sPort = String.valueOf(etPort.getHint());
		}
		
		if(sHost.equals("")||sPort.equals("")||sEmail.equals("")||sPw.equals("")){
			
			// Focus goes to the first empty field in host, port, email, password order.
			if(sHost.equals("")){
				Utility.setFocus(etHost);
			}else if(sPort.equals("")){
				Utility.setFocus(etPort);
			}else if(sEmail.equals("")){
				Utility.setFocus(etEmail);
			}else if(sPw.equals("")){
				Utility.setFocus(etPw);
			}
			
			showAlertNotice(R.string.msg_must_fill);

			// Partial input is saved even though login is refused, so the form shows it again next
			// time.
			saveCfg(sHost, sPort, sEmail, sPw, bHttps, bRemember, bBulletinAnyTime);
			return;
		}else {
			if(!sEmail.matches("(?i)^[_a-z0-9-]+([.][_a-z0-9-]+)*@[a-z0-9-]+([.][a-z0-9-]+)*$")) {
				showAlertNotice(R.string.msg_mail_format_error);
				Utility.setFocus(etEmail);
				return;
			}
		}
		
		// doAuth reads its values from Config, so this save must happen before the task starts.
		saveCfg(sHost, sPort, sEmail, sPw, bHttps, bRemember, bBulletinAnyTime);
		// 登入MailServer
		new doAuthTask().executeOnExecutor(Utility.getExecutor(),
				new Boolean[] { true });
	}

	/**
	 * 判斷是否已經登入過
	 */
	private boolean isLogin(Bundle savedInstanceState, Config cfg) {
		// Set true only by a successful doAuth and false by logout.
		boolean login = cfg.get(Config.Type.LOGIN, false);

		Intent intent = getIntent();
		if(intent == null) {
			Log.d(TAG, "user click app icon, need open app default FOLDER ("
					+ DEFAULT_FOLDER + ")");
		}else{
			boolean extraLogout = intent.getBooleanExtra(LOGOUT, false);
			if (extraLogout) {
				new LogoutTask(cfg).executeOnExecutor(Utility.getExecutor());
				// Without "remember", the account's cached mail is deleted and host, port and
				// email are reset. The address is read before resetEmail so the task still
				// receives it.
				if(!cfg.isRemember()){
					String email = cfg.getEmail();
					waitForDeleteCache = true;
					new DeleteAccountTask().executeOnExecutor(Utility.getExecutor(), email);
					cfg.resetHost();
					cfg.resetPort();
					cfg.resetEmail();
				}
				// The password is cleared on every logout, whatever "remember" says.
				cfg.resetPw();
				cfg.set(Config.Type.LOGIN, false);
				cfg.resetWidgetUnreadNum();
				
				Log.d(TAG,
						"user click actionBar.menu.Logout, set PW = '' and LOGIN = false;");

				login = false;
			}
						
			// A missing NOTIFYING_FOLDER extra falls back to DEFAULT_FOLDER.
			final Bundle input = intent.getExtras();
			if (input != null) {
				sNotifyingFolder = input.getString(CacheData.NOTIFYING_FOLDER);
				if(sNotifyingFolder == null){
					sNotifyingFolder = DEFAULT_FOLDER;
				}
			}
		}
		
		return login;
	}
	
	/**
	 * This activity is not finished here, and the notifying service is started only after
	 * FolderMails is launched.
	 */
	private void openFolderMails(boolean bClickLogin) {
		Intent intent = new Intent(this, FolderMails.class);

		Bundle data = new Bundle();
		
		// For Notifying Service notice Notification
		data.putString(CacheData.NOTIFYING_FOLDER, sNotifyingFolder);
		data.putBoolean(CLICK_LOGIN, bClickLogin);		
		
		intent.putExtras(data);
		
		intent.addFlags(0);
		startActivity(intent);
		
		// 然後開通知訊息的service
		Utility.startService_NotifyingService(getApplicationContext());
	}

	/**
	 * 以既定的帳密來連線
	 *
	 * @param cfg
	 *            裡面存放帳密
	 * @return 成功時回傳0，否則回傳錯誤訊息的字串資源ID
	 */
	private int doAuth(Config cfg) {
		// Runs on doAuthTask's background thread. The checks go in order: empty setup, then no
		// network, then a null login result, then the auth result. It returns 0 on success or a
		// string resource id for the dialog.
		if (cfg.isConnectSetupEmpty()) {
			return R.string.msg_must_fill;
		} else if (!Utility.isNetworkConnected(this)) {
			return R.string.msg_connect_fail;
		}

		String sAccessKey = cfg.get(Config.Type.KEY, "");
		
		String sHost = cfg.getHost();
		String sPort = cfg.getPort();
		String sEmail = cfg.getEmail();
		String sPw = cfg.getPw();
		Boolean bHttps = cfg.isHttps();
		boolean bRemember = cfg.isRemember();
		boolean bBulletinAnyTime = cfg.isBulletinAnyTime();
		
		// 進行登入連線
		LoginResult result = CmdOper.login(sHost, Integer.parseInt(sPort),
				sEmail, sPw, bHttps, true, cfg.getAppversion());
		
		if (result == null){
			return R.string.msg_connect_setup_fail;
		}
		
		LoginResult.AuthResult authResult = result.getAuthResult();
		// Success stores the new key, registers the push token, and sets LOGIN and VERSION, which
		// onCreate checks on the next launch.
		if (authResult.compareTo(LoginResult.AuthResult.SUCCESS) == 0) {
			// 如果設定是要存，才存入
			if (bRemember && RecentLoginPref.isAutoSaveRecord(this)){
				RecentLoginInfo info = new RecentLoginInfo(0, sHost, Integer.parseInt(sPort), sEmail, bHttps, bRemember, bBulletinAnyTime);
				RecentLoginPref.saveRecentLoginInfo(this, info);
			}
			sAccessKey = result.getKey();
			cfg.set(Config.Type.KEY, sAccessKey);
			// register the device for bulletin pushes, as FCMListenerService.onNewToken does
			String sRegAccessKey = CmdOper.registerMobile(sAccessKey, FirebaseInstanceId.getInstance().getToken());
			// If registration returns null, the previously stored ACCESSKEY is kept.
			if (sRegAccessKey != null)
				cfg.set(Config.Type.ACCESSKEY, sRegAccessKey);
			
			cfg.set(Config.Type.LOGIN, true);
			// 儲存應用程式版本
			cfg.set(Config.Type.VERSION, result.getVersion());
			return 0;
		}

		// Every failure clears the stored key, so a later request cannot reuse it.
		cfg.set(Config.Type.KEY, "");
		if (authResult.compareTo(LoginResult.AuthResult.CONNECT_FAILURE) == 0) {
			return R.string.msg_connect_server_fail;

		} else if (authResult.compareTo(LoginResult.AuthResult.FAILURE) == 0) {
			return R.string.msg_connect_acc_pw_fail;
		} else if (authResult.compareTo(LoginResult.AuthResult.FAILURE_FOR_FIRSTTIME_LOGIN) == 0) {
			return R.string.msg_connect_firsttime_login;
		} else {
			return R.string.msg_connect_fail;
		}
	}

	/**
	 * 顯示登入畫面
	 */
	private void openLoginMail(Config cfg) {

		setTitle(R.string.title_activity_login_mail);

		// The layout must be set before any findViewById below.
		setContentView(R.layout.activity_login_mail);
		
		sign_in_button = (Button) findViewById(R.id.sign_in_button);
		view_loginButtonText = (TextView) findViewById(R.id.loginButtonText);

		// 在eMail Cache尚未刪除完成時，Login Button 不可enable，直到完成資料刪除
		if(waitForDeleteCache){
			setLoginButtonEnable(false);
		}		
		
		etHost = (EditText) findViewById(R.id.host);
		etPort = (EditText) findViewById(R.id.port);
		etEmail = (EditText) findViewById(R.id.email);
		etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                	// do nothing
                } else {
                	// 主機欄位為空時，以eMail的網域帶入
                	String host = etHost.getText().toString().trim();
					if ("".equals(host)) {
						String email = etEmail.getText().toString();
						String fgData[] = email.split("@");
						if (fgData.length == 2) {
							etHost.setText(fgData[1]);
						}
					}
                }
            }
        });
		
		etPw = (EditText) findViewById(R.id.password);
		switch_https = (Switch) findViewById(R.id.https);
		imgButton_recent = (LinearLayout) findViewById(R.id.recent);
		checkBox_remember = (CheckBox) findViewById(R.id.rememberLogin);
		checkBox_bulletin = (CheckBox) findViewById(R.id.receiveBulletin);

		etHost.setText(cfg.getHost());
		etPort.setText(cfg.getPort());
		boolean isHttps = cfg.isHttps();
		// The hint follows the stored protocol, and clickLogin uses the hint when the port is left
		// empty.
		String portHint = (isHttps) ? "888" : "8080";
		etPort.setHint(portHint);
		
		etEmail.setText(cfg.getEmail());
		etPw.setText(cfg.getPw());
		switch_https.setChecked(isHttps);
		checkBox_remember.setChecked(cfg.isRemember());
		checkBox_bulletin.setChecked(cfg.isBulletinAnyTime());

		// the following codes need to be done after setContentView
		setListeners();
	}
	
	/*
	 * Click back button will call this function
	 */
	@Override
	public void onBackPressed() {
	   // The task is moved to the back rather than this activity being finished.
	   Log.i(TAG, "onBackPressed");
	   
	   // 登入頁，按下Back鍵時應該將app移到最下層
	   moveTaskToBack(true);
	}

	private void setLoginButtonEnable(boolean bEnabled) {
		// This can be called from DeleteAccountTask when the form was never built, so missing
		// views are ignored.
		if (sign_in_button == null || view_loginButtonText == null)
			return;

		sign_in_button.setEnabled(bEnabled);
		int iColorIndex = (bEnabled) ? R.color.LoginMail_btn_text : R.color.LoginMail_btn_text_disable;
		view_loginButtonText.setTextColor(getResources().getColor(iColorIndex));
	}

	/**
	 * The dialog is not cancelable, so the user must press OK to dismiss it.
	 */
	private void showAlertNotice(int msg){
		new AlertDialog.Builder(this)
		.setTitle(R.string.msg_note)
		.setMessage(msg)
		.setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		})
		.setCancelable(false)
		.show();
	}	
	
	/**
	 * 清空相關連線欄位內容(Host IP, Port, eMail, password, Https, remember, Bulletin)
	 */
	public void cleanConnSetting(View v) {
		etHost.setText("");
		etPort.setText("");
		etEmail.setText("");
		etPw.setText("");
		httpsPortCache = null;
		httpPortCache = null;
		switch_https.setChecked(false);
		// "remember" and "bulletin" go back to checked, and the same defaults are saved below.
		checkBox_remember.setChecked(true);
		checkBox_bulletin.setChecked(true);

		saveCfg("", "", "", "", false, true, true);
	}

	private void saveCfg(String host, String port, String email, String pw,
			boolean https, boolean bRemember, boolean bBulletinAnyTime) {
		// A new Config is made for each save, and all seven settings are written together.
		Config cfg = new Config(this);

		cfg.setHost(host);
		cfg.setPort(port);
		cfg.setEmail(email);
		cfg.setPw(pw);
		cfg.setHttps(https);
		cfg.setRemember(bRemember);
		cfg.setBulletinAnyTime(bBulletinAnyTime);
	}

	@SuppressLint("InlinedApi")
	private void setListeners() {
		// 關於帳號填入後，可以帶出匹配的已登錄資料
		etHost.addTextChangedListener(new AutoCompleteTextWatcher(true) {

			@SuppressLint("NewApi")
			@Override
			void setSelection(int start, int end) {
				etHost.setSelection(start, end);
			}

			@Override
			void setSelection(int position) {
				etHost.setSelection(position);
			}
		});
		
		etEmail.addTextChangedListener(new AutoCompleteTextWatcher(false) {
			
			@SuppressLint("NewApi")
			@Override
			void setSelection(int start, int end) {
				etEmail.setSelection(start, end);
			}
			
			@Override
			void setSelection(int position) {
				etEmail.setSelection(position);
			}
		});

		// Enter on the password field starts a login. false is still returned, so the key event is
		// not consumed.
		etPw.setOnKeyListener(new View.OnKeyListener() {
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        if (event.getAction() == KeyEvent.ACTION_DOWN) {
		            switch (keyCode) {
		            case KeyEvent.KEYCODE_ENTER:
						clickLogin(null);
		                return false;
		            default:
		                break;
		            }
		        }
		        return false;
		    }
		});
		
		// 呼叫最近登入紀錄頁面
		imgButton_recent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openRecentLogin();
			}
		});
		
		// 協助使用者點選https時, 自動切換port number
		switch_https.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton switch_https, boolean isChecked) {

	        	if(isChecked) {
	        		Log.i(TAG, "isChecked" + isChecked);
					String editCacheStr = etPort.getText().toString();
					httpPortCache = editCacheStr;
					etPort.setHint("888");
					editCacheStr = "";
					if(httpsPortCache != null) {
						editCacheStr = httpsPortCache;
					}
					etPort.setText(editCacheStr);	        		
	        	} else {
	        		Log.i(TAG, "isChecked" + isChecked);
					String editCacheStr = etPort.getText().toString();
					httpsPortCache = editCacheStr;
					etPort.setHint("8080");
					editCacheStr = "";
					if(httpPortCache != null) {
						editCacheStr = httpPortCache;
					}
					etPort.setText(editCacheStr);	        		
	        	}
	        	
	        	// set focus position to the end
				if(etPort.isFocused()){
					etPort.setSelection(etPort.getText().length());
				}
	        }
	    }
		);
	}
	
	/**
	 * Inline completion: typing at the end of the field replaces the text with the first recent
	 * record that starts with it, and the added tail is selected so the next keystroke overwrites
	 * it.
	 */
	abstract class AutoCompleteTextWatcher implements TextWatcher {
		/**
		 * Set after a completion so the text change caused by s.replace does not start another
		 * completion.
		 */
		private boolean skipAutoComplete;
		/**
		 * Passes the decision from onTextChanged to afterTextChanged for the same edit.
		 */
		private boolean checkAutoComplete;
		private boolean isHostType;

		public AutoCompleteTextWatcher(boolean isHostType) {
			this.isHostType = isHostType;
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			// Only insertions (count != 0) that end at the end of the text qualify, and only when
			// records exist. Deletions never complete, so backspace can remove a suggestion.
			if ((count != 0)
					&& (RecentLoginPref.getRecentLoginSparseArray(LoginMail.this)
							.size() != 0)) {
				if (!skipAutoComplete && ((start + count) == s.length())) {
					checkAutoComplete = true;
				}
				skipAutoComplete = false;
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

			if (!checkAutoComplete) {
				return;
			}
			checkAutoComplete = false;

			SparseArray<RecentLoginInfo> sparseArray = RecentLoginPref.getRecentLoginSparseArray(LoginMail.this);
			for (int i = 0; i < sparseArray.size(); i++) {
				String sRecord;

				// 依據資料欄位不同來決定比對資料
				if (isHostType) {
					sRecord = sparseArray.valueAt(i).getHost();
				} else {
					sRecord = sparseArray.valueAt(i).getEmail();
				}

				// For example, typing "jo" with the record "john@x" gives "john@x" with 2 to 6
				// selected. An exact match leaves the cursor at the end. Records are searched in
				// SparseArray order, and the first match wins.
				if (sRecord.startsWith(s.toString())) {
					skipAutoComplete = true;
					int index = s.length();
					s.replace(0, index, sRecord);
					if (index < s.length()) {
						setSelection(index, s.length());
					} else {
						setSelection(s.length());
					}
					break;
				}
			}
		}

		/**
		 * Each subclass binds these to its own EditText.
		 */
		@SuppressLint("NewApi")
		abstract void setSelection(int start, int end);

		abstract void setSelection(int position);

	};
	/**
	 * 最近登入使用者
	 */
	private void openRecentLogin(){
		// The chosen record returns through onActivityResult.
		Intent intent = new Intent(this, RecentLogin.class);
		intent.addFlags(0);
		startActivityForResult(intent, RECENT_LOGIN_RECORD);
	}
	/**
	 * 登出
	 */
	private class LogoutTask extends AsyncTask<Void, Void, Void> {
		private Config cfg;

		public LogoutTask(Config cfg) {
			this.cfg = cfg;
		}

		@Override
		protected Void doInBackground(Void... params) {
		    // The key is read before it is cleared, so unregister and logout still send it.
		    String sAccessKey = cfg.get(Config.Type.KEY, "");

			boolean bBulletinAnyTime = cfg.isBulletinAnyTime();

			// Clear WebServer LoginKey
			cfg.set(Config.Type.KEY, "");

			// The push token is unregistered only when bulletins are off; with them on, pushes
			// continue after logout. ACCESSKEY is cleared only for a non-empty token, and
			// exceptions are only logged.
			if(!bBulletinAnyTime){
				// Unregister push token at WebServer
			    try{
			    	String gcmToken = FirebaseInstanceId.getInstance().getToken();
					if(!gcmToken.equals("")){
						if(sAccessKey.length() > 0) {
							CmdOper.unregisterMobile(sAccessKey, gcmToken);
						}
						cfg.set(Config.Type.ACCESSKEY, "");
					}
			    }catch(Exception ex){
			    	Log.d(TAG, ex.getMessage());
			    }
			}

			// Logout is always sent, even when the key is empty.
			CmdOper.logout(sAccessKey);

			return null;
		}
	}


	/**
	 * Login Server : do login and open main screen
	 */
	private class doAuthTask extends AsyncTask<Boolean, Void, Integer> {

		/**
		 * Holds params[0], so that only a manual login shows an error dialog.
		 */
		boolean bOnClick;
		/**
		 * These views are looked up in onProgressUpdate and reused in onPostExecute.
		 */
		ScrollView login_scrollView;
		LinearLayout show_pic_progress_layout;

		@Override
		protected Integer doInBackground(Boolean... arg0) {
			bOnClick = arg0[0];

			// 在執行前先秀出等待畫面
			this.publishProgress();
			return doAuth(new Config(getApplicationContext()));
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			//show progress screen, hide Login screen
			login_scrollView = (ScrollView) findViewById(R.id.login_scrollView);
			login_scrollView.setVisibility(View.GONE);
			show_pic_progress_layout = (LinearLayout) findViewById(R.id.show_pic_progress_layout);
			show_pic_progress_layout.setVisibility(View.VISIBLE);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// 0 is doAuth's success code; any other value is a string resource id.
			if (result == 0) {
				// success, open main screen
				openFolderMails(true);
			} else {
				//show Login screen, hide progress screen
				show_pic_progress_layout.setVisibility(View.GONE);
				login_scrollView.setVisibility(View.VISIBLE);

				// 如果是按下登入才顯示提示訊息
				if (bOnClick) {
					showAlertNotice(result);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// The chosen record fills the form, clears both port caches, and is saved right away, so
		// Config matches the form before any login.
		if(resultCode == RESULT_OK && requestCode == RECENT_LOGIN_RECORD){
			Bundle extra = data.getExtras();
			RecentLoginInfo info = (RecentLoginInfo)extra.getSerializable(RecentLogin.RECENT_LOGIN);
			String port = String.valueOf(info.getPort());
			etHost.setText(info.getHost());
			etPort.setText(port);
			etEmail.setText(info.getEmail());
			etPw.setText(info.getPassword());
			switch_https.setChecked(info.isHttps());
			checkBox_remember.setChecked(info.isRemember());
			checkBox_bulletin.setChecked(info.isBulletin());
			httpsPortCache = null;
			httpPortCache = null;
			saveCfg(info.getHost(), port, info.getEmail(), info.getPassword(), info.isHttps(), info.isRemember(), info.isBulletin());
		}
	}

	/**
	 * Delete eMail Account Record when user account already logout
	 */
	private class DeleteAccountTask extends AsyncTask<String, Void, Void> {
		String eMail;
		
		@Override
		protected Void doInBackground(String... arg0) {
			eMail = arg0[0];
			// An empty address skips deletion, but onPostExecute still re-enables the login
			// button.
			if(eMail.equals("")) {
				return null;
			}
			
			Context appContext = getApplicationContext();
			// The account's cached data is found by its mail id, deleted, and then the database is
			// closed.
			PkgLogout logout = new PkgLogout(appContext, BaseApp.getInstance(appContext).getMailId(eMail));			
			logout.deleteAccount_direct();
			
			BaseApp.closeDb();	
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			waitForDeleteCache = false;
			setLoginButtonEnable(true);
		}
	}
	
	/**
     * Result of the storage permission request
     */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the storage permission request is handled here; other codes go to the superclass.
        switch (requestCode) {
            case Utility.REQUEST_CODE_ASK_PERMISSIONS: {
                // A dismissed prompt gives an empty result.
                int i = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
