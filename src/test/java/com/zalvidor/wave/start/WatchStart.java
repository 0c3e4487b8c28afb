package com.zalvidor.wave.start;

import android.app.Activity;

import com.zalvidor.wave.AppHost;
import com.zalvidor.wave.MainActivity;
import com.zalvidor.wave.R;
import com.zalvidor.wave.stubs.server.PttServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the watch app in Robolectric (README: mvn -B test -Dtest=WatchStart): ApplicationWave boots, the stand-in
 * server starts on 127.0.0.1, the phone side signs in there as alice, then the watch's launcher activity opens under
 * the "watch" qualifier, gets its groups from the phone over the in-process data layer, and what its screen shows is
 * printed and saved as target/watch-start.png. It is not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchStart {

	@Test
	public void start() throws Exception {
		PttServer server = AppHost.boot();
		try {
			AppHost.signInToHome(server, "alice", "alice1");
			RuntimeEnvironment.setQualifiers("+watch");
			final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			AppHost.idleUntil("the groups from the phone", 20000, () -> activity.findViewById(R.id.groups_pager) != null
					&& activity.findViewById(R.id.wear_fragmentgroupcard_title) != null);
			AppHost.idleFor(500);
			System.out.println("== Stand-in server: wtcp://127.0.0.1:" + server.getWtcpPort() + "; phone signed in as alice");
			System.out.println("== Screen: " + activity.getClass().getSimpleName() + " (watch)");
			for (String text : AppHost.visibleTexts(activity))
				System.out.println("   " + text);
			File png = new File("target/watch-start.png");
			AppHost.savePng(activity, png);
			System.out.println("== Saved " + png.getPath());
		} finally {
			server.stop();
		}
	}
}
