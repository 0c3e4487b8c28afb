// Stand-in for android.support.wearable.view.DelayedConfirmationView (watch UI library): an image whose timer,
// once started, calls onTimerFinished after the total time; a click calls onTimerSelected.
package android.support.wearable.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class DelayedConfirmationView extends ImageView {

    public interface DelayedConfirmationListener {
        void onTimerFinished(View view);

        void onTimerSelected(View view);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private DelayedConfirmationListener mListener;
    private long mTotalTimeMs;

    private final Runnable mFinish = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                mListener.onTimerFinished(DelayedConfirmationView.this);
            }
        }
    };

    public DelayedConfirmationView(Context context) {
        this(context, null);
    }

    public DelayedConfirmationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DelayedConfirmationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onTimerSelected(v);
                }
            }
        });
    }

    public void setListener(DelayedConfirmationListener listener) {
        mListener = listener;
    }

    public void setTotalTimeMs(long totalTimeMs) {
        mTotalTimeMs = totalTimeMs;
    }

    /**
     * Only posts the finish callback after the total time; the library's view also animates a
     * progress ring while it counts down.
     */
    public void start() {
        mHandler.removeCallbacks(mFinish);
        mHandler.postDelayed(mFinish, mTotalTimeMs);
    }
}
