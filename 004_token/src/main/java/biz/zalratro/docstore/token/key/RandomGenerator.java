package biz.zalratro.docstore.token.key;

/**
 * TokenHelper fills each initialization vector with this; every byte must be set.
 */
public interface RandomGenerator {
    /**
     * Гарантированно заполняет буфер случайными байтами
     * @param buf - буфер для заполнения
     */
    void fill(byte[] buf);
}
