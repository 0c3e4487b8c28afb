package com.zalvidor.wave.thinclient;

/**
 * The state of one channel action (activate, push-to-talk, mute): on as the server last
 * confirmed it, and whether a turn on (oning) or turn off (offing) waits for the server.
 * Callers hold the channel manager's lock.
 */
public class WtcClientChannelAction {

	private boolean mOn;
	private boolean mOning;
	private boolean mOffing;

	public boolean isAnyTrue() {
		return mOn || mOning || mOffing;
	}

	public boolean isOn() {
		return mOn;
	}

	public boolean isOningOrOn() {
		return mOning || mOn;
	}

	public boolean isOffing() {
		return mOffing;
	}

	public void setOning() {
		mOning = true;
		mOffing = false;
	}

	public void setOffing() {
		mOffing = true;
		mOning = false;
	}

	/**
	 * Records the server's answer and ends any pending change.
	 *
	 * @return whether the action was on before
	 */
	public boolean setOn(boolean on) {
		final boolean wasOn = mOn;
		mOn = on;
		mOning = false;
		mOffing = false;
		return wasOn;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append('{');
		sb.append(mOn ? "on" : "off");
		if (mOning)
			sb.append(",oning");
		if (mOffing)
			sb.append(",offing");
		sb.append('}');
		return sb.toString();
	}
}
