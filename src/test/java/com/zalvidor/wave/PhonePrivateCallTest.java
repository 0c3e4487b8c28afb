/*
 * Runs private calls end to end between alice, driven through the screens, and bob, driven through
 * his stack. signIn() boots the server, paces the host microphone, signs bob in with channel 1
 * active and a phone line, waits for the line status, and only then signs alice in; stop()
 * disconnects bob before the server. Audio goes through two helpers. hear() collects the GSM
 * frames bob receives while alice holds PTT. answerBack() sends those same bytes back from bob and
 * waits until the host speaker has played them. showContacts() and openContact() are
 * package-visible and reused by other tests.
 */
package com.zalvidor.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvidor.wave.stubs.server.PttServer;
import com.zalvidor.wave.thinclient.model.WSDKContactModel;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallHangup;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallInfo;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallOffer;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallProgress;
import com.zalvidor.wave.thinclient.protocol.types.WtcpErrorCode;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Private calls between Alice, signed in through the screens, and Bob (a WtcStack on the same stand-in server,
 * with his phone line active): an outgoing call from the Contacts tab and an incoming one in ActivityPrivateCall.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAudio.Speaker.class)
public class PhonePrivateCallTest {

	private PttServer server;
	private Peer bob;
	private ActivityHome home;

	@Before
	public void signIn() throws Exception {
		server = AppHost.boot();
		HostAudio.pacedMicrophone();
		bob = Peer.signIn(server, "bob", "bob1").activate(1);
		// The phone line must be active, and its status received, before alice calls it.
		bob.stack.sendPhoneLineSetActive("5550102");
		bob.await("PhoneLineStatus");
		home = AppHost.signInToHome(server, "alice", "alice1");
	}

	@After
	public void stop() {
		bob.stack.disconnect();
		server.stop();
	}

	@Test
	public void outgoingCallFromContactsRingsIsAnsweredTalksBothWaysAndHangsUp() throws Exception {
		openContact(home, "Bob Baker");
		// Set before PTT is pressed, so the offer is answered when it arrives.
		bob.answersCalls = true;
		View ptt = home.findViewById(R.id.button_eventfragment_ptt_button);
		// Pressing PTT in a contact's conversation places the call.
		PhoneConversationTest.touch(ptt, MotionEvent.ACTION_DOWN);
		WtcpCallOffer offer = (WtcpCallOffer) bob.await("CallOffer")[0];
		// 5550101 is alice's number, the same number bob dials in the incoming test.
		assertEquals("5550101", offer.fromNumber);
		// 33 * 10 = 330 bytes, ten GSM frames of alice's voice.
		byte[] talk = hear(bob, 33 * 10);
		PhoneConversationTest.touch(ptt, MotionEvent.ACTION_UP);
		assertTrue(PhoneConversationTest.shows(home, "Bob Baker"));
		// the call overlay: who, the running timer, Hang up
		View hangup = home.findViewById(R.id.eventfragment_privatecall_hangup);
		TextView who = (TextView) home.findViewById(R.id.eventfragment_privatecall_who);
		TextView timer = (TextView) home.findViewById(R.id.eventfragment_privatecall_call_timer);
		AppHost.idleUntil("the call overlay", 10000, () -> hangup.isShown() && who.isShown() && timer.isShown());
		assertEquals("Bob Baker", who.getText().toString());
		// The app is in endpoint mode while the call is up.
		assertTrue(((ApplicationWave) home.getApplication()).getIsInEndpointMode());
		String started = timer.getText().toString();
		// The timer text must change within 5 s, showing that it runs.
		AppHost.idleUntil("the timer to run", 5000, () -> !timer.getText().toString().equals(started));

		// Bob talks back with the frames he heard.
		answerBack(bob, offer.callId, talk);
		assertTrue(hangup.isShown());
		hangup.performClick();
		assertEquals(offer.callId, ((WtcpCallHangup) bob.await("CallHangup")[0]).callId);
	}

	@Test
	public void incomingCallOpensThePrivateCallScreenWhichTalksAndHangsUp() throws Exception {
		// Bob dials from his line, 5550102, to alice's, 5550101.
		bob.stack.sendCallMake((byte) 2, "5550102", "5550101");
		WtcpCallInfo made = (WtcpCallInfo) bob.await("CallMake")[0];
		WtcpCallProgress progress;
		do {
			progress = (WtcpCallProgress) bob.await("CallProgress")[0];
		} while (progress.progress != 3); // answered
		// Gives Home time to start ActivityPrivateCall for a result.
		AppHost.idleFor(500);
		Intent toCall = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(ActivityPrivateCall.class.getName(), toCall.getComponent().getClassName());
		ActivityPrivateCall call = Robolectric.buildActivity(ActivityPrivateCall.class, toCall).setup().get();
		assertTrue(AppHost.visibleTexts(call).toString(), PhoneConversationTest.shows(call, "Bob Baker"));

		View ptt = call.findViewById(R.id.button_privatecall_activity_ptt_button);
		PhoneConversationTest.touch(ptt, MotionEvent.ACTION_DOWN);
		byte[] talk = hear(bob, 33 * 10);
		PhoneConversationTest.touch(ptt, MotionEvent.ACTION_UP);
		AppHost.idleFor(500);
		answerBack(bob, made.callId, talk);

		call.findViewById(R.id.eventfragment_privatecall_hangup).performClick();
		assertEquals(made.callId, ((WtcpCallHangup) bob.await("CallHangup")[0]).callId);
		assertTrue(call.isFinishing());
		// The result code the call screen sets when it hangs up.
		assertEquals(12, shadowOf(call).getResultCode());
	}

	/** Collects what Bob hears until he has that many bytes: GSM frames of 33 bytes. */
	private static byte[] hear(Peer bob, int bytes) throws Exception {
		ByteArrayOutputStream heard = new ByteArrayOutputStream();
		// Whole packets are appended, so the total can exceed the requested size. It must still be
		// a multiple of 33; for example, 330 bytes is 10 frames.
		while (heard.size() < bytes)
			heard.write((byte[]) bob.await("Media")[0]);
		assertEquals(0, heard.size() % 33);
		return heard.toByteArray();
	}

	/** Bob takes the floor of the call and talks; the app plays it. */
	private static void answerBack(Peer bob, int callId, byte[] talk) throws Exception {
		// Bob must hold the floor, confirmed OK, before his media is sent.
		bob.stack.sendCallPushToTalk(callId, true);
		assertTrue(((WtcpErrorCode) bob.await("CallPushToTalkOn")[0]).isOK());
		// Baseline, so only samples played after this point count.
		final int played = HostAudio.samplesPlayed.get();
		// Feeds the bytes in chunks of 165 (five frames), with a shorter final chunk. For example,
		// 330 bytes goes as 165 and 165; 363 bytes goes as 165, 165 and 33.
		for (int i = 0; i < talk.length; i += 33 * 5)
			bob.microphone.onMicrophoneBuffer(talk, i, Math.min(33 * 5, talk.length - i));
		AppHost.idleUntil("Bob's voice from the speaker", 20000, new Callable<Boolean>() {
			public Boolean call() {
				// A GSM frame decodes to 160 samples, so 800 new samples means at least five
				// frames reached the speaker.
				return HostAudio.samplesPlayed.get() >= played + 160 * 5;
			}
		});
		// Releases the floor and waits for the confirmation, so the call is idle before the caller
		// hangs up.
		bob.stack.sendCallPushToTalk(callId, false);
		bob.await("CallPushToTalkOff");
	}

	/** Selects Home's Contacts tab; returns Home's tabs fragment. */
	static FragmentHome showContacts(ActivityHome home) throws Exception {
		FragmentHome tabs = (FragmentHome) home.getSupportFragmentManager().findFragmentByTag("HOME");
		((TabLayout) tabs.getView().findViewById(R.id.home_tab_layout)).getTabAt(2).select();
		AppHost.idleFor(500);
		return tabs;
	}

	/** Shows the Contacts tab of Home and taps the contact of that name, which opens the person's conversation. */
	static void openContact(ActivityHome home, String name) throws Exception {
		// Searches Home's child fragments for the contacts list and clicks the first row whose
		// display name matches.
		for (Fragment f : showContacts(home).getChildFragmentManager().getFragments()) {
			if (f instanceof FragmentHomeContacts) {
				ListView contacts = ((FragmentHomeContacts) f).mListView;
				for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
					if (name.equals(((WSDKContactModel) contacts.getAdapter().getItem(i)).getDisplayName())) {
						shadowOf(contacts).performItemClick(i);
						AppHost.idleFor(500);
						return;
					}
				}
			}
		}
		// Reached only when no contacts fragment has a row with that name.
		throw new AssertionError("no contact " + name + " in the Contacts tab");
	}
}
