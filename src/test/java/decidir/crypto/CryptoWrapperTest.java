/*
 * Exercises CryptoWrapper mainly through round trips: each cipher transformation, each validation
 * mode, the hex and base64 encodings and the Decidir mode. It covers every way of supplying a key:
 * a fresh key, a saved key passed plain or wrapped, and a copy. Wrapped keys impose an order,
 * since habilitar with the right master must run before encrypt or decrypt work. Failure cases
 * assert specific exception types, such as DecryptException for altered data and WrongKeyException
 * for a wrong master.
 */
package decidir.crypto;

import static org.junit.Assert.*;

import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CryptoWrapperTest
{
	// 16 bytes: múltiplo del bloque, para las transformaciones sin padding
	private static final byte[] TEXTO = "texto de prueba!".getBytes();

	/**
	 * CFB8 works byte by byte and would take any length, while the DESede ECB entry relies on
	 * TEXTO being exactly two 8-byte blocks.
	 */
	private static final String[] TRANSFORMACIONES = {
		"DESede/ECB/NoPadding", "AES/CFB8/NoPadding", "Blowfish/CFB8/NoPadding",
		"AES/CBC/PKCS5Padding", "Blowfish/CBC/PKCS5Padding", "AES/CBC/ISO10126Padding",
		"Blowfish/CBC/ISO10126Padding", "AES/CFB64/PKCS5Padding", "Blowfish/CFB64/PKCS5Padding",
		"AES/CFB64/ISO10126Padding", "Blowfish/CFB64/ISO10126Padding"
	};

	@Test
	public void idaYVueltaConCadaTransformacion() throws Exception
	{
		for( String t : TRANSFORMACIONES )
		{
			// No key is passed, so the wrapper supplies its own, and with validation and encoding
			// both none only the cipher itself is tested.
			CryptoWrapper cw = new CryptoWrapper( t, "none", "none" );
			assertArrayEquals( t, TEXTO, cw.decrypt( cw.encrypt( TEXTO ) ) );
		}
	}

	@Test
	public void parametrosDesconocidos()
	{
		// An unknown cipher mode surfaces as NoSuchAlgorithmException, while an unknown validation
		// or encoding name gives InvalidAlgorithmParameterException, all at construction time.
		assertThrows( NoSuchAlgorithmException.class, () -> new CryptoWrapper( "AES/XYZ/NoPadding", "none", "none" ) );
		assertThrows( InvalidAlgorithmParameterException.class, () -> new CryptoWrapper( "AES/CBC/PKCS5Padding", "crc", "none" ) );
		assertThrows( InvalidAlgorithmParameterException.class, () -> new CryptoWrapper( "AES/CBC/PKCS5Padding", "none", "octal" ) );
	}

	@Test
	public void llaveGuardadaYCopia() throws Exception
	{
		CryptoWrapper cw = new CryptoWrapper( "AES/CBC/PKCS5Padding", "checksum", "hex" );
		byte[] cifrado = cw.encrypt( TEXTO );
		// Both the raw key passed with false and the copy constructor read cw's ciphertext, so the
		// bytes from getLlave are enough to recover data.
		CryptoWrapper guardada = new CryptoWrapper( "AES/CBC/PKCS5Padding", "checksum", "hex", cw.getLlave(), false );
		assertArrayEquals( TEXTO, guardada.decrypt( cifrado ) );
		assertArrayEquals( TEXTO, new CryptoWrapper( cw ).decrypt( cifrado ) );
	}

	@Test
	public void llaveBloqueadaHastaHabilitar() throws Exception
	{
		CryptoWrapper maestra = new CryptoWrapper( "AES/CBC/PKCS5Padding", "none", "hex" );
		CryptoWrapper plana = new CryptoWrapper( "Blowfish/CBC/PKCS5Padding", "none", "none" );
		byte[] cifrado = plana.encrypt( TEXTO );
		CryptoWrapper bloqueada = new CryptoWrapper( "Blowfish/CBC/PKCS5Padding", "none", "none",
			maestra.encrypt( plana.getLlave() ), true );
		// Until habilitar runs, both directions throw a RuntimeException.
		assertThrows( RuntimeException.class, () -> bloqueada.encrypt( TEXTO ) );
		assertThrows( RuntimeException.class, () -> bloqueada.decrypt( cifrado ) );
		bloqueada.habilitar( maestra );
		// After unlocking, it decrypts data made with the plain Blowfish key, so habilitar
		// restores exactly that key.
		assertArrayEquals( TEXTO, bloqueada.decrypt( cifrado ) );
	}

	@Test
	public void validaciones() throws Exception
	{
		for( String v : new String[] { "none", "ascii", "checksum", "md5", "sha1" } )
		{
			CryptoWrapper cw = new CryptoWrapper( "AES/CBC/PKCS5Padding", v, "none" );
			assertArrayEquals( v, TEXTO, cw.decrypt( cw.encrypt( TEXTO ) ) );
		}
		// md5 y sha1 agregan al final el digest del dato
		for( String[] v : new String[][] { { "md5", "MD5" }, { "sha1", "SHA-1" } } )
		{
			CryptoWrapper cw = new CryptoWrapper( "AES/CBC/PKCS5Padding", v[0], "none" );
			// A wrapper with the same key but validation none returns the plaintext with the
			// appended check bytes still attached, and the bytes after the first 16 are compared
			// with the digest.
			byte[] plano = new CryptoWrapper( "AES/CBC/PKCS5Padding", "none", "none", cw.getLlave(), false ).decrypt( cw.encrypt( TEXTO ) );
			assertArrayEquals( v[0], MessageDigest.getInstance( v[1] ).digest( TEXTO ), Arrays.copyOfRange( plano, TEXTO.length, plano.length ) );
		}
		CryptoWrapper ascii = new CryptoWrapper( "AES/CBC/PKCS5Padding", "ascii", "none" );
		// The ascii validation refuses a byte above 0x7F, here 0xE9, when encrypting.
		assertThrows( RuntimeException.class, () -> ascii.encrypt( new byte[] { 'a', (byte)0xE9 } ) );
	}

	@Test
	public void datoAlteradoNoValida() throws Exception
	{
		// en CFB8 el último byte cifrado solo altera el último byte plano
		for( String v : new String[] { "checksum", "md5", "sha1" } )
		{
			CryptoWrapper cw = new CryptoWrapper( "AES/CFB8/NoPadding", v, "none" );
			byte[] cifrado = cw.encrypt( TEXTO );
			// Flipping one bit of the last ciphertext byte changes only the last plaintext byte,
			// which lies in the appended check data, so the check fails and decrypt throws
			// DecryptException.
			cifrado[cifrado.length-1] ^= 0x01;
			assertThrows( v, CryptoWrapper.DecryptException.class, () -> cw.decrypt( cifrado ) );
		}
	}

	@Test
	public void maestraEquivocada() throws Exception
	{
		for( String v : new String[] { "md5", "sha1" } )
		{
			CryptoWrapper maestra = new CryptoWrapper( "AES/CFB8/NoPadding", v, "none" );
			CryptoWrapper otra = new CryptoWrapper( "AES/CFB8/NoPadding", v, "none" );
			CryptoWrapper bloqueada = new CryptoWrapper( "AES/CBC/PKCS5Padding", "none", "none",
				maestra.encrypt( new CryptoWrapper( "AES/CBC/PKCS5Padding", "none", "none" ).getLlave() ), true );
			// Unwrapping with a master of identical settings but another key fails its md5 or sha1
			// check, which habilitar reports as WrongKeyException.
			assertThrows( v, CryptoWrapper.WrongKeyException.class, () -> bloqueada.habilitar( otra ) );
		}
	}

	@Test
	public void encodingsHexYBase64() throws Exception
	{
		CryptoWrapper hex = new CryptoWrapper( "AES/CBC/PKCS5Padding", "none", "hex" );
		CryptoWrapper base64 = new CryptoWrapper( "AES/CBC/PKCS5Padding", "none", "base64", hex.getLlave(), false );
		CryptoWrapper none = new CryptoWrapper( "AES/CBC/PKCS5Padding", "none", "none", hex.getLlave(), false );

		String salidaHex = new String( hex.encrypt( TEXTO ), "US-ASCII" );
		// Hex output is lowercase and starts with "10", the hex form of the first raw byte 16 that
		// the base64 check also sees. Decoding it with hexa2byte gives bytes the unencoded wrapper
		// accepts.
		assertTrue( salidaHex.matches( "10[0-9a-f]+" ) );
		assertArrayEquals( TEXTO, none.decrypt( CryptoWrapper.hexa2byte( salidaHex.getBytes() ) ) );

		byte[] salida64 = Base64.getDecoder().decode( base64.encrypt( TEXTO ) );
		assertEquals( 16, salida64[0] );
		assertArrayEquals( TEXTO, none.decrypt( salida64 ) );
		// Each wrapper also undoes its own encoding on decrypt.
		assertArrayEquals( TEXTO, base64.decrypt( base64.encrypt( TEXTO ) ) );
	}

	@Test
	public void modoDecidir() throws Exception
	{
		byte[] texto = "hola mundo".getBytes();
		// Decidir is a named mode, not a JCE transformation, and getAlgoritmo returns that name
		// unchanged.
		CryptoWrapper cw = new CryptoWrapper( "Decidir", "none", "none" );
		assertEquals( "Decidir", cw.getAlgoritmo() );
		byte[] salida = cw.encrypt( texto );
		assertEquals( 16, salida.length );

		Cipher des = Cipher.getInstance( "DESede/ECB/NoPadding" );
		des.init( Cipher.DECRYPT_MODE, new SecretKeySpec( cw.getLlave(), "DESede" ) );
		// Raw DESede/ECB decryption with the wrapper's key yields the text followed by six zero
		// bytes, so the mode zero-fills, here from 10 to 16 bytes, and adds nothing else.
		assertArrayEquals( Arrays.copyOf( texto, 16 ), des.doFinal( salida ) );
		// The wrapper's own decrypt removes those zeros and returns the original 10 bytes.
		assertArrayEquals( texto, cw.decrypt( salida ) );
	}

	@Test
	public void conversionesHexadecimales()
	{
		byte[] binario = { 0x00, 0x0f, 0x7f, (byte)0x80, (byte)0xab, (byte)0xff };
		// Each byte becomes two lowercase digits, high nibble first, even for 0x80 and 0xFF, which
		// are negative as Java bytes; null maps to null both ways.
		assertEquals( "000f7f80abff", new String( CryptoWrapper.byte2hexa( binario ) ) );
		assertArrayEquals( binario, CryptoWrapper.hexa2byte( "000f7f80abff".getBytes() ) );
		assertNull( CryptoWrapper.byte2hexa( null ) );
		assertNull( CryptoWrapper.hexa2byte( null ) );
	}
}
