package com.zalvidor.wave;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalvidor.wave.stubs.server.PttServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sign-in for an OnCloud user: the sign-in screen asks the cloud identity service (the stand-in's https
 * /WaveIdps/OAuth2Token, typed as the server in debug mode) for the voice server and a token, then signs in there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRealSleepSystemClock.class)
public class OnCloudSigninTest {

	private PttServer server;

	@Before
	public void boot() throws Exception {
		server = AppHost.boot();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void onCloudUserSignsInThroughTheIdentityServiceAndLandsOnHome() throws Exception {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		signInOnCloud(main, "carol", "carol1");
		Intent home = finishConnecting(main, 100);
		assertEquals(ActivityHome.class.getName(), home.getComponent().getClassName());
		final Activity activity = Robolectric.buildActivity(ActivityHome.class, home).setup().get();
		AppHost.idleUntil("carol's channels", 10000, () -> AppHost.visibleTexts(activity).contains("Field"));
	}

	@Test
	public void unknownOnCloudUserGetsTheBadCredentialsDialog() throws Exception {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		signInOnCloud(main, "zed", "nobody");
		finishConnecting(main, 1);
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals(main.getString(R.string.login_error_bad_username_password), message.getText().toString());
	}

	/** Chooses OnCloud, turns debug on (the key typed as password, then a tap on the logo) to show the server field. */
	private void signInOnCloud(ActivityMain main, String user, String password) {
		((RadioButton) main.findViewById(R.id.activitymain_welcome_oncloud_radio_button)).setChecked(true);
		main.findViewById(R.id.activitymain_welcome_button_next).performClick();
		type(main, R.id.activitymain_edit_password, "debug");
		main.findViewById(R.id.activitymain_splash).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.activitymain_server_container).getVisibility());
		type(main, R.id.activitymain_edit_username, user);
		type(main, R.id.activitymain_edit_password, password);
		type(main, R.id.activitymain_edit_server, "127.0.0.1:" + server.getHttpsPort());
		main.findViewById(R.id.activitymain_button_sign_in).performClick();
	}

	private static void type(Activity activity, int id, String text) {
		EditText field = (EditText) activity.findViewById(id);
		field.requestFocus();
		field.setText(text);
	}

	/** Runs the connecting screen started for result until it closes with the expected code; returns what main starts next. */
	private static Intent finishConnecting(Activity main, int expected) throws Exception {
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ActivityConnecting.class.getName(), intent.getComponent().getClassName());
		final ActivityController<ActivityConnecting> connecting = Robolectric.buildActivity(ActivityConnecting.class, intent).setup();
		AppHost.idleUntil("connecting screen closes", 20000, () -> connecting.get().isFinishing());
		assertEquals(expected, shadowOf(connecting.get()).getResultCode());
		shadowOf(main).receiveResult(intent, expected, null);
		connecting.pause().stop().destroy();
		return shadowOf(main).getNextStartedActivity();
	}
}
