/*
 * Checks that a WaveNotification given to WaveService in its start intent becomes the service's
 * foreground notification. The notification is first written to a Parcel and read back, so the
 * service receives a rebuilt copy rather than the original object. Robolectric then creates the
 * service and delivers one start command. The shadow service reports the id, text and ongoing flag
 * of what was put in the foreground.
 */
package com.zalvidor.wave.thinclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WaveServiceTest {

    @Test
    public void theNotificationInTheIntentIsShownInTheForeground() {
        Context context = RuntimeEnvironment.getApplication();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 101, new Intent(), 0);
        WaveNotification notification = new WaveNotification(context, 101, "Wave", "Signing in", "Signing in",
                R.drawable.ic_stat_connected, null, true, true, false, -1, false, pendingIntent, null);

        // as it travels between processes
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(notification, 0);
        // Rewinding to position 0 is needed before reading; otherwise readParcelable would start
        // after the data just written.
        parcel.setDataPosition(0);
        WaveNotification received = parcel.readParcelable(WaveNotification.class.getClassLoader());
        parcel.recycle();

        Intent intent = new Intent(context, WaveService.class).putExtra(WaveService.EXTRA_NOTIFICATION, received);
        WaveService service = Robolectric.buildService(WaveService.class, intent).create().startCommand(0, 1).get();

        // 101 is the id passed to the WaveNotification constructor, so the service must use that
        // same id when it goes to the foreground.
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Signing in", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.FLAG_ONGOING_EVENT, shown.flags & Notification.FLAG_ONGOING_EVENT);
    }
}
