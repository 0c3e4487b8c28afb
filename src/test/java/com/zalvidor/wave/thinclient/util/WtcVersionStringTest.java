/*
 * Checks WtcVersionString parsing and ordering. Dotted versions compare numerically part by part,
 * with absent parts counted as zero, and a non-numeric part is rejected with
 * IllegalArgumentException.
 */
package com.zalvidor.wave.thinclient.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WtcVersionStringTest {

	private static WtcVersionString v(String text) {
		return new WtcVersionString(text);
	}

	@Test
	public void fourPartVersionsCompareNumericallyPartByPart() {
		assertTrue(v("5.7.3.53081").greaterThan(v("5.7.3.0")));
		// Compared as numbers, minor 10 is above 9. A text compare would put "5.10" below "5.9".
		assertTrue(v("5.10.0.0").greaterThan(v("5.9.9.9")));
		assertTrue(v("5.7.0.9").lessThan(v("5.8.1.0")));
		assertTrue(v("5.8.1.0").greaterThanOrEqualTo(v("5.8.1.0")));
		assertFalse(v("5.8.1.0").lessThan(v("5.8.1.0")));
		assertEquals(5, v("5.7.3.53081").getMajor());
		assertEquals(7, v("5.7.3.53081").getMinor());
		assertEquals(3, v("5.7.3.53081").getBuild());
	}

	@Test
	public void twoPartVersionsCompareWithMissingPartsAsZero() {
		assertTrue(v("1.600").greaterThan(v("1.500")));
		assertTrue(v("1.500").lessThan(v("1.600")));
		assertTrue(v("1.500").equals(v("1.500.0.0")));
		assertTrue(v("1.500.0.1").greaterThan(v("1.500")));
		// toString gives back the two-part text as given, not a padded four-part form.
		assertEquals("1.500", v("1.500").toString());
	}

	@Test(expected = IllegalArgumentException.class)
	public void nonNumericPartIsRejected() {
		v("5.8.beta");
	}
}
