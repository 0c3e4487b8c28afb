/*
 * Starts, binds, unbinds and stops one Android Service class, and exchanges Messenger messages
 * with it. bind() stores a message that onServiceConnected() sends once the binder arrives, with
 * replyTo set to the activity-side Messenger. unbind() can send a farewell message before
 * unbinding. send() forwards messages only while a service Messenger exists. Binding state is
 * guarded by this object's monitor, apart from bind() and stop().
 */
package com.zalvidor.wave.thinclient;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.util.WtcUtilsPlatform;

/**
 * WTC IPC service connection.
 */
public class WtcServiceConnection
  implements
          ServiceConnection
{
  private static final String TAG = WtcLog.TAG(WtcServiceConnection.class);

  private final Context mContext;
  private final Class<?> mClassService;
  private final Messenger mMessengerActivity;
  private Messenger mMessengerService;
  private Message mMessageOnServiceConnected;
  private boolean mIsStarted;
  private boolean mIsBound;
  /**
   * Set in bind() before any connection arrives, so stop() still unbinds a bind that never
   * completed or whose bindService call returned false.
   */
  private boolean mIsBindRequested;

  public WtcServiceConnection(Context context, Class<?> classService, WtcWeakReferenceHandler<?> handler) {
    mContext = context;
    mClassService = classService;
    mMessengerActivity = new Messenger(handler);
  }

  public Context getContext() {
    return mContext;
  }

  public Class<?> getClassService() {
    return mClassService;
  }

  public Messenger getMessengerActivity() {
    return mMessengerActivity;
  }

  public Messenger getMessengerService() {
    return mMessengerService;
  }

  public synchronized boolean isBound() {
    return mIsBound;
  }

  public boolean isRunning() {
    return WtcServiceConnection.isServiceRunning(mContext, mClassService);
  }

  /**
   * Compares the canonical class name with the class name of each running service component that
   * ActivityManager reports.
   */
  public static boolean isServiceRunning(Context context, Class<?> classService) {
    final String classServiceCanonicalName = classService.getCanonicalName();
    for (final ActivityManager.RunningServiceInfo serviceInfo : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE))
    {
      final String tempServiceCanonicalName = serviceInfo.service.getClassName();
      if (tempServiceCanonicalName.equals(classServiceCanonicalName)) {
        return true;
      }
    }

    return false;
  }

  public boolean start(Bundle bundle) {
    final Intent intent = new Intent(mContext, mClassService);
    if (bundle != null) {
      intent.putExtras(bundle);
    }

    final ComponentName componentName = mContext.startService(intent);
    // startService() returns null when the service cannot be found.
    mIsStarted = (componentName != null);
    return mIsStarted;
  }

  public boolean bind(Bundle bundle, Message messageOnServiceConnected) {
    // Kept so it can be sent on each onServiceConnected(), which includes a later reconnect.
    mMessageOnServiceConnected = messageOnServiceConnected;

    final Intent intent = new Intent(mContext, mClassService);
    if (bundle != null) {
      intent.putExtras(bundle);
    }

    mIsBindRequested = true;
    // BIND_AUTO_CREATE creates the service if it is not already running.
    return mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
  }

  public synchronized void unbind(final Message messageOnServiceDisconnect) {
    // The message goes out before unbinding, while the service Messenger is still usable. replyTo
    // tells the service which client is leaving.
    if ((mMessengerService != null) && (messageOnServiceDisconnect != null)) {
      if (mMessengerActivity != null) {
        messageOnServiceDisconnect.replyTo = mMessengerActivity;
      }

      try {
        mMessengerService.send(messageOnServiceDisconnect);
      }
      catch (final RemoteException e) {
        WtcLog.warn(TAG, "EXCEPTION: unbind(...)", e);
      }
    }

    try {
      mContext.unbindService(this);
    }
    catch (final IllegalArgumentException e) {
      WtcLog.warn(TAG, "EXCEPTION: unbind(...)", e);
    }

    mIsBound = false;
    mIsBindRequested = false;
  }

  public void stop(final Message messageOnServiceDisconnect) {
    if (mIsBound || mIsBindRequested) {
      unbind(messageOnServiceDisconnect);
    }

    final Intent intent = new Intent(mContext, mClassService);
    mContext.stopService(intent);
    mIsStarted = false;
  }

  @Override
  public synchronized void onServiceConnected(ComponentName name, IBinder service) {
    WtcLog.debug(TAG, "+onServiceConnected(\"" + name + "\", " + service + ")");
    WtcUtilsPlatform.toastShort(mContext, name.getShortClassName() + " Connected");

    // Binders for other components are ignored, leaving mMessengerService unset.
    if (name.getClassName().equals(mClassService.getCanonicalName())) {
      mMessengerService = new Messenger(service);
      mIsBound = true;

      if (mMessageOnServiceConnected != null) {
        try {
          mMessageOnServiceConnected.replyTo = mMessengerActivity;
          mMessengerService.send(mMessageOnServiceConnected);
        }
        catch (final RemoteException e) {
          // In this case the service has crashed before we could even do anything with it
          WtcLog.warn(TAG, "Unable to register client to service.", e);
        }
      }
    }

    WtcLog.debug(TAG, "-onServiceConnected(\"" + name + "\", " + service + ")");
  }

  @Override
  public synchronized void onServiceDisconnected(ComponentName name) {
    WtcLog.debug(TAG, "+onServiceDisconnected(\"" + name + "\")");
    WtcUtilsPlatform.toastShort(mContext, name.getShortClassName() + " Disconnected");

    // Until a new connection arrives, send() drops messages and unbind() sends no farewell.
    mMessengerService = null;
    mIsBound = false;

    WtcLog.debug(TAG, "-onServiceDisconnected(\"" + name + "\")");
  }

  public void send(Message message) {
    WtcLog.debug(TAG, "+send(" + message + ")");

    // With no connection the message is dropped without notice, and a RemoteException is only
    // logged.
    if (mMessengerService != null) {
      try {
        mMessengerService.send(message);
      }
      catch (final RemoteException e) {
        WtcLog.warn(TAG, "could not send message " + message, e);
      }
    }

    WtcLog.debug(TAG, "-send(" + message + ")");
  }

}
