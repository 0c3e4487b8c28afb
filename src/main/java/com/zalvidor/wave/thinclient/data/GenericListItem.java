/*
 * Defines the abstract shape of an entry shown in a list: K is the type returned by getId and V is
 * the source object that update copies state from. Subclasses supply primary and secondary text,
 * enabled and active flags, an action image and a set of ItemAction entries, and the static sort
 * orders any list of them by primary text using a locale-aware collator. ItemAction pairs a label
 * with an int value, and GenericModelInstantiationException wraps a message and a cause as an
 * unchecked exception.
 */
package com.zalvidor.wave.thinclient.data;

import android.content.Context;

import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.util.WtcString;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * <pre>
 * Provides the base class for items that appear in a list.
 *       
 * GenericListItem is responsible primarily for:
 * 		- string display purposes
 * 		- action menu itemization (GenericListItem.ItemAction)
 * 		- active status
 * 
 * </pre>
 * @param <K>		Key
 * @param <V>		Value
 */
public abstract class GenericListItem<K, V>
{
	private static final String TAG = WtcLog.TAG(GenericListItem.class); // tag for logging
	
	public GenericListItem()
    {
    }

    public String toDebugString()
    {
        return toString();
    }

    /**
     * Sorts the given list in place through COMPARATOR; Collections.sort is stable, so items whose
     * primary texts collate equal keep their existing order.
     */
    public static <K, V, T extends GenericListItem<K, V>> void sort(List<T> mItems)
    {
        Collections.sort(mItems, COMPARATOR);
    }

    public abstract K getId();
    public abstract String getPrimaryText();
    public abstract String getSecondaryText(Context context);
    public abstract boolean getIsEnabled();
    public abstract boolean getActive();
    public abstract ItemAction[] getActions(Context context);
    public abstract void update(V value);
    public abstract int getActionImage();

    // orders items by their primary text
    private static Comparator<GenericListItem> COMPARATOR = new Comparator<GenericListItem>()
    {
        // Collator.getInstance uses the default locale when the class initialises, so ordering
        // follows that locale's rules rather than raw char codes.
        private final Collator sCollator = Collator.getInstance();

		@Override
		public int compare(GenericListItem lhs, GenericListItem rhs) {
			return sCollator.compare(lhs.getPrimaryText(), rhs.getPrimaryText());
		}
    };

    public static class GenericModelInstantiationException extends RuntimeException
    {
        private static final long serialVersionUID = 6148058395268947399L;

        public GenericModelInstantiationException(String detailMessage, Throwable throwable)
        {
            super(detailMessage, throwable);
        }
    }

    public static class ItemAction
    {
        private final String mText;
        private final int mValue;

        public ItemAction(String text, int value)
        {
            mText = text;
            mValue = value;
        }

        public String getText()
        {
            return mText;
        }
        public int getValue()
        {
            return mValue;
        }

        public String toDebugString()
        {
            return "{mText=" + WtcString.quote(mText) + ", mValue=" + mValue + "}";
        }

        @Override
        public String toString()
        {
            return mText;
        }

        /**
         * Shared zero-length array for items with no actions.
         */
        public static final ItemAction[] NONE = new ItemAction[0];
    }
}
