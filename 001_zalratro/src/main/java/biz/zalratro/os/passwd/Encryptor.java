package biz.zalratro.os.passwd;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Расшифровка паролей вида GELKEY::данные[::соль].
 * Данные - Base64 от (IV 16 байт + шифртекст AES-256/CBC/PKCS5Padding),
 * ключ - SHA-256 от (секрет + соль), секрет - системное свойство zalratro.os.passwd.key
 */
public class Encryptor {

	public static final String KEY_PROPERTY = "zalratro.os.passwd.key";

	public String decrypt(String data, String salt) throws Exception {
		String secret = System.getProperty(KEY_PROPERTY);
		if (secret == null)
			throw new Exception("Не задано системное свойство " + KEY_PROPERTY);
		byte[] key = MessageDigest.getInstance("SHA-256").digest((secret + salt).getBytes(StandardCharsets.UTF_8));
		byte[] bytes = Base64.getDecoder().decode(data.trim());
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(bytes, 0, 16));
		return new String(cipher.doFinal(Arrays.copyOfRange(bytes, 16, bytes.length)), StandardCharsets.UTF_8);
	}
}
