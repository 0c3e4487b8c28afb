package com.zalvidor.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvidor.wave.stubs.server.PttServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Home screen after signing in as alice: the Groups, Recents and Contacts tabs. */
@RunWith(RobolectricTestRunner.class)
public class PhoneHomeTest {

	private PttServer server;
	private ActivityHome home;

	@Before
	public void signIn() throws Exception {
		server = AppHost.boot();
		home = AppHost.signInToHome(server, "alice", "alice1");
		AppHost.idleUntil("the Groups tab", 10000, () -> texts(list(FragmentHomeGroups.class)).equals(Arrays.asList("All Hands", "Dispatch")));
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void groupsMuteOneThenAll() throws Exception {
		ListView groups = list(FragmentHomeGroups.class);
		View dispatch = row(groups, "Dispatch");
		assertEquals(View.INVISIBLE, dispatch.findViewById(R.id.imagebutton_groups_speaker_icon).getVisibility());

		// open the group and mute it from its menu; the row shows it once the server has answered
		groups.performItemClick(dispatch, groups.indexOfChild(dispatch), 0);
		AppHost.idleUntil("the group screen", 5000, () -> home.getSupportFragmentManager().findFragmentByTag("EVENT_GROUP") != null);
		assertTrue(shadowOf(home).clickMenuItem(R.id.event_options_menu_feed_mute));
		home.onBackPressed();
		AppHost.idleUntil("Dispatch muted", 10000, () -> mutedIcon(list(FragmentHomeGroups.class), "Dispatch") == View.VISIBLE);
		assertEquals(View.INVISIBLE, mutedIcon(list(FragmentHomeGroups.class), "All Hands"));

		shadowOf(home).clickMenuItem(R.id.action_mute_all); // FragmentHome sends the request and leaves the item unconsumed
		AppHost.idleUntil("all muted", 10000, () -> mutedIcon(list(FragmentHomeGroups.class), "All Hands") == View.VISIBLE
				&& mutedIcon(list(FragmentHomeGroups.class), "Dispatch") == View.VISIBLE);
	}

	@Test
	public void contactsAndRecents() throws Exception {
		selectTab(2);
		AppHost.idleUntil("the address book", 10000, () -> texts(list(FragmentHomeContacts.class)).containsAll(Arrays.asList("Bob Baker", "Carol Chen", "Dave Diaz")));
		selectTab(1);
		// the sign-in's Connect event; activations before channels and endpoints are ready record none
		String connected = home.getString(R.string.recent_connected_row_message, "");
		AppHost.idleUntil("the sign-in's event", 10000, () -> texts(list(FragmentHomeRecent.class)).stream().anyMatch(t -> t.startsWith(connected)));
	}

	private void selectTab(int index) throws Exception {
		((TabLayout) home.findViewById(R.id.home_tab_layout)).getTabAt(index).select();
		AppHost.idleFor(300);
	}

	private ListView list(Class<? extends FragmentHomeListParent> tab) {
		Fragment homeFragment = home.getSupportFragmentManager().findFragmentByTag("HOME");
		for (Fragment f : homeFragment.getChildFragmentManager().getFragments())
			if (tab.isInstance(f) && f.getView() != null)
				return (ListView) f.getView().findViewById(R.id.home_listview);
		return null;
	}

	private static View row(ListView list, String name) {
		for (int i = 0; list != null && i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(name))
				return list.getChildAt(i);
		return null;
	}

	private static int mutedIcon(ListView groups, String name) {
		View row = row(groups, name);
		return row == null ? -1 : row.findViewById(R.id.imagebutton_groups_speaker_icon).getVisibility();
	}

	/** The non-empty texts of the view's TextViews, in layout order. */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}
}
