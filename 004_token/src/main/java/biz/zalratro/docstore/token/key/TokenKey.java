package biz.zalratro.docstore.token.key;

import biz.zalratro.docstore.token.enc.BytesEncoding;

/**
 * Ключ шифрования токенов, заданный строкой в кодировке BytesEncoding
 */
public class TokenKey {

    /** ключ шифрования */
    public final byte[] key;

    public TokenKey(String value) {
        this.key = BytesEncoding.decode(value);
    }
}
