package biz.zalratro.docstore.token.enc;

import java.util.Base64;

/**
 * Кодирование байтов в строку, пригодную для URL без экранирования (base64url без дополнения)
 */
public final class BytesEncoding {

    private BytesEncoding() {
    }

    public static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public static byte[] decode(String value) {
        return Base64.getUrlDecoder().decode(value);
    }
}
