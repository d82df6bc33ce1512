/*
 * Three static helpers that share only the fixed AES key: an MD5 hex digest, AES encryption
 * returned as Base64, and a random hex seed.
 */
package jp.valdefen.util;

import android.util.Base64;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * WebApi用の暗号化ユーティリティ
 */
public class Crypto
{
	/** user_key暗号化キー(AES-128) */
	private static final byte[] KEY = "zbowl-user-key16".getBytes();

	/** MD5の16進文字列 */
	public static String encryptMD5(String s) throws Exception
	{
		byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		// Signum 1 reads the digest as positive and %032x pads with zeros, so a digest starting
		// 0x0a still gives 32 digits beginning "0a".
		return String.format("%032x", new BigInteger(1, digest));
	}

	/** AES暗号化しBase64で返す（同じ入力には同じ結果） */
	public static String encrypt(String s) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		return Base64.encodeToString(cipher.doFinal(s.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	/** デバイスID用のランダムなシード */
	public static String getGuestSeed()
	{
		// Hex without leading zeros, so 1 to 16 digits; -1 gives ffffffffffffffff.
		return Long.toHexString(new SecureRandom().nextLong());
	}
}
