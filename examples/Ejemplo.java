/*
 * Derives a 24-byte master key from the first argument with PBKDF2, and uses it to wrap a newly
 * generated data key. It then unlocks a wrapper built on that wrapped key and uses it to encrypt
 * and decrypt the second argument, so the master must exist before the data wrapper is enabled.
 */
import decidir.crypto.CryptoWrapper;
import decidir.crypto.PBKDF2;

/**
 * Ejemplo: deriva una llave maestra de una frase, guarda una llave de datos
 * encriptada bajo la maestra, la habilita y cifra y descifra un texto.
 */
public class Ejemplo
{
	public static void main( String[] args ) throws Exception
	{
		// Both the phrase and the text are required; with fewer arguments the program exits with
		// status 1.
		if( args.length < 2 )
		{
			System.err.println( "Uso: java -cp target/classes examples/Ejemplo.java <frase secreta> <texto a cifrar>" );
			System.exit( 1 );
		}
		// llave maestra de 24 bytes derivada de la frase
		byte[] maestra = new PBKDF2( "HmacSHA1", args[0] ).computar( "sal del ejemplo".getBytes( "UTF-8" ), 1000, 24 );
		CryptoWrapper master = new CryptoWrapper( "AES/CBC/PKCS5Padding", "sha1", "hex", maestra, false );

		// llave de datos nueva, guardada encriptada bajo la maestra y luego habilitada
		byte[] guardada = master.encrypt( new CryptoWrapper( "AES/CBC/PKCS5Padding", "checksum", "hex" ).getLlave() );
		// The true flag marks the key bytes as still wrapped, so encrypt and decrypt throw until
		// habilitar unlocks them with the same master.
		CryptoWrapper datos = new CryptoWrapper( "AES/CBC/PKCS5Padding", "checksum", "hex", guardada, true );
		datos.habilitar( master );

		byte[] cifrado = datos.encrypt( args[1].getBytes( "UTF-8" ) );
		// Hex encoding keeps the ciphertext printable as ASCII.
		System.out.println( "Cifrado:    " + new String( cifrado, "US-ASCII" ) );
		System.out.println( "Descifrado: " + new String( datos.decrypt( cifrado ), "UTF-8" ) );
	}
}
