package com.zalvidor.wave.thinclient.util;

import java.util.Comparator;

/**
 * Helper class to easily swap implementation of methods that exist
 * in both platforms but have slightly different implementations or APIs.
 */
public interface WtcComparatorPlatform extends Comparator
{
	// Nothing to do at this time.
}
