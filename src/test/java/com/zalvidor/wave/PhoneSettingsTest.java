/*
 * Checks that changes made on the settings screens reach the code that acts on them.
 * openSettings() starts ActivitySettings from a Home menu item, and closeSettings() hands its
 * result back to Home. screen(), position(), row() and tap() find and click rows of the
 * PreferenceFragment's list by preference key, while dialog(), choose() and check() drive the
 * dialogs those rows open. Each test then reads the effect where it lands: location request
 * intervals, notification defaults, MediaPlayer volumes recorded through ShadowMediaPlayer
 * listeners, profile and channel state through the session, and the About screen's summaries.
 */
package com.zalvidor.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.zalvidor.wave.settings.ActivitySettings;
import com.zalvidor.wave.settings.ActivitySettingsLegalInfo;
import com.zalvidor.wave.sounds.FragmentSoundSettings;
import com.zalvidor.wave.stubs.server.PttServer;
import com.zalvidor.wave.thinclient.model.WSDKGroupModel;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelIdList;
import com.zalvidor.wave.thinclient.session.WaveSessionController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The settings screens reached from Home's menu. Each change is read back where the app uses it: the location
 * requests, the text notification, the sounds' gain, the profile and groups at the server, the About screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneSettingsTest {

	private PttServer server;
	/**
	 * Taken from the application in boot(); home is set by each test when it signs in.
	 */
	private WaveSessionController session;
	private ActivityHome home;

	@Before
	public void boot() throws Exception {
		// Set up before the server boots and before any sign-in.
		HostAudio.pacedMicrophone();
		server = AppHost.boot();
		session = ((ApplicationWave) RuntimeEnvironment.getApplication()).getSession();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Chooses the Home menu item that opens a settings screen (application settings or About). */
	static ActivitySettings openSettings(ActivityHome home, int menuItem) {
		shadowOf(home).clickMenuItem(menuItem);
		// Application settings is started for a result, About with a plain startActivity; each
		// must be read from its own queue, or the intent is null.
		Intent intent = menuItem == R.id.menu_app_settings ? shadowOf(home).getNextStartedActivityForResult().intent
				: shadowOf(home).getNextStartedActivity();
		return Robolectric.buildActivity(ActivitySettings.class, intent).setup().get();
	}

	/** Leaves the settings screen (back, or it closed itself): Home gets its result. */
	static void closeSettings(ActivityHome home, ActivitySettings settings) {
		// Some screens finish themselves; back is pressed only when the screen is still open.
		if (!settings.isFinishing())
			settings.onBackPressed();
		// The screen's own intent serves as the request, and its result is delivered to Home;
		// idling then lets Home act on it.
		shadowOf(home).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static PreferenceFragment screen(ActivitySettings settings) {
		return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** The position of the preference's row in the settings list, or -1. */
	private static int position(ActivitySettings settings, String key) {
		// Matches by identity against findPreference. A preference not currently in the list gives
		// -1; for example, the interval slider's row is absent until sharing is on.
		ListAdapter adapter = ((ListView) screen(settings).getView().findViewById(android.R.id.list)).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == screen(settings).findPreference(key))
				return i;
		return -1;
	}

	private static View row(ActivitySettings settings, String key) {
		ListView list = (ListView) screen(settings).getView().findViewById(android.R.id.list);
		// Builds a fresh row view from the adapter, so the row can be read without the list being
		// laid out.
		return list.getAdapter().getView(position(settings, key), null, list);
	}

	static void tap(ActivitySettings settings, String key) {
		ListView list = (ListView) screen(settings).getView().findViewById(android.R.id.list);
		int i = position(settings, key);
		// Clicks with a freshly built row view, then idles so any dialog fragment the click opens
		// is committed.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static View dialog(ActivitySettings settings, String tag) {
		// The dialog fragment's content view, found by its tag.
		return ((DialogFragment) settings.getFragmentManager().findFragmentByTag(tag)).getView();
	}

	/** Taps the item of the shown dialog's list. */
	private static void choose(AlertDialog dialog, String item) {
		// Matches rows by their toString. The position is passed as the id, and an item that is
		// not found fails the test.
		ListView list = dialog.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (item.equals(list.getAdapter().getItem(i).toString())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		throw new AssertionError("no item " + item);
	}

	private static void check(View dialog, int id, boolean checked) {
		CheckBox box = (CheckBox) dialog.findViewById(id);
		// Clicks only when the state differs, so the box ends in the requested state whatever its
		// default.
		if (box.isChecked() != checked)
			box.performClick();
	}

	/** The names on Home's Groups tab. */
	private List<String> groups() {
		// Names are read from the adapter of Home's Groups tab, in list order.
		ListAdapter adapter = ((ListView) home.findViewById(R.id.home_listview)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(((WSDKGroupModel) adapter.getItem(i)).getGroupName());
		return names;
	}

	private static float gain(float percent) { // WaveSoundPool's curve
		// Worked values: 50 % gives 1 - ln 50 / ln 100 ≈ 1 - 3.912/4.605 ≈ 0.150; 30 % gives 1 -
		// 4.249/4.605 ≈ 0.077; 0 % gives 0. At 100 % the log is negative infinity, so the result
		// is infinity.
		return 1.0f - (float) (Math.log(100.0f - percent) / Math.log(100.0));
	}

	@Test
	public void applicationSettingsReachTheCodeThatUsesThem() throws Exception {
		// every sound lasts 10 s, so the gain of the player the app made for it can be read while it plays
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>(); // made on the network thread too
		// Records the shadow of every player the app creates, on any thread, in creation order.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		home = AppHost.signInToHome(server, "alice", "alice1");
		ActivitySettings settings = openSettings(home, R.id.menu_app_settings);

		// location sharing on, then the interval slider two steps (5 s each) down from a minute
		assertEquals(-1, position(settings, "location_sharing_interval_seekbar"));
		tap(settings, "pref_location_sharing");
		SeekBar slider = (SeekBar) row(settings, "location_sharing_interval_seekbar").findViewById(R.id.location_sharing_interval_seekbar_slider);
		for (int i = 0; i < 2; i++)
			slider.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		LocationManager locations = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
		// The first GPS request's interval is 60000 - 2 * 5000 = 50000 ms, so the slider value
		// reached the location code.
		assertEquals(50000, shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());

		// text notifications shown in the foreground too; vibrate, no sound (foreground and background alike)
		tap(settings, "pref_text_msg_notifications");
		View texts = dialog(settings, "Text Notifications Dialog");
		check(texts, R.id.fragmenttextnotifications_foreground_notifications, true);
		check(texts, R.id.fragmenttextnotifications_foreground_sound, false);
		check(texts, R.id.fragmenttextnotifications_foreground_vibrate, true);
		check(texts, R.id.fragmenttextnotifications_background_sound, false);
		check(texts, R.id.fragmenttextnotifications_background_vibrate, true);
		// OK saves the five check boxes.
		texts.findViewById(R.id.fragmenttextnotifications_ok).performClick();

		// sounds: the grant tone at 50 %, incoming group calls at 30 %
		tap(settings, "pref_application_sounds");
		View sounds = dialog(settings, FragmentSoundSettings.TAG);
		((SeekBar) sounds.findViewById(R.id.grant_gain_slider_seekbarpreference_middle)).setProgress(50);
		((SeekBar) sounds.findViewById(R.id.gain_slider_seekbarpreference_middle)).setProgress(30);
		// Saves both gains before the screen is closed.
		sounds.findViewById(R.id.fragmentsoundsettings_set_settings).performClick();
		closeSettings(home, settings);

		// bob texts All Hands: the notification vibrates, silently
		Peer bob = Peer.signIn(server, "bob", "bob1").activate(1);
		bob.stack.sendTextMessage("meet at gate 4", 1, "");
		final NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		AppHost.idleUntil("the text notification", 10000, () -> shadowOf(notifications).getNotification(1) != null);
		// The defaults are exactly DEFAULT_VIBRATE, with no DEFAULT_SOUND bit.
		assertEquals(Notification.DEFAULT_VIBRATE, shadowOf(notifications).getNotification(1).defaults);

		// bob talks: the incoming-call intro plays at 30 %; then alice talks: the grant tone at 50 %
		AppHost.openGroup(home, "All Hands");
		// A list holding channel 1 starts bob talking there; the empty list below stops him.
		bob.stack.sendChannelPushToTalk(new WtcpChannelIdList(new int[] { 1 }));
		// the intro's player is made on the network thread, which sets its "prepared" listener after create(); the
		// main looper, where that event runs, is held until then (otherwise the sound may never start: a race)
		long end = System.currentTimeMillis() + 10000;
		while (player(players, R.raw.ptt_incoming_audio_received) == null
				|| player(players, R.raw.ptt_incoming_audio_received).getOnPreparedListener() == null) {
			assertTrue("no intro", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		AppHost.idleUntil("the intro", 10000, () -> playing(players, R.raw.ptt_incoming_audio_received) != null);
		// Within 0.001 of gain(30), about 0.077; only the left volume is checked.
		assertEquals(gain(30), playing(players, R.raw.ptt_incoming_audio_received).getLeftVolume(), 0.001f);
		bob.stack.sendChannelPushToTalk(new WtcpChannelIdList());
		// Alice's PTT is pressed only after the channel has no talkers.
		AppHost.idleUntil("bob to stop", 10000, () -> !session.getClient().getChannelManager().getChannel(1).getHasTalkers());
		View ptt = home.findViewById(R.id.button_eventfragment_ptt_button);
		// Down and up are dispatched at point 0,0 with event time 0.
		ptt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		AppHost.idleUntil("the grant tone", 10000, () -> playing(players, R.raw.ptt_grant) != null);
		assertEquals(gain(50), playing(players, R.raw.ptt_grant).getLeftVolume(), 0.001f);
		ptt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// a sound without a set gain, the headset's tone, plays at full gain
		home.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		AppHost.idleUntil("the headset tone", 10000, () -> playing(players, R.raw.headphones_connected) != null);
		assertEquals(1.0f, playing(players, R.raw.headphones_connected).getLeftVolume(), 0.001f);
	}

	/** The last player made for the app's sound, or null. */
	private ShadowMediaPlayer player(List<ShadowMediaPlayer> players, int rawId) {
		// The player is matched by its data source: the android.resource URI of the raw resource
		// in this package.
		DataSource sound = DataSource.toDataSource(home, Uri.parse("android.resource://" + home.getPackageName() + "/" + rawId));
		ShadowMediaPlayer found = null;
		// Keeps the last match, so a sound that was created again resolves to its newest player.
		for (ShadowMediaPlayer p : players)
			if (sound.equals(p.getDataSource()))
				found = p;
		return found;
	}

	private ShadowMediaPlayer playing(List<ShadowMediaPlayer> players, int rawId) {
		ShadowMediaPlayer p = player(players, rawId);
		// null unless that newest player is actually playing.
		return p != null && p.isReallyPlaying() ? p : null;
	}

	@Test
	public void choosingAnotherProfileReconnectsWithIt() throws Exception {
		home = AppHost.signInToHome(server, "alice", "alice1");
		// The groups of the starting profile; the summary below shows Dispatch as the current
		// profile.
		assertEquals(Arrays.asList("All Hands", "Dispatch"), groups());
		ActivitySettings settings = openSettings(home, R.id.menu_app_settings);
		assertEquals("Dispatch", screen(settings).findPreference("pref_select_profile").getSummary());

		tap(settings, "pref_select_profile");
		DialogFragment profiles = (DialogFragment) settings.getFragmentManager().findFragmentByTag("fragment_dialog_select_profile");
		choose((AlertDialog) profiles.getDialog(), "Field Team");
		closeSettings(home, settings);
		// Confirms the dialog that Home shows after it receives the settings result.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Home shows the connecting screen while the session signs in again with the chosen profile
		AppHost.idleUntil("the connecting screen", 10000, () -> shadowOf(home).peekNextStartedActivityForResult() != null);
		Intent toConnecting = shadowOf(home).getNextStartedActivityForResult().intent;
		final ActivityConnecting connecting = Robolectric.buildActivity(ActivityConnecting.class, toConnecting).setup().get();
		AppHost.idleUntil("the connecting screen to close", 20000, () -> connecting.isFinishing());
		// The connecting screen finishes with result code 100, which is passed on to Home
		// unchanged.
		assertEquals(100, shadowOf(connecting).getResultCode());
		shadowOf(home).receiveResult(toConnecting, 100, null);
		AppHost.idleUntil("the Field Team groups", 10000, () -> groups().equals(Arrays.asList("All Hands", "Field")));
		// The chosen profile's id is stored in the session's preferences.
		assertEquals("field", session.getPreferences().getSelectedProfileId());
	}

	@Test
	public void talkGroupActivationSendsTheChosenSetToTheServer() throws Exception {
		home = AppHost.signInToHome(server, "alice", "alice1");
		ActivitySettings settings = openSettings(home, R.id.menu_app_settings);
		tap(settings, "pref_select_groups");
		AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
		// Tapping a checked row toggles it off.
		choose(groups, "Dispatch"); // unchecks it
		groups.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only Dispatch, channel 2, is deactivated; channel 1 stays active.
		AppHost.idleUntil("Dispatch to be deactivated", 10000, () -> !session.getClient().getChannelManager().getChannel(2).isActivated());
		assertTrue(session.getClient().getChannelManager().getChannel(1).isActivated());
		closeSettings(home, settings);
		AppHost.idleUntil("Groups without Dispatch", 10000, () -> groups().equals(Arrays.asList("All Hands")));

		// none checked is refused with the count; All Hands stays active
		settings = openSettings(home, R.id.menu_app_settings);
		tap(settings, "pref_select_groups");
		groups = ShadowAlertDialog.getLatestAlertDialog();
		choose(groups, "All Hands");
		groups.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Confirming with nothing checked shows a dialog whose title is formatted with a count of
		// 0.
		assertEquals(home.getString(R.string.settings_talkgroup_select_count, 0),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(session.getClient().getChannelManager().getChannel(1).isActivated());
		List<Map<String, String>> hits = ((ApplicationWave) RuntimeEnvironment.getApplication()).getDefaultTracker().getHits();
		// The most recent analytics hit has event action (&ea) settings_talkgroup_select_minimum.
		assertEquals("settings_talkgroup_select_minimum", hits.get(hits.size() - 1).get("&ea"));
	}

	@Test
	public void aboutShowsTheVersionAndTheServerAndTheLegalInfo() throws Exception {
		home = AppHost.signInToHome(server, "alice", "alice1");
		// About is opened with a plain startActivity, so openSettings reads it from the non-result
		// queue.
		ActivitySettings about = openSettings(home, R.id.settings_about_menu);
		PreferenceFragment screen = screen(about);
		assertEquals("1.0.0", screen.findPreference("screen_about_version").getSummary());
		assertEquals("1", screen.findPreference("screen_about_build_version").getSummary());
		assertEquals("wtcp://127.0.0.1:" + server.getWtcpPort(), screen.findPreference("screen_account_server").getSummary());
		assertEquals("5.8.1.0", screen.findPreference("screen_account_proxy").getSummary());

		tap(about, "screen_legal_info");
		// Legal info is started from the application's context, so it is read from the
		// application's shadow.
		Intent legal = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivitySettingsLegalInfo info = Robolectric.buildActivity(ActivitySettingsLegalInfo.class, legal).setup().get();
		assertEquals("file:///android_asset/oss_list.txt", shadowOf((WebView) info.findViewById(R.id.ossList)).getLastLoadedUrl());
		// The asset the web view loads must also exist in the app's assets.
		assertNotNull(home.getAssets().open("oss_list.txt"));
	}
}
