/*
 * Wraps a symmetric JCE cipher chosen from a fixed list, adds an integrity suffix before
 * encrypting, and applies an output encoding afterwards. encrypt runs validation, then the
 * optional Decidir zero padding, then the cipher, then an IV prefix, then the encoding; decrypt
 * undoes these steps in reverse order. Both sides must therefore use the same algorithm,
 * validation and encoding names. The key may be held encrypted under a master key, and encrypt and
 * decrypt refuse to work until habilitar decrypts it with another CryptoWrapper. The inner classes
 * Algoritmo, Validacion and Encoding each turn a case-insensitive name into an index into a static
 * table and switch on that index.
 */
package decidir.crypto;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoWrapper 
{
	// miembros
	private final Algoritmo algoritmo;
	private final Validacion validacion;
	private final Encoding encoding;
	/**
	 * True while llave holds the key still encrypted under a master key; the public encrypt and
	 * decrypt throw RuntimeException while it is set, and only habilitar clears it.
	 */
	private boolean estaEncriptada;
	
	// atributo especial para el caso de Decidir (que es opcional), no usa bloque de IV
	private final boolean modo_decidir;
	
	/**
	 * Raw key bytes; the constructors and getLlave copy arrays in and out, so callers never hold
	 * this array.
	 */
	private byte[] llave;

	// conversiones hexadecimales:
	private static final byte[] hex = new byte[] {
		(byte)'0',(byte)'1',(byte)'2',(byte)'3',(byte)'4',
		(byte)'5',(byte)'6',(byte)'7',(byte)'8',(byte)'9',
		(byte)'a',(byte)'b',(byte)'c',(byte)'d',(byte)'e',(byte)'f',
	};

	// conjunto de transformaciones soportadas
	private static final String[] transformaciones = {
		"DESede/ECB/NoPadding",
		"AES/CFB8/NoPadding",
		"Blowfish/CFB8/NoPadding",
		"AES/CBC/PKCS5Padding",
		"Blowfish/CBC/PKCS5Padding",
		"AES/CBC/ISO10126Padding",
		"Blowfish/CBC/ISO10126Padding",
		"AES/CFB64/PKCS5Padding",
		"Blowfish/CFB64/PKCS5Padding",
		"AES/CFB64/ISO10126Padding",
		"Blowfish/CFB64/ISO10126Padding"
	};
	
	// métodos de validación soportados
	private static final String[] validaciones = {
		"none", "ascii", "checksum", "md5", "sha1"
	};
	
	/** 
	 * Excepcion lanzada si la clave provista para desencriptar la clave es incorrecta 
	 */
	public class WrongKeyException extends GeneralSecurityException
	{
		/**
		 * Constructor
		 * @param src Excepcion que causa esta excepcion
		 */
		public WrongKeyException( Throwable src )
		{
			super( src );
		}
	};
	
	/** 
	 * Excepcion lanzada si hubo un error al desencriptar en el paso de validacion 
	 */
	public class DecryptException extends GeneralSecurityException
	{
		public DecryptException( String mensaje )
		{
			super( mensaje );
		}
	};
	
	

	/**
	 * Constructor.
	 * @param algoritmo Algoritmo de encriptación a usar
	 * @param validacion Método de validación a usar
	 * @param encoding Encoding de salida
	 * @param ignore Sin uso; solo distingue la firma de este constructor
	 * @throws NoSuchAlgorithmException Si el algoritmo no existe en el sistema
	 */
	private CryptoWrapper( String algoritmo, String validacion, String encoding, int ignore )
	throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
	{
		// constructor secundario para evitar definir tres veces los parametros validos,
		// asi como el bloque con el caso especial del algoritmo Decidir( usa DESede/ECB/NoPadding )
		if( algoritmo.equalsIgnoreCase("Decidir") )
		{
			// Decidir is an alias for DESede/ECB/NoPadding; the flag makes encrypt zero-pad to
			// 8-byte blocks and omit the IV length byte and IV, and makes decrypt expect that
			// layout.
			modo_decidir = true;
			algoritmo = "DESede/ECB/NoPadding"; // cambiar el algoritmo por el real
		}
		else
		{
			modo_decidir = false;
		}
		// Each helper throws on an unknown name, so construction fails before any key is generated
		// or stored.
		this.algoritmo = new Algoritmo( algoritmo );
		this.validacion = new Validacion( validacion );
		this.encoding = new Encoding( encoding );
	}

	/**
	 * Constructor; genera automaticamente una nueva llave
	 * @param algoritmo Algoritmo de encriptación a usar
	 * @param validacion Método de validación a usar
	 * @param encoding Encoding de salida
	 * @throws NoSuchAlgorithmException Si el algoritmo no existe en el sistema
	 */
	public CryptoWrapper( String algoritmo, String validacion, String encoding )
	throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
	{
		this( algoritmo, validacion, encoding, 0 );
		// The key length follows Algoritmo.defKeySize: 192 bits for AES and Blowfish, and the
		// KeyGenerator default for DESede.
		llave = this.algoritmo.generarLlave();
		estaEncriptada = false;
	}

	/**
	 * Constructor
	 * @param algoritmo Algoritmo de encriptación a usar
	 * @param validacion Método de validación a usar
	 * @param encoding Encoding de salida
	 * @param llave Llave de encriptación
	 * @throws NoSuchAlgorithmException Si el algoritmo no existe en el sistema
	 */
	public CryptoWrapper( String algoritmo, String validacion, String encoding, byte[] llave, boolean encriptada )
	throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
	{
		this( algoritmo, validacion, encoding, 0 );
		// Copied so later changes to the caller's array do not reach this wrapper; when encriptada
		// is true these bytes must be the master-encrypted form that habilitar expects.
		this.llave = new byte[llave.length];
		System.arraycopy( llave, 0, this.llave, 0, llave.length );
		estaEncriptada = encriptada;
	}
	
	/** 
	 * Copy-Constructor
	 * @param o CryptoWrapper a copiar
	 */
	public CryptoWrapper( CryptoWrapper o )
	{
		// The helper objects have only final fields and are shared, while the key array is
		// duplicated.
		this.algoritmo = o.algoritmo;
		this.validacion = o.validacion;
		this.encoding = o.encoding;
		this.estaEncriptada = o.estaEncriptada;
		this.modo_decidir = o.modo_decidir;
		this.llave = new byte[o.llave.length];
		System.arraycopy( o.llave, 0, this.llave, 0, o.llave.length );
	}
	
	/**
	 * Se usa para desencriptar la llave
	 * @param llave_maestra Llave usada para desencriptar la llave
	 * @throws WrongKeyException Si no puede desencriptar la llave con la clave provista
	 */
	public synchronized void habilitar( CryptoWrapper llave_maestra )
	throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException,
			WrongKeyException
	{
	    byte[] nueva;
	    try 
	    {
	    	// The stored key is decrypted with the master's own encoding and validation, so a
	    	// failed validation check means the master key is wrong; cipher padding errors
	    	// propagate as BadPaddingException instead. The master must itself be unlocked, or its
	    	// decrypt throws RuntimeException.
	    	nueva = llave_maestra.decrypt( this.llave );
	    } 
	    catch( DecryptException e )
	    {
	    	throw new WrongKeyException( e );
	    }
		// The key is replaced only after a successful decrypt, so a wrong master key leaves this
		// wrapper locked with its old bytes.
		this.llave = nueva;
		
		estaEncriptada = false;
	}
	
	/**
	 * Desencripta el dato provisto, y lo desencodea dependiendo del encoding elegido
	 * @param dato Dato a desencriptar
	 * @return El dato desencriptado
	 */
	public synchronized byte[] decrypt( byte[] dato )
	throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException,
			DecryptException
	{
		// si está encriptada la llave, no se puede usar sin desencriptarla
		if( estaEncriptada )
			throw new RuntimeException( "No se puede desencriptar: llave bloqueada" );
		return decrypt( dato, llave );
	}
	
	/** 
	 * Encripta el dato provisto con la llave, y lo encodea de acuerdo al encoding elegido
	 * @param dato Dato a encriptar
	 * @return El dato encriptado y codificado
	 */
	public synchronized byte[] encrypt( byte[] dato )
	throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException
	{
		// si está encriptada la llave, no se puede usar sin desencriptarla
		if( estaEncriptada )
			throw new RuntimeException( "No se puede encriptar: llave bloqueada" );
		return encrypt( dato, llave );
	}
	
	/** 
	 * Desencripta un dato con la llave provista
	 * @param dato Dato a desencriptar
	 * @param llave Llave para desencriptar
	 * @return El dato desencriptado
	 */
	private byte[] decrypt( byte[] dato, byte[] llave )
	throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException,
			DecryptException		
	{
		// Stays null for Decidir mode and for frames whose IV length is zero, so init receives no
		// IV parameters.
		IvParameterSpec IVPC = null;
		// Null or empty input is returned unchanged, matching encrypt, so an empty value
		// round-trips without any cipher call.
		if( dato == null || dato.length == 0 )
			return dato;
		
		dato = encoding.decode( dato );
		int IVlen;
		if( modo_decidir )
		{
			// With -1, the doFinal offset IVlen+1 becomes zero, so the whole decoded buffer is
			// treated as ciphertext.
			IVlen = -1; // valor especial a usar mas adelante para saltarse el IV (no existe)
		}
		else
		{
			// The first byte is the IV length written by encrypt and is read as unsigned, so a
			// stored 0x80 becomes 128, not -128.
			IVlen = dato[0];
			if( IVlen < 0 ) IVlen = 256 + IVlen;
			// For a zero length the ciphertext starts at offset 1, right after the length byte.
			if( IVlen > 0 ) IVPC = new IvParameterSpec( dato, 1, IVlen );
		}
		// arma la llave para desencriptar
		SecretKeySpec skeySpec = new SecretKeySpec( llave, algoritmo.algoritmo );

		// instancia el encriptador
		Cipher cipher = Cipher.getInstance( algoritmo.toString() );
		cipher.init( Cipher.DECRYPT_MODE, skeySpec, IVPC );
		
		// desencripto
		byte[] dec = cipher.doFinal( dato, IVlen+1, dato.length-(IVlen+1));
		
		// Padding is removed before validation because encrypt appended the validation data first
		// and padded afterwards.
		if( modo_decidir )
			dec = remover_bd_padding( dec, 8 );
			
		// validar checks and strips the suffix that agregarValidacion added, throwing
		// DecryptException on a checksum or digest mismatch.
		return validacion.validar( dec );
	}
	
	/** 
	 * Encripta un dato con la llave provista
	 * @param dato Dato a encriptar
	 * @param llave Llave de encriptación
	 * @return El dato encriptado y codificado
	 */
	private byte[] encrypt( byte[] dato, byte[] llave )
	throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException	
	{
		if( dato == null || dato.length == 0 )
			return dato;
			
		// consideraciones para Decidir
		byte[] procesado = validacion.agregarValidacion( dato );
		// Validation is added before padding, so the checksum or digest covers only the caller's
		// bytes.
		if( modo_decidir )
			procesado = agregar_bd_padding( procesado, 8 );
		
		// arma la llave para encriptar
		SecretKeySpec skeySpec = new SecretKeySpec( llave, algoritmo.algoritmo );

		// instancia el encriptador
		Cipher cipher = Cipher.getInstance( algoritmo.toString() );
		// No IV is passed, so for CBC and CFB modes the provider picks one, which is read back
		// with getIV below.
		cipher.init( Cipher.ENCRYPT_MODE, skeySpec );
		
		// obtengo el IV, para decidir busco un comportamiento distinto al estandar
		byte[] crypted = cipher.doFinal( procesado );		
		
		byte[] salida;
		if( modo_decidir )
		{
			// Decidir output is bare ciphertext with no length byte, so only a wrapper in Decidir
			// mode can decrypt it.
			salida = crypted;
		}
		else
		{	
			// si no usa IV, la longitud va a ser cero
			byte[] IV = cipher.getIV();
			int IVlen = (IV == null) ? 0 : IV.length;
			
			// agrego el tamaño, preambulo, y luego el IV
			salida = new byte[crypted.length + IVlen + 1];
			// Example: AES/CBC yields a 16-byte IV, so the frame is [16][16 IV bytes][ciphertext];
			// with ECB getIV returns null, so the frame is [0][ciphertext]. The byte cast keeps
			// only the low 8 bits of the length.
			salida[0] = (byte)IVlen;
			if( IVlen > 0 ) System.arraycopy( IV, 0, salida, 1, IVlen );
			if( crypted.length > 0 ) 
				System.arraycopy( crypted, 0, salida, 1+IVlen, crypted.length );
		}
		// The encoding covers the whole frame, length byte and IV included.
		return encoding.encode( salida );
	}

	/** 
	 * Retorna la forma de encriptación que se está usando
	 * @return String describiendo la forma de encriptación
	 */
	public String getAlgoritmo()
	{
		// Returns the alias rather than the underlying transformation, so the name can be passed
		// back to a constructor and give the same behaviour.
		if( modo_decidir )
			return "Decidir";
		return algoritmo.toString();
	}
	
	/** 
	 * Retorna el método de validación
	 * @return validación elegida
	 */
	public String getValidacion()
	{
		return validacion.toString();
	}
	
	/** 
	 * Retorna el método de encoding
	 * @return encoding elegido
	 */
	public String getEncoding()
	{
		return encoding.toString();
	}
	
	/** 
	 * Retorna una copia de la llave de encriptación
	 * @return Llave de encriptación
	 */
	public byte[] getLlave()
	{
		byte[] out = new byte [llave.length];
		System.arraycopy( llave, 0, out, 0, llave.length );
		return out;
	}
	
	/** 
	 * Convierte un número expresado en un array de bytes hexadecimal ASCII a su valor binario
	 * @param dato Array de bytes ASCII hexadecimal
	 * @return Array de bytes en binario
	 */
	public static byte[] hexa2byte( byte[] dato )
	{
		if( dato == null ) {
			return null;
		}
		
		// Each output byte comes from two ASCII hex characters, and an odd trailing character is
		// ignored; for example "a5" gives 0xA5. parseInt accepts either letter case and throws
		// NumberFormatException on any other character.
		byte[] decodif = new byte[ dato.length/2 ];
	
		for( int i = 0; i < (dato.length)/2; i++ ) {
			decodif[i] = (byte)Integer.parseInt( new String( dato, i*2, 2 ) , 16 );	// charset por defecto -> no LATIN-1
		} 
		
		return decodif;
	}
	
	/** 
	 * Convierte un número expresado en un array de bytes binario a su valor en array de bytes hexadecimales ASCII
	 * @param dato Array de bytes en binario 
	 * @return Array de bytes ASCII hexadecimal
	 */
	public static byte[] byte2hexa( byte[] dato )
	{
		if( dato == null ) {
			return null;
		}
		
		// Two lowercase hex digits per byte, high nibble first; the masks remove sign extension,
		// so 0xA5 (-91) becomes 'a','5'.
		byte[] codif = new byte[ dato.length*2 ];
		for( int i = 0; i < dato.length; i++ )
		{
			codif[i*2] = hex[(dato[i]>>4)&0x0f];
			codif[i*2+1] = hex[dato[i]&0x0f];
		}
		
		return codif;
	}
	
	
	private class Validacion
	{
		/**
		 * Index into validaciones; the switch cases below depend on the table order none, ascii,
		 * checksum, md5, sha1.
		 */
		private final int validacion;
		
		public Validacion( String v )
		throws InvalidAlgorithmParameterException
		{
			int i = 0;
			for( i = 0; i < validaciones.length; i++ )
			{
				if( v.equalsIgnoreCase(validaciones[i]) )
				{
					break;
				}
			}
			if( i >= validaciones.length )
				throw new InvalidAlgorithmParameterException( "El método de validación " + v + " es desconocido" );
			validacion = i;
		}
		
		public byte[] validar( byte[] dato )
		throws DecryptException, NoSuchAlgorithmException
		{
			byte[] out = dato;
			int i;
			switch( validacion )
			{
				case 0:		// none
					break;
				case 1:		// ascii
					for( i = 0; i < dato.length; i++ )
					{
						// Because byte is signed, values 128 to 255 are negative and fail the
						// check on the lower bound; ascii only checks and never changes the data.
						if( dato[i] < 32 || dato[i] > 127 )
						{
							throw new RuntimeException( "Error validando dato encriptado: elemento no es ascii: " + dato[i] );
						}
					}
					break;
				case 2:		// checksum
					// The wrapping byte sum over all bytes, including the appended one, is zero
					// when the data is intact. Example: {1,2,3} was stored with -6 (0xFA), and
					// 1+2+3-6 = 0; the last byte is then dropped.
					byte sum = 0;
					out = new byte[dato.length-1];
					for( i = 0; i < dato.length; i++ )
						sum += dato[i];
					if( sum != 0x00 )
						throw new DecryptException( "Error validando dato encriptado: checksum: " + sum );
					System.arraycopy( dato, 0, out, 0, dato.length-1 );
					break;
				case 3:		// md5
				case 4:		// sha1
					// The digest occupies the last getDigestLength bytes (16 for MD5, 20 for
					// SHA-1); the rest is hashed again and compared with MessageDigest.isEqual.
					// Input shorter than the digest makes Arrays.copyOf throw
					// NegativeArraySizeException.
					MessageDigest md = nuevoResumen();
					out = Arrays.copyOf( dato, dato.length - md.getDigestLength() );
					if( !MessageDigest.isEqual( md.digest( out ), Arrays.copyOfRange( dato, out.length, dato.length ) ) )
						throw new DecryptException( "Error validando dato encriptado: " + validaciones[validacion] );
					break;
				default:
					throw new RuntimeException( "Método de validación " + validaciones[validacion] + " no implementado" );			
			}
			return out;		
		}
		
		public byte[] agregarValidacion( byte[] dato )
		throws NoSuchAlgorithmException
		{
			byte[] out = dato;
			int i;
			switch( validacion )
			{
				case 0:		// none
					break;
				case 1:		// ascii
					for( i = 0; i < dato.length; i++ )
					{
						if( dato[i] < 32 || dato[i] > 127 )
						{
							throw new RuntimeException("Error validando dato a encriptar: elemento no es ascii: " + dato[i] );
						}
					}
					break;
				case 2:		// checksum
					// Subtracting every byte appends the negated sum modulo 256, which makes the
					// total of all bytes zero for validar.
					byte sum = 0;
					out = new byte[dato.length+1];
					for( i = 0; i < dato.length; i++ )
						sum -= dato[i];
					System.arraycopy( dato, 0, out, 0, dato.length );
					out[dato.length] = sum;
					break;
				case 3:		// md5
				case 4:		// sha1
					// The digest is appended after the data, which is the layout validar splits
					// apart.
					byte[] resumen = nuevoResumen().digest( dato );
					out = Arrays.copyOf( dato, dato.length + resumen.length );
					System.arraycopy( resumen, 0, out, dato.length, resumen.length );
					break;
				default:
					throw new RuntimeException( "Método de validación " + validaciones[validacion] + " no implementado" );			
			}
			return out;		
		}
		
		// digest de la validación elegida (md5 o sha1)
		private MessageDigest nuevoResumen()
		throws NoSuchAlgorithmException
		{
			// Called only for index 3 or 4, so any value other than 3 selects SHA-1.
			return MessageDigest.getInstance( validacion == 3 ? "MD5" : "SHA-1" );
		}
			
		public String toString()
		{
			return validaciones[validacion];
		}
	}
	
	
	private class Encoding 
	{
		/**
		 * Index order matters, because encode and decode switch on positions 0 none, 1 hex and 2
		 * base64.
		 */
		private final String[] encodings = {"none", "hex", "base64"};
		private final int encoding;
		
		public Encoding( String e )
		throws InvalidAlgorithmParameterException
		{
			int i=0;
			for( i = 0; i < encodings.length; i++ )
			{
				if( e.equalsIgnoreCase(encodings[i]) )
				{
					break;
				}
			}
			if( i >= encodings.length )
				throw new InvalidAlgorithmParameterException( "El encoding " + e + " es desconocido" );
			encoding = i;
		}
	
		public byte[] encode( byte[] d )
		{
			byte[] out;
			switch( encoding )
			{
				case 0:		// none
					out = d;
					break;
				case 1:		// hex
					out = byte2hexa( d );
					break;
				case 2:		// base64
					// Standard Base64 with padding; decode accepts only this alphabet and throws
					// IllegalArgumentException on other characters.
					out = Base64.getEncoder().encode( d );
					break;
				default:
					throw new RuntimeException( "Encoding " + encodings[encoding] + " no implementado" );
			}
			return out;
		}
	
		public byte[] decode( byte[] d )
		{
			byte[] out;
			switch( encoding )
			{
				case 0:		// none
					out = d;
					break;
				case 1:		// hex
					out = hexa2byte( d );
					break;
				case 2:		// base64
					out = Base64.getDecoder().decode( d );
					break;
				default:
					throw new RuntimeException( "Encoding " + encodings[encoding] + " no implementado" );
			}
			return out;
		}
	
		public String toString()
		{
			return encodings[encoding];
		}
	}
	
	
	private class Algoritmo
	{
		private final int transformacion;
		/**
		 * Cipher name before the first slash, used for SecretKeySpec and KeyGenerator; the full
		 * transformation for Cipher.getInstance comes from toString.
		 */
		public final String algoritmo;
		public final int defKeySize;
		
		public Algoritmo( String t )
		throws NoSuchAlgorithmException
		{
	
			int i=0;
			for( i = 0; i < transformaciones.length; i++ )
			{
				if( t.equalsIgnoreCase(transformaciones[i]) )
				{
					break;
				}
			}
			if( i >= transformaciones.length )
				throw new NoSuchAlgorithmException( "La transformacion " + t + " es desconocida o no soportada" );
			// Replaces the caller's spelling with the table entry, so toString returns the
			// canonical name whatever case was passed in.
			t = transformaciones[i];
			if( t.indexOf('/') > -1 )
				t = t.substring( 0, t.indexOf('/') );
			if( t.equals("AES") )
			{
				defKeySize = 192;
			}
			else if( t.equals("Blowfish") )
			{
				defKeySize = 192;
			}
			else
			{
				// Zero tells generarLlave to skip init and use the KeyGenerator's default key
				// size.
				defKeySize=0;
			}
			transformacion = i;
			algoritmo = t;
		}
		
		public String toString()
		{
			return transformaciones[transformacion];
		}
		
		public byte[] generarLlave() 
		throws NoSuchAlgorithmException
		{
			return generarLlave( defKeySize );
		}
		
		public byte[] generarLlave( int keySize ) 
		throws NoSuchAlgorithmException
		{
			KeyGenerator keyGen = KeyGenerator.getInstance( algoritmo );
			if( keySize > 0 ) keyGen.init( keySize );  // para algunos algoritmos se llama a KeyGenerator::init()
	
			return keyGen.generateKey().getEncoded();
		}
		
	}

		
	/** 
	 * Remueve el padding requerido por la forma de encriptación de Decidir.
	 * El blockSize debe ser tal que el tamaño del dato es múltiplo. El padding eliminado
	 * debe continuar desde el último byte. Si el padding no fue ingresado ( si el array es tan largo
	 * como para se módulo del tamaño del bloque, debe ser cero, entonces el proceso no hace nada)
	 * @param dato array de bytes al que le quitamos el padding
	 * @param blockSize Tamaño del bloque de encriptación
	 * @return Array de bytes sin padding
	 */
	private static byte[] remover_bd_padding( byte[] dato, int blockSize )
	{
		// DESede with NoPadding returns whole 8-byte blocks, so any other length is rejected here.
		if( (dato.length % blockSize) != 0 )
			throw new RuntimeException( "Dato de tamaño inválido!" );
	
		// tamaño mínimo, no puede hacer nada..
		if( dato.length < blockSize )
			return dato;
		
		// contar los ceros al final (dentro del último bloque)
		int i;
		// Scans back over at most one block of trailing zero bytes. Example: 16 bytes ending in
		// three zeros stop at i=13, and a last block of all zeros is removed entirely.
		for( i = dato.length; i > (dato.length-blockSize); i-- )
			if( dato[i-1] != 0 )
				break;
	
		byte[] unpadded = new byte[i];
		assert dato.length >= unpadded.length : "Eliminar el padding no puede aumentar el tamaño";
		System.arraycopy( dato, 0, unpadded, 0, i );
	
		return unpadded;
	}
	
	/** 
	 * Agrega el padding requerido por la forma de encriptación de Decidir
	 * @param dato Array de bytes al que queremos agregar el padding
	 * @param blockSize Tamaño del bloque de encriptación
	 * @return Array de bytes con el padding de Decidir
	 */
	private static byte[] agregar_bd_padding( byte[] dato, int blockSize )
	{
		// Input already aligned to the block size gets no extra block.
		if( (dato.length % blockSize) == 0 )
			return dato; // no necesario
	
		// completar con ceros hasta el siguiente múltiplo del tamaño de bloque
		byte[] padded = new byte[dato.length+blockSize-(dato.length%blockSize)];
		assert dato.length <= padded.length : "Agregar el padding no puede reducir el tamaño";
		// Example: 13 bytes with block size 8 grow to 16, ending in three zero bytes.
		Arrays.fill( padded, (byte)0x00 );
		System.arraycopy( dato, 0, padded, 0, dato.length );
	
		return padded;		
	}
	
}
