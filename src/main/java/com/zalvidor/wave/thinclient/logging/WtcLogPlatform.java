package com.zalvidor.wave.thinclient.logging;

import android.util.Log;

import com.zalvidor.wave.thinclient.util.WtcString;

import java.text.SimpleDateFormat;
import java.util.Date;

/** This class provides a platform abstraction for all MCE logging functions. On
 * the Droid platform, this is provided by the class 'Log'.
 */
public class WtcLogPlatform {
	/**
	 * Levels index sLevelNames in format, so any level outside 0..6 throws
	 * ArrayIndexOutOfBoundsException. Level 1 prints "?" and VERBOSE prints "T".
	 */
	public static final int FATAL   = 0;
	// VERBOSE, DEBUG, etc. match android.util.Log.Constants
	//                           Log.VERBOSE = 2
	//                           Log.DEBUG   = 3
	public static final int VERBOSE = 2;
	public static final int DEBUG   = 3;
	public static final int INFO    = 4;
	public static final int WARN    = 5;
	public static final int ERROR   = 6;

	// FATAL, etc. informational messages
	private static final String sLevelNames[] = {
		"F",	// FATAL	0
		"?",	// 		1
		"T",	// VERBOSE	2
		"D",	// DEBUG	3
		"I",	// INFO		4
		"W",	// WARN		5
		"E",	// ERROR	6
	};

	private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");


	/**
	 * Levels are passed through unchanged; VERBOSE to ERROR share Log's numbers.
	 */
	public static boolean isLoggable(String tag, int level) {
		return Log.isLoggable(tag, level);
	}

	public static void setTagLevel(String tag, int level) {
		// Android cannot programatically set log levels
	}

	public static String format(String tag, int level, String msg, Throwable throwable) {
		final StringBuffer buf = new StringBuffer();

		synchronized (sDateFormat) {
			buf.append(sDateFormat.format(new Date()));
		}
		buf.append(' ').append(WtcString.padNumber(android.os.Process.myPid(), ' ', 5));	// pid
		buf.append(' ').append(WtcString.padNumber(android.os.Process.myTid(), ' ', 5));	// tid
		buf.append(' ').append(sLevelNames[level]);                                 // level ('T' or 'D' or ...)
		buf.append(' ').append(tag);                                                // TAG
		buf.append(' ').append(msg);												// message
		if (throwable != null) {
			buf.append(": throwable=").append(Log.getStackTraceString(throwable));	// throwable if non-null
		}

		return buf.toString();
	}


	public static String println(String tag, int level, String msg, Throwable throwable) {
		final StringBuffer buf = new StringBuffer();

		// Logcat gets the thread id prefixed. For example, tid 1234 and msg "hi" give "T1234 hi".
		buf.append('T').append(android.os.Process.myTid()).append(' ').append(msg);
		if (throwable != null) {
			buf.append(": throwable=").append(Log.getStackTraceString(throwable));
			// Cleared so format does not append the stack trace a second time.
			throwable=null;	// throwable already formatted as part of the message
		}
		msg = buf.toString();

		Log.println(level, tag, msg);

		// return the string formatted exactly as logcat would provide it (really only needed/wanted for the log viewer)
		return format(tag, level, msg, throwable);
	}


	/**
	 * caller is not used.
	 */
	public static String getStackTraceString(Object caller, Throwable t) {
		return Log.getStackTraceString(t);
	}
}
