/*
 * Shows bundled help pages from the app's assets in a WebView, picking the page and an optional
 * anchor from the launching intent. JavaScript is enabled, and pages get an object named "Android"
 * through which scripts can log, show a toast, and read the WebView's back/forward history size
 * and current index. Those history reads are posted to the UI thread while the script's thread
 * blocks until the value arrives. The Back key steps back through the WebView's history before
 * falling through to the normal behaviour of closing the activity.
 */
package com.zalvidor.wave.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.Toast;

import com.zalvidor.wave.R;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.util.WtcString;

import java.io.IOException;
import java.io.InputStream;

public class ActivitySettingsHelp extends Activity {
	private WebView		mWebView;	

	private static final String TAG = WtcLog.TAG(ActivitySettingsHelp.class);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        
		mWebView = (WebView)findViewById(R.id.help);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Pages reach this object as the global "Android"; only methods marked
		// @JavascriptInterface are callable from script.
		mWebView.addJavascriptInterface(new JavaScriptInterface(mWebView), "Android");
		
		String path = getPathFromIntent();
		mWebView.loadUrl(path);
	}
	
	public class JavaScriptInterface {
		private final WebView mWebView;

		public JavaScriptInterface(WebView webview) {
			mWebView = webview;
		}

		@JavascriptInterface
		public void log(String message) {
			WtcLog.info(TAG, message);
		}

		@JavascriptInterface
		public void toast(String message) {
			Toast.makeText(ActivitySettingsHelp.this, message, Toast.LENGTH_SHORT).show();
		}

		/**
		 * Bridge calls arrive on a WebView background thread, but the WebView must be read on the
		 * UI thread. The caller takes the lock before posting, so the Runnable cannot enter its
		 * synchronized block and notify until wait() has released the lock, and the notification
		 * is not lost. The result is -1 if the wait is interrupted before the UI thread stores the
		 * size.
		 */
		@JavascriptInterface
		public int getHistoryLength() {
			final int[] len = { -1 };
			final Object lock = new Object();
			synchronized (lock) {
				ActivitySettingsHelp.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						synchronized (lock) {
							WebBackForwardList history = mWebView.copyBackForwardList();
							len[0] = history.getSize();
							lock.notify();
						}
					}
				});
				try {
					lock.wait();
				} catch (InterruptedException e) {
				}
			}
			return len[0];
		}

		/**
		 * Uses the same lock handshake as getHistoryLength and returns the zero-based index of the
		 * current entry, or -1 if interrupted before it is read.
		 */
		@JavascriptInterface
		public int getHistoryCurrentIndex() {
			final int[] idx = { -1 };
			final Object lock = new Object();
			synchronized (lock) {
				ActivitySettingsHelp.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						synchronized (lock) {
							WebBackForwardList history = mWebView.copyBackForwardList();
							idx[0] = history.getCurrentIndex();
							lock.notify();
						}
					}
				});
				try {
					lock.wait();
				} catch (InterruptedException e) {
				}
			}
			return idx[0];
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back key and if the WebView has
		// any history to return to
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			// Logs the history position before moving back, for tracing help navigation.
			WebBackForwardList history = mWebView.copyBackForwardList();
			WtcLog.info(TAG, "mWebView: history.getSize()=" + history.getSize());
			WtcLog.info(TAG, "mWebView: history.getCurrentIndex()=" + history.getCurrentIndex());
			
			mWebView.goBack();
			return true;
		}

		// If the key wasn't the Back key or there's no web page history,
		// bubble up to the default system behavior.
		return super.onKeyDown(keyCode, event);
	}
	
	protected String getPathFromIntent() {
		Intent intent = getIntent();
				
		String path = intent.getStringExtra("path");
		String anchor = intent.getStringExtra("anchor");
		final String DEFAULT_FOLDER = "help/";
		final String DEFAULT_FILE = "index.html";
		final String BASE_URL = "file:///android_asset/";
		
		if (WtcString.isNullOrEmpty(path)) {
			path = DEFAULT_FILE;
		}
		
		path = DEFAULT_FOLDER + path;
		
		String pathTemp = path;
		// Map to the file without the "_cx" in it, if such an asset exists
		if (pathTemp.indexOf("_cx.html") != -1) {
			pathTemp = pathTemp.replace("_cx.html", ".html");
		}
		
		// Opening the asset only probes whether it exists, and the stream is closed at once.
		// Without "_cx.html" the candidate equals path, so the probe changes nothing. On
		// IOException the original path is kept.
		InputStream is = null;
		try {
			is = getAssets().open(pathTemp);
			is.close();
			path = pathTemp;
		}
		catch (IOException e) {
			// do nothing
		}
		path = BASE_URL + path;
		
		if (!WtcString.isNullOrEmpty(anchor)) {
			path += "#" + anchor;
		}

		return path;
	}
	
}
