/*
 * Routes log calls to the platform logger, to registered listeners and, once prepare has run, to a
 * rotating text file in the app's files directory. Every level method funnels into println, which
 * filters by the enabled flag and the level, then queues a LogTask on a single-thread executor so
 * file writes happen off the caller's thread and in call order. LogTask and turnOffLogging share
 * the static writer, file references and line counter under the WtcLog class lock. When the
 * current file reaches its line limit it becomes the archive, replacing any earlier one, and a
 * fresh current file is started.
 */
package com.zalvidor.wave.thinclient.logging;

import android.content.Context;
import android.content.ContextWrapper;

import com.zalvidor.wave.thinclient.util.WaveUtils;
import com.zalvidor.wave.thinclient.util.WtcString;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class WtcLog {
	/**
	 * Uses the runtime class of the object, so a subclass instance yields the subclass name rather
	 * than the declaring class.
	 */
	public static String TAG(Object aObject) {
		return TAG(aObject == null ? null : aObject.getClass());
	}

	public static String TAG(@SuppressWarnings("rawtypes") Class aClass) {
		return WtcString.getShortClassName(aClass);
	}

	private WtcLog() {
	}
	
	/**
	 * filePath is the wave_debug_logs directory, currentFile receives new entries and archivedFile
	 * holds the previous full file; all three stay null until prepare runs.
	 */
	private static File archivedFile, currentFile, filePath;
	/**
	 * Shared by the worker thread, turnOffLogging and getLogFile; it stays null if the directory
	 * cannot be created or the file cannot be opened, and then LogTask writes nothing.
	 */
	private static BufferedWriter writer;

	private static boolean isEnabled = true;

	private static ThreadPoolExecutor mLogToFileThreadPool;
	private static BlockingQueue<Runnable> mWorkQueue;
	
	private static final int CORE_POOL_SIZE = WaveUtils.getNumberOfCores();
	private static final int MAXIMUM_POOL_SIZE = 8;
	private static final int KEEP_ALIVE_TIME = 1;
	private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
	
	// Limit the number of lines to n number, before archiving.
	private static final int MAX_LINES_PER_FILE = 7000; 
	/**
	 * Counts entries appended to the current file since it was opened; each entry counts once even
	 * if its message spans several text lines.
	 */
	private static int mLineCount = 0; 

	/**
	 * Must run before any file output, because println skips the file step until the executor
	 * exists; calling it again reopens the current file and resets the counter but keeps the
	 * existing executor.
	 */
	public static void prepare(Context pContext) {
		createLogFilesAndAttachBufferedWriter(pContext); 
		loadThreadExecutor();
	}
	
	private static void createLogFilesAndAttachBufferedWriter(Context pContext) {
		// Creates the file reference for current log file,
		// and archived file.
		ContextWrapper contextWrapper = new ContextWrapper(pContext);
		filePath = new File(contextWrapper.getFilesDir(), "wave_debug_logs");
		if (filePath.exists() || filePath.mkdir()) {
			mLineCount = 0; 
			initializeLogFiles(contextWrapper);
			
			// Create the buffered writer.
			try {
				// FileWriter opens in overwrite mode, so entries left in currentFile.txt from an
				// earlier run are discarded and only archivedFile.txt keeps older data.
				writer = new BufferedWriter(new FileWriter(currentFile));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static void initializeLogFiles(ContextWrapper contextWrapper) {
		File[] directory = contextWrapper.getFilesDir().listFiles();

		// Looks only inside the first entry that listFiles returns for the files directory,
		// adopting files there named currentFile.txt or archivedFile.txt, matched ignoring case.
		if (directory != null && directory.length > 0) {
			// Get the contents of the directory.
			File[] contents = directory[0].listFiles();
			if (contents != null && contents.length > 0) {
				// Initialize current and archived files
				// If they already exist.
				for (int i = 0; i < directory[0].listFiles().length; i++) {
					final File file = directory[0].listFiles()[i];
					if (file != null) {
						if (file.getName().equalsIgnoreCase("currentFile.txt")) {
							currentFile = file;
						} else if (file.getName().equalsIgnoreCase("archivedFile.txt")) {
							archivedFile = file;
						}
					}
				}
			}
		}

		// If no current file data exists, create one.
		if (currentFile == null) {
			// Only a reference; the file itself appears on disk when the writer opens it.
			currentFile = new File(filePath, "currentFile.txt");
		}

		// If no archived file data exists, create one.
		if (archivedFile == null) {
			// Only a reference; a file by this name exists once a rollover renames the current
			// file to it.
			archivedFile = new File(filePath, "archivedFile.txt");
		}
	}

	private static void loadThreadExecutor() {
		// Repeated prepare calls reuse one executor and one queue.
		if (mLogToFileThreadPool != null) {
			return;
		}
		mWorkQueue = new LinkedBlockingQueue<Runnable>();
		
		// A single worker keeps the log lines in order.
		mLogToFileThreadPool = new ThreadPoolExecutor(
									1, 1, 
									KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, 
									mWorkQueue);
	}
	
	public static void turnOffLogging (boolean deleteFiles) {
		// Holds the same lock as LogTask.run, so a write or rollover in progress finishes before
		// the writer is closed or the files are deleted.
		synchronized (WtcLog.class) {
		if (writer != null) {
			try {
				writer.flush();
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (deleteFiles) {
			if (currentFile != null) {
				currentFile.delete();
			}
	
			if (archivedFile != null) {
				archivedFile.delete();
			}
		}
		
		mLineCount = 0;
		}
	}
	
	public static File[] getLogFile() {
		try {
			// Flushes buffered entries so the returned files hold everything written so far;
			// LogTasks still waiting in the queue are not included.
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Index 0 is the current file, index 1 the archive.
		File[] retVals = { currentFile, archivedFile } ;
		return retVals;
	}
	
	public static void setEnabled(boolean enable) {
		isEnabled = enable;
	}
	
	public static boolean isEnabled() {
		return isEnabled;
	}
	
	// Listeners that receive every logged line.
	private static final Vector logListeners = new Vector();

	/**
	 * Duplicates are allowed, so adding the same listener twice delivers each line to it twice;
	 * removeListener removes one occurrence.
	 */
	public static void addListener(IWtcLogListener listener) {
		synchronized (logListeners) {
			logListeners.addElement(listener);
		}
	}

	public static void removeListener(IWtcLogListener listener) {
		synchronized (logListeners) {
			logListeners.removeElement(listener);
		}
	}

	public static void clearListeners() {
		synchronized (logListeners) {
			logListeners.removeAllElements();
		}
	}

	protected static void println(String tag, int level, String msg,
			Throwable throwable) {
		// Example: with logging disabled, warn (5) and error (6) still reach logcat and listeners,
		// while verbose (2), debug (3) and fatal (0) are dropped entirely; with it enabled every
		// level passes.
		if (isEnabled() || level >= WtcLogPlatform.INFO) {
			final String preformatted = WtcLogPlatform.println(tag, level, msg,
					throwable);
			// The file write is queued only when logging is enabled and prepare has created the
			// executor.
			if (isEnabled()) {
				if (mLogToFileThreadPool != null) {
					mLogToFileThreadPool.execute(new LogTask(tag, level, msg, throwable));
				}
			}

			// The unlocked size check skips taking the lock when nobody listens; listeners are
			// then called on the logging thread while the list is locked.
			if (logListeners.size() > 0) {
			synchronized (logListeners) {
					for (int i = 0; i < logListeners.size(); i++) {
						// Listeners get the logcat-style line when the platform returns one,
						// otherwise the raw fields.
						if (preformatted != null) {
							((IWtcLogListener) logListeners.elementAt(i))
									.println(preformatted);
						} else {
							((IWtcLogListener) logListeners.elementAt(i))
									.println(tag, level, msg, throwable);
						}
					}
				}
			}
		}
	}

	/**
	 * Holds one entry and runs on the executor's single worker thread.
	 */
	private static class LogTask implements Runnable {

		private String mTag, mMsg;
		private int mLevel;
		private Throwable mThrowable;
		private String mTimeStamp;
		
		private LogTask (String tag, int level, String msg, Throwable throwable) {
			mTag = tag;
			mLevel = level;
			mMsg = msg;
			mThrowable = throwable;
			// Captured on the caller's thread, so the entry shows when it was logged and not when
			// the worker reached it.
			mTimeStamp =  SimpleDateFormat.getDateTimeInstance().format(new Date());
		}
		
		@Override
		public void run() {
			synchronized (WtcLog.class) {
			// Write to file.
			if (writer != null && currentFile != null) {
				try {
					if (mThrowable != null) {
						// Each entry begins with a newline, so the file opens with an empty line
						// and the last entry has no trailing newline; a throwable is written by
						// toString only, without a stack trace.
						writer.append("\n" + "**EXCEPTION**[" + mThrowable.toString() + "][" + mTimeStamp + "]{" + mTag + "}: " + mMsg);
					} else {
						writer.append("\n" + "[" + mTimeStamp + "]{" + mTag + "}: " + mMsg);
					}
					mLineCount++;
					// Example: the 7000th entry raises the count to 7000 and triggers rollover, so
					// a completed archive holds 7000 entries counted since the current file was
					// last opened.
					if (mLineCount >= MAX_LINES_PER_FILE) { 
						if (archivedFile != null) {
							archivedFile.delete(); // Clear previous data if available 
						}
						// If the directory is gone the counter is not reset, so rollover is tried
						// again on every later entry.
						if (filePath.exists()) {
							// Copy contents to a new text file
							currentFile.renameTo(new File(filePath, "archivedFile.txt"));
							archivedFile = new File(filePath, "archivedFile.txt");
							currentFile = new File(filePath, "currentFile.txt");
							writer.close();
							// Opens a new, empty currentFile.txt for the following entries.
							writer = new BufferedWriter(new FileWriter(currentFile));
							mLineCount = 0; // Reset counter.
						}
					}
				} catch (IOException exc) {
					exc.printStackTrace();
				}
			}
			}
		}
	}

	public static void verbose(String tag, String msg) {
		verbose(tag, msg, null);
	}

	public static void verbose(String tag, Throwable e) {
		// Supplies the fixed message "Throwable" so the exception still has a text line; every
		// other level uses the same pattern.
		verbose(tag, "Throwable", e);
	}

	public static void verbose(String tag, String msg, Throwable throwable) {
		WtcLog.println(tag, WtcLogPlatform.VERBOSE, msg, throwable);
	}

	public static void debug(String tag, String msg) {
		debug(tag, msg, null);
	}

	public static void debug(String tag, Throwable e) {
		debug(tag, "Throwable", e);
	}

	public static void debug(String tag, String msg, Throwable throwable) {
		WtcLog.println(tag, WtcLogPlatform.DEBUG, msg, throwable);
	}

	public static void info(String tag, String msg) {
		info(tag, msg, null);
	}

	public static void info(String tag, Throwable e) {
		info(tag, "Throwable", e);
	}

	public static void info(String tag, String msg, Throwable throwable) {
		WtcLog.println(tag, WtcLogPlatform.INFO, msg, throwable);
	}

	public static void warn(String tag, String msg) {
		warn(tag, msg, null);
	}

	public static void warn(String tag, Throwable e) {
		warn(tag, "Throwable", e);
	}

	public static void warn(String tag, String msg, Throwable throwable) {
		WtcLog.println(tag, WtcLogPlatform.WARN, msg, throwable);
	}

	public static void error(String tag, String msg) {
		error(tag, msg, null);
	}

	public static void error(String tag, Throwable e) {
		error(tag, "Throwable", e);
	}

	public static void error(String tag, String msg, Throwable throwable) {
		WtcLog.println(tag, WtcLogPlatform.ERROR, msg, throwable);
	}

	public static void fatal(String tag, String msg) {
		fatal(tag, msg, null);
	}

	public static void fatal(String tag, Throwable e) {
		fatal(tag, "Throwable", e);
	}

	public static void fatal(String tag, String msg, Throwable throwable) {
		WtcLog.println(tag, WtcLogPlatform.FATAL, msg, throwable);
	}

}
