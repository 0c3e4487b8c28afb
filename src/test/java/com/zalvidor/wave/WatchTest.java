/*
 * Runs the watch app and the phone app together in one Robolectric process, with bob signed in as
 * a Peer whose messages the test reads and sends. Most tests sign the phone in with
 * AppHost.signInToHome before starting the watch under the "+watch" qualifier, then wait until the
 * watch shows a group card. PTT tests tap a card, and pttScreen turns the intent the watch started
 * into a WearActivityPtt, stored in a field. Touches are sent as MotionEvents straight to views.
 * The server sees the result through bob's ChannelActivity, Media and TextMessage messages, which
 * the tests read in order. Teardown runs in a fixed order: the PTT screen is paused first, then
 * bob is disconnected, then the server is stopped.
 */
package com.zalvidor.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.support.wearable.activity.ConfirmationActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvidor.wave.stubs.server.PttServer;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelActivity;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelIdList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointInfo;
import com.zalvidor.wave.thinclient.session.PushToTalkManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The watch app (MainActivity under the "watch" qualifier) and the phone app signed in to the stand-in
 * server as alice, in one process, joined by the in-process data layer; bob, the other member of All Hands, is a
 * Peer driven by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {

	/**
	 * A new server for each test, stopped in stop().
	 */
	private PttServer server;
	/**
	 * Null in tests with no second member, and stop() disconnects bob only when a test set him.
	 */
	private Peer bob;
	/**
	 * Set by pttScreen, and null in tests that never open the PTT screen. stop() pauses it when it
	 * is set.
	 */
	private ActivityController<WearActivityPtt> ptt;

	@Before
	public void boot() throws Exception {
		server = AppHost.boot();
		// sounds take their time, as on a device (Robolectric's MediaPlayer knows no media of itself)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
	}

	@After
	public void stop() throws Exception {
		if (ptt != null) {
			ptt.pause(); // releases PTT and closes the audio channel, so no stream outlives the test
			// Gives the release time to run before bob and the server go away.
			AppHost.idleFor(300);
		}
		if (bob != null)
			bob.stack.disconnect();
		server.stop();
	}

	@Test
	public void watchShowsThePhonesGroups() throws Exception {
		// The watch gets its groups from the phone, so the phone is signed in before the watch
		// starts.
		AppHost.signInToHome(server, "alice", "alice1");
		MainActivity watch = startWatch().get();
		AppHost.idleUntil("groups on the watch", 10000, () -> AppHost.visibleTexts(watch).containsAll(Arrays.asList("All Hands", "Dispatch")));
	}

	@Test
	public void watchSaysNotConnectedWhileThePhoneIsSignedOut() throws Exception {
		// With no sign-in the phone has no session to report to the watch.
		MainActivity watch = startWatch().get();
		AppHost.idleUntil("not connected", 10000, () -> AppHost.visibleTexts(watch).contains(watch.getString(R.string.disconnected_title)));
	}

	@Test
	public void pttFromTheWatchStreamsItsMicrophoneToTheGroup() throws Exception {
		AppHost.signInToHome(server, "alice", "alice1");
		bob = Peer.signIn(server, "bob", "bob1").activate(1);
		View button = openPtt("All Hands");
		// Pressing on the watch has to travel through the phone to the server before bob sees
		// alice speaking.
		touch(button, MotionEvent.ACTION_DOWN);
		PushToTalkManager phonePtt = ((ApplicationWave) RuntimeEnvironment.getApplication()).getSession().getPushToTalkManager();
		// Reads bob's ChannelActivity messages one at a time until one lists alice as speaking.
		// The empty body means only the test runner's own limits stop it.
		while (!isTalker((WtcpChannelActivity) bob.await("ChannelActivity")[0], "alice"))
			;
		// The watch's press is held on the phone's own PTT manager.
		assertTrue(phonePtt.isPTTPressed());
		// The pulse animation starts only once the floor is granted.
		AppHost.idleUntil("the pulse of an open floor", 10000, () -> !shadowOf(pulse()).getAnimations().isEmpty());
		// Five Media messages in a row show that audio keeps flowing, not just a single packet.
		for (int i = 0; i < 5; i++)
			bob.await("Media"); // the watch's microphone, through the phone and the server

		touch(button, MotionEvent.ACTION_UP);
		// Waits for an update in which alice is no longer speaking.
		while (isTalker((WtcpChannelActivity) bob.await("ChannelActivity")[0], "alice"))
			;
		assertFalse(phonePtt.isPTTPressed());
	}

	@Test
	public void swipingUpShowsTheNextGroupWhosePttTalksOnIt() throws Exception {
		AppHost.signInToHome(server, "alice", "alice1");
		bob = Peer.signIn(server, "bob", "bob1").activate(2);
		ActivityController<MainActivity> watch = startWatch();
		View card = card(watch.get(), "Dispatch");
		ViewGroup pager = (ViewGroup) watch.get().findViewById(R.id.groups_pager);
		assertEquals(0, pager.getScrollY());
		// The swipe moves upward from y 600 to y 100 in steps of 50. It sends DOWN at 600, MOVE
		// from 550 to 150, and UP at 100, eleven events in all. Event times run from 0 to
		// (600-100)/5 = 100 ms, so the pager sees a 500 px drag in 100 ms.
		long now = SystemClock.uptimeMillis();
		for (int y = 600, action = MotionEvent.ACTION_DOWN; y >= 100; y -= 50, action = y > 100 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP)
			pager.dispatchTouchEvent(MotionEvent.obtain(now, now + (600 - y) / 5, action, 100, y, 0));
		// Dispatch sits below the first row, so its top is greater than zero.
		assertTrue(card.getTop() > 0);
		assertEquals(card.getTop(), pager.getScrollY()); // the second row fills the pager

		// a tap on the card's PTT, where it shows on the pager
		View cardPtt = card.findViewById(R.id.wear_fragmentgroupcard_ptt);
		// The button's centre in pager coordinates is its window position, minus the pager's
		// window position, plus half its size.
		int[] at = new int[2], origin = new int[2];
		cardPtt.getLocationInWindow(at);
		pager.getLocationInWindow(origin);
		float x = at[0] - origin[0] + cardPtt.getWidth() / 2f, y = at[1] - origin[1] + cardPtt.getHeight() / 2f;
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Lets the tap's click run and start the PTT screen.
		AppHost.idleFor(200);
		View button = pttScreen(watch, "Dispatch");
		touch(button, MotionEvent.ACTION_DOWN);
		WtcpChannelActivity activity;
		// do-while keeps the last message read, so its channel can be checked once alice shows as
		// talking.
		do {
			activity = (WtcpChannelActivity) bob.await("ChannelActivity")[0];
		} while (!isTalker(activity, "alice"));
		// The talk went to the swiped-to group's channel, not to the first card's.
		assertEquals(2, activity.channelId);
		bob.await("Media");
		// a parent taking over the gesture cancels the touch, which releases the talk too
		touch(button, MotionEvent.ACTION_CANCEL);
		while (isTalker((WtcpChannelActivity) bob.await("ChannelActivity")[0], "alice"))
			;
	}

	@Test
	public void pttWhileAnotherMemberTalksShowsAnError() throws Exception {
		AppHost.signInToHome(server, "alice", "alice1");
		bob = Peer.signIn(server, "bob", "bob1").activate(1);
		// bob takes the floor first and waits for his ChannelPushToTalk answer, so alice's press
		// meets a busy channel.
		bob.stack.sendChannelPushToTalk(new WtcpChannelIdList(new int[] { 1 }));
		bob.await("ChannelPushToTalk");
		View button = openPtt("All Hands");

		touch(button, MotionEvent.ACTION_DOWN);
		// The button's image switches to the error drawable, polled for up to 10 s.
		AppHost.idleUntil("the error on the watch", 10000, () -> shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId() == R.drawable.ic_ptt_error);
		// The extra half second would let a late start of talking show in the pulse check below.
		AppHost.idleFor(500);
		assertTrue(shadowOf(pulse()).getAnimations().isEmpty()); // never talking, so the microphone stays off
		touch(button, MotionEvent.ACTION_UP);
	}

	@Test
	public void spokenTextIsConfirmedAndReachesTheGroup() throws Exception {
		AppHost.signInToHome(server, "alice", "alice1");
		bob = Peer.signIn(server, "bob", "bob1").activate(1);
		ActivityController<MainActivity> watch = startWatch();
		// The compose button starts speech recognition for result, which the test answers itself.
		card(watch.get(), "All Hands").findViewById(R.id.wear_fragmentgroupcard_composetext).performClick();
		Intent speech = shadowOf(watch.get()).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());

		// Pausing, delivering the result and resuming mimics returning from the recognizer. Only
		// the first of the two candidates is used.
		watch.pause();
		Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("on my way", "on my whey")));
		shadowOf(watch.get()).receiveResult(speech, Activity.RESULT_OK, result);
		watch.resume();
		AppHost.idleFor(300);
		assertTrue(AppHost.visibleTexts(watch.get()).contains("\"on my way\""));

		// The message bob receives carries alice's id and display name, channel 1, and the
		// recognized text, in that order.
		assertEquals(Arrays.asList("alice", "Alice Archer", 1, "", "on my way"), Arrays.asList(bob.await("TextMessage")));
		// After sending, the watch finishes and starts ConfirmationActivity.
		AppHost.idleUntil("the confirmation", 10000, () -> watch.get().isFinishing());
		Intent confirmation = shadowOf(watch.get()).getNextStartedActivity();
		Activity shown = Robolectric.buildActivity(ConfirmationActivity.class, confirmation).setup().get();
		// The assertion message lists every visible text, so a failure shows what the confirmation
		// screen actually said.
		assertTrue(AppHost.visibleTexts(shown).toString(), AppHost.visibleTexts(shown).get(0).endsWith(watch.get().getString(R.string.msg_sent)));
	}

	@Test
	public void anotherMemberTalkingShowsOnTheWatch() throws Exception {
		AppHost.signInToHome(server, "alice", "alice1");
		bob = Peer.signIn(server, "bob", "bob1").activate(1);
		MainActivity watch = startWatch().get();
		card(watch, "All Hands");

		bob.stack.sendChannelPushToTalk(new WtcpChannelIdList(new int[] { 1 }));
		AppHost.idleUntil("bob speaking on the watch", 10000, () -> speaking(watch).contains("Bob Baker"));
		// A null list ends bob's talk, as the wait for his name to leave the card confirms.
		bob.stack.sendChannelPushToTalk(null);
		AppHost.idleUntil("bob silent on the watch", 10000, () -> !speaking(watch).contains("Bob Baker"));
	}

	// --- the watch ---

	/** Launches the watch app as its launcher would, and waits for its first answer from the phone. */
	private static ActivityController<MainActivity> startWatch() throws Exception {
		// The leading "+" adds the watch qualifier to the current configuration, so the watch's
		// resources are chosen.
		RuntimeEnvironment.setQualifiers("+watch");
		ActivityController<MainActivity> watch = Robolectric.buildActivity(MainActivity.class).setup();
		// Either the no-data message hiding or a fragment appearing in the container counts as the
		// phone having answered.
		AppHost.idleUntil("the phone's answer", 10000, () -> watch.get().findViewById(R.id.activity_main_nodatamsg).getVisibility() == View.GONE
				|| watch.get().getFragmentManager().findFragmentById(R.id.watch_container) != null);
		return watch;
	}

	/** Presses PTT on the group's card and opens the PTT screen the watch asks for; returns its button. */
	private View openPtt(String group) throws Exception {
		ActivityController<MainActivity> watch = startWatch();
		// The tap makes the watch start WearActivityPtt, which pttScreen then opens.
		card(watch.get(), group).findViewById(R.id.wear_fragmentgroupcard_ptt).performClick();
		return pttScreen(watch, group);
	}

	/** Opens the PTT screen the watch asked for, after a tap on the group's PTT; returns its button. */
	private View pttScreen(ActivityController<MainActivity> watch, String group) throws Exception {
		// Reads the intent the PTT tap started, which removes it from the started queue.
		Intent intent = shadowOf(watch.get()).getNextStartedActivity();
		assertEquals(WearActivityPtt.class.getName(), intent.getComponent().getClassName());
		// The watch is paused, as the framework would pause it when another activity covers it.
		watch.pause();
		HostAudio.pacedMicrophone();
		// Stored in the field so stop() can pause it and the pulse can be looked up.
		ptt = Robolectric.buildActivity(WearActivityPtt.class, intent).setup();
		assertTrue(AppHost.visibleTexts(ptt.get()).contains(group));
		return ptt.get().findViewById(R.id.wear_activityptt_ptt);
	}

	/**
	 * Valid only after pttScreen has set ptt.
	 */
	private View pulse() {
		return ptt.get().findViewById(R.id.wear_activityptt_pulse);
	}

	/** The shown group card with that title. */
	private static View card(MainActivity watch, String group) throws Exception {
		// Waits up to 10 s for the title to show. It then searches only the pager's direct
		// children and fails if none carries that title.
		AppHost.idleUntil(group + " on the watch", 10000, () -> AppHost.visibleTexts(watch).contains(group));
		ViewGroup pager = (ViewGroup) watch.findViewById(R.id.groups_pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View card = pager.getChildAt(i);
			if (group.equals(((TextView) card.findViewById(R.id.wear_fragmentgroupcard_title)).getText().toString()))
				return card;
		}
		throw new AssertionError("no card " + group);
	}

	/** The speaking names on the All Hands card. */
	private static String speaking(MainActivity watch) throws Exception {
		// Goes through card, so each call waits for the All Hands card to be shown.
		return ((TextView) card(watch, "All Hands").findViewById(R.id.wear_fragmentgroupcard_speaking)).getText().toString();
	}

	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		// A single event at (10, 10) in the view's own coordinates, with the same down time and
		// event time.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
	}

	/**
	 * True only when an endpoint with exactly that id is marked speaking. An empty endpoint list
	 * gives false.
	 */
	static boolean isTalker(WtcpChannelActivity activity, String id) {
		for (int i = 0; i < activity.activityEndpoints.size(); i++) {
			WtcpEndpointInfo e = (WtcpEndpointInfo) activity.activityEndpoints.elementAt(i);
			if (e.getId().equals(id) && e.isSpeaking())
				return true;
		}
		return false;
	}
}
