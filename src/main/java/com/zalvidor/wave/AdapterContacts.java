/*
 * Feeds contact rows to a list and gives it a letter index for fast scrolling. The index maps each
 * upper-cased first letter of a display name to the position of its first contact. It is built
 * lazily on the first getView and rebuilt on every notifyDataSetChanged, and the section methods
 * read that map and the sorted letter array. Each row shows the display name; the signed-in user's
 * own row is grayed and shows a marker text.
 */
package com.zalvidor.wave;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zalvidor.wave.thinclient.model.WSDKContactModel;
import com.zalvidor.wave.thinclient.model.WSDKHeaderModel;
import com.zalvidor.wave.thinclient.model.WSDKRenderable;
import com.zalvidor.wave.thinclient.session.WaveSessionController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

public class AdapterContacts extends ArrayAdapter<WSDKRenderable> implements SectionIndexer {
	/**
	 * The same list that is given to ArrayAdapter, so changes made through either are seen by
	 * both.
	 */
	private final ArrayList renderables;

	private final Activity context;
	private final WaveSessionController sessionController;
	private final FragmentHomeContacts mContactsFragment;
	private final Drawable mapPinIconDrawable;
	private boolean googleMapsPlayServiceAvailable;

	public AdapterContacts(Activity context, ArrayList<WSDKRenderable> renderables,
			WaveSessionController sessionController, FragmentHomeContacts contactsFragment) {
		super(context, R.layout.home_row_group, renderables);
		this.context = context;
		this.renderables = renderables;
		this.sessionController = sessionController;
		mContactsFragment = contactsFragment;
		mapPinIconDrawable = context.getResources().getDrawable(R.drawable.ic_list_pin);
		// The context must be an ActivityHome, or this cast throws ClassCastException.
		googleMapsPlayServiceAvailable = ((ActivityHome) context).isGooglePlayPresent();
	}

	/**
	 * First position of each section letter, in the order the letters are first met; null until
	 * the index is first built.
	 */
	private HashMap<String, Integer> mapIndex;
	/**
	 * Section letters in alphabetical order, copied from the keys of mapIndex.
	 */
	private String[] sections;

	/**
	 * Builds the index only when the first item is a contact; otherwise both fields keep their
	 * earlier values. Example: Bob, alice, Carl gives B to 0, A to 1, C to 2, and sections A, B,
	 * C.
	 */
	private void setupScrollList() {
		if (renderables.size() > 0) {
			WSDKRenderable item = (WSDKRenderable) renderables.get(0);
			if (item instanceof WSDKContactModel) {
				// Create index using the hashMap
				mapIndex = new LinkedHashMap<String, Integer>();
				for (int x = 0; x < renderables.size(); x++) {
					WSDKRenderable temp = (WSDKRenderable) renderables.get(x);
					// Locale.US keeps upper-casing independent of the device language; an empty
					// display name makes substring throw.
					String ch = ((WSDKContactModel) temp).getDisplayName().substring(0, 1).toUpperCase(Locale.US);

					// HashMap will prevent duplicates
					if (!mapIndex.containsKey(ch)) {
						mapIndex.put(ch, x);
					}
				}

				// Convert Index hashmap keys into array
				Set<String> sectionLetters = mapIndex.keySet();
				ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
				// Sorting makes the sections alphabetical even when the list order is not.
				Collections.sort(sectionList);
				sections = new String[sectionList.size()];
				sectionList.toArray(sections);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The index is built on the first row drawn and rebuilt whenever the data changes.
		if (mapIndex == null) {
			setupScrollList();
		}

		// Make sure the renderables hasn't been modified while we're inside this method
		if (renderables.size() > position) {
			WSDKRenderable item = (WSDKRenderable) renderables.get(position);
			sessionController.getDataController().getSystemPersonByIdentifier(((WSDKContactModel) item).getLatestIdentifier());
			LayoutInflater inflater = context.getLayoutInflater();
			ViewHolder vh = null;

			// A recycled row brings its holder in the tag, so findViewById runs only for newly
			// inflated rows.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.home_row_contact, null);
				vh.displayNameText = (TextView) convertView.findViewById(R.id.textview_contacts_contact_name);
				vh.meText = (TextView) convertView.findViewById(R.id.textview_contacts_me_text);

				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			// Set the data for the view.
			String username = sessionController.getPreferences().getUsername();
			WSDKContactModel contact = (WSDKContactModel) item;
			String contactNameText = contact.getDisplayName();

			if (contactNameText != null) {
				vh.displayNameText.setText(contactNameText);
				// The row whose username equals the signed-in user's, ignoring case, is gray and
				// shows the marker; other rows get the primary color.
				if (username.equalsIgnoreCase(contact.getUserName())) {
					vh.displayNameText.setTextColor(context.getResources().getColor(R.color.gray));
					vh.meText.setVisibility(View.VISIBLE);
				} else {
					// Set only if necessary
					if (vh.displayNameText.getCurrentTextColor() != context.getResources().getColor(R.color.moto_home_contacts_primary_text)) {
						vh.displayNameText.setTextColor(context.getResources().getColor(R.color.moto_home_contacts_primary_text));
						vh.meText.setVisibility(View.GONE);
					} else {
						vh.meText.setVisibility(View.GONE);
					}
				}
			}
		}
		// For a position past the end, the recycled view is returned unchanged, which may be null.
		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		// Rebuilds the index before observers are notified, so any that query sections see the new
		// data.
		setupScrollList();
		super.notifyDataSetChanged();
	}

	@Override
	public boolean isEnabled(int position) {
		// A position past the current size returns false, so a row that was just removed counts as
		// disabled.
		Boolean retVal = false;
		// Make sure the renderables hasn't been modified while we're inside this method
		if (renderables.size() > position) {
			WSDKRenderable item = (WSDKRenderable) renderables.get(position);

			// Allow all contact types except the header
			retVal = !(item instanceof WSDKHeaderModel);
		}

		return retVal;
	}

	/**
	 * Caches a row's two text views in that row's tag.
	 */
	static class ViewHolder {
		public TextView displayNameText;
		public TextView meText;
	}

	@Override
	public int getPositionForSection(int section) {
		// Needs the index already built; it returns the first position stored for the letter at
		// that section index.
		return mapIndex.get(sections[section]);
	}

	/**
	 * Example: sections A, B, C starting at 0, 3 and 7; position 5 skips C (7 > 5) and returns 1
	 * for B.
	 */
	@Override
	public int getSectionForPosition(int position) {
		// Scans from the last section down and returns the first whose start position is at or below
		// the given position, or 0 if none is.
		for (int i = sections.length - 1; i >= 0; i--) {
			if (position >= mapIndex.get(sections[i])) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public Object[] getSections() {
		// Null if the index was never built, for example when the first item is not a contact.
		return sections;
	}
}
