package biz.zalratro.docstore.token.key;

import biz.zalratro.docstore.token.enc.BytesEncoding;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Класс для шифровки, decode-кодинга и т.д. токенов
 * Значение токена шифруется AES заданным ключом, вектор инициализации
 * хранится в начале шифрованного значения
 */
public class TokenHelper {

    /** Шифрование токена */
    private static final String CIPHER = "AES/CBC/PKCS5Padding";

    // Параметры шифрования
    private static final String KEY_ALG = "AES";

    /**
     * Both directions use UTF-8, so any text encrypted here decodes back to the same string.
     */
    private static final String TEXT_CHARSET = "UTF-8";

    /** Размер вектора инициализации (в байтах) */
    private static final int INIT_VEC_SIZE = 16;


    /** ключ шифрования */
    private final byte[] key;

    /** генератор случайных чисел */
    private final RandomGenerator randomGenerator;

    /** Значение токена в текстовом представлении */
    private String value;

    /** Значение токена в байтовом представлении (шифрованном). Используется для хранения. */
    private byte[] token;

    /**
     * AES accepts only 16, 24 or 32 byte keys. Any other length fails at cipher init and is
     * wrapped in a RuntimeException.
     */
    public TokenHelper(byte[] key, RandomGenerator randomGenerator) {
        this.key = key;
        this.randomGenerator = randomGenerator;
    }

    /**
     * Установить значение токена. При этом шифруется его значение key'ем.
     * Шифрование без использования integrity
     * @param value - строковое значение токена
     */
    public void setToken(String value) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);

            // Example: a 20-byte UTF-8 value pads to 32 bytes, so the stored token is 16 + 32 = 48
            // bytes.
            byte[] initVector = new byte[INIT_VEC_SIZE];
            randomGenerator.fill(initVector);

            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(key, KEY_ALG),
                    new IvParameterSpec(initVector));

            byte[] b = cipher.doFinal(value.getBytes(TEXT_CHARSET));

            // Добавляем initVector
            byte[] encrypted = new byte[initVector.length + b.length];
            System.arraycopy(initVector, 0, encrypted, 0, initVector.length);
            System.arraycopy(b, 0, encrypted, initVector.length, b.length);

            // Fields change only after encryption succeeds, so on failure the previous token
            // stays.
            this.token = encrypted;
            this.value = value;
        } catch (RuntimeException e) {
            // Unchecked exceptions pass through as they are; checked cipher exceptions are
            // wrapped.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Устанавливает значение токена. При этом происходит его расшифровка
     * Шифрование без использования integrity
     * @param token - бинарное значение токена (зашифрованное)
     */
    public void setToken(byte[] token) {
        try {
            // Получаем InitVector
            byte[] initVector = Arrays.copyOfRange(token, 0, INIT_VEC_SIZE);

            Cipher cipher = Cipher.getInstance(CIPHER);

            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, KEY_ALG), new IvParameterSpec(initVector));
            // Decryption starts after the vector. A wrong key or damaged bytes usually fail on
            // padding and end in a RuntimeException.
            byte[] b = cipher.doFinal(token, INIT_VEC_SIZE, token.length - INIT_VEC_SIZE);

            String value = new String(b, TEXT_CHARSET);

            // As in setToken(String), state is replaced only after decryption succeeds.
            this.token = token;
            this.value = value;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public byte[] getToken() {
        return token;
    }

    public String getValue() {
        return value;
    }

    /**
     * Восстанавливает токен из строкового представления
     * @param token - сериализованный токен
     */
    public void recoverToken(String token) {
        setToken(BytesEncoding.decode(token));
    }

    /**
     * Сериализует токен для хранения
     * @return строковое представление токена
     */
    public String serializeToken() {
        return BytesEncoding.encode(token);
    }
}
