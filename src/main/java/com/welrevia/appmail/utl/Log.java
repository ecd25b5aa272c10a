/*
 * Writes log lines to debug.log in the app's private files folder, in place of writing to logcat.
 * BaseApp.sContext must be set before this class is first used, because the file path is resolved
 * when the class loads. Every level writes the same line format: the calling method, the time, the
 * process id, the thread id, the tag, and then the message.
 */
package com.welrevia.appmail.utl;

import android.os.Process;

/**
 * Log function.
 * support printing to debug.log in the app's private files folder
 */
public class Log {
	/**
	 * In getStackTrace, frame 0 is getStackTrace itself, frame 1 is the w/d/i/e method, and frame
	 * 2 is the method that called it.
	 */
	private static final int METHOD_STACK_TRACE_INDEX = 2;
	/**
	 * The path is resolved once, when the class loads, and points into the app's private storage.
	 */
	private static final String sLogFile = BaseApp.sContext.getFilesDir().getPath() + "/debug.log";
	
	public static void w(String tag, String message) {
		saveToFileAppend(tag, message, Thread.currentThread().getStackTrace()[METHOD_STACK_TRACE_INDEX].getMethodName() );
	}
	public static void w(String tag, String message, Exception e) {
		// The message goes in square brackets, followed by the exception's toString.
		w(tag, "[" + message + "]" + e.toString());
	}
	
	public static void d(String tag, String message) {
		saveToFileAppend(tag, message, Thread.currentThread().getStackTrace()[METHOD_STACK_TRACE_INDEX].getMethodName() );
	}
	public static void d(String tag, String message, Exception e) {
		d(tag, "[" + message + "]" + e.toString());
	}
	
	public static void i(String tag, String message) {
		saveToFileAppend(tag, message, Thread.currentThread().getStackTrace()[METHOD_STACK_TRACE_INDEX].getMethodName() );
	}
	public static void i(String tag, String message, Exception e) {
		i(tag, "[" + message + "]" + e.toString());
	}
	
	public static void e(String tag, String message) {
		saveToFileAppend(tag, message, Thread.currentThread().getStackTrace()[METHOD_STACK_TRACE_INDEX].getMethodName() );
	}
	public static void e(String tag, String message, Exception e) {
		e(tag, "[" + message + "]" + e.toString());
	}
	
	private static void saveToFileAppend(String tag, String message, String methodName){
		// The final true appends each line to the file instead of overwriting it.
		Utility.saveToFile(Log.sLogFile, "[" + methodName + "] " + 
				"[" + Utility.getNowDateTime() + "] " + 
				"[" + Process.myPid() + "] " + 
				"[" + Thread.currentThread().getId() + "] " + 
				"[" + tag + "] " + 
				message + "\n", true);
	}
}
