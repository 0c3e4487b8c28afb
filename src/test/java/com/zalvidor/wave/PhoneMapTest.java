/*
 * Drives the group map from sign-in to tapping markers. boot() starts the server, registers an
 * enabled Play services package and an enabled GPS provider, then signs in a second peer that
 * filters for location properties and activates channel 1. The test turns sharing on through the
 * real settings screen, feeds a simulated fix, and waits until the peer receives it. It then sends
 * the peer's own location and waits until the app's data controller holds it. Only after both
 * locations have arrived does it open the map and tap each marker's projected point; stop()
 * disconnects the peer before stopping the server.
 */
package com.zalvidor.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.zalvidor.wave.data.Preferences;
import com.zalvidor.wave.settings.ActivitySettings;
import com.zalvidor.wave.stubs.server.PttServer;
import com.zalvidor.wave.thinclient.model.WSDKSystemPersonModel;
import com.zalvidor.wave.thinclient.session.WaveSessionController;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointProperties;
import com.zalvidor.wave.thinclient.protocol.types.WtcpKeyValueList;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The map of a group's member locations. Alice turns location sharing on in the settings, her location (from the
 * host's location provider) goes to the server and on to Bob, Bob shares his, and the group's map shows both.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi") // a phone's screen: the map keeps 200 px clear around its markers
public class PhoneMapTest {

	/**
	 * Started in boot() and stopped in stop(), so every test gets a fresh server.
	 */
	private PttServer server;
	/**
	 * Second participant, driven through its protocol stack rather than the screens; it must be
	 * signed in before alice so it receives her updates.
	 */
	private Peer bob;

	@Before
	public void boot() throws Exception {
		server = AppHost.boot();
		// The host's part: the Google Play services app is installed and a location provider is on.
		PackageInfo gms = new PackageInfo();
		// Registers an enabled package under the Play services name in the shadow package manager,
		// so code that checks for it finds it installed.
		gms.packageName = "com.google.android.gms";
		gms.applicationInfo = new ApplicationInfo();
		gms.applicationInfo.packageName = gms.packageName;
		gms.applicationInfo.enabled = true;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
		// GPS is the provider that the simulated fix in the test is created for.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		bob = Peer.signIn(server, "bob", "bob1");
		// The filter includes LOC, the key the test's receive loop waits for in alice's endpoint
		// properties.
		bob.stack.sendEndpointPropertyFilterSet(1, "%EP_SPC_ID;UN;N;CallAlias;D;LOC");
		bob.activate(1);
	}

	@After
	public void stop() {
		// The peer disconnects first so its stack is not left talking to a stopped server.
		bob.stack.disconnect();
		server.stop();
	}

	@Test
	public void mapShowsMarkersAtTheMembersSharedLocations() throws Exception {
		ActivityHome home = AppHost.signInToHome(server, "alice", "alice1");
		// Final so the anonymous Callable below can read it.
		final WaveSessionController session = ((ApplicationWave) home.getApplication()).getSession();
		// Sharing must be on before the fix is simulated, or the app is not listening for it.
		shareLocationInSettings(home);

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(47.6205);
		here.setLongitude(-122.3493);
		// A current timestamp, so the fix is not treated as stale.
		here.setTime(System.currentTimeMillis());
		shadowOf(locationManager()).simulateLocation(here);
		WtcpEndpointProperties alice;
		// Bob can receive alice's properties more than once, for example before any fix, with LOC
		// missing or empty; the loop skips those until one carries a value.
		do {
			alice = (WtcpEndpointProperties) bob.await("EndpointProperties")[0];
		} while (!alice.properties.containsKey("LOC") || alice.properties.get("LOC").isEmpty());
		// The surrounding commas make this an exact field match: "la=47.62051" would fail, because
		// ",la=47.6205,lo=" requires the comma right after the last digit.
		assertTrue(alice.properties.get("LOC"), alice.properties.get("LOC").contains(",la=47.6205,lo=-122.3493,"));

		// Fourteen-digit timestamp in GMT, the t field of the LOC value.
		SimpleDateFormat gmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		WtcpKeyValueList loc = new WtcpKeyValueList(); // Bob's phone shares where he is, in the same form
		loc.put("LOC", "t=" + gmt.format(new Date()) + ",la=47.6097,lo=-122.3331,a=0.0,v=0.0,h=0.0");
		bob.stack.sendEndpointPropertiesSet(loc);
		// The markers are built from the data controller's people, so the map must not open before
		// bob's location is stored there.
		AppHost.idleUntil("Bob's location at the app", 10000, new Callable<Boolean>() {
			public Boolean call() {
				WSDKSystemPersonModel p = session.getDataController().getSystemPersonByIdentifier("bob");
				return p != null && p.getLocation() != null;
			}
		});

		AppHost.openGroup(home, "All Hands");
		home.findViewById(R.id.button_eventfragment_mapbutton).performClick();
		// Lets the map fragment's transaction and layout complete.
		AppHost.idleFor(1000);
		// The map fragment is nested: a child of the EVENT_GROUP fragment, under the tag MAP.
		final FragmentMap map = (FragmentMap) home.getSupportFragmentManager().findFragmentByTag("EVENT_GROUP")
				.getChildFragmentManager().findFragmentByTag("MAP");
		// One-element array so the anonymous callback can hand the map out.
		final GoogleMap[] googleMap = new GoogleMap[1];
		map.getMapAsync(new OnMapReadyCallback() {
			public void onMapReady(GoogleMap m) {
				googleMap[0] = m;
			}
		});
		// The ready callback runs while idling; without this, googleMap[0] would still be null in
		// tapAt.
		AppHost.idleFor(500);
		assertEquals("Bob Baker", tapAt(map, googleMap[0], new LatLng(47.6097, -122.3331)));
		assertEquals("Alice Archer", tapAt(map, googleMap[0], new LatLng(47.6205, -122.3493)));

		// the user unchecks "show all": the choice is kept for the next time the map's buttons are drawn
		CompoundButton showAll = (CompoundButton) home.findViewById(R.id.togglebutton_eventfragment_show_all_map_pins);
		// Show all starts checked, so one click turns it off.
		assertTrue(showAll.isChecked());
		showAll.performClick();
		assertFalse(((Preferences) session.getPreferences()).getChannelWorldButtonChecked());
	}

	/** Taps the map where the place is shown; returns the title of the marker whose info window opens. */
	private static String tapAt(FragmentMap map, GoogleMap googleMap, LatLng place) throws Exception {
		// Converts the coordinates to pixels within the map view; this depends on the screen size
		// fixed in @Config.
		Point p = googleMap.getProjection().toScreenLocation(place);
		View view = map.getView();
		// A down followed by an up at the same point and the same event time is a tap on that
		// spot.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y, 0));
		AppHost.idleFor(100);
		// lastOpened is the marker FragmentMap last opened; the tap must both set it and show its
		// info window.
		assertTrue(map.lastOpened != null && map.lastOpened.isInfoWindowShown());
		return map.lastOpened.getTitle();
	}

	/** Home menu, Settings: the user ticks "Share location" and goes back. */
	private static void shareLocationInSettings(ActivityHome home) throws Exception {
		shadowOf(home).clickMenuItem(R.id.menu_app_settings);
		// Settings is started for a result; its intent is kept to route that result back to Home.
		Intent toSettings = shadowOf(home).getNextStartedActivityForResult().intent;
		ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class, toSettings).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		// Scans every row and clicks any preference with the key; there is no break.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && "pref_location_sharing".equals(((Preference) item).getKey()))
				shadowOf(list).performItemClick(i);
		}
		settings.onBackPressed();
		// Home acts on the change only once it receives the settings result, hence the explicit
		// hand-back and idle.
		shadowOf(home).receiveResult(toSettings, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		AppHost.idleFor(200);
	}

	private static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}
}
