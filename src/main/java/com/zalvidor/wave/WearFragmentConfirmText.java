/*
 * Shows a text in quotes under a DelayedConfirmationView that counts down for three seconds, then
 * tells the hosting activity whether to send or cancel. newInstance puts the text in the
 * fragment's arguments, and onCreate reads it back and takes the activity as the listener.
 * onCreateView starts the countdown. When the timer runs out, the listener gets
 * URI_SEND_TEXT_INTERACTION. A tap on the view before then gives it URI_CANCEL_TEXT_INTERACTION.
 */
package com.zalvidor.wave;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.support.wearable.view.DelayedConfirmationView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class WearFragmentConfirmText extends Fragment implements
	DelayedConfirmationView.DelayedConfirmationListener {
	
//### FRAGMENT INTERACTION INTERFACE ###// 
    
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
    private OnFragmentInteractionListener mListener;

//### FRAGMENT SETUP ###//
    
    private static final String ARG_TEXTTOCONFIRM = "texttoconfirm";
    private String textToConfirm;

    /**
     * The text travels in the arguments Bundle rather than a field because the framework keeps
     * arguments when it recreates a fragment through the empty constructor.
     */
    public static WearFragmentConfirmText newInstance(String textToConfirm) {
        WearFragmentConfirmText fragment = new WearFragmentConfirmText();
        Bundle args = new Bundle();
        args.putString(ARG_TEXTTOCONFIRM, textToConfirm);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs this public no-argument constructor to re-create the fragment, so the
     * state has to live in the arguments.
     */
    public WearFragmentConfirmText() {
    }

   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException under any activity other than MainActivity. It is set
        // here, before onCreateView starts the timer, so it is in place when the countdown ends.
        mListener = (MainActivity) getActivity();
        // Without newInstance, textToConfirm stays null, and the concatenation below shows the
        // word null in quotes.
        if (getArguments() != null) {
        	textToConfirm = getArguments().getString(ARG_TEXTTOCONFIRM);
        }
    }

   @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
       View view = inflater.inflate(R.layout.wear_fragmentconfirmtext, container, false);
       
       confirmationView = (DelayedConfirmationView) view.findViewById(R.id.wear_fragmentconfirmtext_icon);
       confirmationView.setListener(this);
       ((TextView)view.findViewById(R.id.wear_fragmentconfirmtext_text)).setText("\"" + textToConfirm + "\"");
       // The total time must be set before start(), so that the countdown runs for delayMs (3000
       // ms).
       confirmationView.setTotalTimeMs(delayMs);
       confirmationView.start();
       
       return view;
    }

   @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener means a countdown that finishes after detach reports nothing.
        mListener = null;
    }
   
//### UI ###//
   
   private final static int delayMs = 3000; //3sec before msg is sent
   private DelayedConfirmationView confirmationView;
   static final Uri URI_SEND_TEXT_INTERACTION = Uri.parse("confirmtextfragment/sendtext");
   static final Uri URI_CANCEL_TEXT_INTERACTION = Uri.parse("confirmtextfragment/canceltext");
   
   @Override
   public void onTimerFinished(View view) {
       // The check covers a timer that ends after onDetach has cleared the listener.
       if (mListener != null) {
           mListener.onFragmentInteraction(URI_SEND_TEXT_INTERACTION);
       }
   }
   
   @Override
   public void onTimerSelected(View view) {
       // Called when the user taps the view while it counts down. It reports cancel instead of
       // send.
       mListener.onFragmentInteraction(URI_CANCEL_TEXT_INTERACTION);
   }
}
