/*
 * Renders the recent-events feed (connects, talk group activations and deactivations, group and
 * private calls, and texts), each as a row whose layout depends on the event type. getItemViewType
 * maps each type to its own view type id, so recycled rows come back with the layout and holder
 * fields for the same kind of event. getView inflates or reuses the row, then works out the
 * strings, icon and timestamp for the event's type. It writes only those that have both a value
 * and a target view. Finally setViewColors grays out call and text rows whose group channel is not
 * activated in the session's channel manager. Disconnect events get a blank row and return early.
 */
package com.zalvidor.wave;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvidor.wave.thinclient.WtcClientChannel;
import com.zalvidor.wave.thinclient.model.WSDKEventModel;
import com.zalvidor.wave.thinclient.session.WaveSessionChannelManager;
import com.zalvidor.wave.thinclient.session.WaveSessionController;
import com.zalvidor.wave.util.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AdapterRecents extends ArrayAdapter {

    private final Activity context;

    private final ArrayList<WSDKEventModel> mEvents;

    private final WaveSessionController sessionController;

    private final FragmentHomeRecent recentsFragment;

    private final LayoutInflater inflater;

    /**
     * Fraction of the screen width the receiver name may take; on a 1080-pixel-wide display the
     * limit is 1080 × 0.7 = 756 pixels.
     */
    private final double MAX_SCREEN_WIDTH_FOR_RECEIVER_NAME = 0.7;

    /**
     * Computed once in the constructor; getView applies its int part as the receiver name view's
     * maximum width.
     */
    private Double mMaxScreenWidthForReceiversName;

    /**
     * View type ids, one per event kind, returned by getItemViewType; SIZE counts them for
     * getViewTypeCount.
     */
    private final int CONNECT = 0;

    private final int DISCONNECT = 1;

    private final int SELF_GROUP_CALL = 2;

    private final int GROUP_CALL = 3;

    private final int SELF_PRIVATE_CALL = 4;

    private final int PRIVATE_CALL = 5;

    private final int SELF_TEXT = 6;

    private final int TEXT = 7;

    private final int TG_ACTIVATED = 8;

    private final int TG_DEACTIVATED = 9;

    /**
     * Number of view type ids above, 0 through 9.
     */
    private final int SIZE = 10;

    public AdapterRecents(Activity context, ArrayList<WSDKEventModel> renderables, WaveSessionController sessionController, FragmentHomeRecent recentsFragment) {
        super(context, R.layout.home_row_group, renderables);
        this.context = context;
        this.mEvents = renderables;
        this.sessionController = sessionController;
        this.recentsFragment = recentsFragment;
        // Fetched once so getView does not look up the inflater for every row.
        inflater = context.getLayoutInflater();

        setMaxScreenWidthForReceiverName();
    }

    /**
     * Uses the default display's width in pixels as measured when the adapter is constructed.
     */
    private void setMaxScreenWidthForReceiverName() {
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        mMaxScreenWidthForReceiversName = (dm.widthPixels) * MAX_SCREEN_WIDTH_FOR_RECEIVER_NAME;
    }

    static class ViewHolder {
        public TextView duration;
        public ImageView eventTypeIcon;
        public TextView rowDescription;
        public TextView receiverName;
        public TextView eventCreator;
        public TextView timestamp;
    }

    /**
     * Tells the ListView how many separate recycle pools to keep; together with getItemViewType, a
     * row inflated for one layout is only handed back for events of the same kind.
     */
    @Override
    public int getViewTypeCount() {
        return SIZE;
    }

    /**
     * Maps the event type at the position to its view type id; activated and deactivated talk
     * groups get separate ids even though getView inflates the same layout for both.
     */
    @Override
    public int getItemViewType(int position) {
        WSDKEventModel event = mEvents.get(position);
        // Stays -1 for event types without a case below.
        int type = -1;

        switch (event.getType()) {
            case Connect:
                type = CONNECT;
                break;
            case Disconnect:
                type = DISCONNECT;
                break;
            case TalkGroupActivated:
                type = TG_ACTIVATED;
                break;
            case TalkGroupDeactivated:
                type = TG_DEACTIVATED;
                break;
            case SelfGroupCall:
                type = SELF_GROUP_CALL;
                break;
            case GroupCall:
                type = GROUP_CALL;
                break;
            case SelfPrivateCall:
                type = SELF_PRIVATE_CALL;
                break;
            case PrivateCall:
                type = PRIVATE_CALL;
                break;
            case SelfText:
                type = SELF_TEXT;
                break;
            case Text:
                type = TEXT;
                break;
            default:
                break;
        }

        return type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WSDKEventModel event = mEvents.get(position);

        // Filled only when a row is inflated; for a recycled row it is replaced by the holder
        // stored in the tag.
        ViewHolder viewHolder = new ViewHolder();
        // Default scale type for the event icon; only text events switch to FIT_XY below.
        ImageView.ScaleType eventIconScaleType = ImageView.ScaleType.FIT_CENTER;

        if (convertView == null) {
            // Each branch inflates its kind's layout and looks up only the views that layout
            // contains, so holder fields for other views stay null; the null checks further down
            // rely on this.
            switch (event.getType()) {
                // Center text alerts
                case Connect:
                    convertView = inflater.inflate(R.layout.home_recent_connection_row, parent, false);
                    viewHolder.timestamp = (TextView) convertView.findViewById(R.id.textview_recents_event_timestamp);
                    break;
                // Blank row, not displayed
                case Disconnect:
                    // Disconnect rows use a blank layout and keep an empty holder.
                    convertView = inflater.inflate(R.layout.feed_row_layout_blank, parent, false);
                    break;
                case TalkGroupActivated:
                case TalkGroupDeactivated:
                    convertView = inflater.inflate(R.layout.home_row_recent_activation, parent, false);
                    viewHolder.eventCreator = (TextView) convertView.findViewById(R.id.textview_recents_event_creator);
                    viewHolder.rowDescription = (TextView) convertView.findViewById(R.id.textview_recents_row_description);
                    break;
                // Recent call rows
                case SelfGroupCall:
                case GroupCall:
                case SelfPrivateCall:
                case PrivateCall:
                case SelfText:
                case Text:
                    convertView = inflater.inflate(R.layout.home_row_recent, parent, false);
                    viewHolder.eventTypeIcon = (ImageView) convertView.findViewById(R.id.textview_recents_event_type_icon);
                    viewHolder.timestamp = (TextView) convertView.findViewById(R.id.textview_recents_event_timestamp);
                    viewHolder.eventCreator = (TextView) convertView.findViewById(R.id.textview_recents_event_creator);
                    viewHolder.rowDescription = (TextView) convertView.findViewById(R.id.textview_recents_row_description);
                    break;
                default:
                    break;
            }
            // Stored in the tag so a recycled row of the same view type can skip findViewById.
            convertView.setTag(viewHolder);
        } else {
            // Set viewHolder to incoming convertView
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // New switch for clear code separation. This will be used to set all the piece data
        String eventCreatorString = null;
        // Each value stays null unless its case below sets it, and the writes after the switch
        // skip null values.
        String eventTimestamp = null;
        String receiverName = null;
        String rowDescription = null;
        String activationTalkgroup = null;
        String activationMessage = null;
        String duration = null;
        Drawable eventTypeIcon = null;
        switch (event.getType()) {
            case Connect:
                // A connect event with no end date is shown with only its start time; once it has
                // an end date, the no-network message gets both times as "HH:mm:ss" strings, such
                // as 09:15:00 and 09:20:30.
                if(event.getEndDate() == null){
                    eventTimestamp = getFormattedTime(R.string.recent_connected_row_message, event.getStartDate().getTime());
                }else{
                    eventTimestamp = getFormattedTime(R.string.recent_no_network_message, event.getStartDate(), event.getEndDate());
                }
                break;
            case Disconnect:
                //Don't display this event
                return convertView;
            case TalkGroupActivated: // Channel activated
                activationTalkgroup = event.getGroup().getGroupName();
                // With no group name, the talk group text falls back to the activation message
                // formatted with an empty time argument.
                if(activationTalkgroup == null) {
                    activationTalkgroup = context.getResources().getString(R.string.recent_message_channel_activated, "");
                }
                activationMessage = getFormattedTime(R.string.recent_message_channel_activated, event.getStartDate().getTime());
                break;
            case TalkGroupDeactivated: // Channel deactivated
            	activationTalkgroup = event.getGroup().getGroupName();
            	if(activationTalkgroup == null) {
                    activationTalkgroup = context.getResources().getString(R.string.recent_message_channel_deactivated, "");
                }
                activationMessage = getFormattedTime(R.string.recent_message_channel_deactivated, event.getStartDate().getTime());
                break;
            case SelfGroupCall: // Self group call
            case GroupCall: // Group call
                // The creator name goes through Utils.setAsNoSpaceTextView here and again when it
                // is written to the view.
                eventCreatorString = Utils.setAsNoSpaceTextView(event.getSystemPerson().getDisplayName());
                receiverName = event.getGroup().getGroupName();
                rowDescription = receiverName + ": ";
                // Duration text comes from Utils; when it returns null the description stays
                // "name: " with no duration.
                duration = Utils.convertMSToDuration(event.getDuration(), context);
                if(duration != null) {
                    rowDescription += duration;
                }
                eventTypeIcon = context.getResources().getDrawable(R.drawable.ptt_small);
                eventTimestamp = DateUtils.formatDateTime(context, event.getStartDate().getTime(), android.text.format.DateUtils.FORMAT_SHOW_TIME);
                break;
            case SelfPrivateCall: // Self private call
            case PrivateCall: // Private call
                // For private calls the receiver is the callee and the creator is the caller,
                // whereas group calls use the group as receiver.
                receiverName = event.getCalleeDisplayName();
                eventCreatorString = event.getCallerDisplayName();
                rowDescription = receiverName + ": ";
                duration = Utils.convertMSToDuration(event.getDuration(), context);
                if(duration != null) {
                    rowDescription += duration;
                }
                eventTypeIcon = context.getResources().getDrawable(R.drawable.ptt_small);
                // This case skips a null start date, leaving eventTimestamp null so the timestamp
                // view is not written.
                if (event.getStartDate() != null) {
                    eventTimestamp = DateUtils.formatDateTime(context, event.getStartDate().getTime(), android.text.format.DateUtils.FORMAT_SHOW_TIME);
                }
                break;
            case SelfText: // Self text
            case Text: // Text
                eventCreatorString = event.getSystemPerson().getDisplayName();
                rowDescription = event.getGroup().getGroupName() + ": " + event.getContent();
                eventTypeIcon = context.getResources().getDrawable(R.drawable.bg_chat_icon_sm);
                eventTimestamp = DateUtils.formatDateTime(context, event.getStartDate().getTime(), android.text.format.DateUtils.FORMAT_SHOW_TIME);
                // Text event icons are stretched to fill the ImageView instead of keeping their
                // aspect ratio.
                eventIconScaleType = ImageView.ScaleType.FIT_XY;
                break;
            default:
                break;
        }
        // Events that are neither group calls nor texts count as active here, so only those two
        // kinds can be grayed out in this block.
        boolean isChannelActive = true;
        if(event.isGroupCall() || event.isTextMessage()){
            // The group identifier is parsed as the int channel id; a non-numeric identifier
            // throws NumberFormatException.
            isChannelActive = checkIfChannelIsActive(Integer.parseInt(event.getGroup().getIdentifier()));
        }

        // Sets the strings set in the switch statement above
        if(activationTalkgroup != null && viewHolder.eventCreator != null) {
            viewHolder.eventCreator.setText(activationTalkgroup);
        }

        if(activationMessage != null && viewHolder.rowDescription != null) {
            viewHolder.rowDescription.setText(activationMessage);
        }

        if(eventCreatorString != null && viewHolder.eventCreator != null) {
            viewHolder.eventCreator.setText(Utils.setAsNoSpaceTextView(eventCreatorString));

            if(event.isTextMessage() || event.isGroupCall()) {

            	// An inactive channel grays the timestamp, creator and description and dims the
            	// icon with the non-actionable alpha.
            	if (!isChannelActive) {

                    viewHolder.timestamp.setTextColor(context
                            .getResources()
                            .getColor(R.color.gray));


                    viewHolder.eventCreator.setTextColor(context
                            .getResources().getColor(R.color.gray));

                    viewHolder.rowDescription.setTextColor(context
                            .getResources().getColor(R.color.gray));

                    viewHolder.eventTypeIcon
                            .setImageAlpha(context.getResources()
                                    .getInteger(R.integer.non_actionable_image_alpha));
                    //Do not run these views if already set
                } else if(viewHolder.rowDescription.getCurrentTextColor() != context.getResources().getColor(R.color.moto_home_groups_secondary_text)){

                    viewHolder.timestamp.setTextColor(context
                            .getResources()
                            .getColor(R.color.moto_home_groups_secondary_text));

                    viewHolder.eventCreator.setTextColor(context
                            .getResources().getColor(R.color.moto_home_contacts_primary_text));

                    viewHolder.rowDescription.setTextColor(context
                            .getResources().getColor(R.color.moto_home_groups_secondary_text));
                    viewHolder.eventTypeIcon
                            .setImageAlpha(context.getResources()
                                    .getInteger(R.integer.actionable_image_alpha));
                }
            }
        }

        // Call rows first get the active colors unconditionally; setViewColors, called after all
        // text is set, repaints them gray when the group channel is inactive.
        if(event.isPrivateCall() || event.isGroupCall()){
            //Private and group calls show the receiver name and duration
            viewHolder.eventCreator.setText(Utils.setAsNoSpaceTextView(eventCreatorString));

            viewHolder.timestamp.setTextColor(context
                    .getResources()
                    .getColor(R.color.moto_home_groups_secondary_text));

            viewHolder.eventCreator.setTextColor(context
                    .getResources().getColor(R.color.moto_home_contacts_primary_text));

            viewHolder.rowDescription.setTextColor(context
                    .getResources().getColor(R.color.moto_home_groups_secondary_text));
            viewHolder.eventTypeIcon
                    .setImageAlpha(context.getResources()
                            .getInteger(R.integer.actionable_image_alpha));
            // These two views are looked up here rather than at inflation, and stay in the holder
            // for setViewColors and later reuse of the row.
            viewHolder.duration = (TextView) convertView.findViewById(R.id.textview_recents_duration);
            viewHolder.receiverName = (TextView) convertView.findViewById(R.id.textview_recents_receiver_name);
            // Both views are cleared together when either value is missing, so a row never shows a
            // receiver without a duration or the reverse.
            if(receiverName == null || duration == null) {
                viewHolder.receiverName.setText("");
                viewHolder.duration.setText("");
            } else {
                viewHolder.receiverName.setText(receiverName);
                viewHolder.duration.setText(duration);
                // A call with no end date gets the running-duration color; an ended call uses the
                // secondary text color.
                if(event.getEndDate() == null)
                {
                    viewHolder.duration.setTextColor(convertView
                            .getResources().getColor(R.color.moto_home_recents_ptt_running_duration_text));
                }else
                {
                    viewHolder.duration.setTextColor(convertView
                            .getResources().getColor(R.color.moto_home_groups_secondary_text));
                }
            }
        }

        // Call rows are excluded because their receiver and duration go to dedicated views, so
        // this write reaches the description view for the remaining kinds.
        if(rowDescription != null && viewHolder.rowDescription != null && !event.isPrivateCall() && !event.isGroupCall()) {
            viewHolder.rowDescription.setText(Utils.setAsNoSpaceTextView(rowDescription));
        }

        if(eventTimestamp != null && viewHolder.timestamp != null) {
            viewHolder.timestamp.setText(eventTimestamp);
        }

        if(eventTypeIcon != null && viewHolder.eventTypeIcon != null) {
            viewHolder.eventTypeIcon.setScaleType(eventIconScaleType);
            viewHolder.eventTypeIcon.setImageDrawable(eventTypeIcon);
        }
        if(viewHolder.receiverName != null){
            // Caps the receiver name at the precomputed width, for example 756 pixels on a
            // 1080-pixel screen.
            viewHolder.receiverName.setMaxWidth(mMaxScreenWidthForReceiversName.intValue());
        }
        // Runs last so its channel-based colors override those set above; connect, disconnect and
        // activation rows are left unchanged by it.
        setViewColors(event, viewHolder);

        return convertView;
    }

    /**
     * Formats the time of day with DateUtils and substitutes it as the single format argument of
     * the string resource.
     */
    private String getFormattedTime(int resourceId, long milliseconds) {

        String startTime = DateUtils.formatDateTime(context, milliseconds, android.text.format.DateUtils.FORMAT_SHOW_TIME);

        return context.getResources().getString(resourceId, startTime);
    }

    /**
     * The two formatted times become the first and second format arguments of the resource string.
     */
    private String getFormattedTime(int resourceId, Date date1, Date date2){
        // "HH" counts hours 0-23, so five past midnight formats as "00:05:00". The default time
        // zone applies.
        DateFormat df = new SimpleDateFormat("HH:mm:ss");
        String time1 = df.format(date1);
        String time2 = df.format(date2);

        return context.getResources().getString(resourceId, time1, time2);

    }

    /**
     * Checks whether a channel is activated, which decides whether
     * an item should be grayed out in a recents row.
     *
     * @param channelId of the recent event's group
     * @return whether the channel is known and activated
     */
    private boolean checkIfChannelIsActive(int channelId){
        // A missing channel manager or unknown channel reports inactive, so such rows are drawn
        // gray.
        boolean channelIsActive = false;
        WaveSessionChannelManager channelManager = sessionController.getChannelManager();
        if(channelManager != null){
            WtcClientChannel channel = channelManager.getChannel(channelId);
            if(channel != null){
                channelIsActive = channel.isActivated();
            }
        }
        return channelIsActive;
    }

    private void setViewColors(WSDKEventModel event, ViewHolder viewHolder) {

    // Only call and text rows are recolored; connect, disconnect and activation rows keep their
    // layout colors.
    if (!event.isConnectOrDisconnect()&&!event.isTalkGroupActivatedOrDeactivated())

        {
            // Events with no group keep the active colors.
            boolean isChannelActive = true;
            if(event.getGroup() != null){
                //Not all events are group calls
                int groupId = Integer.parseInt(event.getGroup().getIdentifier());
                isChannelActive = checkIfChannelIsActive(groupId);
            }


            // Each view is checked for null because different layouts populate different holder
            // fields.
            if (viewHolder.eventCreator != null)
            {
                if (isChannelActive) {
                    viewHolder.eventCreator
                            .setTextColor(context.getResources().
                                    getColor(R.color.moto_home_contacts_primary_text));
                } else {
                    viewHolder.eventCreator.setTextColor(context
                            .getResources().getColor(R.color.gray));
                }
            }

            if (viewHolder.eventTypeIcon != null)
            {
                if (isChannelActive) {
                    viewHolder.eventTypeIcon.setImageAlpha(context.getResources().
                            getInteger(R.integer.actionable_image_alpha));
                } else {
                    viewHolder.eventTypeIcon
                            .setImageAlpha(context.getResources()
                                    .getInteger(R.integer.non_actionable_image_alpha));
                }
            }

            if (viewHolder.rowDescription != null)
            {
                if (isChannelActive) {
                    viewHolder.rowDescription.setTextColor(context.getResources().
                            getColor(R.color.moto_home_groups_secondary_text));
                } else {
                    viewHolder.rowDescription.setTextColor(context
                            .getResources().getColor(R.color.gray));
                }
            }

            if (viewHolder.timestamp != null)
            {
                if (isChannelActive) {
                    viewHolder.timestamp.setTextColor(context.getResources().
                            getColor(R.color.moto_home_groups_secondary_text));
                } else {
                    viewHolder.timestamp.setTextColor(context
                            .getResources().getColor(R.color.gray));
                }
            }

            if ((viewHolder.duration != null))
            {
                // Only group calls gray the duration for an inactive channel; otherwise a missing
                // end date selects the running color and an ended call the secondary color.
                if((event.isGroupCall()) && (!isChannelActive)) {
                    viewHolder.duration.setTextColor(context
                            .getResources().getColor(R.color.gray));
                }else if(event.getEndDate() == null){
                    viewHolder.duration.setTextColor(context.getResources()
                            .getColor(R.color.moto_home_recents_ptt_running_duration_text));
                }else{
                    viewHolder.duration.setTextColor(context.getResources()
                            .getColor(R.color.moto_home_groups_secondary_text));
                }
            }

            if (viewHolder.receiverName != null) {
                if(isChannelActive) {
                    viewHolder.receiverName.setTextColor(context
                            .getResources().getColor(
                                    R.color.moto_home_groups_secondary_text));
                }else{
                    viewHolder.receiverName.setTextColor(context
                            .getResources().getColor(R.color.gray));
                }
            }
        }
    }
}
