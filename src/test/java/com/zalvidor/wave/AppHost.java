package com.zalvidor.wave;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvidor.wave.stubs.server.PttServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of running the app under Robolectric, shared by the start classes and the screen tests:
 * the stand-in server on loopback, the permissions a user grants at the prompts, the services Android would
 * create, and reading what the screen shows.
 */
public final class AppHost {

	private AppHost() {
	}

	/** Starts the stand-in PTT server on free loopback ports and grants the app's runtime permissions. */
	public static PttServer boot() throws Exception {
		if (System.getProperty("javax.net.ssl.trustStore") == null) {
			System.setProperty("javax.net.ssl.trustStore", new File("stubs/server/pttserver.p12").getAbsolutePath());
			System.setProperty("javax.net.ssl.trustStorePassword", PttServer.KEYSTORE_PASSWORD);
		}
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
		createStartedServices();
		return PttServer.start(0, 0, 0);
	}

	/** Creates the services the app asked Android to start (Robolectric only records startService). */
	public static void createStartedServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			if (android.app.Service.class.isAssignableFrom(cls)) {
				@SuppressWarnings("unchecked")
				Class<android.app.Service> service = (Class<android.app.Service>) cls;
				Robolectric.buildService(service, intent).create().startCommand(0, 1);
			}
		}
	}

	/** Runs the main looper until the condition holds, with real time passing for the network threads. */
	public static void idleUntil(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); // the looper clock keeps up with real time
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** Runs the main looper for a while of real time. */
	public static void idleFor(long ms) throws Exception {
		final long end = System.currentTimeMillis() + ms;
		idleUntil("time", ms + 1000, new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() >= end;
			}
		});
	}

	/**
	 * Signs in as a user would (launcher ActivityMain: Enterprise, Next, the form typed, Sign in; then the connecting
	 * screen until it closes) and returns the Home screen it opens.
	 */
	public static ActivityHome signInToHome(PttServer server, String user, String password) throws Exception {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		View enterprise = main.findViewById(R.id.activitymain_welcome_enterprise_radio_button);
		if (enterprise.isShown()) {
			enterprise.performClick();
			main.findViewById(R.id.activitymain_welcome_button_next).performClick();
		}
		int[] fields = { R.id.activitymain_edit_username, R.id.activitymain_edit_password, R.id.activitymain_edit_server };
		String[] texts = { user, password, "wtcp://127.0.0.1:" + server.getWtcpPort() };
		for (int i = 0; i < fields.length; i++) {
			main.findViewById(fields[i]).requestFocus();
			((TextView) main.findViewById(fields[i])).setText(texts[i]);
		}
		main.findViewById(R.id.activitymain_button_sign_in).performClick();
		Intent toConnecting = shadowOf(main).getNextStartedActivityForResult().intent;
		final Activity connecting = Robolectric.buildActivity(ActivityConnecting.class, toConnecting).setup().get();
		idleUntil("the connecting screen to close", 30000, new Callable<Boolean>() {
			public Boolean call() {
				return connecting.isFinishing();
			}
		});
		shadowOf(main).receiveResult(toConnecting, shadowOf(connecting).getResultCode(), null);
		Intent toHome = shadowOf(main).getNextStartedActivity();
		if (toHome == null || !ActivityHome.class.getName().equals(toHome.getComponent().getClassName()))
			throw new AssertionError("sign-in ended with result " + shadowOf(connecting).getResultCode());
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class, toHome).setup().get();
		createStartedServices();
		return home;
	}

	/** Taps the group on Home's Groups tab: its conversation opens and the group is the one PTT talks on. */
	public static void openGroup(ActivityHome home, String name) throws Exception {
		android.widget.ListView list = (android.widget.ListView) home.findViewById(R.id.home_listview);
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(((com.zalvidor.wave.thinclient.model.WSDKGroupModel) list.getItemAtPosition(i)).getGroupName())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				idleFor(300);
				return;
			}
		}
		throw new AssertionError("no group " + name + " on the Groups tab");
	}

	/** The texts of the shown TextViews (buttons, labels, fields) of the activity's window, in layout order. */
	public static List<String> visibleTexts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown())
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text == null || text.length() == 0)
				text = ((TextView) view).getHint();
			if (text != null && text.toString().trim().length() > 0)
				texts.add(text.toString().trim());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				collect(group.getChildAt(i), texts);
		}
	}

	/** Draws the activity's window into a PNG file (needs @GraphicsMode(NATIVE)). */
	public static void savePng(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		int w = 480, h = 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
