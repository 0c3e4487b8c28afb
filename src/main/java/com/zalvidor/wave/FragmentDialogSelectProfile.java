/*
 * Shows a single-choice dialog of profile names and hands the chosen profile back to the host
 * activity. setArguments turns each WtcpProfileInfo into a parcelable ProfileInfo and stores that
 * array and the preselected index in the argument bundle, so the list survives fragment
 * recreation. onAttach binds the activity as the listener. onCreateDialog rebuilds the names from
 * the bundle, and a tap dismisses the dialog and passes back a new WtcpProfileInfo built from the
 * stored id and name.
 */
package com.zalvidor.wave;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.view.ContextThemeWrapper;

import java.util.Arrays;

import com.zalvidor.wave.thinclient.protocol.types.WtcpProfileInfo;
import com.zalvidor.wave.thinclient.protocol.types.WtcpProfileInfoList;

/**
 * Dialog that lets the user select one of a list of profiles.
 * Selection callback provides the selected WtcpProfileInfo object.
 */
public class FragmentDialogSelectProfile extends DialogFragment {
    /**
     * Bundle keys under which setArguments stores the profile array and the preselected position,
     * which onCreateDialog reads back.
     */
    private static final String EXTRAS_PROFILES = "profiles";
    private static final String EXTRAS_SELECTED_INDEX = "selectedIndex";

    /**
     * Host activity, set in onAttach; the item click handler skips the callback while this is
     * null.
     */
    private ProfileSelectedListener mListener;

	/**
	 * Public interface for the callback.
	 */
    public interface ProfileSelectedListener {
        void onProfileSelected(WtcpProfileInfo profile);
    }

    /**
     * Parcelable copy of a WtcpProfileInfo.
     */
    public static class ProfileInfo implements Parcelable {
        public static final Creator<ProfileInfo> CREATOR = new Creator<ProfileInfo>() {
            @Override
            public ProfileInfo createFromParcel(Parcel in) {
                return new ProfileInfo(in);
            }

            @Override
            public ProfileInfo[] newArray(int size) {
                return new ProfileInfo[size];
            }
        };

        private final String mId;
        private final String mName;

        public ProfileInfo(WtcpProfileInfo profileInfo) {
            mId = profileInfo.id;
            mName = profileInfo.name;
        }

        /**
         * Reads the fields in the same order writeToParcel writes them, id then name; changing one
         * order without the other would swap the values.
         */
        public ProfileInfo(Parcel in) {
            mId = in.readString();
            mName = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mId);
            dest.writeString(mName);
        }
    }

    /**
     * Put the list of profiles and current selection index
     * into the argument bundle keyed by the two private
     * constants above for later use.
     * @param profiles all available profiles and names for this user account
     * @param selectedProfileId id that the user account is currently using
     */
    public void setArguments(WtcpProfileInfoList profiles, String selectedProfileId) {
        // Stays at the first row when no profile id matches, and if several match the last one
        // wins; for example, ids [a, b, a] with selectedProfileId a give index 2.
        int selectedIndex = 0;
        ProfileInfo[] profilesParcelable = new ProfileInfo[profiles.size()];
        for (int i = 0; i < profiles.size(); i++) {
            WtcpProfileInfo profile = (WtcpProfileInfo) profiles.elementAt(i);
            profilesParcelable[i] = new ProfileInfo(profile);
            if (profile.id.equals(selectedProfileId)) {
                selectedIndex = i;
            }
        }
        // Reuses any existing argument bundle, so arguments already set are kept alongside the two
        // keys.
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putParcelableArray(EXTRAS_PROFILES, profilesParcelable);
        args.putInt(EXTRAS_SELECTED_INDEX, selectedIndex);
        setArguments(args);
    }

    /**
     * Ensures the host activity implements ProfileSelectedListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails for an activity that does not implement the interface, and it is
            // rethrown with a message that names the activity.
            mListener = (ProfileSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ProfileSelectedListener");
        }
    }

    /**
     * Builds and returns a new instance of Dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final Parcelable[] parcelables = args.getParcelableArray(EXTRAS_PROFILES);
        // After a restore from a parcel the array comes back typed as Parcelable[], so a direct
        // cast to ProfileInfo[] could fail; copying into a ProfileInfo[] works whatever the
        // runtime type.
        final ProfileInfo[] profiles = Arrays.copyOf(parcelables, parcelables.length, ProfileInfo[].class);
        int selectedIndex = args.getInt(EXTRAS_SELECTED_INDEX);
        String[] names = new String[profiles.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = profiles[i].mName;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogBG));
        builder.setTitle(R.string.settings_profile_selection).setCancelable(true)
        .setSingleChoiceItems(names, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss(); // Dismiss before notifying the listener
                if (mListener != null) {
                    // which is the tapped row, and rows follow the order of profiles, so it
                    // indexes the array directly.
                    ProfileInfo selectedProfile = profiles[which];
                    mListener.onProfileSelected(new WtcpProfileInfo(selectedProfile.mId,
                            selectedProfile.mName));
                }
            }
        })
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        return builder.create();
    }
}
