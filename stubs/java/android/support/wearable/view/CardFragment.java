// Stand-in for android.support.wearable.view.CardFragment (watch UI library): a fragment showing a title over
// a text.
package android.support.wearable.view;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CardFragment extends Fragment {

    private static final String KEY_TITLE = "CardFragment_title";
    private static final String KEY_TEXT = "CardFragment_text";

    public static CardFragment create(CharSequence title, CharSequence text) {
        Bundle args = new Bundle();
        args.putCharSequence(KEY_TITLE, title);
        args.putCharSequence(KEY_TEXT, text);
        CardFragment fragment = new CardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds a plain vertical pair of text views, without the card frame and styling the
        // library's CardFragment draws.
        LinearLayout card = new LinearLayout(getActivity());
        card.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(getActivity());
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setText(getArguments().getCharSequence(KEY_TITLE));
        TextView text = new TextView(getActivity());
        text.setText(getArguments().getCharSequence(KEY_TEXT));
        card.addView(title);
        card.addView(text);
        return card;
    }
}
