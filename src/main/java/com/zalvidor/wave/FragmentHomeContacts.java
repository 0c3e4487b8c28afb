/*
 * Contacts tab: it supplies the data controller's contacts as its rows. On a tap it resolves the
 * contact to a system person and compares that person's username with the signed-in user's. It
 * opens a FragmentEvent for the contact only when the two differ.
 */
package com.zalvidor.wave;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import com.zalvidor.wave.thinclient.WtcClientEndpoint;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.model.WSDKContactModel;
import com.zalvidor.wave.thinclient.model.WSDKSystemPersonModel;
import com.zalvidor.wave.thinclient.session.WaveSessionEndpointManager;

import java.util.ArrayList;
import java.util.List;

public class FragmentHomeContacts extends FragmentHomeListParent implements AdapterView.OnItemClickListener {

    private static final String TAG = WtcLog.TAG(FragmentHomeContacts.class);

    private WSDKSystemPersonModel mSystemPerson;
    private ArrayList<WSDKContactModel> mDataContainer;

    /**
     * "someInt" holds the page index and "HOME_FRAGMENT_TITLE" holds the tab title that
     * FragmentHome's adapter reads.
     */
    public static FragmentHomeContacts newInstance(int page, String title) {
        FragmentHomeContacts fragment = new FragmentHomeContacts();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("HOME_FRAGMENT_TITLE", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected List getRenderableDataFromController() {
        // Return renderable data
        return mData.getContacts();
    }

    @Override
    protected ArrayList getRenderablesList() {
        // Created lazily. onItemClick indexes it by row position, so its order must match the
        // displayed rows.
        if(mDataContainer == null)
            mDataContainer = new ArrayList<WSDKContactModel>();
        return mDataContainer;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        WSDKSystemPersonModel systemPerson = null;
        WaveSessionEndpointManager endpointManager = mSession.getEndpointManager();
        WSDKContactModel contact = mDataContainer.get(position);

        // The user's own person is resolved once and cached: first from the data controller, then
        // from the endpoint with id "1". If both fail it stays null, and the click opens nothing.
        if (mSystemPerson == null && mData != null) {
            mSystemPerson = mData.getSelfSystemPerson();
            if (mSystemPerson == null && endpointManager != null) {
                WtcClientEndpoint wtcClientEndpoint = endpointManager.getEndpointByEndpointId("1");
                if (wtcClientEndpoint != null) {
                    mSystemPerson = new WSDKSystemPersonModel(wtcClientEndpoint.getPropertyEpSpcId(), wtcClientEndpoint.getChannelId(),
                            wtcClientEndpoint.getDisplayName(), wtcClientEndpoint.getPhoneNumber(), wtcClientEndpoint.getFlags(), wtcClientEndpoint.getUserName(), null, false);
                }
            }
        }

        // Lookup order: by the contact's latest identifier, then an endpoint matched by phone
        // number as call alias, then a model built from the contact's own fields.
        systemPerson = this.mData.getSystemPersonBySPCID(contact.getLatestIdentifier());

        if (systemPerson == null && endpointManager != null) {
            WtcClientEndpoint wtcClientEndpoint = endpointManager.getEndpointByCallAlias(contact.getPhoneNumber());
            if (wtcClientEndpoint != null) {
                systemPerson = new WSDKSystemPersonModel(wtcClientEndpoint.getPropertyEpSpcId(), wtcClientEndpoint.getChannelId(),
                        wtcClientEndpoint.getDisplayName(), wtcClientEndpoint.getPhoneNumber(), wtcClientEndpoint.getFlags(), wtcClientEndpoint.getUserName(), null, false);
            }
        }

        // This fallback guarantees systemPerson is non-null from here on.
        if (systemPerson == null) {
            systemPerson = new WSDKSystemPersonModel(null, contact.getLatestIdentifier(),
                    contact.getDisplayName(), contact.getPhoneNumber(), contact.getLatestStatus(), contact.getUserName(), null, false);
        }

        if (systemPerson != null && mSystemPerson != null) {
            String contactUserName = systemPerson.getUsername();
            String selfUserName = mSystemPerson.getUsername();
            // Opens only when both usernames exist and differ ignoring case, so tapping yourself
            // or a contact with no username does nothing.
            if (contactUserName != null && selfUserName != null && !contactUserName.equalsIgnoreCase(selfUserName)) {
                Bundle bundle = new Bundle();
                bundle.putString("name", systemPerson.getDisplayName());
                bundle.putString("username", systemPerson.getUsername());
                // False marks a person event; the groups tab passes true together with a "group
                // id".
                bundle.putBoolean("home group", false);
                bundle.putString("home group or person id", systemPerson.getIdentifier());
                bundle.putString("phone number", systemPerson.getPhoneNumber());
                bundle.putParcelable("location extra", systemPerson.getLocation());
                WtcLog.info(TAG, "OnItemClick:FragmentEventTransition:\n" +
                        "Display Name: " + systemPerson.getDisplayName() + "\n" +
                        "Identifier: " + systemPerson.getIdentifier() + "\n" +
                        "Phone Number: " + systemPerson.getPhoneNumber());
                Fragment fragment = new FragmentEvent();
                fragment.setArguments(bundle);
                launchFragment(fragment, "EVENT_MEMBER");
            }
        }
    }
}
