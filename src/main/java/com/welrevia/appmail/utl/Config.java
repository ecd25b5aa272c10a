/*
 * Stores and reads the app's settings in the default SharedPreferences, using each Type constant's
 * name as the key. Typed get/set overloads do the storage, and each set commits at once. Numeric
 * settings that are kept as strings are parsed by helper getters, which fall back to defaults from
 * string resources. updKey logs out any stored key through CmdOper and then authenticates again
 * with this Config. The widget setters refresh the widget after writing, and the app version
 * string is cached in a static field shared by all instances.
 */
package com.welrevia.appmail.utl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.welrevia.appmail.R;

/**
 * Configuration management
 */
public class Config {
	private static final String TAG = "Config";
	/**
	 * Holds the application context rather than the one passed in, so a Config kept around does
	 * not keep an Activity reachable.
	 */
	public Context context = null;
	public Config(Context c){
		this.context = c.getApplicationContext();
	}
	
	/**
	 * Shared by all Config instances and filled at most once per process by getAppversion.
	 */
	private static String appVersion = null;
	
	/**
	 * Keys are the constant names from toString(), so renaming or removing a constant leaves the
	 * values already stored under the old name unreachable.
	 */
	public enum Type {
		HOST,		//string
		PORT, 		//string
		EMAIL,		//string
		PW,			//string
		KEY,		//string
		VERSION,
		HTTPS,		//boolean
		REMEMBER,	//boolean
		BULLETIN,	//boolean as BulletinDialog AnyTime
		ACCESSKEY,
		//--------------------------------------------
		loadMailNum,
		checkNewMailRangeMin,
		userSignature,
		webmailSignatureNum,
		checkNewMailOnlyWhenWifi,
		webmailSignatureTitle,
		contactNameType,
		//--------------------------------------------
		boxLocalMailNum,
		ADVANCED_SEARCH,
		SHOW_SUMMARY,
		Widget_Title_unread_mails,
		MAIL_lastDate,
		CHECK_NEW_MAILS_TIMESTAMP, //long, 上次收取後的時間戳記
		LOGIN,
		MAX_ACCOUNT_SIZE, //string,帳號數
		MAX_CACHE_KEEP_DAYS,
		FCM_ID,
		WidgetUnreadNum, //long
		//--
		calendar_hourInterval,
		calendar_currentViewType,
		calendar_dayview_numdays,
		calendar_select_date,
		calendar_month_page,
		calendar_allday_height,
		showWeekNum,
		showSolarTerms,
		firstWeekday,
		showWhoseEvent,
		showColor,
		calendar_last_groupid,
		contact_group_info,
	}
	
	/**
	 * Fetched again on every call; all reads and edits in this class go through the default
	 * preferences of the stored context.
	 */
	private SharedPreferences getSharedPreferences(){
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	public static final String CONNECT_CFG = "SetupMail_Connect_cfg";
	
	private SharedPreferences.Editor getEditor(){
		return getSharedPreferences().edit();
	}
	
	/**
	 * 參數皆非空時, 登出先前的key並重新登入
	 * @param account 帳號
	 * @param password 密碼
	 * @param hostip 主機ip
	 * @param port 主機port
	 * @param isHttps 是否為加密
	 * @return 成功(為true),失敗(為false)
	 */
	public boolean updKey(String account, String password, String hostip, String port, boolean isHttps) {
		// Each argument must be non-null, since calling equals on null throws
		// NullPointerException; any empty argument returns false without touching the session.
		if(!account.equals("") && 
				!password.equals("") && 
				!hostip.equals("") && 
				!port.equals("") ){
        	// An empty stored key means there is no earlier session to end.
        	String oldKey = this.get(Type.KEY, "").toString();

        	//如果先前有登入,則先前自動登出
        	if(!oldKey.equals("")){
                CmdOper.logout(oldKey);
                android.util.Log.d(TAG, "logout:key = " + oldKey);
        	}

        	// The arguments are only checked here; authentication is given this Config and takes
        	// its values from what is stored.
        	boolean bSuccess = CmdOper.doAuth(this);
        	return bSuccess;
        } else {
        	return false;
        }
	}
	
	public void set(Type name, String value){
		// commit writes synchronously and blocks the caller until the value is saved, so a get
		// right after a set sees the new value.
		getEditor().putString(name.toString(), value).commit();
	}
	public String get(Type name, String defaultValue){
		return getSharedPreferences().getString(name.toString(), defaultValue);
	}
	public void set(Type name, long value){
		getEditor().putLong(name.toString(), value).commit();
	}
	public long get(Type name, long defaultValue){
		return getSharedPreferences().getLong(name.toString(), defaultValue);
	}
	public void set(Type name, int value){
		getEditor().putInt(name.toString(), value).commit();
	}
	public int get(Type name, int defaultValue){
		return getSharedPreferences().getInt(name.toString(), defaultValue);
	}
	public void set(Type name, boolean value){
		getEditor().putBoolean(name.toString(), value).commit();
	}
	/**
	 * getBoolean throws ClassCastException when the key holds another type, which is returned as
	 * the default here; the other typed getters do not catch this.
	 */
	public boolean get(Type name, boolean defaultValue){
		try{
			return getSharedPreferences().getBoolean(name.toString(), defaultValue);
		} catch(ClassCastException e){
			return defaultValue;
		}
	}
	public boolean contains(Type name){
		return getSharedPreferences().contains(name.toString());
	}
	
	public int getContactNameType(){
		// The value is stored as a string, so a stored value that is not numeric makes parseInt
		// throw NumberFormatException.
		return Integer.parseInt(get(Type.contactNameType, context.getString(R.string.default_contactNameType)));
	}
	public int getLoadMailNum(){
		return Integer.parseInt(get(Type.loadMailNum, context.getString(R.string.default_loadMailNum)));
	}
	public int getPreDownloadMailNum(){
		return Integer.parseInt(get(Type.boxLocalMailNum, context.getString(R.string.default_boxLocalMailNum)));
	}
	public int getMaxAccountSize(){
		return Integer.parseInt(get(Type.MAX_ACCOUNT_SIZE, context.getString(R.string.default_MAX_ACCOUNT_SIZE)));
	}
	public void setMaxAccountSize(int mas){
		set(Type.MAX_ACCOUNT_SIZE, String.valueOf(mas));
	}
	public long getCheckNewMailMilliSec(){
		// Minutes are converted to milliseconds in long arithmetic; for example a stored "5" gives
		// 5 * 60 * 1000 = 300000.
		return Long.parseLong(get(Type.checkNewMailRangeMin, context.getString(R.string.default_checkNewMailRangeMin))) * 60L * 1000L;
	}
	
	//任一連線設定與空字串相同者, 表示未設定
	public boolean isConnectSetupEmpty(){
		// Every one of the four values must be non-empty for the setup to count as present.
		if(getPw().equals("") || getEmail().equals("") || getPort().equals("") || getHost().equals("")){
			return true;
		} else {
			return false;
		}
	}
	//----------------------------------------------------------------------------------
	public String getHost(){
		return get(Type.HOST, "");
	}
	public void setHost(String host){
		set(Type.HOST, host);
	}
	public void resetHost(){
		set(Type.HOST, "");
	}
	public String getPort(){
		return get(Type.PORT, "");
	}
	public void setPort(String port){
		set(Type.PORT, port);
	}
	public void resetPort(){
		set(Type.PORT, "");
	}
	public String getEmail(){
		return get(Type.EMAIL, "");
	}
	public void setEmail(String email){
		set(Type.EMAIL, email);
	}
	public void resetEmail(){
		set(Type.EMAIL, "");
	}
	public String getPw(){
		return get(Type.PW, "");
	}
	public void setPw(String pw){
		set(Type.PW, pw);
	}
	public void resetPw(){
		set(Type.PW, "");
	}
	public boolean isHttps(){
		return get(Type.HTTPS, false);//false is default
	}
	public void setHttps(boolean ishttps){
		set(Type.HTTPS, ishttps);
	}
	public boolean isRemember(){
		return get(Type.REMEMBER, true);//false,true, true is default
	}
	public void setRemember(boolean isremember){
		set(Type.REMEMBER, isremember);//false:no remember, true:remember
	}
	//----------------------------------------------------------------------------------
	public boolean isBulletinAnyTime(){
		return get(Type.BULLETIN, true);
	}
	public void setBulletinAnyTime(boolean bAnyTime){
		set(Type.BULLETIN, bAnyTime);
	}
	
	//--- widget related start ---
	public void setWidgetUnreadNum(long plus){
		set(Type.WidgetUnreadNum, plus);
		// Refreshes the widget after the commit so that it reads the new count.
		Utility.updWidget(context);
	}
	public void resetWidgetUnreadNum(){
		set(Type.WidgetUnreadNum, 0l);
		Utility.updWidget(context);
	}
	public long getWidgetUnreadNum(){
		return get(Type.WidgetUnreadNum, 0l);
	}
	//--- widget related end ---
	
	public String getAppversion(){
		// Built lazily as "a" followed by the package versionName; any failure to read it falls
		// back to a fixed string instead.
		if (appVersion == null) {
			try {
				appVersion = "a" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				appVersion = "a1.0.2.3";//fallback version
			} catch (Exception e) {
				appVersion = "a1.0.2.3";
			}
		}
		return appVersion;
	}
}
