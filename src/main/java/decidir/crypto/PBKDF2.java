/*
 * Derives a key of any length from a passphrase with PBKDF2, using a JCE Mac as the pseudorandom
 * function, keyed once with the passphrase in the constructor. computar splits the output into
 * hLen-sized blocks, fills each one from F, and truncates the last. F chains c Mac calls over the
 * salt plus a big-endian block index and XORs the results. All calls share one Mac instance, and
 * nothing here synchronizes access to it.
 */
package decidir.crypto;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PBKDF2
{
	private Mac PRF;
	private int hLen;

	public PBKDF2( String PRF, byte[] passphrase )
	throws NoSuchAlgorithmException, InvalidKeyException
	{
		this.PRF = Mac.getInstance( PRF );
		// The Mac name is also used as the key algorithm name for SecretKeySpec.
		this.PRF.init( new SecretKeySpec( passphrase, PRF ));
		hLen = this.PRF.getMacLength();
	}


	public PBKDF2( String PRF, String passphrase )
	throws NoSuchAlgorithmException, InvalidKeyException
	{
		// Uses the platform default charset, so the derived key can differ between platforms for
		// non-ASCII passphrases.
		this( PRF, passphrase.getBytes() );
	}

	public PBKDF2( String PRF, String passphrase, String encoding )
	throws NoSuchAlgorithmException, UnsupportedEncodingException, InvalidKeyException
	{
		this( PRF, passphrase.getBytes( encoding ) );
	}
	
	public byte[] computar( byte[] salt, int c, int dkLen )
	{
		// Example: dkLen 40 with a 32-byte Mac gives l=2 and r=8, so only the first 8 bytes of
		// block 2 are kept.
		int l = (int)Math.ceil( 1.0 * dkLen / hLen );
		int r = dkLen - (l-1)*hLen;
		byte[] DK = new byte[ dkLen ];
		
		for( int i = 1; i < l; i++ )
			System.arraycopy( F( salt, c, i ), 0, DK, (i-1)*hLen, hLen );
		System.arraycopy( F( salt, c, l ), 0, DK, (l-1)*hLen, r );
		
		return DK;
	}
	
	// salt == block S
	private byte[] F( byte[] S, int c, int i )
	{
		byte[] buf = new byte[S.length + 4];
		byte[] res = new byte[hLen];
		System.arraycopy( S, 0, buf, 0, S.length );
		Arrays.fill( res, (byte)0x00 );

		for( int j = 0; j < 4; j++ )
		{
			// Writes the block index i as four big-endian bytes after the salt.
			buf[S.length + 3 - j] = (byte)(i & 0x000000FF);
			i >>= 8;
		}
		
		// buf carries the previous Mac output, so each round hashes the last result; with c=0 the
		// block stays all zeros.
		for( int k = 0; k < c; k++ )
		{
			buf = PRF.doFinal( buf );
			for( int j = 0; j < hLen; j++ )
				res[j] ^= buf[j];
		}	
		
		return res;
	}
	
}
