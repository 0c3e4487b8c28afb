package com.zalvidor.wave.thinclient;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handler that holds its target weakly, so a queued message does not keep an activity or fragment
 * alive. Messages that arrive after the target is collected are dropped.
 */
public abstract class WtcWeakReferenceHandler<T> extends Handler
{
    private final WeakReference<T> reference;

    /**
     * Uses the looper of the calling thread.
     */
    public WtcWeakReferenceHandler(T reference)
    {
        super();
        this.reference = new WeakReference<T>(reference);
    }

    public WtcWeakReferenceHandler(Looper looper, T reference)
    {
        super(looper);
        this.reference = new WeakReference<T>(reference);
    }

    protected abstract void handleMessage(T reference, Message msg);

    @Override
    public void handleMessage(Message msg)
    {
        T target = reference.get();
        if (target != null)
        {
            handleMessage(target, msg);
        }
    }
}
