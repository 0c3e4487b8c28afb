/*
 * Shows the bundled open source software list from the app's assets in a WebView taken from this
 * activity's layout, loaded as a file URL; nothing is loaded if the layout lacks that view.
 */
package com.zalvidor.wave.settings;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.zalvidor.wave.R;

public class ActivitySettingsLegalInfo extends Activity {
	private static final String TAG = ActivitySettingsLegalInfo.class.getName();

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		
		setContentView(R.layout.activity_open_source_software);
		WebView webView = (WebView)findViewById(R.id.ossList);

		// Load the open source software list from the assets as a URL
		if (webView != null) {
			String ossListFile = "file:///android_asset/oss_list.txt";
			Uri uri = Uri.parse(ossListFile);
			webView.loadUrl(uri.toString());
		}

	}

}
