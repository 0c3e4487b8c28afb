/*
 * Builds an Android Notification from its arguments in the constructor and keeps it together with
 * its request code, title and text. On API 26 and later it first makes sure a low-importance
 * notification channel exists, then builds on that channel. writeToParcel and the Parcel
 * constructor handle the same four fields in the same order, and CREATOR uses that constructor, so
 * an instance survives being passed as an Intent extra.
 */
package com.zalvidor.wave.thinclient;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A status bar notification together with its request code (the notification id). It is built
 * once in the constructor; being Parcelable it can be handed to WaveService in an Intent extra.
 */
public class WaveNotification implements Parcelable {

	/**
	 * Channel used on API 26 and later, created under the app's full name the first time it is
	 * needed.
	 */
	private static final String CHANNEL_ID = "wave_session";

	private final int          mRequestCode;
	private final String       mContentTitle;
	private final String       mContentText;
	private final Notification mNotification;

	/**
	 * @param when      time shown on the notification; -1 for now
	 * @param showWhen  whether the time is shown
	 * @param deleteIntent sent when the user dismisses the notification, may be null
	 */
	@SuppressWarnings("deprecation")
	public WaveNotification(Context context, int requestCode, String contentTitle, String contentText,
	                        String tickerText, int smallIconId, Bitmap largeIcon, boolean ongoing,
	                        boolean autoCancel, boolean indeterminate, long when, boolean showWhen,
	                        PendingIntent contentIntent, PendingIntent deleteIntent) {
		mRequestCode = requestCode;
		mContentTitle = contentTitle;
		mContentText = contentText;

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The channel is created only when missing; once it exists, later builds reuse it as
			// it is.
			if (manager.getNotificationChannel(CHANNEL_ID) == null) {
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
						context.getString(R.string.app_full_name), NotificationManager.IMPORTANCE_LOW));
			}
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// A when of -1 is replaced by the current time; any other value is used as given.
		builder.setContentTitle(contentTitle)
		       .setContentText(contentText)
		       .setTicker(tickerText)
		       .setSmallIcon(smallIconId)
		       .setOngoing(ongoing)
		       .setAutoCancel(autoCancel)
		       .setWhen((when == -1) ? System.currentTimeMillis() : when)
		       .setContentIntent(contentIntent)
		       .setDeleteIntent(deleteIntent);
		// setShowWhen exists only from API 17, so on older systems the showWhen argument has no
		// effect.
		if (Build.VERSION.SDK_INT >= 17) {
			builder.setShowWhen(showWhen);
		}
		if (largeIcon != null) {
			builder.setLargeIcon(largeIcon);
		}
		// Progress 0 of 0 with indeterminate set shows an animated bar with no percentage.
		if (indeterminate) {
			builder.setProgress(0, 0, true);
		}
		mNotification = builder.build();
	}

	/**
	 * Fields must be read in writeToParcel's order: the int, the two strings, then the
	 * Notification.
	 */
	private WaveNotification(Parcel in) {
		mRequestCode = in.readInt();
		mContentTitle = in.readString();
		mContentText = in.readString();
		mNotification = in.readParcelable(Notification.class.getClassLoader());
	}

	public int getRequestCode() {
		return mRequestCode;
	}

	public Notification getNotification() {
		return mNotification;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mRequestCode);
		out.writeString(mContentTitle);
		out.writeString(mContentText);
		out.writeParcelable(mNotification, flags);
	}

	public static final Parcelable.Creator<WaveNotification> CREATOR = new Parcelable.Creator<WaveNotification>() {
		@Override
		public WaveNotification createFromParcel(Parcel in) {
			return new WaveNotification(in);
		}

		@Override
		public WaveNotification[] newArray(int size) {
			return new WaveNotification[size];
		}
	};

	@Override
	public String toString() {
		// The Notification itself is left out; the title and text are stored for this string and
		// for parceling.
		return "WaveNotification{requestCode=" + mRequestCode + ", title=" + mContentTitle + ", text=" + mContentText + "}";
	}
}
