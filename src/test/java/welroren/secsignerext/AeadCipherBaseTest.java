/*
 * Sets up AES-128-GCM record protection twice from one key block, once as client and once as
 * server. Records pass from client to server, but are bound to their writer's direction and to
 * their exact bytes.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class AeadCipherBaseTest {
	private static AeadCipherBase side(byte[] keyBlock, boolean server) {
		AeadCipherBase side = new AeadCipherBase() {
		};
		side.init(new Aes128GcmCipherSuite(), keyBlock, server);
		return side;
	}

	@Test
	void recordFromTheClientIsReadByTheServerAndTamperingIsRefused() throws CryptoException {
		// One 16-byte key and one 4-byte IV per direction: 2 × (16 + 4) = 40 bytes, from a fixed
		// seed.
		byte[] keyBlock = new byte[2 * (16 + 4)];
		new java.util.Random(7).nextBytes(keyBlock);
		AeadCipherBase client = side(keyBlock, false);
		AeadCipherBase server = side(keyBlock, true);
		byte[] nonce = { 0, 0, 0, 0, 0, 0, 0, 1 };
		byte[] header = { 0, 0, 0, 0, 0, 0, 0, 1, 23, 3, 3, 0, 5 };
		byte[] plain = "hello".getBytes(StandardCharsets.US_ASCII);

		byte[] record = client.encrypt(plain, nonce, header);
		// The 16-byte GCM tag is appended: 5 + 16 = 21 bytes.
		assertEquals(plain.length + 16, record.length);
		assertArrayEquals(plain, server.decrypt(record, nonce, header));
		// the server writes under its own key and IV, so its own record is not read back as the client's
		assertThrows(CryptoException.class, () -> server.decrypt(server.encrypt(plain, nonce, header), nonce, header));

		record[0] ^= 1;
		assertThrows(CryptoException.class, () -> server.decrypt(record, nonce, header));
	}
}
