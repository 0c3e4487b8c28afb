package com.zalvidor.wave.start;

import android.app.Activity;

import com.zalvidor.wave.ActivityMain;
import com.zalvidor.wave.AppHost;
import com.zalvidor.wave.stubs.server.PttServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the phone app in Robolectric (README: mvn -B test -Dtest=PhoneStart): ApplicationWave boots, the stand-in
 * server starts on 127.0.0.1, the launcher activity opens, and what the screen shows is printed and saved as
 * target/phone-start.png. It is not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStart {

	@Test
	public void start() throws Exception {
		PttServer server = AppHost.boot();
		try {
			Activity activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
			AppHost.idleFor(1000);
			System.out.println("== Stand-in server: type wtcp://127.0.0.1:" + server.getWtcpPort() + ", or through the locator 127.0.0.1:"
					+ server.getHttpsPort() + " (https; also the OnCloud identity service) or http://127.0.0.1:"
					+ server.getHttpPort());
			System.out.println("== Screen: " + activity.getClass().getSimpleName());
			for (String text : AppHost.visibleTexts(activity))
				System.out.println("   " + text);
			File png = new File("target/phone-start.png");
			AppHost.savePng(activity, png);
			System.out.println("== Saved " + png.getPath());
		} finally {
			server.stop();
		}
	}
}
