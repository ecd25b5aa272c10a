/*
 * Builds the app's directory paths on external storage once, at construction, and subclasses
 * extend them. For package a.b the cache directory is <storage>/Android/data/a.b/files/.
 */
package com.welrevia.appmail.store;

import android.content.Context;
import android.os.Environment;

public class Pkg {

	protected Context context;
	private String sPkgDir;
	protected String sPkgCacheDir;
	private String sPkg; // package name

	protected Pkg(Context context) {
		this.context = context.getApplicationContext();
		String sStorage = Environment.getExternalStorageDirectory().toString();
		sPkg = context.getPackageName();
		sPkgDir = sStorage + "/Android/data/" + sPkg + "/";
		sPkgCacheDir = sPkgDir + "files/"; 

	}

	public String getPkgDir() {
		return sPkgDir;
	}

	public String getPkgCacheDir() {
		return sPkgCacheDir;
	}
}// class close
