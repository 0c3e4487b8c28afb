/*
 * Holds address book entries, with WtcpAddressBookInfo given to WtcpList as the element type. It
 * is filled from a stream as a 16-bit count followed by that many entries. It prints as a
 * bracketed, comma-separated list. A fake list of 300 random entries can also be built on demand.
 */
package com.zalvidor.wave.thinclient.protocol.types;

import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;

import java.util.Enumeration;
import java.util.Random;

public class WtcpAddressBookInfoList extends WtcpList implements IWtcpReceivable {

	// CLASS CONSTANTS

	public static final short VERSION                 = 1;

	// CLASS FUNCTIONS
	
	private static WtcpAddressBookInfoList FAKE_ADDRESS_BOOK;
	
	/**
	 * Built on the first call; every later call returns the same instance.
	 */
	public static final WtcpAddressBookInfoList getFakeAddressBook() {
		if ( FAKE_ADDRESS_BOOK == null ) {
			FAKE_ADDRESS_BOOK = new WtcpAddressBookInfoList();

			Random rand = new Random();
			for ( int i = 0; i < 300; i++ ) {
				String id = String.valueOf(i);
				// The first name has 4 + nextInt(3) − nextInt(2) letters, so 3 to 6. The last name
				// has 6 + nextInt(4) − nextInt(3), so 4 to 9.
				int lengthFirst = rand.nextInt(3)+4-rand.nextInt(2);
				int lengthLast = rand.nextInt(4)+6-rand.nextInt(3);
				String name = randomName(rand,lengthFirst,lengthLast).trim();
				// The type is a random digit from 0 to 3 as a string. The id is the loop index,
				// and the phone number ends in i+1000, so 1000 to 1299.
				String type = String.valueOf(rand.nextInt(4));
				String phoneNumber = "555-222-"+String.valueOf(i+1000);
				FAKE_ADDRESS_BOOK.addElement(new WtcpAddressBookInfo(id, name, type, phoneNumber));
			}
		}

		return FAKE_ADDRESS_BOOK;
	}

	private static String data = "qwertyuiopasdfghjklzxcvbnm";
	/**
	 * Each part begins with one uppercased random letter from data, then adds length−1 lowercase
	 * ones. A space separates the two parts.
	 */
	private static String randomName(Random rand,int lengthFirst,int lengthLast) {
		int dataLength = data.length();
		StringBuffer buf = new StringBuffer(lengthFirst+1+lengthLast);
		buf.append(String.valueOf(data.charAt(rand.nextInt(dataLength))).toUpperCase());
		for ( int i = 1; i < lengthFirst; i++ ) {
			buf.append(data.charAt(rand.nextInt(dataLength)));
		}
		buf.append(' ');
		buf.append(String.valueOf(data.charAt(rand.nextInt(dataLength))).toUpperCase());
		for ( int i = 1; i < lengthLast; i++ ) {
			buf.append(data.charAt(rand.nextInt(dataLength)));
		}
		return buf.toString();
	}

	// CONSTRUCTORS

	public WtcpAddressBookInfoList() {
		super(WtcpAddressBookInfo.class);
	}

	public WtcpAddressBookInfoList(IWtcMemoryStream stream) {
		this();
		loadNetworkToHostOrder(stream);
	}

	// INSTANCE METHODS

	@Override
	public void loadNetworkToHostOrder(IWtcMemoryStream stream) {
		// A zero or negative count adds nothing. Otherwise each entry is read in turn, so the
		// stream must hold at least that many entries back to back.
		short count					= stream.readInt16();
		for ( int i = 0; i < count; i++ ) {
			WtcpAddressBookInfo addressBookInfo = new WtcpAddressBookInfo(stream);
			this.addElement(addressBookInfo);
		}
	}

	@Override
	public String toString() {
		Enumeration elements	= elements();
		StringBuffer buf		= new StringBuffer();

		buf.append('[');
		while ( elements.hasMoreElements() ) {
			WtcpAddressBookInfo element	 = (WtcpAddressBookInfo)elements.nextElement();
			buf.append(element);
			if ( elements.hasMoreElements() ) {
				buf.append(',');
			}
		}
		buf.append(']');

		return buf.toString();
	}
}
