package biz.zalratro.docstore.token.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import biz.zalratro.docstore.token.key.TokenHelper;
import biz.zalratro.docstore.token.key.TokenKey;

import java.util.Date;
import java.util.Random;

import org.junit.jupiter.api.Test;

class UploadTokenHelperTest {
    private final TokenHelper tokens = new TokenHelper(new TokenKey("AAECAwQFBgcICQoLDA0ODw").key, new Random()::nextBytes);

    private String encode(String user, long expiresIn) {
        UploadTokenHelper token = new UploadTokenHelper(tokens);
        token.setUser(user);
        token.setExpired(new Date(System.currentTimeMillis() + expiresIn));
        return token.encode();
    }

    @Test
    void readsBackAndRefusesForeignKey() {
        String value = encode("ivanov", 60_000);
        assertTrue(value.matches("[\\w-]+"), value);
        UploadTokenHelper read = new UploadTokenHelper(tokens);
        read.decode(value);
        assertEquals("ivanov", read.getUser());
        assertTrue(read.getExpired().after(new Date()));

        TokenHelper other = new TokenHelper(new TokenKey("DwAOAA0ADAALAAoACQAIBw").key, new Random()::nextBytes);
        assertThrows(RuntimeException.class, () -> new UploadTokenHelper(other).decode(value));
    }
}
