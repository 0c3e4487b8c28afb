/*
 * Fills the debug screen from intent extras when they are present: an error message, the process
 * id the log came from, and the raw log. Each of these views is shown only when its extra exists.
 * Without a raw log, the activity loads the current log itself.
 */
package com.zalvidor.wave.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.zalvidor.wave.R;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.session.WaveSessionErrorHandler;
import com.zalvidor.wave.thinclient.util.WaveLogCat;

/**
 * Shows the debug log. Opened from an unexpected-error notification it shows that error's
 * message and the log captured with it (WaveSessionErrorHandler's extras); otherwise the
 * current log.
 */
public class ActivityDebug extends AppCompatActivity {

    private static final String TAG = WtcLog.TAG(ActivityDebug.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        setTitle(R.string.activitydebug_title);

        Bundle extras = getIntent().getExtras();
        String message = null;
        String log = null;
        if (extras != null) {
            message = extras.getString(WaveSessionErrorHandler.EXTRA_MESSAGE);
            log = extras.getString(WaveSessionErrorHandler.EXTRA_LOG_RAW);
            // containsKey is checked first because getInt returns 0 for a missing key, which would
            // be shown as if it were a real process id.
            if (extras.containsKey(WaveSessionErrorHandler.EXTRA_LOG_PID)) {
                TextView pidView = (TextView) findViewById(R.id.activitydebug_pid);
                pidView.setText(getString(R.string.activitydebug_pid, extras.getInt(WaveSessionErrorHandler.EXTRA_LOG_PID)));
                pidView.setVisibility(View.VISIBLE);
            }
        }

        if (message != null) {
            TextView messageView = (TextView) findViewById(R.id.activitydebug_message);
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }

        // A missing raw log, whether there were no extras or only extras without it, falls back to
        // loading up to EMAIL_MAX_BYTES of the current log. A null or empty result then shows the
        // empty-log string instead of a blank view.
        if (log == null) {
            WtcLog.info(TAG, "onCreate: loading the current log");
            log = WaveLogCat.load(this, WaveSessionErrorHandler.EMAIL_MAX_BYTES);
        }
        ((TextView) findViewById(R.id.activitydebug_log)).setText(
                (log == null || log.length() == 0) ? getString(R.string.activitydebug_empty) : log);
    }
}
