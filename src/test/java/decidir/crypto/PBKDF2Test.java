/*
 * Checks PBKDF2 output against known HMAC-SHA1 vectors, turning each derived key into lowercase
 * hex with CryptoWrapper.byte2hexa. Each assertion uses a different constructor: the password
 * given as bytes, as a String, and as a String with an explicit charset.
 */
package decidir.crypto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PBKDF2Test
{
	private static String hexa( byte[] dato )
	{
		return new String( CryptoWrapper.byte2hexa( dato ) );
	}

	// vectores HMAC-SHA1 de RFC 6070, uno por constructor
	@Test
	public void vectoresRfc6070() throws Exception
	{
		byte[] salt = "salt".getBytes();
		assertEquals( "0c60c80f961f0e71f3a9b524af6012062fe037a6",
			hexa( new PBKDF2( "HmacSHA1", "password".getBytes() ).computar( salt, 1, 20 ) ) );
		assertEquals( "ea6c014dc72d6f8ccd1ed92ace1d41f0d8de8957",
			hexa( new PBKDF2( "HmacSHA1", "password" ).computar( salt, 2, 20 ) ) );
		// Asking for 25 bytes, more than one 20-byte SHA-1 output, also covers joining a second
		// derived block.
		assertEquals( "3d2eec4fe41c849b80c8d83662c0e44a8b291a964cf2f07038",
			hexa( new PBKDF2( "HmacSHA1", "passwordPASSWORDpassword", "UTF-8" )
				.computar( "saltSALTsaltSALTsaltSALTsaltSALTsalt".getBytes(), 4096, 25 ) ) );
	}
}
