package com.drarenor.app.log.operation.autoconfigure.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class AESUtil {

	private AESUtil() {
	}

	/**
	 * Decrypts a Base64 value made with AES in ECB mode and PKCS5 padding; the key is the UTF-8
	 * bytes of the key string (16, 24 or 32 of them).
	 */
	public static String decode(String encrypted, String key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
			byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(encrypted));
			return new String(plain, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("cannot decrypt the value with the given key", e);
		}
	}

}
