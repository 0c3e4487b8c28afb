// Stand-in for android.support.wearable.activity.ConfirmationActivity (watch UI library): shows a success or
// failure mark with the message for a moment, then finishes.
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.TextView;

public class ConfirmationActivity extends Activity {

    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_ANIMATION_TYPE = "animation_type";
    public static final int SUCCESS_ANIMATION = 1;
    public static final int FAILURE_ANIMATION = 3;

    private static final long DURATION_MS = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean failure = getIntent().getIntExtra(EXTRA_ANIMATION_TYPE, SUCCESS_ANIMATION) == FAILURE_ANIMATION;
        String message = getIntent().getStringExtra(EXTRA_MESSAGE);
        TextView view = new TextView(this);
        view.setGravity(Gravity.CENTER);
        // Shows a text check or cross where the library activity plays an animation; any type but
        // FAILURE_ANIMATION shows the check here.
        view.setText((failure ? "\u2717" : "\u2713") + (message != null ? "\n" + message : ""));
        setContentView(view);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, DURATION_MS);
    }
}
