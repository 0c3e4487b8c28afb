/*
 * Shows a Google map of people's location markers, either for a group or for one person's
 * endpoints, depending on a boolean in the fragment arguments. onCreateView gets the session, data
 * controller and preferences from the application and resolves the renderable. The asynchronous
 * onMapReady callback then configures the map and loads markers through a MarkerManager. Two
 * toggle buttons, taken from the enclosing layout, either fit all markers or follow the self
 * marker, and their state is kept in preferences separately for group and endpoint mode. Session
 * messages arrive through a weak-reference handler that is attached on resume and detached on
 * pause. The initialLoad flag, raised on pause and cleared by the first camera-idle event, decides
 * whether markers are reloaded and whether the saved camera is restored or the current one is
 * saved.
 */
package com.zalvidor.wave;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.zalvidor.wave.data.Preferences;
import com.zalvidor.wave.location.MarkerManager;
import com.zalvidor.wave.thinclient.WaveLocationManager;
import com.zalvidor.wave.thinclient.WtcClientEndpointLocation;
import com.zalvidor.wave.thinclient.WtcWeakReferenceHandler;
import com.zalvidor.wave.thinclient.data.WSDKDataController;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.model.WSDKPersonModel;
import com.zalvidor.wave.thinclient.model.WSDKRenderable;
import com.zalvidor.wave.thinclient.model.WSDKSystemPersonModel;
import com.zalvidor.wave.thinclient.protocol.WtcpConstants;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelActivity;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointInfo;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointInfoList;
import com.zalvidor.wave.thinclient.session.WaveSessionController;
import com.zalvidor.wave.thinclient.session.WaveSessionController.Messages;
import com.zalvidor.wave.thinclient.session.WaveSessionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentMap extends SupportMapFragment implements GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    /**
     * Tag to identify the fragment as part of the fragment manager
     */
    public static final String FRAGMENT_TAG = "MAP";
    /**
     * Tag for logs and debugging
     */
    private static final String TAG = FragmentMap.class.getName();
    /**
     * Map center
     */
    private static final double MAP_AMERICA_LAT = 39.828127;
    /**
     * Map center
     */
    private static final double MAP_AMERICA_LONG = -98.579404;
    /**
     * Sensitivity for detecting a user is at the same map coordinate
     */
    private static final double MAP_LOCATION_EPSILON = 0.1;
    /**
     * Highest zoom the fragment moves to, both when fitting all markers and when centering on the
     * self marker.
     */
    private static final float MAP_TARGET_ZOOM_LEVEL_MAX = 16;
    /**
     * Padding in pixels passed to newLatLngBounds, so edge markers are not drawn at the very
     * border of the map.
     */
    private static final int MAP_PADDING = 200;
    /**
     * Holds the fragment through a weak reference and forwards session messages to handleMessage;
     * it is attached to the session in setupFragment and onResume and detached in onPause.
     */
    private final WtcWeakReferenceHandler<FragmentMap> mHandler;
    /**
     * Lock shared by moveMapToInitialLocation and moveMapToSingleLocation around their camera
     * moves.
     */
    private final Object mSyncObject;
    /**
     * True until the first camera-idle event after the map is ready or resumed; onPause sets it
     * back to true, so markers reload and the saved camera is restored on return.
     */
    boolean initialLoad = true;
    /**
     * Marker whose info window onMarkerClick last opened, or null when none is open.
     */
    Marker lastOpened = null;
    /**
     * Injected data objects
     */
    protected WaveSessionController mSession;
    protected Preferences mPreferences;
    protected WaveLocationManager mLocationManager;
    /**
     * Google map
     */
    private GoogleMap mMap;
    /**
     * Button for centering the map on the users location
     */
    private ToggleButton mMyLocationButton;
    /**
     * Button for centering the map so all team members are visible
     */
    private ToggleButton mShowAllMapPinsButton;
    /**
     * Looked up from the enclosing layout; when it or mPrivateCallBackground is visible,
     * renderMapButton hides the toggle buttons.
     */
    private ImageButton mBigPttBtn;
    private View mPrivateCallBackground;
    /**
     * Data object
     */
    private WSDKDataController mData;
    /**
     * Renderable base class for populating the map objects and it's options
     */
    private WSDKRenderable mRenderable;
    /**
     * Created lazily once mMap exists and reused across resumes; onDestroy drops it.
     */
    private MarkerManager mMarkerManager;
    /**
     * Identifier for the group if a channel
     */
    private String mId;
    /**
     * Determines if this is an entity or group map
     */
    private boolean isGroup;

    /**
     * Constructor for initially loading the map fragment object
     */
    public FragmentMap() {
        // The map arrives later through onMapReady, so mMap stays null until then, which is why
        // the other methods check it before use.
        getMapAsync(this);

        mHandler = new WtcWeakReferenceHandler<FragmentMap>(this) {
            @Override
            protected void handleMessage(FragmentMap reference, Message msg) {
                reference.handleMessage(msg);
            }
        };

        // Plain monitor object; it guards no fields of its own.
        mSyncObject = new Object();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
            Bundle bundle) {
        // Must run before setupFragment, which reads from mData, which is set here.
        setupApplication();

        // The arguments bundle must be present, because setupFragment reads its keys without a
        // null check.
        setupFragment(this.getArguments());

        return super.onCreateView(layoutInflater, viewGroup, bundle);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        mMap.setOnCameraIdleListener(this);
        mMap.setOnCameraMoveStartedListener(this);
        mMap.setOnInfoWindowClickListener(this);
        mMap.setOnMarkerClickListener(this);
        // Map type and traffic overlay come from mPreferences, which setupApplication assigns in
        // onCreateView.
        mMap.setMapType(mPreferences.getMapType());
        mMap.setTrafficEnabled(mPreferences.getTrafficOverlay());
        // The built-in toolbar, zoom and my-location controls are switched off; the fragment's own
        // toggle buttons do the centering.
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        if (initialLoad) {
            // Load the markers once the map is available
            initializeMapData();
        }
    }

    /**
     * Collects the people to show and passes them to the marker manager, then renders the buttons;
     * it does nothing while the map is not ready.
     */
    private void initializeMapData() {

        if (mMap != null) {

            if (mMarkerManager == null) {
                mMarkerManager = new MarkerManager(mSession, mMap, mRenderable);
            }

            ArrayList<WSDKSystemPersonModel> mapValues = new ArrayList<>();

            // Group mode shows the group's actionable people and expects a group to exist for mId.
            // Endpoint mode shows self plus every system person that shares the renderable's
            // username.
            if (isGroup) {
                mapValues = mData.getGroupByIdentifier(mId).getActionablePeople();
            } else {
                // Add self person to map view
                WSDKSystemPersonModel selfSystemPerson = mData.getSelfSystemPerson();
                // Self is added only when it has a username.
                if (selfSystemPerson != null && selfSystemPerson.getUsername() != null) {
                    mapValues.add(selfSystemPerson);
                }

                // Add system people with the same username to map view.
                List<WSDKSystemPersonModel> systemPeople = mData.getSystemPeopleByUsername(
                        ((WSDKSystemPersonModel) mRenderable).getUsername());
                for (WSDKSystemPersonModel sp : systemPeople) {
                    if (sp != null) {
                        mapValues.add(sp);
                    }
                }
            }

            // The group getter may return null or an empty list; marker initialization is then
            // skipped, but setup still runs below.
            if (mapValues != null && mapValues.size() > 0 && mMarkerManager != null) {
                mMarkerManager.initializeMapMarkers(mapValues);
            }

            if (mMarkerManager != null) {
                mMarkerManager.setup();
            }

            renderMapButtons();
        }
    }

    @Override
    public void onCameraIdle() {
        // On the first idle after loading, the saved camera for the current mode is restored, then
        // the checked toggle is applied on top. Show-all takes precedence over my-location.
        if (initialLoad) {
            initialLoad = false;

            renderMapButtons();

            CameraPosition cp;
            if (isGroup) {
                cp = mPreferences.getLastChannelMapCameraLocation();
            } else {
                cp = mPreferences.getLastEndpointMapCameraLocation();
            }

            // With no saved position, the camera stays wherever moveMapToInitialLocation or the
            // map left it.
            if ( cp != null ) {
                CameraPosition.Builder builder = new CameraPosition.Builder(cp);
                mMap.moveCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
            }

            // In group mode the toggles are applied only when a session exists; endpoint mode
            // applies them unconditionally.
            if (isGroup && mSession != null) {
                if (mShowAllMapPinsButton.isChecked()) {
                    moveMapToShowAllMarkers();
                } else if (mMyLocationButton.isChecked()) {
                    moveMapToSingleLocation();
                }
            } else if (!isGroup) {
                if (mShowAllMapPinsButton.isChecked()) {
                    moveMapToShowAllMarkers();
                } else if (mMyLocationButton.isChecked()) {
                    moveMapToSingleLocation();
                }
            }
        } else if (mMap.getCameraPosition() != null) {

            // Every later idle saves the current target, zoom, tilt and bearing for the current
            // mode. For example, after the user pans and stops, that view is restored on the next
            // initial load.
            CameraPosition cp = mMap.getCameraPosition();

            if (isGroup) {
                mPreferences.setLastChannelMapCameraLocation(new CameraPosition(
                        new LatLng(cp.target.latitude, cp.target.longitude),
                        cp.zoom, cp.tilt, cp.bearing));
            } else {
                mPreferences.setLastEndpointMapCameraLocation(new CameraPosition(
                        new LatLng(cp.target.latitude, cp.target.longitude),
                        cp.zoom, cp.tilt, cp.bearing));
            }
        }
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Only user gestures and map UI animations clear the toggles. Camera moves made by this
        // code through moveCamera report a developer animation, so they leave the toggles checked.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE
                || reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {

            mShowAllMapPinsButton.setChecked(false);
            mMyLocationButton.setChecked(false);

            if (isGroup) {
                mPreferences.setChannelWorldButtonChecked(false);
                mPreferences.setChannelSelfButtonChecked(false);
            } else {
                mPreferences.setEndpointWorldButtonChecked(false);
                mPreferences.setEndpointSelfButtonChecked(false);
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Close the previously opened info window; clicking the same marker again just closes it.
        if (lastOpened != null) {
            lastOpened.hideInfoWindow();
            if (lastOpened.equals(marker)) {
                // if the same marker, treat this as though the close button was selected
                lastOpened = null;
                // Returning true consumes the event.
                return true;
            }
        }

        // The snippet is refreshed each time, so the info window shows current data rather than
        // the text it had when the marker was created.
        mMarkerManager.updateMarkerSnippet(marker);
        // Because true is returned, the map does not apply its default of also centering on the
        // marker.
        marker.showInfoWindow();
        lastOpened = marker;
        // Returning true consumes the event.
        return true;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        marker.hideInfoWindow();
    }

    public void onInfoWindowLongClick(Marker marker) {

        marker.hideInfoWindow();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The toggle buttons live in the grandparent RelativeLayout, outside the map fragment's
        // own view. The method returns without finding them when the view has no parent.
        super.onViewCreated(view, savedInstanceState);

        ViewParent vp = view.getParent();
        if (vp == null) {
            return;
        }
        vp = vp.getParent();
        if (vp != null && vp instanceof RelativeLayout) {
            // Show-all starts checked and my-location unchecked; renderMapButtons later overwrites
            // both from preferences.
            mShowAllMapPinsButton = (ToggleButton) ((RelativeLayout) vp).findViewById(
                    R.id.togglebutton_eventfragment_show_all_map_pins);
            if (mShowAllMapPinsButton != null) {
                mShowAllMapPinsButton.setChecked(true);
                mShowAllMapPinsButton.setVisibility(View.VISIBLE);
                mShowAllMapPinsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Checking show-all fits the markers, while unchecking it moves nothing.
                        // Either way my-location is cleared, and the new show-all state is saved
                        // for the current mode.
                        if (mShowAllMapPinsButton.isChecked()) {
                            moveMapToShowAllMarkers();
                        }
                        mMyLocationButton.setChecked(false);

                        if (isGroup) {
                            mPreferences.setChannelWorldButtonChecked(
                                    mShowAllMapPinsButton.isChecked());
                            mPreferences.setChannelSelfButtonChecked(false);
                        } else {
                            mPreferences.setEndpointWorldButtonChecked(
                                    mShowAllMapPinsButton.isChecked());
                            mPreferences.setEndpointSelfButtonChecked(false);
                        }
                    }
                });
            }
            mMyLocationButton = (ToggleButton) ((RelativeLayout) vp).findViewById(
                    R.id.togglebutton_eventfragment_my_location_button);
            if (mMyLocationButton != null) {
                mMyLocationButton.setChecked(false);
                mMyLocationButton.setVisibility(View.VISIBLE);
                mMyLocationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The camera moves only when a self location is known, but the preference
                        // still records the checked state, so a later location change can follow
                        // it.
                        boolean haveSelfLocation =
                                mData != null && mData.getSelfSystemPerson() != null
                                        && mData.getSelfSystemPerson().getLocation() != null;
                        if (mMyLocationButton.isChecked() && haveSelfLocation) {
                            moveMapToSingleLocation();
                        }
                        mShowAllMapPinsButton.setChecked(false);
                        if (isGroup) {
                            mPreferences.setChannelWorldButtonChecked(false);
                            mPreferences.setChannelSelfButtonChecked(
                                    mMyLocationButton.isChecked());
                        } else {
                            mPreferences.setEndpointWorldButtonChecked(false);
                            mPreferences.setEndpointSelfButtonChecked(
                                    mMyLocationButton.isChecked());
                        }
                    }
                });
            }
            // Both views are read by renderMapButton to decide whether the toggles are visible.
            mBigPttBtn = (ImageButton) ((RelativeLayout) vp).findViewById(
                    R.id.imagebutton_eventfragment_big_ptt_btn);
            mPrivateCallBackground =
                    ((RelativeLayout) vp).findViewById(R.id.eventfragment_privatecall_bg);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mSession != null) {
            mSession.attach(mHandler);
            // Sharing is started here at the map's request interval only when the location-sharing
            // preference is off. onDestroy stops it under the same condition.
            if (!mPreferences.getLocationSharingEnabled()) {
                mSession.locationSharingStart(
                        getResources().getInteger(R.integer.map_request_location_interval));
            }
        }

        // Re-enables the marker manager after onPause paused it.
        if (mMarkerManager != null) {
            mMarkerManager.setup();
        }

        // initialLoad is true after any onPause, so markers are rebuilt for data that changed
        // while paused.
        if (initialLoad) {
            // Reload the markers when coming back from the background
            initializeMapData();
        }
        // Shows the continental view when there are no markers, or fits all of them otherwise. The
        // first camera-idle event may then replace this with the saved position.
        moveMapToInitialLocation();
        if (mMap != null) {
            mMap.setOnCameraIdleListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Makes the next resume reload markers, and makes the next camera idle restore the saved
        // camera rather than save it.
        initialLoad = true;

        if (mSession != null) {
            // No session messages are handled while paused.
            mSession.detach(mHandler);
        }

        if (mMarkerManager != null) {
            mMarkerManager.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops location sharing only under the same preference condition that onResume used to
        // start it.
        if (mPreferences != null && !mPreferences.getLocationSharingEnabled()) {
            mSession.locationSharingStop();
        }
        if (mMarkerManager != null) {
            mMarkerManager = null;
        }
        // Leaves the shared toggle buttons invisible once the map is gone.
        hideMapButtons();

    }

    /**
     * Expects the hosting activity's application to be ApplicationWave and its preferences object
     * to be a Preferences.
     */
    private void setupApplication() {
        final ApplicationWave app = (ApplicationWave) getActivity().getApplication();
        mSession = app.getSession();
        mData = mSession.getDataController();
        mPreferences = (Preferences) mSession.getPreferences();
        mLocationManager = mSession.getLocationManager();
    }

    /**
     * Reads the mode and identifier from the arguments, then resolves the group or person to
     * render.
     */
    private void setupFragment(Bundle bundle) {
        // false = entity, true = group
        isGroup = bundle.getBoolean("home group");

        if (isGroup) {
            mId = bundle.getString("group id");
            mRenderable = mData.getGroupByIdentifier(mId);
        } else {
            mId = bundle.getString("home group or person id");
            mRenderable = mData.getSystemPersonByIdentifier(mId);
            // A person unknown to the data controller is built from the bundle's name, username,
            // phone number and location extras, so an endpoint map can still be shown.
            if (mRenderable == null) {
                String displayName = bundle.getString("name");
                String username = bundle.getString("username");
                String phoneNumber = bundle.getString("phone number");
                WtcClientEndpointLocation location =
                        (WtcClientEndpointLocation) bundle.getParcelable("location extra");

                mRenderable =
                        new WSDKSystemPersonModel(mId, null, displayName, phoneNumber, null,
                                username, location, false);
            }
        }

        // Attaching here lets messages arrive before onResume runs.
        if (mSession != null) {
            mSession.attach(mHandler);
        }
    }

    /**
     * Does nothing before the marker manager exists; the empty check and the camera move run under
     * mSyncObject.
     */
    protected void moveMapToInitialLocation() {
        if (mMarkerManager != null) {
            synchronized (mSyncObject) {
                if (mMarkerManager.isMarkerMapEmpty()) {
                    centerMapInAmerica();
                } else {
                    moveMapToShowAllMarkers();
                }
            }
        }
    }

    private void centerMapInAmerica() {
        if (mMap != null) {
            LatLng centerOfAmerica = new LatLng(MAP_AMERICA_LAT, MAP_AMERICA_LONG);
            // Zoom level 3 over the fixed center coordinates gives a continent-wide view.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centerOfAmerica, 3));
        }
    }

    /**
     * Moves only when there are markers and at least one lies off screen, so an already-fitting
     * view is left untouched.
     */
    protected void moveMapToShowAllMarkers() {
        if (mMarkerManager != null && mMarkerManager.getWaveMarkers().size() > 0 && !mMarkerManager
                .allMarkersVisibleOnScreen()) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (MarkerManager.WaveMarker waveMarker : mMarkerManager.getWaveMarkers()) {
                builder.include(waveMarker.getMarker().getPosition());
            }
            try {
                // build() throws IllegalStateException when no point was included, and moveCamera
                // with newLatLngBounds also throws it before the map has been laid out. Both end
                // in the catch below, which only logs.
                LatLngBounds bounds = builder.build();

                if (!mMarkerManager.allMarkersVisibleOnScreen()) {
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, MAP_PADDING);
                    mMap.moveCamera(cu);
                    // Fitting very close markers, or a single one, can zoom in past the limit. For
                    // example, a fit that yields zoom 19 is clamped back to 16.
                    float currentZoom = mMap.getCameraPosition().zoom;
                    if (currentZoom > MAP_TARGET_ZOOM_LEVEL_MAX) {
                        cu = CameraUpdateFactory.zoomTo(MAP_TARGET_ZOOM_LEVEL_MAX);
                        mMap.moveCamera(cu);
                    }
                }
            } catch (IllegalStateException ise) {
                WtcLog.info(TAG, "moveMapToShowAllMarkers() - IllegalStateException:no included points");
            }
        }
    }

    public void moveMapToSingleLocation() {
        if (mMap != null) {
            // Only the self marker's position is used; with none known the camera stays put.
            LatLng latlng = mMarkerManager.getSelfMarkerLatLng();
            if (latlng != null) {
                synchronized (mSyncObject) {
                    CameraPosition position =
                            new CameraPosition.Builder().target(latlng)
                                    .zoom(MAP_TARGET_ZOOM_LEVEL_MAX).build();
                    // Skips the move when the camera target already lies within 1e-05 degrees in
                    // both axes. For example, 39.828127 against 39.828130 differs by 0.000003, so
                    // neither the position nor the user's zoom is changed.
                    if (Math.abs(
                            mMap.getCameraPosition().target.latitude - position.target.latitude)
                            > 1e-05 || Math.abs(
                            mMap.getCameraPosition().target.longitude
                                    - position.target.longitude) > 1e-05) {
                        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
                    }
                }
            }
        }
    }

    /**
     * Runs on the handler's thread for each message the attached session sends.
     */
    private void handleMessage(Message msg) {
        switch (msg.what) {
            // Group mode handles only activity for the channel whose unique id equals mId,
            // ignoring case; endpoint mode handles activity from every channel.
            case Messages.CHANNEL_ACTIVITY:
                WaveSessionEvent.WaveSessionEventChannelActivity sessionEvent =
                        (WaveSessionEvent.WaveSessionEventChannelActivity) msg.obj;
                if (isGroup) {
                    if (sessionEvent != null && sessionEvent.mChannel != null
                            && sessionEvent.mChannel.getIdUnique() != null && sessionEvent.mChannel
                            .getIdUnique().equalsIgnoreCase(mId)) {

                        WtcpChannelActivity channelActivity = sessionEvent.mChannelActivity;
                        WtcpEndpointInfoList endpointInfoList = channelActivity.activityEndpoints;
                        // Turns the endpoint enumeration into a list for processChannelActivity.
                        List<WtcpEndpointInfo> list = Collections.list(endpointInfoList.elements());
                        processChannelActivity(list);
                    }
                } else {

                    WtcpChannelActivity channelActivity = sessionEvent.mChannelActivity;
                    WtcpEndpointInfoList endpointInfoList = channelActivity.activityEndpoints;
                    List<WtcpEndpointInfo> list = Collections.list(endpointInfoList.elements());
                    processChannelActivity(list);
                }
                break;

            // Only a change to the self person matters here: the buttons are re-rendered, and the
            // camera follows if my-location is checked.
            case Messages.DATA_CONTROLLER_LOCATION_CHANGED:

                if (msg.obj != null) {
                    boolean isSelf = false;
                    if (msg.obj instanceof WSDKPersonModel) {
                        WSDKPersonModel person = (WSDKPersonModel) msg.obj;
                        isSelf = person.isSelf();
                    } else if (msg.obj instanceof WSDKSystemPersonModel) {
                        WSDKSystemPersonModel systemPersonModel = (WSDKSystemPersonModel) msg.obj;
                        isSelf = systemPersonModel.isSelf();
                    }

                    if (isSelf) {
                        renderMapButtons();
                        if (mMyLocationButton.isChecked()) {
                            moveMapToSingleLocation();
                        }
                    }
                }
                break;

            // Re-fits the markers after they change, but only while show-all is checked and at
            // least one marker exists.
            case Messages.MAP_MARKERS_UPDATED:

                if (mShowAllMapPinsButton.isChecked() && mMarkerManager != null
                        && mMarkerManager.getWaveMarkers().size() > 0) {
                    moveMapToShowAllMarkers();
                }

                break;

            // renderMapButtons restores the toggle states; showMapButtons then makes the toggles
            // visible again, which rendering alone does not do.
            case Messages.PRIVATE_CALL_HANGUP:
                renderMapButtons();
                showMapButtons();
                break;
            // Clears the self preference for both modes, then dims the my-location button to 0.4
            // alpha and makes it unclickable.
            case Messages.LOCATION_SHUTOFF:
                // turn off and disable the location button
                mPreferences.setEndpointSelfButtonChecked(false);
                mPreferences.setChannelSelfButtonChecked(false);
                mMyLocationButton.setChecked(false);
                mMyLocationButton.setAlpha(0.4f);
                mMyLocationButton.setClickable(false);
                break;
            default:
                break;
        }
    }

    /**
     * Outside a private call, sets the toggles' checked state from the current mode's preferences,
     * but leaves their visibility unchanged. During a private call, or with no session or
     * push-to-talk manager, it hides them instead.
     */
    public void renderMapButtons() {
        if (mSession != null && mSession.getPushToTalkManager() != null && !mSession
                .getPushToTalkManager().getIsInPrivateCall()) {
            final Preferences prefs = mPreferences;
            boolean myLocationButtonSelectedPref;
            if (isGroup) {
                myLocationButtonSelectedPref = prefs.getChannelSelfButtonChecked();
            } else {
                myLocationButtonSelectedPref = prefs.getEndpointSelfButtonChecked();
            }

            boolean haveSelfLocation = mData.getSelfSystemPerson() != null
                    && mData.getSelfSystemPerson().getLocation() != null;
            // My-location is usable only when a self location exists and push-to-talk is not
            // pressed; otherwise it is unchecked and dimmed.
            boolean myLocationButtonClickable =
                    mMyLocationButton != null && haveSelfLocation && !mSession.getPushToTalkManager()
                            .isPTTPressed();
            boolean mShowAllMapPinsSelectedPref;
            if (isGroup) {
                mShowAllMapPinsSelectedPref = prefs.getChannelWorldButtonChecked();
            } else {
                mShowAllMapPinsSelectedPref = prefs.getEndpointWorldButtonChecked();
            }

            if (myLocationButtonClickable) {
                mMyLocationButton.setClickable(true);
                mMyLocationButton.setAlpha(1);
                mMyLocationButton.setChecked(myLocationButtonSelectedPref);
            } else {
                mMyLocationButton.setChecked(false);
                mMyLocationButton.setAlpha(0.4f);
                mMyLocationButton.setClickable(false);
            }

            // Show-all is always made clickable here, whatever the push-to-talk state.
            mShowAllMapPinsButton.setClickable(true);
            mShowAllMapPinsButton.setChecked(mShowAllMapPinsSelectedPref);
        } else {
            hideMapButtons();
        }
    }

    /**
     * A button is clickable only when requested and push-to-talk is not pressed. It is hidden
     * while the big push-to-talk button or the private-call background is visible, and drawn at
     * 0.4 alpha when not clickable.
     */
    private void renderMapButton(ToggleButton toggleButton, boolean isClickable) {
        if (toggleButton != null) {
            isClickable = isClickable & !mSession.getPushToTalkManager().isPTTPressed();
            toggleButton.setVisibility(
                    mBigPttBtn.getVisibility() == View.VISIBLE || mPrivateCallBackground
                            .getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            toggleButton.setAlpha(isClickable ? 1 : 0.4f);
            toggleButton.setClickable(isClickable);
        }
    }

    /**
     * INVISIBLE rather than GONE, so the surrounding layout keeps its space.
     */
    public void hideMapButtons() {
        if (mMyLocationButton != null) {
            mMyLocationButton.setVisibility(View.INVISIBLE);
        }
        if (mShowAllMapPinsButton != null) {
            mShowAllMapPinsButton.setVisibility(View.INVISIBLE);
        }
    }

    public void showMapButtons() {
        if (mMyLocationButton != null) {
            mMyLocationButton.setVisibility(View.VISIBLE);
        }
        if (mShowAllMapPinsButton != null) {
            mShowAllMapPinsButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For each endpoint in the activity list, the speaking flag is recorded on the person and
     * passed to the marker manager. Endpoints that are not found or have no location are logged
     * and skipped.
     */
    private void processChannelActivity(List<WtcpEndpointInfo> list) {
        for (WtcpEndpointInfo endpointInfo : list) {
            WSDKSystemPersonModel endpoint =
                    mData.getSystemPersonByIdentifier(endpointInfo.getId());

            if (endpoint != null && endpoint.getLocation() != null && mMarkerManager != null) {
                if (!WtcpConstants.WtcpEndpointFlags.isSpeaking(endpointInfo.getFlags())) {
                    WtcLog.info(TAG, "HandleMessage(CHANNEL_ACTIVITY): RemoveMarker: id==" +
                            endpointInfo.getId());
                    endpoint.setIsSpeaking(false);
                    mMarkerManager.processChannelActivity(endpoint, endpointInfo.getId(), false);
                } else if (WtcpConstants.WtcpEndpointFlags.isSpeaking(endpointInfo.getFlags())) {
                    WtcLog.info(TAG, "HandleMessage(CHANNEL_ACTIVITY): AddMarker: id==" +
                            endpointInfo.getId());
                    endpoint.setIsSpeaking(true);
                    mMarkerManager.processChannelActivity(endpoint, endpointInfo.getId(), true);
                }
            } else if (endpoint == null) {
                WtcLog.info(TAG, "HandleMessage(CHANNEL_ACTIVITY): endpoint==null");
            } else if (endpoint.getLocation() == null) {
                WtcLog.info(TAG, "HandleMessage(CHANNEL_ACTIVITY): location==null");
            }
        }
    }

    /**
     * Applies the same flag to both toggles and to the map's scroll and zoom gestures, so the map
     * cannot be panned or zoomed while the buttons are locked.
     */
    public void setMapButtonClickability(boolean isClickable) {
        renderMapButton(mMyLocationButton, isClickable);
        renderMapButton(mShowAllMapPinsButton, isClickable);
        if (mMap != null) {
            mMap.getUiSettings().setScrollGesturesEnabled(isClickable);
            mMap.getUiSettings().setZoomGesturesEnabled(isClickable);
        }
    }
}
