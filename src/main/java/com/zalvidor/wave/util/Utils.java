/*
 * Static helpers for the phone screens that work directly on Android views and system services.
 * They show or hide the soft keyboard, restart view animations, check the device and Play
 * services, format durations, size a list to its rows, and turn a map CameraPosition into JSON and
 * back. The keyboard helpers that take a context and a view return quietly when either is null.
 */
package com.zalvidor.wave.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.zalvidor.wave.R;
import com.zalvidor.wave.thinclient.logging.WtcLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Static helpers shared by the phone screens.
 */
public class Utils {

    private static final String TAG = WtcLog.TAG(Utils.class);

    private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    /**
     * These are the field names of the camera JSON, and both create and parse use them, so
     * renaming one changes the stored format for both directions.
     */
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_ZOOM = "zoom";
    private static final String KEY_TILT = "tilt";
    private static final String KEY_BEARING = "bearing";

    private Utils() {
    }

    public static void hideSoftInput(Activity activity) {
        // With nothing focused, the decor view still carries the window's token, which is all
        // hideSoftInputFromWindow needs.
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        hideSoftInput(activity, view);
    }

    public static void hideSoftInput(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view only supplies a window token, and the keyboard is asked to hide for that
        // window.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Hides the keyboard; with no focused view the window's decor view stands in for it.
     */
    public static void hideKeyboard(Activity activity, View view) {
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        hideSoftInput(activity, view);
    }

    /**
     * Asks for the keyboard as soon as the dialog's window gets focus; call before show().
     */
    public static void showSoftInput(Dialog dialog) {
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    public static void showSoftInput(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        // Focus comes first because the input method service shows the keyboard for the focused
        // view; SHOW_IMPLICIT marks the request as not explicitly made by the user.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void runAnimation(Context context, View view, int anim) {
        // Clearing any running animation first makes the new one start from its beginning; anim is
        // an animation resource id handed to AnimationUtils.
        view.clearAnimation();
        view.startAnimation(AnimationUtils.loadAnimation(context, anim));
    }

    /**
     * Devices with a hardware menu key hide the action bar overflow; this makes them show it.
     */
    public static void enableDeviceMenuButtonToShowOverflowMenu(Activity activity) {
        try {
            ViewConfiguration config = ViewConfiguration.get(activity);
            // This uses reflection on a private platform field; if the field is missing or
            // inaccessible, the exception is only logged and the overflow behaviour stays as it
            // was.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception e) {
            WtcLog.debug(TAG, "enableDeviceMenuButtonToShowOverflowMenu: " + e);
        }
    }

    public static boolean ifDeviceHasGooglePlayServices(Context context) {
        try {
            // An installed but disabled package counts as absent, since the result is its enabled
            // flag; a missing package ends in NameNotFoundException and false.
            return context.getPackageManager().getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void showSubtitle(ActionBar actionBar, boolean debug) {
        if (actionBar == null) {
            return;
        }
        // A null subtitle removes it, so passing debug false clears an earlier debug subtitle.
        actionBar.setSubtitle(debug ? actionBar.getThemedContext().getString(R.string.utils_debug_subtitle) : null);
    }

    /**
     * "12 sec", "3 min 5 sec", "1 hr 2 min"; null for a negative duration.
     */
    public static String convertMSToDuration(long milliseconds, Context context) {
        if (milliseconds < 0) {
            return null;
        }
        // Integer division drops leftover milliseconds, so 999 ms reads as 0 seconds. For 185000
        // ms this gives 185 s, 0 hours, 3 minutes and 5 seconds, so the minutes-seconds string is
        // used; 3725000 ms gives 1 hour 2 minutes and the 5 seconds are not shown.
        long totalSeconds = milliseconds / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return context.getString(R.string.utils_duration_hours_minutes, hours, minutes);
        } else if (minutes > 0) {
            return context.getString(R.string.utils_duration_minutes_seconds, minutes, seconds);
        }
        return context.getString(R.string.utils_duration_seconds, seconds);
    }

    /**
     * "mm:ss", minutes not wrapped at the hour: 65000 ms gives "01:05".
     */
    public static String convertMSToDurationForPrivateCalls(long milliseconds) {
        // Negative input is clamped to 0 and gives "00:00"; 3725000 ms gives "62:05". Locale.US
        // keeps the digits ASCII whatever the device locale.
        long totalSeconds = Math.max(0, milliseconds) / 1000;
        return String.format(Locale.US, "%02d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    /**
     * Spaces become non-breaking spaces, so a name is not wrapped inside a row.
     */
    public static String setAsNoSpaceTextView(String text) {
        // Only the ASCII space character is replaced; tabs and other whitespace stay as they are.
        return (text == null) ? null : text.replace(' ', '\u00A0');
    }

    /**
     * Map marker snippet for a location seen this many minutes ago, e.g. "10 minutes ago".
     */
    public static String getDurationSinceSnippet(long minutes, Context context) {
        long now = System.currentTimeMillis();
        // The past moment is rebuilt as now minus the minutes, and minute resolution keeps the
        // text from naming seconds.
        return DateUtils.getRelativeTimeSpanString(now - minutes * DateUtils.MINUTE_IN_MILLIS, now,
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * Gives a list inside a scroll view the full height of its rows.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        // Before layout the list's width is 0, so rows are measured with no width limit; after
        // layout they may not be wider than the list. The height is unspecified, so each row
        // reports its natural height.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                listView.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, hence count minus 1. For example, 3 rows of 40 px with 2
        // px dividers and 8 px top and bottom padding give 120 + 4 + 16 = 140; an empty adapter
        // gives only the padding.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(0, count - 1)
                + listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    public static boolean isSonimXP6() {
        return Build.MANUFACTURER.equals("Sonimtech") && Build.MODEL.equals("XP6700");
    }

    /**
     * Reads what createJSONCameraPositionObject wrote; null when the text is not such an object.
     */
    public static CameraPosition parseJSONCameraPositionString(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // getDouble throws JSONException for a missing or non-numeric key, so an incomplete
            // object ends in the warning and null rather than a partial position.
            LatLng target = new LatLng(object.getDouble(KEY_LATITUDE), object.getDouble(KEY_LONGITUDE));
            return new CameraPosition(target, (float) object.getDouble(KEY_ZOOM),
                    (float) object.getDouble(KEY_TILT), (float) object.getDouble(KEY_BEARING));
        } catch (JSONException e) {
            WtcLog.warn(TAG, "parseJSONCameraPositionString: " + e);
            return null;
        }
    }

    public static JSONObject createJSONCameraPositionObject(CameraPosition position) {
        try {
            JSONObject object = new JSONObject();
            // The float fields are widened to double by put; a NaN or infinite value makes put
            // throw, which leads to the warning and a null return.
            object.put(KEY_LATITUDE, position.target.latitude);
            object.put(KEY_LONGITUDE, position.target.longitude);
            object.put(KEY_ZOOM, position.zoom);
            object.put(KEY_TILT, position.tilt);
            object.put(KEY_BEARING, position.bearing);
            return object;
        } catch (JSONException e) {
            WtcLog.warn(TAG, "createJSONCameraPositionObject: " + e);
            return null;
        }
    }
}
