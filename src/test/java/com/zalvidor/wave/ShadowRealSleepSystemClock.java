package com.zalvidor.wave;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Host: SystemClock.sleep waits in real time, as on a device, and the Robolectric clock moves on by the same
 * amount. Robolectric's own sleep only moves its clock, so a loop that sleeps against a timeout posted to a
 * Handler (the cloud locator's 15 s wait) times out at once while its network thread is still working.
 * Used with @Config(shadows = ShadowRealSleepSystemClock.class).
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ShadowRealSleepSystemClock extends ShadowPausedSystemClock {

	@Implementation
	protected static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		ShadowPausedSystemClock.sleep(millis);
	}
}
