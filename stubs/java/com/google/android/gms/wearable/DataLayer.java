// Part of the stand-in for the Wearable data layer (Google Play services and the paired device): the in-process
// bus. The phone and the watch are two nodes, paired for the life of the application; clients built on an
// Activity are the watch, all others (WaveWearService) the phone. Events reach the listeners of connected
// clients on the receiving node and its running WearableListenerService, on the main looper.
package com.google.android.gms.wearable;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

final class DataLayer {

    static final Node PHONE = new Node("phone");
    static final Node WATCH = new Node("watch");

    // One bus per application: a new application instance (the next test) starts with an empty one, and a late call
    // from an earlier instance reaches that instance's bus, not the new one.
    private static final Map<Context, DataLayer> sLayers = new WeakHashMap<Context, DataLayer>();

    static final class Registration<L> {
        final GoogleApiClient client;
        final L listener;

        Registration(GoogleApiClient client, L listener) {
            this.client = client;
            this.listener = listener;
        }
    }

    private final List<Registration<MessageApi.MessageListener>> mMessageListeners =
            new ArrayList<Registration<MessageApi.MessageListener>>();
    private final List<Registration<ChannelApi.ChannelListener>> mChannelListeners =
            new ArrayList<Registration<ChannelApi.ChannelListener>>();
    private final List<WearableListenerService> mServices = new ArrayList<WearableListenerService>();

    static synchronized DataLayer of(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        DataLayer layer = sLayers.get(application);
        if (layer == null) {
            layer = new DataLayer();
            sLayers.put(application, layer);
        }
        return layer;
    }

    static DataLayer of(GoogleApiClient client) {
        return of(client.getContext());
    }

    static Node localNode(Context context) {
        return context instanceof Activity ? WATCH : PHONE;
    }

    static Node localNode(GoogleApiClient client) {
        return localNode(client.getContext());
    }

    static Node peerNode(GoogleApiClient client) {
        return localNode(client) == WATCH ? PHONE : WATCH;
    }

    static Node node(String id) {
        return PHONE.getId().equals(id) ? PHONE : WATCH.getId().equals(id) ? WATCH : null;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static <L> void add(List<Registration<L>> list, GoogleApiClient client, L listener) {
        synchronized (list) {
            list.add(new Registration<L>(client, listener));
        }
    }

    static <L> void remove(List<Registration<L>> list, GoogleApiClient client, L listener) {
        synchronized (list) {
            for (Iterator<Registration<L>> it = list.iterator(); it.hasNext(); ) {
                Registration<L> registration = it.next();
                if (registration.client == client && registration.listener == listener) {
                    it.remove();
                }
            }
        }
    }

    /** The listeners in list whose client is connected and on node. */
    static <L> List<L> on(List<Registration<L>> list, Node node) {
        List<L> listeners = new ArrayList<L>();
        synchronized (list) {
            for (Registration<L> registration : list) {
                if (registration.client.isConnected() && localNode(registration.client) == node) {
                    listeners.add(registration.listener);
                }
            }
        }
        return listeners;
    }

    List<Registration<MessageApi.MessageListener>> messageRegistrations() {
        return mMessageListeners;
    }

    List<Registration<ChannelApi.ChannelListener>> channelRegistrations() {
        return mChannelListeners;
    }

    void addService(WearableListenerService service) {
        synchronized (mServices) {
            mServices.add(service);
        }
    }

    void removeService(WearableListenerService service) {
        synchronized (mServices) {
            mServices.remove(service);
        }
    }

    List<MessageApi.MessageListener> messageListeners(Node node) {
        List<MessageApi.MessageListener> listeners = new ArrayList<MessageApi.MessageListener>(on(mMessageListeners, node));
        listeners.addAll(services(node));
        return listeners;
    }

    List<ChannelApi.ChannelListener> channelListeners(Node node) {
        List<ChannelApi.ChannelListener> listeners = new ArrayList<ChannelApi.ChannelListener>(on(mChannelListeners, node));
        listeners.addAll(services(node));
        return listeners;
    }

    private List<WearableListenerService> services(Node node) {
        List<WearableListenerService> services = new ArrayList<WearableListenerService>();
        synchronized (mServices) {
            for (WearableListenerService service : mServices) {
                if (localNode(service) == node) {
                    services.add(service);
                }
            }
        }
        return services;
    }
}
