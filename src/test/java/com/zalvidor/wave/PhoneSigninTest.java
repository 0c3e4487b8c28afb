/*
 * Drives the phone app's sign-in flow through its real screens with Robolectric, against the
 * PttServer that AppHost.boot starts fresh for each test. A test first fills the form with signIn,
 * which starts the connecting screen for result 111. It then calls connect, which finds that
 * started intent, runs ActivityConnecting until it finishes, checks its result code and hands the
 * result back to the caller. When a next activity is named, connect also builds the activity the
 * caller starts on that result. Connection state is read from the application's own session
 * controller, which every test shares.
 */
package com.zalvidor.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.zalvidor.wave.stubs.server.PttServer;
import com.zalvidor.wave.thinclient.session.WaveSessionController;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** From the launcher: sign in (locator and wtcp://), its errors, sign out and reconnect, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PhoneSigninTest {

	/**
	 * Started before every test and stopped after it, so each test gets its own server and ports.
	 */
	private PttServer server;
	/**
	 * The application's single session controller, polled to see whether the app is connected or
	 * signed out.
	 */
	private WaveSessionController session;

	@Before
	public void boot() throws Exception {
		// The server must be up before any activity is built, since the sign-in tests dial its
		// ports.
		server = AppHost.boot();
		session = ((ApplicationWave) RuntimeEnvironment.getApplication()).getSession();
	}

	@After
	public void stop() {
		// JUnit runs this after every test, whether it passed or failed.
		server.stop();
	}

	@Test
	public void startShowsWelcomeThenSignInForm() {
		// setup() takes the activity through create, start and resume, so the welcome screen is
		// laid out and its texts can be read.
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		assertTrue(AppHost.visibleTexts(main).containsAll(Arrays.asList("OnCloud", "Enterprise", "Next")));
		// Only choosing Enterprise and then Next reveals the server field and the Sign in button.
		main.findViewById(R.id.activitymain_welcome_enterprise_radio_button).performClick();
		main.findViewById(R.id.activitymain_welcome_button_next).performClick();
		assertTrue(main.findViewById(R.id.activitymain_edit_server).isShown());
		assertTrue(main.findViewById(R.id.activitymain_button_sign_in).isShown());
	}

	@Test
	public void signInThroughLocatorLandsOnHomeWithChannels() throws Exception {
		// the locator is asked over https first, as the app does for a bare host:port
		ActivityMain main = signIn("alice", "alice1", "127.0.0.1:" + server.getHttpsPort());
		// Sign-in counts as done only when the connecting screen returns result code 100 and the
		// caller then starts ActivityHome.
		ActivityHome home = (ActivityHome) connect(main, 100, ActivityHome.class);
		// The channel list arrives after the connection, so this polls for up to 10 s rather than
		// asserting once.
		AppHost.idleUntil("the Groups tab lists the channels", 10000,
				() -> AppHost.visibleTexts(home).containsAll(Arrays.asList("All Hands", "Dispatch")));
		assertTrue(session.isConnected());
	}

	@Test
	public void wrongPasswordAndEmptyUsernameGiveTheirErrors() throws Exception {
		ActivityMain main = signIn("alice", "nope", "wtcp://127.0.0.1:" + server.getWtcpPort());
		// A null next class makes connect return after the result is handed back, because no
		// further activity is expected.
		connect(main, 1, null);
		// The error dialog is raised on ActivityMain when it receives the failed result.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.login_error_bad_username_password),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.dismiss();

		// The failed attempt must finish signing out before the form is tried again.
		AppHost.idleUntil("signed out", 10000, () -> session.isDisconnected());
		type(main, R.id.activitymain_edit_username, "");
		type(main, R.id.activitymain_edit_password, "alice1");
		main.findViewById(R.id.activitymain_button_sign_in).performClick();
		// Null means the click started no connecting screen, so the empty username was rejected on
		// the form itself.
		assertNull(nextConnecting(main));
		// The username underline switches its background to the error colour.
		assertEquals(main.getResources().getColor(R.color.moto_login_text_field_entry_line_error),
				((ColorDrawable) main.findViewById(R.id.activitymain_username_divider).getBackground()).getColor());
	}

	@Test
	public void signOutReturnsToSignIn() throws Exception {
		ActivityHome home = (ActivityHome) connect(signIn("bob", "bob1", "wtcp://127.0.0.1:" + server.getWtcpPort()), 100, ActivityHome.class);
		// The menu item is passed straight to the handler, with no menu shown.
		home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sign_out));
		assertTrue(home.isFinishing());
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
		// Building ActivityMain from the started intent gives it any extras the home screen put
		// there.
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
		AppHost.idleUntil("signed out", 10000, () -> session.isDisconnected());
		assertTrue(main.findViewById(R.id.activitymain_button_sign_in).isShown());
		// The form comes back with the previous user's name already filled in.
		assertEquals("bob", ((TextView) main.findViewById(R.id.activitymain_edit_username)).getText().toString());
	}

	@Test
	public void droppedConnectionReconnects() throws Exception {
		ActivityHome home = (ActivityHome) connect(signIn("carol", "carol1", "wtcp://127.0.0.1:" + server.getWtcpPort()), 100, ActivityHome.class);
		// Waiting for a channel name ensures the session is fully up before the connection is cut.
		AppHost.idleUntil("channels", 10000, () -> AppHost.visibleTexts(home).contains("Field"));
		// The server reports how many of carol's connections it closed, and exactly one is
		// expected.
		assertEquals(1, server.drop("carol"));
		// A one-element array lets the lambda below hand back the intent it finds, since a lambda
		// cannot assign a local variable.
		Intent[] reconnect = new Intent[1];
		// nextConnecting removes started activities from the queue as it reads them, so the intent
		// it returns is kept here.
		AppHost.idleUntil("the connecting screen", 10000, () -> (reconnect[0] = nextConnecting(home)) != null);
		assertTrue(reconnect[0].getBooleanExtra("reconnect", false));
		// This overload is called with the intent found above, because that intent has already
		// left the queue and the shorter form would look for another one.
		connect(home, reconnect[0], 100, null);
		assertTrue(session.isConnected());
		// A reconnect brings the session back while the home screen stays open.
		assertFalse(home.isFinishing());
		AppHost.idleUntil("channels again", 10000, () -> AppHost.visibleTexts(home).contains("Field"));
	}

	/** Launches the app and fills the Enterprise sign-in form as a user would, then taps Sign in. */
	private ActivityMain signIn(String user, String password, String serverAddress) {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.activitymain_welcome_enterprise_radio_button).performClick();
		main.findViewById(R.id.activitymain_welcome_button_next).performClick();
		type(main, R.id.activitymain_edit_username, user);
		type(main, R.id.activitymain_edit_password, password);
		type(main, R.id.activitymain_edit_server, serverAddress);
		// The click starts the connecting screen for result, which connect picks up next.
		main.findViewById(R.id.activitymain_button_sign_in).performClick();
		return main;
	}

	/**
	 * Focuses the field first, as a user's tap would, and then replaces its whole text.
	 */
	private static void type(Activity activity, int id, String text) {
		TextView field = (TextView) activity.findViewById(id);
		field.requestFocus();
		field.setText(text);
	}

	/** The connecting screen the activity started for result 111, if it did. */
	private static Intent nextConnecting(Activity from) {
		// Each call pops one started-for-result entry, so any entry that is not ActivityConnecting
		// with code 111 is dropped. The loop returns null once the queue is empty.
		for (IntentForResult started; (started = shadowOf(from).getNextStartedActivityForResult()) != null;)
			if (started.intent.getComponent().getClassName().equals(ActivityConnecting.class.getName()) && started.requestCode == 111)
				return started.intent;
		return null;
	}

	/**
	 * Runs the connecting screen that the activity started for result 111 until it closes with the expected
	 * result, hands the result back, and opens the activity started next (when one is named).
	 */
	private Activity connect(Activity from, int expected, Class<? extends Activity> next) throws Exception {
		// Must run right after the action that started the connecting screen. If no such intent is
		// queued, the intent passed on is null.
		return connect(from, nextConnecting(from), expected, next);
	}

	private Activity connect(Activity from, Intent intent, int expected, Class<? extends Activity> next) throws Exception {
		// setup() runs the connecting screen's lifecycle, so it starts its own connection work.
		ActivityController<ActivityConnecting> connecting = Robolectric.buildActivity(ActivityConnecting.class, intent).setup();
		// The connecting label must show as soon as the screen is up.
		assertTrue(AppHost.visibleTexts(connecting.get()).contains(from.getString(R.string.login_overlay_connecting_label)));
		// Connecting can include a locator lookup, so this allows up to 20 s for the screen to
		// finish.
		AppHost.idleUntil("the connecting screen to close", 20000, () -> connecting.get().isFinishing());
		assertEquals(expected, shadowOf(connecting.get()).getResultCode());
		// The result reaches the caller's onActivityResult together with the request intent, as
		// the framework would deliver it.
		shadowOf(from).receiveResult(intent, expected, shadowOf(connecting.get()).getResultIntent());
		// Tears the finished screen down so it does not linger into later steps.
		connecting.pause().stop().destroy();
		if (next == null)
			return null;
		// The activity the caller starts in response to the result.
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(next.getName(), started.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(next, started).setup().get();
		AppHost.createStartedServices();
		return activity;
	}
}
