/*
 * Lists people by display name, one text row each, and offers a static helper that picks the PTT
 * button drawable. getView inflates show_row afresh for every position, fills a holder, stores it
 * in the tag and reads it back before setting the title text.
 */
package com.zalvidor.wave;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalvidor.wave.thinclient.model.WSDKPersonModel;

import java.util.ArrayList;

public class AdapterShow extends ArrayAdapter<WSDKPersonModel> {

    private final Activity context;

    /**
     * Same list handed to the superclass; getView reads the person at each position from it.
     */
    private final ArrayList<WSDKPersonModel> people;

    public AdapterShow(Activity context, ArrayList<WSDKPersonModel> people) {
        super(context, R.layout.home_row_group,people);
        this.context = context;
        this.people = people;

    }

    // Adapter Implementation
    static class ViewHolder {
        public TextView displayText;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        WSDKPersonModel person = people.get(position);
        LayoutInflater inflater = context.getLayoutInflater();
        // Inflated without a parent and without using convertView, so every call builds a new row.
        View rowView= inflater.inflate(R.layout.show_row, null);

        ViewHolder viewHolder = new ViewHolder();

        viewHolder.displayText = (TextView) rowView.findViewById(R.id.textview_show_row_title);

        rowView.setTag(viewHolder);

        String displayText = person.getDisplayName();
        ViewHolder holder = (ViewHolder) rowView.getTag();

        // A null display name leaves the title text as the layout defines it.
        if( displayText != null ) {
            holder.displayText.setText(displayText);
        }

        return rowView;

    }

	/**
	 * Returns the PTT button drawable for the given transmit and pressed state.
	 * 
	 * @param isTXable whether transmitting is possible
	 * @param isPressed whether the button is pressed
	 * @return the drawable resource id
	 */
	public static int getPttDrawable(boolean isTXable, boolean isPressed) {

		// Not transmittable or pressed selects the pressed drawable; only transmittable and
		// released gives the normal button, so (true, false) returns ic_ptt_button and (false,
		// false) returns ic_ptt_pressed.
		if (!isTXable || isPressed) {
			return R.drawable.ic_ptt_pressed;
		} else {
			return R.drawable.ic_ptt_button;
		}
	}
}
