package com.zalvidor.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zalvidor.wave.stubs.server.PttServer;
import com.zalvidor.wave.thinclient.model.WSDKGroupModel;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelActivity;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelIdErrorDictionary;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelIdList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointInfo;
import com.zalvidor.wave.thinclient.util.WtcInt32;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * A group's conversation (FragmentEvent, opened from the Groups tab of Home) with Alice signed in
 * through the screens and Bob, the other member, signed in to the same stand-in server through the project's WtcStack.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAudio.Speaker.class)
public class PhoneConversationTest {

	private PttServer server;
	private Peer bob;
	private ActivityHome home;

	@Before
	public void signIn() throws Exception {
		server = AppHost.boot();
		HostAudio.pacedMicrophone();
		bob = Peer.signIn(server, "bob", "bob1").activate(1);
		home = AppHost.signInToHome(server, "alice", "alice1");
		AppHost.openGroup(home, "All Hands");
	}

	@After
	public void stop() {
		bob.stack.disconnect();
		server.stop();
	}

	@Test
	public void pushToTalkSendsGsmAndPlaysTheOtherMembersTalk() throws Exception {
		View ptt = home.findViewById(R.id.button_eventfragment_ptt_button);
		touch(ptt, MotionEvent.ACTION_DOWN);
		while (!isTalker((WtcpChannelActivity) bob.await("ChannelActivity")[0], "alice"))
			;
		ByteArrayOutputStream heard = new ByteArrayOutputStream();
		while (heard.size() < 33 * 20)
			heard.write((byte[]) bob.await("Media")[0]);
		touch(ptt, MotionEvent.ACTION_UP);
		byte[] talk = heard.toByteArray();
		assertEquals(0, talk.length % 33); // GSM 06.10 frames: 33 bytes, each starting with the 0xD signature
		for (int i = 0; i < talk.length; i += 33)
			assertEquals(0xD, (talk[i] >> 4) & 0xF);
		while (isTalker((WtcpChannelActivity) bob.await("ChannelActivity")[0], "alice"))
			;

		bob.stack.sendChannelPushToTalk(new WtcpChannelIdList(new int[] { 1 }));
		assertEquals(0, ((WtcpChannelIdErrorDictionary) bob.await("ChannelPushToTalk")[0]).get(WtcInt32.valueOf(1, true)).getErrorCode());
		for (int i = 0; i < talk.length; i += 33 * 5)
			bob.microphone.onMicrophoneBuffer(talk, i, Math.min(33 * 5, talk.length - i));
		AppHost.idleUntil("Bob's name and voice", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return shows(home, "Bob Baker") && HostAudio.samplesPlayed.get() >= 160 * 5;
			}
		});
		bob.stack.sendChannelPushToTalk(new WtcpChannelIdList(new int[0]));
	}

	@Test
	public void membersListShowsTheChannelsMembersAndCount() throws Exception {
		shadowOf(home).clickMenuItem(R.id.event_options_menu_feed_show_members);
		AppHost.idleUntil("the members list", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return shows(home, "2 members") && shows(home, "Alice Archer") && shows(home, "Bob Baker");
			}
		});
		assertTrue(home.getSupportFragmentManager().findFragmentByTag("MEMBERS").isVisible());

		Peer carol = Peer.signIn(server, "carol", "carol1").activate(1);
		AppHost.idleUntil("Carol in the list", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return shows(home, "3 members") && shows(home, "Carol Chen");
			}
		});
		carol.stack.disconnect();
	}

	@Test
	public void textsGoToTheOtherMemberAndComeIntoTheFeed() throws Exception {
		home.findViewById(R.id.button_eventfragment_text_toggle).performClick();
		((EditText) home.findViewById(R.id.edittext_eventfragment_text_message)).setText("meet at gate 4");
		home.findViewById(R.id.button_eventfragment_send_btn).performClick();
		assertEquals(Arrays.asList("alice", "Alice Archer", 1, "", "meet at gate 4"), Arrays.asList(bob.await("TextMessage")));
		assertEquals("", ((EditText) home.findViewById(R.id.edittext_eventfragment_text_message)).getText().toString());

		bob.stack.sendTextMessage("on my way", 1, "");
		AppHost.idleUntil("Bob's text in the feed", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return shows(home, "meet at gate 4") && shows(home, "Bob Baker") && shows(home, "on my way");
			}
		});
	}

	@Test
	public void feedListsTheConversationsEventsAndCopiesATextRow() throws Exception {
		bob.stack.sendChannelPushToTalk(new WtcpChannelIdList(new int[] { 1 }));
		bob.await("ChannelPushToTalk");
		bob.stack.sendChannelPushToTalk(new WtcpChannelIdList(new int[0]));
		bob.await("ChannelPushToTalk");
		View ptt = home.findViewById(R.id.button_eventfragment_ptt_button);
		touch(ptt, MotionEvent.ACTION_DOWN);
		while (!isTalker((WtcpChannelActivity) bob.await("ChannelActivity")[0], "alice"))
			;
		touch(ptt, MotionEvent.ACTION_UP);
		bob.stack.sendTextMessage("copy me", 1, "");
		AppHost.idleUntil("the feed rows", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return shows(home, "copy me");
			}
		});
		// Connected (and the group's activation), Bob's talk (name, when, how long), her own talk (when, how long), Bob's
		// text (name, when, text)
		List<String> feed = feedTexts();
		assertEquals(feed.toString(), "Connected at <time>", feed.get(0));
		assertEquals(Arrays.asList("Bob Baker", "<when>", "<secs>", "<when>", "<secs>", "Bob Baker", "<when>", "copy me"),
				feed.subList(feed.size() - 8, feed.size()));

		TextView row = null;
		for (View v : views(home.findViewById(R.id.feed_listview)))
			if (v instanceof TextView && "copy me".equals(((TextView) v).getText().toString()))
				row = (TextView) v;
		row.performLongClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertEquals("Copy", popup.getMenu().getItem(0).getTitle().toString());
		popup.getMenu().performIdentifierAction(R.id.copyItem, 0);
		ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	/** The texts of the feed's rows, top down, with times and durations put as <time>, <when> and <secs>. */
	private List<String> feedTexts() {
		ListView list = (ListView) home.findViewById(R.id.feed_listview);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			for (View v : views(list.getAdapter().getView(i, null, list)))
				if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0)
					texts.add(((TextView) v).getText().toString().replace('\u00a0', ' ').replaceAll("\\d+:\\d\\d\\W+[AP]M", "<time>")
							.replaceAll("^\\w+, <time>$", "<when>").replaceAll("^\\d+ sec$", "<secs>"));
		return texts;
	}

	/** The view and all views under it, depth first. */
	private static List<View> views(View view) {
		List<View> all = new ArrayList<View>();
		all.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				all.addAll(views(((ViewGroup) view).getChildAt(i)));
		return all;
	}

	/** Whether the screen shows the text (names are shown with non-breaking spaces). */
	static boolean shows(Activity activity, String text) {
		for (String shown : AppHost.visibleTexts(activity))
			if (shown.replace('\u00a0', ' ').equals(text))
				return true;
		return false;
	}

	private static boolean isTalker(WtcpChannelActivity activity, String id) {
		for (int i = 0; i < activity.activityEndpoints.size(); i++) {
			WtcpEndpointInfo e = (WtcpEndpointInfo) activity.activityEndpoints.elementAt(i);
			if (e.getId().equals(id) && e.isSpeaking())
				return true;
		}
		return false;
	}

	/** Presses (ACTION_DOWN) or releases (ACTION_UP) a finger on the view. */
	static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
