/*
 * Renders a list of event models as feed rows, choosing one of ten view types per event type and
 * filling in a name, a content or duration string, a header timestamp and text colours.
 * getItemViewType maps each event type to a type id, so the list recycles a row only into a row of
 * the same layout. getView inflates a layout on first use, caches its subviews in a ViewHolder
 * stored as the view's tag, and then fills whichever subviews that layout bound. Text rows also
 * get a long-press popup that copies the message to the clipboard.
 */
package com.zalvidor.wave;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zalvidor.wave.thinclient.data.WSDKDataController;
import com.zalvidor.wave.thinclient.model.WSDKEventModel;
import com.zalvidor.wave.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class AdapterFeed extends ArrayAdapter<WSDKEventModel> {
	/**
	 * View type ids returned by getItemViewType; the list keeps one recycling pool per id, so
	 * every id must stay within 0 to SIZE - 1.
	 */
	private final static int CONNECT = 0;
	private final static int DISCONNECT = 1;
	private final static int SELF_GROUP_CALL = 2;
	private final static int GROUP_CALL = 3;
	private final static int SELF_PRIVATE_CALL = 4;
	private final static int PRIVATE_CALL = 5;
	private final static int SELF_TEXT = 6;
	private final static int TEXT = 7;
	private final static int TG_ACTIVATED = 8;
	private final static int TG_DEACTIVATED = 9;
	/**
	 * Number of distinct type ids above, reported by getViewTypeCount.
	 */
	private final static int SIZE = 10;

	private Context context;
	private final LayoutInflater inflater;
	private WSDKDataController mData;        /* reference to data controller to lookup objects */
	/**
	 * The same list handed to the superclass; getView and getItemViewType index it directly by
	 * position, and being copy-on-write, reads never throw ConcurrentModificationException while
	 * it is modified elsewhere.
	 */
	private final CopyOnWriteArrayList<WSDKEventModel> mEvents;

	public AdapterFeed(final Activity context, final WSDKDataController data, final CopyOnWriteArrayList<WSDKEventModel> events) {

		super(context, R.layout.home_row_group, events);
		this.context = context;
		mData = data;
		mEvents = events;

		inflater = context.getLayoutInflater();
	}

	@Override
	public int getViewTypeCount() {
		return SIZE;
	}

	@Override
	public int getItemViewType(final int position) {
		// Event types without a case, such as Image and Video, keep this -1.
		int typeId = -1;
		final WSDKEventModel event = mEvents.get(position);
		switch (event.getType()) {
		case Connect:
			typeId = CONNECT;
			break;
		case Disconnect:
			typeId = DISCONNECT;
			break;
		case TalkGroupActivated:
			typeId = TG_ACTIVATED;
			break;
		case TalkGroupDeactivated:
			typeId = TG_DEACTIVATED;
			break;
		case SelfGroupCall:
			typeId = SELF_GROUP_CALL;
			break;
		case GroupCall:
			typeId = GROUP_CALL;
			break;
		case SelfPrivateCall:
			typeId = SELF_PRIVATE_CALL;
			break;
		case PrivateCall:
			typeId = PRIVATE_CALL;
			break;
		case SelfText:
			typeId = SELF_TEXT;
			break;
		case Text:
			typeId = TEXT;
			break;
		default:
			break;
		}
		return typeId;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		final WSDKEventModel event = mEvents.get(position);
		// A fresh holder is used only when a new row is inflated; a recycled row swaps it for the
		// holder in its tag, so only the subviews that layout bound are non-null, and later steps
		// test each field for null to decide what to set.
		ViewHolder viewHolder = new ViewHolder();

		String name = null;
		String time = null;

		if (convertView == null) {
			switch (getItemViewType(position)) {
			// Own calls use the send layout, which binds no name field, so no caller name is
			// shown.
			case SELF_GROUP_CALL:
			case SELF_PRIVATE_CALL:
				convertView = inflater.inflate(R.layout.feed_row_layout_tmsend, parent, false);
				viewHolder.eventContent = (TextView) convertView.findViewById(R.id.textview_feed_content);
				viewHolder.eventStartTime = (TextView) convertView.findViewById(R.id.textview_feed_time);
				viewHolder.talkingIcon = (ImageView) convertView.findViewById(R.id.imageview_feed_talking_icon);
				break;

			case GROUP_CALL:
				convertView = inflater.inflate(R.layout.feed_row_layout_tmrecv, parent, false);
				viewHolder.eventContent = (TextView) convertView.findViewById(R.id.textview_feed_content);
				viewHolder.systemPersonName = (TextView) convertView.findViewById(R.id.textview_feed_event_creator);
				viewHolder.eventStartTime = (TextView) convertView.findViewById(R.id.textview_feed_time);
				viewHolder.hiddenTime = (TextView) convertView.findViewById(R.id.textview_feed_hidden_time);
				viewHolder.talkingIcon = (ImageView) convertView.findViewById(R.id.imageview_feed_talking_icon);
				break;

			// Calls from others use the receive layout but leave the creator name unbound here, so
			// no name is shown for them.
			case PRIVATE_CALL:
				convertView = inflater.inflate(R.layout.feed_row_layout_tmrecv, parent, false);
				viewHolder.eventContent = (TextView) convertView.findViewById(R.id.textview_feed_content);
				viewHolder.eventStartTime = (TextView) convertView.findViewById(R.id.textview_feed_time);
				viewHolder.hiddenTime = (TextView) convertView.findViewById(R.id.textview_feed_hidden_time);
				viewHolder.talkingIcon = (ImageView) convertView.findViewById(R.id.imageview_feed_talking_icon);
				break;

			case SELF_TEXT:
				convertView = inflater.inflate(R.layout.feed_row_layout_tmsend, parent, false);
				viewHolder.eventContent = (TextView) convertView.findViewById(R.id.textview_feed_content);
				viewHolder.eventStartTime = (TextView) convertView.findViewById(R.id.textview_feed_time);
				viewHolder.chatBubble = (LinearLayout) convertView.findViewById(R.id.linearlayout_feed_chat_bubble);
				break;

			case TEXT:
				convertView = inflater.inflate(R.layout.feed_row_layout_tmrecv, parent, false);
				viewHolder.eventContent = (TextView) convertView.findViewById(R.id.textview_feed_content);
				viewHolder.systemPersonName = (TextView) convertView.findViewById(R.id.textview_feed_event_creator);
				viewHolder.eventStartTime = (TextView) convertView.findViewById(R.id.textview_feed_time);
				viewHolder.hiddenTime = (TextView) convertView.findViewById(R.id.textview_feed_hidden_time);
				viewHolder.chatBubble = (LinearLayout) convertView.findViewById(R.id.linearlayout_feed_chat_bubble);
				break;
			case DISCONNECT:
				convertView = inflater.inflate(R.layout.feed_row_layout_blank, parent, false);
				viewHolder.eventContent = (TextView) convertView.findViewById(R.id.textview_feed_content);
				viewHolder.systemPersonName = (TextView) convertView.findViewById(R.id.textview_feed_event_creator);
				viewHolder.hiddenTime = (TextView) convertView.findViewById(R.id.textview_feed_hidden_time);
				viewHolder.eventStartTime = (TextView) convertView.findViewById(R.id.textview_feed_time);
				viewHolder.talkingIcon = (ImageView) convertView.findViewById(R.id.imageview_feed_talking_icon);
				break;
			// Status rows bind only the content text; every other holder field stays null.
			case CONNECT:
			case TG_ACTIVATED:
			case TG_DEACTIVATED:
				convertView = inflater.inflate(R.layout.feed_row_layout_connect_disconnect, parent, false);
				viewHolder.eventContent = (TextView) convertView.findViewById(R.id.textview_feed_content);
				break;
			// No holder field is bound here, so eventContent stays null and the row is hidden at
			// the end of getView.
			default:
				convertView = inflater.inflate(R.layout.feed_row_layout_tmrecv, parent, false);
			}

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		/* Name and content */
		switch (event.getType()) {
		case Connect:
			/* check if connect or loss of connection */
			if (event.getEndDate() != null) {
				time = getFormattedTime(R.string.feed_no_network_message, event.getStartDate(), event.getEndDate());
			} else {
				time = getFormattedTime(R.string.feed_connected_row_message, event.getStartDate().getTime());
			}
			break;

		case Disconnect:
			// Returned as inflated; no text, colour or timestamp is applied to disconnect rows.
			return convertView;

		case TalkGroupActivated:
			if (event.getStartDate() != null) {
				time = getFormattedTime(R.string.feed_message_channel_activated, event.getStartDate().getTime());
			}
			break;

		case TalkGroupDeactivated:
			if (event.getStartDate() != null) {
				time = getFormattedTime(R.string.feed_message_channel_deactivated, event.getStartDate().getTime());
			}
			break;

		case SelfGroupCall:
			/* Own calls show only the duration */
			time = Utils.convertMSToDuration(event.getDuration(), context);
			break;

		case GroupCall:
			name = Utils.setAsNoSpaceTextView(event.getSystemPerson().getDisplayName());
			time = Utils.convertMSToDuration(event.getDuration(), context);

			break;
		// Private calls show the duration only when a start date is known, and never a name.
		case SelfPrivateCall:
		case PrivateCall:
			if (event.getStartDate() != null) {
				time = Utils.convertMSToDuration(event.getDuration(), context);
			}
			break;

		case SelfText:
			/* There is no name for self text entries in feed */
			time = event.getContent();
			break;

		case Text:
			name = Utils.setAsNoSpaceTextView(event.getSystemPerson().getDisplayName());
			time = event.getContent();
			break;

		case Image:
		case Video:
			time = "feed-finish video formatting";
			break;
		}

		/* Within the last 7 days show the weekday, else show the date */
		String headerTime = "";
		// With no start date, headerTime is null, so the header time field and its HTML part below
		// are skipped.
		if (event.getStartDate() == null) {
			headerTime = null;
		} else if (showDayInsteadOfDate(event.getStartDate())) {
			// Abbreviated weekday followed by the time of day, joined by ", "; older events use
			// the abbreviated date in its place.
			headerTime = DateUtils.formatDateTime(context, event.getStartDate().getTime(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL)
					+ ", " + DateUtils.formatDateTime(context, event.getStartDate().getTime(), DateUtils.FORMAT_SHOW_TIME);
		} else {
			headerTime = DateUtils.formatDateTime(context, event.getStartDate().getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)
					+ ", " + DateUtils.formatDateTime(context, event.getStartDate().getTime(), DateUtils.FORMAT_SHOW_TIME);
		}

		// eventContent is null for layouts that bound no content field, so nothing is written for
		// them.
		if (time != null && viewHolder.eventContent != null) {

			/* Set the text and color for ended duration events */
			viewHolder.eventContent.setText(time);
			// A call with no end date is coloured as running; ended calls get a different colour
			// depending on whether someone else or the user started it.
			if ((event.getEndDate() == null) && event.isGroupCall()) { // Member is talking
				final int color = convertView.getResources().getColor(R.color.moto_event_feed_ptt_running_duration_text);
				viewHolder.eventContent.setTextColor(color);
			} else if ((event.getEndDate() != null) && (event.getType() == WSDKEventModel.EventType.GroupCall)) { // someone initiated a group call
				final int color = convertView.getResources().getColor(R.color.moto_event_feed_other_ptt_ended_duration_text);
				viewHolder.eventContent.setTextColor(color);
			} else if ((event.getEndDate() != null) && (event.getType() == WSDKEventModel.EventType.SelfGroupCall)) { // I initiated a group call
				final int color = convertView.getResources().getColor(R.color.moto_event_feed_self_ptt_ended_duration_text);
				viewHolder.eventContent.setTextColor(color);
			}
		}

		/* Name followed by the colored time, shown in the hidden time field */
		String defaultDateTimeDisplay = "";

		// name is only set for GroupCall and Text events, whose receive layout binds the creator
		// name field.
		if (name != null && viewHolder.systemPersonName != null) {

			String modifiedName = name; // This modifies for Sonim

			/* Do we have a Sonim XP7700? if so, apply sonim work-around for Date/Time placement */
			boolean sonim = Build.MANUFACTURER.contains("Sonimtech");
			sonim = sonim && Build.MODEL.equals("XP7700");
			if (sonim) {
				ensureSonimNameAndEventDateVisible(viewHolder, convertView.getContext(), modifiedName, headerTime);
			} else {
				/* Default configuration */
				viewHolder.systemPersonName.setText(modifiedName);
			}
			viewHolder.systemPersonName.setVisibility(name != null ? View.VISIBLE : View.GONE);
			// HTML-escaped because this string is later parsed with Html.fromHtml; a name
			// containing "<" or "&" would otherwise be read as markup.
			defaultDateTimeDisplay = TextUtils.htmlEncode(name); /* Default configuration */
		}

		if (headerTime != null && viewHolder.eventStartTime != null) {
			viewHolder.eventStartTime.setText(headerTime);
			/*  and add to the time buffer*/
			String timeColorHex = Integer.toHexString(convertView.getResources().getColor(R.color.moto_event_feed_ptt_header_time_text) & 0x00ffffff);
			// Appended directly after the escaped name, giving "name<font
			// color=#rrggbb>time</font>" with no separator.
			defaultDateTimeDisplay += String.format("<font color=#%s>%s</font>", timeColorHex, headerTime);
		}

		if (viewHolder.hiddenTime != null) {
			/* No space between name and timestamp for private calls */
			convertView.findViewById(R.id.view_feed_space_between_name_and_timestamp).setVisibility(getItemViewType(position) == PRIVATE_CALL ? View.GONE : View.VISIBLE);
			viewHolder.hiddenTime.setText(Html.fromHtml(defaultDateTimeDisplay));
		}

		/* Only show Talking icon on PTT events */
		if ((viewHolder.talkingIcon != null) && (event.isGroupCall() || event.isPrivateCall())) {
			viewHolder.talkingIcon.setVisibility(View.VISIBLE);
		}

		/* For texts add long tap copy and paste */
		if (event.getType() == WSDKEventModel.EventType.Text || event.getType() == WSDKEventModel.EventType.SelfText) {
			enableCopyPaste(viewHolder, position);
		}

		// Rows whose layout bound no content field are collapsed.
		convertView.setVisibility(viewHolder.eventContent != null ? View.VISIBLE : View.GONE);

		return convertView;
	}

	/*
	 * Set constraint of 7 days before showing Day of week vs Date All
	 */
	private boolean showDayInsteadOfDate(final Date timestamp) {
		final DateTime now = new DateTime();
		final DateTime midnightToday = now.withTimeAtStartOfDay();
		final DateTime timestampJodaTime = new DateTime(timestamp);

		// Remove the time component from both dates and compare the days between them
		final DateTime timestampJodaTimeMidnight = timestampJodaTime.withTimeAtStartOfDay();
		return Days.daysBetween(timestampJodaTimeMidnight.toLocalDate(), midnightToday.toLocalDate()).getDays() < 7 ? true : false;
	}

	/**
	 * Formats only the time of day and passes it as the single format argument of the string
	 * resource rid.
	 */
	private String getFormattedTime(final int rid, final long time) {
		String labelText = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME);
		labelText = context.getResources().getString(rid, labelText);
		return labelText;
	}

	/**
	 * Uses the 12-hour "hh:mm:ss" pattern in the configured locale with no AM/PM marker, so
	 * 14:05:09 becomes "02:05:09"; both strings are passed as the two format arguments of rid.
	 */
	private String getFormattedTime(final int rid, final Date startTime, final Date endTime) {

		final SimpleDateFormat df = new SimpleDateFormat("hh:mm:ss", context.getResources().getConfiguration().locale);
		final String labelStartTime = df.format(startTime);
		final String labelEndTime = df.format(endTime);

		return context.getResources().getString(rid, labelStartTime, labelEndTime);
	}

	/**
	 * Subviews cached per row; any field the row's layout did not bind stays null.
	 */
	static class ViewHolder {
		TextView eventContent;
		TextView systemPersonName;
		TextView eventStartTime;
		TextView hiddenTime;
		ImageView talkingIcon;
		LinearLayout chatBubble;
	}

	/**
	 * The currently open copy popup, shared across all rows; cleared when an item is chosen or the
	 * popup is dismissed.
	 */
	PopupMenu copyMessagePopupMenu = null;

	/**
	 * The listener is attached to both the content text and the surrounding bubble, so a long
	 * press anywhere on the bubble opens the same popup.
	 */
	private void enableCopyPaste(final ViewHolder viewHolder, final int position) {
		if (viewHolder.eventContent != null) {
			final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(final View view) {
					if (viewHolder.eventContent != null) {
						// Read at the moment of the long press, so the copied text is whatever the
						// row shows then, even after the view has been recycled for another event.
						final String messageText = viewHolder.eventContent.getText().toString();
						copyMessagePopupMenu = new PopupMenu(context, view);
						copyMessagePopupMenu.getMenuInflater().inflate(R.menu.copy_menu, copyMessagePopupMenu.getMenu());
						copyMessagePopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(final MenuItem item) {
								if (item.getItemId() == R.id.copyItem) {
									final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
									// "text label" is only the clip's description label; the
									// copied payload is messageText.
									final ClipData clip = ClipData.newPlainText("text label", messageText);
									clipboard.setPrimaryClip(clip);
								}
								copyMessagePopupMenu = null;

								return true;
							}
						});
						copyMessagePopupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
							@Override
							public void onDismiss(final PopupMenu menu) {
								copyMessagePopupMenu = null;
							}
						});
						copyMessagePopupMenu.show();
					}
					// Returning true consumes the long press so no regular click follows it.
					return true;
				}
			};

			viewHolder.eventContent.setOnLongClickListener(longClickListener);
			/* Listen for the whole bubble as well, and not just the text area */
			viewHolder.chatBubble.setOnLongClickListener(longClickListener);
		}
	}

	/**
	 * Names longer than 30 characters are cut to the first 30 plus an ellipsis, e.g. a
	 * 35-character name becomes 30 characters and "…". The name field then shows the escaped name,
	 * two non-breaking spaces and the header time in the header colour.
	 */
	private void ensureSonimNameAndEventDateVisible(final ViewHolder viewHolder, final Context context, final String name, final String headerTime) {
		/* Verify for size longer than 30, then reduce and add ellipsis */
		String modifiedName = name;
		if (modifiedName.length() > 30) {
			modifiedName = modifiedName.substring(0, 30) + "\u2026";
		}

		if ((viewHolder.systemPersonName != null) && (headerTime != null)) {
			String newText;

			/* Add a space before the event's time */
			String timeColorHex = Integer.toHexString(context.getResources().getColor(R.color.moto_event_feed_ptt_header_time_text) & 0x00ffffff);
			newText = String.format("%s&nbsp;&nbsp;<font color=#%s>%s</font>", TextUtils.htmlEncode(modifiedName), timeColorHex, headerTime);
			viewHolder.systemPersonName.setText(Html.fromHtml(newText));
		}

		/* Hide the other header fields if they exist */
		if ((viewHolder.hiddenTime != null) && (viewHolder.eventStartTime != null)) {
			viewHolder.hiddenTime.setVisibility(View.GONE);
			viewHolder.eventStartTime.setVisibility(View.GONE);
		}
	}
}
