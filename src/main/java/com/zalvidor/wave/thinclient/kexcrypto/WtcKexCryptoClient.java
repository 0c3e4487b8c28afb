/*
 * Runs the client side of a Diffie-Hellman key exchange. createKexRequestAsync picks one of the
 * built-in P/G pairs and generates a key pair on a background thread. That thread builds a request
 * signed with HMAC-SHA256, which callers collect by blocking in waitForKexRequest.
 * processKexResponse checks the server's reply with the same HMAC key, derives a master key from
 * the shared secret, and passes the per-direction IVs and keys to the base class's payload
 * transforms. Handshake state is guarded by the kexRequestSignal monitor, and reset disowns any
 * pending worker so a stale result cannot be published; the calls must run in the order create,
 * wait, then process.
 */
package com.zalvidor.wave.thinclient.kexcrypto;

import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;
import com.zalvidor.wave.thinclient.util.WtcMemoryStream;
import com.zalvidor.wave.thinclient.util.WtcString;


public class WtcKexCryptoClient extends WtcKexCryptoBase {
	
	private static final String TAG = WtcLog.TAG(WtcKexCryptoClient.class);
	/**
	 * Can be changed at run time. When true, each request and response field is logged, including
	 * G, P, E and both MACs, while the shared secret and master key are logged by length only.
	 */
	public static boolean VERBOSE_LOG = false;
	
	public static final String DEFAULT_KEX_GROUP = "";
	public static final int DEFAULT_KEX_MODE = 0;
	/**
	 * Used by the no-argument overload, so a request made without a size uses the 4096-bit pair.
	 */
	public static final int DEFAULT_KEX_SIZE = WtcKexPrimeSize.P4096;
	
	/**
	 * Sizes in bits. The chosen value selects the P/G pair in createKexRequestAsync, and NONE
	 * marks that no exchange is wanted, in which case waitForKexRequest returns null.
	 */
	public interface WtcKexPrimeSize {
		public final int NONE = 0;
		public final int P64 = 64;
		public final int P1024 = 1024;
		public final int P2048 = 2048;
		public final int P4096 = 4096;
		public final int P8192 = 8192;
	}
	
	public static byte[] DH64_P = {(byte)233,(byte)  8,(byte) 70,(byte)131,(byte)176,(byte) 83,(byte) 91,(byte) 11};
	public static byte[] DH64_G = {(byte)  2};
	
	/**
	 * Each prime is kept as raw bytes and written unchanged into the request, so the server
	 * computes with exactly these values; every G here is the single byte 2.
	 */
	public static byte[] DH1024_P = {
	-18, -87, 71, 21, 51, 49, 87, -75, -23, -18, 21, 82, 105, 72, 76, -50, 78, 75, -13,
	7, 5, -69, 104, -57, 14, -7, -59, 103, -76, 111, 115, -47, 123, -7, 18, -67, -82, -87, -59, 72, 28, 14, 13,
	116, -123, 13, 97, 37, -41, -11, 113, -107, -117, 118, 41, 74, -82, 67, 120, -105, 76, 54, -36, 62, 66, -18,
	-94, -72, -7, 51, 126, -118, 103, 41, -3, 17, 118, 106, 109, 62, -80, 49, 124, 45, 88, -22, 82, 96, -114,
	-29, 10, -41, 122, 11, 119, 16, 124, 106, -46, -73, -47, 22, 111, -85, 36, -55, -19, 85, 115, -121, -82, 55,
	23, 115, 27, 49, 8, -41, 62, 19, -126, -82, 124, 36, -59, 0, -120, 83
	};
	public static byte[] DH1024_G = {(byte)  2};
	
	public static byte[] DH2048_P = {
	-122, 22, 32, 82, 113, -77, -121, -93, -43, 115, 51, -45, -106, 63, -96, -119, 125,
	-57, -6, -55, -100, 126, 6, -50, 98, 39, -55, -91, -13, -92, 36, 13, 127, -23, 77, -33, 5, 91, 77, 95, 23,
	-49, -99, -36, 13, 87, -105, -13, -38, 107, -71, 18, 98, -128, 92, 22, 119, -81, -78, 13, 16, 112, 9, 24,
	114, -75, -108, 63, 112, 123, -103, 3, -54, -127, 21, 69, 14, -82, -76, 24, 39, 92, -113, 93, -45, -40, -63,
	61, -51, -92, 100, 96, -103, 19, 59, 108, -2, -70, -125, -39, 21, 95, 60, 93, 95, 70, 93, 94, 55, 69, 17,
	99, -75, 26, 74, 81, 78, -10, -50, 77, 3, 13, -89, 41, 53, -77, 120, 8, 105, -71, 126, 94, 100, -125, -121,
	-117, 113, -52, -102, -42, 85, 67, 81, -75, 31, -49, 71, -104, 38, -44, -126, 1, 77, 35, -56, 50, -97, -6,
	65, 16, 62, 105, -109, 84, -109, 1, -82, -66, 123, 114, -96, 122, 74, -15, 35, 20, 117, 51, -32, -34, 39,
	106, -92, -29, 124, 6, 60, -36, 95, 37, 52, -118, -68, -53, 34, 49, -58, -74, -86, -19, 113, -73, 109, -72,
	-54, 96, 10, -83, 103, -90, 85, 55, 7, 4, -80, -35, 112, 52, 35, -42, -82, 25, -37, 75, -13, -54, 104, 1,
	-47, -17, 111, -83, 56, 13, -122, 124, 6, 4, 41, 85, 103, -49, 103, -32, -117, -14, -98, 2, -22, 71, 14, 44,
	-4, -111, -64, -45
	};
	public static byte[] DH2048_G = {(byte)  2};
	
	public static byte[] DH4096_P = {
	-103, -32, -35, 66, 40, -47, 85, 19, 39, -90, 73, 41, -21, 29, -22, -128, 34, 119,
	-100, 60, 1, -62, -22, -42, -28, -1, 1, 83, -25, -48, 46, 61, -63, 3, -22, -87, 92, -100, -12, -115, 62,
	-53, -28, 41, -16, -65, -108, 92, 59, 38, -70, 60, 14, -43, -14, 31, 76, 90, 30, 71, -44, -1, -125, -78, 37,
	120, 111, 64, 70, -76, 50, 73, -53, -27, 56, 80, 16, -8, -55, 41, -93, 41, -6, -62, -13, -41, 8, 71, -33,
	-36, 101, 124, 117, 33, -91, -78, -116, 51, 77, 94, 125, 54, -82, 126, 100, -88, 3, 15, -34, -67, 118, -92,
	92, -55, -98, 4, 65, -38, 72, -39, 59, 22, 10, -65, -109, -57, -21, -121, -38, -89, 15, -12, 36, 114, -63,
	94, -102, -5, -64, -75, 80, -2, 26, -67, -81, 34, -74, -97, 82, 106, 103, 79, 5, -31, -12, 39, 86, -60, -20,
	44, 38, 100, -15, 13, 69, 52, -19, 126, -65, -73, 126, -96, -29, -6, 34, 98, 38, 49, 48, 114, -107, -48,
	-32, 45, -127, 75, -117, -3, -7, -20, 83, 115, -115, 89, -106, -57, 105, 32, -89, -5, -56, 112, -95, -17,
	-86, 126, 54, 84, -22, 97, -40, 43, 0, 43, -99, -51, 16, -63, 68, 82, -124, -14, 86, 82, -112, 48, 8, -127,
	-85, -94, -72, -41, -44, -23, 93, 85, 87, 24, 63, -93, 98, -100, 7, -84, 74, -94, -34, 17, -125, -19, -115,
	112, 60, 8, -7, 71, -78, -100, 41, 48, -120, 106, -23, -48, -58, 100, 110, -14, 46, 46, -61, 3, 102, -6,
	-111, -54, -111, 40, -73, 4, -83, -48, -22, -39, 88, 73, 93, -94, -88, 65, -90, -3, -4, -66, 44, -5, 123,
	98, 121, -48, -14, 121, 75, -22, 34, 65, -33, -92, 7, -92, -18, 14, -75, 104, 122, -14, 12, -12, -102, 81,
	113, 49, 27, 79, 35, -83, 93, -32, -19, -55, 70, -23, -28, -104, -7, -70, 102, -28, -102, 27, -84, 104, 119,
	-107, -22, 69, 31, -21, -125, 71, -64, -105, -128, -99, 19, -6, -15, -105, -61, -40, -60, 13, 110, -106, 97,
	-126, 112, 13, -110, -51, -76, 8, 58, -98, 38, -122, 5, -53, -80, 67, -97, -50, -122, -25, -72, 78, 103,
	-110, -101, -50, -7, 103, -119, -12, -8, 126, 121, -3, 125, -107, 50, -36, -34, -37, -110, 64, 54, 82, -21,
	16, -55, -54, 43, 8, -52, -81, 103, -24, -45, -73, -68, 62, 16, 88, -104, -7, -69, -50, -97, 21, -124, 87,
	11, -23, 116, 64, -52, 47, -15, -80, 26, 39, -23, 1, -7, 47, 54, 119, 123, 12, 84, 21, 28, -90, 17, 60, 67,
	-5, 99, 97, -111, 51, -60, 28, 57, 108, -6, -28, -27, -93, 104, 117, 9, -74, -38, 102, 67, -3, 55, -5, 85,
	-107, 14, -68, 24, 11, -118, -2, 7, -100, -86, -128, -46, -86, -127, 83, -16, 105, 88, 63, -41, -70, 93, 35,
	22, -59, -117, -31, 18, -57, 67, -29
	};
	public static byte[] DH4096_G = {(byte) 2};
	
	public static byte[] DH8192_P = {
	-61, -48, 90, -9, -95, -112, 0, -118, -109, -50, -13, -94, 52, 57, 1, -98, -121,
	-16, 78, -72, -5, -92, 24, 88, 16, -113, -44, -89, 0, 119, 49, 107, -95, 10, 102, -48, -31, 103, -108, -109,
	-56, -90, 19, 35, 57, 90, 102, 48, 26, -22, -100, 78, -3, 24, -23, 76, 1, 37, 44, -101, -121, 80, 60, 100,
	57, 12, -71, -47, 30, -13, -113, 94, 8, -56, -87, 80, 40, 55, -98, -40, -123, 108, -56, -47, -111, -105,
	-56, -73, 49, 12, 100, 90, 54, -51, 97, 66, 22, 57, 98, -61, -39, -31, 10, 30, 72, -74, 31, -20, 114, -14,
	110, -56, 29, 121, 37, -68, 123, 82, 103, 25, -80, -25, 9, -17, -9, -26, -108, 7, -12, -118, 103, 104, -4,
	114, -112, -28, 102, 103, -111, -74, 60, 22, -55, 60, -94, 112, 59, 40, -81, -20, -22, 91, -41, -61, -51,
	71, 120, 11, -98, -49, 5, 98, 43, 74, 99, -37, 83, -76, -93, 8, 106, 101, 110, 94, -42, -115, -113, -113,
	-96, -106, -92, -77, 4, 21, -69, 79, -63, 113, 34, -119, 106, 60, 16, -123, -21, 63, 16, -60, -55, -25, 41,
	51, 79, 86, 24, 70, -5, 39, -89, 99, 45, 48, -126, 3, 11, 99, -73, -15, -27, 13, 118, 111, -86, -49, -107,
	118, -77, 115, -32, -82, -11, -88, -53, 42, 80, -13, 36, 18, -95, 105, 110, -7, -95, 85, -73, -95, -45, 77,
	92, -94, 117, 7, 21, -119, -61, 96, -81, 11, 76, -69, -114, 41, 103, 61, -107, -113, -35, 76, 14, 49, 15,
	-45, 31, -58, -41, 124, 98, 46, -109, 118, -24, 77, -48, -67, 86, 114, 53, -27, -40, -50, -35, 115, 10, 44,
	-27, -84, -85, -10, -127, 101, -118, 108, 71, 13, 51, -100, 15, 90, -72, 32, -126, 19, 91, -86, -27, -10,
	-121, 99, 107, 4, 4, 14, 33, 111, -81, -113, 86, 56, 18, 28, 25, -82, -105, -99, -37, -27, 61, -117, -52,
	-2, -123, 83, -45, 103, -77, -11, 88, 118, 120, -26, 84, -123, 24, -15, -123, -67, -45, 59, -17, 0, -91,
	119, 55, 73, -22, -49, 71, -24, -64, -6, -4, -18, -71, 21, 52, 100, -65, -21, -28, 76, -124, 37, -26, 109,
	93, 36, 99, 24, -94, 86, -84, 34, -34, 63, 64, 39, 25, 104, 1, -61, 31, 125, 67, 80, 21, -36, 119, 75, 50,
	17, -66, -99, 119, 68, -108, -42, -4, -54, -33, -83, 104, -124, -95, -20, 52, -109, -66, 112, 70, 102, 112,
	63, 18, 3, 66, -104, -27, 38, -102, -89, 45, -55, -7, -27, -28, 42, -114, 104, 46, 73, -88, 71, 23, 71, 19,
	-125, -37, -56, -83, -74, -83, 21, -11, -19, -52, -121, -74, -111, 104, -74, -124, 7, -70, 69, -62, 98, -96,
	-92, -18, -35, 103, 44, 120, 86, -66, 87, 44, 44, 25, 0, 8, 88, -88, -114, 101, -106, -113, -17, -54, 115,
	-18, -123, 56, -47, 67, 16, 88, -91, -65, 108, 12, 96, 1, -74, 89, -37, -102, 63, 72, -113, -15, 54, 101,
	-19, -43, -111, 43, 121, -107, 37, 18, 12, -66, 107, 114, 26, 42, -41, -84, -78, -59, -36, 76, 45, -70, -30,
	14, -88, 82, 115, 121, 26, -63, 106, 25, -42, 62, -66, -94, 119, 4, -91, 27, 105, 26, -118, -77, 70, 51,
	-76, 100, 43, -20, -77, 109, 14, 42, -16, 122, -87, 0, 1, -45, 83, 19, 14, -88, -123, 46, -103, 40, 40,
	-123, -73, -76, 8, 111, 13, -36, 34, -116, -89, -58, -88, -9, -18, 106, -3, -117, -24, -20, 50, -47, -87,
	88, 74, 17, -30, 0, 38, -3, 94, 32, -106, 120, 124, -108, 20, 64, -123, -116, 127, -53, -116, -80, 123, 113,
	9, 127, 70, 106, 126, -113, -85, 54, 122, 41, 112, -20, -118, -64, -53, -97, -48, -46, 32, -63, -85, 40,
	109, 43, 62, -100, -89, 36, -113, 77, -48, 36, -30, -11, -31, 0, -60, 73, -65, 117, -22, -29, -44, 20, -34,
	51, 14, 96, 109, -78, 80, 125, -15, -71, 14, 42, 103, -24, -5, -124, -114, 111, 23, 121, -117, -25, -110,
	58, -36, -112, -46, -28, -96, -115, 12, -46, -85, -112, -106, -47, -48, -110, 36, -21, 45, -66, 21, -105,
	-6, 126, -17, -104, 89, 127, -65, -51, -28, 9, -74, 100, -48, 12, 67, -15, 28, -84, -59, 23, 115, -125, 31,
	-116, -110, 64, -26, -114, -87, -97, -126, -45, -59, 97, 105, -96, -84, 61, -25, 79, -121, 78, 42, 75, -110,
	25, -56, 53, 71, 21, -13, -41, 20, -100, 73, -28, 50, 36, 55, -24, 11, 34, -6, -56, 76, 90, -79, -14, 21,
	-107, 122, 127, 30, -71, 98, 12, -62, -111, -4, 82, -106, -8, -34, 67, 89, 103, 10, -70, 60, -68, 65, -57,
	-15, -124, -38, -21, -70, 102, 11, -72, 124, 72, 11, 11, -75, 17, -101, 31, -54, -7, -57, -51, 65, 19, -48,
	84, -122, 97, 116, 111, 63, 92, -84, 62, -34, 15, 116, 97, 36, -110, -105, 65, -122, -47, -82, 61, 63, -101,
	85, 44, 125, 126, -111, 63, -96, 61, 6, -112, 3, 102, 10, 67, 98, 101, 117, -24, 53, 12, 124, -30, -68, 0,
	-93, 116, 117, -13, -122, -53, 63, 115, 58, 45, -10, 92, -89, 72, -34, 117, -111, -82, -81, -116, 94, -39,
	106, -68, 19, -39, -2, 67, -67, 39, 119, 30, -57, 27, 86, -70, 25, 20, 70, 53, -65, -51, 24, -26, 121, -57,
	-1, 116, -63, 120, 88, 99, 68, -114, -93, 10, 105, 118, -38, -95, -67, 49, -14, 10, 64, 89, 48, -15, 120,
	-119, 102, 126, -72, -112, -13, 103, 74, 82, -70, 49, 17, -71, -52, -79, -67, 105, -89, -48, 96, -87, -68,
	113, -28, 78, -125, -79, 36, 31, 0, 104, -63, 36, -26, -4, 87, -6, 114, 43, -11, 51, -81, -74, 60, 121, -22,
	-45, 71, 12, 17, 108, -128, 20, 17, 71, -11, -40, 41, -108, 34, 1, 114, -63, 96, 60, -22, 120, -101
	};
	public static byte[] DH8192_G = {(byte) 2};
	
	/**
	 * Monitor for kexCompleted, kexPrimeSize, kexThread, kexRequest and kexException; the worker,
	 * waiters and reset all synchronize on it.
	 */
	protected final Object kexRequestSignal = new Object();
	
	/**
	 * NONE after reset; it is set to the chosen size before the worker starts, which lets
	 * waitForKexRequest tell a deliberate no-exchange result from a real one.
	 */
	protected int kexPrimeSize;
	/**
	 * Set to true only in setKexRequest and cleared only by reset; waitForKexRequest blocks while
	 * it is false.
	 */
	protected boolean kexCompleted;
	/**
	 * Identifies the one worker allowed to publish. Each worker compares itself against this field
	 * before storing anything.
	 */
	protected Thread kexThread;
	protected IWtcMemoryStream kexRequest;
	protected WtcKexCryptoException kexException;
	
	/**
	 * hmacKey and dhKeyPair are assigned only when the current worker publishes a successful
	 * request, and processKexResponse depends on both.
	 */
	protected byte[] hmacKey;
	protected WtcDhKeyPairPlatform dhKeyPair;
	
	@Override
	public void reset() {
		super.reset();
		
		hmacKey = null;
		dhKeyPair = null;
		// The field is final, but it is still null if reset runs before this class's field
		// initializers, as during a superclass constructor. In that case no monitor or thread
		// exists yet, so the state is cleared without locking.
		if (null == kexRequestSignal) {
			kexCompleted = false;
			kexPrimeSize = WtcKexPrimeSize.NONE;
			kexRequest = null;
			kexException = null;
		}
		else {
			synchronized (kexRequestSignal) {
				// Interrupting and clearing kexThread makes a running worker fail its ownership
				// check, so its late request or exception is dropped and not published over the
				// new state.
				if (null != kexThread) {
					kexThread.interrupt();
					kexThread = null;
				}
				// With kexCompleted false, waiters arriving after a reset block until the next
				// setKexRequest.
				kexCompleted = false;
				kexPrimeSize = WtcKexPrimeSize.NONE;
				kexRequest = null;
				kexException = null;
			}
		}
	}
	
	/**
	 * Blocks until a result is published, then does one of three things: returns null for a NONE
	 * exchange, rethrows the worker's exception, or returns the request stream. Every caller gets
	 * the same stream object, rewound to position 0.
	 */
	public IWtcMemoryStream waitForKexRequest() throws InterruptedException, WtcKexCryptoException {
		synchronized (kexRequestSignal) {
			// The loop re-checks the flag after each wakeup, which covers spurious wakeups and a
			// reset that happens between notifyAll and the waiter resuming.
			while (!kexCompleted) {
				kexRequestSignal.wait();
			}
			
			if (WtcKexPrimeSize.NONE == kexPrimeSize) {
				return null;
			}
			if (null != kexException) {
				throw kexException;
			}
			
			// Rewound here as well because an earlier caller may already have read from the shared
			// stream.
			kexRequest.setPosition(0);
			return kexRequest;
		}
	}
	
	/**
	 * Publishes a result and wakes every waiter. In the shown callers, success passes (stream,
	 * null), failure passes (null, exception), and NONE passes (null, null).
	 */
	protected void setKexRequest(IWtcMemoryStream request, WtcKexCryptoException ex) {
		synchronized (kexRequestSignal) {
			if (null != request) {
				request.setPosition(0);
			}
			kexCompleted = true;
			this.kexRequest = request;
			this.kexException = ex;
			kexRequestSignal.notifyAll();
		}
	}
	
	public void createKexRequestAsync() {
		createKexRequestAsync(DEFAULT_KEX_SIZE);
	}
	
	public void createKexRequestAsync(int primeSize) throws IllegalArgumentException {
		createKexRequestAsync(DEFAULT_KEX_GROUP, DEFAULT_KEX_MODE, primeSize);
	}
	
	/**
	 * Runs reset and setMessageCipherMode before checking the size. An unsupported size therefore
	 * still clears the previous exchange before IllegalArgumentException is thrown on the caller's
	 * thread.
	 */
	public void createKexRequestAsync(String keyGroupID, int messageCipherMode, int primeSize) throws IllegalArgumentException {
		WtcLog.info(TAG, "+createKexRequestAsync");
		
		synchronized (kexRequestSignal) {
			// reset runs while the monitor is already held. Java monitors are reentrant, so its
			// nested synchronized block does not deadlock, and the old worker is disowned before
			// the new one is created.
			reset();
			// Set before the thread starts because the worker reads the mode back through
			// getMessageCipherMode.
			setMessageCipherMode(messageCipherMode);
			
			final byte[] P;
			final byte[] G;
			
			switch (primeSize) {
				case WtcKexPrimeSize.NONE:
					// No key is generated here. kexPrimeSize is still NONE from reset, so this
					// empty result makes waitForKexRequest return null.
					setKexRequest(null, null);
					return;
				case WtcKexPrimeSize.P1024:
					P = DH1024_P;
					G = DH1024_G;
					break;
				case WtcKexPrimeSize.P2048:
					P = DH2048_P;
					G = DH2048_G;
					break;
				case WtcKexPrimeSize.P4096:
					P = DH4096_P;
					G = DH4096_G;
					break;
				case WtcKexPrimeSize.P8192:
					P = DH8192_P;
					G = DH8192_G;
					break;
				// Any value without a case here is rejected before kexPrimeSize or kexThread
				// change.
				default:
					throw new IllegalArgumentException("primeSize=" + primeSize + " not supported");
			}
			
			kexPrimeSize = primeSize;
			
			final byte[] dhP = P;
			final byte[] dhG = G;
			
			// The thread is created and started while the monitor is held, so a concurrent reset
			// cannot run between assigning kexThread and starting it.
			kexThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						WtcLog.info(TAG, "+createKexRequestAsync.run()");
						
						// A fresh random value is drawn for each request and written right after
						// HEADER.
						int cookie = WtcCryptoUtilPlatform.getRandomInt32();
						String keyGroupName = keyGroupID;
						String cipherModeName = cipherModeToString(getMessageCipherMode());
						
						WtcLog.info(TAG, "+new WtcDhKeyPairPlatform(...)");
						final long timeStart = System.currentTimeMillis();
						// Stored in the field on delivery because processKexResponse uses the same
						// key pair to calculate the agreement with the server's F.
						final WtcDhKeyPairPlatform keyPair = new WtcDhKeyPairPlatform(dhP, dhG); // DIFFIE-HELLMAN KEY GENERATION - EXPENSIVE
						final long timeStop = System.currentTimeMillis();
						final long timeElapsed = timeStop - timeStart;
						// Logged at warn level because key generation time grows steeply with
						// prime size and may be noticeable.
						WtcLog.warn(TAG, "-new WtcDhKeyPairPlatform(...): took " + timeElapsed + "ms");
						
						// E is this client's public value; the server answers with its own value
						// F, which processKexResponse reads.
						byte[] E = keyPair.getDHPublicKeyBytes();
						IWtcMemoryStream memStreamRequest = new WtcMemoryStream();
						
						if (VERBOSE_LOG) WtcLog.info(TAG, "HEADER(" + HEADER.length + ")=" + HEADER);
						// Fields are written in this order: HEADER, cookie, key group ID, cipher
						// mode name, G, P, E, and finally MAC1.
						memStreamRequest.write(HEADER, 0, HEADER.length);
						
						if (VERBOSE_LOG) WtcLog.info(TAG, "cookie=" + cookie);
						memStreamRequest.writeInt32(cookie);
						
						if (VERBOSE_LOG) WtcLog.info(TAG, "keyGroupId=" + keyGroupName);
						writeString(memStreamRequest, keyGroupName);
						
						if (VERBOSE_LOG) WtcLog.info(TAG, "messageCipherMode=" + cipherModeName);
						writeString(memStreamRequest, cipherModeName);
						
						if (VERBOSE_LOG) WtcLog.info(TAG, "G(" + dhG.length + ")=" + WtcString.toHexString(dhG));
						writeByteArray(memStreamRequest, dhG);
						
						if (VERBOSE_LOG) WtcLog.info(TAG, "P(" + dhP.length + ")=" + WtcString.toHexString(dhP));
						writeByteArray(memStreamRequest, dhP);
						
						if (VERBOSE_LOG) WtcLog.info(TAG, "E(" + E.length + ")=" + WtcString.toHexString(E));
						writeByteArray(memStreamRequest, E);
						
						// Kept in the field on delivery so processKexResponse checks MAC2 with the
						// same key.
						final byte[] key = findKey(keyGroupID);
						// MAC1 covers everything from offset 0 to the current length, which is the
						// whole request except MAC1, since MAC1 is appended after.
						int hmac_payloadOffset = 0;
						int hmac_payloadLength = memStreamRequest.getLength();
						byte[] MAC1 = WtcCryptoUtilPlatform.HMACSHA256(key, memStreamRequest.getBuffer(), hmac_payloadOffset, hmac_payloadLength);
						if (VERBOSE_LOG) WtcLog.info(TAG, "MAC1(" + MAC1.length + ")=" + WtcString.toHexString(MAC1));
						writeByteArray(memStreamRequest, MAC1);
						
						// Only the thread still registered in kexThread publishes. A worker
						// disowned by reset or by a newer createKexRequestAsync discards its key
						// pair, key and request.
						synchronized (kexRequestSignal) {
							if (Thread.currentThread() == kexThread) {
								dhKeyPair = keyPair;
								hmacKey = key;
								setKexRequest(memStreamRequest, null);
							}
						}
					}
					catch (WtcKexCryptoException ex) {
						WtcLog.error(TAG, "EXCEPTION: createKexRequestAsync.run", ex);
						// Failures go through the same ownership check, so waiters see an
						// exception only from the current worker.
						synchronized (kexRequestSignal) {
							if (Thread.currentThread() == kexThread) {
								setKexRequest(null, ex);
							}
						}
					}
					catch (Exception ex) {
						WtcLog.error(TAG, "EXCEPTION: createKexRequestAsync.run", ex);
						// Other exceptions, including runtime ones, are wrapped so that waiters
						// receive them as WtcKexCryptoException.
						WtcKexCryptoException kcEx = new WtcKexCryptoException("createKexRequestAsync.run", ex);
						synchronized (kexRequestSignal) {
							if (Thread.currentThread() == kexThread) {
								setKexRequest(null, kcEx);
							}
						}
					}
					finally {
						WtcLog.info(TAG, "-createKexRequestAsync.run()");
					}
				}
			});
			
			kexThread.start();
		}
		
		WtcLog.info(TAG, "-createKexRequestAsync");
	}
	
	/**
	 * Must follow a successful waitForKexRequest for the same exchange, because it uses the
	 * hmacKey and dhKeyPair stored when that request was published. If no key pair is stored, the
	 * dereference fails and the exception is wrapped after a reset.
	 */
	public void processKexResponse(IWtcMemoryStream memStreamResponse) throws WtcKexCryptoException {
		WtcLog.info(TAG, "+processKexResponse");
		
		try {
			// The MAC span starts at the stream's current position, so any bytes the caller has
			// already consumed are outside it.
			int hmac_payloadStart = memStreamResponse.getPosition();
			
			// Both counts are signed 16-bit values. A negative numKeys makes the array allocations
			// below throw, and that exception is wrapped and followed by a reset.
			short numBytesPerKey = memStreamResponse.readInt16();
			if (VERBOSE_LOG) WtcLog.info(TAG, "numBytesPerKey=" + numBytesPerKey);
			
			short numKeys = memStreamResponse.readInt16();
			if (VERBOSE_LOG) WtcLog.info(TAG, "numKeys=" + numKeys);
			
			byte[] F = readByteArray(memStreamResponse);
			if (VERBOSE_LOG) WtcLog.info(TAG, "F(" + F.length + ")=" + WtcString.toHexString(F));
			
			String cipherModeName = readString(memStreamResponse);
			if (VERBOSE_LOG) WtcLog.info(TAG, "messageCipherMode=" + cipherModeName);
			
			byte[] ivClientToServer = readByteArray(memStreamResponse);
			if (VERBOSE_LOG) WtcLog.info(TAG, "ivClientToServer(" + ivClientToServer.length + ")=" + WtcString.toHexString(ivClientToServer));
			
			byte[] ivServerToClient = readByteArray(memStreamResponse);
			if (VERBOSE_LOG) WtcLog.info(TAG, "ivServerToClient(" + ivServerToClient.length + ")=" + WtcString.toHexString(ivServerToClient));
			
			byte[] keysEncrypted = readByteArray(memStreamResponse);
			if (VERBOSE_LOG) WtcLog.info(TAG, "keysEncrypted(" + keysEncrypted.length + ")=" + WtcString.toHexString(keysEncrypted));
			
			byte[] MAC2 = readByteArray(memStreamResponse);
			if (VERBOSE_LOG) WtcLog.info(TAG, "MAC2(" + MAC2.length + ")=" + WtcString.toHexString(MAC2));
			
			// The span handed on ends after MAC2, so it includes MAC2's own encoded bytes.
			int hmac_payloadEnd = memStreamResponse.getPosition();
			
			// Validation happens before any cipher mode, IV or key is changed, so a response that
			// fails the check changes no state except through the reset in the catch.
			throwExceptionIfNotValidInput(memStreamResponse, hmac_payloadStart, hmac_payloadEnd, hmacKey, MAC2);
			
			// The cipher mode named in the server's response replaces the mode sent in the
			// request.
			setMessageCipherMode(parseCipherMode(cipherModeName));
			
			// Cipher mode is already set when this check runs, but a mismatch throws and the catch
			// resets everything.
			if (ivClientToServer.length != ivServerToClient.length) {
				throw new IllegalArgumentException("ivClientToServer.length != ivServerToClient.length");
			}
			
			// From the client's point of view, server-to-client data is remote-to-local and
			// client-to-server data is local-to-remote.
			ivRemoteToLocal = ivServerToClient;
			ivLocalToRemote = ivClientToServer;
			
			// The agreement combines the private half of the key pair made for the request with
			// the server's F. SHA-256 then reduces the shared secret to a 32-byte masterKey.
			byte[] masterSecret = dhKeyPair.calculateAgreement(F);
			if (VERBOSE_LOG) WtcLog.info(TAG, "sharedSecret(" + masterSecret.length + ")");
			masterKey = WtcCryptoUtilPlatform.SHA256(masterSecret);
			if (VERBOSE_LOG) WtcLog.info(TAG, "masterKey(" + masterKey.length + ")");
			
			// Each direction gets numKeys empty slots, which decryptKeys fills from keysEncrypted
			// using masterKey and numBytesPerKey.
			byte[][] localKeys = new byte[numKeys][];
			byte[][] remoteKeys = new byte[numKeys][];
			decryptKeys(masterKey, numKeys, numBytesPerKey, keysEncrypted, localKeys, remoteKeys);
			
			initializePayloadTransforms(ivLocalToRemote, localKeys, ivRemoteToLocal, remoteKeys, 0);
		}
		catch (WtcKexCryptoException ex) {
			// Any failure resets all state, including the key pair and HMAC key, so retrying needs
			// a new createKexRequestAsync.
			WtcLog.error(TAG, "EXCEPTION: processKexResponse", ex);
			reset();
			throw ex;
		}
		catch (Exception ex) {
			WtcLog.error(TAG, "EXCEPTION: processKexResponse", ex);
			// Other exceptions are wrapped so callers only have to handle WtcKexCryptoException.
			reset();
			throw new WtcKexCryptoException("processKexResponse", ex);
		}
		finally {
			WtcLog.info(TAG, "-processKexResponse");
		}
	}
}
