/*
 * Binds each talk group in the list to a row showing its name, who is currently speaking, a mute
 * icon and an unread-event badge. getView takes the group model at the position and reuses or
 * inflates the row. It then reads live state from the session controller: the mute flag from the
 * channel manager, and the speaker names and unviewed counts from the data controller. Rows are
 * rebound from current state on every call, so refreshing the list picks up changes.
 */
package com.zalvidor.wave;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalvidor.wave.thinclient.WtcClientChannel;
import com.zalvidor.wave.thinclient.model.WSDKGroupModel;
import com.zalvidor.wave.thinclient.model.WSDKRenderable;
import com.zalvidor.wave.thinclient.session.WaveSessionChannelManager;
import com.zalvidor.wave.thinclient.session.WaveSessionController;

import java.util.ArrayList;

public class AdapterGroups extends ArrayAdapter<WSDKRenderable> {

    /**
     * Used to get the layout inflater; the constructor casts it to ActivityHome, so any other
     * Activity throws ClassCastException there.
     */
    private final Activity context;

    /**
     * Same list handed to the superclass; getView reads models from it by position.
     */
    private final ArrayList renderables;

    private boolean googleMapsPlayServiceAvailable;

    private final WaveSessionController sessionController;

    /**
     * Refreshed from the session controller at the start of every getView call, so it may be null
     * until the session supplies a manager.
     */
    private WaveSessionChannelManager mChannelManager;

    private final FragmentHomeGroups groupsFragment;


    public AdapterGroups(Activity context,ArrayList<WSDKRenderable> renderables,WaveSessionController sessionController, FragmentHomeGroups groupsFragment) {
        super(context, R.layout.home_row_group,renderables);
        this.context = context;
        this.renderables = renderables;
        this.sessionController = sessionController;
        this.groupsFragment = groupsFragment;
        googleMapsPlayServiceAvailable = ((ActivityHome)context).isGooglePlayPresent();
    }

    // Adapter Implementation
    static class ViewHolder {
        public TextView groupName;
        public TextView speakingText;
        public ImageButton muteImageView;
        public TextView unreadEventCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        mChannelManager = sessionController.getChannelManager();

        WSDKRenderable renderable = (WSDKRenderable) renderables.get(position);
        LayoutInflater inflater = context.getLayoutInflater();

        ViewHolder viewHolder = new ViewHolder();
        // Each renderable is cast to WSDKGroupModel; any other renderable at this position throws
        // ClassCastException.
        WSDKGroupModel groupModel = (WSDKGroupModel)renderables.get(position);
        // Views are looked up once per inflated row and cached in the holder stored in the tag; a
        // recycled row brings that holder back.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.home_row_group, parent, false);
            viewHolder.groupName = (TextView) convertView.findViewById(R.id.textview_groups_group_name);
            viewHolder.speakingText = (TextView) convertView.findViewById(R.id.textview_groups_currently_talking);
            viewHolder.muteImageView = (ImageButton) convertView.findViewById(R.id.imagebutton_groups_speaker_icon);
            viewHolder.unreadEventCount = (TextView) convertView.findViewById(R.id.textview_groups_unread_event_count_text);


            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder)convertView.getTag();
        }

        // Grab the model data for the current view
        String groupName = groupModel.getGroupName();
        boolean isMuted = false;

        // The string identifier is parsed as the int channel id, and a non-numeric identifier
        // throws NumberFormatException; the unviewed-event lookup below uses the raw string
        // instead.
        int channelId = Integer.parseInt(groupModel.getIdentifier());
        WtcClientChannel channel;
        // isMuted stays false when there is no manager or no channel for the id, so the mute icon
        // is hidden.
        if(mChannelManager != null){
            channel = mChannelManager.getChannel(channelId);
            if(channel != null){
                isMuted = channel.isMuted();
            }
        }
        String speakingEndpointName = sessionController.getDataController().getSpeakingEndpointsDisplayNamesForGroup(channelId);
        // Null becomes empty so a recycled row drops the speaker names of the group it showed
        // before.
        if(speakingEndpointName == null){
            speakingEndpointName = "";
        }


        viewHolder.groupName.setText(groupName);
        viewHolder.speakingText.setText(speakingEndpointName);
        // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift when
        // mute toggles.
        if( isMuted ) {
        	viewHolder.muteImageView.setVisibility(View.VISIBLE);
        } else {
        	viewHolder.muteImageView.setVisibility(View.INVISIBLE);
        }

        // Set Unviewed Event Red Bubble
        int eventCount = sessionController.getDataController().getUnviewedEventsForGroup(groupModel.getIdentifier());
        // Counts above 99 are capped, so 150 shows "99+" and 7 shows "7"; zero or less hides the
        // badge.
        if(eventCount > 0){
            viewHolder.unreadEventCount.setVisibility(View.VISIBLE);
            viewHolder.unreadEventCount.setText(eventCount>99?"99+":Integer.toString(eventCount));
        }
        else {
            viewHolder.unreadEventCount.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

}
