package com.zalvidor.wave.thinclient;

import com.zalvidor.wave.thinclient.util.WtcString;

/**
 * The dispositions an endpoint can be in, each with its short text form, and methods for managing dispositions.
 */
public enum WtcClientEndpointDisposition {

	/** The user is away. */
	Away("a"),

	/** The user is busy. */
	Busy("b"),

	/** The endpoint is gone. */
	Gone("g"),

	/** The user is idle. */
	Idle("i"),

	/** The endpoint is in intercom. */
	Intercom("t"),

	/** The user is on the phone. */
	OnPhone("p"),

	/** The user is ready. */
	Ready("r"),

	/** The disposition is unknown. */
	Unknown("u");

	/**
	 * This method returns the disposition given the string
	 * 
	 * @param val is the string representing the disposition
	 * @return the disposition that the string equals, or Unknown if none matches
	 */
	public static WtcClientEndpointDisposition fromString(String val) {
		// A null or empty value gives Unknown. Matching ignores case, so "R" gives Ready.
		if (!WtcString.isNullOrEmpty(val)) {
			WtcClientEndpointDisposition[] values = WtcClientEndpointDisposition.values();
			for (int i = 0, length = values.length; i < length; i++) {
				WtcClientEndpointDisposition value = values[i];
				if (val.equalsIgnoreCase(value.mText)) {
					return value;
				}
			}
		}
		return Unknown;
	}

	private String mText;

	/**
	 * Creates a disposition with its string equivalent.
	 * 
	 * @param text the string equivalent of the disposition
	 */
	private WtcClientEndpointDisposition(String text) {
		this.mText = text;
	}

	public String getText() {
		return this.mText;
	}

	/**
	 * This method returns the maximum of the two dispositions. OnPhone ranks above everything, then Ready. If neither disposition is OnPhone or Ready,
	 * the other disposition is returned, unless its text is null or empty, in which case this one is returned.
	 * 
	 * @param disposition is the one being measured against this one
	 * @return the maximum of the two dispositions
	 */
	public WtcClientEndpointDisposition max(WtcClientEndpointDisposition disposition) {
		WtcClientEndpointDisposition result = this;
		// The argument must not be null.
		String text = disposition.getText();
		if (!WtcString.isNullOrEmpty(text)) {
			// Equal texts fall through and return the argument, which is the same constant.
			if (!text.equals(this.mText)) {
				// always use phone disposition if the phone is being used for a call
				if (text.equals(WtcClientEndpointDisposition.OnPhone.mText)) {
					return WtcClientEndpointDisposition.OnPhone;
				} else if (this.mText.equals(WtcClientEndpointDisposition.OnPhone.mText)) {
					return WtcClientEndpointDisposition.OnPhone;
					// else always use ready disposition if the phone is ready
				} else if (this.mText.equals(WtcClientEndpointDisposition.Ready.mText)) {
					return WtcClientEndpointDisposition.Ready;
				} else if (text.equals(WtcClientEndpointDisposition.Ready.mText)) {
					return WtcClientEndpointDisposition.Ready;
				}
			}
			// neither is OnPhone or Ready, so use the other disposition
			result = disposition;
		}
		return result;
	}
}
