package com.zalvidor.wave.thinclient.protocol.types;

import com.zalvidor.wave.thinclient.util.IWtcSortable;
import com.zalvidor.wave.thinclient.util.WtcComparatorPlatform;

import java.util.Collections;
import java.util.Vector;

/**
 * A list of WTCP values of one element class. On the wire a list is a signed 16-bit count
 * followed by the items.
 */
@SuppressWarnings({ "serial", "rawtypes", "unchecked" })
public class WtcpList extends Vector implements IWtcSortable {

	public static boolean isNullOrEmpty(WtcpList list) {
		return list == null || list.size() == 0;
	}

	private final Class mElementClass;

	public WtcpList(Class elementClass) {
		if (elementClass == null)
			throw new IllegalArgumentException("elementClass cannot be null");
		mElementClass = elementClass;
	}

	@Override
	public synchronized void addElement(Object element) {
		if (!mElementClass.isInstance(element))
			throw new IllegalArgumentException("element must be a " + mElementClass.getName() + ": " + element);
		super.addElement(element);
	}

	/**
	 * Lists without an order return null and are left as they are by sort().
	 */
	public WtcComparatorPlatform getComparator() {
		return null;
	}

	public synchronized void sort() {
		WtcComparatorPlatform comparator = getComparator();
		if (comparator != null) {
			Collections.sort(this, comparator);
		}
	}
}
