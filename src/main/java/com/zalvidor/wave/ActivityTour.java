/*
 * Shows a tour page in a WebView, chosen from the system locale. The locale string is reduced to a
 * language suffix, unsupported languages fall back to English, and the suffix is added to a fixed
 * base address with .html. A Done menu item closes the screen.
 */
package com.zalvidor.wave;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvidor.wave.thinclient.logging.WtcLog;

import java.util.Locale;

public class ActivityTour extends AppCompatActivity {


    private static final String TAG = WtcLog.TAG(ActivityTour.class);
    /**
     * A plain WebViewClient shared by all instances; setting one keeps links opened from the tour
     * inside this WebView instead of handing them to another app.
     */
    public static final WebViewClient tourViewClient = new WebViewClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tour);

        // Get a reference to the web view showing the tour
        final WebView tourWebView = (WebView) findViewById(R.id.tour_tourDisplay);

        // Get the language/region to display correct guide
        Configuration myConfig = getResources().getConfiguration();
        Locale currSysLocale = myConfig.locale;
        String lanRegion = currSysLocale.toString(); // en_US
        String urlString = buildUrl(lanRegion);

        tourWebView.setWebViewClient(tourViewClient);
        tourWebView.loadUrl(urlString);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_tour, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_tour_done) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Joins the fixed base address, the suffix and .html; for de_DE the page name becomes de.html.
     */
    public String buildUrl(String localeSystemString) {
        String lang = buildLanguageRegionSpecificSuffix(localeSystemString);


        StringBuilder SB = new StringBuilder();
        SB.append("http://www.vendor.example/content/site/en_us/products/voice-applications/wave-work-group-communications/wave-mobile/");
        SB.append(lang);
        SB.append(".html");

        WtcLog.info(TAG, "buildUrl() = " + SB.toString());

        return SB.toString();
    }

    /**
     * Spanish and Chinese need the region: es_ES gives es-es, es_US and es_MX give es-mx, zh_CN
     * gives zh-Hans and zh_TW gives zh-Hant, while any other es_ or zh_ locale keeps en. Other
     * locales use their first two characters, so fr_CA gives fr.
     */
    public String buildLanguageRegionSpecificSuffix(String localeSystemString) {
        // Needs at least two characters; a shorter string makes substring throw
        // StringIndexOutOfBoundsException.
        String lang = localeSystemString.substring(0, 2);
        String suffix = "en";
        if (localeSystemString.startsWith("es_")) {
            if (localeSystemString.equals("es_ES")) {
                suffix = "es-es";
            } else if (localeSystemString.equals("es_US") || localeSystemString.equals("es_MX")) {
                suffix = "es-mx";
            }
        } else if (localeSystemString.startsWith("zh_")) {
            if (localeSystemString.equals("zh_CN")) {
                suffix = "zh-Hans";
            } else if (localeSystemString.equals("zh_TW")) {
                suffix = "zh-Hant";
            }
        } else {
            suffix = lang;
        }

        // Only suffixes in this list are kept; anything else becomes en, so ja_JP first gives ja
        // and then en.
        if (!("nb".equals(suffix) ||
                "en".equals(suffix) ||
                "de".equals(suffix) ||
                "es-es".equals(suffix) ||
                "es-mx".equals(suffix) ||
                "fr".equals(suffix) ||
                "it".equals(suffix) ||
                "ko".equals(suffix) ||
                "nl".equals(suffix) ||
                "pt".equals(suffix) ||
                "ru".equals(suffix) ||
                "sv".equals(suffix) ||
                "zh-Hans".equals(suffix) ||
                "zh-Hant".equals(suffix) ||
                "da".equals(suffix)
        )) {
            suffix = "en";
        }

        WtcLog.info(TAG, "buildLanguageSpecificSuffix() = " + suffix);
        return suffix;
    }
}
