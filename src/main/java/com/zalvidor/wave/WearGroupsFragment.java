/*
 * Shows the groups that MainActivity holds in a GridViewPager, with one row per group and a single
 * column. The adapter reads the group list from the activity on every call and builds a
 * WearFragmentGroupCard for each row. It records each card in mFragments by group id so that
 * speaking updates reach the live card. onEndpointsSpeakingUpdated writes new text into the
 * matching group DataMap and pushes it to the card. onGroupsDataChanged clears the pager's views
 * and notifies the adapter so that rows are rebuilt. mFragments is created in onCreateView, so
 * updates must come after it.
 */
package com.zalvidor.wave;

import android.app.Fragment;
import android.app.FragmentManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.wearable.view.FragmentGridPagerAdapter;
import android.support.wearable.view.GridViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.wearable.DataMap;

import java.util.ArrayList;
import java.util.HashMap;

public class WearGroupsFragment extends Fragment {

//### FRAGMENT INTERACTION INTERFACE ###// 
    
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
    private OnFragmentInteractionListener mListener;

//### FRAGMENT SETUP ###//
    
    public WearGroupsFragment() {
    }

   @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
       // A new map per view creation drops the entries for cards built for an earlier view.
       mFragments = new HashMap<String, WearFragmentGroupCard>();
       containerView = inflater.inflate(R.layout.wear_fragmentgroups, container, false);
       mGroupsViewPager = (GridViewPager) containerView.findViewById(R.id.groups_pager);
       // The pages are added through the activity's FragmentManager, from getFragmentManager.
       mGroupsPagerAdapter = new GroupsPagerAdapter(getFragmentManager());
       mGroupsViewPager.setAdapter(mGroupsPagerAdapter);
       
       return containerView;
    }

   @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
   
//### UI ###//
   
   private GridViewPager mGroupsViewPager;
   private GroupsPagerAdapter mGroupsPagerAdapter;
   private View containerView;
   private HashMap<String, WearFragmentGroupCard> mFragments;
   
   public class GroupsPagerAdapter extends FragmentGridPagerAdapter {

        public GroupsPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        @Override
        public Fragment getFragment(int row, int col) {
            //set up group card
            DataMap groupInfo = getGroupsInfo().get(row);
            // The id keys mFragments, and txable decides whether the card shows transmit buttons.
            String groupId = groupInfo.getString("id");
            boolean txable = groupInfo.getBoolean("txable");
            WearFragmentGroupCard fragment = WearFragmentGroupCard
            		.newInstance(groupInfo, txable);
            // put replaces any earlier card with the same id, so the map holds the most recently
            // built card for each group.
            mFragments.put(groupId, fragment);
            return fragment;
        }

        @Override
        public int getRowCount() {
        	Log.e("GROUPS_SIZE", "groups size = " + getGroupsInfo().size());
            // The row count is the size of the list at call time, so a list with 4 groups gives 4
            // rows. The size is also logged at error level on each call.
            return getGroupsInfo().size();
        }

        @Override
        public int getColumnCount(int i) {
            return 1;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

    }
   
   public void onEndpointsSpeakingUpdated(String groupId, String speakingUpdate) {
       ArrayList<DataMap> groups = getGroupsInfo();
       
       for(DataMap group: groups) {
           // Every group with a matching id gets the new text, not just the first, so getFragment
           // builds later cards with it.
           if(group.getString("id").equals(groupId)) {
               group.putString("speaking", speakingUpdate);
           }
       }
       
       // Only a card already built by getFragment gets the live update. Others pick up the text
       // from the DataMap when they are built.
       if(mFragments.containsKey(groupId)) {
    	   mFragments.get(groupId).setSpeaking(speakingUpdate);
       }
   }
   
   public void onGroupsDataChanged() {
       if(mGroupsViewPager != null) {
           // Drops the pager's current child views, so that no pages from the old list remain when
           // the adapter is notified.
           mGroupsViewPager.removeAllViewsInLayout();
       }
       if(mGroupsPagerAdapter != null) {
           mGroupsPagerAdapter.notifyDataSetChanged();
       }
   }
   
   private ArrayList<DataMap> getGroupsInfo() {
	   // Depends on the host being MainActivity. getActivity returns null once the fragment is
	   // detached.
	   return ((MainActivity) getActivity()).getGroupsInfo();
   }
   
}
