/*
 * Encrypts a string with AES and returns the ciphertext as uppercase hex. encrypt derives a
 * 16-byte key from the secret with deriveAesKey, encrypts with aesEncrypt, and renders the bytes
 * through toHex, which writes two characters per byte via appendHexByte.
 */
package dormerix.pinyin;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesHelper {


	/**
	 * Both strings become bytes in the platform default charset, so equal inputs give equal output
	 * only where that charset is the same.
	 */
	public static String encrypt(String amk, String content) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		byte[] ck = deriveAesKey(amk.getBytes());
		return toHex(aesEncrypt(ck, content.getBytes()));
	}


	/**
	 * A null array gives an empty string; otherwise the result is exactly twice as long as the
	 * array.
	 */
	public static String toHex(byte[] buf) {
		if (buf == null) {
			return "";
		}

		StringBuffer result = new StringBuffer(2 * buf.length);

		for (int i = 0; i < buf.length; i++) {
			appendHexByte(result, buf[i]);
		}

		return result.toString();
	}

	private static void appendHexByte(StringBuffer sb, byte b) {
		String HEX_DIGITS = "0123456789ABCDEF";
		// The shifted value is masked so that negative bytes still index the table, e.g. 0xAF
		// (-81) gives (b >> 4) & 0x0f = 10, 'A', and b & 0x0f = 15, 'F', so "AF".
		sb.append(HEX_DIGITS.charAt((b >> 4) & 0x0f)).append(HEX_DIGITS.charAt(b & 0x0f));
	}

	private static byte[] aesEncrypt(byte[] rawKey, byte[] clear) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		SecretKey skey = new SecretKeySpec(rawKey, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skey);
		byte[] encrypted = cipher.doFinal(clear);
		return encrypted;				
	}
	
	// The same seed must give the same key, so that a key encrypted at purchase time can be
	// compared later; a seeded SHA1PRNG does not promise that, so the key is the seed's hash.
	private static byte[] deriveAesKey(byte[] seed) throws NoSuchAlgorithmException {
		// Keeping the first 16 of the 32 digest bytes yields an AES-128 key.
		return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed), 16);
	}	

}
