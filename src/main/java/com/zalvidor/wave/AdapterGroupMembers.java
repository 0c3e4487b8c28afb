/*
 * Renders group members as rows with a display name, a "me" marker and a map pin button. Each row
 * compares the member with the session's self person and configured username to grey out own
 * entries, and greys out members without a phone number. The pin is shown only when the host
 * activity reports map support and the member's location is fresh or less than five minutes old;
 * tapping it hands the member and its location to the owning fragment. The constructor casts the
 * activity to ActivityHome, so it must be given that type.
 */
package com.zalvidor.wave;

import android.app.Activity;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalvidor.wave.thinclient.WtcClientEndpointLocation;
import com.zalvidor.wave.thinclient.model.WSDKSystemPersonModel;
import com.zalvidor.wave.thinclient.session.WaveSessionController;

import java.util.ArrayList;

public class AdapterGroupMembers extends ArrayAdapter<WSDKSystemPersonModel> {

	private final Activity context;

	private final ArrayList<WSDKSystemPersonModel> systemPeople;

	private final WaveSessionController sessionController; /* session controller */

	private final FragmentGroupMembers fragment;

	private final int mapPinIcon;
    /**
     * Read once in the constructor; later changes in the activity are not seen by this adapter.
     */
    private boolean googleMapsPlayServiceAvailable;
	private String groupId;
    private final String channelIdTag = "CHANNEL_ID";
	public AdapterGroupMembers(Activity context, ArrayList<WSDKSystemPersonModel> systemPeople,
			WaveSessionController session, FragmentGroupMembers fragment, String groupId) {
		super(context, R.layout.home_row_group, systemPeople);

		this.context = context;
		this.systemPeople = systemPeople;
		this.sessionController = session;
		this.fragment = fragment;
		mapPinIcon = R.drawable.ic_list_pin;
        // Throws ClassCastException if the activity passed in is not an ActivityHome.
        googleMapsPlayServiceAvailable = ((ActivityHome) context).isGooglePlayPresent();
        this.groupId = groupId;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (systemPeople.size() >= position) {

			final WSDKSystemPersonModel systemPerson = systemPeople.get(position);

			ViewHolder viewHolder;

			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.group_member_row, parent, false);

				viewHolder = new ViewHolder();
                viewHolder.displayNameText = (TextView) convertView.findViewById(R.id.textview_recents_event_creator);
				viewHolder.meText = (TextView) convertView.findViewById(R.id.members_me_text);

				viewHolder.mapPinImageView = (ImageButton) convertView.findViewById(R.id.map_pin_icon);

				viewHolder.mapPinImageView.setImageResource(mapPinIcon);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// selfSystemPerson may be null, which the identifier check below guards.
			final WSDKSystemPersonModel selfSystemPerson = sessionController.getDataController().getSelfSystemPerson();
			final String selfConfigRosterUsername = sessionController.getPreferences().getUsername();

			boolean isSelf = false;

			String displayName = systemPerson.getDisplayName();
			if (displayName != null) {
				viewHolder.displayNameText.setText(displayName);
				// Order matters: an identifier match is the user's own row and shows the "me"
				// label; a different member with the same username is also treated as self but
				// without the label; then members with no phone number are greyed out.
				if (selfSystemPerson != null && systemPerson.getIdentifier().equalsIgnoreCase(selfSystemPerson.getIdentifier())) {
					setupDisabledView(viewHolder, View.VISIBLE);
					isSelf = true;
				} else if (selfConfigRosterUsername.equalsIgnoreCase(systemPerson.getUsername())) {
					// This is used to show not to click other users part of your username family
					setupDisabledView(viewHolder, View.GONE);
					isSelf = true;
				} else if (systemPerson != null && systemPerson.getPhoneNumber() == null) {
                    // This is used for users that don't have correct call configurations
                    setupDisabledView(viewHolder, View.GONE);
                } else {
					setupEnabledView(viewHolder, View.GONE);
				}
			} else {
				// Reset a recycled row, which still holds the previous member's name, colour and label.
				viewHolder.displayNameText.setText(null);
				setupEnabledView(viewHolder, View.GONE);
			}

            // A pin needs a non-null location in an accepted state; the null check short-circuits
            // before hasFreshOrOlder5MinLocation dereferences it.
            if (googleMapsPlayServiceAvailable) {
                boolean hasNonNullAndValidLocations =
                    systemPerson.getLocation() != null && hasFreshOrOlder5MinLocation(systemPerson);

                if (hasNonNullAndValidLocations) {
                    viewHolder.mapPinImageView.setVisibility(View.VISIBLE);
                    // The icon is reset because a recycled row may carry another member's pin
                    // state.
                    viewHolder.mapPinImageView.setImageResource(mapPinIcon);
                    if (isSelf && !sessionController.getPreferences().getLocationSharingEnabled()) {
                        // hide the pin icon for my own contact profile when location sharing is off
                        viewHolder.mapPinImageView.setOnClickListener(null);
                        // INVISIBLE rather than GONE keeps the pin's space in the row.
                        viewHolder.mapPinImageView.setVisibility(View.INVISIBLE);
                    } else if (isSelf && sessionController.getPreferences().getLocationSharingEnabled()) {
                        // shows translucent pin icon for my own contact profile when location sharing is on
                        viewHolder.mapPinImageView.setOnClickListener(null);
                        // With location sharing on, the user's own pin is shown translucent and
                        // not clickable.
                        viewHolder.mapPinImageView.setImageAlpha(context.getResources()
                                .getInteger(R.integer.non_actionable_image_alpha));
                    } else if (systemPerson != null && systemPerson.getPhoneNumber() != null) {
                        viewHolder.mapPinImageView.setImageAlpha(context.getResources()
                                .getInteger(R.integer.actionable_image_alpha));
                        // Open the member's location on tap of the map pin
                        viewHolder.mapPinImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The location is read at tap time, not bind time, so the latest
                                // value is passed to the fragment.
                                Location location = systemPerson.getLocation();
                                fragment.launchEventMemberFragment(systemPerson, location);
                            }
                        });
                    } else {
                        // Members with a valid location but no phone number get a dimmed pin with
                        // no click action.
                        viewHolder.mapPinImageView.setOnClickListener(null);
                        viewHolder.mapPinImageView.setImageAlpha(context.getResources()
                                .getInteger(R.integer.non_actionable_image_alpha));
                    }
                } else {
                    viewHolder.mapPinImageView.setVisibility(View.INVISIBLE);
                }
            } else {
                viewHolder.mapPinImageView.setVisibility(View.INVISIBLE);
            }
		}
		return convertView;
	}


    /**
     * True for the Fresh and Older5Min states only; callers must check getLocation for null first.
     */
    private boolean hasFreshOrOlder5MinLocation(WSDKSystemPersonModel systemPerson) {
        return systemPerson.getLocation().getStateOfLocation() ==
            WtcClientEndpointLocation.LocationState.Fresh ||
            systemPerson.getLocation().getStateOfLocation() ==
                WtcClientEndpointLocation.LocationState.Older5Min;
    }


	/**
	 * Primary text colour for members that can be acted on; setupDisabledView uses gray instead.
	 */
	private void setupEnabledView(ViewHolder viewHolder, int meVisible) {
		setupView(viewHolder, meVisible, R.color.moto_home_contacts_primary_text);
	}

	private void setupDisabledView(ViewHolder viewHolder, int meVisible) {
		setupView(viewHolder, meVisible, R.color.gray);
	}

	/**
	 * Sets both the name colour and the "me" visibility so a recycled row never keeps either from
	 * its previous member.
	 */
	private void setupView(ViewHolder viewHolder, int meVisible, int textColor) {
		viewHolder.displayNameText.setTextColor(context.getResources().getColor(textColor));
		viewHolder.meText.setVisibility(meVisible);
	}

	static class ViewHolder {
		public TextView displayNameText;
		public TextView meText;
		public ImageButton mapPinImageView;
	}

	/**
	 * Replaces the stored group id; getView does not read it.
	 */
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

}
