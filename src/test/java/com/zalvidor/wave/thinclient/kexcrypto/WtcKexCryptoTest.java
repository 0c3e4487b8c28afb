/*
 * Runs the client key exchange against WtcKexCryptoServerSimulator in the same process: the client
 * builds a request, the simulator answers it, and the client processes the answer. The tests then
 * check that both ends derived the same keys and can encrypt and decrypt for each other. They also
 * check that a corrupted answer is refused.
 */
package com.zalvidor.wave.thinclient.kexcrypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Plain Application: the key exchange needs only android.util.Log, not the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WtcKexCryptoTest {

	private static IWtcMemoryStream request(WtcKexCryptoClient client) throws Exception {
		// Request building is started asynchronously with a P1024 prime, and waitForKexRequest
		// blocks until the request is ready, so the two calls must come in this order.
		client.createKexRequestAsync(WtcKexCryptoClient.WtcKexPrimeSize.P1024);
		return client.waitForKexRequest();
	}

	@Test
	public void exchangeGivesBothEndsTheSameKeys() throws Exception {
		WtcKexCryptoClient client = new WtcKexCryptoClient();
		WtcKexCryptoServerSimulator server = new WtcKexCryptoServerSimulator((short) 4);

		client.processKexResponse(server.simulateServerResponse(request(client)));

		assertTrue(client.getIsInitialized());
		assertTrue(server.getIsInitialized());
		assertArrayEquals(server.masterKey, client.masterKey);
		// Each side's outgoing IV is the other side's incoming IV, hence the crossed pairs.
		assertArrayEquals(server.ivRemoteToLocal, client.ivLocalToRemote);
		assertArrayEquals(server.ivLocalToRemote, client.ivRemoteToLocal);

		byte[] plain = "push to talk payload spanning two AES blocks".getBytes("UTF-8");
		// A 16-byte scratch block, the size of one AES block, reused by every encrypt and decrypt
		// call.
		byte[] work = new byte[16];

		// client -> server, with the extended sequence number choosing key and counter
		byte[] wire = plain.clone();
		// Encryption works in place on wire, and the decrypting end must be given the same
		// sequence number, 7 here and 1030 below.
		client.encryptPayload(7L, wire, 0, wire.length, work);
		assertFalse(Arrays.equals(plain, wire));
		server.decryptPayload(7L, wire, 0, wire.length, work);
		assertArrayEquals(plain, wire);

		// server -> client
		wire = plain.clone();
		server.encryptPayload(1030L, wire, 0, wire.length, work);
		assertFalse(Arrays.equals(plain, wire));
		client.decryptPayload(1030L, wire, 0, wire.length, work);
		assertArrayEquals(plain, wire);
	}

	@Test
	public void tamperedResponseIsRejected() throws Exception {
		WtcKexCryptoClient client = new WtcKexCryptoClient();
		IWtcMemoryStream response = new WtcKexCryptoServerSimulator((short) 2).simulateServerResponse(request(client));
		response.getBuffer()[10] ^= 1; // inside F, covered by MAC2

		try {
			client.processKexResponse(response);
			fail("a response failing its MAC must not be accepted");
		} catch (WtcKexCryptoBase.WtcKexCryptoException expected) {
			// A rejected response leaves the client uninitialized.
			assertFalse(client.getIsInitialized());
		}
	}
}
