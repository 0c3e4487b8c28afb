package com.zalvidor.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;

import com.galmerio.mdm.IMdmPolicyManager;
import com.zalvidor.wave.stubs.server.PttServer;
import com.zalvidor.wave.thinclient.session.PTTButton.PTTButtonReceiver;
import com.zalvidor.wave.thinclient.session.PTTButton.PTTButtonReceiverFactory;
import com.zalvidor.wave.thinclient.session.WaveSessionController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * P15: the PTT keys of rugged phones, as each maker's system broadcasts them, and the wired headset button start
 * and stop a talk on the group the user opened; the server's channel activity shows the user talking, then not.
 * The MDM PTT key assignment on a DuraForce XD.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneHardwareKeysTest {

	private PttServer server;
	private ActivityHome home;

	@Before
	public void boot() throws Exception {
		// a fresh app process: the PTT receiver the factory keeps is made again for this phone's maker
		ReflectionHelpers.setStaticField(PTTButtonReceiverFactory.class, "mPttButtonReceiver", null);
		PTTButtonReceiver.sInterpreter = null;
		HostAudio.pacedMicrophone();
		server = AppHost.boot();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Signs in as alice and opens All Hands, the group the keys talk on. */
	private void signInAndOpenAllHands() throws Exception {
		home = AppHost.signInToHome(server, "alice", "alice1");
		AppHost.openGroup(home, "All Hands");
	}

	/** Sends the broadcast, then waits until the server's activity for All Hands shows a talker (or none). */
	private void press(Intent broadcast, final boolean talking) throws Exception {
		home.sendBroadcast(broadcast);
		final WaveSessionController session = ((ApplicationWave) RuntimeEnvironment.getApplication()).getSession();
		AppHost.idleUntil(talking ? "the talk to start" : "the talk to stop", 10000,
				() -> session.getClient().getChannelManager().getChannel(1).getHasTalkers() == talking);
	}

	private static Intent keyEvent(String action, int keyAction) {
		return new Intent(action).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(keyAction, 223));
	}

	@Test
	public void genericPttBroadcasts() throws Exception {
		signInAndOpenAllHands();
		press(new Intent("android.intent.action.ACTION_PTT_BUTTON_DOWN"), true);
		press(new Intent("android.intent.action.ACTION_PTT_BUTTON_UP"), false);
	}

	@Test
	public void sonimPttBroadcasts() throws Exception {
		ShadowBuild.setManufacturer("Sonimtech");
		ShadowBuild.setModel("XP7700");
		signInAndOpenAllHands();
		press(new Intent("com.sonim.intent.action.PTT_KEY_DOWN"), true);
		press(new Intent("com.sonim.intent.action.PTT_KEY_UP"), false);
	}

	@Test
	public void bittiumPttBroadcasts() throws Exception {
		ShadowBuild.setManufacturer("Bittium");
		ShadowBuild.setModel("Bittium Tough Mobile");
		signInAndOpenAllHands();
		press(new Intent("com.elektrobit.pttbutton.PTTBUTTON_DOWN"), true);
		press(new Intent("com.elektrobit.pttbutton.PTTBUTTON_UP"), false);
	}

	@Test
	public void galmerioPttBroadcastCarriesTheKeyEvent() throws Exception {
		ShadowBuild.setManufacturer("galmerio");
		ShadowBuild.setModel("E6782");
		signInAndOpenAllHands();
		press(keyEvent("com.galmerio.android.intent.action.PHONE_PTT_KEY", KeyEvent.ACTION_DOWN), true);
		press(keyEvent("com.galmerio.android.intent.action.PHONE_PTT_KEY", KeyEvent.ACTION_UP), false);
	}

	/** On a DuraForce XD the app assigns itself the PTT key through the maker's MDM service, then that key talks. */
	@Test
	public void duraForceXdAssignsThePttKeyThroughTheMdmService() throws Exception {
		ShadowBuild.setManufacturer("galmerio");
		ShadowBuild.setModel("GALMERIO-E6790");
		final List<Object> assigned = new ArrayList<Object>();
		ShadowServiceManager.addBinderService("mdm_policy", IMdmPolicyManager.class, new IMdmPolicyManager.Stub() {
			public boolean setAssignePttApp(ComponentName admin, String packageName, String intentName, int userId) {
				assigned.addAll(Arrays.asList(admin.getClassName(), packageName, intentName));
				return true;
			}
		});
		signInAndOpenAllHands();
		assertEquals(Arrays.asList(ActivityHome.class.getName(), "com.zalvidor.wave", "com.galmerio.DURA.android.intent.action.PTT_BUTTON"), assigned);
		press(keyEvent("com.galmerio.DURA.android.intent.action.PTT_BUTTON", KeyEvent.ACTION_DOWN), true);
		press(keyEvent("com.galmerio.DURA.android.intent.action.PTT_BUTTON", KeyEvent.ACTION_UP), false);
	}

	/** A DuraForce XD without the MDM service still opens Home; the assignment just reports false. */
	@Test
	public void duraForceXdWithoutTheMdmServiceStillOpensHome() throws Exception {
		ShadowBuild.setManufacturer("galmerio");
		ShadowBuild.setModel("GALMERIO-E6790");
		signInAndOpenAllHands();
		assertFalse(home.isFinishing());
	}

	@Test
	public void motorolaR2Button() throws Exception {
		signInAndOpenAllHands();
		press(keyEvent("com.zalvidor.button.R2", KeyEvent.ACTION_DOWN), true);
		press(keyEvent("com.zalvidor.button.R2", KeyEvent.ACTION_UP), false);
	}

	@Test
	public void wiredHeadsetButtonTogglesTheTalk() throws Exception {
		signInAndOpenAllHands();
		home.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		// the manifest's MEDIA_BUTTON receiver; each key down toggles the talk
		Intent hook = new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		press(hook, true);
		press(hook, false);
	}
}
