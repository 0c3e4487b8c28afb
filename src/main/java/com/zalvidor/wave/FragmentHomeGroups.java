/*
 * Groups tab: it supplies the data controller's groups as its rows. Tapping a group that has both
 * a name and an identifier opens a FragmentEvent for that group.
 */
package com.zalvidor.wave;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.model.WSDKGroupModel;

import java.util.ArrayList;
import java.util.List;

public class FragmentHomeGroups extends FragmentHomeListParent implements AdapterView.OnItemClickListener {


    private static final String TAG = WtcLog.TAG(FragmentHomeGroups.class);

    protected ArrayList<WSDKGroupModel> mDataContainer;

    /**
     * Same argument keys as the contacts tab; FragmentHome reads the title under
     * "HOME_FRAGMENT_TITLE".
     */
    public static FragmentHomeGroups newInstance(int page, String title) {
        FragmentHomeGroups fragment = new FragmentHomeGroups();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("HOME_FRAGMENT_TITLE", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected List getRenderableDataFromController() {
        // Return renderable data
        return mData.getGroups();
    }

    @Override
    protected ArrayList getRenderablesList() {
        if(mDataContainer == null)
            mDataContainer = new ArrayList<WSDKGroupModel>();
        return mDataContainer;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes mDataContainer directly. A null group, or one missing its name
        // or identifier, opens nothing.
        WSDKGroupModel group = mDataContainer.get(position);
        if (group != null) {
            if (group.getGroupName() != null && group.getIdentifier() != null) {
                Bundle bundle = new Bundle();
                // True, together with "group id", marks a group event; the contacts tab passes
                // false and the person fields instead.
                bundle.putBoolean("home group", true);
                bundle.putString("group id", group.getIdentifier());
                WtcLog.info(TAG, "OnItemClick:FragmentEventTransition:\n" +
                        "Identifier: " + group.getIdentifier() + "\n" +
                        "Group Name: " + group.getGroupName());
                Fragment fragment = new FragmentEvent();
                fragment.setArguments(bundle);
                launchFragment(fragment, "EVENT_GROUP");
            }
        }
    }
}
