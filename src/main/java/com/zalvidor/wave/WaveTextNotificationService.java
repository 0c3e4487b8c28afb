/*
 * Turns each TEXT_MESSAGE_RECEIVED message from the session into a status bar notification.
 * onStartCommand attaches a weak-reference handler to the application's session and onDestroy
 * detaches it, so messages arrive only between those two calls. For each message the handler calls
 * onTextMessageReceived, which drops own and already-read messages and picks the foreground or
 * background preference set from the app's backgrounded flag. It then posts under one fixed id, so
 * a newer message replaces the older notification.
 */
package com.zalvidor.wave;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.zalvidor.wave.data.Preferences;
import com.zalvidor.wave.thinclient.WtcWeakReferenceHandler;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.model.WSDKGroupModel;
import com.zalvidor.wave.thinclient.session.WaveSessionController;
import com.zalvidor.wave.thinclient.session.WaveSessionController.Messages;
import com.zalvidor.wave.thinclient.textmessaging.WtcClientTextMessage;

/**
 * While signed in, posts a notification for each text message received from someone else, as
 * the text notification settings say: the foreground or background set applies depending on
 * whether the app is backgrounded. ActivityHome cancels the notification when it resumes.
 */
public class WaveTextNotificationService extends Service {

    private static final String TAG = WtcLog.TAG(WaveTextNotificationService.class);

    /**
     * ActivityHome.removeUnreadTextNotification cancels this id.
     */
    public static final int NOTIFICATION_ID = 1;

    /**
     * The handler holds this service weakly. It reads the text message from obj and the channel id
     * from arg1, and ignores every other message type the session sends it.
     */
    private final WtcWeakReferenceHandler<WaveTextNotificationService> mHandler = new WtcWeakReferenceHandler<WaveTextNotificationService>(this) {
        @Override
        protected void handleMessage(WaveTextNotificationService reference, Message msg) {
            if (msg.what == Messages.TEXT_MESSAGE_RECEIVED) {
                reference.onTextMessageReceived((WtcClientTextMessage) msg.obj, msg.arg1);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no session yet, nothing is attached and no notifications follow until the service
        // is started again.
        WaveSessionController session = getSession();
        if (session != null) {
            session.attach(mHandler);
        }
        // With START_NOT_STICKY the system does not recreate the service after killing its
        // process, so the handler stays detached until something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        WaveSessionController session = getSession();
        if (session != null) {
            session.detach(mHandler);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void onTextMessageReceived(WtcClientTextMessage textMessage, int channelId) {
        // isSelf and hasBeenRead return Boolean. Comparing through Boolean.TRUE treats a null as
        // false instead of throwing on unboxing.
        if (Boolean.TRUE.equals(textMessage.isSelf()) || Boolean.TRUE.equals(textMessage.hasBeenRead())) {
            return;
        }
        Preferences preferences = ((ApplicationWave) getApplication()).getPreferences();
        boolean background = preferences.getAppIsBackgrounded();
        // Example: when the app is backgrounded and background notifications are off, this returns
        // early even if foreground notifications are on.
        boolean enabled = background ? preferences.getTextNotificationsBackgroundEnabled()
                : preferences.getTextNotificationsForegroundEnabled();
        if (!enabled) {
            return;
        }
        // Sound and vibration are ORed into one defaults mask. With both off, the notification is
        // still shown, silently.
        int defaults = 0;
        if (background ? preferences.getTextNotificationBackgroundSoundEnabled()
                : preferences.getTextNotificationForegroundSoundEnabled()) {
            defaults |= Notification.DEFAULT_SOUND;
        }
        if (background ? preferences.getTextNotificationBackgroundVibrateEnabled()
                : preferences.getTextNotificationForegroundVibrateEnabled()) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }

        String from = textMessage.getDisplayName();
        String text = textMessage.getText();
        WtcLog.info(TAG, "onTextMessageReceived: from=" + from + ", channelId=" + channelId + ", background=" + background);

        // The launcher intent brings the running task to the front, as the launcher icon does.
        Intent intent = new Intent(this, ActivityMain.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Request code NOTIFICATION_ID with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
        // message and updates it in place.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_info)
                .setContentTitle(getString(R.string.textnotification_title, from))
                .setContentText(text)
                .setTicker(from + ": " + text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setWhen(System.currentTimeMillis())
                .setDefaults(defaults)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // The channel's group name becomes the sub text only when the session, its data controller
        // and a named group for this channel id all exist; otherwise the notification goes out
        // without it.
        WaveSessionController session = getSession();
        if (session != null && session.getDataController() != null) {
            WSDKGroupModel group = session.getDataController().getGroupByIdentifier(Integer.toString(channelId));
            if (group != null && group.getGroupName() != null) {
                builder.setSubText(group.getGroupName());
            }
        }

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Posting with the same id replaces any earlier text notification, so only the latest
        // message is shown.
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * May return null before the application has a session; each caller checks for that.
     */
    private WaveSessionController getSession() {
        return ((ApplicationWave) getApplication()).getSession();
    }
}
