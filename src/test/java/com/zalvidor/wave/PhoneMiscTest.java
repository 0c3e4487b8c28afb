/*
 * Covers app features that need no second peer: the doze check before and after sign-in, the
 * tour's language page, send feedback, the debug log, server-driven analytics, and preference
 * backup. Each test gets its own server from boot() and stop(). Sign-in goes through tapSignIn(),
 * which fills the enterprise form on ActivityMain, or through AppHost.signInToHome. The backup
 * test depends on ShadowFileBackupHelperBase, registered in @Config, to put real file bytes into
 * the backup data.
 */
package com.zalvidor.wave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.zalvidor.wave.data.BackupAgentHelper;
import com.zalvidor.wave.settings.ActivityDebug;
import com.zalvidor.wave.stubs.server.PttServer;

import java.io.File;
import java.io.FileDescriptor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The tour, the debug log, send feedback and the server's analytics switch, preference backup, the doze
 * check before sign-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneMiscTest.ShadowFileBackupHelperBase.class)
public class PhoneMiscTest {

	/**
	 * Host: the platform's file backup helper is native code (it writes each file as one entity); Robolectric leaves
	 * it empty. This writes each file whole into the backup data, as the native helper does on a first backup.
	 */
	@Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
	public static class ShadowFileBackupHelperBase {
		/**
		 * For each index i, reads files[i] whole and writes one entity keyed keys[i]: a header
		 * with the byte count, then the bytes, through BackupDataOutput's native methods called by
		 * reflection. files and keys are parallel arrays. Both states are ignored, so every run
		 * backs up every file. A missing file throws from readAllBytes. Returning 0 reports
		 * success; FileBackupHelperBase treats a nonzero result as a failure.
		 */
		@Implementation
		protected static int performBackup_native(FileDescriptor oldState, long data, FileDescriptor newState, String[] files,
				String[] keys) throws Exception {
			for (int i = 0; i < files.length; i++) {
				byte[] bytes = Files.readAllBytes(new File(files[i]).toPath());
				// The header must come before the data, and its length must equal the data length
				// written next.
				ReflectionHelpers.callStaticMethod(BackupDataOutput.class, "writeEntityHeader_native", ClassParameter.from(long.class, data),
						ClassParameter.from(String.class, keys[i]), ClassParameter.from(int.class, bytes.length));
				ReflectionHelpers.callStaticMethod(BackupDataOutput.class, "writeEntityData_native", ClassParameter.from(long.class, data),
						ClassParameter.from(byte[].class, bytes), ClassParameter.from(int.class, bytes.length));
			}
			return 0;
		}
	}

	/**
	 * Created in boot() and stopped in stop() for each test.
	 */
	private PttServer server;

	@Before
	public void boot() throws Exception {
		server = AppHost.boot();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Enterprise sign-in form on the launcher screen, filled in and Sign in tapped. */
	private ActivityMain tapSignIn() {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// Choosing enterprise and tapping Next reveals the username, password and server fields.
		main.findViewById(R.id.activitymain_welcome_enterprise_radio_button).performClick();
		main.findViewById(R.id.activitymain_welcome_button_next).performClick();
		// fields and texts are parallel arrays: entry i is typed into field i.
		int[] fields = { R.id.activitymain_edit_username, R.id.activitymain_edit_password, R.id.activitymain_edit_server };
		// The address uses the port of this test's server.
		String[] texts = { "alice", "alice1", "wtcp://127.0.0.1:" + server.getWtcpPort() };
		for (int i = 0; i < fields.length; i++) {
			main.findViewById(fields[i]).requestFocus();
			((TextView) main.findViewById(fields[i])).setText(texts[i]);
		}
		// Returns without idling, so callers see exactly what the tap started.
		main.findViewById(R.id.activitymain_button_sign_in).performClick();
		return main;
	}

	@Test
	public void signInIsRefusedWithTheDozeDialogWhileBatteryOptimisationIsOn() throws Exception {
		PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
		// Reports the device as dozing, the state the app's sign-in check refuses.
		shadowOf(power).setIsDeviceIdleMode(true);
		ActivityMain main = tapSignIn();
		// No activity was started for a result, so sign-in did not proceed.
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		android.support.v7.app.AlertDialog doze = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.login_error_doze_enabled), ((TextView) doze.findViewById(android.R.id.message)).getText().toString());

		// OK asks Android to exempt the app from battery optimisation; once it is, sign-in goes ahead
		doze.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the OK click posted, so the settings request has been started.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent request = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
		assertEquals("package:com.zalvidor.wave", request.getDataString());
		// Once the app is exempt, the same Sign in button starts ActivityConnecting.
		shadowOf(power).setIgnoringBatteryOptimizations("com.zalvidor.wave", true);
		main.findViewById(R.id.activitymain_button_sign_in).performClick();
		assertEquals(ActivityConnecting.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void dozeDialogOkOnAPhoneWithoutTheBatterySettingsScreenKeepsTheSignInForm() throws Exception {
		PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
		shadowOf(power).setIsDeviceIdleMode(true);
		ActivityMain main = tapSignIn();
		// Makes startActivity throw when no activity resolves the intent; the test then requires
		// that the launcher screen is not finished.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // nothing handles the request
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(main.isFinishing());
	}

	@Test
	public void dozeWhileSignedInSignsOutToTheDozeDialog() throws Exception {
		ActivityHome home = AppHost.signInToHome(server, "alice", "alice1");
		PowerManager power = (PowerManager) home.getSystemService(Context.POWER_SERVICE);
		shadowOf(power).setIsDeviceIdleMode(true); // Android broadcasts the idle mode change
		// Waits up to 10 s for Home to finish itself.
		AppHost.idleUntil("Home to sign out", 10000, () -> home.isFinishing());
		Intent toMain;
		// Home may start other activities first; the loop skips them until it finds ActivityMain.
		do { // Home started the launcher screen with the reason
			toMain = shadowOf(home).getNextStartedActivity();
		} while (!toMain.getComponent().getClassName().equals(ActivityMain.class.getName()));
		// The test requires this boolean extra set to true.
		assertTrue(toMain.getBooleanExtra("19", false));
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class, toMain).setup().get();
		assertEquals(main.getString(R.string.login_error_doze_enabled),
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void theTourLoadsItsPageForTheLanguage() throws Exception {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.activitymain_welcome_enterprise_radio_button).performClick();
		main.findViewById(R.id.activitymain_welcome_button_next).performClick();
		main.findViewById(R.id.activitymain_take_a_tour).performClick();
		// The tour is started with a plain startActivity, so it is read from the non-result queue.
		ActivityTour tour = Robolectric.buildActivity(ActivityTour.class, shadowOf(main).getNextStartedActivity()).setup().get();
		String page = shadowOf((WebView) tour.findViewById(R.id.tour_tourDisplay)).getLastLoadedUrl();
		// With the test's default English locale, the page is the en page on an http URL.
		assertTrue(page, page.startsWith("http://") && page.endsWith("/en.html"));
		// Worked cases: es_MX gives es-mx (region kept, lowercased), zh_TW gives zh-Hant, de_DE
		// gives de (region dropped), and ja_JP gives en (fallback).
		assertEquals(Arrays.asList("es-mx", "zh-Hant", "de", "en"), Arrays.asList(tour.buildLanguageRegionSpecificSuffix("es_MX"),
				tour.buildLanguageRegionSpecificSuffix("zh_TW"), tour.buildLanguageRegionSpecificSuffix("de_DE"), tour.buildLanguageRegionSpecificSuffix("ja_JP")));
		shadowOf(tour).clickMenuItem(R.id.action_tour_done);
		assertTrue(tour.isFinishing());
	}

	@Test
	public void sendFeedbackOpensTheEmailChooser() throws Exception {
		ActivityHome home = AppHost.signInToHome(server, "alice", "alice1");
		shadowOf(home).clickMenuItem(R.id.menu_send_feedback);
		// The chooser is started for a result and wraps the mail intent in EXTRA_INTENT.
		Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The message/rfc822 type limits the chooser to mail apps.
		assertEquals("message/rfc822", mail.getType());
		assertEquals(home.getString(R.string.feedback_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body carries the server's proxy version, the same value the About screen shows.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains("Proxy Version: 5.8.1.0"));
	}

	@Test
	public void theDebugLogShowsThisRunsLinesUntilItIsCleared() throws Exception {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.activitymain_welcome_enterprise_radio_button).performClick();
		main.findViewById(R.id.activitymain_welcome_button_next).performClick();
		((TextView) main.findViewById(R.id.activitymain_edit_password)).setText("debug");
		main.findViewById(R.id.activitymain_splash).performClick(); // debug on
		ActivityHome home = AppHost.signInToHome(server, "alice", "alice1");
		String signIn = "Received channels: "; // the stack's log line of this sign-in
		assertTrue(debugLog(home).contains(signIn));

		// After the clear, the sign-in line must be gone. The new ActivityDebug's own onCreate
		// line shows that the log is still being written.
		shadowOf(home).clickMenuItem(R.id.menu_debug_clear);
		String log = debugLog(home);
		assertFalse(log.contains(signIn));
		assertTrue(log, log.contains("onCreate: loading the current log")); // logged after the clear
	}

	/** Home menu "Debug log": the log that ActivityDebug shows. */
	private static String debugLog(ActivityHome home) {
		// Each call starts a new ActivityDebug, so the text reflects the log at the moment of the
		// call.
		shadowOf(home).clickMenuItem(R.id.menu_debug_log);
		ActivityDebug debug = Robolectric.buildActivity(ActivityDebug.class, shadowOf(home).getNextStartedActivity()).setup().get();
		return ((TextView) debug.findViewById(R.id.activitydebug_log)).getText().toString();
	}

	@Test
	public void theServerTurnsAnalyticsOffForAUserItIsSetFor() throws Exception {
		Tracker tracker = ((ApplicationWave) RuntimeEnvironment.getApplication()).getDefaultTracker();
		ActivityHome home = AppHost.signInToHome(server, "alice", "alice1");
		// The baseline is taken after sign-in, so only hits caused by opening Contacts are
		// counted.
		int hits = tracker.getHits().size();
		PhonePrivateCallTest.showContacts(home);
		assertTrue(tracker.getHits().size() > hits); // alice's actions are recorded

		// Signs out through the menu handler directly and waits for the session to disconnect
		// before erin signs in.
		home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sign_out));
		AppHost.idleUntil("signed out", 10000, () -> ((ApplicationWave) RuntimeEnvironment.getApplication()).getSession().isDisconnected());
		hits = tracker.getHits().size();
		PhonePrivateCallTest.showContacts(AppHost.signInToHome(server, "erin", "erin1")); // erin is set to analytics off
		// An unchanged count means erin's actions recorded no hits.
		assertEquals(hits, tracker.getHits().size());
	}

	@Test
	public void theBackupAgentBacksUpThePreferenceFiles() throws Exception {
		AppHost.signInToHome(server, "alice", "alice1");
		Context app = RuntimeEnvironment.getApplication();
		// The sign-in changed preferences and called dataChanged.
		assertTrue(shadowOf(new BackupManager(app)).isDataChanged()); // the app asked for a backup

		// A null old state is a first backup; the new state goes to a file in the cache directory.
		BackupAgentHelper agent = Robolectric.buildBackupAgent(BackupAgentHelper.class).create().get();
		BackupDataOutput data = BackupDataOutputFactory.newInstance();
		File state = new File(app.getCacheDir(), "backup.state");
		agent.onBackup(null, data, ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE));
		List<String> keys = new ArrayList<String>();
		// Each key is "prefs:" plus a preference file name. For example, prefs:pref_file_user is
		// compared byte for byte with the file that getSharedPreferencesPath gives for
		// pref_file_user.
		for (BackupDataEntity entity : ((ShadowBackupDataOutput) Shadow.extract(data)).getEntities()) {
			keys.add(entity.key());
			String file = entity.key().substring("prefs:".length());
			assertArrayEquals(Files.readAllBytes(app.getSharedPreferencesPath(file).toPath()), entity.data());
		}
		// Exactly these three files, in this order.
		assertEquals(Arrays.asList("prefs:pref_file_app", "prefs:pref_file_user", "prefs:pref_file_user_channels"), keys);
	}
}
