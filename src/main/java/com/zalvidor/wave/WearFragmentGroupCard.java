/*
 * Builds one card for a group from a DataMap. The card shows the group name as its title and the
 * current "speaking" text below it, and it can also show push-to-talk and compose buttons.
 * newInstance flattens the DataMap to bytes and stores it in the arguments, and onCreate rebuilds
 * it. onCreateView then fills the views from it. Button clicks go to MainActivity's
 * showSpeechInput or showPtt with this card's group DataMap. setSpeaking lets the owning pager
 * change the speaking line after the view exists.
 */
package com.zalvidor.wave;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.wearable.DataMap;

public class WearFragmentGroupCard extends Fragment implements View.OnClickListener {

//### FRAGMENT SETUP ###//

    private static final String ARG_GROUPINFO = "groupinfo";
    /**
     * Argument key for whether the transmit buttons are shown and wired.
     */
    private static final String ARG_SHOWTXBTNS = "showTx";
    /**
     * Stays null until onCreateView runs, and setSpeaking checks for that.
     */
    private TextView speakingView;
    private DataMap groupInfo;
    private boolean showTxButtons;

    public static WearFragmentGroupCard newInstance(DataMap groupInfo, boolean showTxButtons) {
        WearFragmentGroupCard fragment = new WearFragmentGroupCard();
        Bundle args = new Bundle();
        // groupInfo must not be null here, because its bytes are read right away.
        args.putByteArray(ARG_GROUPINFO, groupInfo.toByteArray());
        args.putBoolean(ARG_SHOWTXBTNS, showTxButtons);
        fragment.setArguments(args);
        return fragment;
    }

    public WearFragmentGroupCard() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        	// onCreateView reads "name" and "speaking" from groupInfo, so the card has to be
        	// created through newInstance.
        	groupInfo = DataMap.fromByteArray(getArguments().getByteArray(ARG_GROUPINFO));
            showTxButtons = getArguments().getBoolean(ARG_SHOWTXBTNS);
        }
    }

   @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
       View view = inflater.inflate(R.layout.wear_fragmentgroupcard, container, false);
       TextView title = (TextView) view.findViewById(R.id.wear_fragmentgroupcard_title);
       title.setText(groupInfo.getString("name"));
       ImageView groupPtt = (ImageView) view.findViewById(R.id.wear_fragmentgroupcard_ptt);
       View groupComposeText = view.findViewById(R.id.wear_fragmentgroupcard_composetext);
       // Click listeners are only attached when the flag is true. With false, the buttons get no
       // handler from this code.
       if(showTxButtons) {
           View buttonContainer = view.findViewById(R.id.wear_fragmentgroupcard_button_container);
           buttonContainer.setVisibility(View.VISIBLE);
           groupPtt.setVisibility(View.VISIBLE);
           groupPtt.setOnClickListener(this);
           groupComposeText.setVisibility(View.VISIBLE);
           groupComposeText.setOnClickListener(this);
       }
       speakingView = (TextView) view.findViewById(R.id.wear_fragmentgroupcard_speaking);
       // Sets the text once from the DataMap. Later changes arrive through setSpeaking.
       speakingView.setText(groupInfo.getString("speaking"));
       return view;
    }

   @Override
   public void onClick(View v) {
       // Dispatches by view id. Both branches cast the activity to MainActivity and pass along the
       // same groupInfo the card was built from.
       if(v.getId() == R.id.wear_fragmentgroupcard_composetext) {
           ((MainActivity) getActivity()).showSpeechInput(groupInfo);
       }
       else if(v.getId() == R.id.wear_fragmentgroupcard_ptt) {
           ((MainActivity) getActivity()).showPtt(groupInfo,true);
       }
   }

//### FRAGMENT INTERACTION INTERFACE ###// 

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
    private OnFragmentInteractionListener mListener;
   
   @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
   
   /**
    * An update that arrives before onCreateView is dropped. WearGroupsFragment also writes the
    * text into its group DataMap, so a card built later still shows it.
    */
   public void setSpeaking(String speakingUpdate) {
       if(speakingView != null) {
           speakingView.setText(speakingUpdate);
       }
   }
   
}
