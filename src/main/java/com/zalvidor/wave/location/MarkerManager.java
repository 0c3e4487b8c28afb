/*
 * Keeps one GoogleMap marker per system person and keeps its icon in step with whether the person
 * is self, is speaking, or has a location older than five minutes. Each marker is held in two maps
 * that must stay in step: mMarkersMap keyed by system person ID and mWaveMarkerMap keyed by the
 * Marker itself. Session messages reach handleMessage through mHandler and drive adds, moves and
 * removals; setup() starts checkPinsRunnable, which every CHECK_PINS_DELAY_MILLIS swaps fresh and
 * stale icons, and pause() stops it and detaches the handler. Adds go through addMarkerToMap,
 * which removes any marker already held for that person, and then addMarkerToDataStructures
 * records the new one in both maps. Icons are compared by reference against the five static
 * descriptors, and a MAP_MARKERS_UPDATED message is sent back to the session after most changes.
 */
package com.zalvidor.wave.location;

import android.location.Location;
import android.os.Message;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalvidor.wave.R;
import com.zalvidor.wave.thinclient.WtcClientEndpointLocation;
import com.zalvidor.wave.thinclient.WtcWeakReferenceHandler;
import com.zalvidor.wave.thinclient.data.WSDKDataController;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.model.WSDKGroupModel;
import com.zalvidor.wave.thinclient.model.WSDKPersonModel;
import com.zalvidor.wave.thinclient.model.WSDKRenderable;
import com.zalvidor.wave.thinclient.model.WSDKSystemPersonModel;
import com.zalvidor.wave.thinclient.session.WaveSessionController;
import com.zalvidor.wave.thinclient.session.WaveSessionController.Messages;
import com.zalvidor.wave.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages the markers shown on the map for system people: their icons, snippets and positions.
 */
public class MarkerManager {
    /**
     * Log tag used for debug logging
     */
    private final static String TAG = MarkerManager.class.getName();

    /**
     * When true, the stale threshold used by getMarkersThatNeedIconUpdating and
     * updateBitmapDescriptorIfNeeded becomes DEBUG_REMOVE_TIME_MS, 1000 * 30 = 30 000 ms, instead
     * of five minutes, 1000 * 60 * 5 = 300 000 ms.
     */
    public static final boolean DEBUGGING_LOCATION_TIME = false; // DEBUG
    public static final long DEBUG_REMOVE_TIME_MS = 1000 * 30; // DEBUG

    /**
     * The time between checking marker bitmap states to see if they need to be updated
     */
    public static final int CHECK_PINS_DELAY_MILLIS = 1000 * 5;

    /**
     * Bitmap that is set as the maps' marker for the current user
     */
    private static BitmapDescriptor mIconSelf;

    /**
     * Bitmap that is set as the maps' marker for non-talking users
     */
    private static BitmapDescriptor mIconPin;

    /**
     * Same as mIconPin, but darker, used for stale (over 5 minutes old) locations
     */
    private static BitmapDescriptor mIconPinOver5Min;

    /**
     * Bitmap that is set as the maps' marker for talking users
     */
    private static BitmapDescriptor mIconSpeaking;

    /**
     * Same as mIconSpeaking, but darker, used for stale (over 5 minutes old) locations
     */
    private static BitmapDescriptor mIconSpeakingOver5Min;

    // Lock guarding the marker maps
    private final Object mSyncObject = new Object();
    // markersMap maps system person guid (spcID) to a WaveMarker
    protected final Map<String, WaveMarker> mMarkersMap = new ConcurrentHashMap<String, WaveMarker>();
    // WaveMarkerMap maps Marker  to a WaveMarker
    private Map<Marker, WaveMarker> mWaveMarkerMap = new HashMap<Marker, WaveMarker>();

    /**
     * Parent renderable
     */
    private WSDKRenderable mRenderable;
    /**
     * GoogleMap object to have bitmap markers added to
     */
    private GoogleMap mMap;

    /**
     * Wave session connection
     */
    private WaveSessionController mSession;

    /**
     * Wave local data interface
     */
    protected WSDKDataController mData;

    /**
     * Handler for session notifications and the periodic pin check
     */
    private final WtcWeakReferenceHandler<MarkerManager> mHandler = new WtcWeakReferenceHandler<MarkerManager>(
            this) {
        // Forwards each message to the MarkerManager passed in as reference, so every session
        // message and every posted runnable reaches this class through the same handler.
        @Override
        protected void handleMessage(MarkerManager reference, Message msg) {
            reference.handleMessage(msg);
        }
    };

    /**
     * Static init bitmaps
     */
    static {
        // The descriptors are created once when the class loads and are shared by every instance;
        // code below compares icons with == against these exact objects, so any other descriptor
        // never matches an aging branch.
        try {
            mIconSelf = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_me);
            mIconPin = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin);
            mIconPinOver5Min = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin_old);
            mIconSpeaking = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_speaking);
            mIconSpeakingOver5Min = BitmapDescriptorFactory
                    .fromResource(R.drawable.ic_map_speaking_old);
        } catch (NullPointerException e) {
            // If loading stops part-way, the remaining descriptor fields stay null; icon pickers
            // can then return null, which the callers check before setting an icon and which
            // logNullBitmapIfNeeded reports.
            WtcLog.warn(TAG, "Failed to load icons properly");
        }
    }

    /**
     * Ties a map Marker to a system person ID, the options and icon last applied to it, and the
     * location time it was created with; it is an inner class so getSystemPerson can read the
     * outer mData.
     */
    public class WaveMarker {
        private boolean self = false;
        private Marker marker;
        private String systemPersonID;
        private WaveMarkerOptions markerOptions;

        /**
         * time in milliseconds, same as System.CurrentTimeInMillis
         */
        private long time;

        public WaveMarker(boolean self, Marker marker, String spcID, WaveMarkerOptions options,
                long time) {
            this.self = self;
            this.marker = marker;
            this.systemPersonID = spcID;
            this.markerOptions = options;
            this.time = time;
        }

        public boolean isSelf() {
            return self;
        }

        public Marker getMarker() {
            return marker;
        }

        /**
         * Rounds down to whole minutes: a time 125 000 ms ago gives 125 000 / 60 000 = 2. Because
         * getTime substitutes the current time when the stored time is 0, an unset time gives 0
         * minutes.
         */
        public long getMinutesSinceNow() {
            Long currentTime = System.currentTimeMillis();
            Long durationMillis = currentTime - getTime();
            Long durationMinutes = durationMillis / (1000 * 60);
            return durationMinutes;
        }

        /**
         * Goes by the location state the data controller reports, not by the stored time, and
         * returns false when the person is no longer known or has no location.
         */
        public boolean isOlderThan5min() {
            WSDKSystemPersonModel systemPerson = getSystemPerson();
            WtcClientEndpointLocation location = null;
            if (systemPerson != null) {
                location = systemPerson.getLocation();
            }
            if (location != null
                    && location.getStateOfLocation() == WtcClientEndpointLocation.LocationState.Older5Min) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Looks the person up afresh on every call, so the result becomes null once the data
         * controller drops that ID; getWaveMarker relies on this to hide markers whose person has
         * gone.
         */
        public WSDKSystemPersonModel getSystemPerson() {
            return mData.getSystemPersonBySPCID(systemPersonID);
        }

        public WaveMarkerOptions getWaveMarkerOptions() {
            return markerOptions;
        }

        public void setWaveMarkerOptions(WaveMarkerOptions waveMarkerOptions) {
            this.markerOptions = waveMarkerOptions;
        }

        /**
         * A stored time of 0 is reported as the current time, so such a marker always counts as
         * fresh in the aging checks and shows 0 minutes.
         */
        public long getTime() {
            if (time == 0) {
                return System.currentTimeMillis();
            } else {
                return time;
            }

        }

        public void setTime(long time) {
            this.time = time;
        }
    }

    /**
     * Disconnects and connection state changes rebuild the map with only the self marker, location
     * changes are filtered by the current renderable before being applied, PERSON_GONE removes one
     * person's marker, and LOCATION_SHUTOFF removes the self marker.
     */
    private void handleMessage(Message msg) {
        switch (msg.what) {
            case Messages.CLIENT_DISCONNECTED:
            case Messages.DEVICE_CONNECTION_STATE_CHANGE:
                clearMapAndMarkerMaps();
                break;

            case Messages.DATA_CONTROLLER_LOCATION_CHANGED:
                if(msg.obj != null && msg.obj instanceof WSDKSystemPersonModel) {
                    // The message object is passed to the WSDKSystemPersonModel constructor and
                    // the new instance is used from here on.
                    WSDKSystemPersonModel updatedSystemPerson = new WSDKSystemPersonModel((WSDKSystemPersonModel) msg.obj);

                    // For a group renderable, only members of that group who have a username are
                    // moved.
                    if (mRenderable != null && mRenderable instanceof WSDKGroupModel) {
                        WSDKGroupModel renderable = (WSDKGroupModel) mRenderable;
                        if (renderable.contains(updatedSystemPerson)) {
                            if (updatedSystemPerson.getUsername() != null) {
                                processSingleEndpointLocationUpdate(updatedSystemPerson);
                            }
                        }
                    } else if (mRenderable != null && mRenderable instanceof WSDKSystemPersonModel) {
                        // For a single person renderable, an update is applied when it is for self
                        // or for a person whose username matches the viewed one ignoring case, so
                        // both the viewed person's marker and the user's own marker follow their
                        // locations.
                        WSDKSystemPersonModel renderable = (WSDKSystemPersonModel) mRenderable;
                        if (updatedSystemPerson.isSelf() || (renderable.getUsername() != null
                                && updatedSystemPerson.getUsername() != null
                                && renderable.getUsername().equalsIgnoreCase(updatedSystemPerson.getUsername()))) {
                            processSingleEndpointLocationUpdate(updatedSystemPerson);
                        }
                    }
                }
                break;

            case Messages.PERSON_GONE: {
                WSDKPersonModel systemPerson = (WSDKPersonModel) msg.obj;
                if (systemPerson != null) {
                    // msg.arg1 carries the group identifier as a number; for example arg1 42
                    // matches a group whose identifier is the string 42. People leaving any other
                    // group are ignored.
                    if (mRenderable instanceof WSDKGroupModel &&
                            ((WSDKGroupModel) mRenderable).getIdentifier().equalsIgnoreCase(
                            Integer.toString(msg.arg1))) {
                        WSDKSystemPersonModel removedSystemPerson = new WSDKSystemPersonModel(systemPerson);
                        clearSystemPersonFromMapAndMarkerMaps(removedSystemPerson);
                        mSession.sendEmptyMessage(Messages.MAP_MARKERS_UPDATED);
                    } else if (mRenderable instanceof WSDKSystemPersonModel) {
                        // In a single person view the marker is removed only once the data
                        // controller no longer knows that system person ID, so a person still
                        // known keeps their marker.
                        if (systemPerson.getSystemPersonId() != null)
                            if (mData.getSystemPersonBySPCID(systemPerson.getSystemPersonId()) == null) {
                                WSDKSystemPersonModel removedSystemPerson = new WSDKSystemPersonModel(systemPerson);
                                clearSystemPersonFromMapAndMarkerMaps(removedSystemPerson);
                                mSession.sendEmptyMessage(Messages.MAP_MARKERS_UPDATED);
                            }

                    }
                }
            }
            break;

            case Messages.LOCATION_SHUTOFF:
                // Only a self marker that is already recorded in mMarkersMap is taken off the map;
                // other markers are not touched.
                WSDKSystemPersonModel selfSystemPerson = mData.getSelfSystemPerson();
                if (selfSystemPerson != null &&
                        selfSystemPerson.getSystemPersonId() != null &&
                        mMarkersMap.containsKey(selfSystemPerson.getSystemPersonId()))
                {
                    // Remove the self marker from the map and both marker maps
                    WaveMarker wm = mMarkersMap.remove(selfSystemPerson.getSystemPersonId());
                    mWaveMarkerMap.remove(wm.marker);
                    mMarkersMap.remove(wm.systemPersonID);
                    wm.marker.remove();
                }
                break;

            default:
                break;
        }
    }

    // Private constructor
    private MarkerManager() {

    }

    // Public constructor
    public MarkerManager(WaveSessionController session, GoogleMap map, WSDKRenderable renderable) {
        this();
        mMap = map;

        // Any tap on the map resets every marker's icon to the one derived from its person's
        // current state.
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                resetMarkerIcons(null);
            }
        });
        mSession = session;
        // Attaching here lets session messages reach this manager right after construction;
        // setup() attaches again, which restores delivery after pause() has detached the handler.
        mSession.attach(mHandler);
        // mData must be set before any message is handled, since nearly every handler and icon
        // picker reads it.
        mData = mSession.getDataController();
        mRenderable = renderable;
    }

    /**
     * Must be balanced with pause(): each checkPinsRunnable run posts the next one, so the loop
     * keeps going until pause() removes the pending callback, and each setup() call posts one more
     * run.
     */
    public void setup() {
        mSession.attach(mHandler);
        mHandler.postDelayed(checkPinsRunnable, CHECK_PINS_DELAY_MILLIS);
    }

    /**
     * Stops both session messages and the pending pin check; markers stay on the map and in both
     * maps until a later setup() or a rebuild.
     */
    public void pause() {
        mSession.detach(mHandler);
        mHandler.removeCallbacks(checkPinsRunnable);
    }

    /**
     * Collects the markers whose icons need to switch between the fresh and the stale
     * (over 5 minutes old) state, updating their stored bitmap descriptors.
     *
     * @return Markers that need their icons updated
     */
    private ArrayList<WaveMarker> getMarkersThatNeedIconUpdating() {

        ArrayList<WaveMarker> returnValue = new ArrayList<WaveMarker>();

        for (WaveMarker waveMarker : getWaveMarkers()) {
            // Self markers and markers without stored options are skipped; since getTime never
            // returns 0, the time test only rules out negative stored times.
            if (waveMarker != null && waveMarker.getTime() > 0
                    && waveMarker.getWaveMarkerOptions() != null && !waveMarker.isSelf()) {
                long time = waveMarker.getTime();
                WaveMarkerOptions markerOptions = waveMarker.getWaveMarkerOptions();
                WSDKSystemPersonModel systemPerson = mData.getSystemPersonBySPCID(waveMarker.systemPersonID);
                if (systemPerson != null) {
                    boolean speaking = checkIfSystemPersonIsSpeaking(systemPerson);
                    // Latitude or longitude exactly 0 is treated as no location, as in
                    // processSingleEndpointLocationUpdate, so the entry is taken off the map and
                    // out of both maps.
                    if (waveMarker.getMarker().getPosition().latitude == 0
                            || waveMarker.getMarker().getPosition().longitude == 0) {
                        mMarkersMap.remove(waveMarker.systemPersonID);
                        mWaveMarkerMap.remove(waveMarker.marker);
                        waveMarker.marker.remove();
                    }
                    // Same threshold as updateBitmapDescriptorIfNeeded, so the periodic check and
                    // location updates agree on when a marker turns stale.
                    long removeTimeMS = DEBUGGING_LOCATION_TIME ? DEBUG_REMOVE_TIME_MS : 1000 * 60 * 5;
                    // Example: a stored time 310 000 ms before now takes the stale branch and one
                    // 290 000 ms before now takes the fresh branch. Only the stored options change
                    // here; updateMarker applies them to the map afterwards.
                    if (System.currentTimeMillis() - time >= removeTimeMS) { // >= 5 min
                        // Time older than 5 mins: xxx snippet, dark marker
                        if (markerOptions != null && markerOptions.getBitmapDescriptor() != null) {
                            // The duration snippet is written into the stored MarkerOptions;
                            // updateMarker later sets the live marker's snippet through
                            // updateMarkerSnippet.
                            markerOptions.getMarkerOptions().snippet(
                                    Utils.getDurationSinceSnippet(waveMarker.getMinutesSinceNow(),
                                            mSession.getContext()));
                            // Only the two fresh descriptors are switched to their stale forms,
                            // choosing speaking or pin from the current filtered speaking state; a
                            // marker already stale or showing the self icon is left out of the
                            // result.
                            if (markerOptions.getBitmapDescriptor() == mIconPin) {
                                if (speaking) {
                                    markerOptions.setBitmapDescriptor(mIconSpeakingOver5Min);
                                } else {
                                    markerOptions.setBitmapDescriptor(mIconPinOver5Min);
                                }
                                returnValue.add(waveMarker);
                            } else if (markerOptions.getBitmapDescriptor() == mIconSpeaking) {
                                if (!speaking) {
                                    markerOptions.setBitmapDescriptor(mIconPinOver5Min);
                                } else {
                                    markerOptions.setBitmapDescriptor(mIconSpeakingOver5Min);
                                }
                                returnValue.add(waveMarker);
                            }
                        }
                    } else if (System.currentTimeMillis() - time < removeTimeMS) { // < 5min
                        // Time newer than 5 mins: No snippet, regular colored marker
                        if (markerOptions != null && markerOptions.getBitmapDescriptor() != null) {
                            // Only the two stale descriptors are switched back to fresh ones,
                            // which happens when a newer location time has been recorded for that
                            // person.
                            if (markerOptions.getBitmapDescriptor() == mIconPinOver5Min) {
                                if (speaking) {
                                    markerOptions.setBitmapDescriptor(mIconSpeaking);
                                } else {
                                    markerOptions.setBitmapDescriptor(mIconPin);
                                }
                                returnValue.add(waveMarker);
                            } else if (markerOptions.getBitmapDescriptor() == mIconSpeakingOver5Min) {
                                if (speaking) {
                                    markerOptions.setBitmapDescriptor(mIconSpeaking);
                                } else {
                                    markerOptions.setBitmapDescriptor(mIconPin);
                                }
                                returnValue.add(waveMarker);
                            }
                        }
                    }
                }
            }
        }
        return returnValue;
    }

    /**
     * Runnable that handles the 5 minute expire check
     */
    Runnable checkPinsRunnable = new Runnable() {
        @Override
        public void run() {
            // Work is split in two passes: the scan changes stored descriptors and collects the
            // markers, then updateMarker applies each one to the live map marker.
            ArrayList<WaveMarker> waveMarkers = getMarkersThatNeedIconUpdating();
            if (waveMarkers.size() > 0) {
                for (WaveMarker wm : waveMarkers) {
                    updateMarker(wm);
                }
            }
            // Reposting at the end keeps the check running every CHECK_PINS_DELAY_MILLIS, 5 000
            // ms, until pause() removes the callback.
            mHandler.postDelayed(checkPinsRunnable, CHECK_PINS_DELAY_MILLIS);
        }
    };

    /**
     * For group renderables a true speaking flag is kept only if one of the group's channel
     * activity IDs belongs to this person, and a null list counts as not speaking; for any other
     * renderable the model's own flag is returned. Example: isSpeaking() is true but the group
     * list holds only other people's IDs, giving false.
     */
    private boolean checkIfSystemPersonIsSpeaking(WSDKSystemPersonModel systemPerson) {
        boolean speaking = systemPerson.isSpeaking();

        if (speaking && mRenderable instanceof WSDKGroupModel) {

            ArrayList<String> speakingList = mData
                    .getChannelActivityIDsForGroup(((WSDKGroupModel) mRenderable).getIdentifier());
            if (speakingList != null) {
                boolean speakingListContains = false;
                for (String id : speakingList) {
                    if (systemPerson.containsPersonByIdentifier(id)) {
                        speakingListContains = true;
                        break;
                    }
                }
                if (!speakingListContains) {
                    speaking = false;
                }
            } else {
                speaking = false;
            }
        }
        return speaking;
    }

    /**
     * Markers are built in list order; a person with no location, a null system person ID or
     * options that are not valid gets no marker, and one MAP_MARKERS_UPDATED is sent after the
     * loop even when nothing was added.
     */
    public void initializeMapMarkers(ArrayList<WSDKSystemPersonModel> systemPeople) {
        for (WSDKSystemPersonModel systemPerson : systemPeople) {
            if (systemPerson != null && systemPerson.getLocation() != null) {
                WaveMarkerOptions options = createMarkerOptionsForNewEndpoints(systemPerson);
                if (options.isValid() && systemPerson.getSystemPersonId() != null) {
                    Marker marker = addMarkerToMap(systemPerson, options);
                    updateMarkerSnippet(marker);
                    if (checkIfSystemPersonIsSpeaking(systemPerson)) {
                        marker.showInfoWindow();
                    }

                    // The stored time is the location's own time, which the periodic check later
                    // compares with the clock to age the icon.
                    addMarkerToDataStructures(systemPerson.getSystemPersonId(),
                            systemPerson.isSelf(), marker, options, systemPerson.getLocation()
                                    .getTime());
                }
            }
        }
        mSession.sendEmptyMessage(Messages.MAP_MARKERS_UPDATED);
    }

    /**
     * Removes every existing marker whose system person ID equals this person's ignoring case
     * before adding the new one, so adding a person again replaces their marker rather than
     * duplicating it.
     */
    private Marker addMarkerToMap(WSDKSystemPersonModel systemPerson, WaveMarkerOptions options) {
        // Matches are collected first and removed afterwards because removing from the HashMap
        // while iterating its keySet would throw ConcurrentModificationException.
        ArrayList<WaveMarker> markersToRemove = new ArrayList<WaveMarker>();
        for (Marker oldMarker : mWaveMarkerMap.keySet()) {
            WaveMarker wm = mWaveMarkerMap.get(oldMarker);
            if (systemPerson != null && systemPerson.getSystemPersonId() != null &&
                    wm != null && wm.systemPersonID != null &&
                    wm.systemPersonID.equalsIgnoreCase(systemPerson.getSystemPersonId())) {
                markersToRemove.add(wm);
            }
        }
        for (WaveMarker wm : markersToRemove) {
            mWaveMarkerMap.remove(wm.marker);
            mMarkersMap.remove(wm.systemPersonID);
            wm.marker.remove();
        }
        return mMap.addMarker(options.getMarkerOptions());
    }

    /**
     * Replaces a person's marker with one at their new location; the old marker's options are
     * reused so its current icon carries over, an open info window is reopened, and a self marker
     * is added only while location services are enabled.
     */
    public void addSingleMarkerLocationUpdateToMap(WSDKSystemPersonModel systemPerson) {
        WaveMarkerOptions waveMarkerOptions = null;
        boolean shouldShowInfoWindow = false;
        WaveMarker wm = null;
        if (systemPerson != null && systemPerson.getSystemPersonId() != null &&
                systemPerson.getLocation() != null) {
            if (mMarkersMap.containsKey(systemPerson.getSystemPersonId())) {
                wm = mMarkersMap.remove(systemPerson.getSystemPersonId());
                mWaveMarkerMap.remove(wm.marker);
                mMarkersMap.remove(wm.systemPersonID);
                // Read before remove(), because the old marker's info window state is needed after
                // it is gone.
                shouldShowInfoWindow = wm.marker.isInfoWindowShown();
                wm.marker.remove();
                waveMarkerOptions = wm.getWaveMarkerOptions();
            }
            // A person without a stored marker gets fresh options from their current state; an
            // existing one goes through updateMarkerOptions, which keeps the old icon and only
            // moves it between its fresh and stale forms.
            if (waveMarkerOptions == null) {
                waveMarkerOptions = createMarkerOptionsForNewEndpoints(systemPerson);
            } else {
                waveMarkerOptions = updateMarkerOptions(systemPerson, wm, systemPerson.getLocation().getTime());
            }
            boolean isSelf = false;
            // Self is decided here by comparing IDs with the data controller's self person
            // ignoring case, while the flag stored below comes from systemPerson.isSelf().
            if (systemPerson.getSystemPersonId() != null &&
                    mData.getSelfSystemPerson() != null &&
                    mData.getSelfSystemPerson().getSystemPersonId() != null &&
                    mData.getSelfSystemPerson().getSystemPersonId().
                            equalsIgnoreCase(systemPerson.getSystemPersonId())) {
                isSelf = true;
            }
            if ((!isSelf && waveMarkerOptions.isValid()) ||
                    (isSelf && waveMarkerOptions.isValid() && mSession.getLocationManager().isLocationServicesEnabled())) {
                Marker marker = addMarkerToMap(systemPerson, waveMarkerOptions);
                updateMarkerSnippet(marker);
                if (checkIfSystemPersonIsSpeaking(systemPerson)) {
                    marker.showInfoWindow();
                }
                mSession.sendEmptyMessage(Messages.MAP_MARKERS_UPDATED);
                addMarkerToDataStructures(systemPerson.getSystemPersonId(), systemPerson.isSelf(),
                        marker, waveMarkerOptions, systemPerson.getLocation().getTime());
                if (shouldShowInfoWindow) {
                    marker.showInfoWindow();
                } // This keeps the user from seeing the marker info get cleared on location updates
            }
        }

    }

    /**
     * Rebuilds the self marker from the data controller's self person, skipping it when latitude
     * or longitude is 0; any old self marker is removed first, even if location services are off
     * and no new one is added.
     */
    public void addSelfMarkerToMap() {
        WSDKSystemPersonModel systemPerson = mData.getSelfSystemPerson();
        boolean shouldShowInfoWindow = false;
        if (systemPerson != null &&
                systemPerson.getSystemPersonId() != null &&
                systemPerson.getLocation() != null &&
                systemPerson.getLocation().getLatitude() != 0 &&
                systemPerson.getLocation().getLongitude() != 0) {
            if (mMarkersMap.containsKey(systemPerson.getSystemPersonId())) {
                WaveMarker wm = mMarkersMap.remove(systemPerson.getSystemPersonId());
                mWaveMarkerMap.remove(wm.marker);
                mMarkersMap.remove(wm.systemPersonID);
                shouldShowInfoWindow = wm.marker.isInfoWindowShown();
                wm.marker.remove();
            }
            WaveMarkerOptions options = createMarkerOptionsForNewEndpoints(systemPerson);

            if (options.isValid() && mSession.getLocationManager().isLocationServicesEnabled()) {
                Marker marker = addMarkerToMap(systemPerson, options);
                updateMarkerSnippet(marker);
                if (checkIfSystemPersonIsSpeaking(systemPerson)) {
                    marker.showInfoWindow();
                }
                mSession.sendEmptyMessage(Messages.MAP_MARKERS_UPDATED);
                addMarkerToDataStructures(systemPerson.getSystemPersonId(), systemPerson.isSelf(),
                        marker, options, systemPerson.getLocation().getTime());
                if (shouldShowInfoWindow) {
                    marker.showInfoWindow();
                } // This keeps the user from seeing the marker info get cleared on location updates
            }
        }
    }

    /**
     * Removes by system person ID only and sends no message, so callers decide whether
     * MAP_MARKERS_UPDATED is needed.
     */
    public void clearSystemPersonFromMapAndMarkerMaps(WSDKSystemPersonModel systemPerson) {
        if (systemPerson != null && mMarkersMap.containsKey(systemPerson.getSystemPersonId())) {
            // Remove the system person's marker from the map and both marker maps
            WaveMarker wm = mMarkersMap.remove(systemPerson.getSystemPersonId());
            mWaveMarkerMap.remove(wm.marker);
            mMarkersMap.remove(wm.systemPersonID);
            wm.marker.remove();
        }
    }

    /**
     * Builds options from the person's current location and the state-derived icon, anchored at
     * the icon centre; returns null when the person or location is missing, no icon is available,
     * or setting the icon throws IllegalArgumentException.
     */
    private WaveMarkerOptions createMarkerOptionsForNewEndpoints(WSDKSystemPersonModel systemPerson) {

        if (systemPerson != null && systemPerson.getLocation() != null) {
            //There are no markers. Create new marker options for endpoint.
            WaveMarkerOptions options = new WaveMarkerOptions(null, null);
            WtcClientEndpointLocation location = systemPerson.getLocation();
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            MarkerOptions markerOptions = new MarkerOptions(); //creates marker Options for map.
            markerOptions.position(latLng); //sets marker location
            String markerTitle = "";
            markerTitle = systemPerson.getDisplayName();
            // Titles of 18 or more characters keep the first 18 and get three dots appended, so a
            // 20-character name becomes 21 characters and an exactly 18-character name also gets
            // the dots.
            if (markerTitle.length() >= 18) {
                markerTitle = markerTitle.substring(0, 18) + "...";
            }
            markerOptions.title(markerTitle);

            // Pick the icon matching the system person's current state.
            options.setBitmapDescriptor(getBitmap(systemPerson));

            if (options.getBitmapDescriptor() != null) {
                try {
                    logNullBitmapIfNeeded(options.getBitmapDescriptor(), 1);
                    markerOptions.icon(options.getBitmapDescriptor());
                    // Anchor (0.5, 0.5) centres the icon on the position instead of the default
                    // bottom-centre point.
                    markerOptions.anchor(0.5f, 0.5f);
                    options.setMarkerOptions(markerOptions);
                    return options;
                } catch (IllegalArgumentException e) {
                    WtcLog.warn(TAG, "resetMarkerIcons(): IllegalArgumentException e=" + e.toString());
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Unlike createMarkerOptionsForNewEndpoints, the icon comes from the existing marker's options
     * and is only moved between its fresh and stale forms by time; the person's state is read only
     * when no icon was stored. waveMarker must be non-null.
     */
    private WaveMarkerOptions updateMarkerOptions(WSDKSystemPersonModel systemPerson, WaveMarker waveMarker,
            long time) {
        if (systemPerson != null && systemPerson.getLocation() != null) {
            // Build new marker options from the endpoint's current location, keeping the old icon.
            WaveMarkerOptions options = new WaveMarkerOptions(null, null);
            WaveMarkerOptions oldWaveMarkerOptions = waveMarker.getWaveMarkerOptions();
            WtcClientEndpointLocation location = systemPerson.getLocation();
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            MarkerOptions markerOptions = new MarkerOptions(); //creates marker Options for map.
            markerOptions.position(latLng); //sets marker location
            String markerTitle = "";
            markerTitle = systemPerson.getDisplayName();
            if (markerTitle.length() >= 18) {
                markerTitle = markerTitle.substring(0, 18) + "...";
            }
            markerOptions.title(markerTitle);

            // Carrying the old descriptor over keeps a speaking icon set by channel activity in
            // place across location updates.
            options.setBitmapDescriptor(oldWaveMarkerOptions.getBitmapDescriptor());

            if(options.getBitmapDescriptor() == null) {
                options.setBitmapDescriptor(getBitmap(systemPerson));
            }

            // A null result means no aging change applies, so the carried-over descriptor stays.
            BitmapDescriptor descriptor = updateBitmapDescriptorIfNeeded(options.getBitmapDescriptor(), time);
            if (descriptor != null && options.getBitmapDescriptor() != descriptor) {
                options.setBitmapDescriptor(descriptor);
            }

            if (options.getBitmapDescriptor() != null) {
                try {
                    logNullBitmapIfNeeded(options.getBitmapDescriptor(), 1);
                    markerOptions.icon(options.getBitmapDescriptor());
                    markerOptions.anchor(0.5f, 0.5f);
                    options.setMarkerOptions(markerOptions);
                    return options;
                } catch (IllegalArgumentException e) {
                    WtcLog.warn(TAG, "resetMarkerIcons(): IllegalArgumentException e=" + e.toString());
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Maps a fresh descriptor to its stale form once time is at least the threshold old, and a
     * stale one back when younger. Returns null for the self icon, for a descriptor already in the
     * right form, or when time is 0 or negative. Example: mIconPin with time six minutes ago
     * returns mIconPinOver5Min; mIconPin two minutes ago returns null.
     */
    private BitmapDescriptor updateBitmapDescriptorIfNeeded(final BitmapDescriptor bitmapDescriptor, long time) {
        BitmapDescriptor updatedDescriptor = null;
        if (time > 0) {
            final long removeTimeMS = DEBUGGING_LOCATION_TIME ? DEBUG_REMOVE_TIME_MS : 1000 * 60 * 5;
            if ((System.currentTimeMillis() - time) >= removeTimeMS) {
                if (bitmapDescriptor == mIconPin) {
                    updatedDescriptor = mIconPinOver5Min;
                } else if (bitmapDescriptor == mIconSpeaking) {
                    updatedDescriptor = mIconSpeakingOver5Min;
                }
            } else {
                if (bitmapDescriptor == mIconPinOver5Min) { // < 5min
                    updatedDescriptor = mIconPin;
                } else if (bitmapDescriptor == mIconSpeakingOver5Min) {
                    updatedDescriptor = mIconSpeaking;
                }
            }
        }
        return updatedDescriptor;
    }

    /**
     * Process a location update for a single system person.
     *
     * @param updatedSystemPerson System person whose location changed
     */
    private void processSingleEndpointLocationUpdate(WSDKSystemPersonModel updatedSystemPerson) {
        // A location with a latitude or longitude of 0 is treated as missing and the marker is removed.
        Location location = updatedSystemPerson.getLocation();


        if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
            addSingleMarkerLocationUpdateToMap(updatedSystemPerson);
        } else {
            clearSystemPersonFromMapAndMarkerMaps(updatedSystemPerson);
        }
        // Sent in both branches, including when there was no marker for this person to move or
        // remove.
        mSession.sendEmptyMessage(Messages.MAP_MARKERS_UPDATED);
    }

    /**
     * GoogleMap.clear() removes every marker and overlay from the map, then both maps are emptied
     * and only the self marker is added back; the whole rebuild runs while holding mSyncObject.
     */
    private void clearMapAndMarkerMaps() {
        synchronized (mSyncObject) {
            if (mMap != null) {
                mMap.clear();
            }
            if (mMarkersMap != null) {
                mMarkersMap.clear();
            }
            if (mWaveMarkerMap != null) {
                mWaveMarkerMap.clear();
            }
            // Only the self marker survives a disconnect or connection change; other people get
            // markers again as later location updates are handled.
            if (mData != null && mData.getSelfSystemPerson() != null &&
                    mData.getSelfSystemPerson().getLocation() != null)
                addSelfMarkerToMap();
            mSession.sendEmptyMessage(Messages.MAP_MARKERS_UPDATED);
        }

    }

    /**
     * Returns null when the ID has no entry; an empty map short-circuits before the lookup.
     */
    public Marker getMarker(String spcID) {
        synchronized (mSyncObject) {
            if (mMarkersMap.size() > 0 && mMarkersMap.get(spcID) != null) {
                return mMarkersMap.get(spcID).marker;
            } else {
                return null;
            }
        }
    }

    /**
     * A marker whose person the data controller no longer knows is reported as null, so
     * updateMarkerSnippet and processChannelActivity skip it.
     */
    public WaveMarker getWaveMarker(Marker marker) {
        WaveMarker waveMarker = mWaveMarkerMap.get(marker);
        if (waveMarker != null && waveMarker.getSystemPerson() == null) {
            waveMarker = null;
        }
        return waveMarker;
    }

    /**
     * Returns the live values view of the ConcurrentHashMap, so the lock covers only obtaining it;
     * iterating it later does not throw when entries are added or removed meanwhile.
     */
    public Collection<WaveMarker> getWaveMarkers() {
        synchronized (mSyncObject) {
            return mMarkersMap.values();
        }
    }

    /**
     * Overwrites any earlier entry for the same spcID in mMarkersMap, but an older Marker key in
     * mWaveMarkerMap is left alone, which is why every caller removes the old marker from both
     * maps first.
     */
    public void addMarkerToDataStructures(String spcID, Boolean self, Marker marker,
            WaveMarkerOptions options, long time) {
        WtcLog.info(TAG, "addMarkerToDataStructures: EP_SPC_ID=" + spcID + " self=" + self + " marker=" + marker + " options=" + options + " time=" + time);
        synchronized (mSyncObject) {
            WaveMarker waveMarker = new WaveMarker(self, marker, spcID, options, time);
            mMarkersMap.put(spcID, waveMarker);
            mWaveMarkerMap.put(marker, waveMarker);
        }
    }

    /**
     * Applies the stored options to the live marker: fills a missing icon from the person's state,
     * ages it by the stored time, moves the marker to the person's current location, refreshes the
     * snippet and rebuilds the stored MarkerOptions. A self marker with location services off is
     * removed instead.
     */
    private void updateMarker(WaveMarker waveMarker) {
        if (waveMarker != null) {
            Marker marker = waveMarker.getMarker();
            WSDKSystemPersonModel systemPerson = waveMarker.getSystemPerson();
            if (marker != null && systemPerson != null) {
                if (systemPerson.isSelf() &&
                        !mSession.getLocationManager().isLocationServicesEnabled()) {
                    removeSelfMarkerIfLocationDisabled();
                } else {
                    WtcClientEndpointLocation location;
                    MarkerOptions newMarkerOptions = new MarkerOptions();
                    WaveMarkerOptions waveMarkerOptions = waveMarker.getWaveMarkerOptions();

                    if(waveMarkerOptions.getBitmapDescriptor() == null) {
                        waveMarkerOptions.setBitmapDescriptor(getBitmap(systemPerson));
                    }

                    BitmapDescriptor descriptor = updateBitmapDescriptorIfNeeded(waveMarkerOptions.getBitmapDescriptor(),
                            waveMarker.getTime());
                    if (descriptor != null) {
                        waveMarkerOptions.setBitmapDescriptor(descriptor);
                    }

                    location = systemPerson.getLocation();
                    LatLng updatedPosition = new LatLng(location.getLatitude(), location.getLongitude());

                    // Read before the icon and position change so an info window that was open can
                    // be reopened afterwards.
                    boolean shouldShowInfoWindow = marker.isInfoWindowShown();

                    updateMarkerSnippet(marker);
                    logNullBitmapIfNeeded(waveMarkerOptions.getBitmapDescriptor(), 4);
                    if (waveMarkerOptions.getBitmapDescriptor() != null) {
                        try {
                            marker.setIcon(waveMarkerOptions.getBitmapDescriptor());
                            newMarkerOptions.icon(waveMarkerOptions.getBitmapDescriptor());
                        } catch (IllegalArgumentException e) {
                            WtcLog.info(TAG, "IllegalArgumentException=" + e.toString());
                        }
                        marker.setAnchor(0.5f, 0.5f);
                        marker.setPosition(updatedPosition);
                        // Uses the model's own isSpeaking flag, so the group channel activity
                        // filter of checkIfSystemPersonIsSpeaking is not applied here.
                        if (systemPerson.isSpeaking() || shouldShowInfoWindow) {
                            marker.showInfoWindow();
                        }
                    }

                    newMarkerOptions.position(updatedPosition);
                    newMarkerOptions.snippet(marker.getSnippet());
                    newMarkerOptions.anchor(0.5f, 0.5f);
                    newMarkerOptions.position(updatedPosition);

                    waveMarkerOptions.setMarkerOptions(newMarkerOptions);
                }
            }
        }
    }

    /**
     * callSite tells which caller logged: 1 comes from the two options builders and 4 from
     * updateMarker and updateMarkerIconForChannelActivity.
     */
    private void logNullBitmapIfNeeded(BitmapDescriptor bitmap, int callSite) {
        if (bitmap == null) {
            WtcLog.error(TAG, "addMarkerToMap() bitmap == null (10712) " + callSite);
        }
    }

    /**
     * Finds and updates the marker to the speaking or not speaking icon
     **/
    public void processChannelActivity(WSDKSystemPersonModel systemPerson, String endpointID, boolean speaking) {
        WtcLog.info("LOCATIONSTUFF", "findAndUpdateMarkerIcon: id=" + endpointID);

        // The marker is found through endpointID, while the icon choice uses the systemPerson
        // argument; the lookup and update hold mSyncObject, and getMarker takes the same lock
        // again, which Java allows because intrinsic locks are reentrant.
        WSDKSystemPersonModel updatingSystemPerson = mData.getSystemPersonByIdentifier(endpointID);

        if (updatingSystemPerson != null && updatingSystemPerson.getSystemPersonId() != null) {
            synchronized (mSyncObject) {
                Marker marker = getMarker(updatingSystemPerson.getSystemPersonId());
                if (marker != null) {
                    WaveMarker waveMarker = getWaveMarker(marker);
                    if (waveMarker != null) {
                        updateMarkerIconForChannelActivity(marker, waveMarker, systemPerson, speaking);
                    }
                }
            }
        }
    }

    /**
     * Checks if all markers are visible on the map
     *
     * @return Are all markers visible
     */
    public boolean allMarkersVisibleOnScreen() {
        // Returns false when there is no map, true when there are no markers, and false as soon as
        // one marker lies outside the visible bounds.
        if (mMap != null) {
            LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
            for (WaveMarker marker : getWaveMarkers()) {
                if (!bounds.contains(marker.getMarker().getPosition())) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Every marker in mMarkersMap gets the icon getBitmap derives from its person's current state,
     * so speaking and stale state are re-evaluated; entries whose person is gone are skipped and
     * the stored WaveMarkerOptions are left as they were.
     */
    public void resetMarkerIcons(Marker lastSelected) {
        // Set every marker's icon back to the one matching its system person's current state
        synchronized (mSyncObject) {
            for (WaveMarker thisWaveMarker : mMarkersMap.values()) {
                if (thisWaveMarker != null && thisWaveMarker.getSystemPerson() != null) {
                    BitmapDescriptor icon = getBitmap(thisWaveMarker.getSystemPerson());
                    if (icon != null) {
                        try {
                            thisWaveMarker.getMarker().setIcon(icon);
                        } catch (IllegalArgumentException e) {
                            WtcLog.warn(TAG, "resetMarkerIcons(): IllegalArgumentException e=" + e.toString());
                        }
                    }
                }
            }
        }
    }

    public boolean isMarkerMapEmpty() {
        synchronized (mSyncObject) {
            return mMarkersMap != null ? mMarkersMap.isEmpty() : false;
        }
    }

    /**
     * Chooses the speaking or not-speaking icon from the speaking argument, ages it by the
     * marker's stored time, and replaces the stored options with a new WaveMarkerOptions holding
     * that icon and the current position, even when the icon is null.
     */
    private void updateMarkerIconForChannelActivity(Marker marker, WaveMarker waveMarker,
            WSDKSystemPersonModel systemPerson, boolean speaking) {
        BitmapDescriptor bitmap;
        MarkerOptions markerOptions = new MarkerOptions();
        boolean shouldShowInfoWindow = false;

        if (speaking) {
            bitmap = getBitmapForSpeaking(systemPerson);
        } else {
            bitmap = getBitmapForNotSpeaking(systemPerson);
        }

        // For a self person both pickers return mIconSelf, which updateBitmapDescriptorIfNeeded
        // leaves unchanged.
        BitmapDescriptor descriptor = updateBitmapDescriptorIfNeeded(bitmap,
                waveMarker.getTime());
        if (descriptor != null) {
            bitmap = descriptor;
        }

        shouldShowInfoWindow = marker.isInfoWindowShown();

        updateMarkerSnippet(marker);
        markerOptions.snippet(marker.getSnippet());

        logNullBitmapIfNeeded(bitmap, 4);
        if (bitmap != null) {
            try {
                marker.setIcon(bitmap);
                markerOptions.icon(bitmap);
            } catch (Exception e) {
                WtcLog.info(TAG, "IllegalArgumentException=" + e.toString());
            }
            marker.setAnchor(0.5f, 0.5f);
            markerOptions.anchor(0.5f, 0.5f);
            if (systemPerson.isSpeaking() || shouldShowInfoWindow) {
                marker.showInfoWindow();
            }
        }
        markerOptions.position(marker.getPosition());
        waveMarker.setWaveMarkerOptions(new WaveMarkerOptions(markerOptions, bitmap));
    }

    /**
     * Self markers and fresh ones get no snippet, while stale ones show the time since the stored
     * time; staleness comes from the location state, but the minutes come from the marker's stored
     * time.
     */
    public void updateMarkerSnippet(Marker marker) {
        WaveMarker waveMarker = getWaveMarker(marker);

        if (waveMarker != null) {
            if (waveMarker.isSelf() == false && waveMarker.isOlderThan5min()) {
                marker.setSnippet(Utils.getDurationSinceSnippet(waveMarker.getMinutesSinceNow(),
                        mSession.getContext()));
            } else {
                marker.setSnippet(null);
            }
        } else {
            WtcLog.error(TAG, "Wave marker is null. Could not update snippet");
        }
    }

    // If the user has turned location off, we want to remove the self marker from the map
    private void removeSelfMarkerIfLocationDisabled() {

        // Rechecks the setting itself, so calling this while location services are on does
        // nothing.
        if (mData != null && mSession.getLocationManager() != null) {
            if (!mSession.getLocationManager().isLocationServicesEnabled()) {
                clearSystemPersonFromMapAndMarkerMaps(mData.getSelfSystemPerson());
                mSession.sendEmptyMessage(Messages.MAP_MARKERS_UPDATED);
            }
        }
    }

    /**
     * Returns the position of the first self marker met in the map's iteration order, or null when
     * there is none.
     */
    public LatLng getSelfMarkerLatLng() {
        for (String id : mMarkersMap.keySet()) {
            WaveMarker waveMarker = mMarkersMap.get(id);
            if (waveMarker.isSelf()) {
                return waveMarker.getMarker().getPosition();
            }
        }
        return null;
    }

    // Priority for this selector:
    //   Self, Speaking, Older5Min
    private BitmapDescriptor getBitmap(WSDKSystemPersonModel systemPersonModel) {
        if (systemPersonModel == null) {
            return null;
        }

        if (shouldReturnSelfIcon(systemPersonModel)) {
            return mIconSelf;
        }

        boolean speaking = checkIfSystemPersonIsSpeaking(systemPersonModel);

        // For a person who is not self, getLocation() must be non-null here; staleness is read
        // from the location state, not from any stored time.
        boolean isOlder5Min = (systemPersonModel.getLocation().getStateOfLocation() ==
                WtcClientEndpointLocation.LocationState.Older5Min) ? true : false;

        // Example: speaking and stale gives mIconSpeakingOver5Min, speaking and fresh gives
        // mIconSpeaking, and neither gives mIconPin.
        return speaking ?
                isOlder5Min ? mIconSpeakingOver5Min : mIconSpeaking :
                isOlder5Min ? mIconPinOver5Min : mIconPin;
    }

    // Priority for this selector:
    //   Self, Older5Min
    private BitmapDescriptor getBitmapForNotSpeaking(WSDKSystemPersonModel systemPersonModel) {
        if (systemPersonModel == null) {
            return null;
        }

        if (shouldReturnSelfIcon(systemPersonModel)) {
            return mIconSelf;
        }

        // The speaking state is not read here; the caller has already decided the person is not
        // speaking.
        boolean isOlder5Min = (systemPersonModel.getLocation().getStateOfLocation() ==
                WtcClientEndpointLocation.LocationState.Older5Min) ? true : false;

        return isOlder5Min ? mIconPinOver5Min : mIconPin;
    }

    // Priority for this selector:
    //   Self, Older5Min
    private BitmapDescriptor getBitmapForSpeaking(WSDKSystemPersonModel systemPersonModel) {
        if (systemPersonModel == null) {
            return null;
        }

        if (shouldReturnSelfIcon(systemPersonModel)) {
            return mIconSelf;
        }

        // The speaking state is not read here; the caller has already decided the person is
        // speaking.
        boolean isOlder5Min = (systemPersonModel.getLocation().getStateOfLocation() ==
                WtcClientEndpointLocation.LocationState.Older5Min) ? true : false;

        return isOlder5Min ? mIconSpeakingOver5Min : mIconSpeaking;
    }

    /**
     * Self is decided by the model's own flag, not by comparing IDs with the data controller's
     * self person as addSingleMarkerLocationUpdateToMap does.
     */
    private boolean shouldReturnSelfIcon(WSDKSystemPersonModel systemPersonModel) {
        return systemPersonModel.isSelf();
    }

}
