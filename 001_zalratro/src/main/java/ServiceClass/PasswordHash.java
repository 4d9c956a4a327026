package ServiceClass;

import com.google.common.base.Charsets;
import com.google.common.io.BaseEncoding;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Вычисляет хэш-функцию пароля, используя алгоритм SHA-256.
 * Строка хэш-функции начинается с солью, в результате хэш-строка получается не более {@code hashStringLimit}
 */
public class PasswordHash
{
	// размер соли в байтах
	private final int saltSize;
	// итоговый размер в строковом представлении
	private final int hashStringSize;
	private static final String HASH_ALG = "SHA-256";
	private final MessageDigest messageDigest;
	private static final Random randomizer = new SecureRandom();


	/**
	 * Создаёт экземпляр для вычисления хэша.
	 *
	 * @param saltSize        длина соли в байтах
	 * @param hashStringLimit максимально-допустимый размер хэш-строки (вместе с солью)
	 */
	public PasswordHash(int saltSize, int hashStringLimit)
	{
		this.saltSize = saltSize;

		try
		{
			messageDigest = MessageDigest.getInstance(HASH_ALG);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e);
		}

		hashStringSize = Math.min(hashStringLimit - saltSize * 2 /* 1 байт = 2 hex-комбинации */,
			messageDigest.getDigestLength() * 2);
	}


	/**
	 * Вычисляет хэш-значение от переданного пароля. Каждый раз генерируется новая случайная соль.
	 *
	 * @param password пароль
	 * @return хэш-значение пароля
	 */
	public String hashPassword(String password)
	{
		byte[] salt = new byte[saltSize];
		synchronized (randomizer)
		{
			randomizer.nextBytes(salt);
		}
		return hashPassword(salt, password);
	}


	/**
	 * Проверяет соответствие введённого пользователем пароля и хэш-функции.
	 *
	 * @param password пароль, введённый пользователем
	 * @param hash     хэш-значение
	 * @return {@code true}, если обе строки вычислены по одному паролю
	 */
	public boolean checkPassword(String password, String hash)
	{
		BaseEncoding baseEncoding = BaseEncoding.base16().lowerCase();
		byte[] salt = baseEncoding.decode(hash.substring(0, saltSize * 2));
		return hashPassword(salt, password).equals(hash);
	}


	/**
	 * {@link #hashPassword(String)}
	 */
	private synchronized String hashPassword(byte[] salt, String password)
	{
		messageDigest.update(salt);
		byte[] digest = messageDigest.digest(password.getBytes(Charsets.UTF_8));

		BaseEncoding baseEncoding = BaseEncoding.base16().lowerCase();
		return baseEncoding.encode(salt) + baseEncoding.encode(digest).substring(0, hashStringSize);
	}
}
